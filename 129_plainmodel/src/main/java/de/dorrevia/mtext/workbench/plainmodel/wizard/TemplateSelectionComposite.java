/*
 * Builds an SWT row for choosing a template file: a label, a single-line text field and a browse
 * button, laid out in a three-column grid. A modify listener copies the field's text into a cached
 * file name. The browse button opens a workspace file dialog, passing a filter built from the root
 * project, the allowed projects and the document-type resource types. A file picked in the dialog
 * goes through setFileName, which updates both the cache and the field. Callers can attach their
 * own modify listeners and switch the row to read-only.
 */
package de.dorrevia.mtext.workbench.plainmodel.wizard;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.plainmodel.Messages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TemplateSelectionComposite extends Composite {
    /**
     * Shared by the browse filter and by isAllowedResourceType, so both accept the same set of
     * types.
     */
    private static final WorkbenchResourceType[] ALLOWED_RESOURCE_TYPES = new WorkbenchResourceType[]{
            WorkbenchResourceType.DOCUMENT,
            WorkbenchResourceType.DOCUMENT_CONTAINER,
            WorkbenchResourceType.DOCUMENT_DATA_BINDING};

    /**
     * Starts empty, so getFileName returns "" and not null before any input; the listener in
     * createFileNameEdit keeps it in step with the field.
     */
    private String mFileName = "";
    private Label mFileNameLabel;
    private Text mFileNameEdit;
    private IProject mRootProject;
    private IProject[] mAllowedProjects;
    private Button mBrowseButton;

    public TemplateSelectionComposite(Composite parent, int style, IProject rootProject, IProject[] allowedProjects) {
        super(parent, style);
        GridLayout layout = new GridLayout();
        setLayout(layout);

        // Three columns put the label, field and button on one row, and only the field takes extra
        // width through FILL_HORIZONTAL.
        layout.numColumns = 3;
        layout.verticalSpacing = 9;

        createFileNameLabel();
        createFileNameEdit();
        createBrowseButton();

        // These are assigned after the widgets exist, but that is harmless: getFileNameFilter
        // reads them only when browse is pressed.
        mRootProject = rootProject;
        mAllowedProjects = allowedProjects;
    }

    /**
     * Linear scan over the allowed types; a null argument yields false because equals is called on
     * the array element.
     */
    public static boolean isAllowedResourceType(WorkbenchResourceType resourceType) {
        for (int i = 0; i < ALLOWED_RESOURCE_TYPES.length; i++) {
            if (ALLOWED_RESOURCE_TYPES[i].equals(resourceType))
                return true;
        }
        return false;
    }

    private void createFileNameLabel() {
        mFileNameLabel = new Label(this, SWT.NONE);
        mFileNameLabel.setText(Messages.getString("TemplateSelectionComposite.TEMPLATE_LABEL"));
    }

    private void createFileNameEdit() {
        mFileNameEdit = new Text(this, SWT.BORDER | SWT.SINGLE);
        mFileNameEdit.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                mFileName = mFileNameEdit.getText();
            }
        });
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        mFileNameEdit.setLayoutData(gd);
    }

    /**
     * Listeners added here run after the internal one, so getFileName already returns the new text
     * when they are notified.
     */
    public void addModifyListener(ModifyListener listener) {
        mFileNameEdit.addModifyListener(listener);
    }

    private void createBrowseButton() {
        mBrowseButton = new Button(this, SWT.PUSH);
        mBrowseButton.setText(Messages.getString("TemplateSelectionComposite.BROWSE_BUTTON"));
        mBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleBrowse();
            }
        });
    }

    /**
     * The current name seeds the dialog; cancelling leaves it unchanged.
     */
    protected void handleBrowse() {
        WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(getShell(),
                getFileNameFilter(), getFileName(), false, false);
        if (fileSelectionDialog.open() == Window.OK) {
            setFileName(fileSelectionDialog.getFileText());
        }
    }

    protected void setFileName(String value) {
        mFileName = value;
        // setText also fires the modify listeners, so the cache is written again with the same
        // value and outside listeners see the change.
        mFileNameEdit.setText(value);
    }

    public String getFileName() {
        return mFileName;
    }

    private IFileDialogFilter getFileNameFilter() {
        return new ResourceTypeFileDialogFilter(mRootProject, mAllowedProjects, ALLOWED_RESOURCE_TYPES);
    }

    /**
     * Get the root project of this composite.
     *
     * @return Root project.
     */
    public IProject getRootProject() {
        return mRootProject;
    }

    void setRootProject(IProject rootProject) {
        mRootProject = rootProject;
    }

    /**
     * Get all allowed projects for the files selected in this composite.
     *
     * @return Allowed projects for this composite.
     */
    public IProject[] getAllowedProjects() {
        return mAllowedProjects;
    }

    void setAllowedProjects(IProject[] allowedProjects) {
        mAllowedProjects = allowedProjects;
    }

    void setReadOnly(boolean value) {
        // Disabling both the field and the button blocks typing and browsing, the only two ways
        // the user can change the name.
        mFileNameEdit.setEnabled(!value);
        mBrowseButton.setEnabled(!value);
    }
}
