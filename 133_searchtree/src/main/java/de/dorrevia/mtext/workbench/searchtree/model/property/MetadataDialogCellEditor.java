/*
 * Lets a property-sheet cell pick a metadata property through a selection dialog and store its
 * path as the cell value. openDialogBox loads metadata, narrowed to the project hierarchy for
 * models when a project has been set through setProject. It then configures a tree content
 * provider according to the resource type and the document-tree flag, and converts the chosen node
 * into a dotted path. A load failure or a cancel returns null, which DialogCellEditor treats as
 * leaving the value unchanged.
 */
package de.dorrevia.mtext.workbench.searchtree.model.property;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.dialogs.MetadataSelectionDialog;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider;
import de.dorrevia.mtext.workbench.searchtree.Messages;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Displays a metadata selection dialog upon activation and returns the path of
 * the selected metadata property.
 */
public class MetadataDialogCellEditor extends DialogCellEditor
{
  /**
   * Decides which metadata is loaded and which resource type the tree content provider filters
   * for.
   */
  private final ResourceType mResourceType;
  /**
   * Together with a data binding resource type, selects between the document tree variant, which
   * adds document property entries, and the plain variant.
   */
  private boolean             mIsDocumentTree;

  /**
   * Optional; when null, the model case falls back to loading all metadata.
   */
  private IProject mProject;

  public MetadataDialogCellEditor(Composite parent, ResourceType resourceType, boolean isDocumentTree)
  {
    super(parent);
    mResourceType = resourceType;
    mIsDocumentTree = isDocumentTree;
  }

  /**
   * Converts a slash-separated node path into dot notation by dropping its first character and
   * replacing slashes. For example, "/customer/address" becomes "customer.address". A null node
   * yields null. The path is assumed to start with a separator.
   */
  private String getNodePath(MetadataNode node)
  {
    String path = null;
    if (node != null)
    {
      path = node.getPath();
      path = path.substring(1).replace('/', '.');
    }
    return path;
  }

  /**
   * Implementation of the DialogCellEditor openDialogBox interface method.
   * Loads the metadata and lets the user select a property from it.
   * 
   * @param cellEditorWindow Control window for capturing shell to parent dialog.
   */
  @Override
  protected Object openDialogBox(Control cellEditorWindow)
  {

    MetadataNodeInstance metadata;
    try
    {
      MetadataLoader metadataLoader = CommonPlugin.getInstance().getMetadataLoader();

      // Project-specific metadata is used only for models with a known project; every other
      // combination loads all metadata.
      metadata = ResourceType.MODEL.equals(mResourceType) && mProject != null ? metadataLoader.getProjectHierarchyMetadata(
          mProject) : metadataLoader.getAllMetadata();

    }
    catch (IOException ex)
    {
      // Both exception types are shown to the user and logged, then null is returned so the cell
      // keeps its previous value.
      CommonPlugin.errorMessage(getClass(), cellEditorWindow.getShell(),
          Messages.getString("MetadataDialogCellEditor.METADATA_ERROR_TITLE"), ex.getLocalizedMessage());
      Debug.reportException("Unable to load metadata.", ex);

      return null;
    }
    catch (ProviderException ex)
    {
      CommonPlugin.errorMessage(getClass(), cellEditorWindow.getShell(),
          Messages.getString("MetadataDialogCellEditor.METADATA_ERROR_TITLE"), ex.getLocalizedMessage());
      Debug.reportException("Unable to load metadata.", ex);

      return null;
    }

    // The loader may return nothing without throwing; that case is reported separately as missing
    // metadata.
    if (metadata == null)
    {

      CommonPlugin.errorMessage(getClass(), cellEditorWindow.getShell(),
          Messages.getString("MetadataDialogCellEditor.METADATA_ERROR_TITLE"),
          Messages.getString("MetadataDialogCellEditor.NO_METADATA_FOUND"));

      return null;
    }

    // The constructor flag is true only for data bindings outside the document tree.
    MetaDataTreeContentProvider contentProvider = new MetaDataTreeContentProvider(
        ResourceType.DOCUMENT_DATA_BINDING.equals(mResourceType) && !mIsDocumentTree);

    if (ResourceType.MODEL.equals(mResourceType))
    {
      contentProvider.setResourceType(MetadataNode.METADATA_RESOURCETYPE_MODEL);
    }
    else if (ResourceType.DOCUMENT_DATA_BINDING.equals(mResourceType))
    {
      contentProvider.setResourceType(MetadataNode.METADATA_RESOURCETYPE_DATABINDING);

      if (mIsDocumentTree)
      {
        // set the document properties
        contentProvider.setInsertToDocResourceType(MetadataNode.METADATA_RESOURCETYPE_DATABINDING);
        // Adds an extra root folder holding created-by, modified-by and printed-by entries, so the
        // document tree offers these document properties alongside the metadata nodes.
        contentProvider
            .setExtendedOptionsRoot(
                new String[]
                {
                    Messages.getString("MetadataDialogCellEditor.PROPERTY_CREATED_BY"),
                    Messages.getString("MetadataDialogCellEditor.PROPERTY_MODIFIED_BY"),
                    Messages.getString("MetadataDialogCellEditor.PROPERTY_PRINTED_BY")
                },
                Messages.getString("MetadataDialogCellEditor.DOCUMENT_PROPERTIES_FOLDER"));
      }
    }
    contentProvider.setAllowedSearchable(Boolean.TRUE);
    contentProvider.setSorted(true);

    MetadataSelectionDialog dlg = new MetadataSelectionDialog(cellEditorWindow.getShell(), contentProvider, contentProvider);

    dlg.setTitle(Messages.getString("SelectQueryDesignPanel.SELECT_PROPERTY_TITLE"));
    // With single selection, only the first result element is examined below.
    dlg.setAllowMultiple(false);
    dlg.setMetadataNode(metadata.getNode());

    if (dlg.open() == Window.OK)
    {
      Object[] dlgResult = dlg.getResult();
      if (dlgResult != null)
      {
        // A picked metadata node is returned as its dotted path and a picked String is returned
        // unchanged; any other result type falls through to null.
        if (dlgResult[0] instanceof IDataModelNodeHolder && ((IDataModelNodeHolder) dlgResult[0])
            .getNode() instanceof MetadataNode)
        {
          return getNodePath(((MetadataNode) ((IDataModelNodeHolder) dlgResult[0]).getNode()));
        }
        else if (dlgResult[0] instanceof String)
        {
          return dlgResult[0];
        }
      }
    }

    return null;

  }

  public IProject getProject()
  {
    return mProject;
  }

  /**
   * Must be called before the dialog opens for model metadata to be limited to this project.
   */
  public void setProject(IProject project)
  {
    mProject = project;
  }
}
