/*
 * Satisfies the help system provider interface with methods that do nothing, so enabling help keys
 * and showing help have no effect.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;

import java.util.Locale;

/**
 * Dummy implementation of help system provider interface.
 */
public class DummyHelpSystemProvider implements IHelpSystemProvider {

	@Override
	public void enableHelpKey(Locale locale, IControl item, String helpId) {
	}

	@Override
	public void enableHelpKey(Object item, String helpId) {
	}

	@Override
	public void showHelp(String helpId) {
	}
}
