/*
 * Models the extension instance that a table extension definition produces, placed under a PartRef
 * and holding table children. Instances are created only through the nested Builder, whose
 * constructor is private, via builder, getBuilder or createCopyBuilder.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class TableExtension extends Extension<PartRef, TableChild, TableExtension>
        implements TableElement<PartRef, TableChild>
{
    protected TableExtension(PartRef parent)
    {
        super(parent);
    }

    public Undelete<TableExtension> createUndelete()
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

    public TableExtension.Builder getBuilder(PartRef parent)
    {
        return builder(parent);
    }

    public static TableExtension.Builder builder(PartRef parent)
    {
        return new TableExtension.Builder(parent);
    }

    /**
     * Copies use the same factory, so a copy is built under the PartRef the caller supplies.
     */
    protected TableExtension.Builder createCopyBuilder(PartRef parent)
    {
        return builder(parent);
    }

    public static class Builder extends Extension.Builder<TableExtension, TableExtension.Builder, PartRef>
    {
        private Builder(PartRef parent)
        {
            super(parent);
        }

        /**
         * Invoked by the base builder; mParent is the PartRef that was passed when the builder was
         * created.
         */
        protected TableExtension createInstance()
        {
            return new TableExtension(mParent);
        }
    }
}
