/*
 * Combo property descriptor whose cell editor is an IconTextComboDialogCellEditor and which
 * translates between stored values and shown labels. The labels and values arrays are parallel, so
 * index i pairs mLabels[i] with mValues[i]. The cell editor and the label provider both go through
 * propertyToEditor and editorToProperty, so the model holds values while the user sees labels.
 * With no values array, both conversions pass the value through.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

class EditableComboDialogPropertyDescriptor extends EditableComboBoxPropertyDescriptor
  {
    private IconTextComboDialogCellEditor.IconTextComboDialogModelManager mModelManager;
    private final String[] mValues;

    public EditableComboDialogPropertyDescriptor(Object id, String displayName, String[] labels, String[] values,
        IconTextComboDialogCellEditor.IconTextComboDialogModelManager modelManager)
      {
        super(id, displayName, labels);
        mModelManager = modelManager;
        mValues = values;
      }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
      {
        // Returning no editor keeps a read-only property from being edited in place.
        if (isPropertyReadOnly())
          return null;

        return new IconTextComboDialogCellEditor(parent, mLabels, null, 0, mModelManager)
          {
            @Override
            protected void doSetValue(Object value)
              {
                super.doSetValue(propertyToEditor(value));
              }

            @Override
            protected Object doGetValue()
              {
                return editorToProperty(super.doGetValue());
              }
          };
      }

    public Object editorToProperty(Object value)
      {
        if (mValues != null && value != null)
          {
            // A number is a selection index: with labels {"Yes","No"} and values {"y","n"}, index
            // 1 becomes "n". Text is matched against the labels, so "Yes" becomes "y", and text
            // matching no label is kept as typed.
            if (value instanceof Number)
              {
                return mValues[((Number) value).intValue()];
              }
            else
              {
                for (int i = 0; i < mLabels.length; i++)
                  {
                    if (mLabels[i].equals(value))
                      return mValues[i];
                  }
                return value;
              }
          }
        return value;
      }

    public Object propertyToEditor(Object value)
      {
        if (mValues == null)
          return value;

        // Reverse lookup: the first equal value yields its label, so "n" shows as "No". Unknown
        // values are shown unchanged.
        for (int i = 0; i < mValues.length; i++)
          {
            if (mValues[i].equals(value))
              return mLabels[i];
          }
        return value;
      }

    @Override
    public ILabelProvider getLabelProvider()
      {
        ILabelProvider provider;
        // A label provider that was set explicitly wins; otherwise labels are derived from values
        // through propertyToEditor.
        if (!isLabelProviderSet() && mValues != null)
          {
            provider = new LabelProvider()
              {
                @Override
                public String getText(Object element)
                  {
                    return super.getText(propertyToEditor(element));
                  }
              };
          }
        else
          provider = super.getLabelProvider();
        return provider;
      }
  }
