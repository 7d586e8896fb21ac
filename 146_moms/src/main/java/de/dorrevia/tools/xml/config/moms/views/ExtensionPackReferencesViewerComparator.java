package de.dorrevia.tools.xml.config.moms.views;

import de.dorrevia.tools.xml.config.moms.model.ExtensionPackReference;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * Sorter for the reference table viewer.
 * 
 */
public class ExtensionPackReferencesViewerComparator extends ViewerComparator {
	
	/** Column to sort by. */
	private int propertyIndex = -1;
	
	/** Sorting direction. */
	private int direction = SWT.UP;

	/**
	 * Get the sorting direction.
	 * @return	direction
	 */
	public int getDirection() {
		return direction;
	}
	
	/**
	 * Set the column.
	 * @param column	column index
	 */
	public void setColumn(int column) {
		if (column == this.propertyIndex)
			// Same column as last sort; toggle the direction
			this.direction = this.direction == SWT.UP ? SWT.DOWN : SWT.UP;
		else {
			// New column; do an ascending sort
			this.propertyIndex = column;
			this.direction = SWT.UP;
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		ExtensionPackReference m1 = (ExtensionPackReference) e1;
		ExtensionPackReference m2 = (ExtensionPackReference) e2;
		
		// All three keys are computed up front. Each column uses one as its primary key and the
		// other two as tie-breakers.
		int order1 = m1.getReferrerConfigPath().getId().compareTo(m2.getReferrerConfigPath().getId());
		int order2 = m1.getReferenceType().compareTo(m2.getReferenceType());
		int order3 = m1.getReferrerType().compareTo(m2.getReferrerType());
				
		switch (propertyIndex) {
		case 0:
			// Only the primary key follows the direction; tie-breakers stay ascending. Sorting
			// column 0 downward still orders equal reference types by referrer type ascending.
			if (order2 != 0)
				return flipOrder(order2);
			
			if (order3 != 0)
				return order3;
			
			return order1;
		case 1:
			if (order3 != 0)
				return flipOrder(order3);
			
			if (order2 != 0)
				return order2;
			
			return order1;
		case 2:
			if (order1 != 0)
				return flipOrder(order1);
			
			if (order3 != 0)
				return order3;
			
			return order2;
		default:
			// propertyIndex starts at -1, so until setColumn is called every pair compares equal.
			return 0;
		}
	}
	
	/**
	 * Flip the sorting order if we are sorting downward.
	 * @param order		order value (negative for lower values, positive for greater values)
	 * @return			order value
	 */
	private int flipOrder(int order) {
		return direction == SWT.DOWN ? -order : order;
	}
}
