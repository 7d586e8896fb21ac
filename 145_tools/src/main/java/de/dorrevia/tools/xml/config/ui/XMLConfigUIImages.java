package de.dorrevia.tools.xml.config.ui;

/**
 * IDs for icons available from within this plugin.
 */
public class XMLConfigUIImages
{
	/**
	 ** base directory for icon images
	 **/
	private static final String BASE_ICONS_DIR = "icons/";

	/** Single image configuration id for error overlay */
	public static final String DECORATE_ERROR = BASE_ICONS_DIR + "error_co.gif";

	/**
	 * Every id below is a path relative to the plugin directory, so it can be passed directly as
	 * the resource path to getImage or getImageDescriptor.
	 */
	public static final String ADD = BASE_ICONS_DIR + "add.gif";

	public static final String EDIT = BASE_ICONS_DIR + "write_obj.gif";

	public static final String EMPTY_16x16 = BASE_ICONS_DIR + "empty_16x16.gif";

	public static final String GREEN_PLUS = BASE_ICONS_DIR + "green_plus_overlay.gif";

	public static final String ATTRIBUTE_OBJ = BASE_ICONS_DIR + "attribute_obj.gif";

	public static final String CALENDAR = BASE_ICONS_DIR + "calendar.gif";
	
	public static final String REF_IND = BASE_ICONS_DIR + "ref.gif"; 
	
}
