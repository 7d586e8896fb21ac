/*
 * Wizard page where the user picks the target project for a new search tree file. The table lists
 * the workspace projects that do not yet hold the file named by getTreeFileName at their top
 * level, preselects the selection given to the constructor, and calls dialogChanged on every
 * change. dialogChanged copies the viewer's selection into the selection field and marks the page
 * complete only when that selection is not empty. The wizard then reads the field through
 * getSelection and the read-only file name through getFileName.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.searchtree.HelpIds;
import de.dorrevia.mtext.workbench.searchtree.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The "New" wizard page file for search trees.
 */
abstract class SearchTreeWizardPage extends WizardPage {
    /**
     * Starts as the constructor's selection and is replaced by the table's selection on every
     * dialogChanged call.
     */
    private ISelection selection;
    /**
     * Read-only and always showing getTreeFileName, so the user cannot change the target file
     * name.
     */
    private Text fileText;

    private TableViewer projectsViewer;

    /**
     * Constructor for SearchTreeWizardPage.
     */
    public SearchTreeWizardPage(String pageName, String title,
                    ImageDescriptor titleImage, ISelection sel) {
        super(pageName, title, titleImage);
        selection = sel;
    }

    /**
     * Constructor for SearchTreeWizardPage.
     */
    public SearchTreeWizardPage(String pageName, ISelection sel) {
        super(pageName);
        selection = sel;
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    @Override
    public void createControl(Composite parent) {
        HelpIds
                        .setHelpContextId(parent,
                                        "ID_NewSearchTreeWizardMainPage");

        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        // Two columns: the table spans both, and the label and file field share the next row.
        layout.numColumns = 2;
        layout.verticalSpacing = 9;
        GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        data.grabExcessHorizontalSpace = true;
        container.setLayoutData(data);
        // The table must exist before dialogChanged runs at the end, because dialogChanged reads
        // its selection.
        addTable(container);

        Label label = new Label(container, SWT.NULL);
        label.setText(Messages
                        .getString("ModelSearchTreeWizardPage.FILE_NAME_LABEL"));

        fileText = new Text(container, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        fileText.setLayoutData(gd);
        fileText.setText(getTreeFileName());
        fileText.setEditable(false);

        // Sets the initial error message and completeness from the preselection before the page is
        // shown.
        dialogChanged();
        setControl(container);
    }

    private void addTable(Composite parent) {
        projectsViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
        Table folderTable = projectsViewer.getTable();
        // The grid layout data set below decides the final size; heightHint keeps the table 200
        // pixels tall, and the span stretches it across both columns.
        folderTable.setSize(300, 200);
        GridData tgd = new GridData();
        tgd.horizontalAlignment = GridData.FILL;
        tgd.grabExcessHorizontalSpace = true;
        tgd.heightHint = 200;
        tgd.horizontalSpan = 2;
        folderTable.setLayoutData(tgd);
        initTableViewer(projectsViewer);
    }


    private void initTableViewer(TableViewer viewer) {
        viewer.setContentProvider(new MSTProjectsProvider());
        viewer.setLabelProvider(new ProjectsLabelProvider());
        // The workspace root is the input, but the content provider reads the project list itself.
        viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
        // Only projects listed in the table can be selected, so preselecting a project that
        // already holds the tree file leaves the selection empty and the page incomplete.
        viewer.setSelection(selection);
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                dialogChanged();
            }
        });
    }

    /**
     * Returns the name of the search tree file created by this page.
     */
    protected abstract String getTreeFileName();


    private class ProjectsLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof IProject) {
                // Project rows show the project name; other elements fall back to the text of
                // LabelProvider, which uses toString.
                return ((IProject) element).getName();
            }
            return super.getText(element);
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof IProject) {
                String imageKey;
                // Open and closed projects get different shared workbench images.
                if (((IProject) element).isOpen()) {
                    imageKey = "IMG_OBJ_PROJECT"; //$NON-NLS-1$
                } else {
                    imageKey = "IMG_OBJ_PROJECT_CLOSED"; //$NON-NLS-1$
                }
                return PlatformUI.getWorkbench().getSharedImages().getImage(
                                imageKey);
            }
            return super.getImage(element);
        }
    }

    private boolean hasModelSearchTree(IProject project) {
        // Looks for the file directly in the project root, using the subclass's tree file name.
        IFile modelSearchTreeFile = project.getFile(getTreeFileName());
        if (modelSearchTreeFile.exists()) {
            return true;
        }
        return false;
    }

    private class MSTProjectsProvider implements IStructuredContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // inputElement is not used; the project list is read from the workspace on each call.
            IProject[] wsProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

            List<IProject> result = new ArrayList<IProject>();
            for (int i = 0; i < wsProjects.length; i++) {
                IProject project = wsProjects[i];
                // Projects that already contain the tree file are left out, so they cannot be
                // picked as a target.
                if (!hasModelSearchTree(project)) {
                    result.add(project);
                }
            }
            return result.toArray();
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    /**
     * Ensures that a target project is selected.
     */
    private void dialogChanged() {
        // Runs from createControl and from the table listener, keeping the field in step with what
        // the user picked.
        selection = projectsViewer.getSelection();
        if (selection.isEmpty()) {
            updateStatus(Messages
                            .getString("ModelSearchTreeWizardPage.ERROR_SELECT_TARGET"));
            return;
        }

        updateStatus(null);
    }

    private void updateStatus(String message) {
        setErrorMessage(message);
        // A null message means no error, so the page counts as complete only then.
        setPageComplete(message == null);
    }

    public String getFileName() {
        // Needs createControl to have run, since fileText is created there; subclasses that build
        // their own controls override this method.
        return fileText.getText();
    }

    public ISelection getSelection() {
        // Returns the latest table selection, or the constructor's selection if dialogChanged
        // never ran.
        return selection;
    }
}
