/*
 * Holds one laid-out line of a paragraph as an ordered list of child views, and draws, measures
 * and hit-tests it. While layout calls add, the line grows its width and its height, descent and
 * leading maxima, and a BitSet records which children advance the document offset. The walks over
 * the children for rendering, selection, repaint, caret and mouse mapping and hyperlink lookup
 * rebuild document positions from that BitSet, starting at the line's start offset. justify places
 * the line and, when tabs or a justification width are present, updateJustification fills a
 * per-child array of extra widths that those walks add to each child's own width. The line also
 * records the notes referenced on it and the heights of their footnotes for page layout.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.BaselineCorrectionAwareDevice;
import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DelayedVariable;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.HyperlinkMarker;
import de.dorrevia.mtext.editor.model.InlineTab;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.LetterCache;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.NoteReferenceMarker;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.UnderlineStyle;
import de.dorrevia.mtext.format.render.ComposedGlyphHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Child index i is shared by bit i of mDocumentPosition and by mJustification[i]; add keeps them
 * aligned by setting bit getChildCount() just before appending the child.
 */
public class LineView extends FormattedView implements Renderable, Cloneable, DelayedVariableContainer, NoteContainer {

    /**
     * Bit i is set when child i occupies a document position of its own. Walks start at
     * getDocumentStartOffset and increment the offset after each set bit, so a child with a clear
     * bit shares the position of the child before it.
     */
    BitSet mDocumentPosition;
    /**
     * Largest descent and leading among the children added since the first visible one; add
     * maintains them together with mHeight.
     */
    private int mDescent;
    private int mLeading;
    private int mSpaceAfter;
    /**
     * Sum of the heights of footnote views first referenced on this line; getNotesHeight and
     * getFooterHeight both report it.
     */
    private int mNotesHeights;
    
    /**
     * Distinct note views referenced on this line, while the marker list below receives every
     * reference marker, repeats included.
     */
    private List<NoteInstanceView> mReferencedNotes = new ArrayList<NoteInstanceView>();
	private List<NoteReferenceMarker> mReferencedNoteMarkers =
		new ArrayList<NoteReferenceMarker>();

    LineView(ParagraphView paragraph, int documentStartOffset) {
        this(paragraph, documentStartOffset, true);
    }

    /**
     * The BitSet and the justification array are given new instances, so a later add or
     * updateJustification on one line does not change the other.
     */
    void copyTo(LineView target) {
        super.copyTo(target);
        target.mDocumentPosition = (BitSet) mDocumentPosition.clone();
        target.mDescent = mDescent;
        target.mLeading = mLeading;
        target.mHasTabs = mHasTabs;
        if (mJustification != null) {
            target.mJustification = new int[mJustification.length];
            System.arraycopy(mJustification, 0, target.mJustification, 0, mJustification.length);
        }
        target.mJustificationWidth = mJustificationWidth;
    }

    /**
     * Starts as an empty line whose start and end offsets both equal documentStartOffset; height,
     * descent, leading and width grow as add is called.
     */
    LineView(ParagraphView paragraph, int documentStartOffset, boolean showSpellErrors) {
        super(paragraph);
        mDescent = 0;
        mLeading = 0;
        mDocumentPosition = new BitSet();
        updateOffsets(documentStartOffset, documentStartOffset);
        mShowSpellErrors = showSpellErrors;
    }

    public ParagraphView getParagraph() {
        return (ParagraphView) getParent();
    }

    /**
     * When true, drawing skips the clip-rectangle tests and treats every child as visible.
     */
    boolean isBoxLine() {
        return false;
    }

    /**
     * Draws selection and highlight backgrounds as horizontal runs. It walks the children, decides
     * for each whether it is selected or highlighted, opens a run at the x where the state turns
     * on and draws one rectangle of height mHeight + mLeading where it turns off, so neighbouring
     * selected children form a single rectangle. A selected child is never also highlighted.
     */
    private void drawSelection(Device device, Rectangle clipRect, int x, int y) {
        boolean renderAll = isBoxLine();
        int ofs = getDocumentStartOffset();
        int count = getChildCount();
        int left = clipRect.getLeft();
        int right = clipRect.getRight();
        ViewFactoryColors viewColors = getDocumentView().getViewFactory().getColors();

        int documentEndOffset = getDocumentEndOffset();
        // The range queries start one position before the line because children with a clear
        // position bit are tested at ofs - 1; clamping keeps the start at 0 for the first line of
        // the document.
        int startOfs = ofs - 1;
        // TODO: wozu fuer ofs = 0 ?
        if (startOfs < 0)
            startOfs = 0;
        Caret.RangeSelection selection = getRangeSelection(startOfs, documentEndOffset);
        Caret.RangeSelection highlight = getRangeHighlighted(startOfs, documentEndOffset);
        // Nothing is drawn when neither query reports anything in this line's span.
        if (Caret.RangeSelection.NONE.equals(selection) && Caret.RangeSelection.NONE.equals(highlight))
            return;

        if (getParagraph().getHeight() == 0)
            return;

        int backgroundRelLeft = getBackgroundRelLeft();
        int w = backgroundRelLeft;
        x += w;

        boolean selected = false;
        boolean highlighted = false;
        boolean renderChar = false;
        boolean prevSelected = false;
        boolean prevHighlighted = false;
        int prevSelStart = -1;
        int prevHighStart = -1;
        // Widths are cut at the end of the line or at the parent's right edge, whichever is
        // smaller, so no rectangle runs past the parent.
        int lineEnd = Math.min(x + getWidth(), getParent().getWidth()
                + getParent().getAbsLeft());
        View v = null;
        for (int i = 0; i < count; i++) {
            v = getChild(i);
            // TODO: ueberfluessig da backgroundRelLeft vermutlich immer
            // == 0 ?
            w = v.getWidth();
            // The first child's width loses the background offset already added to x, so the
            // line's total drawn width is unchanged.
            if (i == 0) {
                w -= backgroundRelLeft;
            }
            if (mJustification != null) {
                w += mJustification[i];
            }
            if (x + w > lineEnd)
                w = lineEnd - x;

            // A child counts as visible when either of its edges lies within the clip rectangle's
            // horizontal span; a child outside it is neither selected nor highlighted, which
            // closes any open run.
            renderChar = renderAll || x >= left && x <= right || x + w >= left && x + w <= right;
            // Zero-width children leave the run state untouched but still advance ofs below.
            if (w > 0) {
                boolean pos = mDocumentPosition.get(i);
                
                switch (selection.getIdent()) {
                // With a selection ident of 1 each visible child counts as selected without asking
                // about positions; otherwise the child's own position is checked, or the preceding
                // one for a child sharing a position.
                case 1:
                    selected = renderChar;
                    break;
                default:
                    selected =
                        renderChar
                                && (pos ? isPositionSelected(ofs) : isPositionSelected(ofs - 1));
                }
                
                highlighted = false;
                if (!selected) {
                    switch (highlight.getIdent()) {
                    case 1:
                        highlighted = renderChar;
                        break;
                    default:
                        highlighted = renderChar && (pos ? isPositionHighlighted(ofs) : isPositionHighlighted(ofs - 1));
                    }
                }
                // For children A and B selected and C not, the run opens at A's x and, on reaching
                // C, one rectangle of width wA + wB is drawn.
                if (prevSelected != selected) {
                    prevSelected = selected;
                    if (selected) {
                        prevSelStart = x;
                    } else
                        device.drawSelectionRectangle(prevSelStart, y, x - prevSelStart, mHeight
                                + mLeading);
                }
                if (prevHighlighted != highlighted) {
                    prevHighlighted = highlighted;
                    if (highlighted) {
                        prevHighStart = x;
                    } else
                        device.drawHighlightRectangle(viewColors.getHighlightBgColor(false),
                                prevHighStart, y, x - prevHighStart, mHeight
                                + mLeading);
                }
            }
            // The offset advances only after the checks above, so they see this child's own
            // position.
            if (mDocumentPosition.get(i))
                ofs++;
            x += w;
        }
        // Runs still open after the last child are closed at the final x.
        if (prevSelected)
            device.drawSelectionRectangle(prevSelStart, y, x - prevSelStart, mHeight + mLeading);
        if (prevHighlighted)
            device.drawHighlightRectangle(viewColors.getHighlightBgColor(false), prevHighStart, y,
                    x - prevHighStart, mHeight + mLeading);
    }

    /**
     * Paints only the selection and highlight background; truncated lines, lines outside the clip
     * rectangle (unless box lines) and non-selectable content draw nothing.
     */
    public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected,
            boolean selectable) {
        if (isTruncated()) {
            return;
        }
        x += mLeft;
        y += mTop;
        boolean renderAll = isBoxLine();
        if (!renderAll && !clipRect.checkIntersection(x, y, getWidth(), getHeight()))
            return;
        if (selectable)
            drawSelection(device, clipRect, x, y);
    }

    /**
     * Walks the children once, drawing each visible child at its x with its justified width, and
     * keeps open runs for underline, strikeout, bookmark and spelling lines. A run is drawn when a
     * child interrupts it or changes its attributes, and any run still open is drawn after the
     * last child.
     */
    public void render(Device device, Rectangle clipRect, int x, int y, boolean lineSelected) {
        if (isTruncated()) {
            return;
        }
        x += mLeft;
        y += mTop;
        boolean renderAll = isBoxLine();
        if (!renderAll && !clipRect.checkIntersection(x, y, getWidth(), getHeight()))
            return;
        // The baseline lies mDescent above the bottom of the line's height.
        int baseline = y + mHeight - mDescent;
        int ofs = getDocumentStartOffset();
        boolean underline = false;
        boolean strikeout = false;
        boolean bookmark = false;
        boolean reverse = false;
        boolean highlight = false;
        Color underlineColor = null;
        UnderlineStyle underlineStyle = null;
        FontData underlineFont = null;
        int underlineWidth = 0;
        int underlineTop = 0;
        int strikeoutWidth = 0;
        int strikeoutTop = 0;
        int underlineStart = x;
        int underlineEnd = x;
        int bookmarkStart = x;
        int bookmarkEnd = x;
        int strikeoutStart = x;
        int strikeoutEnd = x;
        int count = getChildCount();
        // Spelling errors are read in order from the paragraph; when they are not shown the shared
        // empty iterator reports none.
        SpellingIterator spellErrors =
            mShowSpellErrors ? new SpellingIterator(getParagraph().mParagraph.getSpellingErrors())
                    : EMPTY_SPELL_ITERATOR;
        // Errors that end before the line's first position are skipped, so the current error is
        // the first that can touch this line.
        while (spellErrors.exists() && spellErrors.currentEnd() < ofs)
            spellErrors.next();
        int spellErrorStartX = -1;
        int left = clipRect.getLeft();
        int right = clipRect.getRight();
        int documentEndOffset = getDocumentEndOffset();
        int startOfs = ofs - 1;
        // TODO: wozu fuer ofs = 0 ?
        if (startOfs < 0)
            startOfs = 0;
        Caret.RangeSelection selection = getRangeSelection(startOfs, documentEndOffset);
        ViewFactoryColors colors = getColors();
        Color blacklistErrorColor = colors.getBlacklistErrorColor();
        Color spellcheckColor = colors.getSpellcheckColor();
        Color bookmarkColor = colors.getBookmarkColor();
        int w = 0;
        boolean selected = false;
        boolean renderChar = false;
        int lineEnd = x + getWidth();
        View v = null;
        ViewFactoryColors viewColors = getDocumentView().getViewFactory().getColors();
        PreviousCharsState previousCharsState = PreviousCharsState.none;
        // Spell and bookmark lines are drawn one device unit above the line's bottom (baseline
        // plus descent).
        int spellTop = baseline + mDescent - device.deviceToTwipsYDif(1.0);
        boolean underlineThroughTabs = getParagraph().isUnderlineThroughTabs();
        char prevChar = '\0';
        int prevX = 0;
        for (int i = 0; i < count; i++) {
            v = getChild(i);
            if (v == null) {
                // SHOULD NEVER HAPPEN!
                continue;
            }
            if (v instanceof GlyphView && spellErrors.exists()) {
                int start = spellErrors.currentStart();
                // A spelling line starts at the child where the error starts, or at the first
                // child when the error began on an earlier line.
                if (start == ofs || i == 0 && start < ofs)
                    spellErrorStartX = x;
            }
            w = v.getWidth();
            if (mJustification != null)
                w += mJustification[i];
            if (x + w > lineEnd)
                w = lineEnd - x;
            renderChar = renderAll || x >= left && x <= right || x + w >= left && x + w <= right;
            boolean pos = mDocumentPosition.get(i);
            switch (selection.getIdent()) {
            case 1:
                selected = renderChar;
                break;
            default:
                selected = renderChar && (pos ? isPositionSelected(ofs) : isPositionSelected(ofs - 1));
            }

            // The offset is advanced here, before the rest of the iteration, so the spelling check
            // further down compares error ends with the position after this child.
            if (pos)
                ofs++;

            Color textColor = null;
            Color bgColor = null;
            char thisChar = 0;
            if (v instanceof GlyphView) {
                GlyphView glyph = (GlyphView) v;
                thisChar = glyph.getCharacter();
                textColor = glyph.getTextColor(selected);
                bgColor = glyph.getBackgroundColor(selected);
                // The background counts as a highlight only when it is set and is not the shared
                // default background instance.
                highlight = bgColor != null && bgColor != FontInformation.DEFAULT_BACKGROUND_COLOR;
                previousCharsState = updateCharState(v, previousCharsState);
            }

            // The line colour is the glyph's text colour; a non-glyph view keeps the previous
            // run's colour, or the default text colour when there is none yet.
            Color nextUnderlineColor = textColor == null ? (underlineColor == null ? colors
                    .getTextColor(selected) : underlineColor) : textColor;
            UnderlineStyle nextUnderlineStyle = v.getUnderlineStyle(underlineThroughTabs);
            FontData nextUnderlineFont = v instanceof GlyphView ? ((GlyphView) v).getElement().getFont() : null;

            int nextUnderlineWidth = v.getUnderlineWidth();
            int nextUnderlineTop = baseline + v.getUnderlinePosition();
            int nextStrikeoutWidth = v.getStrikeThroughWidth();
            int nextStrikeoutTop = baseline - v.getStrikeThroughPosition();

            // Any of these changes ends the current run before the new attributes are taken, e.g.
            // going from a red to a blue underlined word draws the red segment and starts a blue
            // one.
            boolean underlineColorChanged = !nextUnderlineColor.equals(underlineColor);
            boolean underlineStyleChanged = !nextUnderlineStyle.equals(underlineStyle);
            boolean underlineWidthChanged = underlineWidth != nextUnderlineWidth
                    || underlineTop != nextUnderlineTop;
            boolean strikeoutWidthChanged = strikeoutWidth != nextStrikeoutWidth
                    || strikeoutTop != nextStrikeoutTop;

            boolean underlineAttributeChanged = underlineColorChanged || underlineWidthChanged || underlineStyleChanged;

            // When the previous child is a blank and this child is underlined and qualifies,
            // underlineEnd moves to the current x so the closing segment covers the blank between
            // the two runs.
            if (underline
                    && (reverse != v.isReversed()
                    || underlineAttributeChanged)) {
                // Underline zeichnen
                if (i > 0 && getChild(i - 1).isBlank() && v.isUnderlined()
                        && shouldUnderline(v, true, underlineThroughTabs, previousCharsState))
                    underlineEnd = x;
                drawUnderline(device, underlineColor, underlineStyle, underlineFont, underlineWidth, underlineTop, underlineStart, underlineEnd);
                underline = false;
            }

            if (strikeout
                    && (reverse != v.isReversed()
                    || underlineColorChanged
                    || strikeoutWidthChanged)) {
                // Strikeout zeichnen
                if (i > 0 && getChild(i - 1).isBlank()
                        && v.isStrikeThrough()
                        && shouldUnderline(v, true, underlineThroughTabs, previousCharsState))
                    strikeoutEnd = x;
                // Strikeout is drawn in the colour held in underlineColor, i.e. the colour of the
                // run being closed.
                device.drawLine(underlineColor, new LineWidth(strikeoutWidth, LineWidth.LineWidthUnit.ABSOLUTE),
                        PenStyle.PS_SOLID, strikeoutStart, strikeoutTop, strikeoutEnd, strikeoutTop,
                        false);
                strikeout = false;
            }

            // The next values become the current run attributes only after the old runs were drawn
            // with the old ones.
            underlineColor = nextUnderlineColor;
            underlineStyle = nextUnderlineStyle;
            underlineFont = nextUnderlineFont;
            underlineWidth = nextUnderlineWidth;
            underlineTop = nextUnderlineTop;

            strikeoutWidth = nextStrikeoutWidth;
            strikeoutTop = nextStrikeoutTop;
            // TODO Invert-Farbe holen
            if ((v.isReversed() || highlight) && v instanceof GlyphView) {
                if (renderChar && !selected) {
                    Color color = highlight ? bgColor : viewColors.getTextColor(selected);
                    int modifiedHeight = mHeight;
                    int modifiedY = y;
                    // Wenn Subscript/Superscript
                    // a) Hoehe umrechnen, und
                    // b) bei Subscript
                    // y-Parameter auf Differenz verschieben
                    if (underlineFont != null
                            && (underlineFont.isSubscript() || underlineFont
                            .isSuperscript())) {
                        modifiedHeight = underlineFont.getModifiedSize(underlineFont
                                .getSuperscriptPointSize())
                                .getCharHeight('H');
                        if (underlineFont.isSubscript())
                            modifiedY += (mHeight - modifiedHeight);
                    }
                    device.fillRectangle(color, BrushStyle.BS_SOLID, x, modifiedY, w,
                            modifiedHeight);
                }
                reverse = true;
            } else {
                reverse = false;
            }
            // Combining marks are drawn relative to the last non-combining character, using prevX
            // and prevChar instead of their own x.
            boolean combiningMark = ComposedGlyphHelper.isCombiningMark(thisChar);
            if (renderChar) {
                // Zeichen mit folgendem Combining Mark zu einem einzelnen
                // Rendering-Character zusammenfassen, sofern der Font ihn darstellen kann.
                if (thisChar != '\0' && v instanceof GlyphView && ! combiningMark) {
                    if (i + 1 < count) {
                        View nextView = getChild(i + 1);
                        if (nextView instanceof GlyphView) {
                            GlyphView nextGlyph = (GlyphView) nextView;
                            char nextChar = nextGlyph.getCharacter();
                            if (ComposedGlyphHelper.isCombiningMark(nextChar)) {
                                String combined = new String(new char[] { thisChar,
                                        nextChar });
                                String normalized = Normalizer.normalize(combined,
                                        Normalizer.Form.NFC);
                                if (normalized.length() == 1) {
                                    char combinedChar = normalized.charAt(0);
                                    GlyphView thisGlyph = (GlyphView) v;
                                    FontData thisFont = thisGlyph.getRenderLetter()
                                            .getFont();
                                    if (thisFont.canDisplay(combinedChar)) {
                                        thisChar = combinedChar;
                                        v = getGlyphFor(thisFont, combinedChar);
                                        i++;
                                        if (mDocumentPosition.get(i))
                                            ofs++;
                                    }
                                }
                            }
                        }
                    }
                }
                // Devices that ask for baseline correction get a y moved up from the baseline by
                // the glyph's height above the baseline (char height minus char descent), or by
                // the line's ascent for non-glyph views.
                int baselineCorrection = 0;
                if (device instanceof BaselineCorrectionAwareDevice
                        && ((BaselineCorrectionAwareDevice) device)
                        .applyBaselineCorrection()) {
                    if (v instanceof GlyphView) {
                        GlyphView g = (GlyphView) v;
                        FontData font = g.getRenderLetter().getFont();
                        char c = g.getRenderLetter().getCharacter();
                        baselineCorrection = font.getCharHeight(c)
                                - font.getCharDescent(c);
                    } else
                        baselineCorrection = mHeight - mDescent;
                }
                if (combiningMark) {
                    ((GlyphView) v).renderCombiningChar(device, prevX, prevChar, x, baseline - baselineCorrection, selected);
                } else {
                    v.render(device, clipRect, x, baseline - baselineCorrection, selected);
                }
            }
            // An underline run extends while children qualify; it is broken only by a child that
            // has width and no underline, or by a tab stop, so zero-width views without underline
            // inside a run leave it open.
            if (v.isUnderlined() && shouldUnderline(v, underlineAttributeChanged, underlineThroughTabs, previousCharsState)) {
                underlineEnd = x + w;
                if (!underline) {
                    underlineStart = x;
                    underline = true;
                }
            } else {
                if (underline && ((w != 0 && !v.isUnderlined()) || v.isTabStop())) {
                    // Underline unterbrochen => Zeichnen
                    drawUnderline(device, underlineColor, underlineStyle, underlineFont, underlineWidth, underlineTop, underlineStart, underlineEnd);
                    underline = false;
                }
            }
            // Strikeout follows the same run rules, with a colour change or a change of strikeout
            // width or position counting as an attribute change.
            if (v.isStrikeThrough()
                    && shouldUnderline(v, underlineColorChanged || strikeoutWidthChanged, underlineThroughTabs, previousCharsState)) {
                strikeoutEnd = x + w;
                if (!strikeout) {
                    strikeoutStart = x;
                    strikeout = true;
                }
            } else {
                if (strikeout
                        && ((w != 0 && !v.isStrikeThrough()) || v.isTabStop())
                        ) {
                    // Strikeout unterbrochen => Zeichnen
                    device.drawLine(underlineColor, new LineWidth(strikeoutWidth,
                            LineWidth.LineWidthUnit.ABSOLUTE), PenStyle.PS_SOLID, strikeoutStart, strikeoutTop,
                            strikeoutEnd, strikeoutTop, false);
                    strikeout = false;
                }
            }
            // Bookmarked children form a run that is drawn in the bookmark colour, in the
            // spell-line style at spellTop.
            if (v.isBookmark()) {
                bookmarkEnd = x + w;
                if (!bookmark) {
                    bookmarkStart = x;
                    bookmark = true;
                }
            } else {
                if (bookmark && !v.isBookmark()) {
                    // Bookmark unterbrochen => Zeichnen
                    device.drawSpellLine(bookmarkColor, bookmarkStart, bookmarkEnd, spellTop);
                    bookmark = false;
                }
            }
            // The spelling line is drawn once the offset reaches the error's end, or at the last
            // child when the error continues on the next line; the iterator then moves on, and the
            // next error's start is picked up at the top of a later iteration.
            if (spellErrorStartX > -1 && spellErrors.exists()) {
                int start = spellErrors.currentStart();
                int end = spellErrors.currentEnd();
                if (end == ofs || end > ofs && start < ofs && i == count - 1) {
                    if (spellErrors.mCurrentError.isRepresentsBlacklistError())
                        device.drawSpellLine(blacklistErrorColor, spellErrorStartX, x + w,
                                spellTop);
                    else
                        device.drawSpellLine(spellcheckColor, spellErrorStartX, x + w, spellTop);
                    spellErrors.next();
                    spellErrorStartX = -1;
                }
            }
            // Only non-combining characters update prevX and prevChar, so several marks in a row
            // all refer to the same base character.
            if (! combiningMark) {
                prevX = x;
                prevChar = thisChar;
            }
            x += w;
        }
        // Runs still open after the last child are drawn here.
        if (underline) {
            drawUnderline(device, underlineColor, underlineStyle, underlineFont, underlineWidth, underlineTop, underlineStart, underlineEnd);
            underline = false;
        }
        if (strikeout) {
            device.drawLine(underlineColor, new LineWidth(strikeoutWidth, LineWidth.LineWidthUnit.ABSOLUTE),
                    PenStyle.PS_SOLID, strikeoutStart, strikeoutTop, strikeoutEnd, strikeoutTop);
            strikeout = false;
        }
        if (bookmark) {
            device.drawSpellLine(bookmarkColor, bookmarkStart, bookmarkEnd, spellTop);
            bookmark = false;
        }
    }

    /**
     * Moves the state from none to blanks or chars as glyphs are rendered; once chars is reached
     * it stays. Tab stops and phantom views leave it unchanged unless their underline is forced,
     * which counts as text. render calls this only for GlyphView children, which the cast
     * requires.
     */
    public PreviousCharsState updateCharState(View v, PreviousCharsState previousCharsState) {
        if (! PreviousCharsState.chars.equals(previousCharsState)) {
            if (((GlyphView) v).isUnderlineForced()) {
                previousCharsState = PreviousCharsState.chars;
            } else if (! v.isTabStop() && ! v.isPhantom()) {
                if (v.isBlank()) {
                    previousCharsState = PreviousCharsState.blanks;
                } else {
                    previousCharsState = PreviousCharsState.chars;
                }
            }
        }
        return previousCharsState;
    }

    /**
     * Whether the view is covered by the underline (and strikeout) of its run. Text is always
     * covered. A blank is covered only after text on this line and when the underline attributes
     * did not change at it, so leading blanks stay plain. A tab stop is covered when its tab
     * forces an underline, or with underline through tabs after text.
     */
    public boolean shouldUnderline(View v, boolean attributesChanged, boolean underlineThroughTabs,
            PreviousCharsState previousCharsState) {
        boolean afterText = PreviousCharsState.chars.equals(previousCharsState);
        if (v.isTabStop()) {
            return (v instanceof GlyphView && ((GlyphView) v).isUnderlineForced())
                    || underlineThroughTabs && afterText;
        }
        // In "  foo bar" with both words underlined, the two leading blanks return false because
        // the state is none or blanks, while the blank between the words returns true when its
        // attributes match those of "foo".
        if (v.isBlank()) {
            return afterText && !attributesChanged;
        }
        return true;
    }

    /**
     * Draws one finished segment from underlineStart to underlineEnd; LINE and DOUBLE use lines
     * underlineWidth thick, DOTS and the star styles repeat a glyph of underlineFont along the
     * segment.
     */
    private void drawUnderline(Device device, Color underlineColor,
            UnderlineStyle underlineStyle, FontData underlineFont, int underlineWidth, int underlineTop,
            int underlineStart, int underlineEnd) {
        switch (underlineStyle) {
            case LINE: {
                device.drawLine(underlineColor, new LineWidth(underlineWidth,
                        LineWidth.LineWidthUnit.ABSOLUTE), PenStyle.PS_SOLID, underlineStart, underlineTop,
                        underlineEnd, underlineTop, false);
                break;
            }
            case DOUBLE: {
                // The two lines sit around the usual position, e.g. top 100 and width 10 give
                // lines at 80 and 110.
                int top = underlineTop - 2 * underlineWidth;
                device.drawLine(underlineColor, new LineWidth(underlineWidth,
                        LineWidth.LineWidthUnit.ABSOLUTE), PenStyle.PS_SOLID, underlineStart, top,
                        underlineEnd, top, false);
                top = underlineTop + underlineWidth;
                device.drawLine(underlineColor, new LineWidth(underlineWidth,
                        LineWidth.LineWidthUnit.ABSOLUTE), PenStyle.PS_SOLID, underlineStart, top,
                        underlineEnd, top, false);
                break;
            }
            case DOTS: {
                GlyphView glyph = getGlyphFor(underlineFont, '.');
                int width = glyph.getWidth();
                // Only dots starting before underlineEnd - width are drawn, so a segment no longer
                // than one dot gets none.
                for (int left = underlineStart; left < underlineEnd - width; left += width)
                    glyph.render(device, null, left, underlineTop, false);
                break;
            }
            case STARSLEFT : // Fallthrough
            case STARSRIGHT : {
                GlyphView glyphStar = getGlyphFor(underlineFont, '*');
                int widthGlyphStar = glyphStar.getWidth();
                // Shifts the start so the stars end flush at the right: for a span of 1000 and a
                // star width of 120, the integer quotient is 8, 8 * 120 = 960, the start moves by
                // 40 and eight stars end exactly at underlineEnd.
                if (underlineStyle == UnderlineStyle.STARSRIGHT) {
                    underlineStart += underlineEnd - underlineStart
                            - widthGlyphStar * Math.round((underlineEnd - underlineStart) / widthGlyphStar);
                }
                for (int left = underlineStart; left <= underlineEnd - widthGlyphStar; left += widthGlyphStar)
                    glyphStar.render(device, null, left, underlineTop, false);
                break;
            }
        }

    }
    /**
     * The per-line letter cache is created on first use; glyphs for dot and star underlines and
     * for composed characters come from it.
     */
    private GlyphView getGlyphFor(FontData font, char c) {
        if (mLocalLetters == null) {
            mLocalLetters = new LetterCache();
        }
        Letter letter = mLocalLetters.getLetter(c, font);
        return getDocumentView().getViewFactory().getGlyphFor(letter);
    }
    
    /**
     * Read-ahead cursor over a paragraph's spelling errors: after construction and after each next
     * it holds the current error and its start and end (start plus length). Once the source is
     * exhausted or fails it stays empty, with both positions -1.
     */
    private static class SpellingIterator {

        private Iterator mSpellingErrorList;
        private Paragraph.SpellingError mCurrentError;
        private int mCurrentStartPosition;
        private int mCurrentEndPosition;

        SpellingIterator(Iterator spellingErrors) {
            mSpellingErrorList = spellingErrors;

            next();
        }

        /**
         * A list changed during rendering ends the iteration quietly instead of failing the paint.
         */
        private Paragraph.SpellingError nextSpellError(Iterator it) {
            if (it == null) {
                return null;
            }

            try {
                if (!it.hasNext()) {
                    return null;
                }

                return (Paragraph.SpellingError) it.next();
            } catch (ConcurrentModificationException e) {
                // Ignorieren: Liste wurde waehrend des Renderings veraendert
                return null;
            } catch (NoSuchElementException e2) {
                // Ignorieren: Element wurde zwischenzeitlich entfernt
                return null;
            }
        }

        void next() {

            if (mSpellingErrorList == null)
                return;

            mCurrentError = nextSpellError(mSpellingErrorList);

            if (mCurrentError == null) {
                // Dropping the source makes later next calls return at once.
                mSpellingErrorList = null;
                mCurrentStartPosition = -1;
                mCurrentEndPosition = -1;
            } else {
                mCurrentStartPosition = mCurrentError.getDocumentPosition();
                mCurrentEndPosition = mCurrentStartPosition + mCurrentError.getLength();
            }
        }

        boolean exists() {
            if (mCurrentError != null)
                return true;
            return false;
        }

        int currentStart() {
            return mCurrentStartPosition;
        }

        int currentEnd() {
            return mCurrentEndPosition;
        }

    }

    /**
     * Three bands show the line's metrics: the leading at the top, the part above the baseline,
     * and the descent at the bottom.
     */
    protected void renderDebugLines(Device device, Rectangle clipRect, int x, int y) {

        device.fillRectangleSolid(Color.GREEN, x, y, getWidth(), mLeading);
        device.fillRectangleSolid(Color.LIGHT_GRAY, x, y + mLeading, getWidth(), mHeight - mDescent
                - mLeading);
        device.fillRectangleSolid(Color.GRAY, x, y + mHeight - mDescent, getWidth(), mDescent);
    }

    /**
     * Requests repaints for each child from the first whose position is at or after startPosition,
     * stopping as soon as the offset passes endPosition; each area is mHeight - mLeading tall.
     */
    void repaint(int startPosition, int endPosition, Device device, int x, int y) {
        x += mLeft;
        y += mTop;
        int ofs = getDocumentStartOffset();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChild(i);
            int w = v.getWidth();
            if (mJustification != null)
                w += mJustification[i];
            if (ofs >= startPosition)
                device.repaint(x, y, w, mHeight - mLeading);
            if (mDocumentPosition.get(i)) {
                ofs++;
                if (ofs > endPosition)
                    return;
            }
            x += w;
        }
    }

    void add(View view, boolean isNextDocumentElement) {
        // Any computed justification is dropped because the child count changes.
        mJustification = null;
        // A break-candidate value of 400 sets mHasTabs, which later makes justify run
        // updateJustification.
        if (view.breakCandidate() == 400)
            mHasTabs = true;
        // The bit uses the child's index before it is appended.
        mDocumentPosition.set(getChildCount(), isNextDocumentElement);
        if (view instanceof ParentedAtomicView) {
            ((ParentedAtomicView)view).setParent(this);
        }
        addChild(view);
        // Lines holding a delayed variable are registered with the document view so
        // resolveDelayedVariables can run on them later.
        if (view.getElement() instanceof DelayedVariable) {
            getDocumentView().addLineToResolve(this);
        }
        // The first visible child discards the metrics gathered from invisible children before it,
        // so invisible elements size a line only when nothing else is on it.
        if (view.getElement().isVisible()) {
            if (!mHasVisibleChild) {
                mHeight = 0;
                mDescent = 0;
                mLeading = 0;
                mAfterInlineImage = false;
            }
            mHasVisibleChild = true;
        }
          int h = view.getHeight();
          int descent = view.getDescent();
          int up = mHeight - mDescent;
          // An inline image whose part above the baseline is shorter than the line's ascent is
          // treated as tall enough to fill it, e.g. ascent 300, image height 200 with descent 0
          // gives h = 300.
          if (h - descent < up) {
              if (view instanceof InlineImageView) {
                  h = descent + up;
              }
          }
          // Right after an inline image, when the line has no ascent yet (height equals descent),
          // the height becomes the descent plus this view's ascent.
          if (mAfterInlineImage && mHeight == mDescent) {
              h = mDescent + (h - descent);
              mAfterInlineImage = false;
          }
          if (h > mHeight) {
              mHeight = h;
          }
          if (descent > mDescent){
            mDescent = descent;
          }
          int leading = view.getLeading();
          if (leading > mLeading) {
              mLeading = leading;
          }

          // Phantom views can raise the height but add no width.
          if (!view.isPhantom()) {
            mWidth += view.getWidth();
          }
        if (view instanceof InlineImageView) {
            mAfterInlineImage = true;
        }
    }

    /**
     * Bit i of documentElements gives the position flag for element i of views.
     */
    void addAll(ArrayList views, BitSet documentElements) {
        int count = views.size();
        for (int i = 0; i < count; i++) {
            add((View)views.get(i), documentElements.get(i));
        }
    }

    public String toString() {
        final StringBuffer result = new StringBuffer ();
        for (int i = 0; i < getChildCount(); i++) {
            result.append(getChild(i).toString());
        }
        return result.toString();
    }

    public Element getElement() {
        return getParagraph().getElement();
    }

    /**
     * Returns the rectangle of the child at documentPosition, below the leading. For a line
     * starting at 10 whose children a, b, c each own a position, position 11 ends the walk at b: x
     * = left + wa and w = wb. A position past the line gives the line's end with the last child's
     * width; a position before it gives null.
     */
    public ColorRectangle modelToViewPosition(int documentPosition,
            Drift drift, int parentLeft, int parentTop) {
        int startOffset = getDocumentStartOffset();
        if (startOffset > documentPosition) {
            return null;
        }
        int x = getRelLeft();
        int w = Constants.DEFAULT_CHAR_WIDTH_TWIPS;
        int count = getChildCount();
        int documentPos = startOffset;
        for (int i = 0; i < count; i++) {
            w = getChild(i).getWidth();
            if (mJustification != null)
                w += mJustification[i];
            if (mDocumentPosition.get(i))
                documentPos++;
            if (documentPos > documentPosition)
                break;
            x += w;
        }
        Color color = getBackgroundColor(false,
                isPositionHighlighted(documentPosition));
        return new ColorRectangle(x + parentLeft, getRelTop() + parentTop + mLeading, w, mHeight
                - mLeading, color);
    }

    /**
     * Tests each of the count + 1 boundaries between children against the point, updating
     * minDistance and the result whenever a boundary is nearer, and returns as soon as prevDist
     * reports the previous boundary was closer. Lines farther than searchRange vertically return
     * null; isLast lets the last line accept points below it.
     */
    DocumentPosition viewPositionToModel(int x, int y, int searchRange, Distance minDistance,
            boolean isLast) {
        int ofs = getDocumentStartOffset();
        int count = getChildCount();
        int top = getRelTop();
        int bottom = getRelBottom();
        int tbCenter = (top + bottom) / 2;
        if (top > y + searchRange)
            return null;
        if (!isLast && top + getHeight() < y - searchRange)
            return null;
        int left = getRelLeft();
        DocumentPosition result = new DocumentPosition(ofs);
        Distance prevDist = new VerticalPriorityDistance();
        View child = null;
        for (int i = 0; i <= count; i++) {
            int dx = Math.abs(x - left);
            int dy = Math.abs(y - tbCenter);
            // The boundary right after a phantom child is never a candidate.
            if (child == null || !child.isPhantom()) {
                if (minDistance.isBigger(dx, dy)) {
                    minDistance.setDistance(dx, dy);
                    result.setPosition(ofs);
                    // Any boundary other than the line's left edge sets drift TOP on the result.
                    if (left > getRelLeft()) {
                        result.setDrift(Drift.TOP);
                    }
                }
                if (prevDist.isCloser(dx, dy))
                    return result;
            }
            if (i == count)
                break;
            child = getChild(i);
            int w = child.getWidth();
            left += w;
            if (mJustification != null)
                left += mJustification[i];
            prevDist.setDistance(dx, dy);
            if (mDocumentPosition.get(i))
                ofs++;
        }
        return result;
    }

    /**
     * Returns the index of the child whose left edge is nearest by minDistance, looking at the
     * child that crosses x and at most one more. An inline image containing x wins with a
     * horizontal distance of zero.
     */
    ViewPosition getViewAtPosition(int x, int y, Distance minDistance, int range) {
        int count = getChildCount();
        int left = getRelLeft();
        int top = getRelTop();
        int bottom = getRelBottom();
        int tbCenter = (top + bottom) / 2;
        int res = 0;
        boolean last = false;

        int dy = Math.abs(y - tbCenter);
        for (int i = 0; i < count; i++) {
            int dx = Math.abs(x - left);
            boolean set = false;
            if (!minDistance.isCloser(dx, dy)) {
                minDistance.setDistance(dx, dy);
                res = i;
                set = true;
            }
            int prev = left;
            View child = getChild(i);
            int w = child.getWidth();
            left += w;
            if (mJustification != null)
                left += mJustification[i];
            if (last)
                break;
            if (left > x) {
                last = true;

                if (set) {
                    if (prev < x && child instanceof InlineImageView) {
                        minDistance.setDistance(0, dy);
                        break;
                    }
                }
            }
        }
        return new ViewPosition(this, res);
    }

    /**
     * The index is documentPosition minus the start offset, without consulting mDocumentPosition.
     */
    public ViewPosition modelToView(int documentPosition, Drift drift) {
        int startOffset = getDocumentStartOffset();
        if (startOffset > documentPosition) {
            return null;
        }
        return new ViewPosition(this, documentPosition - startOffset);
    }

    public DocumentView getDocumentView() {
        return getParagraph().getDocumentView();
    }

    /**
     * First gives tab stops extra width so the text after them lands at the tab position, then,
     * when a justification width is set, spreads the difference between it and the natural width
     * over interior blank runs after the last tab, or, failing those, one unit at a time over
     * children from the end. mWidth receives the natural width including tab extras.
     */
    void updateJustification() {
        int cnt = getChildCount();
        // A single child without tabs needs no justification.
        if (cnt < 2 && !mHasTabs)
            return;
        ArrayList blanks = new ArrayList();
        if (mJustification == null || mJustification.length != cnt)
            mJustification = new int[cnt];
        Arrays.fill(mJustification, 0);
        boolean charAtLineEnd = false;
        int lastTabStop = -1;
        int tabStop = -1;
        Paragraph paragraph = (Paragraph) getElement();
        int unjustifiedWidth = 0;
        int charPosWidth = 0;
        int[] wordWidth = null;
        int lastBlankWidth = 0;
        char separator = 0;
        boolean separatorRetrieved = false;
        for (int i = 0; i < cnt; i++) {
            View v = getChild(i);
            if (v.isBlank()) {
                // In a run of consecutive blanks only the last index is kept, so the run gets one
                // share: for "a", " ", " ", "b" only index 2 remains.
                if (!charAtLineEnd && blanks.size() > 0)
                    blanks.remove(blanks.size() - 1); // Immer letzte Position ignorieren
                blanks.add(Integer.valueOf(i));
                charAtLineEnd = false;
                int lbw = v.getWidth();
                unjustifiedWidth += lbw;
                lastBlankWidth += lbw;
                charPosWidth = unjustifiedWidth;
            } else {
                lastBlankWidth = 0;
                if (v.isTabStop()) {
                    // The list restarts at each tab, so blanks before a tab are not stretched.
                    blanks.clear();
                    lastTabStop = i;
                    tabStop++;
                    if (wordWidth == null)
                        wordWidth = new int[2];
                    // The separator is fetched once, and only when the line has a tab.
                    if (! separatorRetrieved) {
                        separatorRetrieved = true;
                        separator = paragraph.getDocument().getThousandSeparator(getDocumentStartOffset());
                    }
                    ParagraphView.widthToNextTab(mViews, i + 1, separator, true, wordWidth);
                    TabStop tab;
                    if (v instanceof TabView)
                        tab = ((TabView) v).getTabStop();
                    else {
                        // For a protected element the tab is looked up at the end of the last
                        // non-blank, ignoring trailing blanks.
                        int tabPos =
                                v.getElement().isProtected() ? charPosWidth : unjustifiedWidth;
                        tab = paragraph.getTabStopAt(tabStop, tabPos + mLeft, wordWidth);
                    }
                    // The extra width is the tab position minus the text before it and mLeft, less
                    // nothing for id 1, wordWidth[0] for 2, half of it for 3 and wordWidth[1] for
                    // 4. For a tab at 2000, mLeft 200, 500 before it and id 2 with wordWidth[0]
                    // 600: 2000 - 500 - 200 - 600 = 700, so 200 + 500 + 700 + 600 ends at 2000.
                    switch (tab.getType().getId()) {
                    case 1:
                        mJustification[i] = tab.getPosition() - unjustifiedWidth - mLeft;
                        unjustifiedWidth += mJustification[i];
                        break;
                    case 2:
                        mJustification[i] = tab.getPosition() - unjustifiedWidth - mLeft
                                - wordWidth[0];
                        unjustifiedWidth += mJustification[i];
                        break;

                    case 3:
                        mJustification[i] = tab.getPosition() - unjustifiedWidth - mLeft
                                - wordWidth[0] / 2;
                        unjustifiedWidth += mJustification[i];
                        break;
                    case 4:
                        mJustification[i] = tab.getPosition() - unjustifiedWidth - mLeft
                                - wordWidth[1];
                        unjustifiedWidth += mJustification[i];
                        break;
                    }
                    // Tab views also receive their computed extra width.
                    if (v instanceof TabView)
                        ((TabView) v).setJustifiedWidth(mJustification[i]);
                    charAtLineEnd = true;
                } else {
                    int w = v.getWidth();
                    unjustifiedWidth += w;
                    charPosWidth = unjustifiedWidth;
                    charAtLineEnd = true;
                }
            }
        }
        // mWidth still includes trailing blanks and tab extras.
        mWidth = unjustifiedWidth;
        if (mJustificationWidth == 0 || cnt < 2)
            return;

        // Trailing blanks are left out of the natural width before the difference is computed.
        if (!charAtLineEnd)
            unjustifiedWidth -= lastBlankWidth;

        // A negative value means the line is wider than the target and blanks shrink.
        int needed = mJustificationWidth - unjustifiedWidth;

        // Ersten Pass durchfuehren, Leerstellen hintereinander mit einem Wert erweitern
        int add = 0;
        int blankcnt = 0;
        if (blanks.size() > 0 && !charAtLineEnd)
            blanks.remove(blanks.size() - 1); // Immer letzte Position ignorieren
        if (blanks.size() > 0) {
            // Unterschied auf Leerstellen verteilen
            blankcnt = blanks.size();
            // needed 10 over 3 blank runs gives 3 each and leaves 1, which the next pass adds to
            // the first run; needed -7 gives -2 each and leaves -1.
            add = needed / blankcnt;
            for (int i = 0; i < blankcnt; i++) {
                Integer idx = (Integer) blanks.get(i);
                mJustification[idx.intValue()] += add;
            }
        }

        int remains = needed - add * blankcnt;
        int one = remains > 0 ? 1 : -1;
        if (blanks.size() > 0) {
            // Rest auf Leerstellen verteilen
            blankcnt = blanks.size();
            while (remains != 0) {
                for (int i = 0; i < blankcnt; i++) {
                    Integer idx = (Integer) blanks.get(i);
                    mJustification[idx.intValue()] += one;
                    remains -= one;
                    if (remains == 0)
                        break;
                }
            }
        }

        // Anything left here means there was no interior blank run.
        one = remains > 0 ? 1 : -1;
        while (remains != 0) {
            int oldremains = remains;

            // Rest von hinten nach vorn auf zu verteilen
            boolean lastblank = true; // Erste Position ignorieren, dies ist das Zeilenende
            for (int i = cnt - 1; i > lastTabStop; i--) {
                if (lastblank) {
                    if (getChild(i).isBlank())
                        lastblank = false;
                } else {
                    mJustification[i] += one;
                    remains -= one;
                    if (remains == 0)
                        break;
                }
            }
            if (oldremains == remains)
                break;
        }
    }


    /**
     * 0 turns justification off; a positive value is reported by getWidth instead of the natural
     * width.
     */
    void setJustificationWidth(int i) {
        mJustificationWidth = i;
    }

    /**
     * Sets mLeft from the alignment value: 0 and 1 put the line at leftIndent; 2 does the same and
     * sets the justification width to lineWidth only for lines ended by a soft break; 3 and 4 move
     * the line so its right edge or its centre meets that of lineWidth, but only for lines without
     * tabs. Justification is recomputed afterwards when tabs or a justification width exist.
     */
    void justify(ParagraphAlign align, int lineWidth, int leftIndent, boolean softBreak, boolean widthUpdate) {
        switch (align.value()) {
        case 0: // FALLTHROUGH
        case 1:
            setLeft(leftIndent);
            break;
        case 2:
                setLeft(leftIndent);
                if (softBreak)
                    setJustificationWidth(lineWidth);
            break;
        case 3:
            // Nur setzen wenn keine Tabs enthalten sind - hiermit
            // werden fuehrende Tabs nicht extra eingerueckt
            if (!isHasTabs()) {
                // Feststellen, wieviel Blanks am Ende stehen
            	if (!widthUpdate) {
            		// With lineWidth 5000 and width 3000 that ends in a 200 blank, lineWidth
            		// becomes 5200 and the left 2200 past the indent, so the text ends at 5000 and
            		// the blank extends beyond it. Callers re-justifying after a width change pass
            		// widthUpdate to skip this step.
            		lineWidth = addLastBlanksWidth(lineWidth);
            	}
                setLeft(leftIndent + lineWidth - getWidth());
            }
            break;
        case 4:
            // Nur setzen wenn keine Tabs enthalten sind - hiermit
            // werden fuehrende Tabs nicht extra eingerueckt
            if (!isHasTabs()) {
                // lineWidth 5000 and width 3000 give a left 1000 past the indent.
                setLeft(leftIndent + (lineWidth - getWidth()) / 2);
            }
            break;
        }
        if (mHasTabs || mJustificationWidth > 0) {
            // Fuehrende Tabdarstellungen immer darstellen, damit
            // sie in der Linienbreite beruecksichtigt werden.
            updateJustification();
        }

    }

    /**
     * Erhöhe Linienbreite um Breite der letzten Blanks - Somit bleiben Blanks am
     * Ende der Zeile sichtbar.
     */
    private int addLastBlanksWidth(int lineWidth) {
        // Phantom views are skipped; the scan stops at the first other non-blank from the end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChild(i);
            if (! child.isPhantom()) {
                if (! child.isBlank()) {
                    return lineWidth;
                }
                lineWidth += child.getWidth();
            }
        }
        return lineWidth;
    }

    public int getWidth() {
        return mJustificationWidth > 0 ? mJustificationWidth : mWidth;
    }

    public int getPartId() {
        return getParagraph().getPartId();
    }

    public Object clone() {
        LineView result = (LineView) super.clone();
        copyTo(result);
        return result;
    }

    /**
     * Each position of the line reports the paragraph's column.
     */
    int getColumnAt(int documentPosition) {
        return getParagraph().getColumn();
    }

    /**
     * Collects tab stops of explicit tab views only; automatic tabs and inline-tab elements are
     * left out.
     */
    void listTabstops(Collection result) {
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = getChild(i);
            if (v instanceof TabView && ! (v instanceof AutomaticTabView)
                    && ! (v.getElement() instanceof InlineTab))
                result.add(((TabView) v).getTabStop());
        }
    }

    /**
     * Compares width, justification width, position, descent, start offset and the children by
     * equals, index by index.
     */
    public boolean lineEquals(Object o) {
        if (o instanceof LineView) {
            LineView lv = (LineView) o;
            if (lv.mWidth != mWidth)
                return false;
            if (lv.mJustificationWidth != mJustificationWidth)
                return false;
            if (lv.mLeft != mLeft)
                return false;
            if (lv.mTop != mTop)
                return false;
            if (lv.mDescent != mDescent)
                return false;
            if (lv.getDocumentStartOffset() != getDocumentStartOffset())
                return false;
            int childCount = getChildCount();
            int otherChildCount = lv.getChildCount();
            if (childCount != otherChildCount)
                return false;
            for(int i = 0; i < childCount; i++) {
                if (!getChild(i).equals(lv.getChild(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        return getDocumentStartOffset();
    }

    public Layer getLayer() {
        return Layer.TEXT;
    }

    public Layer getBackgroundLayer() {
   		return Layer.BACKGROUND;
    }

    /**
     * Lines without text but with height count as text unless ignorePageBreak is set.
     */
    public boolean containsText(boolean ignorePageBreak) {
        if (lineContainsText(true)) {
            return true;
        }
        if (ignorePageBreak) {
            return false;
        }
        if (getHeight() > 0) {
            // Linien ohne Text, aber mit Hoehe, werden als Textzeilen behandelt.
            return true; 
        }
        return false;
    }

    /**
     * Prüft eine Linie auf Leerheit.
     * @param countBlanks
     * 	true: "Space"_Inhalte werden mitgezaehlt
     * 	false: "Space"_Inhalte werden übersprungen
     * @return
     * 	true: Zeile enthaelt Text
     * 	false: Zeile enthaelt keinen Text
     */
    public boolean lineContainsText(boolean countBlanks) {
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = getChild(i);
            if ((countBlanks || !v.isBlank()) && v instanceof GlyphView) {
                Letter letter = (Letter) v.getElement();
                char c = letter.getCharacter();
                // Carriage return and the other listed code points never count as text, even when
                // blanks are counted.
                if ((countBlanks || letter.isPrintable()) && c != '\r' && c != '\u00b6' && c != '\uf023'
                        && c != '\uf024' && c != '\uf025')
                    return true;
            }
            // A delayed variable counts only if one of its glyph children is printable; variable
            // names, inline images and static model marks always count, protection marks only when
            // they have width and are visible.
            if (v instanceof DelayedVariableView) {
                for (int j = 0; j < v.getChildCount(); j++) {
                    View child = v.getChild(j);
                    if (child instanceof GlyphView) {
                        if (((Letter) child.getElement()).isPrintable()) {
                            return true;
                        }
                    }
                }
            } else if (v instanceof VariableNameView) {
                return true;
            } else if (v instanceof ProtectionMarkView && v.getWidth() > 0) {
                if (((InvisibleView) v).isVisible()) {
                    return true;
                }
            } else if (v instanceof InlineImageView) {
                return true;
            } else if (v instanceof StaticModelMarkView) {
                return true;
            }
        }
        return false;
    }

    /**
     * The child's own width plus any justification extra, as the drawing walks measure it.
     */
    public int getViewJustifiedWidth(int index) {
        View v = getChild(index);
        int w = v.getWidth();
        if (mJustification != null) {
            w += mJustification[index];
        }
        return w;
    }

    public boolean isHasTabs() {
        return mHasTabs;
    }


    /**
     * Set by add for tab children; makes justify run updateJustification and stops right and
     * centre alignment from moving the line.
     */
    private boolean mHasTabs;
    /**
     * Target width for justification; 0 means none.
     */
    int mJustificationWidth;
    /**
     * Extra width per child index, null until updateJustification runs; add clears it.
     */
    int[] mJustification;
    /**
     * Set by the first visible child; until then getFormattedHeight reports 0.
     */
    boolean mHasVisibleChild;
    private final boolean mShowSpellErrors;
    private boolean mHyphenated;
    /**
     * -1 until getCapHeight has computed and cached the maximum of the children.
     */
    private int mCapHeight = -1;
    /**
     * Set by add after an inline image, so the next child can supply the missing ascent.
     */
    private boolean mAfterInlineImage;
    private LetterCache mLocalLetters;

    /**
     * Has no source, so exists is false and next returns at once.
     */
    private static final SpellingIterator EMPTY_SPELL_ITERATOR = new SpellingIterator(null);

    /**
     * @return the descent
     */
    public int getDescent() {
        return mDescent;
    }

    /**
     * @param descent the descent to set
     */
    void setDescent(int descent) {
        mDescent = descent;
    }

    ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws ViewVisitorException {
        return handler.handleLineEnd(this, currentResult);
    }

    ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException {
        return handler.handleLineStart(this);
    }

    /**
     * @return the leading
     */
    public int getLeading() {
        return mLeading;
    }


    void setLeading(int leading) {
        mLeading = leading;
    }


    int getSpaceAfter() {
        return mSpaceAfter;
    }


    void setSpaceAfter(int spaceAfter) {
        mSpaceAfter = spaceAfter;
    }


    public void resolveDelayedVariables(int documentOffset, String delayVariableName) {
        int lineWidth = mWidth;
        int over = mWidth - getParagraph().getWidth();
        if (over < 0) {
            over = 0;
        }
        boolean resolved = false;
        for (Iterator it = getChildren().iterator(); it.hasNext();) {
            View view = (View) it.next();
            if (view instanceof DelayedVariableView) {
                if (delayVariableName == null
                        || delayVariableName.equals(((DelayedVariable) view.getElement())
                                .getName().getName())) {
                    int prevWidth = view.getWidth();
                    ((DelayedVariableView) view).resolve(documentOffset);
                    int newWidth = view.getWidth();
                    mWidth += (newWidth - prevWidth);
                    resolved = true;
                }
            }
        }
        if (resolved) {
            if (mWidth > lineWidth && (mWidth - getParagraph().getWidth()) > over) {
                throw new MTextFormatException(MTextFormattingErrorType.FIELD_EVALUATION_FAILED,
                        "Line width exceeded paragraph width after resolving delayed variables",
                        getDocumentView().getViewFactory().getResourceString("ViewStringsERROR_DELAYED_VARIABLE_WIDTH"));
            }
            ParagraphAlign align = getParagraph().getParagraph().getAlign();
            justify(align, lineWidth, mLeft, false, true);
        }
    }


    /**
     * Returns the live BitSet, not a copy.
     */
    public BitSet getDocumentPosition() {
        return mDocumentPosition;
    }


    /**
     * @return the hyphenated
     */
    public boolean isHyphenated() {
        return mHyphenated;
    }


    /**
     * @param hyphenated the hyphenated to set
     */
    public void setHyphenated(boolean hyphenated) {
        mHyphenated = hyphenated;
    }


    /**
     * Returns null when the line has no static model marks; otherwise the URIs in child order,
     * duplicates dropped.
     */
    public Iterable<String> getStaticSectionUri() {
        Set<String> result = null;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChild(i);
            if (child instanceof StaticModelMarkView) {
                result = addStaticSectionUri(result,
                        ((StaticModelMarkView) child).getStaticSectionUri());
            }
        }
        return result;
    }

    private Set<String> addStaticSectionUri(Set<String> result, String staticSectionUri) {
        if (result == null) {
            result = new LinkedHashSet<String>();
        }
        result.add(staticSectionUri);
        return result;
    }

    /**
     * Each note view is kept once and, for footnotes not yet in the state's footnote view, adds
     * its height to mNotesHeights; the marker is recorded on every call.
     */
    public void addReferencedNote(NoteInstanceView referencedNoteView,
    		NoteReferenceMarker noteReference, FormattedState state) {
        if (!mReferencedNotes.contains(referencedNoteView)) {
            if (NoteType.FOOT_NOTE.equals(referencedNoteView.getInstance().getDefinition().getType())) {
            	if (!state.getFootnoteView().contains(referencedNoteView.getInstance().getDefinition().getId())) {
            		mNotesHeights += referencedNoteView.getHeight();
            	}
            }
            mReferencedNotes.add(referencedNoteView);
        }
        mReferencedNoteMarkers.add(noteReference);

    }

	public int getFooterHeight(FormattedState formattedState) {
		return mNotesHeights;
	}

    public List<NoteInstanceView> getReferencedNotes() {
        return mReferencedNotes;
    }

    public void propagateNotes(DocumentSectionView parent, HeightCounter hc,
			FormattedState state) {
        List<NoteInstanceView> notes = getReferencedNotes();
        if (!notes.isEmpty()) {
            for (NoteInstanceView noteView : notes) {
            	// Each referenced note is passed to the state with the section and height counter.
            	state.propageNoteInstanceView(parent, noteView, hc);
            }
        }
    }

	/**
	 * Releases each note view from the state and resets the note numbers of their markers and of
	 * all recorded markers; nothing happens when no note view was recorded.
	 */
	public void releaseNoteViews(FormattedState formattedState) {
        List<NoteInstanceView> notes = getReferencedNotes();
        if (!notes.isEmpty()) {
            for (NoteInstanceView noteView : notes) {
            	formattedState.releaseNoteInstanceView(noteView);
            	noteView.getNoteReferenceMarker().resetNoteNumber();
            }
            for (NoteReferenceMarker noteMarker : mReferencedNoteMarkers) {
            	noteMarker.resetNoteNumber();
            }
        }
	}

    public int getNotesHeight(FormattedState formattedState) {
        return mNotesHeights;
    }

	/**
	 * Decided by recorded markers, not by note views.
	 */
	public boolean containsNotes(FormattedState formattedState) {
		 return !mReferencedNoteMarkers.isEmpty();
	}

    /**
     * Liefert den Hyperlink an der angegebenen Position der Linie.
     * @param position
     *          Am Mausklick ermittelte Position
     * @return hyperlink
     *          Hyperlink aus Zeichenmarkierung oder null
     *          
     */
	public String getHyperlinkAt(int position) {
		String hyperlink = null;
		if (position > -1 && position < getChildCount()) { // Leere Paragraphen koennen keinen Hyperlink enthalten
			View child = getChild(position);
			if (child.isHyperlink()) {
				if (child instanceof InlineImageView) {
		        	hyperlink = ((InlineImageView)child).getHyperlink();
				}
				else {
					Paragraph par = (Paragraph) getElement();
					// Document offset of the line's start relative to the paragraph, then moved
					// forward over the children before position that own a position.
					int ofs = getDocumentStartOffset()-par.getDocumentOffset();
					for (int i=0; i < position; i++) {
                        if (mDocumentPosition.get(i)) {
                        	ofs++;
                        }
                    }
					// Scans the paragraph's elements backwards for the marker that opens the link,
					// stopping at the first element whose font is not a hyperlink.
					for (int i=ofs; i >= 0; i--) {
						Element c = par.getChild(i);
						if (c instanceof HyperlinkMarker) {
							hyperlink = ((HyperlinkMarker)c).getHyperlink();
							break;
						}
						else if (!c.getFont().isHyperlink()) {
							break;
						}
					}
				}
			}
		}
        return hyperlink;
    }

	int getFormattedHeight() {
		return mHasVisibleChild ? getHeight() : 0;
	}

	/**
	 * Computed once from the children's cap heights and cached in mCapHeight.
	 */
	public int getCapHeight() {
		if (mCapHeight > -1) {
			return mCapHeight;
		}
		int result = 0;
		int childCount = getChildCount();
		for(int i = 0; i < childCount; i++) {
			int capHeight = mViews.get(i).getCapHeight();
			if (capHeight > result) {
				result = capHeight;
			}
		}
		mCapHeight = result;
		return result;
	}

	/**
	 * True when the last child is a hard line break view or a carriage-return glyph; empty lines
	 * return false.
	 */
	public boolean isForcedLineBreak() {
		int cnt = getChildCount();
		if (cnt > 0) {
			View lastView = getChild(cnt - 1);
			return isLineBreakView(lastView);
		}
		return false;
	}

	private boolean isLineBreakView(View view) {
		if (view instanceof HardLineBreakView) {
			return true;
		}
		if (view instanceof GlyphView) {
			GlyphView g = (GlyphView) view;
			if (g.getCharacter() == '\r') {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * none before any glyph, blanks after only blanks, chars once text or a forced underline
	 * appeared; render tracks it per line for shouldUnderline.
	 */
	public enum PreviousCharsState {
		none,
		blanks,
		chars,
	}
}
