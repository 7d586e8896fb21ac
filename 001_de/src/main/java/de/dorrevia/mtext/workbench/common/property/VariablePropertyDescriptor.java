/*
 * Property descriptor for variable names that edits them in a VariableCellEditor and, at
 * construction, installs one validator that every editor it creates shares. The validator accepts
 * empty input, requires a leading asterisk, lets EditSet parse the name and rejects any characters
 * left over after the parsed name.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class VariablePropertyDescriptor extends PropertyDescriptor
{
    public VariablePropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
        setValidator(createValidator());
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor editor = new VariableCellEditor(parent);
        if (getValidator() != null)
        {
            editor.setValidator(getValidator());
        }
        return editor;
    }

    private ICellEditorValidator createValidator()
    {
        return new ICellEditorValidator()
        {
            @Override
            public String isValid(Object value)
            {
                // Null and empty text both pass, so a variable can be cleared.
                if (value == null)
                {
                    return null;
                }
                String text = value.toString();
                if (text.length() == 0)
                {
                    return null;
                }
                if (!text.startsWith("*"))
                {
                    return Messages.getString("VariablePropertyDescriptor.MissingAsterisk");
                }
                int pos;
                StringBuilder name = new StringBuilder();
                StringBuilder index = new StringBuilder();
                try
                {
                    // Parsing starts at 0; the returned position is where the parsed name ends, so
                    // anything from there on is extra text.
                    pos = EditSet.resolveVariableName(text, 0, name, index);
                }
                catch (InvalidVariableNameException e)
                {
                    return e.getLocalizedMessage();
                }
                if (pos < text.length())
                {
                    // Example: if parsing stops at 5 in a 7-character text, the character at index
                    // 5 and the position 5 go into the message.
                    return Messages.format(
                            "VariablePropertyDescriptor.InvalidCharacter", new String(
                                    new char[] { text.charAt(pos) }), pos);
                }
                return null;
            }
        };
    }
}
