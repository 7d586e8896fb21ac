/*
 * Defines an extension definition for tables: it sits under a table element and can itself hold
 * table children. It supplies the table-specific parts that ExtensionDef needs. These are a
 * builder for new instances and copies, and a TableExtension counterpart created under a PartRef
 * with the same id. It also provides instanceof checks on which extensions and children fit,
 * visitor dispatch to the table start and end callbacks, and an undelete object made from itself
 * and its current parent.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class TableExtensionDef
        extends ExtensionDef<TableElement, TableChild, TableExtensionDef>
        implements TableChild<TableElement, TableChild>, TableElement<TableElement, TableChild>
{
    protected TableExtensionDef(TableElement parent)
    {
        super(parent);
    }

    /**
     * getParent is read at call time, so the undelete object captures the parent this definition
     * has right now.
     */
    public Undelete<TableExtensionDef> createUndelete()
    {
        return new TableExtensionDef.UndeleteImpl(this, getParent());
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitTableExtensionDefStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitTableExtensionDefEnd(this, currentResult);
    }

    /**
     * Builds the counterpart TableExtension under the given PartRef and copies this definition's
     * id to it, so both carry the same id.
     */
    protected Extension getNewCorrespondingExtension(PartRef parent)
    {
        return TableExtension.builder(parent).setId(getId()).build();
    }

    public TableExtensionDef.Builder getBuilder(TableElement parent)
    {
        return builder(parent);
    }

    public static TableExtensionDef.Builder builder(TableElement parent)
    {
        return new TableExtensionDef.Builder(parent);
    }

    /**
     * Only TableExtension or a subclass passes; any other extension kind or null yields false.
     */
    protected boolean isExtensionCompatible(Extension extension)
    {
        return extension instanceof TableExtension;
    }

    /**
     * Any TableChild fits as a child; null fails instanceof and is refused.
     */
    public boolean isChildCompatible(Object child)
    {
        return child instanceof TableChild;
    }

    /**
     * Copies start from the same fresh builder as builder and getBuilder, bound to the parent
     * passed in.
     */
    protected TableExtensionDef.Builder createCopyBuilder(TableElement parent)
    {
        return builder(parent);
    }

    public static class Builder extends ExtensionDef.Builder<TableExtensionDef, TableExtensionDef.Builder, TableElement>
    {
        private Builder(TableElement parent)
        {
            super(parent);
        }

        protected TableExtensionDef createInstance()
        {
            return new TableExtensionDef(mParent);
        }
    }

    private static class UndeleteImpl extends ExtensionDef.ExtensionDefUndeleteImpl<TableExtensionDef, TableExtensionDef.Builder>
    {
        protected UndeleteImpl(TableExtensionDef element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected TableExtensionDef.Builder createBuilder()
        {
            // Uses a builder with no parent; the element and parent reach the base class through
            // the constructor.
            return builder(null);
        }
    }

}
