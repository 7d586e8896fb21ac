/*
 * Defines a row-level extension definition: a node in a row's element tree that accepts any
 * RowChild and is itself a RowChild, so definitions can nest. It is paired with RowExtension in
 * two ways: getNewCorrespondingExtension builds a RowExtension that carries this definition's id,
 * and isExtensionCompatible accepts only RowExtension instances. Every way of getting a builder
 * (builder, getBuilder, createCopyBuilder and the undelete builder) goes through the private
 * Builder constructor, and visits go to the row-specific DOMVisitor callbacks.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class RowExtensionDef
        extends ExtensionDef<RowElement, RowChild, RowExtensionDef>
        implements RowChild<RowElement, RowChild>, RowElement<RowElement, RowChild> {

    /**
     * It can only be reached through the static builder method because its constructor is private;
     * createInstance passes the parent held in mParent to the protected constructor.
     */
    public static class Builder extends ExtensionDef.Builder<RowExtensionDef, RowExtensionDef.Builder, RowElement> {
        private Builder(RowElement parent) {
            super(parent);
        }

        protected RowExtensionDef createInstance() {
            return new RowExtensionDef(mParent);
        }
    }

    /**
     * The builder it supplies has a null parent; the element and the parent it had when
     * createUndelete ran are passed to the base class instead.
     */
    private static class UndeleteImpl extends ExtensionDef.ExtensionDefUndeleteImpl<RowExtensionDef, RowExtensionDef.Builder> {
        protected UndeleteImpl(RowExtensionDef element, Element parent) {
            super(element, parent);
        }

        protected RowExtensionDef.Builder createBuilder() {
            return builder(null);
        }
    }

    protected RowExtensionDef(RowElement parent) {
        super(parent);
    }

    public Undelete<RowExtensionDef> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitRowExtensionDefStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitRowExtensionDefEnd(this, currentResult);
    }

    /**
     * Reuses getId() so the new RowExtension and this definition share one id, with the new
     * extension placed under the given part reference rather than under this definition's parent.
     */
    protected Extension getNewCorrespondingExtension(PartRef parent) {
        return (Extension) RowExtension.builder(parent).setId(getId()).build();
    }

    public RowExtensionDef.Builder getBuilder(RowElement parent) {
        return builder(parent);
    }

    public static RowExtensionDef.Builder builder(RowElement parent) {
        return new RowExtensionDef.Builder(parent);
    }

    protected boolean isExtensionCompatible(Extension extension) {
        return extension instanceof RowExtension;
    }

    /**
     * RowExtensionDef implements RowChild, so another row definition passes this check.
     */
    public boolean isChildCompatible(Object child) {
        return child instanceof RowChild;
    }

    protected Builder createCopyBuilder(RowElement parent) {
        return builder(parent);
    }
}
