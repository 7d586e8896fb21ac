/*
 * Holds one element selection: the selected view, its start position and width (in the units the
 * field names give as MPT) and an optional position in a selection list. All four fields are final
 * and set only by the constructors. equals and hashCode both cover all four values, so two infos
 * are equal exactly when view, start, width and list position match.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ParentedView;

/**
 * Stellt Informationen über Elementselektion bereit.
 *
 * @param <T> Typ der selektierten View-node
 */

public class ElementSelectionViewInfo<T extends ParentedView> {

	private final T mSelectedView;
	private final int mStartPositionMPT; 
	private final int mWidthMPT;
	private final int mSelectionListPosition;
	
	public ElementSelectionViewInfo(final T view, final int startPositionMPT, final int widthMPT) {
		// The list position defaults to -1 here, so an info built this way never equals one built
		// with an explicit list position of 0 or more.
		this(view, startPositionMPT, widthMPT, -1);
	}
	
	public ElementSelectionViewInfo(final T view, final int startPositionMPT, final int widthMPT, final int listPosition) {
		mSelectedView = view;
		mStartPositionMPT = startPositionMPT; 
		mWidthMPT = widthMPT;
		mSelectionListPosition = listPosition;
	}
	
	public T getSelectedView() {
		return mSelectedView;
	}
	
	public int getStartPosition() {
		return mStartPositionMPT;
	}
	
	public int getWidth() {
		return mWidthMPT;
	}
	
	public int getSelectionListPosition() {
		return mSelectionListPosition;
	}
	
	/**
	 * Fixed to false for element selections; callers use it to tell element selections from text
	 * selections.
	 */
	public boolean isTextSelection() {
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mStartPositionMPT;
		result = prime * result + mWidthMPT;
		result = prime * result + mSelectionListPosition;
		result = prime * result + ((mSelectedView == null) ? 0 : mSelectedView.hashCode());
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass rather than using instanceof keeps equality symmetric: a subclass
		// instance never equals a base instance, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		final ElementSelectionViewInfo other = (ElementSelectionViewInfo)obj;
		if (mStartPositionMPT != other.mStartPositionMPT)
			return false;
		if (mWidthMPT != other.mWidthMPT)
			return false;
		if (mSelectionListPosition != other.mSelectionListPosition)
			return false;
		// A null view equals only another null view; otherwise the view's own equals decides,
		// matching hashCode's use of 0 for a null view.
		if (mSelectedView == null) {
			if (other.mSelectedView == null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return mSelectedView.equals(other.getSelectedView()); 
		}
	}
	
}
