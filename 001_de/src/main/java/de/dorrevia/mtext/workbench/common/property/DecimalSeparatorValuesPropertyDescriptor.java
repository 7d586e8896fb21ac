package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.DecimalSeparatorValues;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DecimalSeparatorValuesPropertyDescriptor extends PropertyDescriptor
{

  public DecimalSeparatorValuesPropertyDescriptor(Object id, String displayName)
  {
    super(id, displayName);
  }

  public CellEditor createPropertyEditor(Composite parent)
  {
    return new DecimalSeparatorValuesCellEditor(parent);
  }

  private class DecimalSeparatorValuesCellEditor extends DeletableDialogCellEditor
  {

    public DecimalSeparatorValuesCellEditor(Composite parent)
    {
      super(parent);
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow)
    {
      DecimalSeparatorValuesCellEditorDialog dialog = new DecimalSeparatorValuesCellEditorDialog(cellEditorWindow.getShell());
      if (dialog.open() == Window.OK)
      {
        Object result = dialog.getResult();
        if (result != null)
        {
          setValue(result);
        }
      }
      return null;
    }

    private class DecimalSeparatorValuesCellEditorDialog extends Dialog
    {

      private DecimalSeparatorValues mData;
      private final String[] mDecimalSeparators = new String[] { ",", "." }; //$NON-NLS-1$//$NON-NLS-2$
      private final String[] mThousandsSeparators = new String[] { ".", ",", "'", "\u0000" }; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
      private int mDecimalSeparatorIndex = 0;
      private int mThousandsSeparatorIndex = 0;
      private int mSelectedDecimalSeparatorIndex;
      private int mSelectedThousandsSeparatorIndex;

      protected DecimalSeparatorValuesCellEditorDialog(Shell parentShell)
      {
        super(parentShell);

        Object data = getValue();
        if (data != null && data instanceof DecimalSeparatorValues)
        {
          mData = (DecimalSeparatorValues) data;
          mDecimalSeparatorIndex = (mData.getDecimalSeparator() == ',' ? 0 : 1);
          mSelectedDecimalSeparatorIndex = mDecimalSeparatorIndex;

          switch (mData.getThousandSeparator())
          {
            case '.':
              mThousandsSeparatorIndex = 0;
              break;
            case ',':
              mThousandsSeparatorIndex = 1;
              break;
            case '\'':
              mThousandsSeparatorIndex = 2;
              break;
            case '\u0000':
              mThousandsSeparatorIndex = 3;
          }
          mSelectedThousandsSeparatorIndex = mThousandsSeparatorIndex;
        }
      }

      @Override
      protected Control createDialogArea(Composite parent)
      {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout(2, false));

        Label labelDecimalSeparator = new Label(comp, SWT.NONE);
        labelDecimalSeparator.setText(Messages.getString("DecimalSeparatorValuesPropertyDescriptor.Decimal_separator_label")); //$NON-NLS-1$

        final Combo combo1 = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo1.setItems(mDecimalSeparators);
        combo1.select(mDecimalSeparatorIndex);
        combo1.addSelectionListener(new SelectionListener()
        {
          public void widgetSelected(SelectionEvent e)
          {
            mSelectedDecimalSeparatorIndex = combo1.getSelectionIndex();
          }

          public void widgetDefaultSelected(SelectionEvent e)
          {

          }
        });

        Label labelThousandsSeparator = new Label(comp, SWT.NONE);
        labelThousandsSeparator.setText(Messages.getString("DecimalSeparatorValuesPropertyDescriptor.Thousands_separator_label")); //$NON-NLS-1$

        final Combo combo2 = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo2.setItems(mThousandsSeparators);
        combo2.select(mThousandsSeparatorIndex);
        combo2.addSelectionListener(new SelectionListener()
        {
          public void widgetSelected(SelectionEvent e)
          {
            mSelectedThousandsSeparatorIndex = combo2.getSelectionIndex();
          }

          public void widgetDefaultSelected(SelectionEvent e)
          {

          }
        });

        return parent;
      }

      private DecimalSeparatorValues getResult()
      {
        if (mSelectedDecimalSeparatorIndex == mDecimalSeparatorIndex && mSelectedThousandsSeparatorIndex == mThousandsSeparatorIndex)
        {
          return null; // unchanged
        }
        return new DecimalSeparatorValues(mDecimalSeparators[mSelectedDecimalSeparatorIndex].charAt(0),
            mThousandsSeparators[mSelectedThousandsSeparatorIndex].charAt(0));
      }
    }
  }
}
