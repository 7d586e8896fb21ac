/*
 * Extends the JFace combo-box cell editor so the user can type a value that is not in the list. A
 * ValueProvider supplies the items on each getItems call and can refill the live combo through
 * valuesChanged. doSetValue accepts an index or a string, and doGetValue returns the selected item
 * string or the typed text.
 */
package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This class derivates from {@link ComboBoxCellEditor} by supporting the possibility of
 * entering a value which is not contained in the list of fixed values of the drop down list.
 */
public class EditableComboBoxCellEditor extends ComboBoxCellEditor
{
   /**
    * This class must be implemented by all clients of this class.
    * It provides the list of selectable values of the combo box. 
    */
   public static abstract class ValueProvider
   {
      public abstract String[] values();
      /**
       * Handed over by the owning editor after construction; while it is unset or disposed,
       * valuesChanged does nothing.
       */
      private CCombo mCombo;

      public void valuesChanged()
      {
         if (mCombo != null && !mCombo.isDisposed())
         {
            // Rebuilds the items from scratch so that removed values disappear and none appear
            // twice.
            mCombo.removeAll();
            String[] items = values();
            for (int i = 0; i < items.length; i++)
            {
               mCombo.add(items[i]);
            }
         }
      }

      CCombo getCombo()
      {
         return mCombo;
      }

      void setCombo(CCombo aCombo)
      {
         mCombo = aCombo;
      }

   }
   
   private final ValueProvider mValues;
   protected CCombo mCombo;

   public EditableComboBoxCellEditor(Composite parent, int style, ValueProvider values)
   {
      super(parent, values.values(), style);
      mValues = values;
      // createControl has already run inside the superclass constructor, so the provider receives
      // the combo that was created there.
      mValues.setCombo(mCombo);
   }
   
   @Override
   protected Control createControl(Composite parentControl)
   {
      mCombo = (CCombo)super.createControl(parentControl);
      mCombo.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent e)
         {
            if (e.character == '\177')
            {//delete-key detected
               if (e.widget instanceof CCombo)
               {
                  // Suppresses the default key handling so that only the deletion below changes
                  // the text.
                  e.doit = false;
                  CCombo t = (CCombo)e.widget;
                  Point sel = t.getSelection();
                  String text = t.getText();
                  int from = sel.x;
                  int to = sel.y;
                  // With no selection, the character after the caret is deleted: for "abcd" with
                  // the caret at 1, to becomes 2 and the text becomes "acd". At the end of the
                  // text nothing is deleted.
                  if (from == to)
                     ++to;
                  if (from < text.length())
                  {
                     text = text.substring(0, from) + text.substring(to);
                     t.setText(text);
                     t.setSelection(new Point(from, from));
                  }
               }
            }
         }
      });
      return mCombo;
   }
   
   @Override
   protected void doSetValue(Object value)
   {
      if (value instanceof Integer)
         super.doSetValue(value);
      else
      {
         if (value == null)
            value = "";
         String[] items = getItems();
         int size = items.length;
         for (int i = 0; i < size; i++)
         {
            String item = items[i];
            if (value.equals(item))
            {
               super.doSetValue(Integer.valueOf(i));
               return;
            }
         }
         // No item matches, so the string is shown as free text instead of selecting an index.
         mCombo.setText((String)value);
      }
   }
   
   @Override
   protected Object doGetValue()
   {
      Integer idx = (Integer)super.doGetValue();
      // An index of -1, or one past the provider's current items, means the user typed text, and
      // that text is returned.
      if (idx.intValue() == -1 || getItems().length <= idx.intValue())
      {
         return mCombo.getText();
      }
      return getItems()[idx.intValue()];
   }
   
   @Override
   public String[] getItems()
   {
      return mValues.values();
   }
}
