/*
 * Provides the launch-configuration tab where a template's workspace location and one of its test
 * cases are picked for execution. Any change to the location text, whether typed, chosen with the
 * browse button or set by initializeFrom, fires the modify listener. That listener checks that the
 * file exists, updates the error message and reloads the test-case combo from the template's
 * test-case file. Combo items are added in the order of mTestCases, so a combo index is also an
 * index into that list. performApply stores the location and the selected test-case name under the
 * "templateDocumentLocation" and "testcase" attributes, which the launch shortcut also reads and
 * matches.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.ui;

import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ExecuteTemplateConfigurationTab extends AbstractLaunchConfigurationTab
{
    /**
     * Whether the configured document exists.
     */
    private boolean mTemplateExists;
    private Button mBrowseTemplateButton;
    private Text mTemplateLocationText;
    private Combo mTestCasesCombo;
    /**
     * Test cases of the last template loaded by fillTestCasesCombo, in the same order as the combo
     * items; it stays null until a template file has been loaded, and setTestCase only reads it
     * when the combo has items.
     */
    private TestCases mTestCases;

    public ExecuteTemplateConfigurationTab()
    {
    }
    
    /**
     * Resource types offered by the browse dialog's filter; subclasses can override this to allow
     * other types.
     */
    protected WorkbenchResourceType[] getSupportedResourceType()
    {
        return new WorkbenchResourceType[] {WorkbenchResourceType.TONIC_TEMPLATE};
    }
    
    public String getTemplateLocation()
    {
        return mTemplateLocationText.getText();
    }
    
    void setTemplateLocation(String value)
    {
        mTemplateLocationText.setText(value);
    }
    
    /**
     * Resolves the location text as a workspace file path and records whether that file exists.
     * The error message is rewritten only when the file is missing now or was missing at the
     * previous check, so repeated checks of an existing file leave it alone. Example: with
     * mTemplateExists false and an existing file, the error is cleared and the flag becomes true;
     * a later missing path sets FILE_NOT_FOUND_ERROR with that location and resets the flag. Test
     * cases are reloaded on every call, whatever the outcome.
     */
    protected void checkTemplateExists()
    {
        boolean templateExists;
        try
        {
            IPath path = new Path(getTemplateLocation());
            IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
            templateExists = file.exists();
        }
        catch (IllegalArgumentException e)
        {
            templateExists = false;
        }
        if (!templateExists || !mTemplateExists)
        {
            String error = templateExists? null : Messages.format("ExecuteTemplateConfigurationTab.FILE_NOT_FOUND_ERROR",
                    getTemplateLocation());
            setErrorMessage(error);
            mTemplateExists = templateExists;
        }
        loadTestCases();
    }

    /**
     * Refills the combo for the current location and keeps the previously selected test-case name,
     * which must be read before removeAll clears the selection. An empty location or a file that
     * does not exist leaves the combo empty, and the combo is enabled only when it has items.
     */
    private void loadTestCases()
    {
        String scenario = getTestCase();
        mTestCasesCombo.removeAll();
        String templateLocation = getTemplateLocation();
        if (templateLocation.length() > 0)
        {
            IPath path = new Path(templateLocation);
            IFile file = null;
            try
            {
                file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
            }
            catch (IllegalArgumentException e)
            {
                // A path the workspace root rejects counts as a missing file.
            }
            if (file != null && file.exists())
            {
                fillTestCasesCombo(file);
                // Restores the earlier choice; when nothing was selected the name is null, and
                // setTestCase then selects the first test case.
                setTestCase(scenario);
            }
        }
        mTestCasesCombo.setEnabled(mTestCasesCombo.getItemCount() > 0);
    }

    /**
     * Selects the test case with the given name by its index in mTestCases, which is also its
     * combo index. A null name selects the first entry, a name with no match leaves the selection
     * as it is, and with an empty combo nothing happens.
     */
    protected void setTestCase(String name)
    {
        if (mTestCasesCombo.getItemCount() > 0)
        {
            if (name != null)
            {
                for (int i = 0; i < mTestCases.size(); i++) 
                {
                    if (name.equals(mTestCases.get(i).getName()))
                    {
                        mTestCasesCombo.select(i);
                        return;
                    }
                }
            }
            else
            {
                mTestCasesCombo.select(0);
            }
        }
    }
    
    /**
     * Returns null when the combo has no selection, for example after a refill in which the
     * earlier name was not found.
     */
    protected String getTestCase()
    {
        int idx = mTestCasesCombo.getSelectionIndex();
        if (idx >= 0)
        {
            return mTestCases.get(idx).getName();
        }
        else
        {
            return null;
        }
    }


    /**
     * Enables or disables the location field and the browse button together.
     */
    protected void enableTemplateSelection(boolean value)
    {
        mTemplateLocationText.setEnabled(value);
        mBrowseTemplateButton.setEnabled(value);
    }


    public void createControl(Composite parent)
    {
        Composite main= new Composite(parent, SWT.NONE);
        setControl(main);
        // Two equal-width columns; the settings group below spans both.
        main.setLayout(new GridLayout(2, true));
        main.setFont(parent.getFont());
        
        createTemplateSettingGroup(main);
    }

    private void createTemplateSettingGroup(Composite parent)
    {
        // The group spans both parent columns. Its inner three-column composite holds the label,
        // text and browse button in one row and the test-case label and combo in the next.
        Group group = SWTFactory.createGroup(parent, getUseDocumentTitle(), 3, 2, GridData.FILL_HORIZONTAL);
        Composite comp = SWTFactory.createComposite(group, parent.getFont(), 3, 3, GridData.FILL_BOTH, 0, 0);
        Label label = new Label(comp, SWT.NONE);
        label.setText(getDocumentTitle());
        mTemplateLocationText= SWTFactory.createSingleText(comp, 1);
        // Every edit validates the file and reloads the test cases before the dialog refreshes, so
        // the error set by checkTemplateExists shows at once.
        mTemplateLocationText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                checkTemplateExists();
                updateLaunchConfigurationDialog();
            }
        });
        mBrowseTemplateButton = SWTFactory.createPushButton(comp, Messages.getString("ExecuteTemplateConfigurationTab.BROWSE_BUTTON"), null);
        mBrowseTemplateButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent evt)
            {
                // The dialog is restricted to getSupportedResourceType. Only the first selected
                // element is used, and setting its full workspace path fires the modify listener
                // above.
                ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(null, 
                            getSupportedResourceType());
                WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(getShell(), filter, null, false, false);
                if (fileSelectionDialog.open() == Window.OK)
                {
                    Object[] selection = fileSelectionDialog.getResult();
                    if (selection.length > 0 && (selection[0] instanceof IResource))
                    {
                        mTemplateLocationText.setText(((IResource)selection[0]).getFullPath().toString());
                    }
                }
            }
        });
        label= new Label(comp, SWT.NONE);
        label.setText(Messages.getString("ExecuteTemplateConfigurationTab.TEST_CASE_CAPTION"));
        mTestCasesCombo = SWTFactory.createCombo(comp, 
                                SWT.READ_ONLY | SWT.BORDER, 1, null);
        // Stays disabled until loadTestCases finds at least one test case.
        mTestCasesCombo.setEnabled(false);
        mTestCasesCombo.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Refreshes the dialog so a new test-case choice can be applied.
                updateLaunchConfigurationDialog();
            }
        });
    }

    protected String getDocumentTitle()
    {
        return Messages.getString("ExecuteTemplateConfigurationTab.DOCUMENT");
    }

    protected String getUseDocumentTitle()
    {
        return Messages.getString("ExecuteTemplateConfigurationTab.USE_DOCUMENT_TITLE");
    }
    
    public String getName()
    {
        return Messages.getString("ExecuteTemplateConfigurationTab.EXECUTE_TEMPLATE_TAB");
    }


    /**
     * Setting the location fires the modify listener, which reloads the combo; the stored
     * test-case name is then selected if it matches a loaded name. A CoreException while reading
     * attributes is only logged.
     */
    public void initializeFrom(ILaunchConfiguration configuration)
    {
        try
        {
            setTemplateLocation(configuration.getAttribute("templateDocumentLocation", ""));
            setTestCase(configuration.getAttribute("testcase", ""));
        }
        catch (CoreException e)
        {
            CommonPlugin.logError(getClass(), e.getMessage(), e);
        }
    }


    /**
     * Uses the same attribute keys that ExecuteTemplateLaunchShortcut reads; the test case is null
     * when nothing is selected.
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        configuration.setAttribute("templateDocumentLocation", getTemplateLocation());
        configuration.setAttribute("testcase", getTestCase());
    }

    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
        configuration.setAttribute("templateDocumentLocation", "");
    }

    /**
     * Loads test cases only for TONIC_TEMPLATE files, reading the test-case file that belongs to
     * the template, and adds their names in list order. For other file types nothing is added, so
     * the combo stays empty and disabled.
     */
    protected void fillTestCasesCombo(IFile file)
    {
        if (WorkbenchResourceType.TONIC_TEMPLATE.equals(WorkbenchResourceType.getResourceType(file)))
        {
            mTestCases = TonicWorkbenchCommonUtils.loadTestCases(TonicWorkbenchCommonUtils.getTestCaseFile(file));
            int idx = -1;
            for (int i = 0; i < mTestCases.size(); i++) 
            {
                TestCase scenario = mTestCases.get(i);
                mTestCasesCombo.add(scenario.getName());
            }
            if (idx > -1)
            {
                mTestCasesCombo.select(idx);
            }
        }
    }
}
