/*
 * Supplies launch configuration tab widgets for picking a workspace file by path and one of its
 * test scenarios. Typing or browsing changes the path text, and its modify listener checks that
 * the file exists, sets or clears the error message, reloads the scenario combo and refreshes the
 * launch dialog. The combo's first entry stands for the default scenario, and each later entry
 * maps by index minus one onto the sorted list mTestScenarios, so filling and reading the combo
 * must keep list and items in step. Subclasses can narrow the browsable resource types and drop
 * the file requirement through isUseTemplate.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A launch configuration tab that displays and edits launch configuration
 * parameters for the M-Text editor document.
 *
 */
abstract
class AbstractTestDocumentConfigurationTab extends AbstractLaunchConfigurationTab {

    /**
     * Last existence result, compared in checkTemplateExists to decide when the error message
     * needs updating.
     */
    private boolean mTemplateExists;
    private Button mBrowseTemplateButton;
    private Text mTemplateLocationText;
    private Combo mScenariosCombo;
    /**
     * Sorted scenarios backing combo entries 1..n; entry 0 is the default and has no element here.
     */
    private List<Scenario> mTestScenarios;

    /**
     * Creates the tab.
     */
    public AbstractTestDocumentConfigurationTab() {
        super();
    }

    /**
     * Returns an array with the supported m-text resource types. The array must
     * not be empty.
     */
    protected WorkbenchResourceType[] getSupportedResourceType() {
        return new WorkbenchResourceType[]{WorkbenchResourceType.DOCUMENT, WorkbenchResourceType.DOCUMENT_CONTAINER,
                WorkbenchResourceType.DOCUMENT_DATA_BINDING};
    }

    /**
     * @see ILaunchConfigurationTab#createControl(Composite)
     */
    public void createControl(Composite parent) {
        mTemplateLocationText = SWTFactory.createSingleText(parent, 1);
        mTemplateLocationText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                checkTemplateExists();
                updateLaunchConfigurationDialog();
            }
        });
        mBrowseTemplateButton = SWTFactory.createPushButton(parent,
                Messages.getString("TestDocumentConfigTab.BROWSE_BUTTON"), null);
        mBrowseTemplateButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(null, getSupportedResourceType());
                WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(getShell(), filter, null, false,
                        false);
                // The chosen resource's full workspace path is written into the text field, which
                // fires the modify listener and so runs the same validation as typing.
                if (fileSelectionDialog.open() == Dialog.OK) {
                    Object[] selection = fileSelectionDialog.getResult();
                    if (selection.length > 0 && selection[0] instanceof IResource) {
                        mTemplateLocationText.setText(((IResource) selection[0]).getFullPath().toString());
                    }
                }
            }
        });
        Label scenario = new Label(parent, SWT.NONE);
        scenario.setText(Messages.getString("AbstractTestDocumentConfigurationTab.ScenarioCaption"));
        // Read-only so only loaded scenarios can be chosen; it stays disabled until loadScenarios
        // finds at least one entry.
        mScenariosCombo = SWTFactory.createCombo(parent, SWT.BORDER | SWT.READ_ONLY, 1, null);
        mScenariosCombo.setEnabled(false);
        mScenariosCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateLaunchConfigurationDialog();
            }
        });
    }

    public String getTemplateLocation() {
        return mTemplateLocationText.getText();
    }

    void setTemplateLocation(String value) {
        mTemplateLocationText.setText(value);
    }

    /**
     * When isUseTemplate is false the file counts as present, and a path the workspace rejects
     * with IllegalArgumentException counts as missing.
     */
    protected void checkTemplateExists() {
        boolean templateExists;
        if (isUseTemplate()) {
            try {
                Path path = new Path(getTemplateLocation());
                IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                templateExists = file.exists();
            } catch (IllegalArgumentException e) {
                templateExists = false;
            }
        } else {
            templateExists = true;
        }

        // The error is updated when the result changes and re-set on every edit while the file is
        // missing, so the message names the current text; a file that still exists leaves any
        // other error message alone.
        if (templateExists != mTemplateExists || !templateExists) {
            String error = templateExists ? null
                    : Messages.format("TestDocumentConfigTab.FILE_NOT_FOUND_ERROR", getTemplateLocation());
            setErrorMessage(error);
            mTemplateExists = templateExists;
        }
        // Scenarios are reloaded on every check, whether or not the file exists.
        loadScenarios();
    }

    protected boolean isUseTemplate() {
        return true;
    }

    private void loadScenarios() {
        // The selected scenario name is captured before removeAll clears the combo, then restored
        // by name after refilling, so an edit that keeps the same file keeps the user's choice.
        String scenario = getScenario();
        mScenariosCombo.removeAll();
        String templateLocation = getTemplateLocation();
        if (templateLocation.length() > 0) {
            Path path = new Path(templateLocation);
            IFile file = null;
            try {
                file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
            } catch (IllegalArgumentException e) {
                // A path the workspace root rejects counts as a missing file.
            }
            if (file != null && file.exists()) {
                fillScenariosCombo(file);
                setScenario(scenario);
            }
        }
        // Example: a data binding file with two scenarios gives three items and an enabled combo;
        // a missing file or any other resource type leaves zero items and a disabled combo.
        mScenariosCombo.setEnabled((mScenariosCombo.getItemCount() > 0) && isUseTemplate());
    }

    protected void fillScenariosCombo(IFile file) {
        // Only data binding files provide scenarios; for other file types the combo stays empty.
        if (WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(WorkbenchResourceType.getResourceType(file))) {
            ScenariosModel scenariosModel = getScenarios(file);
            mTestScenarios = scenariosModel.getAvailableScenarios();
            // Sorting by label before adding items keeps combo index i+1 aligned with
            // mTestScenarios index i.
            Collections.sort(mTestScenarios, new Comparator() {

                Comparator lexical = UI.getInstance().getLexicalComparator();

                @Override
                public int compare(Object o1, Object o2) {
                    Scenario s1 = (Scenario) o1;
                    Scenario s2 = (Scenario) o2;
                    return lexical.compare(s1.getLabel(), s2.getLabel());
                }
            });

            int idx = -1;
            // Index 0 is the default entry, which getScenario maps to a null name.
            mScenariosCombo.add(Messages.getString("AbstractTestDocumentConfigurationTab.DefaultScenarioValue"));
            for (int i = 0; i < mTestScenarios.size(); i++) {
                Scenario scenario = mTestScenarios.get(i);
                mScenariosCombo.add(scenario.getLabel());
            }
            if (idx > -1) {
                mScenariosCombo.select(idx + 1);
            }
        }
    }

    /**
     * A null name selects the default entry 0. A name is matched against scenario names, not
     * labels, and selects list index plus one. An unmatched name leaves nothing selected, which
     * getScenario then reports as null.
     */
    protected void setScenario(String name) {
        if (mScenariosCombo.getItemCount() > 0) {
            if (name != null) {
                for (int i = 0; i < mTestScenarios.size(); i++) {
                    if (name.equals(mTestScenarios.get(i).getName())) {
                        mScenariosCombo.select(i + 1);
                        break;
                    }
                }
            } else {
                mScenariosCombo.select(0);
            }
        }
    }

    /**
     * Example: with sorted scenarios [A, B] the combo holds [default, A, B]; selection 2 returns
     * B's name, while selection 0 or no selection (-1) returns null.
     */
    protected String getScenario() {
        String result = null;
        int idx = mScenariosCombo.getSelectionIndex();
        if (idx > 0) {
            result = mTestScenarios.get(idx - 1).getName();
        }
        return result;
    }

    /**
     * Load failures are only logged; the model is still built from whatever the properties hold,
     * and the properties are released after the model is constructed.
     */
    protected ScenariosModel getScenarios(IFile file) {
        DataBindingProperties dataBindingProperties = DataBindingProperties.getDataBindingProperties(file);
        try {
            dataBindingProperties.load(new NullProgressMonitor());
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), "Error loading test scenarios of " + file + ". " + e.getMessage());
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), "Error loading test scenarios of " + file + ". " + e.getMessage());
        }
        ScenariosModel scenariosModel = new ScenariosModel(dataBindingProperties);
        dataBindingProperties.release();
        return scenariosModel;
    }

    /**
     * Toggles only the path field and browse button; the scenario combo's state is governed by
     * loadScenarios.
     */
    protected void enableTemplateSelection(boolean value) {
        mTemplateLocationText.setEnabled(value);
        mBrowseTemplateButton.setEnabled(value);
    }
}
