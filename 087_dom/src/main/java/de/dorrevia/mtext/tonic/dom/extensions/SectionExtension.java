/*
 * Models the extension instance that a section extension definition produces, placed under a
 * PartRef and holding section children. Instances are made through the nested Builder, reached by
 * builder, getBuilder or createCopyBuilder. Each of these starts a new builder on the PartRef it
 * is given.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class SectionExtension extends Extension<PartRef, SectionChild, SectionExtension>
        implements SectionElement<PartRef, SectionChild>, ContainerParent<PartRef, SectionChild>
{
    protected SectionExtension(PartRef parent)
    {
        super(parent);
    }

    public Undelete<SectionExtension> createUndelete()
    {
        return null;
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return null;
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return null;
    }

    public SectionExtension.Builder getBuilder(PartRef parent)
    {
        return builder(parent);
    }

    public static SectionExtension.Builder builder(PartRef parent)
    {
        return new SectionExtension.Builder(parent);
    }

    /**
     * A copy goes through the same builder factory, so it is built under whichever PartRef the
     * caller passes, not under this object's own parent.
     */
    protected SectionExtension.Builder createCopyBuilder(PartRef parent)
    {
        return builder(parent);
    }

    public static class Builder extends Extension.Builder<SectionExtension, SectionExtension.Builder, PartRef>
    {
        private Builder(PartRef parent)
        {
            super(parent);
        }

        /**
         * Called from the base builder to create the bare instance; mParent is the PartRef given
         * when the builder was made.
         */
        protected SectionExtension createInstance()
        {
            return new SectionExtension(mParent);
        }
    }
}
