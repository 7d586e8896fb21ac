package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Utility routines for the style tree dealing with the visual structure.
 */
public class StyleTreeUtils
{
   /**
    * Returns one path per expanded item, in depth-first order with each parent before its
    * children.
    */
   public static List<StyleTreePath> getExpandedTreePaths(TreeViewer pStyleTree)
   {
      List<StyleTreePath> result = new ArrayList<StyleTreePath>();
      
      List<TreeItem> expandedItems = getExpandedItems(pStyleTree);
      for (TreeItem expandedItem : expandedItems)
      {
         result.add(StyleTreePath.fromTreeItem(expandedItem));
      }      
      
      return result;
   }

  /**
   * Get a list of all expanded {@link TreeItem} objects of the tree which corresponds to
   * the structure tree.
   * @return the list of expanded items in the tree
   */
   private static List<TreeItem> getExpandedItems(TreeViewer pViewer)
   {
      List<TreeItem> result = new ArrayList<TreeItem>();

      for (TreeItem item : pViewer.getTree().getItems())
      {
         collectExpandedItems(result, item);
      }

      return result;
   }

   private static void collectExpandedItems(List<TreeItem> pExpandedItems, 
         TreeItem treeItem)
   {
      if (treeItem.getExpanded()) pExpandedItems.add(treeItem);

      // Children of collapsed items are visited too, so expanded descendants of a collapsed node
      // are still recorded.
      for (TreeItem childItem : treeItem.getItems())
      {
         collectExpandedItems(pExpandedItems, childItem);
      }

   }

   /** Expand the nodes of the structure tree based on the given tree paths.
    * If no paths are given the first level is expanded.
    * @param pExpandedItems The tree paths to expand.
    * @param pStyleTree The style tree to work with.
    */
   public static void expandStructureTree(List<StyleTreePath> pExpandedItems, TreeViewer pStyleTree)
   {
      if (Utils.isEmpty(pExpandedItems))
      {
         // Without saved paths only the first level is opened.
         pStyleTree.expandToLevel(1);
      }
      else
      {
         setExpandedTreePaths(pStyleTree, pExpandedItems);
      }

      pStyleTree.refresh();    
   }

   private static void setExpandedTreePaths(TreeViewer pStyleTree, List<StyleTreePath> tPaths)
   {
      for (StyleTreePath path : tPaths)
      {
         expandByPath(path, pStyleTree, null);
      }
      
   }

   /**
    * Expand the tree viewer according to the given path. If selection is not
    * null the last element will be added.
    * 
    * @param path the path to expand
    * @param treeViewer the tree viewer to expand
    * @param pSelection
    *           may be <code>null</code>
    */
   private static void expandByPath(StyleTreePath path, TreeViewer treeViewer, List pSelection)
   {
      int size = path.getPositions().size();
      Object lastData = null; 
      // Each step looks up the index among the current items and expands that item's element. It
      // reads the children only afterwards, because the viewer may create child items only on
      // expansion.
      TreeItem[] trackingItems = treeViewer.getTree().getItems(); 
      for (int i = 0; i < size; i++)
      {
         TreeItem treeItem;
         Integer index = path.getPositions().get(i);
         try
         {
            treeItem = trackingItems[index];
         }
         catch (IndexOutOfBoundsException e)
         {
            break;
         }
         
         Object data = treeItem.getData();
         if (data==null) break;
         // Only the element at the end of a fully walked path is added to the selection list.
         if (pSelection != null && i == size - 1)
         {
            lastData = data;
            pSelection.add(lastData);
         }
            
         treeViewer.expandToLevel(data, 1);
         trackingItems = treeItem.getItems();
         if (trackingItems==null || trackingItems.length==0) break;
      }
   }


}
