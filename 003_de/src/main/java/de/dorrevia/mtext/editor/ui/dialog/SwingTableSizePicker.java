/*
 * A label that paints a grid of equal cells and fills a blue rectangle from the top-left corner
 * over the selected columns and rows. Mouse motion sets the selection to the cell under the
 * pointer. When the selection exceeds the grid, the grid grows and the enclosing window is
 * re-packed. Each real change repaints the label and notifies the registered selection listeners.
 * It starts as a 5-column by 4-row grid of 22-pixel cells, with 2 columns by 3 rows selected.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * Label implementation for selecting table size by moving the mouse cursor over a grid.
 */
class SwingTableSizePicker extends JLabel {

   private static final long serialVersionUID = 1037954326159384258L;

   private int mRows;
   private int mCols;

   private int mRowHeight;
   private int mColWidth;

   /**
    * The selection size in cells, counted from the top-left cell.
    */
   private int mSelRows;
   private int mSelCols;

   private final ArrayList mListeners = new ArrayList();


   /**
    * Constructor.
    */
   SwingTableSizePicker() {

      super("");

      mRows = 4;
      mCols = 5;
      mRowHeight = 22;
      mColWidth = 22;
      mSelRows = 3;
      mSelCols = 2;

      addMouseMotionListener(getGridMouseMotionListener());
   }


   /**
    * @see javax.swing.JComponent#getPreferredSize()
    */
   public Dimension getPreferredSize() {

      // For example, the initial grid gives 5*22 = 110 by 4*22 = 88 pixels.
      return new Dimension(mCols * mColWidth, mRows * mRowHeight);
   }


   /**
    * @see java.awt.Component#paint(java.awt.Graphics)
    */
   public void paint(Graphics g) {

      super.paint(g);

      int w = mCols * mColWidth;
      int h = mRows * mRowHeight;

      int y;
      g.setColor(Color.BLUE);
      // The fill is one pixel short on each side, so the grid line stays visible. With 2 selected
      // columns it covers x 0..42, and the line for that edge is drawn at x = 2*22-1 = 43.
      g.fillRect(0, 0, mSelCols * mColWidth - 1, mSelRows * mRowHeight - 1);

      g.setColor(Color.BLACK);
      for (int r = 0; r < mRows; r++) {
         // The top border is drawn once. Each row then draws its bottom line at (r+1)*22-1, so 4
         // rows give 21, 43, 65 and 87. The column loop works the same way for vertical lines.
         if (r == 0) {
            g.drawLine(0, 0, w, 0);
         }
         y = (r + 1) * mRowHeight - 1;
         g.drawLine(0, y, w - 1, y);
      }

      int x;
      for (int c = 0; c < mCols; c++) {
         if (c == 0) {
            g.drawLine(0, 0, 0, h);
         }
         x = (c + 1) * mColWidth - 1;
         g.drawLine(x, 0, x, h - 1);
      }
   }


   void setSelected(int cols, int rows) {

      // Moving inside the same cell changes nothing, so it causes no repaint and no notification.
      if (mSelRows != rows || mSelCols != cols) {

         mSelRows = rows;
         mSelCols = cols;

         boolean resize = false;
         // The grid only grows to fit the selection; it never shrinks back.
         if (mSelRows > mRows) {
            mRows = mSelRows;
            resize = true;
         }

         if (mSelCols > mCols) {
            mCols = mSelCols;
            resize = true;
         }

         if (resize) {
            // Fixes the preferred size to the enlarged grid. It then packs the nearest Window
            // ancestor so the popup grows to show the new cells.
            setPreferredSize(getPreferredSize());

            Component parent = getParent();
            while (parent != null) {
               if (parent instanceof Window) {
                  ((Window)parent).pack();
                  break;
               }
               parent = parent.getParent();
            }
         }

         repaint();
         // The arguments go in as (cols, rows), but listeners receive them as (rows, cols).
         fireSelectionChange(mSelCols, mSelRows);
      }
   }


   int getSelectedCols() {

      return mSelCols;
   }


   int getSelectedRows() {

      return mSelRows;
   }


   private MouseMotionListener getGridMouseMotionListener() {

      return new MouseMotionAdapter() {

         public void mouseDragged(MouseEvent e) {

            // The selection is clamped to at least one cell when dragging above or left of the
            // label. For example, x = -30 gives -30/22 = -1, plus 1 is 0, clamped to 1. x = 50
            // gives 50/22 = 2, so 3 columns.
            setSelected(Math.max(1, (e.getX() / mColWidth) + 1),
               Math.max(1, (e.getY() / mRowHeight) + 1));
         }


         public void mouseMoved(MouseEvent e) {

            // The selection is the pointer's cell index plus one; for example, x = 50 and y = 10
            // select 3 columns and 1 row.
            setSelected((e.getX() / mColWidth) + 1, (e.getY() / mRowHeight) + 1);
         }
      };
   }

   interface SelectionChangeListener {

      /**
       * Parameter order is rows, then cols.
       */
      void selectionChanged(Object sender, int rows, int cols);

   }


   void addSelectionChangeListener(SelectionChangeListener listener) {

      mListeners.add(listener);
   }


   void removeSelectionChangeListener(SelectionChangeListener listener) {

      mListeners.remove(listener);
   }


   void fireSelectionChange(int cols, int rows) {

      int cnt = mListeners.size();
      SelectionChangeListener l;
      for (int i = 0; i < cnt; i++) {
         l = (SelectionChangeListener)mListeners.get(i);
         l.selectionChanged(this, rows, cols);
      }
   }
}
