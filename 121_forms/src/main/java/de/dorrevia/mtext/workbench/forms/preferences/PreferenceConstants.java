package de.dorrevia.mtext.workbench.forms.preferences;

/**
 * Keys into the plugin preference store; changing a value leaves stored user settings unread.
 */
public class PreferenceConstants {
	/**
	 * key for storing the new text frame contents.
	 */
	public static final String NEW_TEXT_FRAME_CONTENTS = "newTextFrameContents";
	
	/**
	 * key for storing the automatic adapting of objects' height to
	 * changed text font size.
	 * true, if objects' height should be adapted on font size change and
	 * false otherwise. 
	 */
	public static final String ADAPT_TO_FONT_SIZE = "adaptToFontSize";
}
