/*
 * Supplies both the tree structure and the labels for a viewer of data node dialog objects.
 * Children come from a container's child list or from a plain list. Only dialog objects that the
 * optional filter accepts are kept, plus those with an accepted descendant, so the path down to
 * every match stays visible. Labels use the node's display name and image, and nodes kept only for
 * their descendants are drawn dark gray. With no filter every node is shown in the default color.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class DataNodeDialogObjectContentProvider implements ITreeContentProvider, ILabelProvider, IFontProvider,
      IColorProvider {

   /**
    * Optional; null means every node is shown and none is grayed. It is read on each call, so a
    * filter set through setFilter applies from the next query on.
    */
   private DataNodeDialogObjectFilter mFilter;

   public DataNodeDialogObjectContentProvider(DataNodeDialogObjectFilter filter) {
      mFilter = filter;
   }

   @Override
   public void dispose() {
   }

   @Override
   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
   }

   @Override
   public Object[] getElements(Object inputElement) {
      // Top-level elements get the same unwrapping and filtering as children, so the input may be
      // a container or a list.
      return getChildren(inputElement);
   }

   @Override
   public Object[] getChildren(Object parentElement) {
      List<AbstractDataNodeDialogObject> result = new ArrayList<AbstractDataNodeDialogObject>();
      if (parentElement instanceof DataNodeDialogObjectContainer) {
         // A container is swapped for its child list and then handled by the list branch below;
         // any other input yields an empty array, never null.
         parentElement = ((DataNodeDialogObjectContainer) parentElement).getChildren();
      }
      if (parentElement instanceof List) {
         List<?> defList = (List<?>) parentElement;
         for (Object item : defList) {
            if (item instanceof AbstractDataNodeDialogObject) {
               AbstractDataNodeDialogObject def = (AbstractDataNodeDialogObject) item;
               if (isAllowedDef(def)) {
                  result.add(def);
               }
            }
         }
      }
      return result.toArray();
   }

   /**
    * Keeps a node if the filter accepts it or, failing that, if any descendant does, searching
    * depth first and stopping at the first match. For example, a rejected group whose grandchild
    * is accepted is kept, so the grandchild can still be reached.
    */
   private boolean isAllowedDef(AbstractDataNodeDialogObject node) {
      if (mFilter != null) {
         boolean accept = mFilter.accept(node);
         if (!accept) {
            for (AbstractDataNodeDialogObject child : node.getChildren()) {
               accept |= isAllowedDef(child);
               if (accept) {
                  break;
               }
            }
         }
         return accept;
      }
      else {
         return true;
      }
   }

   @Override
   public Object getParent(Object element) {
      if (element instanceof AbstractDataNodeDialogObject) {
         return ((AbstractDataNodeDialogObject) element).getParent();
      }
      return null;
   }

   @Override
   public boolean hasChildren(Object element) {
      // Runs the full filtered child computation, including the descendant search, only to test
      // whether the result is empty.
      Object[] children = getChildren(element);
      return children == null ? false : children.length > 0;
   }

   @Override
   public void addListener(ILabelProviderListener listener) {
   }

   @Override
   public boolean isLabelProperty(Object element, String property) {
      // Returning true means any property change makes the viewer refresh the element's label.
      return true;
   }

   @Override
   public void removeListener(ILabelProviderListener listener) {
   }

   @Override
   public Image getImage(Object element) {
      if (element instanceof AbstractDataNodeDialogObject) {
         AbstractDataNodeDialogObject def = (AbstractDataNodeDialogObject) element;
         return def.getImage();
      }
      return null;
   }

   @Override
   public String getText(Object element) {
      String result;
      if (element instanceof AbstractDataNodeDialogObject) {
         AbstractDataNodeDialogObject nodeDialogObject = (AbstractDataNodeDialogObject) element;
         result = nodeDialogObject.getDisplayName();
         // A multiple node gets a trailing asterisk, so a display name items becomes items*.
         if (nodeDialogObject.isMultiple()) {
            result = result + "*";
         }
      }
      else {
         result = "";
      }
      return result;
   }

   public DataNodeDialogObjectFilter getFilter() {
      return mFilter;
   }

   public void setFilter(DataNodeDialogObjectFilter filter) {
      mFilter = filter;
   }

   /**
    * Unlike isAllowedDef, this tests only the element itself, so a node kept only because of a
    * descendant counts as not acceptable. With a filter set, elements that are not dialog objects
    * are also not acceptable.
    */
   private boolean isAcceptable(Object element) {
      if (mFilter != null) {
         if (element instanceof AbstractDataNodeDialogObject) {
            AbstractDataNodeDialogObject object = (AbstractDataNodeDialogObject) element;
            if (mFilter.accept(object)) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public Font getFont(Object element) {
      return null;
   }

   @Override
   public Color getForeground(Object element) {
      if (mFilter != null) {
         // Grays out nodes that are shown only as ancestors of accepted nodes; null keeps the
         // viewer's default color.
         if (!isAcceptable(element)) {
            return SystemColor.DARK_GRAY;
         }
      }
      return null;
   }

   @Override
   public Color getBackground(Object element) {
      return null;
   }
}
