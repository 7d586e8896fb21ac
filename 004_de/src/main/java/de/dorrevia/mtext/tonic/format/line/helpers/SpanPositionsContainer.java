package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * Positions within the {@link Span} that help to form a {@link LineCommand} for a
 * {@link DocumentPart}. In nutshell this class is used to
 * <ol>
 *   <li>Hold a given span Offset within the DocumentPart.This offset stems from
 * the formatting state containers
 *	{@link ColumnFormatPosition} and {@link LineFormatPosition}.</li> 
 *   <li>Compute for a given {@link DocumentPart} and a given Span Offset the
 *       spanItemIndex (the index of the {@link SpanItem} and the offset for
 *       starting the formatting of text created from the SpanItem.</li>
 * </ol>
 *   
 */
public class SpanPositionsContainer {

    private final int mGivenSpanContentOffset;
    private int mSpanItemFormattingPosition;
    private int mSpanItemIndex;

    private boolean isContentAvailable;

    /**
     * 
     * @param spanContentOffset currently formatted position within the current
     *                            Span
     */
    public SpanPositionsContainer(final int spanContentOffset)
    {
        mGivenSpanContentOffset = spanContentOffset;
    }
    
    

    /**
     * Calculates the span item index and the formatting position within that
     * span item for the span offset described by mGivenSpanContentOffset.
     *
     * @param spanItems the list of span items belonging to the current span
     *                  (entry of a {@link DocumentPart})
     * @param documentPart the current part instance
     * 
     */
    public void calculatePositions(final ItemList<SpanItem> spanItems,
                                   final Language language,
                                   final AbstractPartInstance documentPart)
    {
        // This is reset on every call. An offset of 0 or less leaves the index and the position at
        // their previous values, which are 0 on a fresh instance.
        isContentAvailable = true;
        if (mGivenSpanContentOffset > 0) {
            int remainingSpanTextOffset = mGivenSpanContentOffset;
            for (int i = 0; i < spanItems.size(); i++) {
                final SpanItem spanItem = spanItems.get(i);
                // The comparison is strict, so an offset that lands exactly at the end of an item
                // maps to the start of the next item. With item lengths 3 and 4, offset 3 gives
                // index 1 and position 0, and offset 5 gives index 1 and position 2.
                if (spanItem.length(documentPart, language) > remainingSpanTextOffset) {
                    mSpanItemIndex = i;
                    mSpanItemFormattingPosition = remainingSpanTextOffset;
                    return;
                }
                remainingSpanTextOffset -= spanItem.length(documentPart, language);
            }
            // This is reached when the offset is at or past the total length of the items, for
            // example 7 with the lengths above. The index and the position are then left
            // unchanged.
            if (remainingSpanTextOffset >= 0) {
                // Position is at end of span
                isContentAvailable = false;
            }
        }
    }


    public int getSpanItemIndex() {
        return mSpanItemIndex;
    }

    public int getSpanItemFormattingPosition() {
        return mSpanItemFormattingPosition;
    }
    
    /**
     * Sets the text based text offset within the current SpanItem
     * @param startPos the desired text based offset within the SpanItem 
     */
    public void setSpanItemFormattingPosition(final int startPos)
    {
        // This overrides the position computed by calculatePositions.
        mSpanItemFormattingPosition = startPos;
    }



    /**
     * Is content available for the current offset
     * @return true if the the current offset is within the Span dimensions
     */
    public boolean isContentAvailable()
    {
        return isContentAvailable;
    }

    @Override
    public String toString() {
        return "SpanPositionsContainer [mGivenSpanContentOffset=" + mGivenSpanContentOffset + ", mSpanItemFormattingPosition="
                        + mSpanItemFormattingPosition + ", mSpanItemIndex=" + mSpanItemIndex + ", isContentAvailable=" + isContentAvailable + "]";
    }
    
}
