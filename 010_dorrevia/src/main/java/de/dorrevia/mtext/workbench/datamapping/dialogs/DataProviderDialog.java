/*
 * Shows a dialog in which the user picks a data model file from the workspace and, optionally, a
 * node path inside that model. The caller seeds the values with load before the dialog opens,
 * because createDialogArea reads mDataModelFile and mDataModelPath to fill the read-only text
 * field, to decide whether the path section starts expanded and to preselect the stored node.
 * Choosing a file with the browse button reloads the tree. Selecting a tree node rebuilds the
 * slash-separated path from that item up to its top-level ancestor. computeResult sets no
 * selection result, so after closing the caller reads the values through save. OK stays enabled
 * only while the file text is non-empty.
 */
package de.dorrevia.mtext.workbench.datamapping.dialogs;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelInput;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelTreeContentProvider;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.Section;
import org.xml.sax.SAXException;

/**
 * Datadialog.
 * 
 */
public class DataProviderDialog extends SelectionStatusDialog
{

    // /////////////////////////////////////////////////
    // Variablen.
    // /////////////////////////////////////////////////

    /**
     * Der Datenmodellname.
     */
    private String mDataModelFile;

    /**
     * Der Pfad innerhalb des Datenmodells.
     */
    private String mDataModelPath;

    /**
     * Edit zur Anzeige des Datenmodellnamens.
     */
    private Text mDataModelFileText;

    /**
     * Der Tree-Viewer MetaDataTree
     */
    private TreeViewer mViewer;

    /**
     * Projektinterne Variable, die den aktuellen selektierten Eintrag im Baum
     * repraesentiert.
     */
    protected Object mTreeSelection;

    /**
     * The file being edited. Its project's full path is the base for data model names that are not
     * absolute; when it is null, loadModelTree uses the name without that prefix.
     */
    private IFile mEditedFile;

    // /////////////////////////////////////////////////
    // Konstruktoren.
    // /////////////////////////////////////////////////

    /**
     * Konstruktor des DataProviderDialog.
     * 
     * @param parent Das parent-Objekt.
     * @param editedFile Die bearbeitete Datei.
     */
    public DataProviderDialog(Shell parent, IFile editedFile)
    {
        super(parent);

        mEditedFile = editedFile;

    }

    // /////////////////////////////////////////////////
    // Methoden.
    // /////////////////////////////////////////////////

    @Override
    protected void computeResult()
    {
    }

    /**
     * Builds the file row above the path tree. The order matters: updateOKStatus, which runs here
     * and from the tree's selection listener, reads mDataModelFileText, so the file row must exist
     * before the tree is built and before the status is computed.
     */
    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);

        // Composite mit dem Button zur Anzeige und Auswahl des Datenmodells.
        createDataModelFileComposite(composite);

        // Baum anlegen und ausrichten.
        TreeViewer treeViewer = createTreeViewer(composite);
        // Sizes the tree from the dialog font, 60 characters wide and 18 lines high, rather than
        // in fixed pixels.
        GridData data = new GridData(GridData.FILL_BOTH);
        data.widthHint = convertWidthInCharsToPixels(60);
        data.heightHint = convertHeightInCharsToPixels(18);
        
        Tree treeWidget = treeViewer.getTree();
        treeWidget.setLayoutData(data);
        treeWidget.setFont(parent.getFont());

        // Schriftart setzen.
        applyDialogFont(composite);

        // Sets the first OK state from the text prefilled from load; with no stored file the
        // status is ERROR and OK starts disabled.
        updateOKStatus();

        return composite;
    }

    /**
     * Erzeuge das Composite mit dem Button zur Anzeige und Auswahl des
     * Datenmodellnamens.
     * 
     * @param parent Das parent-Composite.
     */
    private void createDataModelFileComposite(Composite parent)
    {
        // Erzeuge das Composite.
        Composite dataModelFileComposite = new Composite(parent, SWT.NONE);
        // Three columns hold, in order, the label, the stretching text field and the browse
        // button.
        GridLayout layout = new GridLayout(3, false);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.verticalAlignment = SWT.BEGINNING;
        dataModelFileComposite.setLayout(layout);
        dataModelFileComposite.setLayoutData(layoutData);

        // Erzeuge das Label.
        Label label = new Label(dataModelFileComposite, SWT.NONE);
        label.setText(Messages.getString("DataModelFile") + ":"); //$NON-NLS-1$ //$NON-NLS-2$

        // Erzeuge die Edit zur Anzeige des Datenmodellnamens.
        GridData gridDataText = new GridData();
        gridDataText.horizontalAlignment = GridData.FILL;
        gridDataText.grabExcessHorizontalSpace = true;
        gridDataText.verticalAlignment = GridData.CENTER;
        // Read-only, so the name can change only through the browse button, which updates this
        // text and mDataModelFile together.
        mDataModelFileText = new Text(dataModelFileComposite, SWT.BORDER | SWT.READ_ONLY);
        mDataModelFileText.setLayoutData(gridDataText);
        // mDataModelFile is set here only if load was called before the dialog area was created.
        if (mDataModelFile != null)
        {
            mDataModelFileText.setText(mDataModelFile);
        }

        // Erzeuge den Button.
        Button browseButton = new Button(dataModelFileComposite, SWT.NONE);
        browseButton.setText(Messages.getString("LABEL_BROWSE_FILE")); //$NON-NLS-1$

        // Selection Listener fuer den Button hinzufuegen.
        browseButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // compute default path
                String fileName = PathUtil.toWorkspacePath(mDataModelFileText.getText());
                // Limits the file dialog to resources of the data model type.
                ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(null,
                    WorkbenchResourceType.DATA_MODEL);
                WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(getShell(), filter, fileName, false,
                    false);

                fileSelectionDialog.setTitle(Messages.getString("TitleDataModelBrowseDialog")); //$NON-NLS-1$

                int result = fileSelectionDialog.open();
                if (result == SelectionDialog.OK)
                {
                    Object[] selection = fileSelectionDialog.getResult();
                    // Accepts the result only when the first selected element is a workspace
                    // resource; the stored name comes from getResourceFileName, not from that
                    // resource object.
                    if (selection.length > 0 && selection[0] instanceof IResource)
                    {
                        String modelName = fileSelectionDialog.getResourceFileName();
                        mDataModelFileText.setText(modelName);
                        // The field and the text are kept equal, and loadModelTree reads the
                        // field.
                        mDataModelFile = modelName;
                        // Lade den Baum neu
                        loadModelTree();
                        updateOKStatus();

                    }

                }

            }

        }

        );
    }

    /**
     * Decides OK purely from the file text; the chosen path has no effect, so a dialog with a file
     * but no path can still be confirmed.
     */
    protected void updateOKStatus()
    {
        Status status;

        String dataModelFileText = mDataModelFileText.getText();

        if (!StringUtilities.isEmpty(dataModelFileText))
        {
            // The empty message disables OK without showing text.
            status = new Status(Status.OK, "org.eclipse.ui", Status.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        else
        {
            // Reached when StringUtilities reports the text as empty, for example before any file
            // has been chosen.
            status = new Status(Status.ERROR, "org.eclipse.ui", Status.ERROR, "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        }

        updateStatus(status);

    }

    /**
     * Puts the tree inside a collapsible Section. It builds the viewer, stores it in mViewer and
     * loads the current model into it before returning.
     */
    protected TreeViewer createTreeViewer(Composite parent)
    {
        // Baum fuer die Anzeige des Datamodells anlegen.
        GridData sectionGridData = new GridData(GridData.FILL_BOTH);
        sectionGridData.grabExcessHorizontalSpace = true;
        sectionGridData.grabExcessVerticalSpace = true;

        // TWISTIE gives the section an expand/collapse toggle; it starts collapsed unless a stored
        // path exists.
        int style = Section.TWISTIE;

        // Wenn ein Sourcepath vorhanden ist, ist die Section Expanded.
        if (mDataModelPath != null && mDataModelPath.length() > 0)
        {
            style = style | Section.EXPANDED;
        }

        Section section = new Section(parent, style);
        section.setText(Messages.getString("DataModelPath")); //$NON-NLS-1$
        section.setLayoutData(sectionGridData);

        final GridLayout sectionGridLayout = new GridLayout();
        sectionGridLayout.numColumns = 1;

        Composite sectionComposite = new Composite(section, SWT.NONE);
        // The composite must be registered as the section's client so that the tree inside it is
        // shown and hidden along with the section.
        section.setClient(sectionComposite);
        sectionComposite.setLayout(sectionGridLayout);

        // Expansion Listener hinzufuegen.
        section.addExpansionListener(new ExpansionAdapter()
        {
            @Override
            public void expansionStateChanged(ExpansionEvent e)
            {
                super.expansionStateChanged(e);
                // Resizes the shell to match the section. Expanding adds the tree's preferred
                // height for a height hint of 300; collapsing subtracts the tree's current height.
                // For example, a 400-pixel shell grows by the computed height, which is at least
                // the 300 hint, when the section opens.
                Point size = getShell().getSize();
                if (e.getState())
                {
                    getShell().setSize(size.x, size.y + mViewer.getTree().computeSize(SWT.DEFAULT, 300).y);
                }
                else
                {
                    getShell().setSize(size.x, size.y - mViewer.getTree().getSize().y);
                }
            }
        });

        // Baum anlegen.
        DataModelTreeContentProvider provider = new DataModelTreeContentProvider();
        // SWT.SINGLE allows at most one selected item, so getSelection()[0] in the listener is the
        // whole selection.
        mViewer = new TreeViewer(new Tree(sectionComposite, SWT.BORDER | SWT.SINGLE));
        mViewer.setContentProvider(provider);
        mViewer.setLabelProvider(provider);

        mViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                // When the selection becomes empty, mDataModelPath keeps its previous value.
                if (mViewer.getTree().getSelectionCount() > 0)
                {
                    DataModelNode node = (DataModelNode) SWTUtils.getSelectionNode(mViewer);
                    // A node without a parent clears the path. Any other node stores the path of
                    // its tree item, for example "/A/B/C" for item C under B under top-level item
                    // A.
                    if (node.getParentNode() != null)
                    {
                        TreeItem treeItem = mViewer.getTree().getSelection()[0];

                        mDataModelPath = getPath(treeItem);
                    }
                    else
                    {
                        mDataModelPath = null;
                    }
                }
                // Runs even when nothing is selected, because the status depends only on the file
                // text.
                updateOKStatus();
            }

        }

        );

        // Baum laden.
        loadModelTree();

        // mViewer already holds the same viewer and is what the listeners use.
        return mViewer;
    }

    /**
     * Lade den Inhalt aus dem DataProvider fuers Editieren in den Dialog.
     * 
     * @param dataProvider Der Datenprovider.
     */
    public void load(DataProviderDialogData dataProvider)
    {
        // Only affects the widgets if called before the dialog is opened; afterwards it changes
        // the fields but not the text field or the tree.
        mDataModelFile = dataProvider.getDataModelFile();
        mDataModelPath = dataProvider.getDataModelPath();

    }

    /**
     * Converts the stored name into a workspace path, loads the model through the workbench
     * resource provider and shows it. If the name is empty, nothing happens. If the edited file is
     * known and the path is relative, the project's full path is prefixed; for a project "/P", a
     * relative path "m/x" becomes "/P/m/x".
     */
    private void loadModelTree()
    {
        if (!StringUtilities.isEmpty(mDataModelFile))
        {
            IPath editedFilePath = mEditedFile == null ? null : mEditedFile.getProject().getFullPath();

            IPath path = PathUtil.fromDocumentName(mDataModelFile, ResourceType.DATA_MODEL);
            
            if (editedFilePath != null && !path.isAbsolute())
            {
                path = editedFilePath.append(path);
            }
            
            if (path != null)
            {

                IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();

                DataModelNode dataModel;

                try
                {
                    dataModel = DataModelLoader.loadDataModel(file, workbenchResourceProvider);
                }
                catch (CoreException | IOException | SAXException | ProviderException e)
                {
                    // Any load or parse failure returns silently, leaving the viewer's current
                    // input and selection as they were.
                    return;
                }

                // The model root is wrapped in a DataModelInput before being set as the viewer
                // input.
                mViewer.setInput(new DataModelInput(dataModel));
                // JFace creates tree items lazily, so every level is expanded first; otherwise
                // selectModelPathInTree could not reach items under collapsed nodes.
                mViewer.expandAll();
                // Starts the search at the top-level items to select the stored path.
                selectModelPathInTree(mViewer.getTree().getItems());

            }

        }

    }

    /**
     * Walks from the item up through its parent items and prepends "/" plus each node name. The
     * result therefore always starts with a slash, for example "/Root/Child", and a null item
     * yields "".
     */
    private String getPath(TreeItem item)
    {
        String result = ""; //$NON-NLS-1$
        while (item != null)
        {
            DataModelNode elementItem = (DataModelNode) item.getData();
            result = "/" + elementItem.getName() + result; //$NON-NLS-1$
            item = item.getParentItem();

        }

        return result;

    }

    /**
     * Suche rekursiv den aktuellen gespeicherten Pfad und selektiere den.
     * 
     * @param items Die Liste aller Treeitems.
     */
    private void selectModelPathInTree(TreeItem[] items)
    {
        // Searches depth-first: each item is checked before its own children, and the search then
        // moves on to the next sibling.
        for (TreeItem item : items)
        {
            String path = getPath(item);
            if (path != null && mDataModelPath != null)
            {
                // Compares ignoring case by uppercasing both sides, so "/root/child" matches
                // "/Root/Child".
                if (path.toUpperCase().equals(mDataModelPath.toUpperCase()))
                {
                    // Tree.setSelection sends no SWT selection event, so the viewer's listener
                    // does not run and mDataModelPath keeps the stored value.
                    mViewer.getTree().setSelection(item);
                    return;
                }

            }

            // Recurses into the item's children; this is reached only when the item itself did not
            // match.
            selectModelPathInTree(item.getItems());
        }
    }

    /**
     * Speichere ein Dialogdata-Element aus den Eingabefeldern.
     * 
     * @param dataProvider Das Dialogdata-Element.
     */
    public void save(DataProviderDialogData dataProvider)
    {
        // Empty values are saved as null, so an unset dialog produces nulls rather than empty
        // strings.
        dataProvider.setDataModelFile(StringUtilities.isEmpty(mDataModelFile) ? null : mDataModelFile);
        dataProvider.setDataModelPath(StringUtilities.isEmpty(mDataModelPath) ? null : mDataModelPath);

    }

}
