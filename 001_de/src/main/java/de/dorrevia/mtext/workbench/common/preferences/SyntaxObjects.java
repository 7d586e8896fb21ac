/*
 * Lists the kinds of syntax element the editor colours and maps each kind to five preference key
 * names for its font styling. getObjectPreferences returns a kind's array, and the constants COLOR
 * through UNDERLINED index into it; for example, getObjectPreferences(COMMENT)[BOLD] is
 * "commentFontBold". The same static array is returned on every call, so a change made by one
 * caller is seen by all later callers.
 */
package de.dorrevia.mtext.workbench.common.preferences;

/**
 * Enum class for the different syntax objects 
 * in the editor. For each object the class
 * offers a set of preference properties with 
 * font preferences.
 */
public enum SyntaxObjects {
		
	COMMAND, 
	INVALID_COMMAND, 
	COMMENT, 
	TEXT, 
	MODEL_CALL, 
	VARIABLE, 
	DATA_PROVIDER;

	private final static String[] commandFontProperties = 
		new String[]{"commandFontColor", "commandFontBold", "commandFontItalics", 
				"commandFontStrikethrough", "commandFontUnderlined"};
	
	private final static String[] invalidCommandFontProperties = 
		new String[]{"invalidCommandFontColor", "invalidCommandFontBold", "invalidCommandFontItalics", 
			"invalidCommandFontStrikethrough", "invalidCommandFontUnderlined"};
	
	private final static String[] commentFontProperties =
		new String[]{"commentFontColor", "commentFontBold", "commentFontItalics", 
			"commentFontStrikethrough", "commentFontUnderlined"};
	
	private final static String[] textFontProperties = 
		new String[]{"textFontColor", "textFontBold", "textFontItalics", 
			"textFontStrikethrough", "textFontUnderlined"};
	
	private final static String[] modelCallFontProperties = 
		new String[]{"modelCallFontColor", "modelCallFontBold", "modelCallFontItalics", 
			"modelCallFontStrikethrough", "modelCallFontUnderlined"};
	
	private final static String[] variableFontProperties = 
		new String[]{"variableFontColor", "variableFontBold", "variableFontItalics", 
			"variableFontStrikethrough", "variableFontUnderlined"};
	
	private final static String[] dataProviderFontProperties =
		new String[]{"dataProviderFontColor", "dataProviderFontBold", "dataProviderFontItalics", 
		 		"dataProviderFontStrikethrough", "dataProviderFontUnderlined"};
	
	/**
	 * Every key array follows this order: color, bold, italics, strikethrough, underlined.
	 */
	public static final int COLOR = 0;
	public static final int BOLD = 1;
	public static final int ITALICS = 2;
	public static final int STRIKETHROUGH = 3;
	public static final int UNDERLINED = 4;
	
	public static String[] getObjectPreferences(SyntaxObjects object){
		// A null argument throws NullPointerException at the switch.
		switch (object) {
		case COMMAND:
			return commandFontProperties;
		case INVALID_COMMAND:
			return invalidCommandFontProperties;
		case COMMENT: 
			return commentFontProperties;
		case TEXT: 
			return textFontProperties; 
		case MODEL_CALL: 
			return modelCallFontProperties; 
		case VARIABLE:
			return variableFontProperties;
		case DATA_PROVIDER:
			return dataProviderFontProperties;
		// Every listed constant has a case, so this empty array is returned only for constants
		// without one.
		default:
			return new String[]{};
		}
	}
	
}
