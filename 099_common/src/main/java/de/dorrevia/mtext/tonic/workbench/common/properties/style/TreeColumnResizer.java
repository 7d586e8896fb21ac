/*
 * Lets the user resize tree columns by dragging the border at a column's left edge. Column borders
 * are found by summing column widths from the left. A press within 3 pixels left of a border
 * starts a drag, and each later move changes the width of the column to the right of that border
 * by the distance moved. The constructor registers the mouse, move and track listeners, and
 * dispose removes them again.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Allows the resizing of a Tree column by giving the mouse listening 
 * and cursor responding features.
 *
 */
public class TreeColumnResizer extends MouseAdapter
                               implements MouseMoveListener, MouseTrackListener 
{

   private Tree mTree;

   private TreeColumn mResizingColumn = null;

   /**
    * Holds the x position of the previous drag step. mouseDown sets it to the border position, and
    * each drag move replaces it with the current x, so widths change by the distance since the
    * last event.
    */
   private int mMouseXOffset;

   private boolean mDragInProgress = false;


   public TreeColumnResizer(Tree pTree)
   {
      mTree = pTree;
      init();
   }

   private void init()
   {
      mTree.addMouseListener(this);
      mTree.addMouseMoveListener(this);
      mTree.addMouseTrackListener(this);
   }

   
   @Override
 public void mouseDown(MouseEvent pE)
   {
      if (mTree.isDisposed()) return;
      
      Point p= new Point(pE.x, pE.y);
      TreeColumn resizingColumn = getResizingColumn(p);

      if (!canResize(new Point(pE.x, pE.y)))
         return;
      
      mResizingColumn = resizingColumn;
      // The border's x, not the press x, becomes the starting point, so the first move also takes
      // up the gap of up to 3 pixels.
      mMouseXOffset = getMouseOffsetInColumn(p);
      mDragInProgress = true;
   }

   @Override
 public void mouseUp(MouseEvent e)
   {
      if (mTree.isDisposed()) return;
      if (mDragInProgress)
      {
         stopResizing();
      }
   }

   protected void stopResizing()
   {
      mResizingColumn = null;
      mDragInProgress = false;
      mMouseXOffset = 0;
   }

   public void mouseMove(MouseEvent e)
   {
      if (mTree.isDisposed()) return;
      
      if (!mDragInProgress)
      {
         if (canResize(new Point(e.x, e.y)))
         {
            swapCursor(Display.getDefault().getSystemCursor(12));
         }
         else
         {
            swapCursor(null);
         }
      }
      else
      {
         int mouseX= e.x;
         if (mResizingColumn != null)
         {
            int oldWidth = mResizingColumn.getWidth();
            // Example: width 80, offset 100 and mouse at 110 give 80 - 10 = 70, so dragging the
            // left border to the right shrinks the column.
            int newWidth = oldWidth - (mouseX - mMouseXOffset);
            mMouseXOffset = mouseX;

            mResizingColumn.setWidth(newWidth);
         }
      }
   }
   
   /*
    * Checks if the given column can be resized.
    */
   private boolean canResizeColumn(TreeColumn pColumn)
   {
      if (pColumn != null)
      {
         // Column 0 is refused, so the first column's width cannot be changed by dragging.
         if (!pColumn.getResizable() || mTree.getColumn(0).equals(pColumn))
            return false;
         else
            return true;
      }
      return false;
   }
   
   private boolean canResize(Point pMouseLocation)
   {
      TreeColumn resizingColumn = getResizingColumn(pMouseLocation);
      if (!canResizeColumn(resizingColumn))
         return false;
      
      int mouse = getMouseOffsetInColumn(pMouseLocation);
      // Only positions within 3 pixels of the column's right edge count as being on a border.
      if (Math.abs(mouse - pMouseLocation.x) > 3)
         return false;

      return true;
   }
   
   /*
    * Returns the column that can be resized give the mouse position
    * Returns null when there is no such column
    */
   private TreeColumn getResizingColumn(Point pP)
   {
      int columnIndex = getColumnIndex(pP);
      if (columnIndex == -1)
      {
         return null;
      }
      int c = 0;
      int mouse = getMouseOffsetInColumn(pP);
      
      // Example: widths 100 and 50 with x = 98 give index 0, edge 100 and a difference of 2, so
      // column 1, the column right of the border, is returned.
      if (Math.abs(mouse - pP.x) <= 3)
      {
         if (mouse - pP.x > 0)
         {
            c = getColumnIndex(pP) + 1;
         }
         else
         {
            c = getColumnIndex(pP);
         }
         
         // Near the right edge of the last column, c equals the column count, so no column is
         // returned.
         if (c != -1 && c < mTree.getColumns().length)
            return mTree.getColumn(c);
      }
      
      return null;
   }

   private int getMouseOffsetInColumn(Point pMouse)
   {
      int sum = 0;
      for (TreeColumn treeColum : mTree.getColumns())
      {
         sum += treeColum.getWidth();
         // The result is the right edge of the column under the mouse, or the total width when the
         // mouse is past all columns.
         if (sum > pMouse.x)
            break;
      }
      return sum;
   }

   private int getColumnIndex(Point pt)
   {
      int width= 0;
      for (int i= 0; i < mTree.getColumns().length; i++)
      {
         TreeColumn treeColumn = mTree.getColumns()[i];
         width += treeColumn.getWidth();
         if (width > pt.x)
            return i;
      }

      // -1 means x lies to the right of all columns.
      return -1;
   }

   private void swapCursor(Cursor c)
   {
      mTree.setCursor(c);
   }

   public void mouseEnter(MouseEvent e)
   {
      if (mDragInProgress)
      {
         stopResizing();
      }
   }

   /**
    * Leaving the tree during a drag ends it; otherwise the resize cursor set in mouseMove is
    * cleared.
    */
   public void mouseExit(MouseEvent e)
   {
      if (mDragInProgress)
      {
         stopResizing();
      }
      else
      {
         mTree.setCursor(null);
      }

   }

   public void mouseHover(MouseEvent e)
   {
   }
   
   /**
    * Only unregisters the listeners; the tree itself stays alive.
    */
   public void dispose()
   {
      mTree.removeMouseListener(this);
      mTree.removeMouseMoveListener(this);
      mTree.removeMouseTrackListener(this);
   }
}
