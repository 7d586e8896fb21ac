package de.dorrevia.mtext.tonic.workbench.diagnostic;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

/**
 * Messages of the diagnostic export (bundle messages.properties beside this class), written the
 * way the other Tonic plug-ins hold theirs: no part holds it.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.diagnostic.messages"; //$NON-NLS-1$
	private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

	private Messages() {
	}

	public static String getString(String key) {
		return HELPER.getString(key);
	}

	public static String format(String key, Object... parameters) {
		return HELPER.format(key, parameters);
	}
}
