/*
 * Defines an extension definition that lives among row elements: it sits under a row element and
 * can itself hold row children. It supplies the row-specific pieces that the generic ExtensionDef
 * base needs. These are a builder used for new instances and for copies, and a RowExtension
 * counterpart that carries the same id under a PartRef. It also provides type checks for which
 * extensions and children it accepts, visitor dispatch to the row callbacks, and an undelete
 * object built from itself and its parent.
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

public class RowExtensionDef extends ExtensionDef<RowElement, RowChild, RowExtensionDef> implements RowChild<RowElement, RowChild>, RowElement<RowElement, RowChild>
{
    protected RowExtensionDef(RowElement parent)
    {
        super(parent);
    }

    /**
     * Reads getParent at the moment of the call, so the undelete record holds whatever parent this
     * definition has right then.
     */
    public Undelete<RowExtensionDef> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitRowExtensionDefStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitRowExtensionDefEnd(this, currentResult);
    }

    /**
     * Builds the counterpart RowExtension under the given PartRef and copies this definition's id
     * onto it, so definition and extension share one id.
     */
    protected Extension getNewCorrespondingExtension(PartRef parent)
    {
        return RowExtension.builder(parent).setId(getId()).build();
    }

    public RowExtensionDef.Builder getBuilder(RowElement parent)
    {
        return builder(parent);
    }

    public static RowExtensionDef.Builder builder(RowElement parent)
    {
        return new RowExtensionDef.Builder(parent);
    }

    /**
     * Accepts RowExtension instances and their subclasses; a null argument gives false, as
     * instanceof is false for null.
     */
    protected boolean isExtensionCompatible(Extension extension)
    {
        return extension instanceof RowExtension;
    }

    /**
     * Any RowChild is accepted as a child, and null is rejected by the instanceof test.
     */
    public boolean isChildCompatible(Object child)
    {
        return child instanceof RowChild;
    }

    /**
     * Copies start from the same fresh builder as builder and getBuilder, bound to the parent the
     * caller passes.
     */
    protected RowExtensionDef.Builder createCopyBuilder(RowElement parent)
    {
        return builder(parent);
    }

    public static class Builder extends ExtensionDef.Builder<RowExtensionDef, RowExtensionDef.Builder, RowElement>
    {
        private Builder(RowElement parent)
        {
            super(parent);
        }

        @Override
        protected RowExtensionDef createInstance()
        {
            return new RowExtensionDef(mParent);
        }
    }

    private static class UndeleteImpl extends ExtensionDef.ExtensionDefUndeleteImpl<RowExtensionDef, RowExtensionDef.Builder>
    {
        protected UndeleteImpl(RowExtensionDef element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected RowExtensionDef.Builder createBuilder()
        {
            // Starts from a builder with no parent; the element and its parent are given to the
            // base class through the constructor instead.
            return builder(null);
        }
    }
}
