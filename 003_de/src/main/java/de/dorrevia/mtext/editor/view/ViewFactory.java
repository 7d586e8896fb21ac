package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.Command;
import de.dorrevia.mtext.editor.model.CommandBox;
import de.dorrevia.mtext.editor.model.CommandPlainText;
import de.dorrevia.mtext.editor.model.DelayedVariable;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.HyphenationMark;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.IncludeMark;
import de.dorrevia.mtext.editor.model.InlineImage;
import de.dorrevia.mtext.editor.model.InsertionPointStart;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.LetterCache;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.NamedBookmark;
import de.dorrevia.mtext.editor.model.NoCaseCorrectionMarker;
import de.dorrevia.mtext.editor.model.NoHyphenationMarkerPosition;
import de.dorrevia.mtext.editor.model.NoteInstance;
import de.dorrevia.mtext.editor.model.NoteLabelMarker;
import de.dorrevia.mtext.editor.model.NoteReferenceMarker;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ProtectionMark;
import de.dorrevia.mtext.editor.model.StaticModelMark;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.Variable;
import de.dorrevia.mtext.editor.model.WatermarkInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Creates the view elements used for rendering.
 */
public class ViewFactory {

    /** The protected blank letter. */
    static final char PROTECTED_BLANK_LETTER = '\u00b0';

    /** The visible blank letter. */
    static final char VISIBLE_BLANK_LETTER = '\u00b7';

    /** The alternate protected blank letter. */
    private static final char ALTERNATE_PROTECTED_BLANK_LETTER = ' ';

    /** The hyphenation mark letter. */
    public static final char HYPHENATION_MARK_LETTER = '\u00ad';

    /** The alternate hyphenation mark letter. */
    public static final char ALTERNATE_HYPHENATION_MARK_LETTER = '-';

    /** The paragraph end letter. */
    static final char PARAGRAPH_END_LETTER = '\u00b6';

    /** The colors for MLE_INSERTION_POINT marks. */
    private static final Color[] INSERTION_POINT_COLORS = new Color[] { new Color(0, 96, 0), Color.WHITE };

    /** The colors for inline markers. */
    private static final Color[] INLINE_MARKER_COLORS = new Color[] { Color.NAVY, Color.WHITE };

    /** The known glyphs. */
    private final HashMap mGlyphs = new HashMap();

    /** The known commands. */
    private HashMap mCommands = new HashMap();

    /** The known fonts used for variables. */
    private HashMap<FontData, FontData> mVariableFonts = new HashMap<FontData, FontData>();

    /** The changed letters. */
    private LetterCache mChangedLetters = new LetterCache();

    /** The view factory colors. */
    private final ViewFactoryColors mColors;

    /** true to format page breaks. */
    private boolean mFormatPagebreaks;

    /** The current resource bundle for resolving texts. */
    private ResourceBundle mResources;

    /** If true, render protected blanks as a visible letter. */
    private boolean mShowProtectedBlanks;

    /** If true, render variables as variable names. */
    private boolean mShowVariableNames;

    /** true for handling plain markers in an extra mode. */
    private boolean mHandlePlainMarkers;

    /** true, if the mode is editor mode. */
    private boolean mIsEditorMode = true;

    /**
     * Creates a new ViewFactory.
     * 
     * @param colors
     *            The view factory colors
     * @param formatPagebreaks
     *            true to format page breaks
     * @param locale
     *            the locale for resolving resources
     */
    public ViewFactory(ViewFactoryColors colors, boolean formatPagebreaks, Locale locale) {
        // Defaults: plain markers are not handled specially and editor mode is on.
        this(colors, formatPagebreaks, false, locale, true);
    }

    /**
     * Creates a new ViewFactory.
     * 
     * @param colors
     *            The view factory colors
     * @param formatPagebreaks
     *            true to format page breaks
     * @param locale
     *            the locale for resolving resources
     * @param isEditorMode true, if the mode is editor mode
     */
    public ViewFactory(ViewFactoryColors colors, boolean formatPagebreaks, Locale locale, boolean isEditorMode) {
        this(colors, formatPagebreaks, false, locale, isEditorMode);
    }


    /**
     * Creates a new ViewFactory.
     * 
     * @param colors
     *            The view factory colors
     * @param formatPagebreaks
     *            true to format page breaks
     * @param handlePlainMarkers
     *            the handlePlainMarkers mode
     * @param locale
     *            the locale for resolving resources
     */
    public ViewFactory(ViewFactoryColors colors, boolean formatPagebreaks, boolean handlePlainMarkers, Locale locale) {
        this(colors, formatPagebreaks, handlePlainMarkers, locale, true);
    }


    /**
     * Creates a new ViewFactory.
     * 
     * @param colors
     *            The view factory colors
     * @param formatPagebreaks
     *            true to format page breaks
     * @param handlePlainMarkers
     *            the handlePlainMarkers mode
     * @param locale
     *            the locale for resolving resources
     * @param isEditorMode true, if the mode is editor mode
     */
    public ViewFactory(ViewFactoryColors colors, boolean formatPagebreaks, boolean handlePlainMarkers, Locale locale,
                       boolean isEditorMode) {
        mColors = colors;
        mFormatPagebreaks = formatPagebreaks;
        // The bundle is resolved once, for the locale given here. A missing bundle makes getBundle
        // throw MissingResourceException out of the constructor, whereas a missing key is
        // tolerated later.
        mResources = ResourceBundle.getBundle("de.dorrevia.mtext.editor.view.ViewResources", locale);
        mHandlePlainMarkers = handlePlainMarkers;
        mIsEditorMode = isEditorMode;
    }

    /**
     * Returns the resolved string or the property name, if the bundle cannot be resolved.
     * 
     * @param name
     *            the property name
     * @return the resolved string or the property name, if the bundle cannot be resolved
     */
    String getResourceString(String name) {
        try {
            return mResources.getString(name);
        } catch (MissingResourceException e) {
            // A missing key yields the key itself, so callers always get a non-null text.
            return name;
        }
    }

    /** The colors for glyphs (non-black texts). */
    private final HashMap<Color, Color[]> mNonStandardColors = new HashMap<Color, Color[]>();

    /** The colors for protected texts (blended colors). */
    private final HashMap<Color, Color[]> mProtectedColors = new HashMap<Color, Color[]>();

    /**
     * Gets the colors for the given font, including the inverse colors and the background
     * colors.
     * 
     * @param font
     *            The font to check
     * @return the text color, its inverse, the background color and its inverse
     */
    Color[] getGlyphColors(FontData font) {
        Color[] result = new Color[2];
        final boolean isProtected = font.isProtected();

        if (isProtected) {
            result = font.isReversed() ?
                     getColors().getInversedProtectedTextColors() :
                     getColors().getProtectedTextColor();
            // A null first entry means no protected text colour is configured. Protected text then
            // falls through to the blended colour path below, the same condition
            // isUseBlendedColors tests.
            if (result[0] != null) {
                return appendBgColors(result, font);
            }
        }

        // Only unprotected black text uses the configured standard text colours. Protected black
        // text without a configured protected colour is blended like any other colour.
        if ((!isProtected) && Color.BLACK.equals(font.getColor())) {
            result = font.isReversed() ? getColors().getInversedTextColors() : getColors().getTextColors();
            return appendBgColors(result, font);
        }

        Color color = font.getColor();

        // Pairs are cached per font colour, separately for protected (blended) and plain text, so
        // each colour is blended or inverted once. The reversed flag only matters for the
        // configured colours above.
        if (isProtected) {
            result = mProtectedColors.get(color);
            if (result == null) {
                result = new Color[2];
                Color blend = color.blend();
                result[0] = blend;
                result[1] = blend.invert();
                mProtectedColors.put(color, result);
            }
        } else {
            result = mNonStandardColors.get(color);
            if (result == null) {
                result = new Color[2];
                result[0] = color;
                result[1] = color.invert();
                mNonStandardColors.put(color, result);
            }
        }

        return appendBgColors(result, font);
    }

    /**
     * Appends the background colors to the given colors.
     * 
     * @param colors
     *            The given colors
     * @param font
     *            The font used
     * @return the colors with the background colors added
     */
    private Color[] appendBgColors(Color[] colors, FontData font) {
        // A new four-entry array is built on every call. Cached colour pairs are copied, never
        // handed out, so callers cannot alter the entries in mProtectedColors or
        // mNonStandardColors. The background colour must be non-null because it is inverted here.
        Color[] result = new Color[4];
        result[0] = colors[0];
        result[1] = colors[1];
        result[2] = font.getBackgroundColor();
        result[3] = result[2].invert();
        return result;
    }

    /**
     * gets the Glyph for the given letter.
     * 
     * @param letter
     *            The letter to show
     * @return the Glyph for the given letter
     */
    public GlyphView getGlyphFor(Letter letter) {
        char character = letter.getCharacter();
        switch (character) {
            case '\r': {
                FontData font = letter.getFont();
                return getHardLineBreakMark(letter, font);
            }
            case ' ': {
                FontData font = letter.getFont();
                // A plain blank becomes the visible blank letter only when blanks are shown and
                // the font can draw it. False is passed so the width is not taken from the
                // substitute letter.
                char renderChar = mShowProtectedBlanks ?
                                  (font.canDisplay(ViewFactory.VISIBLE_BLANK_LETTER) ?
                                   ViewFactory.VISIBLE_BLANK_LETTER :
                                   ' ') :
                                  ' ';
                Letter target = mChangedLetters.getLetter(renderChar, font);
                return getGlyphFor(letter, target, false);
            }

            case '\uf020': {
                FontData font = letter.getFont();
                // This character is drawn as the protected blank letter when blanks are shown and
                // the font has it. Otherwise it is drawn as a plain blank, and the width comes
                // from the substitute letter.
                char renderChar = mShowProtectedBlanks ?
                                  (font.canDisplay(ViewFactory.PROTECTED_BLANK_LETTER) ?
                                   ViewFactory.PROTECTED_BLANK_LETTER :
                                   ViewFactory.ALTERNATE_PROTECTED_BLANK_LETTER) :
                                  ViewFactory.ALTERNATE_PROTECTED_BLANK_LETTER;
                Letter target = mChangedLetters.getLetter(renderChar, font);
                return getGlyphFor(letter, target, true);
            }

            default:
                return getGlyphFor(letter, letter, true);
        }
    }

    /**
     * gets the Glyph for the given letter.
     * 
     * @param letter
     *            The letter to show
     * @param renderedLetter
     *            The rendered letter at the model element
     * @param widthFromRenderedLetter
     *            true to automatically get the width from the rendered letter
     * @return the Glyph for the given letter
     */
    private GlyphView getGlyphFor(Letter letter, Letter renderedLetter, boolean widthFromRenderedLetter) {
        // Glyphs are cached per model letter. A cached glyph is reused only while it still renders
        // the same substitute letter, so toggling visible blanks replaces the entry instead of
        // showing a stale glyph. Colours are read only when a glyph is created.
        GlyphView result = (GlyphView) mGlyphs.get(letter);
        if (result != null) {

            if (!result.getRenderLetter().equals(renderedLetter)) {
                result = null;
            }
        }
        if (result == null) {
            FontData font = renderedLetter.getFont();
            Color[] colors = getGlyphColors(font);
            result = new GlyphView(colors, letter, renderedLetter, widthFromRenderedLetter);
            mGlyphs.put(letter, result);
        }
        return result;
    }

    /**
     * Gets a view for the given model element.
     * 
     * @param parent
     *            The view of the parent element
     * @param model
     *            The model for which the glyphs are needed
     * @return the new view
     */
    public FormattedView modelToView(FormattedView parent, Element model) {
        ElementType type = model.getType();
        switch (type.getIdent()) {
            case 1:
                return new DocumentSectionView(parent, (DocumentSection) model);
            case 2:
                return new ParagraphView(parent, (Paragraph) model);
            case 9:
                return new TableView(parent, (Table) model, true);
            case 10:
                return new TableRowView(parent, (TableRow) model);
            case 11:
                return new TableCellView(parent, (TableCell) model);
            case 18:
            case 19:
                return new HeaderInstanceView(parent, (AbstractPageHeaderInstance) model);
            case 29:
                return new NoteInstanceView(parent, (NoteInstance) model);
            case 14:
                return createImageView(parent, model);
            case 20:
                return new WatermarkInstanceView(parent, (WatermarkInstance) model);
            default:
                // Only the element types listed here produce block views. Any other type throws.
                throw new RuntimeException("Unexpected model element " + model.toString());
        }
    }

    /**
     * Called to create the view for an image.
     *
     * @param parent The parent view
     * @param model  The model for the image
     * @return The new view
     */
    protected FormattedView createImageView(FormattedView parent, Element model) {
        return new ImageView(parent, (Image) model);
    }

    /**
     * Generates the rendered views for the given model.
     * 
     * @param model
     *            The model to render
     * @param result
     *            The list to add the rendered views to
     * @param needsBlankAtModelMark
     *            true to add a blank at model start and end marks
     * @param reduceMultipleBlanks
     *            true to render blanks as invisible blanks
     * @param noHyphenationWord the position of the no-hyphenation marker
     * @param resolveNoteNumber true, if the formatted note number value should be resolved
     * @param caseCorrection the optional case correction to apply
     * @return the number of rendered models
     */
    public int modelToAtomicViews(Element model,
                                  List result,
                                  boolean needsBlankAtModelMark,
                                  boolean reduceMultipleBlanks,
                                  NoHyphenationMarkerPosition noHyphenationWord,
                                  boolean resolveNoteNumber,
                                  CaseCorrectionType caseCorrection) {
        ElementType type = model.getType();
        switch (type.getIdent()) {
            case 3:
            case 4: {
                Letter letter = (Letter) model;

                // Case correction runs first, so a blank produced by the correction is also
                // reduced.
                if (caseCorrection != null) {
                    letter = applyCaseCorrection(caseCorrection, letter);
                }

                if (reduceMultipleBlanks && (letter.getCharacter() == ' ')) {
                    // All reduced blanks share one invisible instance.
                    result.add(InvisibleBlankView.INVISIBLE_BLANK_INSTANCE);
                } else {
                    result.add(getGlyphFor(letter));
                }
                return 1;
            }

            case 5: {
                result.add(new ProtectionMarkView(this, (ProtectionMark) model));
                return 1;
            }

            case 17: {
                result.add(new HyphenationMarkView(this, (HyphenationMark) model));
                return 1;
            }

            case 8: {

                int cnt = 1;

                if (model instanceof ModelStartMark) {
                    ModelStartMark modelStart = (ModelStartMark) model;
                    result.add(new ModelStartView(this, modelStart));
                    // The blank follows the start view and is skipped for implicitly inserted
                    // start marks. For an end mark it precedes the end view. cnt counts the extra
                    // view in both cases.
                    if (needsBlankAtModelMark) {
                        if (!modelStart.isImplicitlyInserted()) {
                            result.add(getCharView(' ', modelStart.getFont()));
                            cnt++;
                        }
                    }
                } else if (model instanceof ModelEndMark) {
                    ModelEndMark modelEnd = (ModelEndMark) model;
                    if (needsBlankAtModelMark) {
                        result.add(getCharView(' ', modelEnd.getFont()));
                        cnt++;
                    }
                    final ProtectionMarkView view = new ProtectionMarkView(this, modelEnd);
                    // The end mark keeps a reference to the view created in this pass.
                    modelEnd.setLastView(view);
                    result.add(view);
                } else {
                    result.add(new ProtectionMarkView(this, (ProtectionMark) model));
                }

                return cnt;
            }
            case 7: {
                // plain text markers are shown as inline markers in the extra mode
                if (mHandlePlainMarkers && MTextCommand.PLAINTEXT.equals(((Command) model).getCommand())) {
                    // Command views are cached per model, so repeated formatting reuses the same
                    // view object. dropCaches discards these views.
                    View cv = (View) mCommands.get(model);
                    if (cv == null) {
                        cv = new InlineStartView(this,model,
                                ((CommandPlainText)model).isStart(),INLINE_MARKER_COLORS);
                        mCommands.put(model, cv);
                    }
                    result.add(cv);
                } else if (model.isVisible()) {
                    View cv = (View) mCommands.get(model);
                    if (cv == null) {
                        cv = new CommandView(this, (Command) model);
                        mCommands.put(model, cv);
                    }
                    result.add(cv);
                } else {
                    // Invisible commands share one placeholder view that still counts as one
                    // position.
                    result.add(InvisibleView.INVISIBLE_COMMAND_INSTANCE);
                }

                return 1;
            }

            case 12: {
                CommandBox cmd = (CommandBox) model;
                result.add(new CommandBoxView(cmd));
                return 1;
            }

            case 6: {
                Variable var = (Variable) model;
                // In variable name mode a variable always yields exactly one view, whatever its
                // value.
                if (mShowVariableNames) {
                    result.add(new VariableNameView(this, var, getVariableFont(var.getFont())));
                    return 1;
                }

                // Variables from headers, footers or watermarks keep their own font. All others
                // take the variable colour font when one is configured.
                boolean useOriginalFont = var.isFromHeaderOrFooterOrWatermark();

                Letter[] letters = var.getLetters(noHyphenationWord);
                if (var instanceof DelayedVariable) {

                    FontData changedFont = null;
                    if (useOriginalFont) {
                        changedFont = var.getFont();
                    } else if (letters.length > 0) {
                        // The delayed view takes its font from the first letter, or from the
                        // variable itself when it has no letters yet.
                        changedFont = getVariableFont(letters[0]);
                    } else {
                        changedFont = getVariableFont(var.getFont());
                    }

                    DelayedVariableView delayedVarView = new DelayedVariableView((DelayedVariable) var,
                                                                                 this,
                                                                                 changedFont,
                                                                                 noHyphenationWord,
                                                                                 caseCorrection);
                    result.add(delayedVarView);
                    return 1;
                }

                for (int i = 0; i < letters.length; i++) {
                    Letter l = letters[i];
                    FontData changedFont = useOriginalFont ? l.getFont() : getVariableFont(l);
                    // Each letter is replaced by a cached letter in the changed font, so the
                    // variable's own letters are never modified.
                    l = mChangedLetters.getLetter(l.getCharacter(), changedFont);

                    // Only the first letter is case corrected.
                    if (caseCorrection != null && i == 0) {
                        l = applyCaseCorrection(caseCorrection, l);
                    }

                    if (l.getCharacter() == '\uf022' ||
                        l.getCharacter() == '\uf021') {
                        // These characters become hyphenation marks, shown unless the variable is
                        // hidden for paragraphs.
                        result.add(new HyphenationMarkView(this, l, ! var.isHidden(ElementType.PARAGRAPH)));
                    } else {
                        result.add(getGlyphFor(l));
                    }
                }

                // An empty variable still occupies one position, through the invisible
                // placeholder.
                if (letters.length == 0) {
                    result.add(InvisibleView.INVISIBLE_COMMAND_INSTANCE);
                    return 1;
                } else {
                    return letters.length;
                }
            }

            case 16: {
                result.add(new ProtectionMarkView(this, (IncludeMark) model));
                return 1;
            }

            case 26: {
                result.add(new NamedBookmarkView(this, (NamedBookmark) model));
                return 1;
            }

            case 15: {
                result.add(new MleMarkView(this, model));
                return 1;
            }

            case 22: {
                result.add(new NoCaseCorrectionMarkerView(this, (NoCaseCorrectionMarker) model));
                return 1;
            }

            case 23: {
                result.add(new StaticModelMarkView(this, (StaticModelMark) model));
                return 1;
            }

            case 21: {
                result.add(new InlineStartView(this,model,
                                               model instanceof InsertionPointStart,
                        INSERTION_POINT_COLORS));
                return 1;
            }

            case 28: {
                int counter = 0;

                NoteReferenceMarker noteRef = (NoteReferenceMarker) model;
                List<NoteReferenceMarker.ReferencedNoteItem> listRefNotes = noteRef.getReferencedNotes();

                if (listRefNotes != null) {
                    final int listSize = listRefNotes.size();
                    for (int i = 0; i < listSize; i++) {
                        NoteReferenceView noteReferenceView = new NoteReferenceView(noteRef, i, this, model.getFont(), resolveNoteNumber);
                        result.add(noteReferenceView);
                        counter++;

                        if (i < listSize - 1) {
                            result.add(getNoteReferenceSeparator(',', model.getFont()));
                            counter++;
                        }
                    }
                }

                return counter;
            }

            case 32: {
                NoteLabelMarker noteLabel = (NoteLabelMarker) model;
                NoteLabelView noteLabelView = new NoteLabelView(noteLabel, this, model.getFont());
                result.add(noteLabelView);
                return 1;
            }

            case 27:
            case 31: {

                result.add(InvisibleView.INVISIBLE_COMMAND_INSTANCE);
                return 1;
            }

            case 33: {
                InlineImageView inlineImageView = new InlineImageView((InlineImage) model);
                result.add(inlineImageView);

                return 1;
            }

            default:
                throw new RuntimeException("Unexpected model element " + model.toString());
        }
    }

    /**
     * Applies the case correction to the given letter.
     *
     * @param caseCorrection the correction to apply
     * @param letter the original letter
     * @return the possibly replaced letter
     */
    Letter applyCaseCorrection(CaseCorrectionType caseCorrection, Letter letter) {
        // The original letter instance is returned when the correction leaves the character
        // unchanged.
        char elementChar = caseCorrection.switchCase(letter.getCharacter());
        if (letter.getCharacter() != elementChar) {
            letter = mChangedLetters.getLetter(elementChar, letter.getFont());
        }
        return letter;
    }

    /**
     * Gets the corresponding font for variables.
     * 
     * @param l
     *            The letter
     * @return the corresponding font for variables
     */

    private FontData getVariableFont(Letter l) {
        return getVariableFont(l.getFont());
    }

    /**
     * Gets the corresponding font for variables.
     * 
     * @param font
     *            The given font
     * @return the corresponding font for variables
     */
    private FontData getVariableFont(FontData font) {

        // Without a variable colour the font is returned as is and nothing is cached.
        if (mColors.getVariableColor() == null) {
            return font;
        }

        // Derived fonts are cached per source font, so letters of one font share one derived font.
        // The derived font carries the variable colour.
        FontData changedFont = mVariableFonts.get(font);
        if (changedFont == null) {
            changedFont = font.getModified(null,
                                           null,
                                           null,
                                           -1.0,
                                           -1,
                                           -1,
                                           mColors.getVariableColor(),
                                           null,
                                           0,
                                           0,
                                           null,
                                           null);
            mVariableFonts.put(font, changedFont);
        }
        return changedFont;
    }

    /**
     * gets the view for the given character and font.
     * 
     * @param c
     *            The character to use
     * @param font
     *            The font to use
     * @return the view for the given character and font
     */
    GlyphView getCharView(char c, FontData font) {
        return getGlyphFor(mChangedLetters.getLetter(c, font));
    }

    /**
     * Gets the hyphenation mark for the given letter.
     * 
     * @param lastChar
     *            The letter of the model
     * @return the hyphenation mark
     */
    View getHyphenationMark(Letter lastChar) {
        FontData f = lastChar.getFont();
        char c = getHyphenationChar(f);
        // The mark uses the font of the last letter, so it matches the text it follows.
        return getGlyphFor(mChangedLetters.getLetter(c, lastChar.getFont()));
    }

    /**
     * Gets the hyphenation mark for the given letter.
     * 
     * @param f
     *            The font to use
     * @return the hyphenation mark
     */
    View getHyphenationMark(FontData f) {
        return getGlyphFor(mChangedLetters.getLetter(getHyphenationChar(f), f));
    }

    /**
     * Gets the visible hyphenation character for the given font.
     * 
     * @param f
     *            The font to show
     * @return the visible hyphenation character for the given font
     */
    char getHyphenationChar(FontData f) {
        // Falls back to '-' when the font cannot display the hyphenation mark letter.
        return f.canDisplay(HYPHENATION_MARK_LETTER) ? HYPHENATION_MARK_LETTER : ALTERNATE_HYPHENATION_MARK_LETTER;
    }

    /**
     * Gets the non-printable paragraph end character for the given font.
     * 
     * @param font
     *            The font to show
     * @return the non-printable paragraph end character for the given font
     */
    View getParagraphEndMark(FontData font) {
        return getGlyphFor(mChangedLetters.getLetter(PARAGRAPH_END_LETTER, font));
    }

    /**
     * Gets the hard line break mark for the given font.
     * 
     * @param letter
     *            Letter The letter in the model representing the hard line break
     * @param font
     *            FontData The font to use
     * @return the view for the given character and font
     */
    GlyphView getHardLineBreakMark(Letter letter, FontData font) {
        // When the font has this glyph, the hard break is a cached glyph. It shows the glyph only
        // in show-blanks mode and otherwise renders the break character itself.
        if (font.canDisplay('\u21B5')) {
            if (mShowProtectedBlanks) {
                return getGlyphFor(letter, mChangedLetters.getLetter('\u21B5', font), true);
            } else {
                return getGlyphFor(letter, mChangedLetters.getLetter('\r', font), true);
            }
        }

        // Fallback: a new uncached view per call that renders a blank, visible only when blanks
        // are shown.
        Color[] colors = getGlyphColors(font);
        HardLineBreakView result = new HardLineBreakView(colors, letter, mChangedLetters.getLetter(' ', font));
        result.setVisible(mShowProtectedBlanks);
        return result;
    }

    /**
     * Gets the color used for painting.
     * 
     * @return the color used for painting
     */
    ViewFactoryColors getColors() {
        return mColors;
    }

    /**
     * Sets new view factory colors.
     * 
     * @param colors
     *            The new view factory colors
     * 
     */
    void setColors(ViewFactoryColors colors) {
        // The final colours object is updated in place. Glyphs are dropped because each glyph
        // keeps the colours it was created with.
        mColors.setColors(colors);
        mGlyphs.clear();
        mVariableFonts.clear();
    }

    /**
     * Returns true to format page breaks.
     * 
     * @return true to format page breaks
     */
    boolean isFormatPagebreaks() {
        return mFormatPagebreaks;
    }

    /**
     * Sets the mode format page breaks.
     * 
     * @param formatPagebreaks
     *            true, if page breaks should be formatted
     * 
     */
    void setFormatPagebreaks(boolean formatPagebreaks) {
        mFormatPagebreaks = formatPagebreaks;
    }

    /**
     * creates a view for an automatically inserted tab character.
     * 
     * @param x
     *            The current x-position
     * @param l
     *            The prototype letter
     * @return the new view
     */
    AutomaticTabView newAutomaticTabView(int x, Letter l) {
        FontData font = l.getFont();
        Color[] colors = getGlyphColors(font);
        return new AutomaticTabView(x, colors, l, l);
    }

    /**
     * Creates a view for a tab character.
     * 
     * @param tab
     *            The physical tab stop
     * @param l
     *            The prototype letter
     * @return the new view
     */
    TabView newTabView(TabStop tab, Letter l) {
        FontData font = l.getFont();
        Color[] colors = getGlyphColors(font);
        return new TabView(tab, colors, l, l);
    }

    /**
     * Creates a view for a box element.
     * 
     * @param box
     *            The model of the box
     * @return the new view
     */
    CommandBoxView newBoxView(CommandBox box) {
        return new CommandBoxView(box);
    }

    /**
     * If true, render protected blanks as a visible letter.
     * 
     * @return If true, render protected blanks as a visible letter
     */
    boolean isShowProtectedBlanks() {
        return mShowProtectedBlanks;
    }

    /**
     * Sets to render protected blanks as a visible letter.
     * 
     * @param showProtectedBlanks
     *            true, to render protected blanks as a visible letter
     * 
     */
    void setShowProtectedBlanks(boolean showProtectedBlanks) {
        mShowProtectedBlanks = showProtectedBlanks;
    }

    /**
     * If true, render variables as variable names.
     * 
     * @return If true, render variables as variable names
     */
    boolean isShowVariableNames() {
        return mShowVariableNames;
    }

    /**
     * Sets to render variables as variable names.
     * 
     * @param showVariableNames
     *            If true, render variables as variable names
     * 
     */
    void setShowVariableNames(boolean showVariableNames) {
        mShowVariableNames = showVariableNames;
    }

    /**
     * Drops all internal caches.
     */
    public void dropCaches() {
        // These caches are replaced rather than cleared, so views built before this call keep
        // their old letters and fonts.
        mChangedLetters = new LetterCache();
        mCommands = new HashMap();
        mVariableFonts = new HashMap();
    }

    /**
     * Returns the handlePlainMarkers flag.
     * 
     * @return the handlePlainMarkers flag
     */
    public boolean isHandlePlainMarkers() {
        return mHandlePlainMarkers;
    }

    /**
     * Sets the handlePlainMarkers flag.
     * 
     * @param handlePlainMarkers
     *            the new flag
     * 
     */
    public void setHandlePlainMarkers(boolean handlePlainMarkers) {
        mHandlePlainMarkers = handlePlainMarkers;
    }

    /**
     * Checks, if blended colors are used for protected texts.
     */
    public boolean isUseBlendedColors() {
        // True exactly when no protected text colour is configured, the case in which
        // getGlyphColors blends colours.
        if (getColors().getProtectedTextColor()[0] == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method is executed when the formatting process terminates. Allows to cleanup internal
     * structures.
     */
    public void formattingEnd() {}

    /**
     * Builds a new separator view on every call. Separators are not cached like glyphs.
     */
    GlyphView getNoteReferenceSeparator(char c, FontData font) {
        Color[] colors = getGlyphColors(font);
        Letter letter = mChangedLetters.getLetter(c, font);
        NoteReferenceSeparatorView result = new NoteReferenceSeparatorView(colors, letter, letter);
        return result;
    }

    public boolean isEditorMode() {
        return mIsEditorMode;
    }

}
