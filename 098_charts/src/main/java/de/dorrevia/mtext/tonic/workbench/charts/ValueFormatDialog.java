/*
 * Lets the user choose a value format type with a row of radio buttons and edit that format in a
 * properties panel below them. The constructor seeds mResult with the current format.
 * createDialogArea maps that format to a type through getDataType so it can preselect a button.
 * Selecting a button replaces mResult with a default format of that type, or with null for the
 * default option, and then rebuilds the panel through createFormatPanel. When a row data type is
 * given, only that type's button and the default option are offered, and getResult hands mResult
 * to the caller.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.ValueFormatPropertiesComposite;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A dialog allowing the selection of a value format.
 * 
 */
public class ValueFormatDialog extends Dialog {
   
   /**
    * Panel currently shown below the radio group; it is disposed and recreated on each type
    * change, and its parent is where the replacement goes.
    */
   private Composite mFormatPanel;
   
   private final FormToolkit mFormToolkit;
   private final Language mLanguage;
   
   /**
    * When non-null, createTypeSelectionButton adds only the button for this type.
    */
   private final DataType mRowDataType;
   
   /**
    * Starts as the format passed in and then holds the latest selection; null stands for the
    * default format option.
    */
   private AbstractValueFormat mResult;
   
   /**
    * Creates a new instance.
    * 
    * @param parentShell
    *           The parent shell.
    * @param formToolkit
    *           The form toolkit to be used.
    * @param language
    *           The language to be used.
    * @param currentValue
    *           The current value format or null.
    * @param rowDataType
    *           Optional data type of row dimension.
    */
   public ValueFormatDialog(final Shell parentShell, final FormToolkit formToolkit, final Language language,
         final AbstractValueFormat currentValue, final DataType rowDataType) {
      super(parentShell);
      
      mFormToolkit = formToolkit;
      mLanguage = language;
      mResult = currentValue;
      mRowDataType = rowDataType;
   }
   
   /** {@inheritDoc} */
   @Override
   protected boolean isResizable() {
      return true;
   }
   
   /** {@inheritDoc} */
   @Override
   protected Control createDialogArea(final Composite parent) {
      getShell().setText(Messages.getString("ValueFormatDialog.Title")); //$NON-NLS-1$
      
      final Composite mainPanel = (Composite) super.createDialogArea(parent);
      
      final Group formatSelection = new Group(mainPanel, SWT.NONE);
      mFormToolkit.adapt(mainPanel);
      mFormToolkit.adapt(formatSelection);
      formatSelection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Five columns fit the default button plus the four type buttons; numColumns is later set to
      // the number of buttons actually created so they stay on one row.
      final GridLayout formatSelectionLayout = new GridLayout(5, false);
      formatSelection.setLayout(formatSelectionLayout);
      formatSelection.setText(Messages.getString("ValueFormatDialog.FormatGroupTitle")); //$NON-NLS-1$
      
      // SWT radio buttons send a selection event to the button being deselected as well as the one
      // being selected, so the getSelection check lets only the newly chosen button change
      // mResult.
      final SelectionListener buttonClick = SelectionListener.widgetSelectedAdapter((e) -> {
         final Button button = (Button) e.widget;
         
         if (button.getSelection()) {
            // Only the type buttons get data attached, so the default button yields null here and
            // clears mResult.
            final DataType type = (DataType) e.widget.getData();
            if (type == null) {
               mResult = null;
            } else {
               switch (type) {
                  case TEXT:
                     mResult = TextValueFormat.createDefault();
                     break;
                  case NUMBER:
                     mResult = NumberValueFormat.createOutputDefault(mLanguage);
                     break;
                  case DATETIME:
                     mResult = DateValueFormat.createOutputDefault(mLanguage);
                     break;
                  case BOOLEAN:
                     mResult = BooleanValueFormat.createOutputDefault();
                     break;
                  // Any other data type leaves mResult as it was, but the panel is still rebuilt
                  // below.
                  default:
                     break;
               }
            }
            // mFormatPanel is first created inside mainPanel and each replacement goes into the
            // same parent, so its parent is always mainPanel.
            createFormatPanel(mFormatPanel.getParent());
         }
      });
      
      // For example, an existing NumberValueFormat gives NUMBER, which preselects the number
      // button; null or an unrecognised format class gives null and selects the default button.
      final DataType currentFormatDataType = getDataType(mResult);
      
      // Starts at 1 because the default button is always created; each type button that is
      // actually added raises it by one.
      int btnCount = 1;
      
      final Button none = mFormToolkit.createButton(formatSelection,
            Messages.getString("ValueFormatDialog.DefaultFormatRadioButton"), SWT.RADIO); //$NON-NLS-1$
      if (currentFormatDataType == null) {
         none.setSelection(true);
      }
      none.addSelectionListener(buttonClick);
      
      if (createTypeSelectionButton(formatSelection, DataType.TEXT, buttonClick, currentFormatDataType,
            Messages.getString("ValueFormatDialog.TextFormatRadioButton"))) { //$NON-NLS-1$
         btnCount++;
      }
      if (createTypeSelectionButton(formatSelection, DataType.NUMBER, buttonClick, currentFormatDataType,
            Messages.getString("ValueFormatDialog.NumberFormatRadioButton"))) { //$NON-NLS-1$
         btnCount++;
      }
      if (createTypeSelectionButton(formatSelection, DataType.DATETIME, buttonClick, currentFormatDataType,
            Messages.getString("ValueFormatDialog.DateTimeFormatRadioButton"))) { //$NON-NLS-1$
         btnCount++;
      }
      if (createTypeSelectionButton(formatSelection, DataType.BOOLEAN, buttonClick, currentFormatDataType,
            Messages.getString("ValueFormatDialog.BooleanFormatRadioButton"))) { //$NON-NLS-1$
         btnCount++;
      }
      
      formatSelectionLayout.numColumns = btnCount;
      
      createFormatPanel(mainPanel);
      
      return mainPanel;
   }
   
   /**
    * Returns whether a button was added so the caller can count layout columns. For example, with
    * mRowDataType NUMBER a TEXT request returns false and adds nothing, while a null mRowDataType
    * allows every type.
    */
   boolean createTypeSelectionButton(final Composite parent, final DataType dataType,
         final SelectionListener buttonClick, final DataType currentFormatDataType, final String label) {
      if (mRowDataType != dataType && mRowDataType != null) {
         return false;
      }
      
      final Button button = mFormToolkit.createButton(parent, label, SWT.RADIO);
      button.setData(dataType);
      if (currentFormatDataType == dataType) {
         button.setSelection(true);
      }
      button.addSelectionListener(buttonClick);
      
      return true;
   }
   
   /**
    * Maps the format's class to its data type by instanceof checks; null or any other class gives
    * null.
    */
   private DataType getDataType(final AbstractValueFormat format) {
      DataType result = null;
      
      if (format instanceof TextValueFormat) {
         result = DataType.TEXT;
      } else if (format instanceof NumberValueFormat) {
         result = DataType.NUMBER;
      } else if (format instanceof DateValueFormat) {
         result = DataType.DATETIME;
      } else if (format instanceof BooleanValueFormat) {
         result = DataType.BOOLEAN;
      }
      
      return result;
   }
   
   /**
    * Leaves mFormatPanel non-null after every call, using an empty composite when there is no
    * typed format. The relayout and shell pack run only when an old panel was replaced, because
    * the dialog lays out the first panel when it opens.
    */
   private void createFormatPanel(final Composite parent) {
      final DataType format = getDataType(mResult);
      
      boolean update = false;
      if (mFormatPanel != null) {
         mFormatPanel.dispose();
         mFormatPanel = null;
         update = true;
      }
      
      if (format != null) {
         final ValueFormatPropertiesComposite valueFormatPropertiesComposite = new ValueFormatPropertiesComposite(
               parent, SWT.NONE, format, null, mResult, null, mLanguage, mFormToolkit, false);
         valueFormatPropertiesComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
         // When the properties panel changes size, the whole tree under parent is laid out again
         // and the shell is repacked so the dialog follows.
         valueFormatPropertiesComposite.setResizeListener((e) -> {
            parent.layout(true, true);
            getShell().pack(true);
         });
         mFormatPanel = valueFormatPropertiesComposite;
      } else {
         // This empty placeholder keeps mFormatPanel usable, so the selection listener can still
         // reach mainPanel through getParent.
         mFormatPanel = mFormToolkit.createComposite(parent, SWT.NONE);
      }
      
      if (update) {
         parent.layout(true, true);
         getShell().pack(true);
      }
   }
   
   /**
    * Gets the selected value format.
    * 
    * @return The selected value format or null.
    */
   public AbstractValueFormat getResult() {
      return mResult;
   }
}
