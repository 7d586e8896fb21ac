package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Text cell editor whose validation is done on a value derived from the edited value.
 */
public abstract class ValueTextCellEditor extends TextCellEditor
{

    public ValueTextCellEditor()
    {
        super();
    }

    public ValueTextCellEditor(Composite parent,
            int style)
    {
        super(parent, style);
    }

    public ValueTextCellEditor(Composite parent)
    {
        super(parent);
    }

    /**
     * The validator sees the value derived by getValidationValue, not the raw text.
     */
    @Override
    protected boolean isCorrect(Object value)
    {
        Object validationValue = getValidationValue(value);
        return super.isCorrect(validationValue);
    }

    protected abstract Object getValidationValue(Object value);
}
