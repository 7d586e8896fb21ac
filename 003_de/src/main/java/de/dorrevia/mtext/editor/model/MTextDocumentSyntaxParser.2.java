package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.FormFieldProperty;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds the command, parameter and attribute names of the document syntax. Per instance it also
 * keeps the handler, the tolerance level and the last command support level.
 */
public class MTextDocumentSyntaxParser {

	/** Grad der Toleranz beim Parsen eines Dokuments. */
	public enum RelaxedModeLevel {
		/**
		 * Enum constants compare by declaration order. Inserting or reordering a level changes
		 * compareTo() and ordinal() for every later level.
		 */
		STRICT,
		SYNTAX_CHECK,
		SYNTAX_TREE
	}

	/** Wertetyp eines Formularfeld-Parameters. */
	public enum FormFieldParameterType {
		/**
		 * Declaration order fixes ordinal(). Add new types at the end if ordinals are stored or
		 * compared anywhere.
		 */
		COLOR,
		STRING,
		FORMFIELD_STRING,
		INTEGER,
		BOOLEAN,
		UNIT,
		DOUBLE,
		FONT_INFO,
		ANCHOR_X,
		ANCHOR_Y,
		JAVA_SCRIPT,
		APPLY_CHANGES_OPTIONS,
		BOOLEAN_OR_VARIABLE,
		WRAP_STYLE,
		BREAKTYPE,
		SPACERESOLUTION,
		PRINT_REPRESENTATION,
		ALIGNMENT_OPTION,
		STRINGS
	}

	public static final String PAR_WIDOWS_ATTRIBUTE = "widows";

	public static final String PAR_PREV_WIDOWS_ATTRIBUTE = "prevwidows";

	public static final String PAR_ORPHANS_ATTRIBUTE = "orphans";

	public static final String PAR_BULLETSIZE_ATTRIBUTE = "bulletsize";

	/** Bullet Color **/
	public static final String PAR_BULLETCOLOR_ATTRIBUTE="bulletcolor";

	public static final String PAR_BULLET_BG_COLOR_ATTRIBUTE="bulletbgcolor";

	public static final String PAR_BULLETGRAPHIC_ATTRIBUTE="bulletgraphic";
	public static final String PAR_FIRST_LEVEL_BULLET_DOT_ATTRIBUTE="firstlevelbulletdot";

	public static final String PAR_FIRST_INDENT_COMPATIBILITY_PROPERTY="firstIndentCompatibility";
	/**
	 * Written out by hand rather than derived, so it must be kept in step with the mixed-case
	 * property name on the line above.
	 */
	public static final String PAR_FIRST_INDENT_COMPATIBILITY_LOWERCASE = "firstindentcompatibility";

	public static final String PAR_LANGUAGE_ATTRIBUTE="language";

	public static final String PAR_TABS_ATTRIBUTE="tabs";

	public static final String PAR_SPACEAFTER_ATTRIBUTE="spaceAfter";

	/**
	 * toLowerCase() runs once at class initialization, so "spaceAfter" becomes "spaceafter". The
	 * result is not a compile-time constant and cannot be used as a switch case label. This
	 * variant is private, so code outside this class has to lower-case the public name itself.
	 */
	private static final String PAR_SPACEAFTER_LOWERCASE = PAR_SPACEAFTER_ATTRIBUTE.toLowerCase();

	public static final String PAR_SPACEBEFORE_ATTRIBUTE="spaceBefore";
	private static final String PAR_SPACEBEFORE_LOWERCASE = PAR_SPACEBEFORE_ATTRIBUTE.toLowerCase();

	public static final String PAR_SPACEAFTER_RESOLUTION_ATTRIBUTE = "spaceAfterResolution";
	public static final String PAR_SPACEAFTER_RESOLUTION_LOWERCASE = PAR_SPACEAFTER_RESOLUTION_ATTRIBUTE.toLowerCase();

	public static final String PAR_SPACEBEFORE_RESOLUTION_ATTRIBUTE = "spaceBeforeResolution";

	public static final String PAR_LINK_STYLE = "link";

	/**
	 * Derived from PAR_SPACEBEFORE_RESOLUTION_ATTRIBUTE rather than PAR_LINK_STYLE, which sits
	 * just above it. It gives "spacebeforeresolution" and, like the other derived variants, is not
	 * usable as a case label.
	 */
	public static final String PAR_SPACEBEFORE_RESOLUTION_LOWERCASE = PAR_SPACEBEFORE_RESOLUTION_ATTRIBUTE.toLowerCase();

	public static final String PAR_BULLETFONT_ATTRIBUTE = "bulletfont";

	public static final String PAR_IMAGE_DESCRIPTION_ATTRIBUTE="description";

	public static final String PAR_KEEPWITHNEXT_ATTRIBUTE_CASE="keepWithNext";
	/**
	 * Derived by toLowerCase(), so "keepWithNext" becomes "keepwithnext". The lowercase form takes
	 * the unsuffixed name and the mixed-case form carries _CASE, the reverse of the other pairs in
	 * this class.
	 */
	public static final String PAR_KEEPWITHNEXT_ATTRIBUTE=PAR_KEEPWITHNEXT_ATTRIBUTE_CASE.toLowerCase();

	public static final String PAR_KEEPWITHPREVIOUS_ATTRIBUTE_CASE ="keepWithPrevious";
	public static final String PAR_KEEPWITHPREVIOUS_ATTRIBUTE=PAR_KEEPWITHPREVIOUS_ATTRIBUTE_CASE.toLowerCase();

	public static final String PAR_KEEP_ATTRIBUTE = "keep";

	public static final String PAR_RIGHT_ATTRIBUTE = "right";

	public static final String PAR_LEFT_ATTRIBUTE = "left";

	public static final String PAR_FIRST_ATTRIBUTE = "first";

	public static final String PAR_FONT_ATTRIBUTE = "font";

	public static final String PAR_BULLETLEVEL_ATTRIBUTE = "bulletlevel";
	public static final String PAR_BULLETVALUE_ATTRIBUTE = "bulletvalue";
	public static final String PAR_BULLETSUFFIX_ATTRIBUTE = "bulletsuffix";
	public static final String PAR_BULLETPREFIX_ATTRIBUTE = "bulletprefix";
	public static final String PAR_BULLETCHAR_ATTRIBUTE = "bulletchar";

	public static final String PAR_BULLET_ATTRIBUTE = "bullet";

	public static final String PAR_ALIGN_ATTRIBUTE = "align";

	/**
	 * Starts with a capital letter, unlike the paragraph attributes above. Its lowercase form,
	 * "topdistance", is derived on the next line.
	 */
	public static final String PAR_TOP_DISTANCE = "TopDistance";
	private static final String PAR_TOP_DISTANCE_LOWERCASE = PAR_TOP_DISTANCE.toLowerCase();

	public static final String PAR_REDUCE_MULTIPLE_BLANKS = "ReduceMultipleBlanks";

	public static final String FRAME_LEFT = "frameLeft";

	/**
	 * Written out by hand, as are the other FRAME_ and OVERFLOW lowercase variants. Renaming a
	 * mixed-case name means editing its lowercase partner too.
	 */
	public static final String FRAME_LEFT_LOWERCASE = "frameleft";

	public static final String FRAME_RIGHT = "frameRight";

	public static final String FRAME_RIGHT_LOWERCASE = "frameright";

	public static final String FRAME_TOP = "frameTop";

	public static final String FRAME_TOP_LOWERCASE = "frametop";

	public static final String FRAME_BOTTOM = "frameBottom";

	public static final String FRAME_BOTTOM_LOWERCASE = "framebottom";

	public static final String FRAME_BACKGROUND_COLOR = "frameBackgroundColor";

	public static final String FRAME_BACKGROUND_COLOR_LOWERCASE = "framebackgroundcolor";

	public static final String FRAME_THROUGH_SPACING = "frameThroughSpacing";

	public static final String FRAME_THROUGH_SPACING_LOWERCASE = "framethroughspacing";

	public static final String HORIZONTAL_OVERFLOW = "horizontalOverflow";

	public static final String HORIZONTAL_OVERFLOW_LOWERCASE = "horizontaloverflow";

	public static final String VERTICAL_OVERFLOW = "verticalOverflow";

	public static final String VERTICAL_OVERFLOW_LOWERCASE = "verticaloverflow";

	public static final String PAR_REMOVE_BLANKS_INFRONT_PUNCTUATION = "RemoveBlanksInfrontPunctuation";

  /**
   * Unlike the other program names, this literal carries the ".exe" extension, so a match needs
   * the extension as well.
   */
  private static final String PGM_EDITIDXV = "editidxv.exe";

  public static final String PGM_MODELBROWSER = "ModelBrowser";

	private static final String PGM_EDITDBBROWSER = "editdbbrowser";

	public static final String PGM_DBBROWSER = "dbBrowser";

	public static final String PARAM_TEXT = "TEXT";

	public static final String PARAM_INDEX = "INDEX";

	public static final String PARAM_LOWERED = "LOWERED";

	public static final String PARAM_RAISED = "RAISED";

	public static final String PARAM_SORTED = "SORTED";

	/** Kennung im Schriftnamen für Half-Point Schriften. */
	private static final String HALF_POINT_FONT_SUFFIX = "_HLF";

	public static final String PARAM_COLLATE = "COLLATE";

	public static final String PARAM_COPY = "COPY";

	public static final String PARAM_ORIENTATION = "ORIENTATION";

	public static final String PARAM_OUTPUT_TRAY = "OUTPUT_TRAY";

	public static final String PARAM_SIMPLEX = "SIMPLEX";

	public static final String PARAM_DUPLEX_SHORT_EDGE = "DUPLEX_SHORT_EDGE";

	public static final String PARAM_DUPLEX_LONG_EDGE = "DUPLEX_LONG_EDGE";

	public static final String PARAM_SEMI_DUPLEX_SHORT_EDGE = "SEMI_DUPLEX_SHORT_EDGE";

	public static final String PARAM_SEMI_DUPLEX_LONG_EDGE = "SEMI_DUPLEX_LONG_EDGE";

	public static final String PARAM_DUPLEX_MODE = "DUPLEX_MODE";

	public static final String PARAM_NEXT = "NEXT";

	public static final String PARAM_BACK = "BACK";

	public static final String PARAM_FRONT = "FRONT";

	public static final String PARAM_PAGE_SIDE = "PAGE_SIDE";

	public static final String PARAM_PAPER_SOURCE = "PAPER_SOURCE";

	public static final String PARAM_PAGE_SIZE = "PAGE_SIZE";

	public static final String PARAM_TEXT_OFFSET_Y = "TEXT_OFFSET_Y";

	public static final String PARAM_TEXT_OFFSET_X = "TEXT_OFFSET_X";

	public static final String PARAM_PAGE_POSX = "PAGE_POSX";

	public static final String PARAM_PAGE_POSY = "PAGE_POSY";

	public static final String PARAM_PAGE_CONTROL = "PAGE_CONTROL";

	public static final String JAVA_PGM_PARAMETER = "JAVA";

	/**
	 * The leading '/' is part of the literal, as it is for HOST_PGM_PARAMETER.
	 */
	public static final String TRUNCATE_VARIABLES_PGM_PARAMETER = "/TRUNCATE_VARIABLES";

	private static final String PARAM_PGM = "PGM";

	private static final String PROCESS_CANCEL = "ProcessCancel";

	public static final String PARAM_EXPLAINMODE = "EXPLAINMODE";

	/**
	 * Concatenation of constants, so this is the compile-time constant "EXPLAINMODE=1".
	 * EXPLAINMODE_0 likewise is "EXPLAINMODE=0".
	 */
	public static final String EXPLAINMODE_1 = PARAM_EXPLAINMODE + "=1";

	public static final String EXPLAINMODE_0 = PARAM_EXPLAINMODE + "=0";

	public static final String PARAM_KEY = "KEY";

	public static final String PARAM_SET = "SET";

	public static final String PARAM_STG = "STG";

	private static final String PARAM_VARDSC = "VARDSC";

	public static final String HOST_PGM_PARAMETER = "/H";

	private static final String PARAM_PF4 = "PF4";

	private static final String PARAM_ENT = "ENT";

	/**
	 * The literal ends in a space. A prefix match therefore fails on ".GRF" written without a
	 * following character.
	 */
	private static final String COMMAND_GRF = ".GRF ";

	/**
	 * Not a compile-time constant. It is computed by calling Constants.mtextToTwipsX with 32 while
	 * this class initializes, so Constants is loaded at that point.
	 */
	public final static int DEFAULT_COLUMN_WIDTH = Constants.mtextToTwipsX(32, true);

	/**
	 * Keyed by color name, whereas DELPHI_COLOR_NUMBERS below is keyed by an Integer.
	 */
	private static final HashMap<String, Color> DELPHI_COLORS = new HashMap<String, Color>();

	private static final HashMap<Integer, Color> DELPHI_COLOR_NUMBERS = new HashMap<Integer, Color>();

	public static final String EMPTY_STRING = "";

	private static final String PARAM_$$$ = "$$$";

	private static final String PARAM_ALL = "ALL";

	private static final String PARAM_AUTO = "AUTO";

	private static final String PARAM_BACKGROUND = "BACKGROUND";

	public static final String PARAM_BAR = "BAR";

	public static final String PARAM_BEGIN = "BEGIN";

	private static final String PARAM_BEVEL = "BEVEL";

	public static final String PARAM_BOT = "BOT";

	private static final String PARAM_CENTERED = "CENTERED";

	public static final String PARAM_CLR = "CLR";

	public static final String PARAM_COLOR = "COLOR";

	/**
	 * Compile-time constant "COLOR=", the parameter name together with its separator.
	 */
	private static final String PARAM_COLOR_EQ = PARAM_COLOR + "=";

	public static final String PARAM_COMBOBOX = "COMBOBOX";

	public static final String PARAM_COMBODDL = "COMBODDL";

	private static final String PARAM_COMBOITEM = "COMBOITEM";

	public static final String PARAM_CUR = "CUR";

	private static final String PARAM_DATE = "DATE";

	private static final String PARAM_DBL = "DBL";

	private static final String PARAM_DEFAULTORDER = "DEFAULTORDER";

	public static final String PARAM_DPY = "DPY";

	public static final String PARAM_END = "END";

	public static final String PARAM_HINT = "HINT";

	private static final String PARAM_EQ = "EQ";

	private static final String PARAM_ERRPRINT = "ERRPRINT";

	private static final String PARAM_EXPRINT = "EXPRINT";

	private static final String PARAM_FIX = "FIX";

	private static final String PARAM_FON = "FON";

	private static final String PARAM_FONT = "FONT";

	private static final String PARAM_FOCUS_CONTROL = "FOCUSCONTROL";

	public static final String PARAM_FORCE = "FORCE";

	/**
	 * Held as the string "4", not an int, as are the other digit parameters PARAM_ZERO to
	 * PARAM_THREE.
	 */
	private static final String PARAM_FOUR = "4";

	private static final String PARAM_GE = "GE";

	private static final String PARAM_GENMOD = "GENMOD";

	private static final String PARAM_GT = "GT";

	public static final String PARAM_GUI = "GUI";

	public static final String PARAM_HIDE = "HIDE";

	private static final String PARAM_CHECKBOX = "CHECKBOX";

	private static final String PARAM_CHR = "CHR";

	public static final String PARAM_ICON = "ICON";

	private static final String PARAM_IGN = "IGN";

	private static final String PARAM_IMAGE = "IMAGE";

	private static final String PARAM_INC = "INC";

	/**
	 * Mixed case with a trailing colon, both part of the literal.
	 */
	private static final String PARAM_JED_INF = "JEdInf:";

	public static final String PARAM_LANDSCAPE = "LANDSCAPE";

	private static final String PARAM_LE = "LE";

	public static final String PARAM_LIB = "LIB";

	public static final String PARAM_PROPERTY= "PROPERTY";

	private static final String PARAM_LISTBOX = "LISTBOX";

	private static final String PARAM_LISTEND = "LISTEND";

	private static final String PARAM_LISTITEM = "LISTITEM";

	private static final String PARAM_LT = "LT";

	private static final String PARAM_MESSAGE = "MESSAGE";

	private static final String PARAM_MLE = "MLE";

	public static final String PARAM_MODELINFO = "MODELINFO";

	private static final String PARAM_MOSAIC = "MOSAIC";

	private static final String PARAM_MSG = "MSG";

	private static final String PARAM_NE = "NE";

	private static final String PARAM_NH = "NH";

	private static final String PARAM_NL = "NL";

	private static final String PARAM_NOAUTO = "NOAUTO";

	private static final String PARAM_NOCL = "NOCL";

	public static final String PARAM_NOM = "NOM";

	public static final String PARAM_OFF = "OFF";

	private static final String PARAM_ON = "ON";

	public static final String PARAM_INLINE = "INLINE";

	public static final String PARAM_ONE = "1";

	public static final String PARAM_OUT = "OUT";

	public static final String PARAM_PORTRAIT = "PORTRAIT";

	private static final String PARAM_PUSHBUTTON = "PUSHBUTTON";

	private static final String PARAM_RADIOBUTTON = "RADIOBUTTON";

	private static final String PARAM_RADIOEND = "RADIOEND";

	private static final String PARAM_RADIOGROUP = "RADIOGROUP";

	public static final String PARAM_SHORTCUT = "SHORTCUT";

	public static final String PARAM_START = "START";

	public static final String PARAM_STRETCHED = "STRETCHED";

	private static final String PARAM_THREE = "3";

	private static final String PARAM_TILED = "TILED";

	private static final String PARAM_BOX_TOP = "TOP";

	public static final String PARAM_TWO = "2";

	private static final String PARAM_TYP = "TYP";

	private static final String PARAM_WPS = "-WPS-";

	private static final String PARAM_WRAP = "WRAP";

	private static final String PARAM_XPL = "XPL";

	private static final String PARAM_ZERO = "0";

	public static final String PARAM_EXIT = "EXIT";

	public static final String PARAM_OVL = "OVL";

	public static final String PARAM_IPS = "IPS";

	public static final String PARAM_IMM = "IMM";

	private static final String PARAM_MAXLENGTH = "MAXLENGTH";

	private static final String PARAM_BOOKMARK = "BOOKMARK";

	public static final String PARAM_VARIABLE = "VARIABLE";

	/** Parameter des .GRF Befehls: Bar-Code-Typ. */
	public static final String PARAM_CODE = "CODE=";

	/** Parameter des .GRF Befehls: Position der Grafik. */
	public static final String PARAM_POSITION = "POSITION=";

	/** Parameter des .GRF Befehls: Grafik-Datei. */
	public static final String PARAM_INPUT = "INPUT=";

	/**
	 * Like PARAM_CODE, PARAM_POSITION and PARAM_INPUT, this name includes the trailing '='. Its
	 * length (10 for "TILESIZEX=") covers the sign, so whatever follows it is the value.
	 */
	public static final String PARAM_TILESIZEX = "TILESIZEX=";

	public static final String PARAM_TILESIZEY = "TILESIZEY=";

	public static final String PARAM_WIDTH = "WIDTH=";

	/** @see #PARAM_WIDTH */
	public static final String PARAM_HEIGHT = "HEIGHT=";

	public static final String PARAM_RESOLUTION = "RESOLUTION=";

	public static final String PARAM_ORI = "ORI=";

	public static final String PARAM_ORIINV = "ORIINV=";

	public static final String PARAM_SIZE = "SIZE=";

	public static final String PARAM_DATACOLUMNS = "DATACOLUMNS=";

	public static final String PARAM_ERRORLEVEL = "ERRORLEVEL=";

	public static final String PARAM_CONTINUATION = "CONTINUATION=";

	public static final String PARAM_ENCODING = "ENCODING=";

	public static final String PARAM_TEXTPOSITION = "TEXTPOSITION=";

	public static final String PARAM_TEXTFONT = "TEXTFONT=";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType CODE 128. */
	public static final String PARAM_CODE_CODE128 = "CODE128";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType CODE 39. */
	public static final String PARAM_CODE_CODE39 = "CODE39";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType CODE39EXTENDED. */
	public static final String PARAM_CODE_CODE39EXTENDED = "CODE39EXTENDED";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType ECC200. */
	public static final String PARAM_CODE_ECC200 = "ECC200";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType PDF417. */
	public static final String PARAM_CODE_PDF417 = "PDF417";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType ITV25. */
	public static final String PARAM_CODE_ITV25 = "ITV25";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType QR. */
	public static final String PARAM_CODE_QR = "QR";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType EAN128. */
	public static final String PARAM_CODE_EAN128 = "EAN128";

	/** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
	 * CodeType EAN13. */
	public static final String PARAM_CODE_EAN13 = "EAN13";

  /** Barcode im .GRF- Befehl - Attribut <code>CODE=</code>:
   * CodeType EAN8. */
  public static final String PARAM_CODE_EAN8 = "EAN8";

	/**
	 * Includes the trailing '=', like the other .GRF parameter prefixes.
	 */
	public static final String PARAM_CLRINV = "CLRINV=";

	public static final String PARAM_ROTATIONCOMPATIBILITY = "ROTATIONCOMPATIBILITY=";

	public static final String PARAM_TRANSPARENT = "TRANSPARENT=";

	/**
	 * Capitalized "Type" and the lowercase PARAM_TYPE "type" are different strings for equals().
	 * They only coincide under a case-insensitive comparison.
	 */
	public static final String PARAM_GUIDELINE_TYPE = "Type";

	public static final String PARAM_GUIDELINE_POSITION = "Position";

	public static final String PARAM_GUIDELINE_ATTACHMENTS = "AttachedObjects";

	public static final String PARAM_KEY_SCOPE = "ValidFor";

	public static final String KEY_SCOPE_JOB = "job";
	public static final String KEY_SCOPE_PAGE = "page";
	public static final String KEY_SCOPE_DOCUMENT = "document";

	public static final String PARAM_DATA_MODEL_ITEMS = "DataModelItems";

	public static final String PARAM_ALLOW = "allow";

	public static final String PARAM_TYPE = "type";

	public static final String PARAM_NUMBER = "number";

	public static final String PARAM_ID = "id";

	/**
	 * A blank final, so every constructor must assign it exactly once.
	 */
	private final MTextDocumentSyntaxHandler mHandler;

	/**
	 * Stays null until assigned, so any read before that sees null.
	 */
	private OCLHandlerWrapper mOclHandlerWrapper = null;

	/**
	 * One parameter parser per instance, created with the object and reachable from subclasses.
	 */
	protected final CommandParameterParser mParamParser = new CommandParameterParser();

	private final RelaxedModeLevel mRelaxed;

	/**
	 * Not final and null until first assigned.
	 */
	private MTextCommandSupportLevel mLastSupportLevel;

	/** Arten eines aufgerufenen Programms. */
	private static final int LOCAL_PROGRAM = 0;
	/**
	 * The program kinds must keep distinct values, since each one identifies a single kind.
	 */
	private static final int HOST_PROGRAM = 1;
	private static final int REMOTE_PROGRAM = 2;
	private static final int JAVA_PROGRAM = 3;

	/**
	 * All condition keywords are lowercase literals.
	 */
	public static final String KEYWORD_DATE = "date";
	public static final String KEYWORD_TIME = "time";
	public static final String KEYWORD_NUMERIC = "numeric";
	public static final String KEYWORD_STRING = "string";
	private static final String KEYWORD_ISEMPTY = "isempty";
	public static final String KEYWORD_NOT = "not";
	private static final String KEYWORD_ISNUMBER = "isnumber";
	private static final String KEYWORD_ISFLOAT = "isfloat";
	private static final String KEYWORD_ISDATE = "isdate";
	private static final String KEYWORD_ISTIME = "istime";
	public static final String KEYWORD_OR = "or";
	public static final String KEYWORD_AND = "and";
	private static final String KEYWORD_RESOURCE_EXISTS = "resourceexists";

	/**
	 * The NAMES arrays are not final, so the reference can be reassigned after class
	 * initialization. Their maps are final.
	 */
	public static Object[][] FORMFIELD_PARAMS_COMMON_NAMES;

	public static Object[][] FORMFIELD_TEXTFIELD_PARAMS_NAMES;
	/**
	 * A blank static final. It must be assigned exactly once in a static initializer or the class
	 * does not compile. final fixes only the reference; entries can still be added or removed.
	 */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_TEXTFIELD_PARAMS;

	public static final Object[][] FORM_PARAM_NAMES;
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORM_PARAMS;

	public static final Object[][] FORMFIELD_START_PARAMS_NAMES;
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_START_PARAMS;

	public static Object[][] FORMFIELD_CHECKBOX_PARAMS_NAMES;
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_CHECKBOX_PARAMS;

	public static Object[][] FORMFIELD_RADIOBUTTON_PARAMS_NAMES;
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_RADIOBUTTON_PARAMS;

	public static Object[][] FORMFIELD_COMBOBOX_PARAMS_NAMES;
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_COMBOBOX_PARAMS;

	public static Object[][] FORMFIELD_BUTTON_PARAMS_NAMES;
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_BUTTON_PARAMS;

	public static Object[][] FORMFIELD_RADIOGROUP_PARAMS_NAMES;
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_RADIOGROUP_PARAMS;

	public static Object[][] FORMFIELD_SIGNATURE_PARAMS_NAMES;
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_SIGNATURE_PARAMS;

	private VariableValues mEmptyVariables;

	/**
	 * final fixes the array reference only. Its elements, and those of IFKEYWORDS_LENGTH, remain
	 * writable.
	 */
	private static final String[] IFKEYWORDS;

	private static final int[] IFKEYWORDS_LENGTH;

	/**
	 * A set, so repeated commands collapse to a single entry and only membership matters.
	 */
	private static final HashSet<MTextCommand> ALLOWED_AFTER_SWITCH;

}
