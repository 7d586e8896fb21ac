/*
 * Sorts viewer elements by first mapping each one to a per-column value through
 * prepareCompareData, then ordering those values with a wrapped TypeViewerSorter, which also holds
 * the sort direction.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public abstract class AbstractAdvancedDirectionalSorter extends
		ViewerSorter implements IDirectionalSorter {

	private final int mColumnIndex;
	private final TypeViewerSorter mInternalSorter;

	public AbstractAdvancedDirectionalSorter( TypeViewerSorter sorter, int columnIndex ) {
		mColumnIndex = columnIndex;
		mInternalSorter = sorter;
	}

	public int compare( Viewer viewer, Object e1, Object e2 ) {
		Object object1 = prepareCompareData( e1 );
		Object object2 = prepareCompareData( e2 );
		// Both elements are mapped before comparison, so the wrapped sorter sees only the prepared
		// values.
		return mInternalSorter.compare( viewer, object1, object2 );
	}

	protected abstract Object prepareCompareData( Object o );

	public void setDirection( int dir ) {
		mInternalSorter.setDirection( dir );
	}

	public int getDirection() {
		return mInternalSorter.getDirection();
	}

	public int getColumnIndex() {
		return mColumnIndex;
	}
}
