package de.dorrevia.mtext.workbench.common.classic;

import java.util.ResourceBundle;

import de.dorrevia.mtext.workbench.common.MessageHelper;

/**
 * Static access to the messages of the classic common plug-in.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.common.classic.messages"; //$NON-NLS-1$

	private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

	private Messages() {
	}

	public static String getString(String key) {
		return HELPER.getString(key);
	}
}
