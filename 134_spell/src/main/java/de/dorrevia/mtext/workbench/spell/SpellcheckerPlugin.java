/*
 * Eclipse UI plugin activator that publishes itself as a static instance between start and stop,
 * so getDefault returns null outside that span. It reads the spellcheck language for text and for
 * descriptions from the plugin preference store, logs errors through the JFace Policy log, and
 * runs yes/no confirmations on the workbench UI thread from any thread.
 */
package de.dorrevia.mtext.workbench.spell;

import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class SpellcheckerPlugin extends AbstractUIPlugin {

	/**
	 * The unique plugin ID.
	 */
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.spell";

	// The shared instance.
	private static SpellcheckerPlugin plugin;

	/**
	 * This method is called upon plug-in activation
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after super.start has finished, so getDefault never returns a
		// half-started plugin.
		plugin = this;
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static SpellcheckerPlugin getDefault() {
		return plugin;
	}

	public static void logError(Class className, String message, Throwable ex) {
		// The message is prefixed with the class's toString, for example "class a.B: text".
		Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + message, ex));
	}

	private Locale readLocalePreference(String preferenceKey) {
		String result = getPreferenceStore().getString(preferenceKey);
		if (result != null && result.length() > 0) {
			// Accepted values are "default", "none", a bare language or language_country; "de_CH"
			// gives Locale("de", "CH"), "none" gives null, and an empty value or one with three or
			// more parts falls back to the JVM default locale.
			String[] parts = result.split("_");
			if (parts.length == 1) {
				if ("default".equals(parts[0]))
					return Locale.getDefault();
				else if ("none".equals(parts[0]))
					return null;
				else
					return new Locale(parts[0]);
			} else if (parts.length == 2) {
				return new Locale(parts[0], parts[1]);
			}
		}
		return Locale.getDefault();
	}

	public Locale getSpellcheckLanguage() {
		return readLocalePreference(MSpellPreferences.DEFAULT_TEXT_SPELL_LANGUAGE);
	}

	public Locale getDescriptionSpellcheckLanguage() {
		return readLocalePreference(MSpellPreferences.DEFAULT_DESCRIPTION_SPELL_LANGUAGE);
	}
	
	public static void syncExec(Runnable r) {
		// A null current display means the caller is not on a UI thread, so the runnable is handed
		// to the workbench display and this call blocks until it has run; on the UI thread it runs
		// inline.
		if (Display.getCurrent() == null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			Display display = workbench.getDisplay();
			display.syncExec(r);
		} else {
			r.run();
		}
	}
	
	public static boolean yesNoConfirmMessage(final Shell parent, final String title, final String message) {
		// The one-element array lets the anonymous runnable store its answer; because syncExec
		// waits, the value is set before it is read below.
		final boolean[] mResult = new boolean[1];
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Shell shell = parent;
				mResult[0] = MessageDialog.openQuestion(shell, title, message);
			}
		};
		syncExec(r);
		return mResult[0];
	}
}
