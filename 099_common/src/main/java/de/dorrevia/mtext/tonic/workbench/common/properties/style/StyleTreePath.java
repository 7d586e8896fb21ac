package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

/** 
 * Contains the position in a tree represented by the indices to each element.
 * For example if the first tree level has 5 entries, where the third one has 2 children
 * and the second of the children has one child the path [2,1,0] addresses
 * the first child of the second children of the third element of the tree.
 */
public class StyleTreePath
{
   /** The position in the tree as index hierachy */
   private List<Integer> mPositions = new ArrayList<Integer>();
   
   /** Return the positions in the tree */
   public List<Integer> getPositions()
   {
      // The live list is returned, so changes made by callers alter this path.
      return mPositions;
   }

   /**
    * Create the tree path of the given item.
    * @param pItem The given item to compute the path for.
    * @return Returns the path.
    */
   public static StyleTreePath fromTreeItem(TreeItem pItem)
   {
      StyleTreePath result = new StyleTreePath();
      
      // Parent indexes are prepended while climbing, giving root-first order. The top-level item's
      // index comes from its Tree. pItem must not be null.
      while (pItem.getParentItem() != null)
      {
         TreeItem parentItem = pItem.getParentItem();
         int idx = parentItem.indexOf(pItem);
         result.mPositions.add(0, idx);
         
         pItem = parentItem;
      }
      
      if (pItem.getParent() != null)
      {
         result.mPositions.add(0, pItem.getParent().indexOf(pItem));
      }
      
      return result;
   }
}
