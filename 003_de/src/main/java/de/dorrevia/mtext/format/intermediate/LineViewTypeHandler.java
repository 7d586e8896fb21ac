/*
 * Paints one formatted line of text into the intermediate-format painter. It does this by grouping
 * the line's child views into text runs that share font, word-space adjustment and underline
 * style. On the closing visit of a line, handleViewEnd creates a TextHandler, passes it every
 * child in index order, then calls finish to flush the last open run. Inside TextHandler,
 * startText opens a run, addView appends views and extends the underline, strikeout, reversed and
 * highlight spans, and endText draws the backgrounds, the text and the decorations and then
 * advances the x position. Command box lines go to a separate handler. mLastHyperlink lives on the
 * outer object, so a hyperlink structure object can carry on from one line's TextHandler into the
 * next.
 */
package de.dorrevia.mtext.format.intermediate;

import static de.dorrevia.mtext.format.util.UnitConvert.viewLengthToArea;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.UnderlineStyle;
import de.dorrevia.mtext.editor.view.CharacterBulletView;
import de.dorrevia.mtext.editor.view.CommandBoxLineView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GlyphView;
import de.dorrevia.mtext.editor.view.InlineImageView;
import de.dorrevia.mtext.editor.view.LineView;
import de.dorrevia.mtext.editor.view.NamedBookmarkView;
import de.dorrevia.mtext.editor.view.NoteLabelView;
import de.dorrevia.mtext.editor.view.NoteReferenceSeparatorView;
import de.dorrevia.mtext.editor.view.NoteReferenceView;
import de.dorrevia.mtext.editor.view.ParagraphView;
import de.dorrevia.mtext.editor.view.TabView;
import de.dorrevia.mtext.editor.view.View;
import de.dorrevia.mtext.editor.view.ViewVisitorException;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFContentHidingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter.Anchor;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.util.CharUtilities;

/**
 * Handles line views.
 */
public class LineViewTypeHandler extends IFBuilder.PainterViewTypeHandler {

    /**
     * Receives every visit for CommandBoxLineView lines, both the before and the after calls, so
     * those lines never reach TextHandler.
     */
    private final CommandBoxLineViewTypeHandler mCommandBoxLineViewTypeHandler;
    /**
     * Read once from the builder at construction. When false, endText emits no text, note or
     * inline structure objects.
     */
    private final boolean mAccessibilityEnabled;
    /**
     * Link wrapper of the most recent hyperlink run. It outlives each TextHandler, so a run at
     * index 0 of the next line with an equal link reuses the same structure object. It is cleared
     * whenever a run without a hyperlink ends.
     */
    private HyperlinkStructuredObjectWrapper mLastHyperlink;

    public LineViewTypeHandler(IFBuilderFacade ifBuilder) {
        super(ifBuilder);
        mCommandBoxLineViewTypeHandler = new CommandBoxLineViewTypeHandler(ifBuilder);
        mAccessibilityEnabled = ifBuilder.isAccessibilityEnabled();
    }

    @Override
    public void handleViewEnd(FormattedView view, boolean before, int depth)
            throws ViewVisitorException {

        // A truncated line produces nothing at either visit, which matches hasContent returning
        // false for it.
        if (view.isTruncated()) {
            return;
        }

        if (view instanceof CommandBoxLineView) {
            mCommandBoxLineViewTypeHandler.handleViewEnd(view, before, depth);
        } else if (!before) {
            // Ordinary lines are painted only on the closing call (before == false). The opening
            // call does nothing for them.
            try {
                TextHandler handler = new TextHandler((LineView) view);
                for (int i = 0; i < view.getChildCount(); i++) {
                    View child = view.getChild(i);
                    // The child index is passed along because TextHandler reads each view's
                    // justified width from the line by that index.
                    handler.addView(view, child, i);

                }

                // Must run before super.handleViewEnd, because the last run stays open until
                // finish draws it.
                handler.finish();
                super.handleViewEnd(view, before, depth);
            } catch (IFException exc) {
                // Painter failures are rethrown wrapped, so the view visitor sees a single
                // exception type.
                throw new ViewVisitorException(exc);
            }
        }
    }

    @Override
    public boolean hasContent(FormattedView view, boolean before, int depth) {
        // sort out empty truncated lines

        if (view.isTruncated()) {
            // Mirrors handleViewEnd, which returns early for truncated lines.
            return false;
        }

        if (view instanceof CommandBoxLineView) {
            return mCommandBoxLineViewTypeHandler.hasContent(view, before, depth);
        }

        // A line with zero width counts as empty. Otherwise content is reported only for the
        // closing visit, the only one in which handleViewEnd paints.
        if (view.getWidth() == 0) {
            return false;
        } else {
            return !before;
        }
    }

    public boolean isMetricsCorrectionEnabled() {
        // Checked before each drawText and each underline character to decide whether the painter
        // is told the expected text width first.
        return mBuilder.isMetricsCorrectionEnabled();
    }

    private static Anchor paragraphAlignToAnchor(ParagraphAlign allign) {
        // Alignment values 0 and 1 map to LEFT, 2 to JUST, 3 to RIGHT and 4 to CENTER. Any other
        // value falls back to LEFT. The result becomes the paragraph's default anchor for every
        // run.
        switch (allign.value()) {
        case 0:
        case 1:
            return Anchor.LEFT;
        case 2:
            return Anchor.JUST;
        case 3:
            return Anchor.RIGHT;
        case 4:
            return Anchor.CENTER;
        default:
            return Anchor.LEFT;
        }
    }

    public static Anchor tabStopToAnchor(TabStop tabStop) {
        // Type ids -1 and 1 give LEFT_ALIGN, 2 gives RIGHT_ALIGN, 3 gives CENTER and 4 gives DEC.
        // Unknown ids give plain LEFT, not LEFT_ALIGN. addView uses this only for the run that
        // follows a tab.
        switch (tabStop.getType().getId()) {
        case -1:
        case 1:
            return Anchor.LEFT_ALIGN;
        case 2:
            return Anchor.RIGHT_ALIGN;
        case 3:
            return Anchor.CENTER;
        case 4:
            return Anchor.DEC;
        default:
            return Anchor.LEFT;
        }
    }

    // ------------------------------------------------------------------------

    /**
     * handles text inside lineview.
     */
    class TextHandler {

        private final LineView mLineView;
        private final FontHandler mFontHandler;

        /**
         * Integer.MIN_VALUE means no adjustable space has set a value yet in the current run.
         * addChildView raises it to the largest adjustment seen, and endText turns an unset value
         * into 0.
         */
        private int mWordSpaceAdjust;
        /**
         * Null whenever no run is open. addView, the inline image path and finish all test this to
         * decide whether to close or open a run.
         */
        private StringBuilder mCurrentText;
        private boolean mWasPrevTabstop;
        /**
         * Baseline measured from the top of the line, computed as height minus descent and then
         * shifted for subscript or superscript fonts in startText.
         */
        private int mBaseLine;
        /**
         * Left edge of the current run, already converted with viewLengthToArea. It moves forward
         * only in endText and after inline images.
         */
        private int mCurrentX;
        /**
         * Sum of the justified widths of every view added to the open run, including tabs and
         * non-printable letters.
         */
        private int mCurrentTextWidth;
        /**
         * Counts consecutive blank views. A non-blank view arriving after two or more blanks
         * splits the run.
         */
        private int mBlankCounter;
        private UnderlineStyle mCurrentUnderlineStyle = UnderlineStyle.DEFAULT;
        private int mCurrentUnderlineWidth;
        private int mCurrentUnderlineStart;
        private int mCurrentStrikeoutWidth;
        private int mCurrentStrikeoutStart;
        private int mCurrentReversedTextStart;
        private int mCurrentReversedTextWidth;
        private int mCurrentHighlightTextStart;
        private int mCurrentHighlightTextWidth;
        /**
         * True while an underline is running. While it is false, the underline start is pushed
         * past each view so the next underline begins at the right place.
         */
        private boolean mHaveUnderlined;
        private boolean mHaveStrikeout;
        private Anchor mCurrentAnchor;
        /**
         * Anchor for the next run. It is set after a tab view, taken over by the next startText,
         * and then reset to the paragraph default.
         */
        private Anchor mNextAnchor;
        /**
         * Set when a new run's font colour differs from the previous run's. It is passed to
         * shouldUnderline and cleared once a printable letter is appended.
         */
        private boolean mUnderlineColorChanged;

        /**
         * Character context threaded through LineView.updateCharState and shouldUnderline. It is
         * reset to none after an inline image.
         */
        private LineView.PreviousCharsState mPreviousCharsState = LineView.PreviousCharsState.none;
        private final boolean mUnderlineThroughTabs;
        private Anchor mDefaultAnchor;
        /**
         * First view of the run. endText uses it to choose the structure type for tagged output.
         */
        private View mStartView = null;
        /**
         * Child index of the run's first view. It keys the text and hyperlink structure wrappers
         * and decides whether a hyperlink continues from the previous line.
         */
        private int mStartIndex;
        /**
         * True after endText registers a structure object that returned a pointer. endText then
         * re-registers the line view, which returns the structure pointer to the line.
         */
        private boolean mPtrTemporaryChanged = false;

        TextHandler(LineView lineView) {
            // A FontHandler on the current painter. Its font stays null until the first startText,
            // which addView checks to force the first run open.
            mFontHandler = new FontHandler(getPainter());
            mLineView = lineView;
            mCurrentX = 0;

            ParagraphView paragraphView = lineView.getParagraph();
            Paragraph paragraph = paragraphView.getParagraph();
            mDefaultAnchor = paragraphAlignToAnchor(paragraph.getAlign());
            mCurrentAnchor = mNextAnchor = mDefaultAnchor;
            mUnderlineThroughTabs = paragraphView.isUnderlineThroughTabs();
        }

        /**
         * starts text.
         *
         * @param font                the font the text is using.
         */
        private void startText(FontData font, View startView, int startIndex, boolean resetUnderline)
                throws IFException {

            // Berechne, ob sich die Farbe des Textes geändert hat
            mUnderlineColorChanged = fontColorChanged(font);

            // Must come after the colour comparison above, which needs the previous run's font
            // still in the handler.
            mFontHandler.setFont(font);

            // The line's child count is used as the initial capacity, since a run holds at most
            // one character per child plus tab characters.
            mCurrentText = new StringBuilder(mLineView.getChildCount());
            mWordSpaceAdjust = Integer.MIN_VALUE;
            // For example, height 20 and descent 5 give a baseline of 15 before any subscript or
            // superscript shift.
            mBaseLine = mLineView.getHeight() - mLineView.getDescent();

            if (font.isSubscript()) {
                mBaseLine = font.getSubscriptBaseline(mBaseLine);
            } else if (font.isSuperscript()) {
                mBaseLine = font.getSuperscriptBaseline(mBaseLine);
            }

            mWasPrevTabstop = false;

            // A tab's anchor applies to exactly one run. Each later run returns to the paragraph's
            // alignment.
            mCurrentAnchor = mNextAnchor;
            mNextAnchor = mDefaultAnchor;

            // When a run is split after repeated blanks, resetUnderline is false and the style is
            // kept. The starts set by the previous endText(false) are also kept, so the next width
            // computation spans both parts of the split run.
            if (resetUnderline) {
                mCurrentUnderlineStyle = UnderlineStyle.DEFAULT;
                mCurrentUnderlineWidth = 0;
                mCurrentStrikeoutWidth = 0;
            }

            // Reversed and highlight spans never cross a run boundary. Their starts are reset in
            // every endText.
            mCurrentReversedTextWidth = 0;
            mCurrentHighlightTextWidth = 0;

            mStartView = startView;
            mStartIndex = startIndex;

            // A new run starts with no blanks counted, including one started by the blank-split
            // path.
            mBlankCounter = 0;
        }

        /**
         * For reversed text, the font is replaced by a copy carrying the glyph's text colour. Font
         * equality in addView then compares fonts with the applied colour.
         */
        private FontData handleReversedFont(FontData font, Color textColor) {

            if (font.isReversed()) {
                font = font.getModifiedColor(textColor);
            }

            return font;
        }

        /**
         * Prüft, ob sich die Farbe des Textes gegenüber dem aktuellen Font geändert hat.
         */
        private boolean fontColorChanged(FontData font) {
            // Compares the colour objects by reference. The result is false when either font is
            // null, for example before the very first run.
            FontData currentFont = mFontHandler.getFont();

            if (currentFont != null && font != null && currentFont.getColor() != font.getColor()) {
                return true;
            }

            return false;
        }

        /**
         * ends text.
         */
        void endText(boolean closeUnderline) throws IFException {
            // Closes the open run. The order is: open hidden or hyperlink content, fill the
            // backgrounds, draw the text, draw the decorations, advance x, reset run state,
            // restore the structure pointer, then close hidden and hyperlink content. The
            // handler's font must be set, which every caller ensures by calling startText first.
            IFPainter painter = getPainter();

            // Unterstützung für hidden content
            if (mFontHandler.getFont().isHidden() && painter instanceof IFContentHidingPainter) {
                ((IFContentHidingPainter) painter).startHiddenContent();
            }

            // For a hyperlink run, the link is wrapped in a structure object of type basic-link
            // before the painter opens hyperlink content.
            if (mFontHandler.getFont().isHyperlink()) {
                if (painter instanceof IFHyperlinkPainter) {
                    String hyperlink = mFontHandler.getFont().getHyperlink();
                    boolean isTheSameHyperlink = false;

                    // A previous link owned by a CharacterBulletView is never continued. Otherwise
                    // the link continues when the string is equal and this run starts at index 0
                    // of a line, or when it is the very same string object.
                    if ((hyperlink != null) && mLastHyperlink != null) {
                        if (mLastHyperlink.getOwner() instanceof CharacterBulletView) {
                            // skip if bullet
                        } else {
                            isTheSameHyperlink = (hyperlink.equals(mLastHyperlink.getLink()))
                                    && mStartIndex == 0;
                            isTheSameHyperlink |= hyperlink == mLastHyperlink.getLink();
                        }
                    }

                    // A new wrapper, keyed by line and start index, is created whenever there is
                    // no previous link or the link does not continue.
                    if (mLastHyperlink == null) {
                        mLastHyperlink = new HyperlinkStructuredObjectWrapper(mLineView, mStartIndex, hyperlink);
                    } else if (!isTheSameHyperlink) {
                        mLastHyperlink = new HyperlinkStructuredObjectWrapper(mLineView, mStartIndex, hyperlink);
                    }

                    ((IFHyperlinkPainter) painter).startHyperlinkContent(
                            new Hyperlink(hyperlink, mBuilder.handleStructureObject(mLastHyperlink, "basic-link", null))
                    );
                }
            } else {
                // A run without a link breaks the chain, so two links separated by plain text
                // never share one structure object.
                mLastHyperlink = null;
            }

            // Backgrounds are filled before drawText so the text is painted over them.
            drawReversedBackground();
            drawHighlight();

            String text = mCurrentText.toString();
            // An empty run, for example one holding only tabs or non-printable letters, draws no
            // text and creates no structure object, but its decorations are still drawn below.
            if (text.length() > 0) {
                if (mAccessibilityEnabled) {
                    Object structuredObject = null;
                    String type = null;

                    // Note references, note labels and note separators are tagged as the start
                    // view itself. Every other run gets a text wrapper for the line and start
                    // index.
                    if ((mStartView instanceof NoteReferenceView)) {
                        structuredObject = mStartView;
                        type = "note-reference";
                    } else if (mStartView instanceof NoteLabelView) {
                        structuredObject = mStartView;
                        type = "note-label";
                    } else if (mStartView instanceof NoteReferenceSeparatorView) {
                        structuredObject = mStartView;
                        type = "note-reference-separator";
                    } else {
                        // Create text line structure object
                        String styleName = mFontHandler.getFont().getStyleName();
                        structuredObject = new TextStructuredObjectWrapper(mLineView, mStartIndex);

                        // A run whose font has a style name is tagged as inline and carries the
                        // name. Otherwise it is tagged as text-line.
                        if (styleName != null) {
                            type = "inline";
                            ((TextStructuredObjectWrapper) structuredObject).setStyleName(styleName);
                        } else {
                            type = "text-line";
                        }
                    }

                    if (structuredObject != null) {
                        String objectPtr = mBuilder.handleStructureObject(structuredObject, type, null);
                        // Remembers whether the builder switched its structure pointer, so that it
                        // can be switched back at the end of this method.
                        mPtrTemporaryChanged = objectPtr != null;
                    }
                }

                // only draw word adjust if at least one space
                if (mWordSpaceAdjust == Integer.MIN_VALUE) {
                    // A run with no adjustable space gets zero word spacing rather than the
                    // sentinel value.
                    mWordSpaceAdjust = 0;
                }

                if (isMetricsCorrectionEnabled() && painter instanceof IFTextWidthAwarePainter) {
                    char decsep = '\0';
                    // A decimal separator is needed only for decimal-tab runs. It is read from the
                    // document at the line's start offset, and other anchors pass '\0'.
                    if (mCurrentAnchor == Anchor.DEC) {
                        ParagraphView paragraphView = mLineView.getParagraph();
                        Paragraph paragraph = paragraphView.getParagraph();
                        decsep = paragraph.getDocument().getDecimalSeparator(mLineView.getDocumentStartOffset());
                    }

                    ((IFTextWidthAwarePainter) painter).setTextWidth(mCurrentTextWidth,
                            mCurrentAnchor, decsep);
                }

                // The x position is already in area units. The baseline and word spacing are
                // converted here, and no per-character offsets are passed.
                painter.drawText(mCurrentX, viewLengthToArea(mBaseLine), 0,
                        viewLengthToArea(mWordSpaceAdjust), null, text);
            }

            // draw underline
            if (closeUnderline) {

                // endText(false) from the blank-split path skips drawing, so the decoration is
                // drawn later by the run that finally closes it.
                drawUnderline();
                drawStrikeout();
            }

            mCurrentText = null;
            // Advancing x must happen before resetTextDecorationStart, so the next run's
            // decoration starts sit at its own left edge.
            mCurrentX += viewLengthToArea(mCurrentTextWidth);

            resetTextDecorationStart(closeUnderline);
            mCurrentTextWidth = 0;

            // Widths are cleared even when the underline was not drawn. addView recomputes them
            // from the kept start, so nothing is lost.
            mCurrentUnderlineStyle = UnderlineStyle.DEFAULT;
            mCurrentUnderlineWidth = 0;
            mCurrentStrikeoutWidth = 0;
            mUnderlineColorChanged = false;

            if (mPtrTemporaryChanged) {
                // Registering the line view again makes later content attach to the line rather
                // than to this run's object.
                mBuilder.handleStructureObject(mLineView, null, null);
                mPtrTemporaryChanged = false;
            }

            // Unterstützung für hidden content
            if (mFontHandler.getFont().isHidden() && painter instanceof IFContentHidingPainter) {
                ((IFContentHidingPainter) painter).endHiddenContent();
            }

            // Hyperlink-Tag schließen
            if (mFontHandler.getFont().isHyperlink() && painter instanceof IFHyperlinkPainter) {
                ((IFHyperlinkPainter) painter).endHyperlinkContent();
            }

        }

        private void resetTextDecorationStart(boolean resetUnderline) {
            if (resetUnderline) {
                // Underline and strikeout starts move only when the decoration was closed. After a
                // blank split they stay where they were.
                mCurrentUnderlineStart = mCurrentX;
                mCurrentStrikeoutStart = mCurrentX;
            }

            mCurrentReversedTextStart = mCurrentX;
            mCurrentHighlightTextStart = mCurrentX;
        }

        private void drawReversedBackground() throws IFException {
            // Fills a black box behind reversed text. It spans the full line spacing from y 0, or,
            // for subscript and superscript, a box as tall as 'H' at the superscript point size.
            if (mCurrentReversedTextWidth > 0) {
                FontData font = mFontHandler.getFont();

                int modifiedHeight = font.getLineSpacing();
                int modifiedY = 0;

                if (font.isSubscript() || font.isSuperscript()) {
                    modifiedHeight = font.getModifiedSize(
                            font.getSuperscriptPointSize())
                            .getCharHeight('H');

                    if (font.isSubscript()) {
                        // Subscript boxes sit at the bottom of the line spacing. For example,
                        // spacing 20 and an 'H' height of 8 give y 12.
                        modifiedY = font.getLineSpacing() - modifiedHeight;
                    } else {
                        modifiedY = modifiedHeight - font.getModifiedSize(
                                font.getSuperscriptPointSize())
                                .getAscent();
                    }
                }

                Rectangle rect = new Rectangle(
                        mCurrentReversedTextStart,
                        modifiedY,
                        mCurrentReversedTextWidth,
                        modifiedHeight);

                getPainter().fillRect(rect, new java.awt.Color(0, 0, 0));
            }
        }

        private void drawHighlight() throws IFException {
            // Uses the same geometry as the reversed background, but the box is filled with the
            // font's background colour.
            if (mCurrentHighlightTextWidth > 0) {
                FontData font = mFontHandler.getFont();

                int modifiedHeight = font.getLineSpacing();
                int modifiedY = 0;

                if (font.isSubscript() || font.isSuperscript()) {
                    modifiedHeight = font.getModifiedSize(
                            font.getSuperscriptPointSize())
                            .getCharHeight('H');

                    if (font.isSubscript()) {
                        modifiedY = font.getLineSpacing() - modifiedHeight;
                    } else {
                        modifiedY = modifiedHeight - font.getModifiedSize(
                                font.getSuperscriptPointSize())
                                .getAscent();
                    }
                }

                Rectangle rect = new Rectangle(
                        mCurrentHighlightTextStart,
                        modifiedY,
                        mCurrentHighlightTextWidth,
                        modifiedHeight);

                Color bgColor = font.getBackgroundColor();
                getPainter().fillRect(rect, SwingDeviceUtil.colorToAwtColor(bgColor));
            }
        }

        private void drawUnderline() throws IFException {
            FontData font = mFontHandler.getFont();

            // Nothing is drawn unless addView recorded a positive underline width for this run.
            if (mCurrentUnderlineWidth > 0) {
                Color fontColor = font.getColor();

                java.awt.Color color = new java.awt.Color(
                        fontColor.r(),
                        fontColor.g(),
                        fontColor.b());

                int thickness = font.getUnderlineWidth();
                int halfThickness = thickness / 2;
                // Centres the line on baseline plus underline position. For example, baseline 15,
                // position 2 and thickness 3 give halfThickness 1 and y 16.
                int y = mBaseLine + font.getUnderlinePosition()
                        - halfThickness;

                IFPainter painter = getPainter();
                int position = 0;

                // Punkte und Sterne werden als einzelne Zeichen gezeichnet, Linien als Rechtecke
                switch (mCurrentUnderlineStyle) {
                    case STARSLEFT:
                    case STARSRIGHT: {
                        // Star and dot styles are drawn as repeated characters, one drawText per
                        // character, stepping by the character's width.
                        int widthStar = viewLengthToArea(
                                font.getCharWidth('*'));
                        int underlineStartStar = mCurrentUnderlineStart;
                        int underlineEndStar = mCurrentUnderlineStart + mCurrentUnderlineWidth;

                        if (mCurrentUnderlineStyle == UnderlineStyle.STARSRIGHT) {
                            // STARSRIGHT shifts the first star by the leftover space, so the stars
                            // end flush at the right. For example, span 100 and star width 30 give
                            // 100/30 = 3 in integer division, a shift of 10, and stars at 10, 40
                            // and 70.
                            underlineStartStar += underlineEndStar
                                    - underlineStartStar
                                    - widthStar
                                    * Math.round((underlineEndStar
                                    - underlineStartStar) / widthStar);
                        }

                        // A star is drawn only if it fits completely, so its right edge never
                        // passes the underline end.
                        while (underlineStartStar <= underlineEndStar - widthStar) {

                            if (isMetricsCorrectionEnabled() && painter instanceof IFTextWidthAwarePainter) {
                                ((IFTextWidthAwarePainter) painter).setTextWidth(widthStar, Anchor.DEC, '\0');
                            }

                            Object structuredObject = new UnderlineCharacterObjectWrapper(mLineView, position++);
                            // Each star gets its own wrapper with an increasing position and is
                            // tagged as an Artifact, so tagged output does not treat it as
                            // document text.
                            mBuilder.handleStructureObject(structuredObject, "text-line", ElementRoleType.fromString("Artifact"));
                            painter.drawText(underlineStartStar, viewLengthToArea(mBaseLine), 0, 0, null, "*");

                            underlineStartStar += widthStar;

                        }
                    }
                    break;

                    case LINE: {
                        // The height is halfThickness * 2, so an odd thickness loses one unit.
                        // Thickness 3 gives a bar of height 2.
                        Rectangle rect = new Rectangle(
                                mCurrentUnderlineStart,
                                y,
                                mCurrentUnderlineWidth,
                                halfThickness * 2);

                        painter.fillRect(rect, color);
                    }
                    break;

                    case DOUBLE: {
                        // Draws two bars of the full thickness, one thickness above y and one
                        // thickness below. With y 16 and thickness 2, the bars cover 14 to 16 and
                        // 18 to 20.
                        Rectangle line1 = new Rectangle(
                                mCurrentUnderlineStart,
                                y - thickness,
                                mCurrentUnderlineWidth,
                                thickness);

                        painter.fillRect(line1, color);

                        Rectangle line2 = new Rectangle(
                                mCurrentUnderlineStart,
                                y + thickness,
                                mCurrentUnderlineWidth,
                                thickness);

                        painter.fillRect(line2, color);
                    }
                    break;

                    case DOTS: {
                        int width = viewLengthToArea(
                                font.getCharWidth('.'));
                        int underlineStart = mCurrentUnderlineStart;
                        int underlineEnd = mCurrentUnderlineStart + mCurrentUnderlineWidth;

                        // The test is strictly less than, so a dot that would end exactly at the
                        // underline end is skipped. A span of 9 with dot width 3 draws dots at 0
                        // and 3 only.
                        while (underlineStart < underlineEnd - width) {

                            if (isMetricsCorrectionEnabled() && painter instanceof IFTextWidthAwarePainter) {
                                ((IFTextWidthAwarePainter) painter).setTextWidth(width, Anchor.DEC, '\0');
                            }

                            Object structuredObject = new UnderlineCharacterObjectWrapper(mLineView, position++);
                            mBuilder.handleStructureObject(structuredObject, "text-line", ElementRoleType.fromString("Artifact"));
                            painter.drawText(underlineStart, viewLengthToArea(mBaseLine), 0, 0, null, ".");

                            underlineStart += width;
                        }
                    }
                    break;
                    // Any other style draws nothing here.
                    default:
                }

            }
        }

        private void drawStrikeout() throws IFException {
            FontData font = mFontHandler.getFont();

            if (mCurrentStrikeoutWidth > 0) {
                // The bar sits strikeoutPosition above the baseline and is centred on it. Baseline
                // 15, position 5 and width 2 give y 9 and height 2.
                Rectangle rect = new Rectangle(
                        mCurrentStrikeoutStart,
                        mBaseLine - font.getStrikeoutPosition()
                                - font.getStrikeoutWidth() / 2,
                        mCurrentStrikeoutWidth,
                        font.getStrikeoutWidth());

                Color color = font.getColor();
                getPainter().fillRect(
                        rect,
                        new java.awt.Color(
                                color.r(),
                                color.g(),
                                color.b()));
            }
        }

        /**
         * adds view.
         *
         * @param view     the view to add.
         * @param viewIndex the index of the view inside the line.
         */
        void addView(View lineView, View view, int viewIndex) throws IFException {
            FontData font;
            Letter renderLetter;
            Color color;
            Color bgColor;

            // Phantom views never join a run and never move x. Only named bookmarks emit
            // something, a named anchor, and only on a hyperlink-capable painter.
            if (view.isPhantom()) {
                // Unterstützung für NamedBookmarks
                if (view instanceof NamedBookmarkView &&
                        getPainter() instanceof IFHyperlinkPainter) {

                    String anchorRef = ((NamedBookmarkView) view).getBookmarkName();
                    ((IFHyperlinkPainter) getPainter()).renderNamedAnchor(anchorRef);
                }

                return;
            }

            if (view instanceof GlyphView) {
                GlyphView glyph = (GlyphView) view;
                // The character state is updated before any shouldUnderline call for this view,
                // because those calls read it.
                mPreviousCharsState = mLineView.updateCharState(view,
                        mPreviousCharsState);

                renderLetter = glyph.getRenderLetter();
                font = renderLetter.getFont();
                color = glyph.getTextColor(false);
                bgColor = glyph.getBackgroundColor(false);
            } else if (view instanceof InlineImageView) {
                // render image
                if (mCurrentText == null) {
                    // open text block
                    FontData font1 = view.getElement().getFont();
                    startText(font1, view, viewIndex, true);
                }

                // The image ends the current run and draws its decorations, so the image sits
                // after them in paint order.
                endText(true);
                ImageViewTypeHandler imgHandler = new ImageViewTypeHandler(mBuilder);
                InlineImageView img = (InlineImageView) view;
                imgHandler.handleImageView(new Rectangle(
                                mCurrentX,
                                viewLengthToArea(mBaseLine + img.getBaselineShift()),
                                img.getImageWidth(),
                                img.getImageHeight()),
                        img);
                // The image advances x by its justified width, so the next run starts right after
                // it.
                mCurrentX += viewLengthToArea(
                        mLineView.getViewJustifiedWidth(viewIndex));

                // Unterstreichung nach dem Bild neu beginnen
                resetTextDecorationStart(true);
                mPreviousCharsState = LineView.PreviousCharsState.none;
                return;
            } else if (view.getChildCount() == 0) {
                // A non-glyph view with no children contributes nothing and does not affect blank
                // counting or decorations.
                return;
            } else {
                // For composite views the font and colours come from the element. The letters come
                // from the glyph children further down.
                font = view.getElement().getFont();
                renderLetter = null;

                color = font.getColor();
                bgColor = font.getBackgroundColor();
            }

            int justifiedWidth = mLineView.getViewJustifiedWidth(viewIndex);
            // The extra width justification gives this view. For example, a justified width of 12
            // and a natural width of 10 give 2.
            int wordSpaceAdjust = justifiedWidth - view.getWidth();
            // A new run is forced only if the run already has a word-space value and this view
            // would carry a different one. Runs that have not met a space yet never split for this
            // reason.
            boolean wordSpaceChanged = (view.getChildCount() > 0 || isAdjustableSpace(view))
                    && wordSpaceAdjustSet()
                    && wordSpaceAdjust != mWordSpaceAdjust;

            // handle reversed font
            font = handleReversedFont(font, color);

            UnderlineStyle underlineStyle = view.getUnderlineStyle(mUnderlineThroughTabs);
            // Any change of underline style starts a new run, because endText draws a single style
            // per run.
            boolean underlineChanged = !mCurrentUnderlineStyle.equals(underlineStyle);

            // Breaks the run whenever the painter would need different text parameters: no open
            // run, a tab before or now, a changed font, word spacing or underline style, or a note
            // view, which always gets a run of its own.
            if (
                    mCurrentText == null
                            || mWasPrevTabstop
                            || view.isTabStop()
                            || mFontHandler.getFont() == null
                            || font == null
                            || !mFontHandler.getFont().equals(font)
                            || wordSpaceChanged
                            || underlineChanged

                            // NoteViews bekommen einen eigenen Textcontainer
                            || view instanceof NoteReferenceView
                            || view instanceof NoteReferenceSeparatorView
            ) {
                // start new text element
                // add tabulator char to text
                if (view.isTabStop()) {
                    // The tab is written as a '\t' into the run being closed. addChildView adds no
                    // text for tab views.
                    if (mCurrentText != null) {
                        mCurrentText.append('\t');
                    }
                } // end if

                if (mCurrentText != null) {
                    // Before closing, the underline and strikeout are extended over this view
                    // where shouldUnderline allows, passing true as the colour-changed flag, so
                    // decorations run up to the boundary.
                    if (mLineView.shouldUnderline(view,
                            true,
                            mUnderlineThroughTabs,
                            mPreviousCharsState)) {
                        // extend underline and strikethrough
                        expandUnderlineStrikeoutWidth(view);
                    } // end if

                    endText(true);
                } // end if

                startText(font, view, viewIndex, true);
            } // end if

            // nach mehreren Leerzeichen einen neuen Textblock beginnen
            if (view.isBlank()) {
                // Blanks only increase the counter. The split happens at the next non-blank view.
                mBlankCounter++;
            } else {
                // For example, in "a  b" the two blanks bring the counter to 2, so 'b' ends the
                // run without drawing decorations and starts a new one with the same font.
                if (mBlankCounter > 1) {
                    // finish and restart current text
                    endText(false);
                    startText(font, view, viewIndex, false);
                }
                mBlankCounter = 0;
            }

            // The width is added before the decoration checks, which measure up to the end of the
            // run including this view.
            mCurrentTextWidth += justifiedWidth;
            mCurrentUnderlineStyle = underlineStyle;

            if (
                    mLineView.shouldUnderline(view,
                            mUnderlineColorChanged,
                            mUnderlineThroughTabs,
                            mPreviousCharsState)
                            && view.isUnderlined()) {
                // The width is measured from the underline start to the current run's end, so it
                // covers every view since the underline began, even across blank splits.
                mCurrentUnderlineWidth = mCurrentTextWidth
                        - (mCurrentUnderlineStart - mCurrentX);
                mHaveUnderlined = true;
            } else {
                // While no underline is running, the start moves past this view, so the next
                // underline begins right after it.
                if (!mHaveUnderlined)
                    mCurrentUnderlineStart += justifiedWidth;
                // A visible non-underlined view or a tab ends the running underline, so the start
                // moves again after it.
                if ((justifiedWidth > 0 && !view.isUnderlined())
                        || view.isTabStop()) {
                    mHaveUnderlined = false;
                }
            }

            if (mLineView.shouldUnderline(view,
                    mUnderlineColorChanged,
                    mUnderlineThroughTabs,
                    mPreviousCharsState)
                    && view.isStrikeThrough()) {
                // Works like the underline width, but follows isStrikeThrough and the strikeout
                // start.
                mCurrentStrikeoutWidth = mCurrentTextWidth
                        - (mCurrentStrikeoutStart - mCurrentX);
                mHaveStrikeout = true;
            } else {
                if (!mHaveStrikeout)
                    mCurrentStrikeoutStart += justifiedWidth;
                if ((justifiedWidth > 0 && !view.isStrikeThrough())
                        || view.isTabStop()) {
                    mHaveStrikeout = false;
                }
            }

            if (view.isReversed()) {
                // Reversed widths add up only within this run, and drawReversedBackground fills
                // them from the run's start.
                mCurrentReversedTextWidth += justifiedWidth;
            }

            // Hervorhebung/Highlight
            if (bgColor != null && !bgColor.equals(FontInformation.DEFAULT_BACKGROUND_COLOR)) {
                mCurrentHighlightTextWidth += justifiedWidth;
            }

            if (view.getChildCount() > 0) {
                // Children are added with checkWordSpaceAdjust false, so spaces inside a composite
                // view never raise the run's word spacing.
                for (int i = 0; i < view.getChildCount(); i++) {
                    View childView = view.getChild(i);

                    if (childView.isPhantom()) {
                        continue;
                    }
                    if (childView instanceof GlyphView) {
                        renderLetter = ((GlyphView) childView).getRenderLetter();
                        addChildView(childView, renderLetter, wordSpaceAdjust, false);
                    }
                }
            } else {
                // Leaf views may raise the word spacing if they are adjustable spaces.
                addChildView(view, renderLetter, wordSpaceAdjust, true);
            }

            // dont add words after tab stops
            mWasPrevTabstop = view.isTabStop();
            if (view.isTabStop()) {
                mNextAnchor = tabStopToAnchor(((TabView) view).getTabStop());
            }
        }

        private boolean isAdjustableSpace(View view) {
            // Blank views count as adjustable spaces, as does any non-phantom glyph whose
            // character FOP's CharUtilities treats as an adjustable space.
            if (view.isBlank()) {
                return true;
            } else if (!view.isPhantom() && view instanceof GlyphView) {
                GlyphView glyph = (GlyphView) view;
                Letter renderLetter = glyph.getRenderLetter();
                return CharUtilities.isAdjustableSpace(renderLetter.getCharacter());
            } else {
                return false;
            }
        }

        public void addChildView(View view, Letter renderLetter, int wordSpaceAdjust,
                                 boolean checkWordSpaceAdjust) {
            // Tab views add no text here, because their '\t' is appended when the run closes.
            if (!view.isTabStop()) {
                // Keeps the largest adjustment of any adjustable space in the run, since the
                // painter takes a single word-spacing value per run.
                if (
                        isAdjustableSpace(view)
                                && checkWordSpaceAdjust
                                && wordSpaceAdjust > mWordSpaceAdjust
                )
                    mWordSpaceAdjust = wordSpaceAdjust;
                if (view instanceof GlyphView && ((GlyphView) view).isProtectedBlank()) {
                    // A protected blank is written as this fixed code point rather than a space,
                    // keeping it apart from ordinary blanks.
                    mCurrentText.append('\uf020');
                } else if (view.isBlank()) {
                    mCurrentText.append(' ');
                } else {
                    // append validate character to current text element
                    addLetter(renderLetter);
                    // Once a real letter is appended, later views in the run no longer pass a
                    // colour change to shouldUnderline.
                    mUnderlineColorChanged = false;
                }
            }
        }

        private void expandUnderlineStrikeoutWidth(View view) {
            // Only a running decoration is extended, using the same width formula as addView.
            if (mHaveUnderlined && view.isUnderlined()) {
                mCurrentUnderlineWidth = mCurrentTextWidth
                        - (mCurrentUnderlineStart - mCurrentX);
            }
            if (mHaveStrikeout && view.isStrikeThrough()) {
                mCurrentStrikeoutWidth = mCurrentTextWidth
                        - (mCurrentStrikeoutStart - mCurrentX);
            }
        }

        private boolean wordSpaceAdjustSet() {
            // True when mWordSpaceAdjust holds any value other than the Integer.MIN_VALUE
            // sentinel.
            if (mWordSpaceAdjust > Integer.MIN_VALUE) {
                return true;
            } else {
                return false;
            }
        }

        private void addLetter(Letter renderLetter) {
            char c = renderLetter.getCharacter();

            // append all printable characters to current text element
            if (Constants.isPrintableCharacter(c)) {
                mCurrentText.append(c);
            }
        }

        void finish() throws IFException {
            // finish current text
            if (mCurrentText != null) {
                endText(true);
            }
        }
    }
}
