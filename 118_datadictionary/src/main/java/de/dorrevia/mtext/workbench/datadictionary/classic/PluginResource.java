package de.dorrevia.mtext.workbench.datadictionary.classic;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * PluginResource is the plugin bundle of resources (icons and hints/labels).
 */
public class PluginResource extends ListResourceBundle {
	/**
	 * Path to the icon directory.
	 */
	private static final String RESOURCE_DIR = "icons/";
	
	/**
	 * The array of strings.
	 */
	private Object[][] mContents;
	
    /**
     * Keys into this bundle. The English values are assigned in install.
     */
    public static final String VARIABLE_ICON = "VARIABLE_ICON";
    public static final String XSD_VARIABLE_CAPTION = "variable_caption";
    public static final String XSD_VARIABLE = "variable";
    public static final String XSD_VARIABLE_DESCRIPTION = "variable_description"; 
    public static final String XSD_VARIABLE_NAME = "variable_name";
    public static final String XSD_VARIABLE_TYPE = "variable_type";
    public static final String XSD_INTEGER = "Integer";
    public static final String XSD_STRING = "String";
    public static final String XSD_BOOLEAN = "Boolean";
    public static final String XSD_TYPE = "type";
    public static final String XSD_DIALOGFIELD = "dialogField";
    public static final String XSD_ITEMS = "items";
    public static final String XSD_ITEMVALUE = "itemValue";
    public static final String XSD_FLOAT = "Float";
    public static final String XSD_DATE = "Date";
    public static final String XSD_TIME = "Time";
    public static final String XSD_PRINTERNAME = "PrinterName";
    public static final String XSD_ENUMERATION = "Enumeration";
    public static final String XSD_MAXLENGTH = "maxLength";
    public static final String XSD_REQUIRED = "required";
    public static final String XSD_CONTROL = "control";
    public static final String XSD_LABEL = "label";
    public static final String XSD_FOUR_DIGIT_YEAR = "fourDigitYear";
    public static final String XSD_ITEM_SOURCE = "itemSource";
    public static final String XSD_DROP_SIZE = "dropSize";
    public static final String XSD_EDITABLE = "editable";
    public static final String XSD_LINE_COUNT = "lineCount";
	public static final String XSD_DETAILS = "details";
	public static final String XSD_LENGTH = "length";
    
	/**
	 * Installs the icons and labels.
	 * @param contents The list where the installed items are added to.
	 */
	void install(List<String[]> contents) {
		// The key becomes "VARIABLE_ICON_icon" and maps to "icons/dataDictionary.gif".
		// DataDictionaryClassic.getSmallIcon("VARIABLE_ICON") resolves through this key.
		add(contents, VARIABLE_ICON, Localizator.ICON_SUFFIX, RESOURCE_DIR + "dataDictionary.gif");

	    // An empty suffix makes the id itself the key.
	    add(contents, XSD_VARIABLE_CAPTION, "", "Variable");
	    add(contents, XSD_VARIABLE, "", "Variable");
	    add(contents, XSD_VARIABLE_DESCRIPTION, "", "Description"); 
	    add(contents, XSD_VARIABLE_NAME, "", "Name");
	    add(contents, XSD_VARIABLE_TYPE, "", "Type");
	    add(contents, XSD_STRING, "", "String");
	    add(contents, XSD_INTEGER, "", "Integer");
	    add(contents, XSD_BOOLEAN, "", "Boolean");
	    add(contents, XSD_TYPE, "", "Type");
	    add(contents, XSD_DIALOGFIELD, "", "Dialog field");
	    add(contents, XSD_ITEMS, "", "Allowed values");
	    add(contents, XSD_ITEMVALUE, "", "Value");
	    add(contents, XSD_FLOAT, "", "Real number");
	    add(contents, XSD_DATE, "", "Date");
	    add(contents, XSD_TIME, "", "Time");
	    add(contents, XSD_PRINTERNAME, "", "Printer name");
	    add(contents, XSD_ENUMERATION, "", "Enumeration");
	    add(contents, XSD_MAXLENGTH, "", "Maximum length");
	    add(contents, XSD_REQUIRED, "", "Required");
	    add(contents, XSD_CONTROL, "", "Dialog field");
	    add(contents, XSD_LABEL, "", "Label");
	    add(contents, XSD_FOUR_DIGIT_YEAR, "", "Four digit year");
	    add(contents, XSD_ITEM_SOURCE, "", "Source of items");
	    add(contents, XSD_DROP_SIZE, "", "Drop down size");
	    add(contents, XSD_EDITABLE, "", "Editable");
	    add(contents, XSD_LINE_COUNT, "", "Line count");
		add(contents, XSD_DETAILS, "", "Details");
		add(contents, XSD_LENGTH, "", "Length");				
	}
	
	/* (non-Javadoc)
	 * @see java.util.ListResourceBundle#getContents()
	 */
	protected Object[][] getContents() {
		// Built lazily on first request and then reused by this bundle instance.
		if (mContents == null) {
			ArrayList<String[]> contents = new ArrayList<String[]>();
			install(contents);
			// Each entry is a {key, value} pair, the shape ListResourceBundle expects.
			mContents = contents.toArray(new String[contents.size()][]);
		}
		return mContents;
	}

	/**
	 * Adds an entry to the given list.
	 * @param list The list where the given entry is added to.
	 * @param id The id of the entry; the final key consists of the id followed by the suffix.
	 * @param suffix The suffix that is added.
	 * @param value  The value of the entry.
	 */
	void add(List<String[]> list, String id, String suffix, String value) {
		// The final key is id + suffix, e.g. "VARIABLE_ICON" + "_icon".
		String[] entry = new String[] { id + suffix, value };
		list.add(entry);
	}
}
