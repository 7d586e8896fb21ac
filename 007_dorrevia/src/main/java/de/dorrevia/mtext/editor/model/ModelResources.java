/*
 * Supplies the English message templates for the editor model as a ListResourceBundle. Each public
 * string constant is both the key callers look up and the key stored here, and install() pairs
 * each key with its text when the bundle is constructed. Besides the fixed messages, install()
 * adds one entry per constant of three enums (IfKeyword, FunctionType, AssignSymbol): the key
 * joins a prefix with the constant's name, and the display text comes from a static array indexed
 * by ordinal. The collected pairs end up in mContents, which getContents() hands to
 * ListResourceBundle for its lookups. Placeholders such as {0} are filled in by the code that
 * formats the message, and the comments above many constants give the argument order a template
 * expects.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

import de.dorrevia.mtext.editor.model.Expression.AssignSymbol;
import de.dorrevia.mtext.editor.model.Expression.FunctionType;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser.IfKeyword;

/**
 * Every public constant's value equals its own name, so a key seen in a log is the same text found
 * here. A constant added to this class also needs a matching add() call in install(); otherwise
 * ListResourceBundle has no entry for it and a lookup by that key fails.
 */
public class ModelResources extends ListResourceBundle {
    /**
     * Rows built once by install(), each a two-element String array {key, text}. The field is null
     * until install() runs, and getContents() returns it by reference.
     */
    private Object[][] mContents;

    public static final String VAR_DUPLICATE_VALUE = "VAR_DUPLICATE_VALUE";

    /**
     * BARCODE_ERROR takes one argument, a detail text placed after the "Barcode error:" prefix.
     * BARCODE_ERROR_INVALID_BARCODE_TYPE takes the rejected type, and the other barcode keys map
     * to fixed sentences.
     */
    public static final String BARCODE_ERROR = "BARCODE_ERROR";
    public static final String BARCODE_ERROR_BEGIN_COMMAND_IS_MISSING = "BARCODE_ERROR_BEGIN_COMMAND_IS_MISSING";
    public static final String BARCODE_ERROR_INVALID_PARAMETER = "BARCODE_ERROR_INVALID_PARAMETER";
    /* Parameters: invalid type */
    public static final String BARCODE_ERROR_INVALID_BARCODE_TYPE = "BARCODE_ERROR_INVALID_BARCODE_TYPE";
    /* Parameters: 0=variable name, 1=format, 2=value */
    public static final String CHK_DATE_FORMAT_ERROR = "CHK_DATE_FORMAT_ERROR";
    /* Parameters: 0=variable name, 1=format, 2=value */
    public static final String CHK_DATETIME_FORMAT_ERROR = "CHK_DATETIME_FORMAT_ERROR";
    /* Parameters: 0=variable name, 1=format, 2=value */
    public static final String CHK_TIME_FORMAT_ERROR = "CHK_TIME_FORMAT_ERROR";
    /**
     * Both NO_RESULT keys share the same first sentence, and the TOO_SHORT variant adds the cause.
     * A caller that knows the input was too short gets the more specific text by choosing that
     * key.
     */
    public static final String BARCODE_ERROR_NO_RESULT = "BARCODE_ERROR_NO_RESULT";
    public static final String BARCODE_ERROR_NO_RESULT_TOO_SHORT = "BARCODE_ERROR_NO_RESULT_TOO_SHORT";
    public static final String BARCODE_LIBRARY_NOT_FOUND = "BARCODE_LIBRARY_NOT_FOUND";
    /**
     * The three FORMATTING_ABORTED_* texts each name the .EOJ variant that stopped formatting.
     * ERROR_TOO_MANY_EOJ_LEVELS covers a repeated .EOJ n, and none of these four takes arguments.
     */
    public static final String ERROR_TOO_MANY_EOJ_LEVELS = "ERROR_TOO_MANY_EOJ_LEVELS";
    public static final String FORMATTING_ABORTED_EXIT = "FORMATTING_ABORTED_EXIT";
    public static final String FORMATTING_ABORTED_ERROR = "FORMATTING_ABORTED_ERROR";
    public static final String FORMATTING_ABORTED_ALL = "FORMATTING_ABORTED_ALL";
    /**
     * A fixed text that points the user at the model dialog values rather than at a single
     * command.
     */
    public static final String FORMATTING_WRONG_VALUES = "FORMATTING_WRONG_VALUES";
    /* Parameters: 0=the command name */
    public static final String INVALID_MTEXT_COMMAND = "INVALID_MTEXT_COMMAND";

    /**
     * Nesting errors for text frames and multi-column sections. ERROR_COLUMN_BREAK_IN_LAST_COLUMN
     * takes arguments even though no parameter comment precedes it: its template uses 0 for the
     * current column and 1 for the section's column count.
     */
    public static final String INVALID_TEXTFRAME_NESTING = "INVALID_TEXTFRAME_NESTING";
    public static final String ERROR_COLUMN_BREAK_NOT_IN_MULTICOLS = "ERROR_COLUMN_BREAK_NOT_IN_MULTICOLS";
    public static final String ERROR_COLUMN_BREAK_IN_LAST_COLUMN = "ERROR_COLUMN_BREAK_IN_LAST_COLUMN";
    public static final String ERROR_MULTICOLS_NOT_IN_TEXTFRAME = "ERROR_MULTICOLS_NOT_IN_TEXTFRAME";

    /* Parameters: 0=the expression, 1=the part in the expression that is not valid */
    public static final String INVALID_VARIABLE_NAME = "INVALID_VARIABLE_NAME";
    /* Parameters: 0=the expression, 1=the part in the expression that is not valid */
    public static final String DELAYED_VARIABLE_NOT_ALLOWED = "DELAYED_VARIABLE_NOT_ALLOWED";
    /* Parameters: 0=the command name 1=the method name */
    public static final String ERROR_NOT_IMPLEMENTED = "ERROR_NOT_IMPLEMENTED";
    /* Parameters: 0=the parameter, 1=the command name */
    public static final String INVALID_PARAMETER = "INVALID_PARAMETER";
    /* Parameters: 0=the parameter, 1=the current parameter being processed, 2=the command name */
    public static final String INVALID_PARAMETER2 = "INVALID_PARAMETER2";
    /* Parameters: 0=invalid token, 1=position, 2=command name, 3=expected token */
    public static final String INVALID_TOKEN = "INVALID_TOKEN";
    /* Parameters: 0=position, 1=command name, 2=expected token */
    public static final String MISSING_TOKEN = "MISSING_TOKEN";
    /* Parameters: 0=command name, 1=starting position of parameter */
    public static final String MISSING_CLOSING_APOS = "MISSING_CLOSING_APOS";
    /* Parameters: the command name */
    public static final String INVALID_NUMBER_OF_PARAMETERS = "INVALID_NUMBER_OF_PARAMETERS";
    /* Parameters: the command name and the number of expected parameters */
    public static final String TOO_MANY_PARAMETERS = "TOO_MANY_PARAMETERS";
    /* Parameters: the command name and the number of expected parameters */
    public static final String TOO_MANY_PARAMETERS_ONE = "TOO_MANY_PARAMETERS_ONE";
    /* Parameters: the command name */
    public static final String TOO_MANY_PARAMETERS_NONE = "TOO_MANY_PARAMETERS_NONE";
    /* Parameters: the variable name and the command name */
    public static final String INVALID_COMMAND_VARIABLE = "INVALID_COMMAND_VARIABLE";
    /* Parameters: 0=the variable, 1=the command name */
    public static final String DELAYED_VARIABLE_NOT_ALLOWED_IN_COMMAND = "DELAYED_VARIABLE_NOT_ALLOWED_IN_COMMAND";
    /* Parameters: 0=variable name, 1=value */
    public static final String CHK_EURODATE_ERROR = "CHK_EURODATE_ERROR";
    /* Parameters: 0=variable name, 1=value */
    public static final String CHK_DATE_ERROR = "CHK_DATE_ERROR";
    /* Parameters: 0=variable name, 1=value */
    public static final String CHK_TIME_ERROR = "CHK_TIME_ERROR";
    /* Parameters: 0=variable name, 1=value */
    public static final String CHK_NUMERIC_ERROR = "CHK_NUMERIC_ERROR";
    /* Parameters: 0=variable name, 1=value */
    public static final String CHK_ARITHMETIC_ERROR = "CHK_ARITHMETIC_ERROR";
    /* Parameters: 0=variable name, 1=value */
    public static final String CHK_PRINTER_NAME_ERROR = "CHK_PRINTER_NAME_ERROR";
    /* Parameters: 0=variable name */
    public static final String CHK_MANDATORY_ERROR = "CHK_MANDATORY_ERROR";
    /* Parameters: 0=variable name, 1=allowed values, 2=value */
    public static final String CHK_VALUES_ERROR = "CHK_VALUES_ERROR";
    /* Parameters: 0=variable name */
    public static final String CHK_EURODATE_ERROR_UNKNOWNVAL = "CHK_EURODATE_ERROR_UNKNOWNVAL";
    /* Parameters: 0=variable name */
    public static final String CHK_DATE_ERROR_UNKNOWNVAL = "CHK_DATE_ERROR_UNKNOWNVAL";
    /* Parameters: 0=variable name */
    public static final String CHK_TIME_ERROR_UNKNOWNVAL = "CHK_TIME_ERROR_UNKNOWNVAL";
    /* Parameters: 0=variable name */
    public static final String CHK_NUMERIC_ERROR_UNKNOWNVAL = "CHK_NUMERIC_ERROR_UNKNOWNVAL";
    /* Parameters: 0=variable name */
    public static final String CHK_ARITHMETIC_ERROR_UNKNOWNVAL = "CHK_ARITHMETIC_ERROR_UNKNOWNVAL";
    /* Parameters: 0=variable name */
    public static final String CHK_PRINTER_NAME_ERROR_UNKNOWNVAL = "CHK_PRINTER_NAME_ERROR_UNKNOWNVAL";
    /* Parameters: 0=variable name */
    public static final String CHK_MANDATORY_ERROR_UNKNOWNVAL = "CHK_MANDATORY_ERROR_UNKNOWNVAL";
    /* Parameters: 0=variable name, 1=allowed values */
    public static final String CHK_VALUES_ERROR_UNKNOWNVAL = "CHK_VALUES_ERROR_UNKNOWNVAL";
    /* Parameters: 0=variable name, 1=maximum length, 2=value */
    public static final String CHK_MAXLEN_ERROR = "CHK_MAXLEN_ERROR";
    /* Parameters: 0=message */
    public static final String MSG_ERROR_MESSAGE = "MSG_ERROR_MESSAGE";
    /**
     * EXPLAIN_CANCELED and INITIAL_MODEL_DIALOG_MESSAGE map to short fixed texts without
     * placeholders.
     */
    public static final String EXPLAIN_CANCELED = "EXPLAIN_CANCELED";
    /* Parameters: 0=value, 1=command name */
    public static final String INVALID_NUMBER_PARAMETER = "INVALID_NUMBER_PARAMETER";
    public static final String INITIAL_MODEL_DIALOG_MESSAGE = "INITIAL_MODEL_DIALOG_MESSAGE";
    /* Parameters: 0=the return code */
    public static final String PROGRAM_EXECUTION_ERROR = "PROGRAM_EXECUTION_ERROR";
    /* Parameters: 0=the return code, 1=the error message */
    public static final String PROGRAM_EXECUTION_ERROR_MESSAGE = "PROGRAM_EXECUTION_ERROR_MESSAGE";
    /**
     * MODEL_SEARCH_CANCELED and WATERMARK_NOT_FOUND take no arguments. The watermark text ends in
     * a colon with nothing after it in the template itself.
     */
    public static final String MODEL_SEARCH_CANCELED = "MODEL_SEARCH_CANCELED";
    public static final String WATERMARK_NOT_FOUND = "WATERMARK_NOT_FOUND";
    /**
     * Table structure errors. All six are fixed texts naming the .CELL, .ROW or .TABLE command
     * involved, so no arguments are passed for them.
     */
    public static final String CELL_OUTSIDE_OF_TABLE = "CELL_OUTSIDE_OF_TABLE";
    public static final String ROW_OUTSIDE_OF_TABLE = "ROW_OUTSIDE_OF_TABLE";
    public static final String INNER_TABLES_NOT_SUPPORTED = "INNER_TABLES_NOT_SUPPORTED";
    public static final String CELL_END_OUTSIDE_OF_TABLE = "CELL_END_OUTSIDE_OF_TABLE";
    public static final String TABLE_END_OUTSIDE_OF_TABLE = "TABLE_END_OUTSIDE_OF_TABLE";
    public static final String ROW_END_OUTSIDE_OF_TABLE = "ROW_END_OUTSIDE_OF_TABLE";
    /* Parameters: 0=class name */
    public static final String PGM_JAVA_CLASS_NOT_FOUND = "PGM_JAVA_CLASS_NOT_FOUND";
    /**
     * A fixed text about the document lacking a base project.
     */
    public static final String NO_BASE_ERROR = "NO_BASE_ERROR";
    /* Parameters: 0=value, 1=the command name, 2=the minimum value, 3=the maximum value */
    public static final String VALUE_OUT_OF_RANGE = "VALUE_OUT_OF_RANGE";
    /* Parameters: 0=expression, 1=value */
    public static final String NUMERIC_CONDITION_EVALUATION_FAILED = "NUMERIC_CONDITION_EVALUATION_FAILED";
    /* Parameters: 0=value, 1=pattern */
    public static final String DATE_CONDITION_EVALUATION_FAILED = "DATE_CONDITION_EVALUATION_FAILED";
    /**
     * Takes the same two arguments as DATE_CONDITION_EVALUATION_FAILED above, value then pattern,
     * as its template in install() shows.
     */
    public static final String TIME_CONDITION_EVALUATION_FAILED = "TIME_CONDITION_EVALUATION_FAILED";
    /* Parameters: 0=the font which wasn't found, 1=the font being used */
    public static final String FONT_NOT_FOUND = "FONT_NOT_FOUND";
    /**
     * Limit messages for goto loops and model nesting. Both are fixed texts and carry no count, so
     * the exceeded limit itself does not appear in the message.
     */
    public static final String INFINITE_GOTO_LOOP = "INFINITE_GOTO_LOOP";
    public static final String INFINITE_MODEL_NESTING = "INFINITE_MODEL_NESTING";
    /* Parameters: the keyword that must be used */
    public static final String EXPECTED_KEYWORD = "EXPECTED_KEYWORD";
    /* Parameters: the keywords that may be used */
    public static final String EXPECTED_KEYWORDS = "EXPECTED_KEYWORDS";
    /* Parameters: the keywords that may be used */
    public static final String EXPECTED_KEYWORD_OR_INTEGER = "EXPECTED_KEYWORD_OR_INTEGER";
    /**
     * Takes one argument, the keyword list, in the same way as EXPECTED_KEYWORD_OR_INTEGER.
     * EXPECTED_KEYWORD_OR_MODEL does the same.
     */
    public static final String EXPECTED_KEYWORD_OR_INTEGER_OR_VARIABLE = "EXPECTED_KEYWORD_OR_INTEGER_OR_VARIABLE";
    public static final String EXPECTED_KEYWORD_OR_MODEL = "EXPECTED_KEYWORD_OR_MODEL";
    /**
     * From here the EXPECTED_* keys are mostly fixed texts that describe the accepted syntax by
     * example. The exceptions are EXPECTED_TAB_STOP_KEYWORDS, EXPECTED_KEYWORD_CHARACTER and the
     * range entries, which take arguments.
     */
    public static final String EXPECTED_BULLET_FONT = "EXPECTED_BULLET_FONT";
    public static final String EXPECTED_COLOR = "EXPECTED_COLOR";
    public static final String EXPECTED_DATE_FORMAT = "EXPECTED_DATE_FORMAT";
    public static final String EXPECTED_EOL = "EXPECTED_EOL";
    public static final String EXPECTED_EXISTING_STYLE_NAME = "EXPECTED_EXISTING_STYLE_NAME";
    public static final String EXPECTED_STYLE_NAME = "EXPECTED_STYLE_NAME";
    public static final String EXPECTED_EXISTING_LAYOUT_NAME = "EXPECTED_EXISTING_LAYOUT_NAME";
    public static final String EXPECTED_PROJECT_NAME = "EXPECTED_PROJECT_NAME";
    public static final String EXPECTED_FONT_ATTRIBUTE = "EXPECTED_FONT_ATTRIBUTE";
    public static final String EXPECTED_FONT_NUMBER = "EXPECTED_FONT_NUMBER";
    public static final String EXPECTED_IMG_BACKGROUND_TYPE = "EXPECTED_IMG_BACKGROUND_TYPE";
    public static final String EXPECTED_IMG_COLOR = "EXPECTED_IMG_COLOR";
    public static final String EXPECTED_INTEGER = "EXPECTED_INTEGER";
    public static final String EXPECTED_INTEGER_LIST = "EXPECTED_INTEGER_LIST";
    public static final String EXPECTED_INVALID_PGM_PARAM_COMBINATION = "EXPECTED_INVALID_PGM_PARAM_COMBINATION";
    public static final String EXPECTED_LANGUAGE = "EXPECTED_LANGUAGE";
    public static final String EXPECTED_MODEL_NAME = "EXPECTED_MODEL_NAME";
    public static final String EXPECTED_NUMERIC_VARIABLE_NAME = "EXPECTED_NUMERIC_VARIABLE_NAME";
    public static final String EXPECTED_SINGLE_CHARACTER = "EXPECTED_SINGLE_CHARACTER";
    public static final String EXPECTED_TAB_STOPS = "EXPECTED_TAB_STOPS";
    /* Parameters: 0=the keywords to be used */
    public static final String EXPECTED_TAB_STOP_KEYWORDS = "EXPECTED_TAB_STOP_KEYWORDS";
    public static final String EXPECTED_UNIT_VALUE = "EXPECTED_UNIT_VALUE";
    public static final String EXPECTED_VALUE = "EXPECTED_VALUE";
    /**
     * Takes two arguments, 0 the lower and 1 the upper limit. The _MIN and _MAX variants below
     * each take a single bound for a range open on one side.
     */
    public static final String EXPECTED_VALUE_IN_RANGE = "EXPECTED_VALUE_IN_RANGE";
    /* Parameters: 0=the lower allowed limit */
    public static final String EXPECTED_VALUE_IN_RANGE_MIN = "EXPECTED_VALUE_IN_RANGE_MIN";
    /* Parameters: 0=the upper allowed limit */
    public static final String EXPECTED_VALUE_IN_RANGE_MAX = "EXPECTED_VALUE_IN_RANGE_MAX";
    public static final String EXPECTED_VARIABLE_NAME = "EXPECTED_VARIABLE_NAME";
    /* Parameters: 0=the character (keyword) to be specified */
    public static final String EXPECTED_KEYWORD_CHARACTER = "EXPECTED_KEYWORD_CHARACTER";
    /**
     * EXPECTED_DATA_PROVIDER_NAME is a fixed text. EXPECTED_FORMFIELD_NAME spells out the allowed
     * name characters in its template.
     */
    public static final String EXPECTED_DATA_PROVIDER_NAME = "EXPECTED_DATA_PROVIDER_NAME";
    public static final String EXPECTED_FORMFIELD_NAME = "EXPECTED_FORMFIELD_NAME";
    /* Parameters: 0=the provider name */
    public static final String PROVIDER_NOT_FOUND = "PROVIDER_NOT_FOUND";

    /**
     * Table header structure errors, all fixed texts, parallel to the table errors above but for
     * .TABLEHEADER and its END form.
     */
    public static final String INNER_TABLEHEADERS_NOT_SUPPORTED = "INNER_TABLEHEADERS_NOT_SUPPORTED";
    public static final String TABLEHEADER_END_OUTSIDE_OF_TABLEHEADER = "TABLEHEADER_END_OUTSIDE_OF_TABLEHEADER";
    public static final String TABLEHEADER_END_MISSING = "TABLEHEADER_END_MISSING";
    public static final String TABLEHEADER_OUTSIDE_OF_TABLE = "TABLEHEADER_OUTSIDE_OF_TABLE";
    /**
     * A fixed text carrying no size, so the exceeded limit is not reported.
     */
    public static final String MAXIMAL_PARAGRAPH_SIZE_EXCEEDED = "MAXIMAL_PARAGRAPH_SIZE_EXCEEDED";
    /* Parameters: 0=date or time format string */
    public static final String INVALID_DATETIME_FORMAT = "INVALID_DATETIME_FORMAT";
    /* Parameters: 0=the name of the resource */
    public static final String RESOURCE_NOT_FOUND = "RESOURCE_NOT_FOUND";
    /* Parameters: 0=the path of the rules file */
    public static final String INSERTION_POINT_RULES_NOT_FOUND = "INSERTION_POINT_RULES_NOT_FOUND";
    /* Parameters: 0=the rules file path */
    public static final String INSERTION_POINT_RULES_INVALID_PATH = "INSERTION_POINT_RULES_INVALID_PATH";
    /* Parameters: 0=the rules file path */
    public static final String INSERTION_POINT_READ_ERROR = "INSERTION_POINT_READ_ERROR";
    /* Parameters: 0=the attachment name */
    public static final String ATTACHMENT_NOT_FOUND = "ATTACHMENT_NOT_FOUND";
    /* Parameters: 0=the invalid location */
    public static final String ATTACHMENT_URI_INVALID = "ATTACHMENT_URI_INVALID";
    /* M/FT server errors */
    public static final String EDITXFT077_NOT_INSTALLED = "EDITXFT077_NOT_INSTALLED";
    /**
     * Server transfer errors. The number inside each key is part of the key string only; the texts
     * are fixed and take no arguments.
     */
    public static final String EDITXFT099_HOST_NOT_AVAILABLE = "EDITXFT099_HOST_NOT_AVAILABLE";
    public static final String EDITXFT100_TRANSFER_PROG_NOT_AVAILABLE = "EDITXFT100_TRANSFER_PROG_NOT_AVAILABLE";
    public static final String EDITXFT101_CANNOT_DISPLAY_CHARS = "EDITXFT101_CANNOT_DISPLAY_CHARS";
    public static final String EDITXFT102_DOC_DOES_NOT_EXIST = "EDITXFT102_DOC_DOES_NOT_EXIST";
    public static final String EDITXFT103_DOC_ALREADY_EXISTS = "EDITXFT103_DOC_ALREADY_EXISTS";
    public static final String EDITXFT104_DOC_BEING_PROCESSED = "EDITXFT104_DOC_BEING_PROCESSED";
    public static final String EDITXFT105_NOT_ALLOWED = "EDITXFT105_NOT_ALLOWED";
    public static final String EDITXFT106_NOT_ALLOWED_GROUP = "EDITXFT106_NOT_ALLOWED_GROUP";
    public static final String EDITXFT107_TRANSFER_ERROR = "EDITXFT107_TRANSFER_ERROR";

    /* End of M/FT server errors */
    public static final String CASE_WITHOUT_SWITCH = "CASE_WITHOUT_SWITCH";
    /**
     * CASE_DEFAULT_WITHOUT_SWITCH and CASE_EXPECTED are fixed texts. DUPLICATE_CASE and
     * CASE_AFTER_CASE_DEFAULT carry the case constant as argument 0.
     */
    public static final String CASE_DEFAULT_WITHOUT_SWITCH = "CASE_DEFAULT_WITHOUT_SWITCH";
    public static final String CASE_EXPECTED = "CASE_EXPECTED";
    /* Parameters: 0=the case constant */
    public static final String DUPLICATE_CASE = "DUPLICATE_CASE";
    /**
     * Fixed text with no argument. Unlike DUPLICATE_CASE there is no constant to name, because
     * only one .CASE_DEFAULT can be meant.
     */
    public static final String DUPLICATE_CASE_DEFAULT = "DUPLICATE_CASE_DEFAULT";
    /* Parameters: 0=the command name */
    public static final String CONSTANT_EXPRESSION_EXPECTED = "CONSTANT_EXPRESSION_EXPECTED";
    /* Parameters: 0=the command name 1=the allowed keywords for the command 2=the found keyword */
    public static final String COMMAND_NOT_ALLOWED_HERE = "COMMAND_NOT_ALLOWED_HERE";
    /* Parameters: 0=the case constant */
    public static final String CASE_AFTER_CASE_DEFAULT = "CASE_AFTER_CASE_DEFAULT";
    /* Parameters: 0=the metadata name */
    public static final String METADATA_NOT_FOUND = "METADATA_NOT_FOUND";
    /**
     * Open/close pairing errors for setContent: the first key is reported when a start meets an
     * open block, the second when a close meets none. TABLE_CONTENT_OUTSIDE_CELL is a fixed
     * scoping text.
     */
    public static final String INVALID_SETCONTENT_ALREADY_STARTED = "INVALID_SETCONTENT_ALREADY_STARTED";
    public static final String INVALID_SETCONTENT_NESTING = "INVALID_SETCONTENT_NESTING";
    public static final String TABLE_CONTENT_OUTSIDE_CELL = "TABLE_CONTENT_OUTSIDE_CELL";
    /* Parameters: 0=the format pattern, 1=the command name */
    public static final String INVALID_FORMAT_PATTERN = "INVALID_FORMAT_PATTERN";
    /**
     * The same start/close pairing as the setContent keys above, for note definitions.
     */
    public static final String INVALID_NOTE_ALREADY_STARTED = "INVALID_NOTE_ALREADY_STARTED";
    public static final String INVALID_NOTE_NESTING = "INVALID_NOTE_NESTING";
    /* Parameters: 0=the note ID */
    public static final String NOTE_DEFINITION_NOT_FOUND = "NOTE_DEFINITION_NOT_FOUND";

    /**
     * Fixed texts. The local-variable one names the places where local variables are rejected:
     * directly inside table header or footer, or note source.
     */
    public static final String INVALID_USAGE_OF_LOCAL_VARIABLE = "INVALID_USAGE_OF_LOCAL_VARIABLE";
    public static final String INVALID_USAGE_OF_VARIABLE = "INVALID_USAGE_OF_VARIABLE";
    /**
     * Fixed text that does not name the serial definition involved.
     */
    public static final String DUPLICATE_SERIAL_DEFINITION = "DUPLICATE_SERIAL_DEFINITION";

    /* 0: data node name, 1: detail message */
    public static final String DATA_MODEL_NODE_VALIDATION_FAILED = "DATA_MODEL_NODE_VALIDATION_FAILED";
    /**
     * Link errors, all three fixed texts without arguments.
     */
    public static final String EMPTY_LINK = "EMPTY_LINK";
    public static final String WRONG_FORMAT_LINK = "WRONG_FORMAT_LINK";
    public static final String INVALID_LINK = "INVALID_LINK";
    /* 0: document name, 1: output name */
    public static final String FORMATTING_ERROR = "FORMATTING_ERROR";
    /* 0: document name, 1: output name, 2: detailed error message */
    public static final String UNEXPECTED_FORMATTING_ERROR = "UNEXPECTED_FORMATTING_ERROR";
    /* 0: document name, 1: output name, 2: detailed error message */
    public static final String POSTPROCESS_ERROR = "POSTPROCESS_ERROR";

    /**
     * Takes argument 0, the provisioning name, in its template, though no parameter comment
     * precedes it. The next two keys are fixed texts.
     */
    public static final String PROVISIONING_SERVICE_NOT_FOUND = "PROVISIONING_SERVICE_NOT_FOUND";
    public static final String CONFIGURE_PROVISIONING_SERVICES = "CONFIGURE_PROVISIONING_SERVICES";
    public static final String DATA_MODEL_NODE_DEF_CHANGED = "DATA_MODEL_NODE_DEF_CHANGED";
    
    /**
     * The template in install() takes argument 0, the image name, although no parameter comment
     * says so.
     */
    public static final String UNKNOWN_FILE_FORMAT = "UNKNOWN_FILE_FORMAT";
    
    /**
     * Fixed text that states the rule: an inline barcode's BEGIN command must carry an ID.
     */
    public static final String INLINE_BARCODE_ID_MISSING = "INLINE_BARCODE_ID_MISSING";
    
    /**
     * MULTIPLE_FORMATTING_ERRORS is a heading ending in a colon. AND_MORE is a fixed trailer with
     * no count.
     */
    public static final String MULTIPLE_FORMATTING_ERRORS = "MULTIPLE_FORMATTING_ERRORS";
    public static final String AND_MORE = "AND_MORE";
    
    /**
     * Style title templates. Bullet and numbering titles use arguments 0 and 1, while the outline
     * title uses only 1, so any argument 0 passed for it does not appear.
     */
    public static final String BULLET_STYLE_TITLE = "BULLET_STYLE_TITLE";
    public static final String NUMBERING_STYLE_TITLE = "NUMBERING_STYLE_TITLE";
    public static final String OUTLINE_STYLE_TITLE = "OUTLINE_STYLE_TITLE";
    
    /**
     * Builds the table eagerly, so every instance holds its own freshly built rows.
     */
    public ModelResources() {
        super();
        // Must run before any lookup, because getContents() returns mContents as it is, and
        // ListResourceBundle fails with a NullPointerException if it is handed a null contents
        // array.
        install();
    }

    /**
     * Appends one {id, value} row to the raw list. The list holds only String arrays, which the
     * final toArray in install() relies on.
     */
    private void add(List list, String id, String value) {
        // A null key is dropped silently; ListResourceBundle rejects null keys when it loads its
        // table, so such a row must not reach it.
        if (id == null) {
            return;
        }
        // A missing text falls back to the key. For example, add(list, "K", null) stores {"K","K"}
        // and prints "ModelResources: Null value for K" to stderr. This also happens for any enum
        // constant whose display-array slot below was never assigned, and without the fallback
        // ListResourceBundle would throw on the null value.
        if (value == null) {
            value = id;
            System.err.println("ModelResources: Null value for " + id);
        }
        // A new two-element array per call, so rows never share storage.
        String[] entry = { id, value };
        list.add(entry);
    }

    /**
     * ListResourceBundle calls this when it first fills its lookup map. Because that map is filled
     * by putting rows in order, a key added twice in install() ends up with the later text.
     */
    @Override
    protected Object[][] getContents() {
        return mContents;
    }

    /**
     * Fills a list with the fixed texts first, then with one generated row per constant of each of
     * the three enums. It then turns the list into a String[][] and casts that to Object[][],
     * which array covariance allows. Nothing is returned, and the result lands in mContents.
     */
    private void install() {
        ArrayList contents = new ArrayList();

        /* ------------- language specific entries --------------------- */
        add(contents, VAR_DUPLICATE_VALUE, "Duplicate");
        // BARCODE_ERROR's template places the detail argument after a fixed prefix. For example, a
        // detail of "bad check digit" reads "Barcode error: bad check digit".
        add(contents, BARCODE_ERROR, "Barcode error: {0}");
        add(contents, BARCODE_ERROR_BEGIN_COMMAND_IS_MISSING, "BEGIN command is missing.");
        add(contents, BARCODE_ERROR_INVALID_PARAMETER, "Invalid parameter.");
        add(contents, BARCODE_ERROR_INVALID_BARCODE_TYPE, "Invalid barcode type: \"{0}\"");
        // The format-check templates take three arguments, variable name, expected format and
        // current value, matching the parameter comments on the constants. Format and value are
        // shown in escaped double quotes.
        add(contents, CHK_DATE_FORMAT_ERROR, "Variable {0} must contain a valid date in the format \"{1}\". "
                + "Current value is \"{2}\""); // CHK_DATE_FORMAT_ERROR
        add(contents, CHK_DATETIME_FORMAT_ERROR, "Variable {0} must contain a valid date and time in the format "
                + "\"{1}\". Current value is \"{2}\""); // CHK_DATETIME_FORMAT_ERROR
        add(contents, CHK_TIME_FORMAT_ERROR, "Variable {0} must contain a valid time in the format \"{1}\". "
                + "Current value is \"{2}\""); // CHK_TIME_FORMAT_ERROR
        add(contents, BARCODE_ERROR_NO_RESULT, "Barcode settings are invalid, no barcode could be created.");
        add(contents, BARCODE_ERROR_NO_RESULT_TOO_SHORT,
                "Barcode settings are invalid, no barcode could be created. Barcode input is too short");
        add(contents, BARCODE_LIBRARY_NOT_FOUND, "Barcode library kwBarJNI not found.");
        // The .EOJ templates name the command variants literally, so renaming a variant in the
        // syntax means editing these texts too.
        add(contents, ERROR_TOO_MANY_EOJ_LEVELS, "The command .EOJ n was executed too many times.");
        add(contents, FORMATTING_ABORTED_EXIT, "Formatting aborted through .EOJ EXPRINT.");
        add(contents, FORMATTING_ABORTED_ERROR, "Formatting aborted through .EOJ ERRPRINT.");
        add(contents, FORMATTING_ABORTED_ALL, "Formatting aborted through .EOJ ALL.");
        add(contents, FORMATTING_WRONG_VALUES,
                "There were errors formatting the document. Please verify the values in model dialogs.");
        add(contents, INVALID_MTEXT_COMMAND, "Invalid command: {0}");
        add(contents, INVALID_TEXTFRAME_NESTING,
                "Command to close text frame found but there is no text frame open.");
        add(contents, ERROR_COLUMN_BREAK_NOT_IN_MULTICOLS,
                "Column break found outside of multiple column formatting");
        // Uses {0} for the current column and {1} for the section's column count. With 3 and 3 it
        // reads "current column is already 3 and current section has 3 columns."
        add(contents, ERROR_COLUMN_BREAK_IN_LAST_COLUMN, "Column break found, "
                + "but current column is already {0} and current section has {1} columns.");
        add(contents, ERROR_MULTICOLS_NOT_IN_TEXTFRAME,
                "Section with multiple columns cannot be used inside of a text frame.");
        // Arguments appear out of order: {1}, the invalid part, comes before {0}, the whole
        // expression. Callers still pass them in parameter order, expression first.
        add(contents, INVALID_VARIABLE_NAME, "Invalid variable name {1}  found in expression {0}");
        add(contents, DELAYED_VARIABLE_NOT_ALLOWED, "Variable name {1} in expression {0} is invalid. "
                + "Delayed variable is not allowed here.");
        add(contents, ERROR_NOT_IMPLEMENTED, "Handling of command {0} is not implemented in method {1}");
        add(contents, INVALID_PARAMETER, "Invalid parameter \"{0}\" in command \"{1}\"");
        add(contents, INVALID_PARAMETER2, "Invalid parameter \"{0}\" when processing \"{1}\" in command \"{2}\"");
        add(contents, INVALID_TOKEN, "Invalid token \"{0}\" found at position {1} in command \"{2}\"."
                + " Expected token was {3}.");
        // The expected token {2} opens the sentence and the position {0} follows, so argument
        // order differs from reading order.
        add(contents, MISSING_TOKEN, "\"{2}\" was expected at position {0} in command \"{1}\".");
        add(contents, MISSING_CLOSING_APOS, 
                "Missing closing apostrophe in command \"{0}\" for the parameter started at position {1}.");
        add(contents, INVALID_NUMBER_OF_PARAMETERS, "Invalid number of parameters in command \"{0}\"");
        // The three templates differ only in the plural form and in whether a count is shown. With
        // 2 expected the first reads "Only 2 parameters expected."; _ONE says "parameter", and
        // _NONE takes just the command name.
        add(contents, TOO_MANY_PARAMETERS, "Too many parameters in command \"{0}\". Only {1} parameters expected.");
        add(contents, TOO_MANY_PARAMETERS_ONE, "Too many parameters in command \"{0}\". Only {1} parameter expected.");
        add(contents, TOO_MANY_PARAMETERS_NONE, "No parameters were expected in command \"{0}\".");
        add(contents, INVALID_COMMAND_VARIABLE, "Invalid target variable name \"{0}\" in command \"{1}\"");
        add(contents, DELAYED_VARIABLE_NOT_ALLOWED_IN_COMMAND, "Invalid variable name \"{0}\" in command \"{1}\". "
                + "Delayed variable is not allowed here.");
        // Unlike CHK_DATE_ERROR, the expected format is written into the text as yyyy-MM-dd rather
        // than passed in, so argument 1 is the current value.
        add(contents, CHK_EURODATE_ERROR, "Variable {0} must contain a valid date in the format yyyy-MM-dd. "
                + "Current value is \"{1}\"");
        add(contents, CHK_DATE_ERROR, "Variable {0} must contain a valid date. Current value is \"{1}\"");
        add(contents, CHK_TIME_ERROR, "Variable {0} must contain a valid time. Current value is \"{1}\"");
        // CHK_NUMERIC_ERROR asks for a whole number, while CHK_ARITHMETIC_ERROR accepts any
        // number. The two keys are not interchangeable.
        add(contents, CHK_NUMERIC_ERROR, "Variable {0} must contain a valid whole number. Current value is \"{1}\"");
        add(contents, CHK_ARITHMETIC_ERROR, "Variable {0} must contain a valid number. Current value is \"{1}\"");
        add(contents, CHK_PRINTER_NAME_ERROR,
                "Variable {0} must contain a valid printer name. Current value is \"{1}\"");
        add(contents, CHK_MANDATORY_ERROR, "Variable {0} must be set.");
        add(contents, CHK_VALUES_ERROR, "Variable {0} may contain only one of the values: {1}. "
                + "Current value is \"{2}\"");
        // The _UNKNOWNVAL variants repeat the check texts without the "Current value" clause, so
        // they need one argument fewer. CHK_VALUES_ERROR_UNKNOWNVAL still takes the allowed values
        // as argument 1.
        add(contents, CHK_EURODATE_ERROR_UNKNOWNVAL, "Variable {0} must contain a valid date in the format "
                + "yyyy-MM-dd.");
        add(contents, CHK_DATE_ERROR_UNKNOWNVAL, "Variable {0} must contain a valid date.");
        add(contents, CHK_TIME_ERROR_UNKNOWNVAL, "Variable {0} must contain a valid time.");
        add(contents, CHK_NUMERIC_ERROR_UNKNOWNVAL, "Variable {0} must contain a valid whole number.");
        add(contents, CHK_ARITHMETIC_ERROR_UNKNOWNVAL, "Variable {0} must contain a valid number.");
        add(contents, CHK_PRINTER_NAME_ERROR_UNKNOWNVAL, "Variable {0} must contain a valid printer name.");
        add(contents, CHK_MANDATORY_ERROR_UNKNOWNVAL, "Variable {0} must be set.");
        add(contents, CHK_VALUES_ERROR_UNKNOWNVAL, "Variable {0} may contain only one of the values: {1}.");
        // Three arguments, name, maximum length and current value. With (NAME, 5, abcdefg) it
        // names NAME, the limit 5 and the quoted value abcdefg, in that order.
        add(contents, CHK_MAXLEN_ERROR, "Variable {0} may contain only up to {1} characters. Current value is \"{2}\"");
        add(contents, MSG_ERROR_MESSAGE, "Error: {0}");
        add(contents, EXPLAIN_CANCELED, "Explain canceled");
        add(contents, INVALID_NUMBER_PARAMETER, "Invalid numeric value \"{0}\" in command {1}");
        add(contents, INITIAL_MODEL_DIALOG_MESSAGE, "Please enter data");
        add(contents, PROGRAM_EXECUTION_ERROR, "Program execution terminated with an error. RC={0}");
        // The error message {1} comes before the return code {0} in the text, matching the
        // parameter comment on the constant.
        add(contents, PROGRAM_EXECUTION_ERROR_MESSAGE, "Program execution terminated with error \"{1}\". RC={0}");
        add(contents, MODEL_SEARCH_CANCELED, "Model search canceled.");
        add(contents, WATERMARK_NOT_FOUND, "Watermark configuration not found:");
        add(contents, CELL_OUTSIDE_OF_TABLE, "Command .CELL is only allowed inside tables.");
        add(contents, ROW_OUTSIDE_OF_TABLE, "Command .ROW is only allowed inside tables.");
        add(contents, INNER_TABLES_NOT_SUPPORTED, "Inner tables are currently not supported.");
        add(contents, CELL_END_OUTSIDE_OF_TABLE, "Command .CELL END found outside of table cell.");
        add(contents, TABLE_END_OUTSIDE_OF_TABLE, "Command .TABLE END found outside of a table.");
        add(contents, ROW_END_OUTSIDE_OF_TABLE, "Command .ROW END not expected here.");
        add(contents, PGM_JAVA_CLASS_NOT_FOUND, "Class \"{0}\" not found.");
        add(contents, NO_BASE_ERROR, "No base project specified in the document.");
        // Four arguments: value, command name, then the lower and upper bounds as {2} and {3}.
        add(contents, VALUE_OUT_OF_RANGE, "Value \"{0}\" in command {1} is out of range. The value must be between {2} and {3}.");
        add(contents, NUMERIC_CONDITION_EVALUATION_FAILED, "Numeric condition evaluation failed. Expression \"{0}\" is not numeric, its value is \"{1}\".");
        add(contents, DATE_CONDITION_EVALUATION_FAILED, "Date evaluation in condition failed for value \"{0}\" with the pattern \"{1}\"");
        add(contents, TIME_CONDITION_EVALUATION_FAILED, "Time evaluation in condition failed for value \"{0}\" with the pattern \"{1}\"");
        // Argument 0 is the requested font and 1 the substitute actually used.
        add(contents, FONT_NOT_FOUND, "Font {0} not configured, using font {1} instead.");
        add(contents, INFINITE_GOTO_LOOP, "Maximum goto loop count exceeded.");
        add(contents, INFINITE_MODEL_NESTING, "Maximum of model stack calls exceeded.");
        add(contents, EXPECTED_KEYWORD, "Only the keyword {0} is allowed here.");
        add(contents, EXPECTED_KEYWORDS, "Expected one of the following keywords: {0}");
        add(contents, EXPECTED_KEYWORD_OR_INTEGER, "Expected number or one of the following keywords: {0}");
        add(contents, EXPECTED_KEYWORD_OR_INTEGER_OR_VARIABLE, "Expected variable, number or one of the following keywords: {0}");
        add(contents, EXPECTED_KEYWORD_OR_MODEL, "Expected model name or one of the following keywords: {0}");
        // EXPECTED_BULLET_FONT and the following EXPECTED_* texts show the accepted syntax by
        // example and take no placeholders.
        add(contents, EXPECTED_BULLET_FONT, "Expected bullet font in the form Font=(<name>,<size>[,attributes].");
        add(contents, EXPECTED_COLOR, "Expected color definition in the form RGB(r,g,b), CMYK(c,m,y,k) or <colorname>");
        add(contents, EXPECTED_DATE_FORMAT, "Expected date format definition, e.g. DD.MM.YYYY");
        add(contents, EXPECTED_EOL, "Expected end of line");
        add(contents, EXPECTED_EXISTING_STYLE_NAME, "Expected name of a style defined earlier in the document.");
        add(contents, EXPECTED_STYLE_NAME, "Expected a style name.");
        add(contents, EXPECTED_EXISTING_LAYOUT_NAME, "Expected name of a layout defined earlier in the document.");
        add(contents, EXPECTED_PROJECT_NAME, "Expected a valid project name.");
        add(contents, EXPECTED_FONT_ATTRIBUTE, "Expected font attribute or font number, e.g. <F> or <F1>.");
        add(contents, EXPECTED_FONT_NUMBER, "Expected font number in the form Fn.");
        add(contents, EXPECTED_IMG_BACKGROUND_TYPE, "Expected background color as Color=<color name> or background image as 'filename'.");
        add(contents, EXPECTED_IMG_COLOR, "Expected color name or RGB(r,g,b).");
        add(contents, EXPECTED_INTEGER, "Expected a number.");
        add(contents, EXPECTED_INTEGER_LIST, "Expected a list of comma separated numbers.");
        add(contents, EXPECTED_INVALID_PGM_PARAM_COMBINATION, "Only one of the parameters /S, /H or JAVA is allowed.");
        add(contents, EXPECTED_LANGUAGE, "Expected ON, OFF, or a valid three letter language name abbreviation "
                + "(e.g. GER or ENG).");
        add(contents, EXPECTED_MODEL_NAME, "Expected a model name.");
        add(contents, EXPECTED_NUMERIC_VARIABLE_NAME, "Expected a local variable name.");
        add(contents, EXPECTED_SINGLE_CHARACTER, "Expected a single character.");
        add(contents, EXPECTED_TAB_STOPS, "Expected a comma separated list of tab stop definitions.");
        add(contents, EXPECTED_TAB_STOP_KEYWORDS, "One of the following keywords was expected here: {0}");
        add(contents, EXPECTED_UNIT_VALUE, "Expected a number with optional unit name, e.g. 1.5cm.");
        add(contents, EXPECTED_VALUE, "Expected a string.");
        // Lower bound {0} and upper bound {1}. The _MIN and _MAX texts below each take one bound
        // as {0}.
        add(contents, EXPECTED_VALUE_IN_RANGE, "Expected a value in the range from {0} to {1}");
        add(contents, EXPECTED_VALUE_IN_RANGE_MIN, "Expected a value bigger or equal to {0}");
        add(contents, EXPECTED_VALUE_IN_RANGE_MAX, "Expected a value less or equal to {0}");
        add(contents, EXPECTED_VARIABLE_NAME, "Expected a variable name.");
        add(contents, EXPECTED_KEYWORD_CHARACTER, "The character \"{0}\" was expected.");
        add(contents, EXPECTED_DATA_PROVIDER_NAME, "Expected data provider name.");
        add(contents, EXPECTED_FORMFIELD_NAME, "Form field name has to start with a letter "
                + "and can only contain letters, digits, '_', '.' and '-'.");
        add(contents, PROVIDER_NOT_FOUND, "Data provider {0} not found.");
        add(contents, INNER_TABLEHEADERS_NOT_SUPPORTED, "Inner table headers are currently not supported.");
        add(contents, TABLEHEADER_END_OUTSIDE_OF_TABLEHEADER, "Command .TABLEHEADER END found outside of a table header.");
        add(contents, TABLEHEADER_END_MISSING, "Command .TABLEHEADER END is missing.");
        add(contents, TABLEHEADER_OUTSIDE_OF_TABLE, "Command .TABLEHEADER is only allowed inside tables.");
        add(contents, MAXIMAL_PARAGRAPH_SIZE_EXCEEDED, "Maximal Paragraph size exceeded.");
        add(contents, INVALID_DATETIME_FORMAT, "Invalid date or time format specification {0}.");
        add(contents, RESOURCE_NOT_FOUND, "Resource {0} could not be found.");
        add(contents, INSERTION_POINT_RULES_NOT_FOUND, "Insertion Point rules {0} could not be found.");
        add(contents, INSERTION_POINT_RULES_INVALID_PATH, "{0} is not a valid Insertion Point rules path.");
        add(contents, INSERTION_POINT_READ_ERROR, "Error reading Insertion Point rules \"{0}\".");
        add(contents, ATTACHMENT_NOT_FOUND, "Attachment \"{0}\" could not be found.");
        add(contents, ATTACHMENT_URI_INVALID, "Attachment location \"{0}\" is not valid.");
        add(contents, EDITXFT077_NOT_INSTALLED, "M/FT not installed!");
        add(contents, EDITXFT099_HOST_NOT_AVAILABLE, "Host is not available (timeout).");
        add(contents, EDITXFT100_TRANSFER_PROG_NOT_AVAILABLE, "Transfer program is not available.");
        add(contents, EDITXFT101_CANNOT_DISPLAY_CHARS, "Characters cannot be displayed.");
        add(contents, EDITXFT102_DOC_DOES_NOT_EXIST, "Document does not exist.");
        add(contents, EDITXFT103_DOC_ALREADY_EXISTS, "Document already exists.");
        add(contents, EDITXFT104_DOC_BEING_PROCESSED, "Document is being processed.");
        add(contents, EDITXFT105_NOT_ALLOWED, "You are trying to gain unauthorized access.");
        add(contents, EDITXFT106_NOT_ALLOWED_GROUP, "You are not authorized for this library.");
        add(contents, EDITXFT107_TRANSFER_ERROR, "Transfer cannot be carried out.");
        add(contents, CASE_WITHOUT_SWITCH, "Command .CASE was found without a corresponding .SWITCH.");
        add(contents, CASE_DEFAULT_WITHOUT_SWITCH, "Command .CASE_DEFAULT was found without a corresponding .SWITCH.");
        add(contents, CASE_EXPECTED, "Command .CASE or .CASE_DEFAULT was expected after .SWITCH.");
        add(contents, DUPLICATE_CASE, "Duplicate .CASE constant \"{0}\" found.");
        add(contents, DUPLICATE_CASE_DEFAULT, "Duplicate .CASE_DEFAULT found.");
        add(contents, CONSTANT_EXPRESSION_EXPECTED, "Only a constant expression is allowed in the command \"{0}\".");
        // Argument 1, the allowed command list, is printed unquoted, while 0 and 2 are wrapped in
        // escaped double quotes.
        add(contents, COMMAND_NOT_ALLOWED_HERE, "Only one of the commands {1} is allowed after \"{0}\", but \"{2}\" was found instead.");
        add(contents, CASE_AFTER_CASE_DEFAULT, "Command \".CASE {0}\" is not allowed after a .CASE_DEFAULT.");
        add(contents, METADATA_NOT_FOUND, "Metadata \"{0}\" does not exist in this document.");
        add(contents, INVALID_SETCONTENT_ALREADY_STARTED, "Command to start setContent found but it was already started.");
        add(contents, INVALID_SETCONTENT_NESTING, "Command to close a setContent found but there is no setContent  open.");
        add(contents, TABLE_CONTENT_OUTSIDE_CELL, "Content in tables is only allowed in the scope of a cell.");
        // The pattern is wrapped in doubled apostrophes, not escaped double quotes like the
        // command name. In java.text.MessageFormat syntax, two apostrophes stand for one literal
        // apostrophe.
        add(contents, INVALID_FORMAT_PATTERN, "Invalid format pattern ''{0}'' in command \"{1}\".");
        add(contents, INVALID_NOTE_ALREADY_STARTED, "Command to start note definition found but it was already started.");
        add(contents, INVALID_NOTE_NESTING, "Command to close a note definition found but there is no note definition open.");
        // States the required order for users: a note must be defined with .NOTE before a <note>
        // tag refers to its ID.
        add(contents, NOTE_DEFINITION_NOT_FOUND, "Note definition with the ID \"{0}\" could not be found. A note must be defined via .NOTE prior to its usage in <note>.");
        add(contents, INVALID_USAGE_OF_LOCAL_VARIABLE, "Local variable used at unsupported place (Directly inside TableHeader/Footer or Note source code).");
        add(contents, INVALID_USAGE_OF_VARIABLE, "Variable used inside command where it's unsupported.");
        add(contents, DUPLICATE_SERIAL_DEFINITION, "Duplicate .SERIAL definition found.");
        add(contents, DATA_MODEL_NODE_VALIDATION_FAILED, "Validation of data node \"{0}\" failed: {1}");
        add(contents, EMPTY_LINK, "Empty link");
        add(contents, WRONG_FORMAT_LINK, "Wrong format of link command");
        add(contents, INVALID_LINK, "Invalid link");
        // These three templates share arguments 0 (document) and 1 (output). The last two add a
        // detail message as {2} in parentheses.
        add(contents, FORMATTING_ERROR, "Formatting of the document \"{0}\" for the destination \"{1}\" finished with errors");
        add(contents, UNEXPECTED_FORMATTING_ERROR, "Formatting of the document \"{0}\" for the destination \"{1}\" failed ({2})");
        add(contents, POSTPROCESS_ERROR, "Sending the document \"{0}\" to the destination \"{1}\" failed ({2})");
        add(contents, PROVISIONING_SERVICE_NOT_FOUND, "Did not find any data provisioning service accepting the provisioning \"{0}\".");
        add(contents, CONFIGURE_PROVISIONING_SERVICES, "Configure data provisioning services in project configuration.");
        add(contents, DATA_MODEL_NODE_DEF_CHANGED, "Definition of used data model node has changed.");
        add(contents, UNKNOWN_FILE_FORMAT, "Format of the image \"{0}\" is not known or its data is corrupted.");
        add(contents, INLINE_BARCODE_ID_MISSING, "An inline barcode definition must always specify an ID in the .OCL BAR BEGIN command.");
        add(contents, MULTIPLE_FORMATTING_ERRORS, "Multiple formatting errors:");
        add(contents, AND_MORE, "... and more.");
        add(contents, BULLET_STYLE_TITLE, "Bullet {0} - {1}");
        add(contents, NUMBERING_STYLE_TITLE, "Level {0} Numbering - {1}");
        // Only argument 1 is referenced, unlike the bullet and numbering titles, which use both.
        add(contents, OUTLINE_STYLE_TITLE, "Outline {1}");

        // values() returns constants in ordinal order, so index i equals each constant's ordinal
        // and matches the ordinal-indexed TOKEN_NAMES slot.
        IfKeyword[] ifTokens = IfKeyword.values();
        for (int i = 0; i < ifTokens.length; i++) {
            // The key uses the constant's toString(), while the two loops below use name(). The
            // two agree unless IfKeyword overrides toString().
            add(contents, "IF_SYNTAX_TOKEN." + ifTokens[i], TOKEN_NAMES[i]);
        }

        // Same pattern for assignment functions. The key is "ASSIGN_SYNTAX_FUNCTION." plus the
        // constant name, and the text comes from the ordinal slot in ASSIGN_FUNCTION_NAMES.
        FunctionType[] funcs = FunctionType.values();
        for (int i = 0; i < funcs.length; i++) {
            add(contents, "ASSIGN_SYNTAX_FUNCTION." + funcs[i].name(), ASSIGN_FUNCTION_NAMES[i]);
        }

        // Same pattern for assignment symbols with the "ASSIGN_SYNTAX_SYMBOL." prefix. An
        // unassigned slot reaches add() as null and falls back to the key.
        AssignSymbol[] symbols = AssignSymbol.values();
        for (int i = 0; i < symbols.length; i++) {
            add(contents, "ASSIGN_SYNTAX_SYMBOL." + symbols[i].name(), ASSIGN_SYMBOL_NAMES[i]);
        }

        /* ------------------------------------------------------------- */
        mContents = (Object[][]) contents.toArray(new String[contents.size()][]);
    }

    /**
     * Filled during class initialisation, before any constructor runs, so install() can read the
     * array although it is declared later. It is sized from the enum, so a new FunctionType
     * constant grows it but leaves its slot null until an assignment is added below.
     */
    private static final String[] ASSIGN_FUNCTION_NAMES = new String[FunctionType.values().length];
    static {
        ASSIGN_FUNCTION_NAMES[FunctionType.SINUS.ordinal()] = "sin()";
        ASSIGN_FUNCTION_NAMES[FunctionType.COSINUS.ordinal()] = "cos()";
        ASSIGN_FUNCTION_NAMES[FunctionType.EXP.ordinal()] = "exp()";
        ASSIGN_FUNCTION_NAMES[FunctionType.SQUARE.ordinal()] = "sqr()";
        ASSIGN_FUNCTION_NAMES[FunctionType.LOGARITMUS.ordinal()] = "log()";
        ASSIGN_FUNCTION_NAMES[FunctionType.ROUND.ordinal()] = "round()";
        ASSIGN_FUNCTION_NAMES[FunctionType.POWER.ordinal()] = "pow()";
        // Shows the call form: a quoted pattern followed by semicolon-separated expressions, with
        // "..." marking repetition.
        ASSIGN_FUNCTION_NAMES[FunctionType.FORMAT.ordinal()] = "format('format pattern'; expression; expression; ...expression)";
    }

    /**
     * Same ordinal-indexed scheme as ASSIGN_FUNCTION_NAMES, sized from AssignSymbol. The display
     * texts are the literal symbol where one exists, otherwise a word.
     */
    private static final String[] ASSIGN_SYMBOL_NAMES = new String[AssignSymbol.values().length];
    static {
        // Single-character symbols display as themselves. VARIABLE, DATA_PROVIDER and NUMBER stand
        // for token classes, so they display as descriptive words.
        ASSIGN_SYMBOL_NAMES[AssignSymbol.LBRACKET.ordinal()] = "(";
        ASSIGN_SYMBOL_NAMES[AssignSymbol.RBRACKET.ordinal()] = ")";
        ASSIGN_SYMBOL_NAMES[AssignSymbol.VARIABLE.ordinal()] = "variable";
        ASSIGN_SYMBOL_NAMES[AssignSymbol.DATA_PROVIDER.ordinal()] = "data provider";
        ASSIGN_SYMBOL_NAMES[AssignSymbol.NUMBER.ordinal()] = "number";
        ASSIGN_SYMBOL_NAMES[AssignSymbol.APOSTROPHE.ordinal()] = "'";
        ASSIGN_SYMBOL_NAMES[AssignSymbol.SEMICOLON.ordinal()] = ";";
        ASSIGN_SYMBOL_NAMES[AssignSymbol.MINUS.ordinal()] = "-";
        ASSIGN_SYMBOL_NAMES[AssignSymbol.PLUS.ordinal()] = "+";
    }

    /**
     * Ordinal-indexed display texts for IfKeyword, read by the first loop in install(). The
     * assignment order below need not follow the enum's declaration order, because each slot is
     * addressed by ordinal.
     */
    private static final String[] TOKEN_NAMES = new String[IfKeyword.values().length];
    static {
        TOKEN_NAMES[IfKeyword.AND.ordinal()] = "and";
        // A single token covers every comparison operator, so its display lists all six forms
        // separated by commas.
        TOKEN_NAMES[IfKeyword.CONDITION.ordinal()] = "=,<,>,<>,<=,>=";
        TOKEN_NAMES[IfKeyword.LBRACKET.ordinal()] = "(";
        // NONE displays as the word "text".
        TOKEN_NAMES[IfKeyword.NONE.ordinal()] = "text";
        TOKEN_NAMES[IfKeyword.NUMERIC.ordinal()] = "Numeric()";
        TOKEN_NAMES[IfKeyword.OR.ordinal()] = "or";
        TOKEN_NAMES[IfKeyword.RBRACKET.ordinal()] = ")";
        TOKEN_NAMES[IfKeyword.STRING.ordinal()] = "String()";
        TOKEN_NAMES[IfKeyword.ISEMPTY.ordinal()] = "IsEmpty()";
        TOKEN_NAMES[IfKeyword.NOT.ordinal()] = "not";
        // Displays the same word as AssignSymbol.VARIABLE. The generated keys differ by prefix, so
        // the two entries do not collide.
        TOKEN_NAMES[IfKeyword.VARIABLE.ordinal()] = "variable";
        TOKEN_NAMES[IfKeyword.ISNUMBER.ordinal()] = "IsNumber()";
        TOKEN_NAMES[IfKeyword.ISFLOAT.ordinal()] = "IsFloat()";
        TOKEN_NAMES[IfKeyword.ISDATE.ordinal()] = "IsDate()";
        TOKEN_NAMES[IfKeyword.ISTIME.ordinal()] = "IsTime()";
        TOKEN_NAMES[IfKeyword.DATE.ordinal()] = "Date()";
        TOKEN_NAMES[IfKeyword.TIME.ordinal()] = "Time()";
        TOKEN_NAMES[IfKeyword.RESOURCEEXISTS.ordinal()] = "resourceExists()";
    }
}
