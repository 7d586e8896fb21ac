/*
 * Binds a data node's value to a drop-down CCombo whose items are labels of validation values in a
 * given language. An editable combo pushes each text change into the value. A read-only combo maps
 * the selected index back to the validation value at the same position and pushes its language
 * value. In the other direction, a node value is matched to a validation value and shown by its
 * label. setValues rebuilds the items only when the labels change, and restores the shown value
 * afterwards.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.editor.controller.InputAreaContributionInstance;
import de.dorrevia.mtext.tonic.view.InlineFieldView;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class CComboboxAdapter extends SWTFieldAdapter<CCombo, String>
  {
    private Language mLanguage;
    private boolean mUseDescription;

    CComboboxAdapter(DataNode dataNode, Composite parent, ValidationValue[] values, boolean editable, Language language,
      boolean useDescription)
      {
        super(dataNode, createCombo(parent, values, editable, language, useDescription));
        setLanguage(language);
        if (editable)
          {
            // Each text change in an editable combo becomes the field value exactly as typed.
            getControl().addModifyListener(new ModifyListener()
              {
                @Override
                public void modifyText(ModifyEvent e)
                  {
                    CComboboxAdapter.this.setValue(CComboboxAdapter.this.getControl().getText());
                  }
              } );
          }
        else
          {
            getControl().addSelectionListener(new SelectionListener()
              {
                @Override
                public void widgetSelected(SelectionEvent e)
                  {
                    int selectionIndex = CComboboxAdapter.this.getControl().getSelectionIndex();
                    Object value = "";
                    // Candidates are fetched again for each selection and indexed by position, so
                    // they must be in the same order as the combo items built from them.
                    ValidationValue[] candidates =
                            InputAreaContributionInstance.findValidationValues(CComboboxAdapter.this.getDataNode());
                    if (selectionIndex > -1 && candidates != null)
                      {
                        // With no selection (-1) or no candidates, the value stays the empty
                        // string.
                        value = candidates[selectionIndex].getValue(CComboboxAdapter.this.getLanguage());
                      }
                    CComboboxAdapter.this.setValue(value);
                  }

                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                  {
                    widgetSelected(e);
                  }
              } );
          }
        mUseDescription = useDescription;
      }

    private static String getLabel(ValidationValue item, Language language, boolean useDescription)
      {
        Localizable description = useDescription ? item.getDescription() : null;
        // Example: with useDescription true and a description whose value in the language is
        // non-empty, that description is shown. An empty description, or useDescription false,
        // shows the item's value instead.
        return description != null && description.getValue(language).length() != 0
               ? valueOf(description.getValue(language)) : valueOf(item.getValue(language));
      }

    private static String valueOf(Object value)
      {
        // Null maps to the empty string, so labels never hold null.
        return value == null ? "" : value.toString();
      }

    protected ValidationValue toFieldValue(Object nodeValue)
      {
        ValidationValue[] values = InputAreaContributionInstance.findValidationValues(getDataNode());
        if (values != null)
          {
            for (ValidationValue value : values)
              {
                // Compares the language-specific value with the node value by equals; the first
                // match wins.
                if (value.getValue(getLanguage()).equals(nodeValue))
                  {
                    return value;
                  }
              }
          }
        // if not found return unknown value
        return new ValidationValue(nodeValue);
      }

    protected Object toNodeValue(ValidationValue fieldValue)
      {
        return fieldValue.getValue(getLanguage());
      }

    private static CCombo createCombo(Composite parent, ValidationValue[] values, boolean editable, Language language,
      boolean useDescription)
      {
        int style = SWT.DROP_DOWN;
        if (!editable)
          {
            // Read-only limits the user to the listed items, which the index-based selection
            // listener relies on.
            style |= SWT.READ_ONLY;
          }
        CCombo result = new CCombo(parent, style);
        String[] labels = resolveValues(values, language, useDescription);
        doSetValues(result, labels);
        return result;
      }

    @Override
    protected void applyValue(CCombo widget, String value)
      {
        // Selects only when the label's index differs from the current selection, so applying the
        // same value again does not reselect.
        int selectionIndex = widget.getSelectionIndex();
        int indexOf = widget.indexOf(value);
        if (indexOf != selectionIndex)
          {
            widget.select(widget.indexOf(value));
          }
      }

    @Override
    protected String toEditorValue(Object value)
      {
        ValidationValue fieldValue = toFieldValue(value);
        return getLabel(fieldValue, mLanguage, mUseDescription);
      }

    @Override
    protected void applyDescription(CCombo widget, String value)
      {
        // No description support available
      }

    String[] getValues()
      {
        CCombo combo = getControl();
        String[] result = new String[combo.getItemCount()];
        for (int i = 0, count = combo.getItemCount(); i < count; ++i)
          {
            // Reads back the labels currently in the combo, in order, for the comparison in
            // setValues.
            result[i] = combo.getItem(i);
          }
        return result;
      }

    void setValues(ValidationValue[] values, Language language)
      {
        CCombo combo = getControl();
        String[] labels = resolveValues(values, language, mUseDescription);
        // Arrays.equals compares both order and content, so reordered labels also trigger a
        // rebuild.
        if (!equalsValues(labels))
          {
            // The current value is turned into its label before the items are cleared, then
            // applied again after resetCurrentValue, because removing all items drops the previous
            // selection.
            String value = toEditorValue(getValue());
            doSetValues(combo, labels);
            resetCurrentValue();
            applyValue(value);
          }
      }

    private static String[] resolveValues(ValidationValue[] values, Language language, boolean useDescription)
      {
        String[] result = new String[values.length];
        for (int i = 0, count = values.length; i < count; ++i)
          {
            result[i] = getLabel(values[i], language, useDescription);
          }
        return result;
      }

    private boolean equalsValues(String[] values)
      {
        String[] comboValues = getValues();
        return Arrays.equals(comboValues, values);
      }

    private static void doSetValues(CCombo combo, String[] values)
      {
        combo.removeAll();
        for (String value : values)
          {
            combo.add(value);
          }
      }

    public boolean needRecreate(InlineFieldView view)
      {
        return false;
      }

    public Language getLanguage()
      {
        return mLanguage;
      }

    public void setLanguage(Language language)
      {
        mLanguage = language;
      }
  }
