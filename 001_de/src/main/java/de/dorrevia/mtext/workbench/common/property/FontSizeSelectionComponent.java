/*
 * Lets the user pick a font size by typing it or by choosing from a fixed list of point sizes,
 * keeping the text field, the list and the stored value in step. Changes from either widget go
 * through setFontSize with that widget as sender, so setFontSize stores the value, rewrites only
 * the other widget and then calls fireValueChanged. getFontSize reads the stored value back. A
 * verify listener limits typing to digits and one decimal separator.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.Messages;

import java.text.MessageFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Selection component for font sizes.
 */
//-----------------------------------------------------------------------------
class FontSizeSelectionComponent extends FontDialogComponent {

   /** Text editor for the font size. */
   private Text mFontSize;

   /** List for the selection of the font size. */
   private List mFontSizeList;

   /** The currently selected font size. */
   private double mFontSizeValue;

   /**
    * The character accepted as decimal separator for font sizes.
    */
   private final char mDecimalSeparator;

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    * @param parent the parent composite containing this component.
    * @param Size the style bits for this component
    */
   public FontSizeSelectionComponent(Composite parent, int Size) {
      super(parent, Size);

      setLayout(new GridLayout());

      createFontSizeLabel(this);
      createFontSizeEditor(this);
      createFontSizeList(this);
      
      // A null sender fills both widgets, so 12 appears in the field and is selected in the list.
      setFontSize(null, 12.);

      mDecimalSeparator = '.';
   }

   //--------------------------------------------------------------------------
   private void createFontSizeLabel(Composite parent) {
      Label label = new Label(parent, SWT.NONE);
      label.setText(Messages.getString("FontSizeSelectionComponent.Label")); //$NON-NLS-1$
   }

   //--------------------------------------------------------------------------
   private void createFontSizeEditor(Composite parent) {
      mFontSize = new Text(parent, SWT.BORDER | SWT.SINGLE);
      mFontSize.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      // Only allow positive double values or integer values to be entered
      mFontSize.addVerifyListener(new VerifyListener() {

         // Overridden interface method
         @Override
         public void verifyText(VerifyEvent e) {
            String text = e.text;
            StringBuffer result = null;

            // Counts a separator already anywhere in the current text, not just in the replaced
            // range, so a second one is dropped.
            boolean decimalFound = mFontSize.getText().indexOf(mDecimalSeparator) > -1;
            // Invalid characters are removed instead of vetoing the edit: result stays null until
            // the first invalid character, then takes the valid prefix and after that only valid
            // characters. Example: pasting "3.a.5" into an empty field yields "3.5".
            for (int i = 0; i < text.length(); ++i) {
               char c = text.charAt(i);
               boolean invalid = true;
               if (Character.isDigit(c)) {
                  invalid = false;
               }
               else if (c == mDecimalSeparator) {
                  // No sign or exponent character passes, so only non-negative numbers can be
                  // typed.
                  invalid = decimalFound;
                  decimalFound = true;
               }

               if (invalid) {
                  if (result == null) {
                     result = new StringBuffer();
                     if (i > 0) {
                        result.append(text.substring(0, i));
                     }
                  }
               }
               else {
                  if (result != null) {
                     result.append(c);
                  }
               }
            }

            if (result != null) {
               e.text = result.toString();
            }
         }
      });

      mFontSize.addModifyListener(new ModifyListener() {
         // Overridden interface method
         @Override
         public void modifyText(ModifyEvent evt) {
            // Parse failures, such as an empty field, keep the last valid size. Setting the text
            // from setFontSize also fires this listener, which re-enters setFontSize with the
            // field as sender. That call does not set the text again, so it goes no deeper.
            try {
               double value = Double.parseDouble(mFontSize.getText());
               setFontSize(mFontSize, value);
            }
            catch (NumberFormatException e) {
               // Ignore value parse errors
            }
         }
      });
   }

   //--------------------------------------------------------------------------
   private void createFontSizeList(Composite parent) {
      mFontSizeList = new List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
      GridData layoutData = new GridData(GridData.FILL_BOTH);
      layoutData.horizontalIndent = 5;
      mFontSizeList.setLayoutData(layoutData);
      
      // There are 17 entries: 7 to 12, 14 to 28 in steps of 2, then 36, 48 and 72. All are whole
      // numbers, which the selection listener's Integer.valueOf relies on.
      for (int i = 7; i <= 12; ++i) {
         mFontSizeList.add(String.valueOf(i));
      }
      for (int i = 14; i <= 28; i += 2) {
         mFontSizeList.add(String.valueOf(i));
      }
      mFontSizeList.add("36"); //$NON-NLS-1$
      mFontSizeList.add("48"); //$NON-NLS-1$
      mFontSizeList.add("72"); //$NON-NLS-1$
      
      mFontSizeList.addSelectionListener(new SelectionListener() {
         // Overridden interface method
         @Override
         public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
         }

         // Overridden interface method
         @Override
         public void widgetSelected(SelectionEvent e) {
            int selectionIndex = mFontSizeList.getSelectionIndex();
            // An index of -1 means no entry is selected, and the size is then left alone.
            if (selectionIndex > -1) {
               setFontSize(mFontSizeList, Integer.valueOf(mFontSizeList.getItem(mFontSizeList.getSelectionIndex())).intValue());
            }
         }
      });
   }

   //--------------------------------------------------------------------------
   void setFontSize(Control sender, double fontSize) {
      mFontSizeValue = fontSize;
      
      if (sender != mFontSize) {
         // A Number argument is formatted with the root locale's number format, so 12.0 shows as
         // "12" and a fraction uses '.' as separator.
         mFontSize.setText(new MessageFormat("{0}", Locale.ROOT).format(new Object[] { Double.valueOf(fontSize) })); //$NON-NLS-1$
      }
      if (sender != mFontSizeList) {
         // Only whole sizes can be shown. 12.0 selects "12", while 13.0 (indexOf gives -1) and
         // 10.5 (fractional) clear the list selection, since SWT clears first and then ignores an
         // out-of-range index.
         int intSize = (int)fontSize;
         if (intSize == fontSize) {
            int idx = mFontSizeList.indexOf(String.valueOf(intSize));
            mFontSizeList.setSelection(idx);
         }
         else {
            mFontSizeList.setSelection(-1);
         }
      }
      // Runs on each call, including the re-entrant one from the modify listener, so one list
      // selection can notify twice.
      fireValueChanged();
   }
   
   //--------------------------------------------------------------------------
   double getFontSize() {
      return mFontSizeValue;
   }
   //--------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
