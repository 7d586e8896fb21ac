/*
 * CaretPosition holds a caret location as a content view, a character offset in it and a point
 * offset, plus a mutable flag that asks for editor focus. getTreePosition turns this view location
 * into a model TreePosition relative to a span. equalTextPosition treats the end of one view and
 * the start of the next view in the same line as the same text position. Static helpers build
 * positions for inline objects and decide whether an action should fire a caret change. equals and
 * hashCode use the view, offset and point offset, and ignore the focus flag.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.SpanView;

/**
 * View co-ordinates for a text cursor (caret) position
 * as a mapping of content view, character offset and x offset.
 */
public class CaretPosition {
    /**
     * Base view for the caret (e.g. View establishing the text base line)
     */
    private final ContentView mContentView;
    /**
     * Character offset relative to the view (0..n)
     * If MAX_VALUE paragraph end
     */
    private final int mOffset;
    /**
     * Pt offset relative to the mContentView
     */
    private final int mOffsetMPT;
    /**
     * If set this caret position should get the focus for the current editor.
     */
    private boolean mForceEditorFocus = false;

    public CaretPosition(final ContentView contentView, final int offset, final int offsetPT) {
        mContentView = contentView;
        mOffset = offset;
        mOffsetMPT = offsetPT;
    }

    public ContentView getContentView() {
        return mContentView;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getOffsetMPT() {
        return mOffsetMPT;
    }

    /**
     * Package-private setter; because the flag is not part of equals or hashCode, two positions
     * that differ only here still compare equal.
     */
    void setForceEditorFocus(boolean value) {
        mForceEditorFocus = value;
    }

    public boolean isForcedEditorFocus() {
        return mForceEditorFocus;
    }

    public TreePosition getTreePosition(final Span span, final int spanOffset) {
        final ParView par = ViewFinder.getParentView(mContentView, ParView.class);
        // Integer.MIN_VALUE and Integer.MAX_VALUE are sentinels that skip view-to-DOM conversion;
        // any other offset is mapped through the view.
        if (mOffset != Integer.MIN_VALUE && mOffset != Integer.MAX_VALUE) {
            boolean isForcedLineBreak = false;
            // The view offset is converted to a DOM offset relative to this view and then shifted
            // by spanOffset, e.g. relativeOffset 3 with spanOffset 10 gives 13.
            final int relativeOffset = mContentView.viewOffsetToDomOffset(mOffset);
            int offset = relativeOffset + spanOffset;
            // Only a SpanView can report a forced line break here; for other views it stays false.
            if (mContentView instanceof SpanView) {
                isForcedLineBreak = mContentView.isForcedLineBreak();
            }
            else if (mContentView.isHyphenView()) {
                // In a hyphen view the relative part is removed, so relativeOffset 1 with
                // spanOffset 10 yields 10. inclusive is still computed from the unshifted
                // relativeOffset.
                offset -= relativeOffset;
            }

            // The position is inclusive when it is not at the start of the view, or when the view
            // is empty, is the last content view of the paragraph, and has no forced line break.
            final boolean inclusive = relativeOffset != 0 || (mContentView.isEmpty()
                && (mContentView == ViewFinder.findLastView(par, ContentView.class)) && !isForcedLineBreak);
            return new TreePosition(span, offset, inclusive);
        }
        else {
            // Both sentinel offsets map to one past spanOffset, always inclusive.
            return new TreePosition(span, spanOffset + 1, true);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CaretPosition other = (CaretPosition)obj;
        // Views are compared by reference, not by equals.
        if (mContentView != other.mContentView) {
            return false;
        }
        if (mOffset != other.mOffset) {
            return false;
        }
        if (mOffsetMPT != other.mOffsetMPT) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + mContentView.hashCode();
        result = 31 * result + mOffset;
        result = 31 * result + mOffsetMPT;
        return result;
    }

    /**
     * Returns true, if the given positions are identical from the textual (e.g. tree model) point of view.
     * This is the case, if both positions are equal, but also
     * if one position is located at the end of a view, and the other position
     * at the start of the next view in the same line.
     */
    public static boolean equalTextPosition(final CaretPosition position, final CaretPosition other) {
        if (position.equals(other)) {
            return true;
        }
        // The adjacency test applies only when the other position's view is a direct child of this
        // position's line view.
        final LineView line = ViewFinder.getParentLineView(position.getContentView());
        if (line == other.getContentView().getParent()) {
            // Example: position at offset 0 in child 3, other in child 2 with offset equal to that
            // view's length(true), so both mark the same text point and true is returned.
            if (position.getOffset() == 0) {
                final int index = line.getChildIndex(position.getContentView());
                if (index == line.getChildIndex(other.getContentView()) + 1) {
                    if (other.getContentView().length(true) == other.getOffset()) {
                        return true;
                    }
                }
                // When position is at offset 0, the mirrored case below is not tried.
                return false;
            }
            else if (other.getOffset() == 0) {
                final int index = line.getChildIndex(other.getContentView());
                if (index == line.getChildIndex(position.getContentView()) + 1) {
                    if (position.getContentView().length(true) == position.getOffset()) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public static CaretPosition fromInlineObject(final ContentView view, final int clickOffsetPT) {
        int offset = 0;
        int offsetPT = 0;
        // A click offset of zero or less leaves the caret before the object at offset 0 and point
        // 0.
        if (clickOffsetPT > 0) {
            // After the object, an InlineObjectView takes character offset 1, while any other view
            // uses the Integer.MAX_VALUE paragraph-end sentinel; the point offset becomes the view
            // width.
            offset = view instanceof InlineObjectView ? 1 : Integer.MAX_VALUE;
            offsetPT = view.getWidth();
        }
        return new CaretPosition(view, offset, offsetPT);
    }

    public static boolean shouldFireCaretPositionChange(final Enum action) {
        // Actions from enums other than ActionCode always fire a caret position change.
        if (!(action instanceof ActionCode)) {
            return true;
        }

        switch ((ActionCode)action) {
            // Annotation
            case COMPLETE_ANNOTATION_MESSAGE:
            case REOPEN_ANNOTATION_MESSAGE:
                // Paragraph
            case CHANGE_PAR_LEFT_INDENT:
            case CHANGE_PAR_RIGHT_INDENT:
            case CHANGE_PAR_FIRST_INDENT:

            case CHANGE_PAR_SPACE_BEFORE:
            case CHANGE_PAR_SPACE_AFTER:

            case CHANGE_PAR_LINE_SPACING_VALUE:

            case CHANGE_PAR_TAB_POSITION:
            case CHANGE_PAR_TAB_TYPE:
            case CHANGE_PAR_TAB_STYLE:
            case CHANGE_PAR_TAB_ADD:
            case CHANGE_PAR_TAB_REMOVE:

            case CHANGE_PAR_NUMBERING_LEVEL_NUMBER:
            case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT:

            // Column
            case CHANGE_COLUMN_COUNT:
            case CHANGE_COLUMN_WIDTH:
            case CHANGE_COLUMN_GAP:

            // Sign
            case CHANGE_FONT_SIZE:

            // Image
            case CHANGE_IMAGE_WIDTH:
            case CHANGE_IMAGE_HEIGHT:
            case CHANGE_IMAGE_SHIFTX:
            case CHANGE_IMAGE_SHIFTY:
            case CHANGE_IMAGE_PADDING:

            // Table
            case CHANGE_TABLE_ADD_HEADER_ROW:
            case CHANGE_TABLE_ADD_FOOTER_ROW:

            // Description
            case DOCUMENT_DESCRIPTION:
                // Every listed ActionCode falls through to here and suppresses the change event;
                // any code not listed fires it.
                return false;
            default:
                return true;
        }

    }
}
