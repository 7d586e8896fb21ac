/*
 * Describes a selection inside one ContentView as a range of character offsets, on top of the
 * inherited position and width, with both offsets taking part in equality and hashing.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ContentView;

public class TextSelectionViewInfo extends ElementSelectionViewInfo<ContentView> {
	private final int mStartOffset;
	private final int mEndOffset;

	public TextSelectionViewInfo(ContentView view, int startPositionMPT, int widthMPT) {
		// With no offsets given, the range spans the whole view, from 0 to view.length(true).
		this(view, startPositionMPT, widthMPT, 0, view.length(true));
	}

	public TextSelectionViewInfo(ContentView view, int startPositionMPT, int widthMPT, int start, int end) {
		super(view, startPositionMPT, widthMPT, -1);
		this.mStartOffset = start;
		this.mEndOffset = end;
	}

	public int getStartOffset() {
		return mStartOffset;
	}

	public int getEndOffset() {
		return mEndOffset;
	}

	@Override
	public boolean isTextSelection() {
		return true;
	}

	@Override
	public int hashCode() {
		// Each offset is folded in with factor 31 in order, so start 2, end 5 hashes differently
		// from start 5, end 2.
		int result = super.hashCode();
		result = 31 * result + mStartOffset;
		result = 31 * result + mEndOffset;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		// Offsets are compared only once the inherited fields already match.
		if (result) {
			TextSelectionViewInfo other = (TextSelectionViewInfo) obj;
			if (this.mStartOffset != other.mStartOffset) {
				return false;
			}
			if (this.mEndOffset != other.mEndOffset) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
}
