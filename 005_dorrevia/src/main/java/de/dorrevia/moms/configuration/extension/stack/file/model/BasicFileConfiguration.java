package de.dorrevia.moms.configuration.extension.stack.file.model;

import de.dorrevia.moms.configuration.extension.stack.archive.model.FileName;
import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration node for a file stack extension: charset, destination path, file type, behaviour
 * when the output file exists, creation mode, file name and line break, plus the static lists of
 * values accepted for these settings.
 */
public class BasicFileConfiguration extends Node implements Serializable {
	/**
	 * SerialversionUID
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * constants
	 */
	/**
	 * all filed types for output
	 */
	private static List<String> ALL_DATATYPES_4_FORMATTING = Arrays.asList("date", "timestamp", "string", "character", "boolean", "byte", "short", "integer", "long",
			"float", "double", "numeric");
	/**
	 * all date based filed types for output
	 */
	private static List<String> DATATYPES_4_FORMATTING_DATE = Arrays.asList("date", "timestamp");
	/**
	 * all text based filed types for output
	 */
	private static List<String> DATATYPES_4_FORMATTING_STRING = Arrays.asList("string", "character");
	/**
	 * all boolean based filed types for output
	 */
	private static List<String> DATATYPES_4_FORMATTING_BOOLEAN = Arrays.asList("boolean");
	/**
	 * all integer based filed types for output
	 */
	private static List<String> DATATYPES_4_FORMATTING_INTEGER = Arrays.asList("byte", "short", "integer", "long");
	/**
	 * all float based filed types for output
	 */
	private static List<String> DATATYPES_4_FORMATTING_FLOAT = Arrays.asList("long", "float", "double", "numeric"); // long(s) are listed here as well, so they can be formatted in float representation
	/**
	 * all currency based filed types for output
	 */
	private static List<String> DATATYPES_4_FORMATTING_CURRENCY = Arrays.asList("currency");

	/**
	 * formatting for input filed types
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_DATE_IN = Arrays.asList("dd.MM.yyyy HH:mm:ss", "dd.MM.yy HH:mm:ss", "yyyy.MM.dd HH:mm:ss",
			"yyyy. MMMMM. dd GGG hh:mm aaa");
	/**
	 * formatting for output filed types
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_DATE_OUT = Arrays.asList("dd.MM.yyyy HH:mm:ss", "dd.MM.yy HH:mm:ss", "yyyy.MM.dd HH:mm:ss", "dd.MM.yyyy", "dd.MM.yy",
			"yyyy.MM.dd", "ddMMyyyy", "ssddMMyyyy");

	/**
	 * valid inputs for string output formatting
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_STRING_IN_OUT = Arrays.asList("lower", "upper", "capitalize", "remove_'.'", "remove_','");

	/**
	 * valid inputs for boolean input formatting
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_BOOLEAN_IN = Arrays.asList("1/0", "Y/N", "J/N", "T/F", "W/F", "y/n", "j/n", "t/f", "w/f", "Yes/No", "Ja/Nein",
			"True/False", "Wahr/Falsch", "YES/NO", "JA/NEIN", "TRUE/FALSE", "WAHR/FALSCH", "yes/no", "ja/nein", "true/false", "wahr/falsch");
	/**
	 * valid inputs for boolean output formatting
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_BOOLEAN_OUT =  Arrays.asList("1/0", "Y/N", "J/N", "T/F", "W/F", "y/n", "j/n", "t/f", "w/f", "Yes/No", "Ja/Nein",
			"True/False", "Wahr/Falsch", "YES/NO", "JA/NEIN", "TRUE/FALSE", "WAHR/FALSCH", "yes/no", "ja/nein", "true/false", "wahr/falsch");


	/**
	 * valid inputs for integer input formatting
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_INTEGER_IN = Arrays.asList("binary", "hex", "octal", "decimal");
	/**
	 * default format string for integer input formatting
	 */
	private static List<String> DEFAULT_FORMAT_STRING_4_INTEGER_IN = Arrays.asList("decimal");

	/**
	 * valid inputs for integer output formatting
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_INTEGER_OUT = Arrays.asList("binary", "hex", "octal", "decimal");

	/**
	 * valid inputs for float output formatting
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_FLOAT_OUT = Arrays.asList("#.#", "#.0#", "#.00", "#,###.#", "#,###.0#", "#,###.00", "000,000.00", "#,##0.00");

	/**
	 * valid input for currency output formatting
	 */
	private static List<String> VALID_FORMAT_STRINGS_4_CURRENCY = Arrays.asList("currency");

	/**
	 * valid datatypes
	 */
	private static List<String> ALL_VALID_DATATYPES = Arrays.asList("long", "timestamp", "integer", "character", "boolean", "float");

	/**
	 * the generic map of all datatype in form of list
	 */
	public static final Map<String, List<String>> MAP_OF_DATATYPE_LIST = new HashMap<String, List<String>>() {
		// The anonymous HashMap subclass is itself serializable, so it declares its own
		// serialVersionUID.
		private static final long serialVersionUID = 1L;

		{
			// Each key is spelled exactly like the constant it maps to, so a lookup by constant
			// name must use that same string. The lists come from Arrays.asList, so they are fixed
			// in size.
			put("ALL_DATATYPES_4_FORMATTING", ALL_DATATYPES_4_FORMATTING);
			put("DATATYPES_4_FORMATTING_DATE", DATATYPES_4_FORMATTING_DATE);
			put("DATATYPES_4_FORMATTING_STRING", DATATYPES_4_FORMATTING_STRING);
			put("DATATYPES_4_FORMATTING_BOOLEAN", DATATYPES_4_FORMATTING_BOOLEAN);
			put("DATATYPES_4_FORMATTING_INTEGER", DATATYPES_4_FORMATTING_INTEGER);
			put("DATATYPES_4_FORMATTING_FLOAT", DATATYPES_4_FORMATTING_FLOAT);
			put("DATATYPES_4_FORMATTING_CURRENCY", DATATYPES_4_FORMATTING_CURRENCY);
			put("VALID_FORMAT_STRINGS_4_DATE_IN", VALID_FORMAT_STRINGS_4_DATE_IN);
			put("VALID_FORMAT_STRINGS_4_DATE_OUT", VALID_FORMAT_STRINGS_4_DATE_OUT);
			put("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", VALID_FORMAT_STRINGS_4_STRING_IN_OUT);
			put("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", VALID_FORMAT_STRINGS_4_BOOLEAN_IN);
			put("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", VALID_FORMAT_STRINGS_4_BOOLEAN_OUT);
			put("VALID_FORMAT_STRINGS_4_INTEGER_IN", VALID_FORMAT_STRINGS_4_INTEGER_IN);
			put("DEFAULT_FORMAT_STRING_4_INTEGER_IN", DEFAULT_FORMAT_STRING_4_INTEGER_IN);
			put("VALID_FORMAT_STRINGS_4_INTEGER_OUT", VALID_FORMAT_STRINGS_4_INTEGER_OUT);
			put("VALID_FORMAT_STRINGS_4_FLOAT_OUT", VALID_FORMAT_STRINGS_4_FLOAT_OUT);
			put("VALID_FORMAT_STRINGS_4_CURRENCY", VALID_FORMAT_STRINGS_4_CURRENCY);
			put("ALL_VALID_DATATYPES", ALL_VALID_DATATYPES);
		}
	};

	/**
	 * supported runtime parameters (symbolic names as keys within context, ctx)
	 */
	// current date
	public static final String STACK_EXT_CTX_PARAM_NAME_RUNTIME_DATE = "RuntimeDate";
	// created "file name" for csv collect file
	public static final String STACK_EXT_CTX_PARAM_NAME_FILENAME_CSV = "RuntimeFilenameCsv";
	// created "file name" for attribute file
	public static final String STACK_EXT_CTX_PARAM_NAME_FILENAME_ATTR = "RuntimeFilenameAttr";
	// created "file name" for xml file
	public static final String STACK_EXT_CTX_PARAM_NAME_FILENAME_XML = "RuntimeFilenameXml";
	// counter for the number of current document collection
	public static final String STACK_EXT_CTX_PARAM_NAME_CURR_DOC_COLLECTION_NR = "CurrentDocCollectionNr";

	/**
	 * Runtime parameter names accepted as keys in the context. The list below names the ones whose
	 * last context value is used, and it includes names not declared here.
	 */
	public static List<String> VALID_VALUES_FOR_RUNTIME_PARAMETERS = Arrays.asList(STACK_EXT_CTX_PARAM_NAME_RUNTIME_DATE, STACK_EXT_CTX_PARAM_NAME_FILENAME_CSV,
			STACK_EXT_CTX_PARAM_NAME_FILENAME_ATTR, STACK_EXT_CTX_PARAM_NAME_FILENAME_XML, STACK_EXT_CTX_PARAM_NAME_CURR_DOC_COLLECTION_NR);

	/**
	 * string representation how to map SQL date for input formatting
	 */
	public static String SQL_DATE_FORMAT_PATTERN = "yyyy.MM.dd HH:mm:ss";

    /**
     * default locale (language_country)
     */
    public static String SQL_DATE_INPUT_LOCALE = "DE_de";

	/**
	 * runtime parameters for which the last value in the context is used
	 */
	public static List<String> RUNTIME_PARAMETERS_TO_USE_THE_LAST_VALUE_IN_CONTEXT = Arrays.asList(STACK_EXT_CTX_PARAM_NAME_CURR_DOC_COLLECTION_NR, STACK_EXT_CTX_PARAM_NAME_RUNTIME_DATE,
			"ArchiveDate", BasicFileConfiguration.STACK_EXT_CTX_PARAM_NAME_FILENAME_ATTR, BasicFileConfiguration.STACK_EXT_CTX_PARAM_NAME_FILENAME_XML,
			BasicFileConfiguration.STACK_EXT_CTX_PARAM_NAME_FILENAME_CSV, "RuntimeFilenameSaperion", "RuntimeFilenameD3", "currentCollectFileEntity", "currentCollectFile",
			"currentCollectFilePathAndName");

	/**
	 * default CRLF chars
	 */
	public static final String HEX_LF = new String(new char[] { 0x0A });
	/**
	 * Carriage return comes before line feed, giving the two-character sequence for CRLF.
	 */
	public static final String HEX_CRLF = new String(new char[] { 0x0D, 0x0A });
	public static final String HEX_CR = new String(new char[] { 0x0D });
	public static final String HEX_NEL = new String(new char[] { 0x15 });

	public static final String NEWLINE_CRLF = "CRLF";
	public static final String NEWLINE_CR = "CR";
	public static final String NEWLINE_LF = "LF";
	public static final String NEWLINE_NEL = "NEL";

	/**
	 * The names accepted for lineBreak. getLineBreakHexChar matches them ignoring case.
	 */
	public static final List<String> VALID_CRLF_ARRAY = Arrays.asList(NEWLINE_CRLF, NEWLINE_CR, NEWLINE_LF, NEWLINE_NEL);

	public static String KEY_OCCURRENCE_ONLY_ONE = "Occurrence_OnlyOne";

	public static String KEY_OCCURRENCE_EACH_DOCUMENT = "Occurrence_EachDocument";

	public static List<String> VALID_VALUES_FOR_ELEMENT_OCCURRENCE = Arrays.asList(KEY_OCCURRENCE_ONLY_ONE, KEY_OCCURRENCE_EACH_DOCUMENT);

	public static String DO_IF_FILE_EXIST_RENAME = "re-name";

	public static String DO_IF_FILE_EXIST_OVERRIDE = "override";

	public static String DO_IF_FILE_EXIST_STOP = "stop";

	/**
	 * The values accepted for doIfFileExists.
	 */
	public static List<String> VALID_VALUES_FOR_DO_IF_FILE_EXIST = Arrays.asList(DO_IF_FILE_EXIST_RENAME, DO_IF_FILE_EXIST_OVERRIDE, DO_IF_FILE_EXIST_STOP);
	
	public static String CREATION_MODE_EACH_DOC = "eachDocument";
	
	public static String CREATION_MODE_EACH_DOC_COLLECTION = "eachDocumentCollection";
	
	/**
	 * The values accepted for creationMode. Only CREATION_MODE_EACH_DOC lets getCanRunParallel
	 * return true.
	 */
	public static List<String> VALID_VALUES_CREATION_MODES = Arrays.asList(CREATION_MODE_EACH_DOC, CREATION_MODE_EACH_DOC_COLLECTION);

	/**
	 * charset
	 */
	private String charset;

	/**
	 * UNC path of destination (can use runtime parameter as subfolder)
	 */
	private String uncDestinationPath;

	/**
	 * type to differentiate between attribute, xml or csv file stack extension
	 */
	private String typeOfFile;

	/**
	 * behavior, what shall happen if output filed already exists
	 */
	private String doIfFileExists;

	/**
	 * creation mode: eachDocument, eachDocumentCollection
	 */
	private String creationMode;

	/**
	 * the elements of the file name
	 */
	private FileName fileName;

	/**
	 * possibly, linebreak
	 */
	private String lineBreak;

	/**
	 * events this stack extension is called for
	 */
	private int[] eventsToCall = { 0, 4, 2, 5, 1 };


	public void setCharset(String _charset) {
		this.charset = _charset;
	}

	public String getCharset() {
		return this.charset;
	}
	
	public String getLineBreak() {
		return lineBreak;
	}

	public void setLineBreak(String _lineBreak) {
		this.lineBreak = _lineBreak;
	}
	
	/**
	 * Maps the configured name to its characters. A null or unknown name falls back to the JVM
	 * line.separator, so the result then depends on the host system. For example, "crlf" yields
	 * CR+LF and "TAB" yields the platform separator.
	 */
	public String getLineBreakHexChar() {
		if (lineBreak == null) {
			return System.getProperty("line.separator");
		}
		// These literals repeat the NEWLINE_* constants, so renaming a constant without changing
		// them here would make that name fall through to the platform separator.
		if (lineBreak.equalsIgnoreCase("CRLF")) {
			return HEX_CRLF;
		}
		if (lineBreak.equalsIgnoreCase("CR")) {
			return HEX_CR;
		}
		if (lineBreak.equalsIgnoreCase("LF")) {
			return HEX_LF;
		}
		if (lineBreak.equalsIgnoreCase("NEL")) {
			return HEX_NEL;
		}
		return System.getProperty("line.separator"); //return provider specific line separator
	}

	public void setUncDestinationPath(String _uncDestinationPath) {
		uncDestinationPath = _uncDestinationPath;
	}

	public String getUncDestinationPath() {
		return uncDestinationPath;
	}

	public void setTypeOfFile(String _typeOfFile) {
		typeOfFile = _typeOfFile;
	}

	public String getTypeOfFile() {
		return typeOfFile;
	}

	public void setFileName(FileName _fileName) {
		fileName = _fileName;
	}

	public FileName getFileName() {
		return fileName;
	}

	public void setDoIfFileExists(String _doIfFileExists) {
		doIfFileExists = _doIfFileExists;
	}

	public String getDoIfFileExists() {
		return doIfFileExists;
	}

	/**
	 * parallel stack start is always allowed
	 * 
	 * @return true
	 */
	public boolean getIsParallelStackStartAllowed() {
		// Always true, whatever the configuration.
		return true;
	}


	/**
	 * configurable depending on the creationmode
	 * 
	 * @param _creationMode
	 * @return true if the creation mode is eachDocument, false otherwise
	 */
	public boolean getCanRunParallel(String _creationMode) {
		// Uses the argument rather than the creationMode field. A null argument throws
		// NullPointerException. "eachDocumentCollection" and unknown modes return false.
		if(_creationMode.equalsIgnoreCase(CREATION_MODE_EACH_DOC)) {
			return true;
		}
		return false;
	}


	/**
	 * no own pass is needed
	 */
	public boolean getExecuteInNewPass() {
		return false;
	}

	/**
	 * whether the next stack-extension shall be executed in a new pass or in the current one.
	 * 
	 * @return true if extensions shall be run in new pass, false otherwise
	 */
	public boolean getExecuteNextExtensionInNewPass() {
		return false;
	}

	/**
	 * Returns the same fixed false as getExecuteNextExtensionInNewPass.
	 */
	public boolean executeNextExtensionInNewPass() {
		return false;
	}

	public void setCreationMode(String _creationMode) {
		this.creationMode = _creationMode;
	}

	public String getCreationMode() {
		return creationMode;
	}

	/**
	 * Returns the field's own array, so a caller that changes it changes this instance's events.
	 */
	public int[] getEventsToCall() {
		return eventsToCall;
	}

}
