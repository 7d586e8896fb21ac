package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.workbench.common.classic.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MTextClassicParentPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	public void init(IWorkbench workbench) {
		// The page holds no settings, so the Defaults and Apply buttons are hidden.
		noDefaultAndApplyButton();
		// transparent page for grouping and easy access to preferences
		setDescription(Messages.getString("MTextClassicParentPreferencePage.Hint"));
	}

	/**
	 * The page body stays empty and only the description is shown.
	 */
	protected Control createContents(Composite parent) {
		// Not used in this parent page
		return null;
	}
}
