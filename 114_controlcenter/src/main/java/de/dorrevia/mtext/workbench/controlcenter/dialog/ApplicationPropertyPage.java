/*
 * Builds the main property page for a project: a description label, a three-column grid of
 * configuration editors created by the shared helper, and a button that launches the language
 * wizard. Any value change in those editors marks the page as changed. Pressing the wizard button
 * first asks whether to save pending changes and, if requested, saves every page of the
 * surrounding preference dialog. It then opens the wizard on the project and closes the dialog
 * when the wizard finishes with OK.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.project.wizard.LanguageWizard;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.dialogs.FilteredPreferenceDialog;
import org.eclipse.ui.preferences.IWorkingCopyManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Properties page for MText projects
 */
public class ApplicationPropertyPage extends AbstractMTextPropertyPage
{
    /** The Id of this property page */
    public static final String PROPERTY_PAGE_ID = "de.dorrevia.mtext.workbench.controlcenter.projectPage";

    /**
     * Filled in createContents in the order the editors appear on the page; afterwards it is used
     * only to attach the change listener.
     */
    private ArrayList<INodeEditorValueProvider> mEditors;

    /**
     * Set by changeAdapter on an edit; nothing in this class resets it, so it stays true for the
     * page's lifetime.
     */
    private boolean mPageChanged = false;

    private ValueChangeListenerAdapter changeAdapter = new ValueChangeListenerAdapter()
    {

        @Override
        public void valueChange(PropertyChangeEvent event)
        {
            mPageChanged = true;
        }
    };

    public ApplicationPropertyPage()
    {

    }

    @Override
    protected Control createContents(Composite parent)
    {
        Composite pageContents = new Composite(parent, SWT.NONE);
        HelpIds.setHelpContextId(pageContents, "ID_ApplicationPropertyPage");

        final Font font = parent.getFont();

        GridLayout layout = new GridLayout(1, false);
        pageContents.setLayout(layout);
        pageContents.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        pageContents.setFont(font);

        // Must run before the editors are created, because it sets mHelper through initHelper and
        // the create calls below use it.
        initialize();

        Label description = createDescriptionLabel(pageContents);
        description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Composite settings = new Composite(pageContents, SWT.NONE);
        // Three columns for the settings grid; the separator below spans all three.
        layout = new GridLayout(3, false);
        settings.setLayout(layout);
        settings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        settings.setFont(font);

        mEditors = new ArrayList<INodeEditorValueProvider>();
        mEditors.add(mHelper.createProjectTypeEditor(settings));
        mEditors.add(mHelper.createDescriptionEditor(settings));
        mEditors.add(mHelper.createIconEditor(settings));

        mEditors.add(mHelper.createLanguageEditor(settings));
        // Adds an empty label and the wizard button as the next grid cells after the language
        // editor.
        createLanguageWizardButton(settings);

        Label separator = new Label(settings, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.heightHint = 30;
        separator.setLayoutData(gd);

        mEditors.add(mHelper.createTestDocumentEditor(settings));
        separator.setLayoutData(gd);

        mEditors.add(mHelper.createTenantFragmentsDocumentEditor(settings));
        separator.setLayoutData(gd);

        mEditors.add(mHelper.createTenantFragmentIdDocumentEditor(settings));

        // Every editor in mEditors gets the same adapter, so a change in any of them sets
        // mPageChanged.
        addValueChangeListeners();

        return pageContents;
    }

    private void addValueChangeListeners()
    {
        for (INodeEditorValueProvider editor : mEditors)
        {
            editor.addValueChangeListener(changeAdapter);
        }
    }

    private void createLanguageWizardButton(Composite settings)
    {
        // The empty label fills one grid cell so the button lands in the following column.
        Label empty = new Label(settings, SWT.NONE);
        empty.setText("");

        Button bt = new Button(settings, SWT.NONE);
        Image icon = LanguageWizard.getIcon();
        // The wizard may have no icon; in that case the button shows only its title.
        if (icon != null)
        {
            bt.setImage(icon);
        }
        bt.setText(LanguageWizard.getTitle());

        bt.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                handleLanguageWizard();
            }
        });
    }

    private void handleLanguageWizard()
    {

        // TRUE by default, so with no pending edits the pages are saved without asking.
        Boolean result = Boolean.TRUE;
        if (mPageChanged == true)
        {
            String title = NLS.bind(WorkbenchMessages.PropertyDialog_propertyMessage, getProject().getName());
            // The answer has three values: TRUE saves and then opens the wizard, FALSE opens it
            // without saving, and null (cancel) does nothing.
            result = CommonPlugin.questionYesNoCancelMessage(title,
                Messages.getString("ApplicationPropertyPage.SAVE_CHANGES_MESSAGE")); //$NON-NLS-1$
        }

        if (result != null)
        {
            boolean allOK = true;
            if (Boolean.TRUE.equals(result))
            {
                allOK = saveAllPages();
            }
            // A failed save skips the wizard and keeps the dialog open, so unsaved edits are not
            // lost.
            if (allOK == true)
            {
                IStructuredSelection selection = new StructuredSelection(getProject());
                Shell shell = this.getShell();
                // The dialog is closed only when the wizard completes with OK; on cancel the user
                // returns to the property pages.
                if (LanguageWizard.openWizard(shell, selection) == Window.OK)
                {
                    closePreferenceDialog();
                }
            }
        }
    }

    private void closePreferenceDialog()
    {
        IPreferencePageContainer container = getContainer();
        // The cast requires the page's container to be a PreferenceDialog.
        PreferenceDialog pd = (PreferenceDialog)container;
        pd.close();
    }

    /**
     * Performs OK on all pages of the preference dialog and applies the working copy changes
     */
    private boolean saveAllPages()
    {
        try
        {
            PreferenceManager manager = ((PreferenceDialog)getContainer()).getPreferenceManager();
            // Pre-order walks every node of the dialog's page tree, parents before their children.
            Iterator nodes = manager.getElements(PreferenceManager.PRE_ORDER).iterator();
            while (nodes.hasNext())
            {
                IPreferenceNode node = (IPreferenceNode)nodes.next();
                IPreferencePage page = node.getPage();
                // Nodes whose page was never created have no page object and are skipped.
                if (page != null)
                {
                    // Stops at the first page that refuses OK and returns false without applying
                    // the working copies; pages already visited keep whatever their performOk
                    // wrote.
                    if (!page.performOk())
                    {
                        return false;
                    }
                }
            }
            // Working-copy preference changes are applied only after every created page accepted
            // OK.
            applyChanges();
        }
        catch (Exception e)
        {
            ControlCenterPlugin.logError(getClass(), e.getMessage(), e);
            CommonPlugin.errorMessage(getClass(), getShell(), "Error", e.getLocalizedMessage(), e); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * Apply the configuration changes of the workspace preference pages
     * 
     * @throws BackingStoreException
     */
    protected void applyChanges() throws BackingStoreException
    {
        IPreferencePageContainer container = getContainer();
        FilteredPreferenceDialog fpd = (FilteredPreferenceDialog)container;
        if (fpd != null)
        {
            IWorkingCopyManager workingCopyManager = fpd.getWorkingCopyManager();
            if (workingCopyManager != null)
            {
                // Writes the dialog's pending working-copy preference changes to their stores.
                workingCopyManager.applyChanges();
            }
        }
    }

    /**
     * Initialize the contents of this page
     */
    private void initialize()
    {
        // Creates the helper and resolves the project before createContents calls getProject or
        // the editor factories.
        initHelper();
        setDescription(Messages.getString("projectRuntimeConfiguration_caption")); //$NON-NLS-1$

    }

}
