/*
 * Defines a section-level extension definition: a node in a section's tree that accepts any
 * SectionChild, is itself a section child and element, and acts as a ContainerParent for section
 * children. It is linked to SectionExtension in two ways: getNewCorrespondingExtension builds a
 * SectionExtension with the same id under a part reference, and isExtensionCompatible accepts only
 * SectionExtension. Every builder is made through the static builder method, and visiting calls
 * the section-specific start and end callbacks of DOMVisitor.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class SectionExtensionDef
        extends ExtensionDef<SectionElement, SectionChild, SectionExtensionDef>
        implements SectionChild<SectionElement, SectionChild>, SectionElement<SectionElement, SectionChild>,
                                                                ContainerParent<SectionElement, SectionChild>
{

    public static class Builder extends ExtensionDef.Builder<SectionExtensionDef, SectionExtensionDef.Builder, SectionElement> {
        private Builder(SectionElement parent) {
            super(parent);
        }

        protected SectionExtensionDef createInstance() {
            return new SectionExtensionDef(mParent);
        }
    }

    /**
     * Supports undoing the deletion of a definition; its builder is created with a null parent,
     * while the parent captured in createUndelete is handed to the base class.
     */
    private static class UndeleteImpl extends ExtensionDef.ExtensionDefUndeleteImpl<SectionExtensionDef, SectionExtensionDef.Builder> {
        protected UndeleteImpl(SectionExtensionDef element, Element parent) {
            super(element, parent);
        }

        protected SectionExtensionDef.Builder createBuilder() {
            return builder(null);
        }
    }

    protected SectionExtensionDef(SectionElement parent) {
        super(parent);
    }

    /**
     * getParent() is read at the moment this is called, so the undelete object holds the parent
     * the definition has right now.
     */
    public Undelete<SectionExtensionDef> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitSectionExtensionDefStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitSectionExtensionDefEnd(this, currentResult);
    }

    /**
     * For example, a definition whose id is X yields a SectionExtension built with setId(X) under
     * the given parent; the cast widens the result to Extension.
     */
    protected Extension getNewCorrespondingExtension(PartRef parent) {
        return (Extension) SectionExtension.builder(parent).setId(getId()).build();
    }

    public SectionExtensionDef.Builder getBuilder(SectionElement parent) {
        return builder(parent);
    }

    public static SectionExtensionDef.Builder builder(SectionElement parent) {
        return new SectionExtensionDef.Builder(parent);
    }

    /**
     * Matches the type that getNewCorrespondingExtension creates, so row and table extensions are
     * rejected.
     */
    protected boolean isExtensionCompatible(Extension extension) {
        return extension instanceof SectionExtension;
    }

    /**
     * Because this class implements SectionChild, section definitions can be nested inside one
     * another.
     */
    public boolean isChildCompatible(Object child) {
        return child instanceof SectionChild;
    }

    protected Builder createCopyBuilder(SectionElement parent) {
        return builder(parent);
    }
}
