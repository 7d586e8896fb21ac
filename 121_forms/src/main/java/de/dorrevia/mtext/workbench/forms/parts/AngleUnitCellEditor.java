package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.AngleUnit;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;

import java.text.ParseException;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * CellEditor for angle values.
 */
public class AngleUnitCellEditor extends TextCellEditor
{

            
    /**
     * Constructs a new cell editor with no control.
     *
     */
    public AngleUnitCellEditor()
    {
        super();
    }
    /**
     * Constructs a new cell editor given its parent control. The cell editor's control is created and its default style bits are set.
     * This method calls createControl(Composite) to create the control. After creating the control, the listener set by setListener(ICellEditorListener) is notified.
     */
    public AngleUnitCellEditor(Composite parent)
    {
        super(parent);
    }
    /**
     * Constructs a new cell editor given its parent control and a style bits. The cell editor's control is created. This method calls
     * createControl(Composite) to create the control. After creating the control, the listener set by setListener(ICellEditorListener)
     * is notified.
     */
    public AngleUnitCellEditor(Composite parent, int style)
    {
        super(parent, style);
    }
    
    
    
    /**
     * Returns the contents of the text field parsed as an
     * <code>AngleUnit</code> in degrees, or null if it cannot be parsed.
     */
    protected Object doGetValue()
    {
        // Returns null when the text does not parse; the error is logged, not rethrown.
        AngleUnit unitValue = null;

        try
        {
            // AngleUnit.DEGREE is passed as the unit for parsing the text.
            unitValue = AngleUnit.parse(text.getText(), AngleUnit.DEGREE);
        }
        catch (ParseException e)
        {
            FormsEditorPlugin.logError(AngleUnitCellEditor.class, "Unable to parse AngleUnit.", e);
        }

        return unitValue;
    }


    protected void doSetValue(Object value)
    {
        String asString;    
    
        if (value instanceof AngleUnit)
        {
            // Shown as whole degrees with the fraction truncated: 45.7 shows as "45", so editing
            // and committing drops the fraction.
            asString = String.valueOf((int)((AngleUnit)value).getValue(AngleUnit.DEGREE));
        }
        else
        {
            // Any other value is shown via toString and must not be null.
            asString = value.toString();
        }
    
        super.doSetValue(asString);
    }
    
}
