/*
 * Splits a stored value such as "12 mm" into a number, shown in the inherited text field, and a
 * unit, shown in a read-only combo; subclasses supply the unit list and the default unit. On
 * display, setControlValue strips a trailing known unit and selects it in the combo. On edit,
 * changeValue joins the trimmed number, a space and the combo text. Picking another unit reads the
 * current value from the value provider and rewrites it with the new unit.
 */
package de.dorrevia.tools.xml.config.moms.mdo.nodeeditor;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class BasicUnitNodeEditor extends StringNodeEditor
{
    private Combo mComboUnits;

    /**
     * Units are added in getUnits order, so combo index i always matches units[i] as used by
     * selectUnit.
     */
    private void fillUnitsCombo()
    {
        disableFireChangeValue();
        try
        {
            for (String unit : getUnits())
            {
                mComboUnits.add(unit);
            }
            selectDefaultUnit();
        }
        finally
        {
            enableFireChangeValue();
        }
    }

    /**
     * The combo is created lazily, once per widget lifetime; the dispose listener clears the field
     * so a later call builds a fresh combo.
     */
    private Control getComboBoxControl(Composite parent, FormToolkit formToolkit)
    {
        if (mComboUnits == null)
        {
            mComboUnits = new Combo(parent, SWT.READ_ONLY);
            if (formToolkit != null)
            {
                formToolkit.adapt(mComboUnits);
            }
            mComboUnits.setFont(parent.getFont());
            mComboUnits.setVisibleItemCount(6);
            fillUnitsCombo();
            mComboUnits.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent event)
                {
                    mComboUnits = null;
                }
            });
            mComboUnits.addModifyListener(new ModifyListener()
            {
                // Example: stored "12 mm", user picks "cm"; the unit is stripped without touching
                // the selection, leaving "12", and changeValue stores "12 cm".
                public void modifyText(ModifyEvent e)
                {
                    String textValue = getValueOfValueProvider();
                    changeComboControlValue(textValue, true);
                }
            });
        }
        return mComboUnits;
    }

    /**
     * Only the last space-separated token is checked, case-insensitively; "12MM" stays one token,
     * does not match, and is returned unchanged while the default unit is selected.
     */
    private String extractUnit(String newValue, boolean selectUnit)
    {
        List<String> tmp = StringUtilities.tokenizeStrings(newValue, " "); //$NON-NLS-1$

        if (tmp.size() > 0)
        {
            String unitFromValue = tmp.get(tmp.size() - 1);
            String[] units = getUnits();

            for (int i = 0; i < units.length; i++)
            {
                String unit = units[i];

                if (unit.equalsIgnoreCase(unitFromValue))
                {
                    if (selectUnit)
                    {
                        selectUnit(i);
                    }

                    // "12 mm" has length 5, minus 2 for "mm", giving "12 "; callers trim the
                    // remaining space.
                    return newValue.substring(0, newValue.length() - unit.length());
                }
            }
        }
        selectDefaultUnit();
        return newValue;
    }

    private void selectDefaultUnit()
    {
        String defaultUnit = getDefaultUnit();
        String[] units = getUnits();

        for (int i = 0; i < units.length; i++)
        {
            String unit = units[i];

            // If the default unit is not in the list, nothing is selected and the combo keeps its
            // current state.
            if (unit.equalsIgnoreCase(defaultUnit))
            {
                selectUnit(i);
                return;
            }
        }
    }

    /**
     * Selection is wrapped in disable/enableFireChangeValue, and the finally block re-enables
     * firing even if select throws.
     */
    private void selectUnit(int i)
    {
        // Event auf Selektionsänderung löst keinen Wertewechsel aus.
        disableFireChangeValue();
        try
        {
            mComboUnits.select(i);
        }
        finally
        {
            enableFireChangeValue();
        }
    }

    protected void changeComboControlValue(String oldValue, boolean disableFireListener)
    {
        CommonPlugin.logTrace(getClass(),
                "Change combo control value: oldValue=" + oldValue + ", unitName=" + mComboUnits.getText()); //$NON-NLS-1$ //$NON-NLS-2$
        String stringValue = extractUnit(oldValue, false);
        if (stringValue != null)
        {
            stringValue = stringValue.trim();
        }
        changeValue(stringValue);
    }

    @Override
    protected boolean changeValue(String value)
    {
        // An empty or null number yields an empty string, not null, so the stored value is cleared
        // with no unit attached.
        StringBuffer newValue = new StringBuffer();

        if (!StringUtilities.isEmpty(value))
        {
            String unitName = mComboUnits.getText();
            CommonPlugin
                    .logTrace(getClass(), "Change value: value=" + value + ", unitName=" + unitName); //$NON-NLS-1$ //$NON-NLS-2$

            // An unselected combo falls back to the default unit, so "5" becomes "5 mm" in the
            // dimension editor.
            if (StringUtilities.isEmpty(unitName))
            {
                unitName = getDefaultUnit();
            }

            newValue.append(value.trim());
            newValue.append(' ');
            newValue.append(unitName);
        }
        else
        {
            CommonPlugin.logTrace(getClass(), "Change value: value=null"); //$NON-NLS-1$
        }
        return super.changeValue(newValue.toString());
    }

    @Override
    protected void setControlValue(String newValue, boolean disableFireListener)
    {
        CommonPlugin.logTrace(getClass(),
                "Set control value: newValue=" + newValue + ", unitName=" + mComboUnits.getText()); //$NON-NLS-1$ //$NON-NLS-2$
        String stringValue = extractUnit(newValue, true);
        if (stringValue != null)
        {
            stringValue = stringValue.trim();
        }
        super.setControlValue(stringValue, disableFireListener);
    }

    @Override
    protected int doFillIntoGrid(Composite parent, FormToolkit formToolkit, int numColumns)
    {
        // Two grid columns are kept back for the combo, which spans exactly those two.
        super.doFillIntoGrid(parent, formToolkit, numColumns - 2);

        Control control = getComboBoxControl(parent, formToolkit);

        GridData gdCombo = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        gdCombo.widthHint = 30;
        gdCombo.horizontalSpan = 2;
        control.setLayoutData(gdCombo);
        control.setFont(parent.getFont());
        return 0;
    }

    @Override
    protected void getControls(List<Control> controls)
    {
        super.getControls(controls);
        // This keeps the control list in line with getNumberOfControls, which counts one extra
        // control for the combo.
        controls.add(mComboUnits);
    }

    @Override
    protected void repaintControls()
    {
        super.repaintControls();
        // The combo takes the text field's foreground after the base repaint, so both show the
        // same state colour.
        mComboUnits.setForeground(getTextControl().getForeground());
    }

    public abstract String[] getUnits();

    public abstract String getDefaultUnit();

    @Override
    public int getNumberOfControls()
    {
        return super.getNumberOfControls() + 1;
    }
  
}
