/*
 * A borderless popup window that lets the user choose a table size. The size-picker grid sits in
 * the centre, an info label at the bottom, and a 1x1 text field at the top that holds keyboard
 * focus. While the pointer is over the grid, the label shows the current rows x cols. Releasing
 * the mouse on the grid accepts; releasing it on the label, pressing Escape, or losing focus while
 * visible cancels. Each outcome notifies the ITableSizePickerListener objects with result 1 or
 * 128. The mResult flag gates the size getters, so a cancel always reports 0 rows and 0 cols.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.MouseInputAdapter;

/**
 * Table size picker window. <BR>
 * It shows a grid and by moving the mouse cursor over the grid a table size can be selected.
 */
public class SwingTableSizePickerWindow
      extends JWindow
      implements ITableSizePickerWindow, DialogResources.MessageDialogStrings {

   private static final long serialVersionUID = 5017521683016480455L;
   private JPanel jContentPane = null;
   private JLabel labelInfo = null;
   private SwingTableSizePicker labelSizePicker = null;

   /**
    * True only after a mouse release over the grid. While it is false, getResult returns 128 and
    * both size getters return 0.
    */
   private boolean mResult = false;

   private ArrayList mListeners = new ArrayList();

   /**
    * Created once and shared by every component, so Escape cancels wherever key focus is.
    */
   private KeyListener mKeyListener = null;

   /**
    * A near-invisible focus target at the top, used to catch Escape and the loss of focus.
    */
   private JTextField focusField = null;

   private SwingLocalizator mLocalizator;

   /**
    * Constructor.
    */
   public SwingTableSizePickerWindow() {
      super();
      initialize();
   }


   /**
    * Constructor.
    *
    * @param owner the owning frame of this window
    */
   public SwingTableSizePickerWindow(Frame owner) {
      super(owner);
      initialize();
   }


   /**
    * Constructor.
    *
    * @param gc The GraphicsConfiguration of the target screen device.
    */
   public SwingTableSizePickerWindow(GraphicsConfiguration gc) {
      super(gc);
      initialize();
   }


   /**
    * Constructor.
    *
    * @param owner Owner window.
    */
   public SwingTableSizePickerWindow(Window owner) {
      super(owner);
      initialize();
   }


   /**
    * Constructor.
    *
    * @param owner Owner window.
    * @param gc The GraphicsConfiguration of the target screen device.
    */
   public SwingTableSizePickerWindow(Window owner, GraphicsConfiguration gc) {
      super(owner, gc);
      initialize();
   }


   /**
    * This method initializes this window.
    */
   private void initialize() {
      mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

      setSize(300, 200);
      setContentPane(getJContentPane());
      addKeyListener(getKeyListener());
      addFocusListener(getFocusListener());
   }


   /**
    * This method initializes jContentPane
    *
    * @return javax.swing.JPanel
    */
   private JPanel getJContentPane() {
      if (jContentPane == null) {
         labelSizePicker = new SwingTableSizePicker();
         labelSizePicker.setText("");

         labelInfo = new JLabel();
         // The label shows the cancel text until the pointer first enters the grid.
         setCancelLabel();
         // Only the height of 23 matters here; BorderLayout.SOUTH stretches the label to the full
         // width anyway.
         labelInfo.setPreferredSize(new Dimension(3, 23));
         labelInfo.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
                                                                BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
         labelInfo.setHorizontalAlignment(SwingConstants.CENTER);
         labelInfo.addKeyListener(getKeyListener());

         jContentPane = new JPanel();
         jContentPane.setLayout(new BorderLayout());
         jContentPane.add(labelInfo, BorderLayout.SOUTH);
         jContentPane.add(labelSizePicker, BorderLayout.CENTER);
         jContentPane.add(getFocusField(), BorderLayout.NORTH);
         jContentPane.addKeyListener(getKeyListener());

         labelSizePicker.addSelectionChangeListener(getSelectionListener());
         // The grid gets the accepting mouse listener (true) and the info label the cancelling one
         // (false).
         labelSizePicker.addMouseListener(getMouseListener(true));
         labelSizePicker.addKeyListener(getKeyListener());
         labelInfo.addMouseListener(getMouseListener(false));
      }
      return jContentPane;
   }


   private SwingTableSizePicker.SelectionChangeListener getSelectionListener() {

      return new SwingTableSizePicker.SelectionChangeListener() {

         public void selectionChanged(Object sender, int rows, int cols) {

            setInfoLabel(rows, cols);
         }

      };
   }


   private void setInfoLabel(int rows, int cols) {

      // Rows come first; the initial selection shows "3x2".
      labelInfo.setText(rows + "x" + cols);
   }


   private void setCancelLabel() {

      labelInfo.setText(mLocalizator.getString("MessageDialogCANCEL_BUTTON"));
   }


   private MouseListener getMouseListener(boolean result) {

      final boolean finalResult = result;

      return new MouseInputAdapter() {

         public void mouseReleased(MouseEvent e) {

            // The result is set before hiding and firing, so the size getters used in the fire
            // call report the picker's values. Because the window is already hidden when focus
            // then leaves, focusLost does not turn the pick into a cancel.
            mResult = finalResult;
            hide();
            fireTablePickerClosed(getResult(), getSelectedRows(), getSelectedCols());
         }


         public void mouseEntered(MouseEvent e) {

            // Entering the grid restores the size text. Entering the info label shows the cancel
            // text, since releasing there cancels.
            if (finalResult) {
               setInfoLabel(labelSizePicker.getSelectedRows(), labelSizePicker.getSelectedCols());
            } else {
               setCancelLabel();
            }
         }

      };
   }


   private KeyListener getKeyListener() {

      if (mKeyListener == null) {
         mKeyListener = new KeyAdapter() {

            public void keyPressed(KeyEvent e) {

               // Escape is the only key handled.
               switch (e.getKeyCode()) {
                  case KeyEvent.VK_ESCAPE:
                     cancel();
                     break;
               }
            }
         };
      }

      return mKeyListener;
   }


   private FocusListener getFocusListener() {

      return new FocusListener() {

         public void focusGained(FocusEvent e) {
            // Nothing to do
         }


         public void focusLost(FocusEvent e) {

            // Hiding the window after a pick also takes the focus away; that is no cancel.
            if (isVisible()) {
               cancel();
            }
         }

      };
   }


   private void cancel() {

      // With mResult false, listeners receive 128 and a size of 0 by 0.
      mResult = false;
      fireTablePickerClosed(getResult(), getSelectedRows(), getSelectedCols());
   }


   public int getSelectedCols() {

      return mResult ? labelSizePicker.getSelectedCols() : 0;
   }


   public int getSelectedRows() {

      return mResult ? labelSizePicker.getSelectedRows() : 0;
   }


   public int getResult() {

      // Returns 1 when the size was accepted and 128 otherwise.
      return mResult ? 1 : 128;
   }


   public void addTableSizePickerListener(ITableSizePickerListener listener) {

      mListeners.add(listener);
   }


   public void removeTableSizePickerListener(ITableSizePickerListener listener) {

      mListeners.remove(listener);
   }


   private void fireTablePickerClosed(int modalResult, int rows, int cols) {

      // Listeners are iterated over a copy, so one may add or remove a listener while being
      // notified without disturbing the loop.
      ArrayList list = (ArrayList)mListeners.clone();

      int cnt = list.size();
      ITableSizePickerListener l;
      for (int i = 0; i < cnt; i++) {
         l = (ITableSizePickerListener)list.get(i);
         l.tablePickerClosed(this, modalResult, rows, cols);
      }
   }


   public void show() {

      super.show();
      // Focus is requested after showing, so that a later loss of focus can be seen as a cancel.
      requestFocusInWindow();
   }


   /**
    * This method initializes focusField
    *
    * @return javax.swing.JTextField
    */
   private JTextField getFocusField() {
      if (focusField == null) {
         focusField = new JTextField();
         // A 1x1 size keeps the field almost invisible while it can still take focus.
         focusField.setPreferredSize(new Dimension(1, 1));
         focusField.addKeyListener(getKeyListener());
         // The field also gets the focus listener, so focus moving away from it cancels.
         focusField.addFocusListener(getFocusListener());
      }
      return focusField;
   }

}
