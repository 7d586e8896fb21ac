/*
 * Starts drags from the data-model tree. dragStart calls computeDragData, which requires the tree
 * to have focus and builds a DataModelDragSourceData from the first selected element. Roots are
 * refused, and computed nodes are refused while the flag is set; the optional validator may also
 * veto the drag. Accepted data goes into the shared DataModelNodeTransfer object and is later
 * returned by dragSetData. A selected DataModelNode is used as is, together with the file found
 * above it in the tree. A selected DataProvider is turned into a name path and resolved by
 * searching data-model files in its project and referenced projects, which yields cloned nodes.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.IDataModelVisitor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dnd.DataModelDragSourceData;
import de.dorrevia.mtext.workbench.common.dnd.DataModelNodeTransfer;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

public class DataModelDragSourceListener implements DragSourceListener
{
  /**
   * Name of the extra node that the cloned chain is hung under in searchDataModel.
   */
  private static final String RELATIVE_DATA_PATH_NODE_NAME="*";
  private final TreeViewer mViewer;
  /**
   * Control of the drag source, set in computeDragData and reset in dragFinished.
   */
  private Control mSource;
  /**
   * Data of the current drag; null after a refused dragStart.
   */
  private DataModelDragSourceData mDragData;
  private boolean mDisableDragComputedDataModelNode = false;
  /**
   * May be null, in which case dragStart skips this check.
   */
  private IDataModelDNDValidator mDataModelValidator;

  public DataModelDragSourceListener(TreeViewer viewer, IDataModelDNDValidator dataModelValidator)
  {
    mViewer = viewer;
    mDataModelValidator = dataModelValidator;
  }

  public void dragFinished(DragSourceEvent event)
  {
    mSource = null;
    DataModelNodeTransfer dataModelNodeTransfer = DataModelNodeTransfer.getInstance();
    dataModelNodeTransfer.javaToNative(null, null);
  }

  public void dragSetData(DragSourceEvent event)
  {
    // Returns what dragStart computed; no new lookup happens when the data is requested.
    event.data = mDragData;
  }
  
  protected DataModelDragSourceData getDragSourceData()
  {
    // Only the first selected element is dragged.
    IStructuredSelection selection = (IStructuredSelection) mViewer.getSelection();
    Object firstElement = selection.getFirstElement();
    if (firstElement instanceof DataModelNode)
    {
      IFile resource = getResource();
      return new DataModelDragSourceData((DataModelNode)firstElement, resource);
    }
    else if (firstElement instanceof DataProvider)
    {
      // Walks up through the content provider, prepending each DataProvider so the list runs from
      // the topmost provider down to the selection, and stops at the first IFile; other element
      // types are skipped. Example: file F > provider R > A > B with B selected gives [R, A, B].
      ArrayList<DataProvider> searchPath = new ArrayList<DataProvider>();
      ITreeContentProvider provider = (ITreeContentProvider)mViewer.getContentProvider();
      IFile resource = null;
      Object node = firstElement;
      while (node != null)
      {
        if (node instanceof IFile)
        {
          resource = (IFile)node;
          break;
        }
        else if (node instanceof DataProvider)
          searchPath.add(0, (DataProvider)node);
        
        node = provider.getParent(node);
      }
      // Needs both an enclosing file and at least one provider; otherwise nothing is dragged.
      if (resource != null && searchPath.size() > 0)
      {
        IProject project = resource.getProject();
        // erstes Listenelement (Wurzel) ist im Suchpfad nicht mit enthalten
        searchPath.remove(0);
        // Continuing the example, removing R leaves the path [A, B], which is matched by child
        // names in the loaded data-model files.
        DataProvider[] searchPathArray = searchPath.toArray(new DataProvider[searchPath.size()]);
        // in der referenzierten Projekten den Suchpfad auflösen
        HashSet<IProject> searched = new HashSet<IProject>();
        // Projects come from an unordered set, and the searched set keeps each project from being
        // scanned twice even with cyclic references; the first hit wins.
        HashSet<IProject> toSearch = new HashSet<IProject>();
        toSearch.add(project);
        while (!toSearch.isEmpty())
        {
          IProject nextProject = toSearch.iterator().next();
          toSearch.remove(nextProject);
          if (!searched.contains(nextProject))
          {
            searched.add(nextProject);
            DataModelNode result = searchDataModel(nextProject, searchPathArray);
            if (result != null)
              return new DataModelDragSourceData(result, resource);
          
            try 
            {
              // If the references cannot be read, the project's own files have still been
              // searched, and only its references are skipped.
              IProject[] refs = nextProject.getReferencedProjects();
              for (int i=0; i<refs.length; ++i)
                toSearch.add(refs[i]);
            }
            catch (CoreException ex)
            {
              // ignore
            }
          }
        }
        // No data-model file in any reachable project contains the path.
        return null;
      }
      else
        return null;
    }
    else
      return null;
  }
  
  private IFile getResource()
  {
    // Starts from the parent of the first selected item, so the item itself is not considered; the
    // nearest ancestor holding an IFile or a DataModel wins.
    TreeItem[] selection = mViewer.getTree().getSelection();
    if ((selection != null) && (selection.length > 0))
    {
      TreeItem item = selection[0].getParentItem();
      while (item != null)
      {
        if (item.getData() instanceof IFile)
          return (IFile) item.getData();
        else if (item.getData() instanceof DataModel)
        {
          // The DataModel's resource name is mapped to a workspace path; if no member exists
          // there, null is returned.
          IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(PathUtil.toWorkspacePath(((DataModel)item.getData()).getResourceName()));
          return (IFile) member;
        }
        item = item.getParentItem();
      }
    }
    return null;
  }
  
  /**
   * Resource visitor that loads each data-model file and keeps the first node matching the search
   * path.
   */
  private static class DataModelSearch implements IResourceVisitor
  {
    private DataModelNode mResult;
    private final DataProvider[] mSearchPath;
    
    public DataModelSearch(DataProvider[] searchPath)
    {
      mSearchPath = searchPath;
    }

    public boolean visit(IResource resource) throws CoreException
    {
      // Once a result exists, later resources are skipped by this guard, and returning false stops
      // descent into their children.
      if ((mResult == null) && (resource instanceof IFile))
      {
        IFile file = (IFile)resource;
        WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
        if (WorkbenchResourceType.DATA_MODEL.equals(resourceType))
        {
          try 
          {
            // Files that fail to load are skipped silently.
            DataModelNode root = DataModelLoader.loadDataModel(file, CommonPlugin.getWorkbenchResourceProvider());
            MatchNode visitor = new MatchNode();
            root.acceptVisit(visitor);
            mResult = visitor.getResult();
          }
          catch (Exception ex)
          {
            // ignore
          }
        }
      }
      return mResult == null;
    }
    
    public DataModelNode getResult()
    {
      return mResult;
    }

    private class MatchNode implements IDataModelVisitor
    {
      private DataModelNode mResult;

      /**
       * Follows the path names child by child below the given node, which is not itself matched
       * against a name; with path [A, B] it succeeds for any node that has a child A with a child
       * B.
       */
      private boolean matchNode(DataModelNode root)
      {
        for (int i=0; i<mSearchPath.length; ++i)
        {
          String name = mSearchPath[i].getName();
          root = root.getChildByName(name);
          if (root == null)
            return false;
        }
        mResult = root;
        return true;        
      }
      
      /**
       * Stops descending into further nodes once a match is stored.
       */
      public boolean startVisit(DataModelNode node)
      {
        return mResult == null;
      }

      /**
       * Each node is tried as the start of the path when its visit ends.
       */
      public void endVisit(DataModelNode node)
      {
        matchNode(node);
      }
      
      public DataModelNode getResult()
      {
        return mResult;
      }

    }
  }
  
  /**
   * Returns a detached copy of the found node, not the node of the loaded file.
   */
  private DataModelNode searchDataModel(IProject project, DataProvider[] search)
  {
    DataModelSearch visitor = new DataModelSearch(search);
  
    try 
    {
      project.accept(visitor);                                  
    }
    catch (CoreException ex)
    {
      // ignore
    }
    
    // gefundenen Knoten klonen und entlang des Suchpfads mit geklonten Elternknoten versehen
    DataModelNode result = visitor.getResult();
    if (result != null)
    {
      DataModelNode root = result;
      result = cloneNode(root);
      DataModelNode current = result;
      // Walking up from the match, the first search.length - 1 ancestors are cloned and chained,
      // mirroring the path without its starting node. With path [A, B] and a match B under A under
      // S, the chain is clone(A) > clone(B), and S is not copied.
      int idx = search.length-1;
      String ref = root.getRefFile();
      String rel = null;
      
      while (root.getParentNode() != null)
      {
        root = root.getParentNode();
        if (idx > 0)
        {
          DataModelNode parent = cloneNode(root);
          parent.appendChild(current);
          current = parent;
        }
        else
        {
          if (!"$".equals(root.getName()))
          {
            if (rel == null)
              rel = root.getName();
            else
              rel = root.getName() + "." + rel;
          }
        }
        if ((ref == null) || (ref.length() == 0))
          ref = root.getRefFile();
        --idx;
      }
      
      if (rel != null)
        ref = ref + ":" + rel;
      // The top of the cloned chain is appended under a new node named by
      // RELATIVE_DATA_PATH_NODE_NAME; the returned value is still the cloned leaf.
      DataModelNode parent = new DataModelNode(RELATIVE_DATA_PATH_NODE_NAME);
      parent.appendChild(current);
      return result;
    }
    else
      return result;
  }
  
  /**
   * Copies only the name and the multiple flag; children, parent and other properties are not
   * carried over.
   */
  private DataModelNode cloneNode(DataModelNode root)
  {
    String name = root.getName();
    DataModelNode result = new DataModelNode(name);
    result.setMultiple(root.isMultiple());
    return result;
  }
  
  /**
   * True only when the drag data carries a node without a parent; null data or a null node counts
   * as not a root.
   */
  private boolean isRoot(DataModelDragSourceData data)
  {
    if ((data == null) || (data.getDataModelNode() == null))
      return false;
    
    DataModelNode parentNode = data.getDataModelNode().getParentNode();
    if (parentNode == null)
      return true;
    
    return false;
  }

  public void dragStart(DragSourceEvent event)
  {
    // doit starts false so each early return below cancels the drag.
    event.doit=false;
    if (computeDragData(event))      
    {      
      if (mDataModelValidator!=null)
      {
        boolean validateDragStart = mDataModelValidator.validateDragStart(mDragData.getDataModelNode());
        if (!validateDragStart)
          return;
      }
      DataModelNodeTransfer dataModelNodeTransfer = DataModelNodeTransfer.getInstance();
      // Drop listeners in the same application read the data back from this shared transfer
      // object.
      dataModelNodeTransfer.setObject(mDragData);
      event.doit=true;
    }
  }

  protected boolean computeDragData(DragSourceEvent event)
  {
    // Cleared first so a refused drag leaves no stale data for dragSetData.
    mDragData=null;
    DragSource dragSource = (DragSource) event.widget;
    mSource = dragSource.getControl();
    // Drags only begin when the source control owns the keyboard focus.
    if (mSource!=mSource.getDisplay().getFocusControl())
      return false;      
    DataModelDragSourceData dragData = getDragSourceData();
    if (dragData == null)
      return false;
    else if (!isRoot(dragData))
    {
      DataModelNode dataModelNode = dragData.getDataModelNode();
      // Computed nodes are refused only while the flag is set, whereas roots are always refused.
      if (mDisableDragComputedDataModelNode && dataModelNode.isComputed())
        return false;
      mDragData=dragData;
      return true;
    }
    return false;
  }

  public boolean isDisableDragComputedDataModelNode()
  {
    return mDisableDragComputedDataModelNode;
  }

  public void setDisableDragComputedDataModelNode(boolean disableDragComputedDataModelNode)
  {
    mDisableDragComputedDataModelNode = disableDragComputedDataModelNode;
  }

  public DataModelDragSourceData getDragData()
  {
    return mDragData;
  }
  
}
