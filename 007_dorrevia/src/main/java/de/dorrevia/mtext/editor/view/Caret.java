package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphBox;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/** Interface for the MTEXT editor's caret.
 * The caret defines the current position inside the document.
 * It also contains the active selection inside the document (which may be empty).
 *
 */
public interface Caret {
    /** Gets the document position of the caret (0 <= position <= doc.length).
     * The document position is the position (usually the end) of the caret's selection.
     * @return the position of the caret inside the document.
     */
    public int getDocumentPosition();

    /** Sets the document position of the caret (0 <= position <= doc.length).
     * The document position is the position (usually the end) of the caret's selection.
     * @param position the new caret position.
     * @param drift where to put the caret if the given position is at a match boundary / within a match.
     */
    public void setDocumentPosition(int position, Drift drift);

    /** Gets the position of the div range which is active w.r.t. the caret,
     * or the position of the start of the selection.
     * This is normally the start of the selection, but for geometric selection such as tables
     * this may differ.
     * @return the active position.
     */
    public int getActivePosition();

    /** Gets the end of the range which is active w.r.t. the caret,
     * or the position of the end of the selection.
     * This is normally the end of the selection, but for geometric selection such as tables
     * this may differ.
     * @return the active position end.
     */
    public int getActivePositionEnd();

    /** Gets an iterator providing the active range(s) of the current caret, which normally
     * is composed of the selection, but for geometric selection such as tables
     * may differ.
     * @return the active range(s).
     */
    public Iterator getActiveRangeIterator();

    // start extended interface

    /** Sets the position of the caret.
     * @param position the new position
     * @param drift the drift of the new position (which end of an iterator to be selected for
     * iterators selecting character sequences such as span)
     * @param setBasePosition if the current base position should be set to the new position
     */
    public void setDocumentPosition(int position, Drift drift, boolean setBasePosition);

    /**
     * Sets the position of the caret.
     *
     * @param position        the new position
     * @param drift           the drift of the new position (which end of an iterator to be selected for
     *                        iterators selecting character sequences such as span)
     * @param setBasePosition if the current base position should be set to the new position
     * @param ensureVisible   if the view should be scrolled to make the new position visible
     */
    public void setDocumentPosition(int position, Drift drift, boolean setBasePosition, boolean ensureVisible);

    /** Sets both the base position and the active range of the current selection.
     * @param basePosition the base position
     * @param activePosition the active position
     * @param setNew if the region between base and active position is to be set as new selection
     */
    public void setPosition(int basePosition, int activePosition, boolean setNew);

    // end extended interface

    /** Returns the start of the current selection.
     * For an empty selection getSelectionStart() equals getSelectionEnd(),
     * and both are equal to the document position.
     *
     * @return the start of the current selection
     */
    public int getSelectionStart();

    /** Returns the end of the current selection.
     * If the selection is empty, getSelectionStart() equals getSelectionEnd(),
     * and both are equal to the document position.
     *
     * @return the end of the current selection
     */
    public int getSelectionEnd();

    /** Returns the length of the current selection, i.e.
     * calling MView.getSelectionEnd() - MView.getSelectionStart();
     *
     * @return the length of the current selection.
     */
    public int getSelectionLength();

    /** Returns if something has been selected.
     * The selection is something if getSelectionLength() > 0.
     * @return if selection length > 0
     */
    public boolean isSomethingSelected();

    /** Helper function called by the View to verify the caret positon and selection after rendering. */
    public void verifySelection();

    /** Returns if a range of characters is completely contained inside the selection.
     * At least the start position must be inside the selection (between selected characters).
     * The end position must *either* be inside the selection *or* link to the first character
     * behind the range, which is allowed if the range is the last part of the selected range
     * (and thus the index is equal to the first position behind the selected range).
     *
     * @param start the start position.
     * @param end the end position.
     * @return the type of selection for a range contained inside the specified start/end range,
     * never {@code null}!
     */
    RangeSelection getRangeSelection(int start, int end);

    /** Sets a selection from start to end.
     * The position is not changed, but the view should be invalidated to make the selection visible.
     * @param pinPosition if the drift (direction) of the start position is to be used
     * for the caret position or not (in case start and end is located at an
     * iteration locator position).
     * This flag should be set to {@code true} if the user has selected a selection
     * by means of the keybord (e.g. by means of SHIFT-UP/DOWN/POS1/END),
     * and should be set to {@code false} if the user has selected the caret position manually,
     * e.g. by means of the mouse). Only if the start position is *not* drifted, *and* at the
     * beginning of a word, the caret should be placed before the word.
     */
    public void setSelection(int start, int end, boolean pinPosition);

    /**
     * Selects the given selectable (e.g. a table) if the caret is located behind or at the beginning
     * of this selectable, or clears a partial or entire selection of the given selectable from the
     * caret position which is located inside or behind the selectable.
     *
     * @param selectable the Selectable, e.g. a table
     * @param forward    the process forward (in the direction of the selectable,
     *                   e.g. when pressing CTRL-SHIFT-DEL or illegal to select a sub-object of the selectable) or
     *                   backward logical character level (e.g. when pressing CTRL-SHIFT-ARROW-LEFT/RIGHT)
     */
    public void setSelection(Selectable selectable, boolean forward);

    /**
     * Selects the given selectable (e.g. a table) if the caret is located behind or at the beginning
     * of this selectable, or clears a partial or entire selection of the given selectable from the
     * caret position which is located inside or behind the selectable.
     *
     * @param selectable the Selectable, e.g. a table
     * @param stopPosition a top level position to stop a selection entering a nested object
     *                     or -1 if the selection may be entered also
     * @param forward    the process forward (in the direction of the selectable,
     *                   e.g. when pressing CTRL-SHIFT-DEL or illegal to select a sub-object of the selectable) or
     *                   backward logical character level (e.g. when pressing CTRL-SHIFT-ARROW-LEFT/RIGHT)
     */
    void setSelection(Selectable selectable, int stopPosition, int refPosition, boolean forward);

    /** Remove last (most current) selection from multiple selection.
     * The position is not changed, but the view should be invalidated to make the selection visible.
     */
    public Selection removeLastSelection();

    /** Gets the text of the selection, or null if selection is empty.
     * @return the text of the selection as string, or null.
     */
    public String getSelectionText();

    /** Writes the selection in the given format into an output stream.
     * @param format the clipboard format
     * @param out the stream to write to
     * @return true if selection is non empty.
     * @throws IOException error writing to stream
     */
    public boolean getSelectionAsFormat(ClipboardFormat format, OutputStream out) throws IOException;

    /** Checks whether a position is included in the selection.
     * This method assumes that the selection is continuous, i.e. if
     * checks whether the position is inside the selected range (anchors included).
     * @param position the position to check.
     * @return {@code true}, if the position is inside the selection, {@code false} otherwise
     */
    public boolean isPositionSelected(int position);

    /** Determines if the current selection affects one or more tables. */
    public boolean isSelectionInsideTable();

    public boolean isSelectionContainsModels();

    /**
     * Checks if the given position is considered highlighted and should be painted inverted or not.
     * By default, this method will return <code>true</code> if a caret and valid selection exists
     * and the given position is included in the selection.
     *
     * @param position the document position for which the highlight state is queried
     */
    public boolean isPositionHighlighted(int position);

    /**
     * Returns the type of highlighting for the given range.
     *
     * @param start the start position of the range
     * @param end   the end position of the range
     */
    RangeSelection getRangeHighlighted(int start, int end);

    /**
     * Sets an additional selection for highlight purposes. The selection will have a different color
     * from the main text selection.
     *
     * @param start the start position
     * @param end   the end position
     */
    public void setHighlightRange(int start, int end);

    /** Sets the length of the selection.
     * @param length the new Length, from 0 to length-currentPosition.
     */
    public void setSelectionLength(int length);

    /** Sets the position of the caret, while resizing the selection so that the
     * anchor of the selection is kept.
     * @param fireCaretListener if the caret listener is to be fired before showing the caret (true), or if the caret listener has already been fired (false).
     */
    public void updatePosition(boolean fireCaretListener);

    /** Makes the caret visible. */
    public void show();

    /** Makes the caret invisible. */
    public void hide();

    /** Returns the visible status of this caret.
     * @return true if visible.
     */
    public boolean isVisible();

    /** Paints the caret onto the supplied buffer.
     * @param device the buffered device to draw into.
     * @param width the width of the view (to calculate word wrap)
     * @param height of the view (to calculate vertical scroll position after pgup/pgdn)
     */
    public void render(Device device, int width, int height);

    /*
    Position methods: Each method has a boolean select parameter which,
    if set to true extends or creates a selection. For example, CTRL-SHIFT-LEFT works on
    a word-by-word basis, while this method without pressing SHIFT clears the selection
    earlier made by SHIFT-RIGHT.
    */

    /** Moves the caret up.
     *
     * @param count the number of paragraphs to move
     * @param select if true extend the selection, otherwise clear selection
     */
    public void moveUp(int count, boolean select);

    /** Moves the caret down.
     * @param count the number of paragraphs to move
     * @param select if true extend the selection, otherwise clear selection
     */
    public void moveDown(int count, boolean select);

    /** Moves the caret left.
     *
     * @param count the number of positions to move
     * @param select if true extend the selection, otherwise clear selection
     */
    public void moveLeft(int count, boolean select);

    /** Skips the caret left.
     * @param select if true extend the selection, otherwise clear selection
     */
    public void skipLeft(boolean select);

    /** Moves the caret right.
     *
     * @param count the number of positions to move
     * @param select if true extend the selection, otherwise clear selection
     */
    public void moveRight(int count, boolean select);

    /** Moves the caret to the beginning of a line.
     * @param select if true extend the selection, otherwise clear selection
     */
    public void moveLineStart(boolean select);

    /** Moves the caret to the end of a line.
     * @param select if true extend the selection, otherwise clear selection
     */
    public void moveLineEnd(boolean select);

    /** Moves the caret to the beginning of the document.
     * @param select if true extend the selection, otherwise clear selection
     */
    public void moveDocumentStart(boolean select);

    /** Moves the caret to the end of the document.
     * @param select if true extend the selection, otherwise clear selection
     */
    public void moveDocumentEnd(boolean select);

    /** Moves the caret to the beginning of the document.
     * @param select if true extend the selection, otherwise clear selection
     * @param scrollToCaret if the view should be scrolled to the caret position.
     */
    public void moveDocumentStart(boolean select, boolean scrollToCaret);

    /** Moves the caret to the end of the document.
     * @param select if true extend the selection, otherwise clear selection
     * @param scrollToCaret if the view should be scrolled to the caret position.
     */
    public void moveDocumentEnd(boolean select, boolean scrollToCaret);

    /** Moves the caret left by word.
     * @param count the number of words to move
     * @param select  if true extend the selection, otherwise clear selection
     */
    public void wordLeft(int count, boolean select);

    /** Moves the caret right by word.
     * @param count the number of words to move
     * @param select  if true extend the selection, otherwise clear selection
     */
    public void wordRight(int count, boolean select);

    /** Moves the caret up by page.
     * @param count the number of pages to move
     * @param select  if true extend the selection, otherwise clear selection
     */
    public void pageUp(int count, boolean select);

    /** Moves the caret down by page.
     * @param count the number of pages to move
     * @param select  if true extend the selection, otherwise clear selection
     */
    public void pageDown(int count, boolean select);

    /*
    Helper methods:
    */

    /**
     * Returns the font of the current selected child content, or if nothing is selected,
     * of the character before the caret.
     * <p>
     * If no content exists inside the document, then the default font of the document will be returned.
     * </p>
     *
     * @return the current character font or the document default font.
     */
    public ExtendedFontInformation getSelectionFont();

    /** Returns the font of the character before the caret.
     * @return the current character font or default or null.
     */
    public ExtendedFontInformation getInsertionFont();

    /** Sets the font of the caret, which is then used if some characters are type in.
     * The insertion font will then be used at the next time, after the position or the selection changes.
     * @param font the new font.
     */
    public void setInsertionFont(FontInformation font);

    /**
     * Returns the font of the bullet at the current caret location, or of the default bullet.
     *
     * @return the bullet font at the caret, or the default list bullet font or {@code null}.
     */
    public ExtendedFontInformation getBulletFont();

    /** Adds a CaretListener, which is called when the caret position changes.
     * @param caretListener the listener to add.
     */
    public void addCaretListener(CaretListener caretListener);

    /** Removes a caret listener added by {@link #addCaretListener}.
     * If the caret listener has not been set before, nothing happens.
     * @param caretListener the caret listener to remove.
     */
    public void removeCaretListener(CaretListener caretListener);

    /**
     * Gets all attributes of the paragraph where the caret is positioned.
     *
     * @return the ParagraphProperties or null if none defined, and caret not inside a paragraph ends.
     */
    public ParagraphProperties getActiveProperties();

    /**
     * Gets all attributes of the current (selected) paragraph (properties, indents, style).
     *
     * @return the ParagraphProperties or null if none defined, and caret not inside a paragraph ends.
     */
    public ParagraphProperties getSelectionProperties();

    /**
     * Gets all indents of the current (selected) paragraph.
     *
     * @param result the ParagraphIndents object to capture the results
     */
    public void getSelectionIndents(ParagraphIndents result);

    /**
     * Sets all indents of the current (selected) paragraph(s).
     *
     * @param indents the ParagraphIndents object with indent values
     */
    public void setSelectionIndents(ParagraphIndents indents);

    /**
     * Gets the style of the paragraph at the caret.
     *
     * @return the ParagraphStyle.
     */
    public ParagraphStyle getSelectionStyle();

    /**
     * Gets the alignment of the paragraph at the caret.
     *
     * @return the ParagraphAlign.
     */
    public ParagraphAlign getAlignment();

    /**
     * Sets the alignment of the current (selected) paragraph.
     *
     * @param align the ParagraphAlign.
     */
    public void setSelectionAlignment(ParagraphAlign align);

    /**
     * Sets the style of the current (selected) paragraph.
     *
     * @param style the ParagraphStyle.
     */
    public void setSelectionStyle(ParagraphStyle style);

    /**
     * Sets a new box between the active paragraphs.
     *
     * @param box the ParagraphBox.
     */
    public void setSelectionBox(ParagraphBox box);

    /**
     * Checks if the caret is inside view coordinates and scrolls view if necessary.
     *
     * @return true if view was scrolled.
     */
    public boolean scrollToView(boolean result);


    /** Returns if the caret is currently located in a cell in which a selection is currently set, and in which the caret is the FixedCell of the selection.
     *
     * @param row the index of the row to test
     * @param col the index of the column to test
     */
    boolean isTableCellSelected(int row, int col);

    /** returns the x coordinate of the caret position
     *
     */
    int getCaretPositionX();

    /** returns the y coordinate of the caret position
     *
     */
    int getCaretPositionY();

    /** Sets paragraph properties.
     */
    public void setSelectionParagraphProperties(ParagraphPropertiesMap properties);

    /**
     * Returns the current multi selection of the underlying implementation.
     *
     * @return the multi selection.
     */
    MultiSelection getSelection();

    /**
     * Clears the current selection.
     */
    void clearSelection();

    /**
     * Returns the status of the fixed cell of a selection set.
     *
     * @return {@code true} if the fixed cell of a selection has been set, {@code false} otherwise
     */
    boolean isFixedCellSet();

    /**
     * Checks if the given document operation is currently allowed for the selection at the document position.
     *
     * @param operation the document operation to check
     * @param hint      additional hint specific to the document operation
     */
    boolean isOperationAllowed(DocumentOperation operation, Object hint);


    void moveParagraphStart(boolean b);

    void moveParagraphEnd(boolean b);

    void fireDocumentOpened();

    /**
     * Attaches the CaretExtension that reports whether text-frame or inplace editing is active.
     */
    void setCaretExtension(CaretExtension caretExtension);


    /**
     * Three-valued answer from getRangeSelection and getRangeHighlighted: the range is not
     * covered, fully covered or partly covered. The constructor is package-private, so code
     * outside this package can only use NONE, FULL and PARTIAL and cannot create further values.
     */
    class RangeSelection {
        /**
         * The names are read only by hashCode. No getter or toString exposes them.
         */
        private final static String PARTIAL_NAME = "Partial selection";
        private final static String FULL_NAME = "Full selection";
        private final static String NONE_NAME = "No selection";

        /**
         * These IDs must stay in step with the literals passed to NONE, FULL and PARTIAL below.
         * Package code that compares getIdent() against them relies on that match.
         */
        final static int PARTIAL_ID = 2;
        final static int FULL_ID = 1;
        final static int NONE_ID = 0;

        /**
         * Only the ident decides equality. The name plays no part in equals.
         */
        private final int mIdent;
        private final String mName;

        RangeSelection(int ident, String name) {
            super();
            this.mIdent = ident;
            this.mName = name;
        }

        /**
         * Equal instances must hash equally. Any instance with a given ident must therefore carry
         * the same name, as the three shared instances do. A null name hashes to 0.
         */
        @Override
        public int hashCode() {
            return (this.mName == null) ? 0 : this.mName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            // The classes must match exactly, so a subclass instance never equals a
            // RangeSelection, even with the same ident.
            if (this.getClass() != obj.getClass()) {
                return false;
            }

            RangeSelection other = (RangeSelection) obj;

            // Two distinct objects with the same ident count as equal. Comparing with equals is
            // therefore reliable, even where an instance is not one of the shared constants.
            if (this.mIdent != other.mIdent) {
                return false;
            }

            return true;
        }

        /**
         * Package-private, so callers outside the package can only compare against the shared
         * constants with equals or ==.
         */
        int getIdent() {
            return mIdent;
        }

        /**
         * The name constants are compile-time constants and are already in place here, even though
         * static fields are initialised in textual order.
         */
        public static final RangeSelection NONE = new RangeSelection(0, NONE_NAME);
        public static final RangeSelection FULL = new RangeSelection(1, FULL_NAME);
        public static final RangeSelection PARTIAL = new RangeSelection(2, PARTIAL_NAME);
    }


}
