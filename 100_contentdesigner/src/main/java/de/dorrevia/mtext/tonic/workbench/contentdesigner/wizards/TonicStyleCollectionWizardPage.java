/*
 * Wizard page that picks the target project for a new style collection and offers a checkbox for
 * generating default styles. The constructor preselects the project of the first selected
 * workbench resource. The read-only combo lists all workspace projects and passes each choice to
 * setProject. setProject accepts only accessible projects and marks the page complete only when
 * one is set. TonicStyleCollectionWizard reads getProject and generateDefaultStyles when it
 * finishes.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TonicStyleCollectionWizardPage extends WizardPage {
    private Composite mProjectSelector;
    /**
     * Null whenever no accessible project is chosen, and the page is incomplete in that state.
     */
    private IProject mSelectedProject;
    private Combo mProjectCombo;
    private Button mGenerateDefaultStylesButton;

    public TonicStyleCollectionWizardPage(IStructuredSelection selection) {
        super("mainPage");
        IProject project = null;
        if (selection != null) {
            Object first = selection.getFirstElement();
            if (first instanceof IResource) {
                // A file or folder yields its enclosing project, and a project yields itself.
                project = ((IResource) first).getProject();
            }
        }
        setTitle(Messages.getString("TonicStyleCollectionWizardPage.WIZARD_PAGE_TITLE"));
        setMessage(Messages.getString("TonicStyleCollectionWizardPage.WIZARD_PAGE_DESCRIPTION"));
        setProject(project);
    }

    void setProject(IProject project) {
        // A closed or missing project fails isAccessible. Choosing a closed project in the combo
        // therefore clears the selection and leaves the page incomplete, rather than keeping the
        // previous project.
        if (project != null && project.isAccessible()) {
            mSelectedProject = project;
        }
        else {
            mSelectedProject = null;
        }
        setPageComplete(mSelectedProject != null);
    }

    @Override
    public void createControl(Composite parent) {
        mProjectSelector = createProjectSelectionComposite(parent);
        // The checkbox goes into the same single-column composite, so it is laid out below the
        // combo.
        createGenereateDefaultStylesCheck(mProjectSelector);
        setControl(mProjectSelector);
    }

    private void createGenereateDefaultStylesCheck(Composite parent) {
        mGenerateDefaultStylesButton = new Button(parent, SWT.CHECK);
        mGenerateDefaultStylesButton.setText(Messages.getString("TonicStyleCollectionWizardPage" +
                ".GENERATE_DEFAULT_STYLES"));
    }

    private Composite createProjectSelectionComposite(Composite parent) {
        Composite projectComp = new Composite(parent, SWT.NONE);
        projectComp.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH));
        projectComp.setLayout(new GridLayout());
        createProjectLabel(projectComp);
        createProjectCombo(projectComp);
        return projectComp;
    }

    private void createProjectLabel(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(Messages.getString("TonicStyleCollectionWizardPage.SELECT_PROJECT"));
    }

    private void createProjectCombo(Composite parent) {
        mProjectCombo = new Combo(parent, SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        mProjectCombo.setLayoutData(gd);
        mProjectCombo.setItems(getProjectNames());
        if (mSelectedProject != null) {
            // Shows the preselected project. Without one, the combo starts empty.
            mProjectCombo.setText(mSelectedProject.getName());
        }
        mProjectCombo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The combo's text is a project name, so the project is looked up by that name in
                // the workspace root.
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(mProjectCombo.getText());
                setProject(project);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    private String[] getProjectNames() {
        // Lists every project, open or closed, in the order getProjects returns them.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        String[] result = new String[projects.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = projects[i].getName();
        }
        return result;
    }

    public IProject getProject() {
        return mSelectedProject;
    }

    public boolean generateDefaultStyles() {
        // Reads the widget directly, so this works only after createControl has run.
        return mGenerateDefaultStylesButton.getSelection();
    }
}
