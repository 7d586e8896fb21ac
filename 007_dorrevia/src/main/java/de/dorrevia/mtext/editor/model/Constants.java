package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.render.ComposedGlyphHelper;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

/**
 * Constants and unit conversions for the editor model. Internal layout values are twips of 1/72000
 * inch, which is 1000 per point. Mgraf has 2540 units per inch, so 1 mgraf is 0.01 mm. Several
 * public defaults are computed by conversion methods during class initialization. Where one
 * default reads another that is not a compile-time constant, declaration order matters.
 * DEFAULT_PAGE_HEIGHT = mtextToTwipsY(58) = 58 * 12000 = 696000 only because
 * DEFAULT_LINE_SPACING_TWIPS is declared above it. Declared below, it would still be 0 at that
 * point.
 */
public class Constants {
    /**
     * Precision factor that can be used for high precision calculations in twips.
     */
    final static double TWIPS_PRECISION_DOUBLE = 50.0;

    /**
     * (international) Inch defined as 2540 Mgraf
     */
    private final static double INCH_TO_MGRAF = 2540.0;

    /**
     * 2540 / 100 = 25.4 mm per inch.
     */
    private final static double INCH_TO_MM = INCH_TO_MGRAF / 100.0;

    /**
     * 2540 / 1000 = 2.54 cm per inch.
     */
    private final static double INCH_TO_CM = INCH_TO_MGRAF / 1000.0;

    /**
     * Maximal size of a paragraph. This constant is used to prevent effects by forgotten
     * paragraph end characters, for example if a whole text is without any ENTER key (e.g.
     * the Beginner's text definition).
     */
    final static int MAXIMAL_PARAGRAPH_SIZE = 80000;

    /**
     * (international) Inch defined as 72000 twips (1000 twips per point)
     */
    private final static double INCH_TO_TWIPS = 72.0 * 1000.0;

    /**
     * The unit used internally for all layout positions, sizes and the volume of protocol
     * files. This is 1/EDITOR_UNIT in one inch, the &quot;typographical point&quot; is
     * 1000 of them.
     */
    public final static String EDITOR_UNIT = Double.toString((1d / INCH_TO_TWIPS));

    /**
     * (international) Inch defined as 72 points
     */
    private final static double INCH_TO_POINT = 72.0;

    /**
     * 2540 / 10 = 254 tenths of a millimetre per inch. Used by tmmToTwips, twipsToTmm and
     * twipsToUnit.
     */
    private final static double INCH_TO_AFP_TENTHS_MM = INCH_TO_MGRAF / 10.0;

    /**
     * JEDI Protocol prefix for DPY command.
     */
    static final String DPY_PARAMETER_PREFIX = "$dpy=";

    /**
     * Constant for the default line separator character(s) used in the editor.
     */
    private static final String DEFAULT_LINE_SEPARATOR = "\n";

    /**
     * System property read by getSystemLineSeparator.
     */
    private static final String SYSTEM_LINE_SEPARATOR_PROPERTY = "line.separator";

    private static final String UNIX_FIXED_FONT_NAME = "courier";

    private static final String WINDOWS_FIXED_FONT_NAME = "Courier New";

    /**
     * Read once in the static initializer to choose the fixed pitch font name.
     */
    static final String OS_NAME_PROPERTY = "os.name"; //$NON-NLS-1$

    /**
     * Special value of target formats codepage render configuration to enforce a
     * codepage detection for the current document.
     */
    public static final String TARGET_FORMAT_CODE_PAGE_VALUE_AUTO = "auto";

    /**
     * Meta data property path for the currently selected variable (901..0), belonging to
     * the currently referenced document (see document.Root.Variable Length).
     */
    public final static String VARIABLE_90_PROPERTY = "*90";

    /**
     * Meta data property which is set from the application and contains the current user's
     * selected printer.
     */
    public final static String VARIABLE_SELECTED_PRINTER_PROPERTY = "*MT-SELECTED-PRINTER";

    public final static String MODELS_INSERTED_PROPERTY = "Metadata.Editor.Models.Inserted";
    public final static String MODELS_DELETED_PROPERTY = "Metadata.Editor.Models.Deleted";
    public final static String MODELS_RESOLVED_PROPERTY = "Metadata.Editor.Models.Resolved";
    public final static String FREETEXT_MODIFIED_PROPERTY = "Metadata.Editor.Freetext.Modified";

    public final static String ASSIGNEE_PROPERTY = "Metadata.Assignee";
    public final static String GROUP_ASSIGNEE_PROPERTY = "Metadata.GroupAssignee";
    
    /**
     * Built from the MetadataNode name constant, so the path follows that name.
     */
    public final static String DOCUMENT_LANGUAGE_PROPERTY = "Metadata." + MetadataNode.METADATA_DOCUMENT_LANGUAGE_NAME;
    public final static String VALIDATION_STATE_PROPERTY = "Metadata." + MetadataNode.METADATA_VALIDATION_STATE_NAME;
    /**
     * Special metadata attribute containing the name of the current workflow state
     */
    public final static String WORKFLOW_STATE_PROPERTY = "Metadata.State";

    /**
     * Global name of the fixed pitch font.
     */
    public final static String DEFAULT_FIXED_FONT_NAME = "COURIER";

    /**
     * Holder of static members only; never instantiated.
     */
    private Constants() {
    }

    /**
     * The default page width if no width information is contained in the original mtext
     * document.
     */
    public final static int DEFAULT_PAGE_WIDTH = inchToTwipsI(8.267);

    /**
     * The default interline spacing used when no interline spacing information is
     * contained in the original mtext document.
     */
    public final static int DEFAULT_LINE_SPACING_TWIPS = inchToTwipsI(1.0 / 6.0);

    /**
     * The space in TWIPS that is added before a rendered table.
     */
    public final static int DEFAULT_TABLE_SPACE_BEFORE = inchToTwipsI(1.0 / 12.0);

    /**
     * The space in TWIPS that is added after a rendered table.
     */
    public final static int DEFAULT_TABLE_SPACE_AFTER = inchToTwipsI(1.0 / 12.0);

    /**
     * The default page height if no height information is contained in the original mtext
     * document.
     */
    public final static int DEFAULT_PAGE_HEIGHT = mtextToTwipsY(58);

    /**
     * The default physical page height (height of paper) if no height information is
     * contained in the original mtext document.
     */
    public final static int DEFAULT_PHYSICAL_PAGE_HEIGHT = inchToTwipsI(11.695);

    /**
     * Standard predefined page size definition for the default page size.
     */
    public final static PageSize DEFAULT_PAGE_SIZE = new PageSize("A4",
            DEFAULT_PAGE_WIDTH, DEFAULT_PHYSICAL_PAGE_HEIGHT);

    /**
     * A default bottom page margin may be necessary, if no page size and no mtext text
     * layout spec are found (which can be the case e.g. if just a line is explicitly
     * copied into a new document).
     */
    public final static int DEFAULT_BOTTOM_PAGE_MARGIN = (DEFAULT_PHYSICAL_PAGE_HEIGHT
            - DEFAULT_PAGE_HEIGHT);

    /**
     * Default bottom page margin rate, if bottom page margin is unknown.
     */
    public final static double DEFAULT_BOTTOM_PAGE_MARGIN_RATE = (double) DEFAULT_BOTTOM_PAGE_MARGIN
            / DEFAULT_PHYSICAL_PAGE_HEIGHT;

    /**
     * Default tab width (25 mm)
     */
    public final static int DEFAULT_TAB_WIDTH = mgrafToTwips(2500);

    /**
     * Default horizontal table cell inset (1/10 inch)
     */
    public final static int DEFAULT_TABLE_INSET_HORIZONTAL = inchToTwipsI(0.1);

    /**
     * Default vertical table cell inset (1/20 inch)
     */
    public final static int DEFAULT_TABLE_INSET_VERTICAL = inchToTwipsI(1.0 / 20.0);

    /**
     * Stream parts are horizontally aligned on portrait paper size, it a dpy command is
     * found which is aligned.
     */
    static final int DEFAULT_STREAM_ALIGNMENT_WIDTH = 70;

    /**
     * Standard indent step if automatic indent calculation for JEDI lists is necessary
     * (with &quot;WRAP&quot;).
     */
    public final static int MTEXT_INDENT_STEP = inchToTwipsI(1.0 / 10.0);

    // =============================================================================
    // REPRESENTATION OF INTERNAL CONTROL CHARACTERS
    // =============================================================================
    /**
     * The document separator character serves as a first character of all mtext
     * documents. It is a non-printable character. Note that the root node must not
     * necessarily have this character as it first character.
     */
    public final static char DOCUMENT_CHAR = '\000';

    /**
     * The section break character. It indicates the beginning of a new text section which
     * is normally displayed on a new page. If it occurs other than at the beginning, it
     * should result in an empty page (a warning may be generated instead). using at the
     * beginning simply starts the new section already at the top of the actual page (side
     * effect: PDF outline titles are placed at the end of the document).
     */
    public final static char SECTION_BREAK_CHAR = '\f';

    /**
     * A paragraph break character. It indicates the explicit end of logical text line.
     * Without this character, jedi pretends text to be one immediate sequence.
     */
    public final static char PARAGRAPH_BREAK_CHAR = '\n';

    /**
     * The line break character. All text lines must end with either a paragraph end
     * character or this line end character. The characteristic of this character is that
     * it must be immediately preceded by a blank. Otherwise it is interpreted as
     * paragraph delimiter.
     */
    public final static char LINE_BREAK_CHAR = '\r';

    /**
     * A line break character inside a paragraph.
     */
    public final static char NEW_LINE_CHAR = PARAGRAPH_BREAK_CHAR;

    /**
     * A marker for a hard line break displayed in a block of text (not FreeText).
     */
    public final static char HARD_LINE_BREAK_LETTER = 0x21B5;

    /**
     * A page break character is used only in print mode and is then not required. It is
     * required in display mode to support a display font with lines properly aligning in
     * columns. Thus the name is not 100% correct.
     */
    public final static char PAGE_BREAK_CHAR = '\u00a4';

    /**
     * The protected blank character represents explicitly set blanks which are not
     * removed by trim. Effects on view are the same as with the blank character.
     */
    public final static char PROTECTED_BLANK_CHAR = 0xF020;

    /**
     * The hyphenation character is declaring a valid hyphenation position in a word. Such
     * a position is potentially removed when the word is replaced by variable
     * substitution.
     */
    public final static char HYPHENATION_HINT_CHAR = 0xF021;

    /**
     * The hyphenation forbid character is declaring a position in a word that must never
     * be classified as valid hyphenation position. Hyphenation positions only occurring
     * when using placeholder models are marked by this character instead with a
     * hyphenation hint character.
     */
    public final static char HYPHENATION_FORBID_CHAR = 0xF022;

    /**
     * A character marking the start of a paragraph. This character is not layouted. It is
     * required to properly determine first position of all succeeding characters.
     */
    public final static char PARAGRAPH_START_CHAR = 0xF023;

    /**
     * Conditional line break character - indicating a position where a current hard line
     * break could be suppressed if the paragraph has not already exceeded the maximum
     * length for a paragraph.
     * <p>
     * This character has no visual representation and does not pass any width
     * information.
     * <p>
     * Some of this kind of conditional preference can be arranged in a tree structure
     * with informations about more important and less important decisions. These sets must
     * properly be bracketed by an opening or closing conditional line break character.
     */
    public final static char CONDITIONAL_LINE_BREAK = 0xF024;

    /**
     * A character marking a position above the top line of a text block. This character is
     * not layouted but indicates the position from where total paragraph heights are
     * calculated for optimum page breaks.
     */
    public final static char TOPLINE_DISTANCE_CHAR = 0xF025;

    /**
     * A character indicating that the character just behind this break character must not
     * be also used inside of a word hyphenation marking in upper/lower case.
     */
    public final static char NO_CASE_CORRECTION_CHAR = 0xF026;

    /**
     * A special marker character indicating that a square model is inserted at this
     * position. Therefore this character is only used for internal hierarchical text
     * storage purposes. Total text representations should never see this character.
     */
    public final static char INNER_STATIC_MODEL_CHAR = 0xF027;

    /**
     * A special marker character indicating that a square model is inserted at this
     * position. Therefore this character is only used for internal hierarchical text
     * storage purposes. Total text representations should never see this character.
     */
    public final static char NAMED_BOOKMARK_MODEL_CHAR = 0xF028;

    /**
     * A special marker character for a bracketed structure that is "placed" at the
     * position where a note reference will be shown. The reference number is created in
     * the context of the current structury. This character is never represented in a
     * displayable text.
     */
    public final static char NOTE_REFERENCE_CHAR = 0xF029;

    /**
     * A special marker character for a inner hyperlink structure.
     */
    public final static char HYPERLINK_CHAR = 0xF030;

    /**
     * A special marker character for a character position where an embedded graphic is
     * placed.
     */
    public final static char INLINE_IMAGE_CHAR = 0xF031;

    /**
     * The leading character of the mtext variable names above, such as "*90" and
     * "*MT-SELECTED-PRINTER".
     */
    public final static char MTEXT_VARIABLE_PREFIX_CHAR = '*';

    /**
     * A private character used to mark a single tab character.
     */
    public static final char TAB_CHAR = '\t';

    /***************************************************************************************************************************************************************************************************************************************************************
     * The table character used internally to indicate the start of a table line.
     */
    public final static char TABLE_CHAR = 0xe800;
    
    /**
     * The table row character used internally to indicate the end of a table line.
     */
    public final static char TABLE_ROW_CHAR = 0xe801;
    
    /**
     * The table cell character used internally to indicate the end of a table cell.  
     */
    public final static char TABLE_CELL_CHAR = 0xe802;
    
    /**
     * Default width of a character in Twips in default (proportional) font.
     */
    public final static int DEFAULT_CHAR_WIDTH_TWIPS = inchToTwipsI(0.1);

    /**
     * Factor used to convert a line spacing value given in mtext units to twips.
     */
    public final static double LINESPACING_TO_TWIPS = 120.0;

    /**
     * Maximal length of a variable name.
     */
    public final static int MAX_VARIABLE_LENGTH = 50;

    /**
     * Jedi character: end of strike-out formatting.
     */
    public final static String FA_STRIKEOUT_END = "<D>";

    /**
     * Jedi character: begin of strike-out formatting.
     */
    public final static String FA_STRIKEOUT_START = "<C>";

    /**
     * Jedi character end of bookmark.
     */
    public final static String FA_BOOKMARK_END = "<L>";

    /**
     * Jedi character: begin of bookmark.
     */
    public final static String FA_BOOKMARK_START = "<I>";

    /**
     * Forbid line break till next <Q>
     */
    public final static String FA_DISABLE_LINEBREAKS_START = "<P>";

    /**
     * Allow line break (see <P>)
     */
    public final static String FA_DISABLE_LINEBREAKS_END = "<Q>";

    /**
     * Jedi character: start of superscript.
     */
    public final static String FA_SUPERSCRIPT = "<H>";

    /**
     * Jedi character: start of subscript.
     */
    public final static String FA_SUBSCRIPT = "<T>";

    /**
     * Jedi character: end of reverse formatting.
     */
    public final static String FA_REVERSED_END = "<S>";

    /**
     * Jedi character: begin of reverse formatting.
     */
    public final static String FA_REVERSED_START = "<R>";

    /**
     * Jedi character: end of underline formatting.
     */
    public final static String FA_UNDERLINED_END = "<G>";

    /**
     * Jedi character: begin of underline formatting.
     */
    public final static String FA_UNDERLINED_START = "<U>";

    /**
     * Jedi character: end of italic formatting.
     */
    public final static String FA_ITALIC_END = "<J>";

    /**
     * Jedi character: begin of italic formatting.
     */
    public final static String FA_ITALIC_START = "<K>";

    /**
     * Jedi character: end of bold formatting.
     */
    public final static String FA_BOLD_END = "<N>";

    /**
     * Jedi character: begin of bold formatting.
     */
    public final static String FA_BOLD_START = "<F>";

    /**
     * Start concealed text
     */
    public final static String FA_HIDDEN_START = "<X>";

    /**
     * Stop concealed text
     */
    public final static String FA_HIDDEN_END = "<Y>";

    // =============================================================================
    // Tag names
    // =============================================================================

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected command tag.
     */
    final static String COMMAND_TAG_NAME = "c";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected document tag.
     */
    final static String DOCUMENT_TAG_NAME = "d";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected model mark tag.
     */
    final static String MODEL_MARK_TAG_NAME = "m";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected model end mark tag.
     */
    final static String MODEL_END_MARK_TAG_NAME = "me";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected paragraph tag.
     */
    final static String PARAGRAPH_TAG_NAME = "p";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protection mark tag.
     */
    final static String PROTECTION_MARK_TAG_NAME = "prot";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected section tag.
     */
    final static String SECTION_TAG_NAME = "s";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected variable tag.
     */
    final static String VARIABLE_TAG_NAME = "v";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected field tag.
     */
    final static String FIELD_TAG_NAME = "f";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected table tag.
     */
    final static String TABLE_TAG_NAME = "t";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected table cell tag.
     */
    final static String TABLE_CELL_TAG_NAME = "tc";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected table row tag.
     */
    final static String TABLE_ROW_TAG_NAME = "tr";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected start-protection mark tag.
     */
    final static String PROTECTION_START_TAG_NAME = "pstart";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected end-protection mark tag.
     */
    final static String PROTECTION_END_TAG_NAME = "pend";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected include mark tag.
     */
    final static String INCLUDE_MARK_TAG_NAME = "i";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected document tag attribute.
     */
    final static String NAME_ATTRIBUTE = "name";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected hyphenation hint tag.
     */
    final static String HYPHENATION_HINT_TAG_NAME = "hh";

    /***************************************************************************************************************************************************************************************************************************************************************
     * Name of the protected hyphenation forbid tag.
     */
    final static String HYPHENATION_FORBID_TAG_NAME = "hf";

    // =============================================================================
    // MTEXT constants
    // =============================================================================
    /**
     * MTEXT JEDI command for information about the activity which created this MTEXT. Best
     * would be to have the activity name following the prefix
     * {&quot;Activity-Name=&quot;) of the parameter string.
     */
    final static String MTEXT_JEDI_INFO = ".DSC GUI JEdInf: ";

    /**
     * MTEXT JEDI command to switch to text frame model.
     */
    final static String MTEXT_DSC_WRAP_ON = ".DSC GUI WRAP";

    /**
     * MTEXT comment introducing informations about the mtext libraries used for this
     * document.
     */
    final static String MTEXT_DSC_LIB = ".DSC LIB";

    /**
     * MTEXT JEDI table tag.
     */
    final static String MTEXT_JEDI_TABLE_TAG = "T";

    /**
     * MTEXT JEDI row tag.
     */
    final static String MTEXT_JEDI_ROW_TAG = "TR";

    /**
     * MTEXT JEDI table cell tag.
     */
    final static String MTEXT_JEDI_CELL_TAG = "TD";

    /**
     * MTEXT JEDI table extra tag.
     */
    final static String MTEXT_JEDI_TABLE_EXTRA_TAG = "TX";

    /**
     * MTEXT JEDI command for table exception handling. This command is used to build table
     * rows keeping together. If this command is missing, the keep-together exception
     * (INNER_PAGE_START = KEEP TOGETHER) should always been included in the &lt;TX&gt;
     * table extra command when generating mtext documents.
     */
    final static String MTEXT_JEDI_PARSPC_BEFORE = ".SPC BEFORE";

    /**
     * MTEXT command to switch to text frame model.
     */
    final static String PRINT7_MODEL_INFO = ".FRM ";

    // Model and note start marker with parameter
    final static String PRINT7_MODEL_START_PARAM = "$$$BEG$$$";

    // Model and note start marker with parameter
    final static String PRINT7_MODEL_START_FULL = PRINT7_MODEL_INFO
            + PRINT7_MODEL_START_PARAM;

    // Model and note end marker with parameter
    final static String PRINT7_MODEL_END_PARAM = "$$$END$$$";

    // Model and note end marker with parameter
    final static String PRINT7_MODEL_END_FULL = PRINT7_MODEL_INFO + PRINT7_MODEL_END_PARAM;

    // Begin of variable name definition with parameter
    final static String PRINT7_INTERNAL_START_PARAM = "$$$INT$$$";

    // Begin of variable name definition with parameter
    final static String PRINT7_INTERNAL_START_FULL = PRINT7_MODEL_INFO
            + PRINT7_INTERNAL_START_PARAM;

    // Begin of variable variable assignment
    final static String PRINT7_INTERNAL_VARIABLE_PARAM = "$$$ATT$$$";

    // Begin of variable variable assignment
    final static String PRINT7_INTERNAL_VARIABLE_FULL = PRINT7_MODEL_INFO
            + PRINT7_INTERNAL_VARIABLE_PARAM;

    // End of variable name definition with parameter
    final static String PRINT7_INTERNAL_END_PARAM = "$$$OUT$$$";

    // End of variable name definition with parameter
    final static String PRINT7_INTERNAL_END_FULL = PRINT7_MODEL_INFO
            + PRINT7_INTERNAL_END_PARAM;

    // Directive, that no GETs are executed in subsequent text itnerpretation.
    final static String PRINT7_NOGET_PARAM = "$$$.NGT";

    // Directive, that no GETs are executed in subsequent text itnerpretation.
    final static String PRINT7_NOGET_FULL = PRINT7_MODEL_INFO + PRINT7_NOGET_PARAM;

    /**
     * MTEXT command to switch to text frame model.
     */
    final static String MTEXT_JEDI_MODEL_START_TAG = "ModelStart";

    /**
     * MTEXT command to switch to text frame model.
     */
    final static String MTEXT_JEDI_MODEL_START = MTEXT_JEDI_INFO + MTEXT_JEDI_MODEL_START_TAG;

    /**
     * MTEXT command to end text frame model or page number model.
     */
    final static String MTEXT_JEDI_MODEL_END_TAG = "ModelEnd";

    /**
     * MTEXT command to end text frame model or page number model.
     */
    final static String MTEXT_JEDI_MODEL_END = MTEXT_JEDI_INFO + MTEXT_JEDI_MODEL_END_TAG;

    /**
     * MTEXT command to start Memo Editor text part.
     */
    public final static String MTEXT_JEDI_MLE_START = MTEXT_JEDI_INFO + "Mle Start";

    /**
     * MTEXT command to end Memo Editor text part.
     */
    public final static String MTEXT_JEDI_MLE_END = MTEXT_JEDI_INFO + "Mle End";

    /**
     * Start of the edited portion of the text - meaning both, the text of the model and
     * text mixed with it.
     */
    public final static String EDITED_FRAME_MARKER = ".DSC ==== Text Frame Contents ==="; //$NON-NLS-1$

    /**
     * Mtext standard representation for a protected blank.
     */
    public final static char MTEXT_PROTECTED_BLANK_CHAR = '^';

    /**
     * Mtext standard representation for a hyphenation mark.
     */
    public final static char MTEXT_HYPHENATION_MARK_CHAR = '_';

    /**
     * Alternative mtext standard representation for a hyphenation mark.
     */
    public final static char MTEXT_HYP_CHAR = '_';

    /**
     * Mtext standard representation for a tab.
     */
    public final static char MTEXT_TAB_CHAR = ';';

    /**
     * Model that has the meaning of a bullet to be expanded.
     */
    final static String MTEXT_BULLET_MODEL = "#MT-BULLET";

    /**
     * Model that has the meaning of a graphical bullet to be expanded.
     */
    final static String MTEXT_GRAPHICS_BULLET_MODEL = "#MT-BULLET-GRF";

    /**
     * Minimal spaces separating a bullet character from the text of a bulleted paragraph.
     */
    public final static int MIN_BULLET_TO_TEXT_SPACE = 3;

    /**
     * Model expanded to signature text only, if actually used.
     */
    public final static String MTEXT_SIGNATURE_MODEL = "#SGN";

    /***************************************************************************************************************************************************************************************************************************************************************
     * The default line width (25 mgraf) in twips.
     */
    public final static int DEFAULT_BOX_LINE_WIDTH_TWIPS = mgrafToTwips(25);

    /**
     * Special locale that disables spellcheck (hyphenation is dictionary-based).
     */
    public final static Locale NO_HYPHENATION_LOCALE = new Locale("off");

    /**
     * Text form of NO_HYPHENATION_LOCALE. localeToLanguage and languageToLocale map between the
     * two.
     */
    final static String NO_HYPHENATION_LANGUAGE = "OFF";

    /**
     * Special locale that enables spellcheck with default language built from application
     * requirements: if special application requirement is not set, this is the user
     * environment which always must be set.
     */
    public final static Locale DEFAULT_HYPHENATION_LOCALE = new Locale("on");

    /**
     * Text form of DEFAULT_HYPHENATION_LOCALE, mapped the same way as the "OFF" pair.
     */
    final static String DEFAULT_HYPHENATION_LANGUAGE = "ON";

    /**
     * The default name of the spool destination (e.g. when printing using standard
     * settings).
     */
    public final static String DEFAULT_PRINT_DESTINATION_NAME = "OMS";

    /**
     * Minimal bullet level.
     */
    public final static int MIN_BULLET_LEVEL = 1;

    /**
     * Maximal bullet level.
     */
    public final static int MAX_BULLET_LEVEL = 6;

    /**
     * Sentence separators are separation characters that are always followed by a blank.
     * A following blank is required since this character is also used in domain
     * specifications of e-mail addresses.
     */
    final static String SENTENCE_SEPARATORS = ".?!";

    /**
     * Returns <code>true</code>, if the given locale is a fake locale for a node with no
     * dictionary spellcheck.
     * 
     * @return <code>true</code>, if the given locale is a fake locale for a node with no
     *         dictionary spellcheck
     */
    public static boolean isFakeLocale(Locale locale) {
        // null counts as a fake locale. So do the two pseudo locales built from "off" and "on".
        return locale == null || NO_HYPHENATION_LOCALE.equals(locale)
                || DEFAULT_HYPHENATION_LOCALE.equals(locale);
    }

    /**
     * Current language
     */
    public static String localeToLanguage(Locale locale) {
        // The pseudo locales are answered here and never reach UserLanguage. A null locale matches
        // neither and is handed on unchanged.
        if (NO_HYPHENATION_LOCALE.equals(locale)) {
            return NO_HYPHENATION_LANGUAGE;
        } else if (DEFAULT_HYPHENATION_LOCALE.equals(locale)) {
            return DEFAULT_HYPHENATION_LANGUAGE;
        }
        return UserLanguage.getLanguageShortName(locale);
    }

    /**
     * Inverse of localeToLanguage. It returns the same pseudo locale instances for "ON" and "OFF".
     * Matching is case-sensitive, so "on" goes to UserLanguage.
     */
    public static Locale languageToLocale(String language) {
        if (DEFAULT_HYPHENATION_LANGUAGE.equals(language))
            return DEFAULT_HYPHENATION_LOCALE;
        else if (NO_HYPHENATION_LANGUAGE.equals(language))
            return NO_HYPHENATION_LOCALE;
        else
            return UserLanguage.getLanguageLocale(language);
    }

    /**
     * null stays null. The Paragraph.EXPLICIT_NULL marker and Integer.MAX_VALUE both give
     * "continue". Any other value gives its toString form, so Integer 3 gives "3".
     */
    public static String bulletNumberValue(Object object) {
        if (object == null) {
            return null;
        }
        // Identity comparison: only that exact marker instance matches.
        if (object == Paragraph.EXPLICIT_NULL) {
            return "continue";
        }
        // Only an Integer holding exactly Integer.MAX_VALUE matches. A Long or a String with the
        // same digits goes to toString.
        if (object instanceof Integer && ((Integer) object).intValue() == Integer.MAX_VALUE) {
            // Special case of automatic numbering disabled while it has been enabled
            return "continue";
        }
        return object.toString();
    }

    /**
     * Decide whether the given character should always separate words. This applies to
     * all characters that are not printable (see {@link #isPrintableCharacter(char)}).
     * 
     * @param c
     *            A character to examine
     * 
     * @return If c is not a printable character.
     */
    public static boolean isAlwaysWordSeparator(char c) {
        // Same result as !isPrintableCharacter(c). Blanks, tab, line and paragraph breaks and the
        // invisible layout markers separate words. Characters such as SECTION_BREAK_CHAR do not.
        if (!isPrintableCharacter(c))
            return true;
        return false;
    }

    /**
     * Decide whether character c is a word separator.
     * 
     * @param c
     *            The character to reflect
     * 
     * @return If c is a word separator character
     */
    public static boolean isWordSeparator(char c) {
        // Hyphen opens a word
        if (c >= 'a' && c <= 'z')
            return false;
        // ASCII letters and digits are answered here without the Unicode checks below.
        if (c >= 'A' && c <= 'Z')
            return false;
        // Only ASCII digits are word characters. Other digits reach the final test, where
        // Character.isLetter is false, so they separate words.
        if (c >= '0' && c <= '9')
            return false;
        if (c == '-')
            return false;
        // NOT alphabet .... -> separator
        return !Character.isLetter(c) && !ComposedGlyphHelper.isCombiningMark(c);
    }

    /**
     * Decide whether the given character should always separate sentences.
     * 
     * @param c
     *            An unicode character code
     * 
     * @return <code>true</code>, if the given character is a sentence separator
     */
    public static boolean isSentenceSeparator(char c) {
        // Tests the single character against ".?!" only. Whether a blank follows has to be checked
        // by the caller.
        return SENTENCE_SEPARATORS.indexOf(c) > -1;
    }

    /**
     * @param c
     *            A character to reflect
     * 
     * @return <b>true</b>, if the character is a character that is printable even when
     *         not being part of a word (must not contain blanks at the beginning or end
     *         of a text!!!)
     */
    public static boolean isPrintableCharacter(char c) {
        // Works by exclusion: every character not listed counts as printable. That includes
        // DOCUMENT_CHAR, SECTION_BREAK_CHAR, the table markers, HYPHENATION_HINT_CHAR and the
        // model marker characters. New markers that must not print need a case here. Case labels
        // must be compile-time constants.
        switch (c) {
        case TAB_CHAR:
        // NEW_LINE_CHAR equals PARAGRAPH_BREAK_CHAR, so this one label covers both. A separate
        // case for PARAGRAPH_BREAK_CHAR would not compile as a duplicate label.
        case NEW_LINE_CHAR:
        case LINE_BREAK_CHAR:
        case ' ':
        case Constants.PROTECTED_BLANK_CHAR:
        case Constants.PARAGRAPH_START_CHAR:
        case Constants.CONDITIONAL_LINE_BREAK:
        case Constants.TOPLINE_DISTANCE_CHAR:
        case Constants.NO_CASE_CORRECTION_CHAR:
            return false;
        }
        return true;
    }

    /**
     * @param c
     *            Character to be expected as the last character in a printable section
     * 
     * @return If the given character is one of the last characters allowed in a printable
     *         section.
     */
    public static boolean isSectionEndChar(char c) {
        // A printable section may end with a table cell end, a table row end, a table start or a
        // section break.
        return (c == TABLE_CELL_CHAR || c == TABLE_ROW_CHAR || c == TABLE_CHAR
                || c == SECTION_BREAK_CHAR);
    }

    /**
     * Determines whether the given line is a line from PRINT7 with printlst error
     * messages.This could be
     * 
     * <pre>
     * 0    * 5    * 10   * 15   * 20   * 25   * 30   * 35   * 40   * 45   * 50   * 55   * 60   *
     * 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789
     * ESA/APL ddd-dgg 61 .MSGSET 0x0400, MSG_FILDEF      78 returned from MSG(OPEN)
     * </pre>
     * <p>
     * when a file definition is missing at line 61 or
     * 
     * <pre>
     * 0    * 5    * 10   * 15   * 20   * 25   * 30   * 35   * 40   * 45   * 50   * 55   * 60   *
     * 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789
     * ESA/APL ddd-dgg 40 Footer      :*86                             WARNING    3 message(s)
     * </pre>
     * <p>
     * when a variable is found in a footer but is not yet found at this point of
     * processing because the variable might be found later.
     * 
     * @param line
     *            Line to test for print7 error message
     * @return <code>true</code>, if the line represents a print7 error message or warning
     */
    static boolean isPrintLstErrorLine(String line) {
        // The length test guarantees at least 66 characters, so the substring over indices 61 to
        // 65 cannot fail. Only the exact text "ERROR" in those columns counts.
        if (line.length() > 65) {
            String s = line.substring(61, 66);
            return "ERROR".equals(s);
        } else {
            return false;
        }
    }

    /**
     * Splits the error message in print7 printlst error line containing a command and an
     * error message.
     * 
     * @param line
     *            Line to split as a printlst command part
     * @return Command part of the line.
     */
    static String splitPrintLstErrorLineCommandPart(String line) {
        // Requires at least 60 characters, which holds whenever isPrintLstErrorLine returned true.
        // Index 60 belongs to neither the command part nor the message part.
        return line.substring(0, 60);
    }

    /**
     * Splits the error message in print7 printlst error line containing a command and an
     * error message.
     * 
     * @param line
     *            Line to split as a printlst message part
     * @return Message part of the line.
     */
    static String splitPrintLstErrorLineMessagePart(String line) {
        // Starts right after the five columns tested for "ERROR". Requires at least 66 characters.
        return line.substring(66);
    }

    /**
     * The width of the fixed pitch font used in the display (this is for GULLIVER a
     * 10pt-courier with 10 characters per inch).
     */
    public final static int FIXED_PITCH_FONT_WIDTH = inchToTwipsI(0.1);

    /**
     * Stays null until the static block further down runs. That block comes after this
     * declaration, so its value replaces this one. If the block were moved above this line, this
     * initializer would reset the name to null. Any static initializer placed between the two that
     * reads this field also sees null.
     */
    public static String FIXED_PITCH_FONT_NAME = null;

    /**
     * 1/6 inch, which is 12000 twips, the same as DEFAULT_LINE_SPACING_TWIPS.
     */
    private final static int FIXED_PITCH_FONT_LINESPACING = inchToTwipsI(1.0 / 6.0);

    /**
     * Mode of shifting standard representations of bold, italic etc to higher or lower
     * unicodes (like f0b8 in wingding fonts) when rendering them. true = use old style
     * (jedi, scd), false = use new style (mtext/dpy - standard for new developments).
     */
    public final static boolean SHIFTSTD_OLDMODE = false;

    /**
     * A character contained in mtext documents that can be used with Windows fonts for
     * right-to--left bidi processing.
     */
    public final static char PROTECTION_MARK_CHAR = 0x202c;

    // =============================================================================
    // END OF CONSTANTS FOR DISPLAY AND MAMAGEMENT
    // =============================================================================

    /**
     * Defines whether the edit operations are not-set specific (i.e. to be done on one,
     * some or all columns, depending on the state of the private column selection flags),
     * or generally enabled/disabled.
     */
    public final static int PRINT_ALL_DEFAULT = 0;

    /**
     * Defines whether the edit operations are not-set specific (i.e. to be done on one,
     * some or all columns, depending on the state of the private column selection flags),
     * or generally enabled/disabled.
     */
    public final static int PRINT_ALL_ON = 1;

    /**
     * Defines whether the edit operations are not-set specific (i.e. to be done on one,
     * some or all columns, depending on the state of the private column selection flags),
     * or generally enabled/disabled.
     */
    public final static int PRINT_ALL_OFF = 2;

    /**
     * Millisecond steps for formatTimeSpan: 1000, 60000, 3600000 and 86400000.
     */
    private static final long MS_IN_SECOND = 1000;

    private static final long MS_IN_MINUTE = MS_IN_SECOND * 60;

    private static final long MS_IN_HOUR = MS_IN_MINUTE * 60;

    private static final long MS_IN_DAY = MS_IN_HOUR * 24;

    private static final String BYTES = "B";

    private static final String KILOBYTES = "kB";

    private static final String MEGABYTES = "MB";

    private static final String GIGABYTES = "GB";

    /**
     * The order must run from smallest to largest. The index equals the number of 1000-steps taken
     * in formatDataSize.
     */
    private static final String[] DATA_SIZE_UNITS = new String[] { BYTES, KILOBYTES,
            MEGABYTES, GIGABYTES };

    /**
     * Decimal step (1000), not 1024.
     */
    private static final int DATA_SIZE_UNIT_STEP = 1000;

    // =============================================================================
    // STATIC HELPER METHOD
    // =============================================================================
    static {
        // The platform font name is picked once, when the class loads. Any os.name starting with
        // "WINDOWS" in any letter case selects "Courier New". Every other value selects "courier".
        String osName = System.getProperty(OS_NAME_PROPERTY);
        if (osName.toUpperCase().startsWith("WINDOWS")) {
            FIXED_PITCH_FONT_NAME = WINDOWS_FIXED_FONT_NAME;
        } else {
            FIXED_PITCH_FONT_NAME = UNIX_FIXED_FONT_NAME;
        }
    }

    // Conversion methods

    /**
     * @param twips
     *            A number of twips as on source model that was originally filled based on
     *            the standard width of the GULLIVER font.
     * @param leftAlign
     *            <code>true</code>, if mtext x position should point to the left edge of
     *            the character, if <code>false</code> column left edge + 1
     * 
     * @return Returns the corresponding unit value based in the standard width of the
     *         GULLIVER font.
     */
    public static int twipsToMTextX(int twips, boolean leftAlign) {
        // Divides by the 7200-twip character width and rounds. leftAlign makes the column 1-based.
        // Example: 14400 gives 2, or 3 with leftAlign. mtextToTwipsX(3, true) returns 14400 again.
        int ret = (int) Math.round((double) twips / DEFAULT_CHAR_WIDTH_TWIPS);
        return leftAlign == true ? ret + 1 : ret;
    }

    /**
     * @param twips
     *            A number of twips as on source model that was originally filled based on
     *            the standard width of the GULLIVER font.
     * @param leftAlign
     *            <code>true</code>, if mtext x position should point to the left edge of
     *            the character, if <code>false</code> column left edge + 1
     * 
     * @return Returns the corresponding unit value based in the standard width of the
     *         GULLIVER font.
     */
    public static double twipsToMTextX(double twips, boolean leftAlign) {
        // Same mapping without rounding. For example, 10800 gives 1.5, or 2.5 with leftAlign.
        double ret = twips / DEFAULT_CHAR_WIDTH_TWIPS;
        return leftAlign == true ? ret + 1 : ret;
    }

    /**
     * @param twips
     *            A number of twips as on source model that was originally filled based on
     *            the standard line spacing of the GULLIVER font
     * 
     * @return The Y position in mtext units based on the standard line spacing of the
     *         GULLIVER font.
     */
    public static int twipsToMTextY(int twips) {
        // One mtext line is 12000 twips. 30000 gives 2.5, which Math.round turns into 3. -30000
        // gives -2, since Math.round rounds halves upward.
        return (int) Math.round((double) twips / DEFAULT_LINE_SPACING_TWIPS);
    }

    /**
     * @param twips
     *            A number of twips as on source model that was originally filled based on
     *            the standard line spacing of the GULLIVER font
     * @param rasterLineSpacing
     *            A line spacing, used as the basis for calculating the y unit value (e.g.
     *            from raster font properties of display device fonts).
     * 
     * @return The Y position in mtext units based on the given line spacing.
     */
    public static int twipsToMTextY(int twips, int rasterLineSpacing) {
        // rasterLineSpacing must be non-zero. The division is done in double, so zero does not
        // throw here.
        return (int) Math.round((double) twips / rasterLineSpacing);
    }

    /**
     * @param x
     *            mtext X position in units based on the standard width of the GULLIVER
     *            font.
     * @param leftAlign
     *            <code>true</code>, if mtext x position should point to the left edge of
     *            the character, if <code>false</code> column left edge + 1
     * 
     * @return Returns the number of (editor) twips corresponding to the given X position.
     */
    public static int mtextToTwipsX(int x, boolean leftAlign) {
        // Integer arithmetic with no rounding. Column 1 with leftAlign is 0 twips. x beyond about
        // 298000 columns overflows int.
        return leftAlign == true ? (x - 1) * DEFAULT_CHAR_WIDTH_TWIPS : x
                * DEFAULT_CHAR_WIDTH_TWIPS;
    }

    /**
     * @param x
     *            mtext X position in units based on the standard width of the GULLIVER
     *            font.
     * @param leftAlign
     *            <code>true</code>, if mtext x position should point to the left edge of
     *            the character, if <code>false</code> column left edge + 1
     * 
     * @return Returns the number of (editor) twips corresponding to the given X position.
     */
    public static int mtextToTwipsX(double x, boolean leftAlign) {
        // Unlike the int version, a fractional column is rounded to the nearest twip.
        return (int) Math.round(leftAlign == true ? (x - 1)
                * DEFAULT_CHAR_WIDTH_TWIPS : x * DEFAULT_CHAR_WIDTH_TWIPS);
    }

    /**
     * @param x
     *            mtext X position in units based on the standard width of the GULLIVER
     *            font.
     * @param cpi
     *            Scaling factor in thousandths (1000 means no scaling).
     * @param leftAlign
     *            <code>true</code>, if mtext x position should point to the left edge of
     *            the character, if <code>false</code> column left edge + 1
     * @return Returns the number of (editor) twips corresponding to the given X position.
     */
    public static int mtextToTwipsX(int x, int cpi, boolean leftAlign) {
        // 1000 thousandths means no scaling, and that case keeps the exact integer result.
        if (cpi == 1000) {
            return leftAlign == true ? (x - 1) * DEFAULT_CHAR_WIDTH_TWIPS : x
                    * DEFAULT_CHAR_WIDTH_TWIPS;
        }

        // The column product is formed in int before scaling. Example: x 11, leftAlign, cpi 1200
        // gives 10 * 7200 * 1.2 = 86400.
        double res = leftAlign == true ? (x - 1) * DEFAULT_CHAR_WIDTH_TWIPS : x
                * DEFAULT_CHAR_WIDTH_TWIPS;
        double f = ((double) cpi) / 1000;
        return (int) Math.round(res * f);
    }

    /**
     * @param y
     *            mtext Y position in units based on the standard line spacing of the
     *            GULLIVER font.
     * 
     * @return Returns the number of (editor) twips corresponding to the given Y position.
     */
    public static int mtextToTwipsY(int y) {
        // No rounding. 58 lines give 696000, the value used for DEFAULT_PAGE_HEIGHT.
        return y * DEFAULT_LINE_SPACING_TWIPS;
    }

    /**
     * @param y
     *            mtext Y position in units based on the given line spacing.
     * @param lineSpacing
     *            A line spacing, used as the basis for calculating the y unit value (e.g.
     *            from raster font properties of display device fonts).
     * 
     * @return Returns the number of (editor) twips corresponding to the given Y position.
     */
    public static int mtextToTwipsY(int y, int lineSpacing) {
        return y * lineSpacing;
    }

    /**
     * Converts a line spacing value given in mtext units to twips.
     * 
     * @param mtextUnits
     *            A line spacing value in mtext units.
     * @return Returns the line spacing as a value in standard editor twips.
     */
    public static int mtextLineSpacingToTwips(int mtextUnits) {
        // 120 twips per mtext unit, so 100 units are 12000 twips, one default line.
        return (int) Math.round(LINESPACING_TO_TWIPS * mtextUnits);
    }

    /**
     * Converts a line spacing value given in twips to mtext units.
     * 
     * @param twips
     *            twips
     * @return Returns the line spacing in mtext units.
     */
    public static int twipsToMTextLineSpacing(int twips) {
        // Divides in double, then rounds. 12000 gives 100, and 180 gives 1.5, rounded to 2.
        return (int) Math.round(twips / LINESPACING_TO_TWIPS);
    }

    /**
     * Converts a length or position given in twips to mgraf. The resulting value is an
     * int.
     * 
     * @param twips
     *            A value in twips used internally in the editor.
     * 
     * @return the given value in mgraf
     */
    public static int twipsToMGraf(int twips) {
        // Divides first, in double, then scales. 72000 gives 2540, and 7200 gives 254.
        return (int) Math.round(twips / INCH_TO_TWIPS * INCH_TO_MGRAF);
    }

    /**
     * Converts a length or position given in twips to mgraf. The resulting value is a
     * double.
     * 
     * @param twips
     *            A value in twips used internally in the editor.
     * @return the given value in mgraf
     */
    public static double twipsToMGraf(double twips) {
        return twips / INCH_TO_TWIPS * INCH_TO_MGRAF;
    }

    /**
     * Converts a length or position given in mgraf (2540 units per inch) to internal
     * text points (EDITOR_UNIT).
     * <p>
     * Integer version of the method. The result is rounded.
     * 
     * @param mgrafValue
     *            A length or position given in mgraf.
     * @return the given value in twips
     */
    public static int mgrafToTwips(int mgrafValue) {
        // Also called from field initializers during class loading. INCH_TO_MGRAF and
        // INCH_TO_TWIPS are compile-time constants, so they are set regardless of declaration
        // order. 2500 mgraf gives 70866 twips, the default tab width.
        return (int) Math.round(mgrafValue / INCH_TO_MGRAF * INCH_TO_TWIPS);
    }

    /**
     * Converts a length or position given in mgraf (2540 units per inch) to internal text
     * points (EDITOR_UNIT). Double version of the method.
     * 
     * @param mgrafValue
     *            A length or position given in mgraf.
     * @return The given value in twips.
     */
    public static double mgrafToTwips(double mgrafValue) {
        return mgrafValue / INCH_TO_MGRAF * INCH_TO_TWIPS;
    }

    /**
     * @param mm
     *            A length or position given in mm.
     * @return Returns the number of twips representing the given value, rounded to an
     *         integer.
     */
    public static int mmToTwipsI(double mm) {
        // mm are turned into mgraf by multiplying by 100. 25.4 mm gives 72000.
        return (int) Math.round(mm * 100d / INCH_TO_MGRAF * INCH_TO_TWIPS);
    }

    /**
     * @param mgraf
     *            A length or position given in mgraf.
     * @return Returns the number of points representing the given value.
     */
    public static double mgrafToPoint(double mgraf) {
        // 2540 mgraf, one inch, gives 72 pt.
        return mgraf / INCH_TO_MGRAF * INCH_TO_POINT;
    }

    /**
     * @param pt
     *            A length or position given in points.
     * @return Returns the number of mgraf representing the given value in points.
     */
    public static double pointToMGraf(double pt) {
        return pt / INCH_TO_POINT * INCH_TO_MGRAF;
    }

    /**
     * @param pt
     *            A length or position given in points.
     * @return Returns the number of twips representing the given value in points.
     */
    public static double pointToTwips(double pt) {
        // 1 pt gives 1000 twips.
        return pt / INCH_TO_POINT * INCH_TO_TWIPS;
    }

    /**
     * @param twips
     *            A length or position given in twips.
     * @return Returns the number of inch representing the given value.
     */
    public static double twipsToInch(double twips) {
        return twips / INCH_TO_TWIPS;
    }

    /**
     * Parser states of unitToTwips: whole digits, fraction digits, blanks before the unit, and the
     * unit name.
     */
    private static enum UnitConvertState {
        WHOLE, DECIMAL, BLANK, UNIT
    }

    /**
     * Units accepted by the unit parsers. Their text names are resolved in convertUnitName.
     */
    public static enum MTextUnit {
        /** Millimeter */
        MM,
        /** Centimeter */
        CM,
        /** Mgraf = 0.01 mm */
        MGRAF,
        /** Point = 1/72 inch */
        PT,
        /** Millipoint = 0.001 point */
        MPT,
        /** International inch */
        INCH,
        /** Tenth mm = 0.1 mm */
        TMM
    }

    /**
     * Calculates the result of the given expression, if this is a unit. Expressions of
     * the form -nnn.ddd UU are handled. nnn are the digits before the decimal point, ddd
     * are the digits behind it, UU is the unit name (mm, cm, mgraf, pt, mpt, in, inch,
     * tmm). The default unit to be used if no unit is specified is mgraf.
     * 
     * @param value
     *            A value in the required format
     * @return if value is one of the allowed combinations, the result is returned,
     *         otherwise, a NumberFormatException is raised.
     */
    public static double unitToTwips(String value) {
        return unitToTwips(value, MTextUnit.MGRAF);
    }

    /**
     * Calculates the result of the given expression, if this is a unit. Expressions of
     * the form -nnn.ddd UU are handled. nnn are the digits before the decimal point, ddd
     * are the digits behind it, UU is the unit name (mm, cm, mgraf, pt, mpt, in, inch,
     * tmm).
     * 
     * @param value
     *            A value in the required format
     * @param defaultUnit
     *            Default unit used when no unit name is found.
     * @return if value is one of the allowed combinations, the result is returned,
     *         otherwise, a NumberFormatException is raised.
     */
    public static double unitToTwips(String value, MTextUnit defaultUnit) {
        // Hand-written parser. It reads an optional sign, whole digits, an optional fraction,
        // optional blanks and an optional unit name made of letters. The number is built as num +
        // dec / decnum, so "1.25" gives 1 + 25 / 100. An empty string never enters the loop. It
        // yields 0 in the default unit, which is 0 twips.
        long num = 0;
        long dec = 0;
        long decnum = 1;
        int sign = 1;
        UnitConvertState state = UnitConvertState.WHOLE;
        StringBuffer unitName = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (state) {
            // In the whole-number part a '-' may stand anywhere and only sets the sign. "-12" and
            // "12-" both give -12.
            case WHOLE:
                if (c >= '0' && c <= '9') {
                    num = 10 * num + (c - '0');
                } else if (c == '-') {
                    sign = -1;
                } else if (c == '.') {
                    // A '.' with no digits after it leaves decnum at 1, so "5." parses as 5.
                    state = UnitConvertState.DECIMAL;
                } else if (c == ' ') {
                    // Blanks may only separate the number from the unit. A digit after a blank
                    // throws.
                    state = UnitConvertState.BLANK;
                } else if (Character.isLetter(c)) {
                    unitName = new StringBuffer();
                    unitName.append(c);
                    state = UnitConvertState.UNIT;
                } else {
                    throw new NumberFormatException(value);
                }
                break;
            case DECIMAL:
                if (c >= '0' && c <= '9') {
                    dec = 10 * dec + (c - '0');
                    decnum *= 10;
                } else if (c == ' ') {
                    state = UnitConvertState.BLANK;
                } else if (Character.isLetter(c)) {
                    unitName = new StringBuffer();
                    unitName.append(c);
                    state = UnitConvertState.UNIT;
                } else {
                    throw new NumberFormatException(value);
                }
                break;
            case BLANK:
                if (Character.isLetter(c)) {
                    unitName = new StringBuffer();
                    unitName.append(c);
                    state = UnitConvertState.UNIT;
                } else if (c != ' ') {
                    throw new NumberFormatException(value);
                }
                break;
            // Unit letters must be contiguous. Any blank, digit or sign after the unit name throws
            // NumberFormatException.
            case UNIT:
                if (Character.isLetter(c) && unitName != null) {
                    unitName.append(c);
                    state = UnitConvertState.UNIT;
                } else {
                    throw new NumberFormatException(value);
                }
                break;
            }
        }
        double result = num;
        if (decnum > 1)
            result += ((double) dec) / decnum;
        result = sign * result;
        MTextUnit unit = defaultUnit;
        // An unknown unit name throws instead of falling back to the default unit.
        // Character.isLetter also accepts non-ASCII letters, and convertUnitName rejects them
        // here.
        if (unitName != null && unitName.length() > 0) {
            unit = convertUnitName(unitName.toString());
            if (unit == null)
                throw new NumberFormatException(value);
        }
        // Examples: "12pt" gives 12000. "-1.5 cm" gives mgrafToTwips(-1500), which is about
        // -42519.7. "2540" with the default MGRAF gives 72000. When no unit name is given,
        // defaultUnit must be non-null, because a switch on a null enum throws
        // NullPointerException.
        switch (unit) {
        case MM:
            return Constants.mgrafToTwips(result * 100.0);
        case CM:
            return Constants.mgrafToTwips(result * 1000.0);
        case MGRAF:
            return Constants.mgrafToTwips(result);
        case PT:
            return Constants.pointToTwips(result);
        case MPT:
            return Constants.pointToTwips(result / 1000.0);
        case INCH:
            return Constants.inchToTwips(result);
        case TMM:
            return Constants.tmmToTwips(result);
        }
        // Reached only for an MTextUnit constant that has no case above. Keep this table in step
        // with the one in unitToTwips(double, MTextUnit).
        throw new NumberFormatException(value);
    }

    /**
     * Calculates the result of the given unit value.
     * 
     * @param result
     *            A margin value in the required format
     * @param unit
     *            unit of given value
     * @return if value is one of the allowed combinations, the result is returned,
     *         otherwise, a NumberFormatException is raised.
     */
    public static double unitToTwips(double result, MTextUnit unit) {
        // Same unit table as the string parser, without the parsing step. Both switches must cover
        // the same units.
        switch (unit) {
        case MM:
            return Constants.mgrafToTwips(result * 100.0);
        case CM:
            return Constants.mgrafToTwips(result * 1000.0);
        case MGRAF:
            return Constants.mgrafToTwips(result);
        case PT:
            return Constants.pointToTwips(result);
        case MPT:
            return Constants.pointToTwips(result / 1000.0);
        case INCH:
            return Constants.inchToTwips(result);
        case TMM:
            return Constants.tmmToTwips(result);
        }
        throw new NumberFormatException();
    }

    /**
     * Conversion of unit names to MTextUnit.
     * 
     * @param unitName
     *            Unit name to be converted (case insensitive)
     * @return Unit value or <code>null</code>, if this is no MTextUnit.
     */
    public static MTextUnit convertUnitName(String unitName) {
        // Matching ignores case, but the name must not be empty, since charAt(0) would throw.
        // unitToTwips only passes names of at least one letter. "in" and "inch" both map to INCH.
        String u = unitName.toLowerCase();
        switch (u.charAt(0)) {
        case 'm':
            if ("mm".equals(u)) {
                return MTextUnit.MM;
            } else if ("mgraf".equals(u)) {
                return MTextUnit.MGRAF;
            } else if ("mpt".equals(u)) {
                return MTextUnit.MPT;
            }
            break;
        case 'p':
            if ("pt".equals(u)) {
                return MTextUnit.PT;
            }
            break;
        case 'c':
            if ("cm".equals(u)) {
                return MTextUnit.CM;
            }
            break;
        case 'i':
            if ("inch".equals(u) || "in".equals(u)) {
                return MTextUnit.INCH;
            }
            break;
        case 't':
            if ("tmm".equals(u)) {
                return MTextUnit.TMM;
            }
            break;
        }
        return null;
    }

    /**
     * @param value
     *            A length in international inch.
     * @return Returns the number of twips corresponding to the given number of inch.
     */
    public static double inchToTwips(double value) {
        // No rounding. 8.267 inch gives 595224.0.
        return value * INCH_TO_TWIPS;
    }

    /**
     * @param inch
     *            A size in inch.
     * @return Returns the number of twips representing the given size rounded to an
     *         integer value.
     */
    public static int inchToTwipsI(double inch) {
        // 1/6 inch gives 12000, and 0.1 inch gives 7200.
        return (int) Math.round(inchToTwips(inch));
    }

    /**
     * @param points
     *            A length or position given in points.
     * @return Returns the number of twips corresponding to the given number of points.
     */
    public static int pointToTwipsI(double points) {
        return (int) Math.round(pointToTwips(points));
    }

    /**
     * @param tenthMM
     *            A size or position given in tenths mm.
     * @return The value in twips rounded to a whole number.
     */
    public static double tmmToTwips(double tenthMM) {
        // Divides by 254 tenths of a millimetre per inch. The result is rounded through an int, so
        // the double it returns is always a whole number. Example: 10 tenth mm is 2834.6 twips,
        // returned as 2835.0.
        double inch = tenthMM / INCH_TO_AFP_TENTHS_MM;
        return (int) Math.round(inchToTwips(inch));
    }

    /**
     * @param twips
     *            A size or position given in twips.
     * @return The value in tenths/AFP units rounded to the nearest integer.
     */
    public static int twipsToTmm(int twips) {
        // Example: 72000 twips, one inch, gives 254.
        double inch = twipsToInch(twips);
        double result = inch * INCH_TO_AFP_TENTHS_MM;
        return (int) Math.round(result);
    }

    /**
     * Converts the given string to an integer number.
     */
    static int stringToInt(Object obj) {
        // The argument is turned into a string with toString, so a null argument throws
        // NullPointerException. Any other object is parsed through its string form.
        String s = obj.toString();
        int len = s.length();
        if (len == 0)
            throw new NumberFormatException("Empty string cannot be converted to integer.");
        boolean sign = false;
        // Trailing minus sign
        if (s.charAt(len - 1) == '-') {
            sign = true;
            s = s.substring(0, len - 1);
            len--;
        }
        // Remove separators, digits behind a comma are dropped
        if (s.indexOf('.') > -1 || s.indexOf(',') > -1) {
            // With separators present, '.' is dropped, a '-' sets the sign and reading stops at the
            // first ','. So "1.234,56" gives 1234, and "1.234,56-" and "-1.234" give -1234. A
            // string starting with ',' leaves nothing to parse, and Integer.parseInt throws.
            StringBuffer sb = new StringBuffer(len);
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                if (c == ',')
                    break;
                if (c == '-')
                    sign = true;
                if (c != '.' && c != '-')
                    sb.append(c);
            }
            s = sb.toString();
            len = s.length();
        }
        // A leading minus without separators is handled by Integer.parseInt itself. The trailing
        // form is handled by the flag, so "12-" gives -12.
        return sign == true ? -Integer.parseInt(s) : Integer.parseInt(s);
    }

    /**
     * Converts the given string to a float number.
     */
    static float stringToFloat(String s) {
        int len = s.length();
        if (len == 0)
            throw new NumberFormatException("Empty string cannot be converted to float.");
        boolean sign = false;
        if (s.charAt(len - 1) == '-') {
            sign = true;
            s = s.substring(0, len - 1);
            len--;
        }
        // Float.parseFloat accepts only '.' as decimal point. "1,5" throws NumberFormatException
        // here.
        return sign == true ? -Float.parseFloat(s) : Float.parseFloat(s);
    }

    /**
     * Validate a string containing numeric values with thousand separators, decimal
     * separator and a leading or trailing "-" for negative numbers.
     * 
     * @param value
     *            String to be validated
     * @param wholeNumber
     *            <code>true</code>, if only whole numbers are allowed, <code>false</code>
     *            otherwise
     * @return <code>true</code> if valid
     */
    public static boolean validateMTextNumber(String value, boolean wholeNumber) {
        // Rules: at most one '-', and only as the first or last character. The first '.', ',' or
        // '\'' becomes the thousands separator. A later '.' or ',' that differs from it becomes
        // the decimal separator. After that, any further '.' or ',' fails. Group sizes are not
        // checked. An empty string is valid.
        boolean negative = false;
        char thousandSeparator = 0;
        char decimalSeparator = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '-':
                if (negative || (i > 0 && i < value.length() - 1))
                    return false;
                negative = true;
                break;
            case ',':
            case '.':
                // A single separator is always taken as the thousands separator. So "1,5" counts
                // as a whole number, and "1.234.567,89" has '.' for thousands and ',' for
                // decimals.
                if (thousandSeparator == 0) {
                    thousandSeparator = c;
                } else if (decimalSeparator == 0) {
                    if (thousandSeparator != c)
                        decimalSeparator = c;
                } else
                    return false;
                break;
            // The apostrophe can only be the thousands separator. With '.' or ',' already chosen
            // for thousands, an apostrophe fails, while "1'234.5" passes with '.' as decimal.
            case '\'':
                if (thousandSeparator == 0) {
                    thousandSeparator = c;
                } else if (thousandSeparator != c) {
                    return false;
                }
                break;
            default:
                if (c < '0' || c > '9')
                    return false;
            }
        }
        if (wholeNumber) {
            // Only a second, different separator marks a decimal part. A whole-number check
            // therefore fails only when such a separator was seen.
            return decimalSeparator == 0;
        } else {
            return true;
        }
    }

    /**
     * Converts the given string to an integer number, or returns the default value.
     * 
     * @param string
     *            A string.
     * @param def
     *            A default value if conversion is not possible.
     * @return Returns a number, if conversion was possible, or the given default.
     */
    public static int safeStringToInt(Object string, int def) {
        // The argument must be a String or null. Any other type throws ClassCastException, which
        // is not caught. Only NumberFormatException is turned into the default.
        String s = (String) string;
        if (s == null || s.length() == 0)
            return def;
        try {
            return stringToInt(s);
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    /**
     * Converts the given string to a float number, or returns the default value.
     * 
     * @param string
     *            A string.
     * @param def
     *            A default value if conversion is not possible.
     * @return Returns a number, if conversion was possible, or the given default.
     */
    public static float safeStringToFloat(Object string, float def) {
        String s = (String) string;
        if (s == null || s.length() == 0)
            return def;
        try {
            return stringToFloat(s);
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    /**
     * Converts the given mgraf string to twips. An empty string gets the value 0.
     * 
     * @param string
     *            A string representing a length or position in mgraf
     * @return the corresponding value in twips
     */
    public static int mgrafStringToTwips(Object string) {
        // An empty string gives 0. A malformed one throws, and so does null, since toString is
        // called on the argument.
        if (string.toString().length() == 0)
            return 0;
        return mgrafToTwips(stringToInt(string));
    }

    /**
     * Converts the given mgraf string to twips, or uses a default value.
     * 
     * @param string
     *            A string representing a length or position in mgraf.
     * @param def
     *            A default value in mgraf if conversion is not possible.
     * @return Returns the corresponding value in twips.
     */
    public static int safeMgrafStringToTwips(Object string, int def) {
        // The default is given in mgraf and converted like a parsed value. For example, def 25
        // gives 709 twips.
        return mgrafToTwips(safeStringToInt(string, def));
    }

    /**
     * Returns fixed pitch font data.
     * 
     * @param fontManager
     *            The font manager to be used for retrieving the font data from
     * @param fontNameAliases
     *            Map of aliases for global font names
     * 
     * @return the fixed pitch font at the time of call
     */
    public static FontData getNonProportionalFont(FontManager fontManager, Map fontNameAliases) {
        String fontName = FIXED_PITCH_FONT_NAME;
        if (fontNameAliases != null) {
            fontName = (String) fontNameAliases.get("COURIER");
            if (fontName == null) {
                // Map global "FIXED" name
                fontName = (String) fontNameAliases.get(FIXED_PITCH_FONT_NAME);
                if (fontName == null)
                    fontName = FIXED_PITCH_FONT_NAME;
            }
        }
        // The view font comes from the alias map: first the "COURIER" entry, then the entry for
        // the platform font name, and last the platform name itself. The mtext font name is always
        // "COURIER".
        return getNonProportionalFont(fontName, "COURIER", fontManager);
    }

    /**
     * Returns fixed pitch font data.
     * 
     * @param fontManager
     *            The font manager to be used for retrieving the font data from
     * @return the fixed pitch font at the time of call
     */
    public static FontData getNonProportionalFont(FontManager fontManager) {
        return getNonProportionalFont(fontManager, null);
    }

    /**
     * Constructs a non-proportional font data object.
     */
    public static FontData getNonProportionalFont(String viewFontName, String mtextFontName,
            FontManager fontManager) {
        // Line spacing is FIXED_PITCH_FONT_LINESPACING, which is 12000 twips.
        return fontManager.getFont(new FontInformation(viewFontName, viewFontName,
                mtextFontName, 12d, Color.BLACK, Color.NONE, 0,
                FIXED_PITCH_FONT_LINESPACING, 77, null, null, false));
    }

    /**
     * Constructs a font protected/non-protected font data object.
     */
    static FontData getProtectedFont(FontData attributes, boolean protect) {
        // The two calls differ only in which of the two int arguments gets 16 and which gets 0.
        if (protect == true) {
            return attributes.getModified(null, null, null, -1d, -1, -1, null, null, 16, 0,
                    null, null);
        }
        return attributes.getModified(null, null, null, -1d, -1, -1, null, null, 0, 16,
                null, null);
    }

    /**
     * @return Returns the current system line separator string. If not system property is
     *         found a default line separator ("\n") is returned.
     */
    public static String getSystemLineSeparator() {
        // Falls back to "\n" when the property is missing.
        String result = System.getProperty(SYSTEM_LINE_SEPARATOR_PROPERTY);
        return (result == null ? DEFAULT_LINE_SEPARATOR : result);
    }

    /**
     * Determine, if the given value is a JEDI line width specification.
     */
    static boolean isDpy(String s) {
        // Matches the prefix only at the start. extractDpy finds it anywhere in the line.
        return s.startsWith(DPY_PARAMETER_PREFIX);
    }

    /**
     * Extract the line width specification from the given line.
     */
    public static String extractDpy(String modelLine) {
        // Returns the rest of the line after the prefix, so "X $dpy=25" gives "25". Returns null
        // when the prefix is absent.
        int idx = modelLine.indexOf(DPY_PARAMETER_PREFIX);
        return idx > -1 ? modelLine.substring(idx + DPY_PARAMETER_PREFIX.length()) : null;
    }

    /**
     * Converts the given string describing a line width to a {@link LineWidth} using
     * <ul>
     * <li>integer value assumed to be in <b>mgraf</b>
     * <li>string value <b>including</b> a unit name according to UnitValue
     * <li>default value otherwise
     * </ul>
     * 
     * @param string
     *            A string representing a length or position in mgraf.
     * @param def
     *            A default value if conversion is not possible
     * @return the line width
     * 
     * @see UnitValue
     */
    public static LineWidth mgrafStringToLineWidth(String string, int def) {
        // A plain integer in mgraf is tried first, with the stringToInt rules, so "1.000" becomes
        // 1000. Only when that throws is the text parsed as a UnitValue. "25pt" fails the integer
        // step and is then parsed with its unit.
        String s = string;
        if (s == null || s.length() == 0)
            return new LineWidth(def);
        try {
            // Try as integer value assumed to be mgraf
            return new LineWidth(stringToInt(string));
        } catch (NumberFormatException nfe) {
            // Try as unit value
            try {
                UnitValue unitValue = UnitValue.parse(string);
                return new LineWidth((int) Math.round(unitValue
                        .getValue(UnitValue.INTERNAL)),
                        LineWidth.LineWidthUnit.ABSOLUTE);
            } catch (ParseException pe) {
                return new LineWidth(def);
            }
        }
    }

    /**
     * Formats a span of milli-seconds to a human-readable representation. The text is
     * build using languages words (days, hours, seconds, milli-seconds) given as
     * parameters.
     * 
     * @param lMillis
     *            Time value in milli-seconds
     * @param dayText
     *            day representation text
     * @param hoursText
     *            hours representation text
     * @param minutesText
     *            minutes representation text
     * @param secondsText
     *            seconds representation text
     * @param millisText
     *            milli-seconds representation text
     * @return Formatted time span value
     */
    public static String formatTimeSpan(double lMillis, String dayText, String hoursText,
            String minutesText, String secondsText, String millisText) {
        // Once a larger unit has been written, every smaller unit is written too, even when it is
        // zero. Seconds and milliseconds are joined by ',' as "s,ms". Example: 3723456 gives "1
        // hoursText, 2 minutesText, 3,456 secondsText". Below 1000, only milliseconds are written,
        // such as "250 millisText". Fractions of a millisecond are cut off, and negative spans
        // also take the millisecond branch.
        double millis = lMillis;
        StringBuilder result = new StringBuilder();
        boolean started = false;
        if (millis >= MS_IN_DAY) {
            int days = (int) (millis / MS_IN_DAY);
            result.append(days);
            result.append(" ");
            result.append(dayText);
            result.append(", ");
            millis %= MS_IN_DAY;
            started = true;
        }
        if (millis >= MS_IN_HOUR || started) {
            int hours = (int) (millis / MS_IN_HOUR);
            result.append(hours);
            result.append(" ");
            result.append(hoursText);
            result.append(", ");
            millis %= MS_IN_HOUR;
            started = true;
        }
        if (millis >= MS_IN_MINUTE || started) {
            int minutes = (int) (millis / MS_IN_MINUTE);
            millis %= MS_IN_MINUTE;
            result.append(minutes);
            result.append(" ");
            result.append(minutesText);
            result.append(", ");
            started = true;
        }
        if (millis >= MS_IN_SECOND || started) {
            int seconds = (int) (millis / MS_IN_SECOND);
            millis %= MS_IN_SECOND;
            result.append(seconds);
            result.append(",");
            result.append(String.format(Locale.ROOT, "%03d", (long) millis));
            result.append(" ");
            result.append(secondsText);
            started = true;
        }
        if (!started) {
            result.append((long) millis);
            result.append(" ");
            result.append(millisText);
        }
        return result.toString();
    }

    /**
     * Formats a number of byte to a human-readable data size representation using units.
     * 
     * @param lBytes
     *            Bytes of data
     * @return Formatted data size value
     */
    public static String formatDataSize(long lBytes) {
        // Uses decimal steps of 1000, and each division truncates. 1000 stays "1000 B", 1500
        // becomes "1 kB", and 2999999 becomes "2 MB". The loop stops at GB, so 5000000000000 gives
        // "5000 GB". Negative values stay in bytes.
        int stepCount = 0;
        long bytes = lBytes;
        // Stop at the largest available unit
        while (bytes > DATA_SIZE_UNIT_STEP && stepCount < DATA_SIZE_UNITS.length - 1) {
            bytes /= DATA_SIZE_UNIT_STEP;
            stepCount++;
        }
        return String.valueOf(bytes) + " " + DATA_SIZE_UNITS[stepCount];
    }

    /**
     * @param value
     *            Value in twips
     * 
     * @return Given value converted to given unit.
     */
    public static double twipsToUnit(double value, MTextUnit unit) {
        // PT and MPT go through points. Metric units and INCH go through inches. 1000 twips give 1
        // pt or 1000 mpt, and 72000 twips give 25.4 mm. A null unit throws NullPointerException at
        // the switch.
        double result = value;
        switch (unit) {
        case PT:
        case MPT:
            double points = twipsToPoint(result);
            if (unit.equals(MTextUnit.MPT))
                return points * 1000;
            return points;
        case MGRAF:
            return twipsToMGraf(result);
        case MM:
        case CM:
        case TMM:
        case INCH:
            double inch = twipsToInch(result);
            switch (unit) {
            case MM:
                return inch * 25.4;
            case CM:
                return inch * 2.54;
            case TMM:
                return inch * Constants.INCH_TO_AFP_TENTHS_MM;
            default:
                return inch;
            }
        }
        // Reached only for an MTextUnit constant without a case. The value then comes back
        // unconverted, still in twips.
        return result;
    }

    /**
     * @param value
     *            Value in given unit
     * @param valueUnit
     *            Unit of given value
     * @param resultUnit
     *            Unit for result
     * 
     * @return Given value converted to given unit.
     */
    public static double unitToUnit(double value, MTextUnit valueUnit, MTextUnit resultUnit) {
        // Example: 1 INCH to MM gives 72000 twips, then 25.4.
        double twips = unitToTwips(value, valueUnit);
        double result = twipsToUnit(twips, resultUnit);
        return result;
    }

    /**
     * @param size
     *            Value in twips
     * 
     * @return Given value converted to Points.
     */
    public static double twipsToPoint(double size) {
        // 72000 twips give 72 pt.
        return size / Constants.INCH_TO_TWIPS * Constants.INCH_TO_POINT;
    }

}
