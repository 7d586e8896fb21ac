/*
 * Captures the full formatting state of a paragraph at construction and writes that snapshot back
 * onto whichever paragraph sits at the same position on redo. The snapshot covers alignment, the
 * three indents, extra indents, tab stops, paragraph properties, model-set flags, element font,
 * style and the loaded and explicit flags. Redo replaces the paragraph's state in a fixed order:
 * style first, then layout, tab stops, properties, font and flags.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;
import java.util.List;

public class UndoSetInitialParagraphProperties
        extends AbstractUndoOperation {
    private final int mPosition;
    private final ParagraphAlign mAlign;
    /**
     * Holds the left, right and first-line indents at indexes 0, 1 and 2, in the order setIndents
     * takes them.
     */
    private final int[] mIndents = new int[3];
    private final ParagraphExtraIndents mExtraIndents;
    private final List<TabStop> mTabStops;
    private final HashMap mProperties;
    private final HashMap mPropertiesFromModel;
    private final FontData mElementFont;
    private final ParagraphStyle mStyle;
    private final String mStyleName;
    private final boolean mLoaded;
    private final boolean mExplicit;

    public UndoSetInitialParagraphProperties(boolean inverse, int position, Paragraph paragraph) {
        super(inverse);
        mPosition = position;
        mAlign = paragraph.getAlign();
        mIndents[0] = paragraph.getLeftIndent();
        mIndents[1] = paragraph.getRightIndent();
        mIndents[2] = paragraph.getFirstIndent();
        mExtraIndents = paragraph.getExtraIndents();
        mTabStops = paragraph.getTabStops();
        mProperties = new HashMap();
        // Reads the properties for the one-position range position..position into a fresh map
        // owned by this operation.
        paragraph.getParagraphProperties(position, position, false, false, mProperties);
        mPropertiesFromModel = paragraph.getPropertiesSetFromModel();
        mElementFont = paragraph.getElementFont();
        ParagraphStyle style = paragraph.getStyle(false);
        if (style != null) {
            mStyleName = style.getName();
            // If the style is the same object the document has registered under its name, only the
            // name is kept, and redo resolves it again against the document. A different object
            // with that name is kept by reference and applied directly.
            if (style != paragraph.getDocument().getStyle(mStyleName)) {
                mStyle = style;
            } else {
                mStyle = null;
            }
        } else {
            mStyle = null;
            mStyleName = null;
        }
        mLoaded = paragraph.isLoaded();
        mExplicit = paragraph.isExplicit();
    }

    public void executeRedo(Document document) {
        // The paragraph is found again by position. If the part there is not a Paragraph, redo
        // changes nothing.
        AbstractDocumentPart part = document.getPartAtPosition(mPosition);
        if (part instanceof Paragraph) {
            Paragraph paragraph = (Paragraph) part;
            if (mStyle != null) {
                paragraph.setStyle(mStyle, false);
            } else if (mStyleName != null) {
                paragraph.setStyle(document.getStyle(mStyleName), false);
            } else {
                paragraph.setStyle(null, false);
            }
            paragraph.setAlign(mAlign);
            paragraph.setIndents(mIndents[0], mIndents[1], mIndents[2]);
            if (mExtraIndents != null) {
                paragraph.setExtraIndents1(mExtraIndents.getIndent1Count(), mExtraIndents.getLeftIndent2(),
                    mExtraIndents.getRightIndent2());
                paragraph.setExtraIndents2(mExtraIndents.getIndent2Count(), mExtraIndents.getLeftIndent3(),
                    mExtraIndents.getRightIndent3());
            }
            // Existing tab stops are removed first so the result equals the snapshot rather than a
            // union with it. A null list leaves the paragraph with no tab stops.
            paragraph.removeAllTabStops();
            if (mTabStops != null) {
                for (TabStop tabStop : mTabStops) {
                    paragraph.addTabStop(tabStop);
                }
            }
            // Clearing all properties before applying the snapshot keeps properties absent from
            // the snapshot from surviving redo.
            paragraph.resetAllProperties();
            paragraph.setParagraphProperties(mPosition, mPosition, mProperties, mPropertiesFromModel, false);
            paragraph.updatePartElementFont(document.getLetterCache(), '\n', mElementFont);
            paragraph.setLoaded(mLoaded);
            paragraph.setExplicit(mExplicit);
        }
    }

    public void executeUndo(Document document) {
    }

    public int internalGetUndoGroup() {
        return 8;
    }
}
