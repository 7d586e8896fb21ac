package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;

import java.util.Map;

/**
 * Serves as paragraph container for the lines of a paragraph.
 *
 */
public class ParView extends BoxView<BoxView>
{
	/**
	 * The targetID for this paragraph (if available)
	 */
	private String mNoteId;
	
	/**
	 * Bit 0 marks case correction as consumed. Bits 1 and 2 hold the alignment: 0 left, 2 right, 4
	 * center, 6 justified.
	 */
	private byte mFlags;
	
	ParView(ParentedView parent)
	{
		super(parent);
	}

	@Override
	public ViewVisitorResult startVisit(ViewVisitor handler, Map renderInfo) {
		return handler.visitParStart(this, renderInfo);
	}
	
	@Override
	public ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
		return handler.visitParEnd(this, currentResult);
	}
	
	public void setNoteId(String noteId)
	{
		mNoteId = noteId;
	}
	
	public String getNoteId()
	{
		return mNoteId;
	}

	@Override
	public boolean matchId(Object id) {
		// A match on the base id wins. Otherwise only an id equal to the note id matches.
		boolean match = super.matchId(id);
		if (match) {
			return true;
		}
		// As we don't use generic TextIds for identifying positions in a ParView, we
		// overrule this method to evaluate the mNoteId of this par node:
		if (mNoteId != null) {
			if (mNoteId.equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	public LineView getLastLine() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			// Every child is cast to BoxView, so a child that is not a box would throw
			// ClassCastException.
			BoxView boxView = (BoxView) getChild(i);
			if (boxView instanceof LineView) {
				return (LineView) boxView;
			}
		}
		return null;
	}
	
	public LineView getFirstLine() {
		for (int i = 0; i < getChildCount(); i++) {
			BoxView boxView = (BoxView) getChild(i);
			if (boxView instanceof LineView) {
				return (LineView) boxView;
			}
		}
		return null;
	}
	
	/**
	 * Returns the 0-based index of the given line in the collection of line in this paragraph view.
	 * If the given line does not belong to this paragraph view -1 is returned.
	 */
	public int getLineIndex(LineView lineView) {
		// Only LineView children are counted. For children [box, line, line], the third child gets
		// index 1.
		int lineIndex = 0;
		for (int i = 0; i < getChildCount(); i++) {
			BoxView boxView = (BoxView) getChild(i);
			if (boxView == lineView) {
				return lineIndex;
			}
			if (boxView instanceof LineView) {
				lineIndex++;
			}
		}
		return -1;
	}
	
	/**
	 * Returns null when lineIndex is negative or not less than the line count.
	 */
	public LineView getLine(int lineIndex) {
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			BoxView boxView = (BoxView) getChild(i);
			if (boxView instanceof LineView) {
				if (index == lineIndex) {
					return (LineView) boxView;
				}
				index++;
			}
		}
		return null;
	}
	
	public int getLineCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			BoxView boxView = (BoxView) getChild(i);
			if (boxView instanceof LineView) {
				count++;
			}
		}
		return count;
	}
	
	public void setCaseCorrectionConsumed(boolean caseCorrectionConsumed) {
		if (caseCorrectionConsumed) {
			mFlags |= 1;
		} else {
			// Clearing this bit leaves the alignment bits untouched.
			mFlags &= ~1;
		}
	}

	public boolean isCaseCorrectionConsumed() {
		return (mFlags & 1) != 0;
	}
	
	public Align getAlign() {
		// All four values of the two bits are mapped, so the default branch is never reached.
		byte flags = (byte) (mFlags & 6);
		switch (flags) {
		case 0:
			return Align.LEFT;
			
		case 2:
			return Align.RIGHT;
			
		case 4:
			return Align.CENTER;
			
		case 6:
			return Align.JUSTIFIED;
			
		default:
			return null;
		}
	}
	
	public void setAlign(Align align) {
		// A null alignment stores 0, which reads back as LEFT.
		byte flags = 0;
		if (align != null) {
			switch (align) {
			case LEFT:
				flags = 0;
				break;

			case RIGHT:
				flags = 2;
				break;

			case CENTER:
				flags = 4;
				break;

			case JUSTIFIED:
				flags = 6;
				break;
				
			default:
				flags = 0;
			}
		}
		// Only the alignment bits are replaced. The case-correction bit keeps its value.
		mFlags = (byte) ((mFlags & ~6) | flags);
	}
	
	@Override
	protected void shareProperties(View view) {
		super.shareProperties(view);
		if (view instanceof ParView) {
			ParView origParView = (ParView) view;
			// Only the alignment is copied from another ParView. The case-correction bit and the
			// note id are not.
			setAlign(origParView.getAlign());
		}
	}
}
