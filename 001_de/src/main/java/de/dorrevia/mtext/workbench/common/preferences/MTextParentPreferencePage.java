/*
 * An empty container page that only shows a translated hint, under which other preference pages
 * can be grouped.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This refers to the parent preference page of our plugin pages.
 */
public class MTextParentPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {

    public void init(IWorkbench workbench) {
        // Hides the Restore Defaults and Apply buttons, because the page holds no values to reset
        // or apply.
        noDefaultAndApplyButton();
        setDescription(Messages.getString("MTextParentPreferencePage.Hint")); //$NON-NLS-1$
    }

    @Override
    protected Control createContents(Composite parent) {
        // Returns no control, so the page body shows nothing but the description set in init.
        return null;
    }
}
