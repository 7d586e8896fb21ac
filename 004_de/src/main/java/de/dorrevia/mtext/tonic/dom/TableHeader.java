/*
 * Models a table header as a non-leaf content element owned by a Table, created only through the
 * nested Builder. When the Builder has a parent, it registers the built header with that table
 * through addHeader and then sets the parent. Beyond the inherited content, the header holds one
 * occurrence setting. Builder copying and the undelete path both carry that setting over, so
 * copies and restored headers keep it. Visits are dispatched to table-header-specific visitor
 * callbacks, and moves are expressed as Table.MoveOperation instances.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * This class represents a table header.
 */
public class TableHeader extends NonLeafContentElement<Table, TableChild, 
	TableHeader, TableHeaderStyle, Table> implements TableElement<Table, TableChild>, 
	RowParentContentElement
{
    /**
     * Starts as ALL. The element's own setter stores any value, including null, whereas the
     * Builder's setter skips null.
     */
    private TableHeaderOccurrence mOccurrence = TableHeaderOccurrence.ALL;

    //-----------------------------------------------------------
    //
    //  Constructors and Builder
    //
    //-----------------------------------------------------------

    /** Protected constructor (element is created by Builder) */
    protected TableHeader(Table parent)
    {
        super(parent);
    }

    public static class Builder extends NonLeafContentElement.Builder<TableHeader, Builder, Table>
    {
        private Builder(Table parent)
        {
            super(parent);
        }

        @Override
        protected TableHeader createInstance()
        {
            return new TableHeader(mParent);
        }

        @Override
        public void addToParent(TableHeader builtInstance)
        {
            // A builder made with a null parent, as the undelete path creates, builds a header
            // that is not registered with any table.
            if (mParent != null)
            {
                // The header is added to the table first; its parent reference is set only
                // afterwards.
                mParent.addHeader(builtInstance);
                builtInstance.setParent(mParent);
            }
        }

        public Builder setOccurrence(TableHeaderOccurrence occurrence)
        {
            // A null occurrence is ignored, so the header keeps its current value, which is ALL on
            // a fresh instance.
            if (occurrence != null)
                getBuiltInstance().setOccurrence(occurrence);
            return this;
        }

        @Override
        public Builder copyFrom(TableHeader instanceToCopy)
        {
            super.copyFrom(instanceToCopy);
            // Reads the field directly; this value then passes through the null check in
            // setOccurrence.
            setOccurrence(instanceToCopy.mOccurrence);
            return this;
        }
    }

    //-----------------------------------------------------------
    //
    //  Properties
    //
    //-----------------------------------------------------------

    public void setOccurrence(TableHeaderOccurrence occurrence)
    {
        mOccurrence = occurrence;
    }
    
    /** Get the header occurrence type 
     * 
     * @return The occurrence type
     */
    public TableHeaderOccurrence getOccurrence()
    {
        return mOccurrence;
    }

    //-----------------------------------------------------------
    //
    //  Element implementation
    //
    //-----------------------------------------------------------

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
        throws DOMVisitorException
    {
        return visitor.visitTableHeaderStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
    	throws DOMVisitorException
    {
        return visitor.visitTableHeaderEnd(this, currentResult);
    }

    // Style support
    
    @Override
    protected TableHeaderStyle createEmptyStyle()
    {
        // The empty style is built already bound to this header.
        return TableHeaderStyle.builder().setElement(this).build();
    }

    @Override
    public Class<TableHeaderStyle> getStyleType()
    {
        return TableHeaderStyle.class;
    }
    
    @Override
    public TableHeader.Builder getBuilder(Table parent)
    {
    	return builder(parent);
    }

    public static TableHeader.Builder builder(Table parent)
    {
        return new TableHeader.Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(Table parent)
    {
        return builder(parent);
    }

	@Override
	public boolean canMoveOut()
	{
		// Always false for a table header, whatever its content.
		return false;
	}

	@Override
	protected Operation moveElement(TreePosition newPosition)
	{
		// The move is delegated to the table's move operation, with this header as the moved
		// element.
		return new Table.MoveOperation(newPosition, this);
	}

	@Override
	protected Operation moveElement(TreePosition newPosition, TreePosition originalPosition)
	{
		// Same as above, but also passes the position the header was moved from.
		return new Table.MoveOperation(newPosition, originalPosition, this);
	}
	
	//-----------------------------------------------------------
    //
    //  Undelete implementation
    //
    //-----------------------------------------------------------
	
	@Override
    public Undelete<TableHeader> createUndelete()
    {
        // The parent is captured when the undelete object is created, along with the header's
        // state.
        return new UndeleteImpl(this, getParent());
    }
	
	//-----------------------------------------------------------
	//
	//  UndeleteImpl
	//
	//-----------------------------------------------------------
	
	private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<TableHeader, Builder>
	{
		protected UndeleteImpl(TableHeader element, Element parent)
		{
			super(element, parent);
		}
		
		@Override
		protected void initializeBuilder(TableHeader element, Builder builder)
		{
			super.initializeBuilder(element, builder);
			// Runs after the base initialisation so the restored header also gets the deleted
			// header's occurrence.
			builder.setOccurrence(element.getOccurrence());
		}

		@Override
		protected Builder createBuilder()
		{
			// Uses a null parent, so addToParent performs no addHeader registration for builders
			// created here.
			return builder(null);
		}
	}
}
