/*
 * Looks up UI texts by key in one resource bundle, which is loaded when the class is first used,
 * and passes each found text through CommonPlugin.stripTranslatePrefix. The public constants are
 * the keys that callers hand to getString or format. format fills MessageFormat placeholders in
 * the text that getString returns.
 */
package de.dorrevia.mtext.workbench.stackdesigner;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * Contains all text messages required by the plugin.
 * <p>
 */
public class Messages {

	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.stackdesigner.messages"; //$NON-NLS-1$

	/**
	 * ResourceBundle.getBundle runs during class initialization, so a missing bundle throws
	 * MissingResourceException there and makes every use of Messages fail, not only a single
	 * lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static final String CI_FILE_NOT_LOADED = "ConfigurationInfo.fileNotLoaded";

	public static final String CI_FILE_LABEL = "ConfigurationInfo.configLabel";

	public static final String CI_STACK_LABEL = "ConfigurationInfo.stackLabel";

	public static final String CI_INSTANTSTACK_LABEL = "ConfigurationInfo.instantStackLabel";

	public static final String CI_REPRINT_ORIGSTACK_LABEL = "ConfigurationInfo.reprintOrigStackLabel";

	public static final String CI_IS_REPRINT_STACK_LABEL = "ConfigurationInfo.isReprintStackLabel";

	public static final String CI_IS_REPRINT_AND_ORIG_STACK_LABEL = "ConfigurationInfo.ifReprintThenOrigStackLabel";

	public static final String CI_EXTENSION_FROM_EXTENSION_PACK = "ConfigurationInfo.extensionFromExtensionPack";

	public static final String RS_GROUP_TITLE = "Resources.groupTitle";

	public static final String RS_SHOW_RESOURCES = "Resources.showResources";

	public static final String RS_SHOW_RUNTIME_PARAMETERS = "Resources.showRuntimeParameter";

	public static final String RS_SHOW_USER_DATA = "Resources.showUserData";

	public static final String RS_SHOW_REQUESTED = "Resources.showRequested";

	public static final String RS_SHOW_PROVIDED = "Resources.showProvided";

	public static final String RS_SHOW_AVAILABLE = "Resources.showAvailable";

	public static final String RS_SHOW_MISSING = "Resources.showMissing";

	public static final String RS_COLOR_GROUP_TITLE = "Resources.colorGroupTitle";

	public static final String RS_COLOR_FOREGROUND = "Resources.colorForeground";

	public static final String RS_COLOR_BACKGROUND = "Resources.colorBackground";

	private Messages() {
	}

	/**
	 * Reads the raw text for the key, then hands it to CommonPlugin.stripTranslatePrefix, and
	 * returns whatever that gives back.
	 */
	public static String getString(String key) {
		try {
			return CommonPlugin.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			// An unknown key does not throw; for example "Resources.foo" comes back as
			// "!Resources.foo!", so the gap shows up as visible text in the UI.
			return '!' + key + '!';
		}
	}

	/**
	 * The text goes through MessageFormat, so "{0}" placeholders are filled in order and single
	 * quotes act as escape characters. A missing key gives "!key!", which has no placeholders, so
	 * the parameters are dropped.
	 */
	public static String format(String key, Object... parameters) {
		return MessageFormat.format(getString(key), parameters);
	}
}
