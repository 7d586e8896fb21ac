package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.SpanView;

public class CaretPosition
{
    private final ContentView mContentView;
    private final int mOffset;
    private final int mOffsetMPT;
    /**
     * Not part of equals or hashCode, so positions differing only in this flag compare equal.
     */
    private boolean mForceEditorFocus = false;

    public CaretPosition(ContentView contentView, int offset, int offsetMPT)
    {
        this.mContentView = contentView;
        this.mOffset = offset;
        this.mOffsetMPT = offsetMPT;
    }

    public ContentView getContentView()
    {
        return mContentView;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public int getOffsetMPT()
    {
        return mOffsetMPT;
    }

    void setForceEditorFocus(boolean value)
    {
        mForceEditorFocus = value;
    }

    /**
     * 
     * @return true if editor focus should be forced
     */
    public boolean isForcedEditorFocus()
    {
        return mForceEditorFocus;
    }

    /**
     * Retrieves the current tree position on the given DOM span element.
     * 
     * @param span DOM span element
     * @param spanOffset start offset of the given DOM span element
     * @return tree position related to this text position
     */
    public TreePosition getTreePosition(Span span, int spanOffset)
    {
        ParView par = ViewFinder.getParentView(mContentView, ParView.class);

        // Integer.MIN_VALUE and Integer.MAX_VALUE are sentinels for a caret before or behind a
        // non-text view (see fromInlineObject). Both map to spanOffset + 1 and are always
        // inclusive, so the view's own offset is never converted.
        if (mOffset == Integer.MIN_VALUE || mOffset == Integer.MAX_VALUE)
        {
            return new TreePosition(span, spanOffset + 1, true);
        }
        else
        {
            boolean isForcedLineBreak = false;

            int relativeOffset = mContentView.viewOffsetToDomOffset(mOffset);
            int offset = relativeOffset + spanOffset;

            if (mContentView instanceof SpanView)
            {
                isForcedLineBreak = mContentView.isForcedLineBreak();
            }
            else if (mContentView.isHyphenView())
            {
                // hyphen views ignore their own offset and keep the span offset
                offset -= relativeOffset;
            }

            // if pos is start of span, position has to stick on previous span if any
            boolean inclusive = (relativeOffset != 0 || (mContentView.isEmpty()
                    && (mContentView == ViewFinder.findLastView(par, ContentView.class) && !isForcedLineBreak)));

            return new TreePosition(span, offset, inclusive);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        CaretPosition other = (CaretPosition) obj;
        // Identity comparison, not equals; hashCode uses the view's own hashCode, which stays
        // consistent with this. A null view makes hashCode throw.
        if (this.mContentView != other.mContentView)
        {
            return false;
        }

        if (this.mOffset != other.mOffset)
        {
            return false;
        }

        if (this.mOffsetMPT != other.mOffsetMPT)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;

        result = prime * result + mContentView.hashCode();
        result = prime * result + mOffset;
        result = prime * result + mOffsetMPT;

        return result;
    }

    /**
     * Checks whether the two given positions are identical considering text positions. This may be the case if two
     * positions are located at end of one content view or start of next one.
     * 
     * @param posA first text position
     * @param posB second text position
     * @return true if text positions are identical
     */
    public static boolean equalTextPosition(CaretPosition posA, CaretPosition posB)
    {
        // identical text positions ?
        if (posA.equals(posB))
        {
            return true;
        }

        LineView lineA = ViewFinder.getParentLineView(posA.getContentView());
        // Only positions whose views are siblings in the same line can match. For example, A at
        // offset 0 of child 3 equals B at offset 5 of child 2 when child 2 has length(true) 5.
        if (lineA == posB.getContentView().getParent())
        {
            // If A is at offset 0 but B is not at the end of the previous sibling, the else branch
            // is skipped and the result is false.
            if (posA.getOffset() == 0)
            {
                // is A at start of next sibling?
                int indexA = lineA.getChildIndex(posA.getContentView());
                if ((indexA == lineA.getChildIndex(posB.getContentView()) + 1)
                        && posB.getContentView().length(true) == posB.getOffset())
                {
                    return true;
                }
            }
            else if (posB.getOffset() == 0)
            {
                // is B at start of next sibling?
                int indexB = lineA.getChildIndex(posB.getContentView());
                if ((indexB == lineA.getChildIndex(posA.getContentView()) + 1)
                        && posA.getContentView().length(true) == posA.getOffset())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Creates a text position at the given inline object on the left or right side.
     * 
     * @param view inline object view
     * @param clickOffsetPT x offset in points (MPT) where the object has been clicked
     * @return corresponding text position
     */
    public static CaretPosition fromInlineObject(ContentView view, int clickOffsetPT)
    {
        // normalize click offset in relation to the object
        int offset = 0;
        int offsetPT = 0;

        // A click offset of 0 or a negative one puts the caret before the object, with both
        // offsets 0.
        if (clickOffsetPT > 0)
        {
            // place the position behind the object: offset 1 for inline objects, MAX_VALUE for other views
            offset = (view instanceof InlineObjectView) ? 1 : Integer.MAX_VALUE;
            offsetPT = view.getWidth();
        }

        return new CaretPosition(view, offset, offsetPT);
    }

    /**
     * Checks whether a caret position should be fired after the given action.
     * 
     * @param actionCode action that has been performed
     * @return true if position should be fired
     */
    public static boolean shouldFireCaretPositionChange(Enum actionCode)
    {
        // A null action code also lands here and fires, because instanceof is false for null.
        if (!(actionCode instanceof ActionCode))
        {
            // fire change for non module actions
            return true;
        }

        switch ((ActionCode) actionCode)
        {
            // All cases below fall through to the single return false; a new non-firing code only
            // needs another case label in this block. Any ActionCode not listed fires.
            case CHANGE_FONT_SIZE:

            case CHANGE_PAR_SPACE_BEFORE:
            case CHANGE_PAR_SPACE_AFTER:
            case CHANGE_PAR_LINE_SPACING_VALUE:
            case CHANGE_PAR_FIRST_INDENT:
            case CHANGE_PAR_LEFT_INDENT:
            case CHANGE_PAR_RIGHT_INDENT:
            case CHANGE_PAR_TAB_POSITION:
            case CHANGE_PAR_TAB_TYPE:
            case CHANGE_PAR_TAB_STYLE:

            case CHANGE_PAR_NUMBERING_LEVEL_NUMBER:
            case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT:

            case CHANGE_COLUMN_COUNT:
            case CHANGE_COLUMN_WIDTH:
            case CHANGE_COLUMN_GAP:

            case CHANGE_IMAGE_WIDTH:
            case CHANGE_IMAGE_HEIGHT:
            case CHANGE_IMAGE_SHIFTX:
            case CHANGE_IMAGE_SHIFTY:
            case CHANGE_IMAGE_PADDING:

            case CHANGE_TABLE_ADD_HEADER_ROW:
            case CHANGE_TABLE_ADD_FOOTER_ROW:

            case CHANGE_PAR_TAB_ADD:
            case CHANGE_PAR_TAB_REMOVE:

            case COMPLETE_ANNOTATION_MESSAGE:
            case REOPEN_ANNOTATION_MESSAGE:

            case DOCUMENT_DESCRIPTION:

                return false;
        }

        return true;
    }
}
