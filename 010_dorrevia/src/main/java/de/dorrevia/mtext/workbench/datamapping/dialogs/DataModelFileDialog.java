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
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialogPage;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelInput;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelTreeContentProvider;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.Section;
import org.xml.sax.SAXException;

/**
 * The file selection dialog to let the user select a data model file in the
 * workspace. If the file contains a valid data model, the dialog will immediately
 * create the tree of data model nodes to let the user select a data model path.
 * 
 */
public class DataModelFileDialog extends WorkspaceFileDialog<DataModelFileDialog.DataModelFileDialogPage>
  {
    /**
     * Defines the page that contains the control to specify the path of a data
     * model node and defines a file control with a special file filter to
     * accept only data model files.
     * 
     */
    public static class DataModelFileDialogPage extends WorkspaceFileDialogPage
      {
      // the data model path before initial layout
      String mDataModelPath;

      // Tree viewer to show the model at the selected file
      TreeViewer mViewer;

      // The project file being edited, which is used as the root project
      private IFile mEditedFile;

      // True, when the controls to select the data model node have been created
      private boolean mControlsCreated = false;

      /**
       * @param dialog The file dialog to which this page belongs.
       * @param editedFile The currently edited file, which will be used as the
       *          root folder.
       */
      public DataModelFileDialogPage(DataModelFileDialog dialog,
        IFile editedFile)
        {
        // A null edited file leaves the filter without a root project, and loadModelTree then does
        // not resolve relative names.
        super(dialog, new ResourceTypeFileDialogFilter(editedFile != null ? editedFile.getProject() : null, WorkbenchResourceType.DATA_MODEL), null, false, false);

        mEditedFile = editedFile;
        }

      protected Control createDialogArea(Composite parent)
        {
        Composite composite = (Composite)super.createDialogArea(parent);

        TreeViewer treeViewer = createPathTreeViewer(composite);
        GridData data = new GridData(GridData.FILL_BOTH);
        // 60 characters by 18 lines, measured in the dialog font.
        data.widthHint = convertWidthInCharsToPixels(60);
        data.heightHint = convertHeightInCharsToPixels(18);

        Tree treeWidget = treeViewer.getTree();
        treeWidget.setLayoutData(data);
        treeWidget.setFont(parent.getFont());

        applyDialogFont(composite);

        loadContents();
        // Set only after loadContents, so a fileTextModified call made while the initial text is
        // filled in keeps the loaded data model path instead of clearing it.
        mControlsCreated = true;

        return composite;
        }

      protected TreeViewer createPathTreeViewer(Composite parent)
        {
        GridData sectionGridData = new GridData(GridData.FILL_BOTH);
        sectionGridData.minimumHeight = 16;

        int style = Section.TWISTIE;

        // Starts expanded only when load supplied a path, so load must run before the dialog area
        // is built.
        if(mDataModelPath != null && mDataModelPath.length() > 0)
          style = style | Section.EXPANDED;

        Section section = new Section(parent, style);

        section.setText(Messages.getString("DataModelPath"));
        section.setLayoutData(sectionGridData);

        GridLayout sectionGridLayout = new GridLayout();
        sectionGridLayout.numColumns = 1;

        final Composite sectionComposite = new Composite(section, SWT.NONE);
        section.setClient(sectionComposite);
        sectionComposite.setLayout(sectionGridLayout);

        // Grows or shrinks the shell by the tree height so the rest of the dialog keeps its size.
        // Expanding adds the height the tree computes for a 300 pixel hint; collapsing subtracts
        // its current height.
        section.addExpansionListener(new ExpansionAdapter()
          {
          public void expansionStateChanged(ExpansionEvent e)
            {
            super.expansionStateChanged(e);
            final Shell shell = getShell();
            final Point size = shell.getSize();

            if(e.getState())
              shell.setSize(size.x, size.y + mViewer.getTree().computeSize(SWT.DEFAULT, 300).y);
            else
              shell.setSize(size.x, size.y - mViewer.getTree().getSize().y);
            }
          });

        final DataModelTreeContentProvider provider = new DataModelTreeContentProvider();

        mViewer = new TreeViewer(new Tree(sectionComposite, SWT.SINGLE | SWT.BORDER));
        mViewer.setContentProvider(provider);
        mViewer.setLabelProvider(provider);
        mViewer.addSelectionChangedListener(new ISelectionChangedListener()
          {
          public void selectionChanged(SelectionChangedEvent event)
            {
            if(mViewer.getTree().getSelectionCount() > 0)
              {
              // The content provider supplies only DataModelNode elements.
              DataModelNode node = (DataModelNode)SWTUtils.getSelectionNode(mViewer);

              // Selecting the root node clears the path, so the root alone is never stored.
              if(node.getParentNode() != null)
                {
                TreeItem treeItem = mViewer.getTree().getSelection()[0];
                mDataModelPath = getPath(treeItem);
                }
              else
                mDataModelPath = null;
              }

            updateOKStatus();
            }
          });

        // Reads mFileTextContent, which load has set before this point and which loadContents has
        // not yet touched.
        final IStatus status = loadModelTree();
        updateStatus(status);

        return mViewer;
        }

      /**
       * Returns the path of the given tree item.
       * 
       * @param item The tree item, whose path should be returned.
       * @return The path of the tree item. An empty string is returned, if the
       *         item is null.
       */
      final String getPath(TreeItem item)
        {
        // Built from the item up to the root, root name included. Items A > B > C give "/A/B/C".
        String result = "";

        while(item != null)
          {
          DataModelNode elementItem = (DataModelNode)item.getData();

          result = "/" + elementItem.getName() + result;
          item = item.getParentItem();
          }

        return result;
        }

      /**
       * Loads the data model tree for the path from the file text.
       * 
       * @return The status
       */
      private IStatus loadModelTree()
        {
        // Stays OK when the text is empty; the tree then keeps its previous input.
        IStatus result = new Status(IStatus.OK, "de.dorrevia.mtext.workbench.datamapping", "");

        if(!StringUtilities.isEmpty(mFileTextContent))
          {
          IPath editedFilePath = mEditedFile == null ? null : mEditedFile
            .getProject().getFullPath();
          IPath path = PathUtil.fromDocumentName(mFileTextContent,
            ResourceType.DATA_MODEL);

          // A relative name is appended to the edited project's full path. An absolute one is used
          // as given.
          if(editedFilePath != null && !path.isAbsolute())
            path = editedFilePath.append(path);

          if(path != null)
            {
            final IFile file;

            try
              {
              // getFile throws for a path that does not name a file inside a project. That error
              // becomes the returned status.
              file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
              }
            catch(Exception e)
              {
              String msg = e.getLocalizedMessage();

              result = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping",
                IStatus.ERROR, msg, e);
              return result;
              }

            final IResourceProvider workbenchResourceProvider = CommonPlugin
              .getWorkbenchResourceProvider();

            try
              {
              final DataModelNode dataModel = DataModelLoader.loadDataModel(
                file, workbenchResourceProvider);
              mViewer.setInput(new DataModelInput(dataModel));
              }
            catch(CoreException | IOException | SAXException
              | ProviderException e)
              {
              String msg = e.getLocalizedMessage();

              result = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping",
                IStatus.ERROR, msg, e);
              return result;
              }

            // Expanding first creates every TreeItem. The viewer creates child items lazily, so
            // the search below would otherwise miss nested nodes.
            mViewer.expandAll();

            // fill in the initial selected node
            selectModelPathInTree(mViewer.getTree().getItems());
            }
          }

        return result;
        }

      /**
       * Selects the path in the corresponding tree item.
       * 
       * @param items The tree items, which are checked for the data model path.
       */
      private void selectModelPathInTree(TreeItem[] items)
        {
        // Depth-first search with a case-insensitive compare; the first match wins. A null stored
        // path selects nothing.
        for(TreeItem item : items)
          {
          String path = getPath(item);

          if(path != null && mDataModelPath != null && path.toUpperCase().equals(mDataModelPath.toUpperCase()))
            {
            mViewer.getTree().setSelection(item);
            return;
            }

          selectModelPathInTree(item.getItems());
          }
        }

      public void fileTextModified(String text)
        {
        super.fileTextModified(text);

        // Reloads only after the controls exist and the base class has accepted the text. An
        // invalid name keeps the old tree.
        if(mControlsCreated && getStatus().isOK())
          {
          // the data model path is only valid for the previous data model file
          mDataModelPath = "";

          // reload the model tree here
          final IStatus status = loadModelTree();
          updateStatus(status);
          }
        }

      public void load(DataProviderDialogData dataProvider)
        {
        mFileTextContent = dataProvider.getDataModelFile();
        mDataModelPath = dataProvider.getDataModelPath();
        }

      public void save(DataProviderDialogData dataProvider)
        {
        // An empty file name clears both the file and the path.
        if(StringUtilities.isEmpty(mFileTextContent))
          {
          dataProvider.setDataModelFile(null);
          dataProvider.setDataModelPath(null);
          }
        else
          {
          String resourceFileName = getResourceFileName(false);
          // The data model default extension is applied before storing.
          String dataModelFileName = ResourceType.DATA_MODEL.appendDefaultExtension(resourceFileName, false);
          dataProvider.setDataModelFile(dataModelFileName);
          dataProvider.setDataModelPath(mDataModelPath);
          }
        }
      }

    /**
     * Dialog with one page for choosing a data model file and a node path inside it. Status
     * messages are shown above the buttons.
     */
    public DataModelFileDialog(Shell parent, IFile editedFile)
      {
      super(parent);

      // add a page for the data model path
      final DataModelFileDialogPage page = new DataModelFileDialogPage(this,
        editedFile);

      // initialize the dialog
      initialize(page);

      // print the status messages above the button line
      setStatusLineAboveButtons(true);
      }

    public void load(DataProviderDialogData dataProvider)
      {
      getPage().load(dataProvider);
      }

    public void save(DataProviderDialogData dataProvider)
      {
      getPage().save(dataProvider);
      }
  }
