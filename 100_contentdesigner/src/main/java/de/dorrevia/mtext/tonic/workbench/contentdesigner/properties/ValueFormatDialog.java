/*
 * Lets the user pick a data type and edit its input, output and edit value formats in a dialog,
 * then returns the choice as a ValueFormatInfo. The constructor copies the incoming info into
 * per-type format caches, and createDialogArea builds an optional type combo plus a
 * ValueFormatPropertiesComposite fed from those caches. Changing the type rebuilds the composite,
 * with formats looked up or created for the new type. When OK is pressed, SelectionStatusDialog
 * calls computeResult, which stores the value that getDialogResult hands back to the caller.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeFormatFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.ValueFormatPropertiesComposite;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.ValueFormatPropertiesComposite.ValueFormatExtendedEditingSettings;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ValueFormatPropertyDescriptorFactory.ValueFormatInfo;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Format maps are keyed by data type, so edits made for one type survive while the user switches
 * to another type and back.
 */
public class ValueFormatDialog extends SelectionStatusDialog implements IResultDialog
{
   private FormToolkit mFormToolkit;
   private Combo        mType;
   protected DataType     mDataType;
   private Map<DataType, AbstractValueFormat> mInputFormats;
   private Map<DataType, AbstractValueFormat> mOutputFormats;
   private Map<DataType, AbstractValueFormat> mEditFormats;

   private Language mLanguage;
   private ValueFormatPropertiesComposite mValueFormatComposite;
   private ValueFormatInfo mResult;

   private boolean        mShowDataType;
   private boolean        mShowInputFormat;

   private Group      mDataTypeGroup;
   private Composite  mMainComposite;
   private Button mCustomFormatButton;

   private ValueFormatExtendedEditingSettings mValueFormatExtendedEditingSettings;

   public ValueFormatDialog(Shell parent, ValueFormatInfo valueFormatInfo)
   {
      this(parent, valueFormatInfo, false);
   }

   /**
    * The extendedDialog flag is accepted but not read; load must run before the dialog area is
    * built, because it fills the caches and flags that the widgets use.
    */
   public ValueFormatDialog(Shell parent, ValueFormatInfo valueFormatInfo, boolean extendedDialog)
   {
      super(parent);

      mInputFormats = new HashMap<DataType, AbstractValueFormat>();
      mOutputFormats = new HashMap<DataType, AbstractValueFormat>();
      mEditFormats = new HashMap<DataType, AbstractValueFormat>();

      load(valueFormatInfo);

      this.setTitle(Messages.getString("ValueFormatDialog.Title"));
   }

   /**
    * A missing data type falls back to TEXT, and the given formats are cloned into the caches so
    * the dialog edits its own instances.
    */
   private void load(ValueFormatInfo info)
   {
      mDataType = info.getDataType();

      if (mDataType == null)
         mDataType = DataType.TEXT;

      mLanguage = info.getLanguage();

      if (mDataType != null)
      {
         if (info.getInputFormat() != null)
         {
            mInputFormats.put(mDataType, info.getInputFormat().clone());
         }

         if (info.getOutputFormat() != null)
         {
            mOutputFormats.put(mDataType, info.getOutputFormat().clone());
         }
      }

      mShowDataType = info.canChangeDataType();
      mShowInputFormat = info.canChangeInputFormat();

      // The flags come from the caller's original data type, not the defaulted one: with no type,
      // input and output are both enabled; with a type, each is enabled only if that format was
      // supplied. For example, a type of NUMBER with only an output format gives false for input
      // and true for output.
      mValueFormatExtendedEditingSettings = new ValueFormatExtendedEditingSettings(
            info.getDataType() == null || info.getInputFormat() != null,
            info.getDataType() == null || info.getOutputFormat() != null);

   }

   /**
    * When the custom-format checkbox exists and is cleared, the result keeps only the language, so
    * the property loses its type and formats. Without the checkbox, or when it is ticked, each
    * format is taken from the cache only if its extended-editing flag allows it, and otherwise it
    * is null.
    */
   protected void computeResult()
   {
      if (mCustomFormatButton != null && !mCustomFormatButton.getSelection())
      {
         mResult = new ValueFormatInfo(null, null, null, mLanguage);
      }
      else
      {
         AbstractValueFormat inputFormat = mDataType != null && mValueFormatExtendedEditingSettings.hasInputFormat ?
               getInputValueFormat() : null;
         AbstractValueFormat outputFormat = mDataType != null && mValueFormatExtendedEditingSettings.hasOutputFormat ?
               getOutputValueFormat() : null;   
         mResult = new ValueFormatInfo(mDataType, inputFormat, outputFormat, mLanguage);   
      }
   }

   /**
    * Looks up the input format for the current type and, on a miss, creates the factory default
    * (false selects the input variant), clones it and caches the clone, so later calls for this
    * type return the same object.
    */
   private AbstractValueFormat getInputValueFormat()
   {
      AbstractValueFormat format = mInputFormats.get(mDataType);
      if (format == null)
      {
         format = DataNodeFormatFactory.getInstance().
               createDefaultDataNodeFormat(mDataType, false, mLanguage);
         format = format.clone();
         mInputFormats.put(mDataType, format);
      }
      return format;
   }

   /**
    * Same as the input lookup, but the factory is asked for the output variant (true), and the
    * result is cached in its own map.
    */
   private AbstractValueFormat getOutputValueFormat()
   {
      AbstractValueFormat format = mOutputFormats.get(mDataType);
      if (format == null)
      {
         format = DataNodeFormatFactory.getInstance().
               createDefaultDataNodeFormat(mDataType, true, mLanguage);
         format = format.clone();
         mOutputFormats.put(mDataType, format);
      }
      return format;
   }

   /**
    * Built with the same factory arguments as the input format but kept in a separate map, so the
    * edit format is a distinct instance from the input format for the same type.
    */
   private AbstractValueFormat getEditValueFormat()
   {
      AbstractValueFormat format = mEditFormats.get(mDataType);
      if (format == null)
      {
         format = DataNodeFormatFactory.getInstance().
               createDefaultDataNodeFormat(mDataType, false, mLanguage);
         format = format.clone();
         mEditFormats.put(mDataType, format);
      }
      return format;
   }

   /**
    * The toolkit is created only once and is disposed in close, so a dialog area that is rebuilt
    * reuses it.
    */
   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite composite = (Composite) super.createDialogArea(parent);
      if (mFormToolkit == null)
      {
         mFormToolkit = new FormToolkit(parent.getDisplay());
         mFormToolkit.setBorderStyle(SWT.BORDER);
      }


      mMainComposite = mFormToolkit.createComposite(composite, SWT.NONE);
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      // Fixed size hints give the dialog a stable size of 500 by 500 pixels, whatever the size of
      // the composite that is swapped in.
      layoutData.widthHint = 500;
      layoutData.heightHint = 500;
      mMainComposite.setLayoutData(layoutData);

      GridLayout layout = new GridLayout(1, false);
      SWTUtils.resetMarginsGridLayout(layout);
      mMainComposite.setLayout(layout);

      // The checkbox and combo exist only when the type may change; otherwise mCustomFormatButton
      // stays null, and computeResult always builds a full result.
      if (mShowDataType)
      {
         createDataTypeCombo(mMainComposite);
      }

      createValueFormatComposite(mMainComposite);
      mFormToolkit.adapt(composite);

      return composite;
   }

   /**
    * Builds the custom-format checkbox (initially ticked) and a read-only combo of all data types.
    * Both listeners close over parent, which is the main composite, so the value format composite
    * is rebuilt in that composite.
    */
   protected void createDataTypeCombo(final Composite parent)
   {
      mCustomFormatButton = mFormToolkit.createButton(parent,  Messages.getString("ValueFormatDialog.UseCustomFormat"), SWT.CHECK);
      mCustomFormatButton.setSelection(true);

      Composite groupComposite = mFormToolkit.createComposite(parent, SWT.NONE);
      GridData groupGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);

      groupComposite.setLayoutData(groupGridData);

      GridLayout layout = new GridLayout(1, false);
      groupComposite.setLayout(layout);
      SWTUtils.resetMarginsGridLayout(layout);

      mDataTypeGroup = new Group(groupComposite, SWT.NONE);
      mDataTypeGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
      mDataTypeGroup.setText(Messages.getString("ValueFormatDialog.DataType"));
      new GridData();

      mDataTypeGroup.setLayout(new GridLayout(1, false));
      mFormToolkit.adapt(mDataTypeGroup);


      mType = new Combo(mDataTypeGroup, SWT.READ_ONLY);
      mType.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

      // Items are listed in DataType.values() order, so a combo index equals the type's ordinal,
      // which both select and the listener rely on.
      DataType[] types = DataType.values();
      String[] items = new String[types.length];
      int index = 0;
      for (DataType type : types)
      {
         items[index] = Messages.getString("DataType." + type.name());
         index++;
      }

      mType.setItems(items);
      mType.select(mDataType != null ? mDataType.ordinal() : -1);
      mType.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            int selection = mType.getSelectionIndex();
            if (selection != -1)
            {
               // Setting mDataType before the rebuild makes the getters fill the new composite
               // from the cache entries for the newly chosen type.
               mDataType = types[selection];
               createValueFormatComposite(parent);
            }
         }
      });

      mCustomFormatButton.addSelectionListener(new SelectionAdapter()
      {
         // Holds the controls reported by the recursive disable, so that re-ticking enables
         // exactly those controls again.
         private List<Control> mDisabledControls;

         @Override
         public void widgetSelected(SelectionEvent e)
         {
            boolean selection = mCustomFormatButton.getSelection();
            if (!selection)
            {
               // Everything under the main composite is disabled except the checkbox itself, so
               // the user can still tick it again.
               mDisabledControls = SWTUtils.setEnabledRecursive(mMainComposite, false, new Control[] {mCustomFormatButton});
            }
            else if (mDisabledControls != null)
            {
               // Controls are re-enabled in reverse order of the list.
               for (int i = mDisabledControls.size() - 1; i >= 0; i--)
               {
                  Control control = mDisabledControls.get(i);
                  control.setEnabled(true);
               }
               return;
            }            
         }
      });

   }

   /**
    * Disposes any previous composite and lays out the parent before creating the replacement, so
    * the old one does not keep its space. Calling the format getters here also creates cache
    * entries for the current type.
    */
   protected void createValueFormatComposite(Composite parent)
   {
      if (mValueFormatComposite != null && !mValueFormatComposite.isDisposed())
      {
         mValueFormatComposite.dispose();
         parent.layout();
      }

      mValueFormatComposite = new ValueFormatPropertiesComposite(
            parent,
            SWT.NONE, mDataType, getInputValueFormat(), getOutputValueFormat(),
            getEditValueFormat(), mLanguage, mFormToolkit, mShowInputFormat, null, null,
            null, null, false, mValueFormatExtendedEditingSettings);
      GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
      mValueFormatComposite.setLayoutData(gridData);

      GridLayout layout = (GridLayout) mValueFormatComposite.getLayout();
      SWTUtils.resetMarginsGridLayout(layout);
      parent.layout();
   }

   @Override
   public boolean close()
   {
      // The toolkit is disposed only after the dialog has actually closed, because a vetoed close
      // still needs its widgets.
      boolean closed = super.close();
      if (closed && mFormToolkit != null)
      {
         mFormToolkit.dispose();
         mFormToolkit = null;
      }
      return closed;
   }

   /**
    * Returns null until computeResult has run, so a cancelled dialog yields null.
    */
   public Object getDialogResult()
   {
      return mResult;
   }
}
