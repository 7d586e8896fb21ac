/*
 * Defines an extension definition for section content: it sits under a section element and can
 * hold section children as a container parent. It fills in the parts of ExtensionDef that depend
 * on the section kind. These include a builder used for new instances and for copies, and a
 * SectionExtension counterpart created under a PartRef with this definition's id. It also supplies
 * instanceof checks on accepted extensions and children, visitor dispatch to the section
 * callbacks, and an undelete object built from itself and its current parent.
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
    protected SectionExtensionDef(SectionElement parent)
    {
        super(parent);
    }

    /**
     * The parent is read when this is called, so the undelete object keeps whatever parent this
     * definition has at that moment.
     */
    public Undelete<SectionExtensionDef> createUndelete()
    {
        return new SectionExtensionDef.UndeleteImpl(this, getParent());
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitSectionExtensionDefStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitSectionExtensionDefEnd(this, currentResult);
    }

    /**
     * Creates the matching SectionExtension under the given PartRef and sets its id to this
     * definition's id, which links the two objects.
     */
    protected Extension getNewCorrespondingExtension(PartRef parent)
    {
        return SectionExtension.builder(parent).setId(getId()).build();
    }

    public SectionExtensionDef.Builder getBuilder(SectionElement parent)
    {
        return builder(parent);
    }

    public static SectionExtensionDef.Builder builder(SectionElement parent)
    {
        return new SectionExtensionDef.Builder(parent);
    }

    /**
     * Only SectionExtension instances or subclasses pass; any other Extension kind, or null, gives
     * false.
     */
    protected boolean isExtensionCompatible(Extension extension)
    {
        return extension instanceof SectionExtension;
    }

    /**
     * Children are checked only for being a SectionChild; null fails the instanceof test and is
     * rejected.
     */
    public boolean isChildCompatible(Object child)
    {
        return child instanceof SectionChild;
    }

    protected SectionExtensionDef.Builder createCopyBuilder(SectionElement parent)
    {
        return builder(parent);
    }

    public static class Builder extends ExtensionDef.Builder<SectionExtensionDef, SectionExtensionDef.Builder, SectionElement>
    {
        private Builder(SectionElement parent)
        {
            super(parent);
        }

        @Override
        protected SectionExtensionDef createInstance()
        {
            return new SectionExtensionDef(mParent);
        }
    }

    private static class UndeleteImpl extends ExtensionDef.ExtensionDefUndeleteImpl<SectionExtensionDef, SectionExtensionDef.Builder>
    {
        protected UndeleteImpl(SectionExtensionDef element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected SectionExtensionDef.Builder createBuilder()
        {
            // Returns a builder with no parent; the element and parent are held through the
            // constructor's call to the base class.
            return builder(null);
        }
    }
}
