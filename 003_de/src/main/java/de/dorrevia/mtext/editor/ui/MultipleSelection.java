/*
 * Keeps a list of selection ranges for a caret, sorted by start, together with the smallest start
 * and largest end across them. Each add, remove or replace goes through a limit update that asks
 * the caret to refresh its selection. join builds a new instance in which overlapping or touching
 * ranges are merged. A nesting counter marks when a batch of updates is in progress.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;
import de.dorrevia.mtext.editor.view.Selectable;
import de.dorrevia.mtext.editor.view.Selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MultipleSelection implements MultiSelection {
	private final transient AbstractCaret mCaret;
	/**
	 * -1 in both limits means no selection is held.
	 */
	private int mStart = -1;
	private int mEnd = -1;
	protected transient ArrayList mSelections = new ArrayList();
	private transient MultiSelectionMetadata mMetadata = null;
  private transient boolean mChanging;
  private transient int mChangingLevel;
	
	/**
	 * Orders selections by start only; Collections.sort is stable, so equal starts keep insertion
	 * order.
	 */
	private static final Comparator NATURAL_ORDER = new Comparator() {
		public int compare(Object o1, Object o2) {
			Selection s1 = (Selection) o1;
			Selection s2 = (Selection) o2;
			return s1.getStart() < s2.getStart() ? -1 : 
				s1.getStart() > s2.getStart() ? 1 : 0; 
		}
	};
	
	MultipleSelection(AbstractCaret caret) {
		mCaret = caret;
	}
 
	public int getSelectionCount() {
		return mSelections.size();
	}
	
	public Selection getSelection(int index) {
		Selection result = (Selection) mSelections.get(index);
		return result;
	}

	public Selection addSelection(Selection selection) {
		internalAdd(selection);
		return selection;
	}
	
	public Selection addSelection(int start, int end) {
		Selection result = new SimpleSelection(start, end);
		return addSelection(result);
	}
	
	public Selection addSelection(Selectable selection) {
		Selection result = new SimpleSelection(selection);
		return addSelection(result);
	}
	
	public Selection addSelection(Selectable selection, int start, int end) {
		Selection result = new SimpleSelection(selection, start, end);
		return addSelection(result);
	}
	
	public Selection removeSelection(int index) {
		Selection result = null;
		
		// An out-of-range index is ignored and null returned; removing the last entry resets both
		// limits to -1.
		if ((index >= 0) && (index < getSelectionCount())) {
			result = (Selection) mSelections.remove(index);
			
			if (mSelections.isEmpty()) {
				resetLimits();
			} else {
				refreshLimits();
			}
		}
		return result;
	}

	/**
	 * The list is not re-sorted after the replacement; the limits are recomputed from every entry.
	 */
	public void setSelection(int index, Selection selection) {
		mSelections.set(index, selection);
		refreshLimits();
	}

	/**
	 * Widens the limits to include min and max, treating -1 as unset; it never narrows them.
	 */
	private void updateLimits(int min, int max) {
		if (mStart == -1) {
			mStart = min;
		} else {
			if (min < mStart) {
				mStart = min;	
			}
		}
		
		if (mEnd == -1) {
			mEnd = max;
		} else {
			if (max > mEnd) {
				mEnd = max;	
			}
		}
		mCaret.refreshSelection();
	}
	
	private void resetLimits() {
		mStart = -1;
		mEnd = -1;
		mCaret.refreshSelection();
	}

	/**
	 * Seeds the limits from the first entry and widens them with the rest, so it needs a non-empty
	 * list; the caret is refreshed after each widening step and again at the end.
	 */
	private void refreshLimits() {
		mStart = getSelection(0).getStart();
		mEnd = getSelection(0).getEnd();
		for (int i = 1; i < mSelections.size(); i++) {
			int min = getSelection(i).getStart();
			int max = getSelection(i).getEnd();
			updateLimits(min, max);
		}
		mCaret.refreshSelection();
	}

	/**
	 * Limits are widened before the entry is appended, then the whole list is re-sorted.
	 */
	private void internalAdd(Selection selection) {
		updateLimits(selection.getStart(), selection.getEnd());
		mSelections.add(selection);
		Collections.sort(mSelections, NATURAL_ORDER);
	}
	
	public MultiSelection join() {
		MultipleSelection newSelection = new MultipleSelection(mCaret);
		
		if (mSelections.size() > 0) {
			Collections.sort(mSelections, NATURAL_ORDER);
			Selection selection1 = getSelection(0);
			int lastStart = selection1.getStart();
			int lastEnd = selection1.getEnd();
			newSelection.addSelection(selection1);
			
			for (int i = 1; i < mSelections.size(); i++) {
				selection1 = getSelection(i);
				int start = selection1.getStart();
				int end = selection1.getEnd();
				
				// A range starting at or before the current end and reaching to or past it extends
				// the last merged range, e.g. [0,5] then [3,8] gives [0,8]; a range lying inside
				// it, such as [1,4], matches neither branch and is dropped.
				if ((start <= lastEnd) && (end >= lastEnd)) {
					newSelection.removeSelection(newSelection.getSelectionCount() - 1);
					newSelection.addSelection(new SimpleSelection(lastStart, end));
					lastEnd = end;
				} else if (start > lastEnd) {
					newSelection.addSelection(selection1);
					lastStart = start;
					lastEnd = end;
				}
			}
		}
		
		// The result shares this instance's metadata object, and this instance's own list is left
		// sorted.
		newSelection.setMetadata(getMetadata());
		return newSelection;
	}

	public int getEnd() {
		return mEnd;
	}

	public int getStart() {
		return mStart;
	}

	public boolean isEmpty() {
		return mSelections.isEmpty();
	}

	public boolean isMultiple() {
		if (mSelections.size() > 1) {
			return true;
		}
		return false;
	}

	public void clearSelection() {
		for (int i = 0; i < mSelections.size(); i++) {
			Selection selection = getSelection(i);
			
			selection.clearSelection();
		}
		mSelections.clear();
		setMetadata(null);
		resetLimits();
	}

	public Selectable getSelectedObject() {
		if (!mSelections.isEmpty()) {
			return getSelection(0).getSelectedObject();
		}
		return null;
	}

	public void setMetadata(MultiSelectionMetadata metadata) {
		mMetadata = metadata;
	}

	public MultiSelectionMetadata getMetadata() {
		return mMetadata;
	}
	
  /**
   * Calls nest: after two begins and one end the selection still reports updating, and only the
   * matching final end clears the flag.
   */
  public synchronized void beginUpdate() {
    if (mChangingLevel == 0) {
      mChanging = true;
    }
    mChangingLevel++;
  }

  public synchronized void endUpdate() {
    mChangingLevel--;
    if (mChangingLevel == 0) {
      mChanging = false;
    }
  }
  	
  public boolean isUpdating() {
    return mChanging;
  }
	
	/**
	 * The list is rebuilt from clones of each entry, while the caret, limits, metadata and update
	 * state are copied as they stand.
	 */
	public Object clone() {
    try {
      MultipleSelection result = (MultipleSelection) super.clone();
      result.mSelections = new ArrayList();
      for (int i = 0; i < mSelections.size(); i++) {
        result.mSelections.add(((Selection) mSelections.get(i)).clone());
      }
      return result;
    } catch (CloneNotSupportedException exc) {
      return new MultipleSelection(null);
    }
	}
}
