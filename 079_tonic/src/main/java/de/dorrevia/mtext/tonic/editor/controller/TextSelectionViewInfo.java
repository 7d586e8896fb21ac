package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ContentView;

/**
 * This class is used to register the selection information for a single view. The class
 * is an extension of the base class <code>ElementSelectionViewInfo</code> and the extension
 * consists of the offsets within the content of the content view. The start and end offset
 * are set to 0 and the view length if only a single view is selected.
 */
public class TextSelectionViewInfo extends ElementSelectionViewInfo<ContentView> {
    private final int mStartOffset;
    private final int mEndOffset;

    /**
     * Creates the text selection view information for a single view.
     *
     * @param view
     * @param startPositionMPT
     * @param widthMPT
     */
    public TextSelectionViewInfo(ContentView view, int startPositionMPT, int widthMPT) {
        // Selecting a single whole view sets the offsets to the full range, from 0 to
        // view.length(true).
        this(view, startPositionMPT, widthMPT, 0, view.length(true));
    }

    /**
     * Creates the text selection view information for one of several views.
     *
     * @param view
     * @param startPositionMPT
     * @param widthMPT
     * @param start
     * @param end
     */
    public TextSelectionViewInfo(
            ContentView view,
            int startPositionMPT,
            int widthMPT,
            int start,
            int end) {
        super(view, startPositionMPT, widthMPT, -1);

        mStartOffset = start;
        mEndOffset = end;
    }

    /**
     * Returns the start offset within the view.
     *
     * @return the text offset (start)
     */
    public int getStartOffset() {
        return mStartOffset;
    }

    /**
     * Returns the end offset within the view.
     *
     * @return the text offset (end)
     */
    public int getEndOffset() {
        return mEndOffset;
    }

    @Override
    public boolean isTextSelection() {
        // Marks this info as a text selection, with offsets, rather than a plain element
        // selection.
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The offsets are mixed in so that hashCode matches equals, which also compares them.
        result = prime * result + mStartOffset;
        result = prime * result + mEndOffset;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast below is reached only when super.equals accepted obj. After that, both offsets
        // must match as well.
        boolean result = super.equals(obj);
        if (result) {
            TextSelectionViewInfo other = (TextSelectionViewInfo) obj;
            if (mStartOffset != other.mStartOffset) {
                return false;
            }

            if (mEndOffset != other.mEndOffset) {
                return false;
            }

            return true;

        }

        return false;
    }
}
