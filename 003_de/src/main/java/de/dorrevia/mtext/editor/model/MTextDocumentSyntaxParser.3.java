package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.FormFieldProperty;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Lookup tables for Delphi colour names and numbers, the form field parameter tables
 * and the keyword tables used by the syntax parser.
 */
public class MTextDocumentSyntaxParser {
	private static final HashMap<String, Color> DELPHI_COLORS = new HashMap<String, Color>();
    private static final HashMap<Integer, Color> DELPHI_COLOR_NUMBERS = new HashMap<Integer, Color>();

    /**
     * Value kind attached to each property in the tables below. PRINT_REPRESENTATION serves both
     * PRINTREPRESENTATION and INTERACTIVEREPRESENTATION, and CHECKED takes BOOLEAN_OR_VARIABLE for
     * check boxes and radio buttons alike.
     */
    public enum FormFieldParameterType {
        COLOR,
        STRING,
        FORMFIELD_STRING,
        INTEGER,
        BOOLEAN,
        UNIT,
        DOUBLE,
        FONT_INFO,
        ANCHOR_X, ANCHOR_Y,
        JAVA_SCRIPT,
        APPLY_CHANGES_OPTIONS,
        BOOLEAN_OR_VARIABLE,
        WRAP_STYLE,
        BREAKTYPE,
        SPACERESOLUTION,
        PRINT_REPRESENTATION,
        ALIGNMENT_OPTION,
        STRINGS;
    }

    static {
    	// Keys are upper case with the "CL" prefix, and HashMap lookup is case-sensitive, so a
    	// name is found only in exactly this form. Several names share one colour, e.g.
    	// CLAPPWORKSPACE and CLGRADIENTINACTIVECAPTION both give GRAY, so the map cannot be
    	// inverted to recover a name.
    	DELPHI_COLORS.put("CLSCROLLBAR", Color.SCROLLBAR);
    	DELPHI_COLORS.put("CLBACKGROUND", Color.DESKTOP);
    	DELPHI_COLORS.put("CLACTIVECAPTION", Color.ACTIVE_CAPTION);
    	DELPHI_COLORS.put("CLINACTIVECAPTION", Color.INACTIVE_CAPTION);
    	DELPHI_COLORS.put("CLMENU", Color.MENU);
    	DELPHI_COLORS.put("CLWINDOW", Color.WINDOW);
    	DELPHI_COLORS.put("CLWINDOWFRAME", Color.WINDOW_BORDER);
    	DELPHI_COLORS.put("CLMENUTEXT", Color.MENU_TEXT);
    	DELPHI_COLORS.put("CLWINDOWTEXT", Color.WINDOW_TEXT);
    	DELPHI_COLORS.put("CLCAPTIONTEXT", Color.ACTIVE_CAPTION_TEXT);
    	DELPHI_COLORS.put("CLACTIVEBORDER", Color.ACTIVE_CAPTION_BORDER);
    	DELPHI_COLORS.put("CLINACTIVEBORDER", Color.INACTIVE_CAPTION_BORDER);
    	DELPHI_COLORS.put("CLAPPWORKSPACE", Color.GRAY);
    	DELPHI_COLORS.put("CLHIGHLIGHT", Color.TEXT_BACKGROUND_HIGHLIGHTED);
    	DELPHI_COLORS.put("CLHIGHLIGHTTEXT", Color.TEXT_HIGHLIGHT);
    	DELPHI_COLORS.put("CLBTNFACE", Color.CONTROL);
    	DELPHI_COLORS.put("CLBTNSHADOW", Color.CONTROL_SHADOW);
    	DELPHI_COLORS.put("CLBTNTEXT", Color.CONTROL_TEXT);
    	DELPHI_COLORS.put("CLINACTIVECAPTIONTEXT", Color.INACTIVE_CAPTION_TEXT);
    	DELPHI_COLORS.put("CLBTNHIGHLIGHT", Color.CONTROL_LIGHT_HIGHLIGHT);
    	DELPHI_COLORS.put("CL3DDKSHADOW", Color.CONTROL_DARK_SHADOW);
    	DELPHI_COLORS.put("CL3DLIGHT", Color.CONTROL_HIGHLIGHT);
    	DELPHI_COLORS.put("CLINFOTEXT", Color.TOOLTIP_TEXT);
    	DELPHI_COLORS.put("CLINFOBK", Color.TOOLTIP_BACKGROUND);
    	DELPHI_COLORS.put("CLHOTLIGHT", Color.WHITE);
    	DELPHI_COLORS.put("CLGRADIENTACTIVECAPTION", Color.BLUE);
    	DELPHI_COLORS.put("CLGRADIENTINACTIVECAPTION", Color.GRAY);

    	// Only 0 to 15 are keys, so get returns null for any other number, including negative
    	// ones.
    	DELPHI_COLOR_NUMBERS.put(0, Color.BLACK);
    	DELPHI_COLOR_NUMBERS.put(1, Color.MAROON);
    	DELPHI_COLOR_NUMBERS.put(2, Color.GREEN);
    	DELPHI_COLOR_NUMBERS.put(3, Color.OLIVE);
    	DELPHI_COLOR_NUMBERS.put(4, Color.NAVY);
    	DELPHI_COLOR_NUMBERS.put(5, Color.PURPLE);
    	DELPHI_COLOR_NUMBERS.put(6, Color.TEAL);
    	DELPHI_COLOR_NUMBERS.put(7, Color.GRAY);
    	DELPHI_COLOR_NUMBERS.put(8, Color.SILVER);
    	DELPHI_COLOR_NUMBERS.put(9, Color.RED);
    	DELPHI_COLOR_NUMBERS.put(10, Color.LIME);
    	DELPHI_COLOR_NUMBERS.put(11, Color.YELLOW);
    	DELPHI_COLOR_NUMBERS.put(12, Color.BLUE);
    	DELPHI_COLOR_NUMBERS.put(13, Color.FUCHSIA);
    	DELPHI_COLOR_NUMBERS.put(14, Color.AQUA);
    	DELPHI_COLOR_NUMBERS.put(15, Color.WHITE);
    }

    /**
     * Static fields and blocks initialise in textual order, so every table array must stay above
     * the static block that reads it. A block placed earlier would see null and fail.
     */
    public static Object[][] FORMFIELD_PARAMS_COMMON_NAMES = {
        { FormFieldProperty.X, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.Y, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.COLOR, FormFieldParameterType.COLOR },
    	{ FormFieldProperty.BACKGROUNDCOLOR, FormFieldParameterType.COLOR },
    	{ FormFieldProperty.BORDERCOLOR, FormFieldParameterType.COLOR },
    	{ FormFieldProperty.NAME, FormFieldParameterType.FORMFIELD_STRING },
    	{ FormFieldProperty.ONFOCUS, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONFORMAT, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONBLUR, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONCLICK, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONMOUSEPRESSED, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONMOUSERELEASED, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONVALIDATE, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONMODIFY, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.PRINTABLE, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.READONLY, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.HIDDEN, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.ALTERNATENAME, FormFieldParameterType.STRING },
    	{ FormFieldProperty.EDITORVALUE, FormFieldParameterType.STRING },
        { FormFieldProperty.APPLYCHANGES, FormFieldParameterType.APPLY_CHANGES_OPTIONS }
    };

    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORMFIELD_TEXTFIELD_PARAMS;
    /**
     * The map is built from this array once, at class initialisation, so later changes to the
     * array do not reach FORMFIELD_TEXTFIELD_PARAMS. PRINTABLE repeats a common entry with the
     * same type, so overwriting it changes nothing.
     */
    public static Object[][] FORMFIELD_TEXTFIELD_PARAMS_NAMES = {
    	{ FormFieldProperty.WIDTH, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.HEIGHT, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.TEXT, FormFieldParameterType.STRING },
    	{ FormFieldProperty.MULTILINE, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.DONOTSCROLL, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.MAXLENGTH, FormFieldParameterType.INTEGER },
    	{ FormFieldProperty.ALIGNMENT, FormFieldParameterType.ALIGNMENT_OPTION },
    	{ FormFieldProperty.FONT, FormFieldParameterType.FONT_INFO },
    	{ FormFieldProperty.PRINTABLE, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.TRANSPARENT, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.COMB, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN },
    };
    static {
    	FORMFIELD_TEXTFIELD_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	// Common entries go in first so that the type-specific rows put afterwards replace any
    	// entry for the same property, because HashMap.put keeps only the last value per key.
    	includeCommonFormfieldParams(FORMFIELD_TEXTFIELD_PARAMS);
        for (Object[] def : FORMFIELD_TEXTFIELD_PARAMS_NAMES) {
        	// The cast runs during class initialisation. A row whose first cell is not a
        	// FormFieldProperty, or whose second is not a FormFieldParameterType, throws
        	// ClassCastException. That surfaces as ExceptionInInitializerError and leaves the
        	// whole class unusable.
        	FORMFIELD_TEXTFIELD_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

    /**
     * The resulting FORM_PARAMS map holds only these six rows, with no common entries added.
     */
    public static final Object[][] FORM_PARAM_NAMES = {
        { FormFieldProperty.ONLOAD, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONBEFORESAVE, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONAFTERSAVE, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONBEFORECLOSE, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONBEFOREPRINT, FormFieldParameterType.JAVA_SCRIPT },
    	{ FormFieldProperty.ONAFTERPRINT, FormFieldParameterType.JAVA_SCRIPT }
    };

    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORM_PARAMS;
    static {
    	FORM_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
        for (Object[] def : FORM_PARAM_NAMES) {
        	FORM_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

    /**
     * Built without the common entries, so this map holds only the rows listed here. X and Y
     * therefore appear here directly.
     */
    public static final Object[][] FORMFIELD_START_PARAMS_NAMES = {
        { FormFieldProperty.X, FormFieldParameterType.UNIT },
        { FormFieldProperty.Y, FormFieldParameterType.UNIT },

        {FormFieldProperty.ANCHORX, FormFieldParameterType.ANCHOR_X},
        {FormFieldProperty.ANCHORY, FormFieldParameterType.ANCHOR_Y},
        {FormFieldProperty.INTERACTIVEINOUTPUTFORMAT, FormFieldParameterType.BOOLEAN},
        {FormFieldProperty.WRAP, FormFieldParameterType.WRAP_STYLE},

        { FormFieldProperty.BOTTOM, FormFieldParameterType.UNIT },
        { FormFieldProperty.BREAKBEFORE, FormFieldParameterType.BREAKTYPE },
        { FormFieldProperty.BREAKAFTER, FormFieldParameterType.BREAKTYPE },
        { FormFieldProperty.KEEPWITHNEXT, FormFieldParameterType.BOOLEAN },
        { FormFieldProperty.KEEPWITHPREVIOUS, FormFieldParameterType.BOOLEAN },
        { FormFieldProperty.MINSPACE, FormFieldParameterType.UNIT },
        { FormFieldProperty.PREVWIDOWS, FormFieldParameterType.INTEGER },
        { FormFieldProperty.SPACEBEFORERESOLUTION, FormFieldParameterType.SPACERESOLUTION },
        { FormFieldProperty.SPACEAFTERRESOLUTION, FormFieldParameterType.SPACERESOLUTION }
    };

    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORMFIELD_START_PARAMS;
    static {
    	FORMFIELD_START_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
        for (Object[] def : FORMFIELD_START_PARAMS_NAMES) {
        	FORMFIELD_START_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

    /**
     * CHECKED, SIZE and REQUIRED are put after the common entries and so take precedence over any
     * common entry for the same property.
     */
    public static Object[][] FORMFIELD_CHECKBOX_PARAMS_NAMES = {
        { FormFieldProperty.CHECKED, FormFieldParameterType.BOOLEAN_OR_VARIABLE },
        { FormFieldProperty.SIZE, FormFieldParameterType.UNIT },
        { FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN }
    };
    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORMFIELD_CHECKBOX_PARAMS;
    static {
    	FORMFIELD_CHECKBOX_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_CHECKBOX_PARAMS);
        for (Object[] def : FORMFIELD_CHECKBOX_PARAMS_NAMES) {
        	FORMFIELD_CHECKBOX_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

    public static Object[][] FORMFIELD_RADIOBUTTON_PARAMS_NAMES = {
        { FormFieldProperty.CHECKED, FormFieldParameterType.BOOLEAN_OR_VARIABLE },
        { FormFieldProperty.SIZE, FormFieldParameterType.UNIT },
        { FormFieldProperty.GROUP, FormFieldParameterType.FORMFIELD_STRING },
        { FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN }
    };
    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORMFIELD_RADIOBUTTON_PARAMS;
    static {
    	FORMFIELD_RADIOBUTTON_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_RADIOBUTTON_PARAMS);
        for (Object[] def : FORMFIELD_RADIOBUTTON_PARAMS_NAMES) {
        	FORMFIELD_RADIOBUTTON_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

    public static Object[][] FORMFIELD_COMBOBOX_PARAMS_NAMES = {
    	{ FormFieldProperty.WIDTH, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.HEIGHT, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.VALUES, FormFieldParameterType.STRING },
    	{ FormFieldProperty.DEFAULTVALUE, FormFieldParameterType.STRING },
    	{ FormFieldProperty.EDITABLE, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.FONT, FormFieldParameterType.FONT_INFO },
    	{ FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN },
    };
    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORMFIELD_COMBOBOX_PARAMS;
    static {
    	FORMFIELD_COMBOBOX_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_COMBOBOX_PARAMS);
        for (Object[] def : FORMFIELD_COMBOBOX_PARAMS_NAMES) {
        	FORMFIELD_COMBOBOX_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

    public static Object[][] FORMFIELD_BUTTON_PARAMS_NAMES = {
	{ FormFieldProperty.WIDTH, FormFieldParameterType.UNIT },
	{ FormFieldProperty.HEIGHT, FormFieldParameterType.UNIT },
	{ FormFieldProperty.VALUE, FormFieldParameterType.STRING },
	{ FormFieldProperty.ACTIVECOLOR, FormFieldParameterType.COLOR },
	{ FormFieldProperty.ACTIVEBACKGROUNDCOLOR, FormFieldParameterType.COLOR },
	{ FormFieldProperty.ACTIVEBORDERCOLOR, FormFieldParameterType.COLOR },
	{ FormFieldProperty.FONT, FormFieldParameterType.FONT_INFO },
	{ FormFieldProperty.TRANSPARENT, FormFieldParameterType.BOOLEAN },
    };
    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORMFIELD_BUTTON_PARAMS;
    static {
    	FORMFIELD_BUTTON_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_BUTTON_PARAMS);
    	for (Object[] def : FORMFIELD_BUTTON_PARAMS_NAMES) {
        	FORMFIELD_BUTTON_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

    /**
     * Also built without the common entries. NAME and ALTERNATENAME are repeated here with the
     * same types as in FORMFIELD_PARAMS_COMMON_NAMES.
     */
    public static Object[][] FORMFIELD_RADIOGROUP_PARAMS_NAMES = {
        { FormFieldProperty.NAME, FormFieldParameterType.FORMFIELD_STRING },
        { FormFieldProperty.ALTERNATENAME, FormFieldParameterType.STRING },
        { FormFieldProperty.PRINTREPRESENTATION, FormFieldParameterType.PRINT_REPRESENTATION },
        { FormFieldProperty.INTERACTIVEREPRESENTATION, FormFieldParameterType.PRINT_REPRESENTATION }
    };
    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORMFIELD_RADIOGROUP_PARAMS;
    static {
    	FORMFIELD_RADIOGROUP_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
        for (Object[] def : FORMFIELD_RADIOGROUP_PARAMS_NAMES) {
        	FORMFIELD_RADIOGROUP_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

    public static Object[][] FORMFIELD_SIGNATURE_PARAMS_NAMES = {
        { FormFieldProperty.WIDTH, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.HEIGHT, FormFieldParameterType.UNIT },
    	{ FormFieldProperty.TRANSPARENT, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.REASONS, FormFieldParameterType.STRINGS },
    	{ FormFieldProperty.REASONOPTIONAL, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.REQUIRED, FormFieldParameterType.BOOLEAN },
    	{ FormFieldProperty.FONT, FormFieldParameterType.FONT_INFO },
    };
    public static final HashMap<FormFieldProperty, FormFieldParameterType>  FORMFIELD_SIGNATURE_PARAMS;
    static {
    	FORMFIELD_SIGNATURE_PARAMS = new HashMap<FormFieldProperty, FormFieldParameterType>();
    	includeCommonFormfieldParams(FORMFIELD_SIGNATURE_PARAMS);
        for (Object[] def : FORMFIELD_SIGNATURE_PARAMS_NAMES) {
        	FORMFIELD_SIGNATURE_PARAMS.put((FormFieldProperty)def[0], (FormFieldParameterType)def[1]);
    	}
    }

	/**
	 * Each keyword includes its closing delimiter, a space or an opening parenthesis, so a match
	 * consumes it too: "or " has length 3 and "isempty(" has length 8. "not" carries no delimiter,
	 * so its length is 3.
	 */
	private static final String[] IFKEYWORDS = { "or ", "and ", "string(", "numeric(", "date(", "time(", "isempty(", "not", "isnumber(", 
			"isfloat(", "isdate(", "istime(", "resourceexists(" };
    /**
     * Parallel to IFKEYWORDS by index and computed from it, so adding a keyword needs no change
     * here.
     */
    private static final int[] IFKEYWORDS_LENGTH;
    static {
    	IFKEYWORDS_LENGTH = new int[IFKEYWORDS.length];
    	for (int i = 0; i < IFKEYWORDS.length; i++) {
    		IFKEYWORDS_LENGTH[i] = IFKEYWORDS[i].length();
    	}
    }
    
    /**
     * Used as a membership set, so the order of the add calls has no effect and adding a command
     * twice keeps one entry.
     */
    private static final HashSet<MTextCommand> ALLOWED_AFTER_SWITCH;
    static {
    	ALLOWED_AFTER_SWITCH = new HashSet<MTextCommand>();
    	ALLOWED_AFTER_SWITCH.add(MTextCommand.CASE);
    	ALLOWED_AFTER_SWITCH.add(MTextCommand.CASE_DEFAULT);
    	ALLOWED_AFTER_SWITCH.add(MTextCommand.END);
    	ALLOWED_AFTER_SWITCH.add(MTextCommand.DSC);
    }

}
