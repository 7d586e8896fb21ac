package de.dorrevia.mtext.tonic.workbench.contentdesigner.preference;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Dummy top level preference page to allow for tonic preferences at a top node in the preference tree.
 *
 */
public class MTextTonicParentPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    /**
     * No-arg constructor
     */
    public MTextTonicParentPreferencePage()
    {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench)
    {
        // Must run before the page controls are created; this page then shows neither Restore
        // Defaults nor Apply.
        noDefaultAndApplyButton();
        setDescription(Messages.getString("MTextTonicParentPreferencePage.Hint"));
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createContents(Composite parent)
    {
        // The page has no controls of its own and shows only the description, so that it can act
        // as a parent node for the child pages.
        return null;
    }

}
