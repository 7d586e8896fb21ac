/*
 * Lets the user choose one of four font styles (normal, bold, italic, bold italic) from a list and
 * shows the chosen entry's label in a read-only text field. List selections are turned into SWT
 * style bits and passed to setFontStyle, which is also the entry point for setting the style from
 * outside. setFontStyle keeps only the bold and italic bits as the result, maps them back to a
 * list index, updates the widgets and calls fireValueChanged. getFontStyle returns the stored
 * bits.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.FontStyle;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Selection component for the font style.
 */
//-----------------------------------------------------------------------------
class FontStyleSelectionComponent extends FontDialogComponent {

   /** Editor showing the font style in textual representation. */
   private Text mFontStyle;

   /** List containing the possible font styles. */
   private List mFontStyleList;

   /** Resulting font style. */
   private int mResult;

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    * @param parent the parent composite containing this component
    * @param style the style bits for this component
    */
   public FontStyleSelectionComponent(Composite parent, int style) {
      super(parent, style);

      setLayout(new GridLayout());

      createFontStyleLabel(this);
      createFontStyleEditor(this);
      createFontStyleList(this);

      // A null sender makes the list select index 0, the normal style.
      setFontStyle(null, 0);
   }

   //--------------------------------------------------------------------------
   private void createFontStyleLabel(Composite parent) {
      Label label = new Label(parent, SWT.NONE);
      label.setText(Messages.getString("FontStyleSelectionComponent.Label")); //$NON-NLS-1$
   }

   //--------------------------------------------------------------------------
   private void createFontStyleEditor(Composite parent) {
      mFontStyle = new Text(parent, SWT.BORDER | SWT.SINGLE);
      mFontStyle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Read-only, so the style changes only through the list or setFontStyle.
      mFontStyle.setEditable(false);
   }

   //--------------------------------------------------------------------------
   private void createFontStyleList(Composite parent) {
      mFontStyleList = new List(parent, SWT.BORDER | SWT.SINGLE);
      GridData layoutData = new GridData(GridData.FILL_BOTH);
      layoutData.horizontalIndent = 5;
      mFontStyleList.setLayoutData(layoutData);

      // Order matters: indices 0 to 3 must match the switch in the selection listener and the
      // index computed in setFontStyle.
      mFontStyleList.add(Messages.getString("FontStyleSelectionComponent.Normal")); //$NON-NLS-1$
      mFontStyleList.add(Messages.getString("FontStyleSelectionComponent.Bold")); //$NON-NLS-1$
      mFontStyleList.add(Messages.getString("FontStyleSelectionComponent.Italic")); //$NON-NLS-1$
      mFontStyleList.add(Messages.getString("FontStyleSelectionComponent.BoldItalc")); //$NON-NLS-1$

      mFontStyleList.addSelectionListener(new SelectionListener() {
         // Overridden interface method
         @Override
         public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
         }

         // Overridden interface method
         @Override
         public void widgetSelected(SelectionEvent e) {
            // With no selection the index is -1, which matches no case and yields SWT.NORMAL, so
            // the style falls back to normal.
            int style = SWT.NORMAL;
            switch (mFontStyleList.getSelectionIndex()) {
            case 1:
               style = SWT.BOLD;
               break;
            case 2:
               style = SWT.ITALIC;
               break;
            case 3:
               style = SWT.BOLD | SWT.ITALIC;
               break;
            }
            setFontStyle(mFontStyleList, style);
         }
      });
   }

   //--------------------------------------------------------------------------
   void setFontStyle(Control sender, int value) {
      int styleIndex = 0;

      // Other bits in value are masked off. For SWT.BOLD | SWT.ITALIC plus unrelated bits, mResult
      // becomes exactly SWT.BOLD | SWT.ITALIC and styleIndex becomes 3.
      mResult = value & (SWT.BOLD | SWT.ITALIC);
      boolean bold = FontStyle.hasStyle(value, SWT.BOLD);
      boolean italic = FontStyle.hasStyle(value, SWT.ITALIC);
      if (bold) {
         styleIndex = italic ? 3 : 1;
      }
      else {
         if (italic) {
            styleIndex = 2;
         }
      }
      // The list is not reselected when it is the sender, since it already shows the user's
      // choice. The text field is always refreshed from the list entry at styleIndex.
      if (sender != mFontStyleList) {
         mFontStyleList.setSelection(styleIndex);
      }
      mFontStyle.setText(mFontStyleList.getItem(styleIndex));
      
      fireValueChanged();
   }

   //--------------------------------------------------------------------------
   int getFontStyle() {
      return mResult;
   }

   //--------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
