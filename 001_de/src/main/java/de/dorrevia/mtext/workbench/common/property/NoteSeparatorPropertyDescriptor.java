/*
 * Attaches the dialog-based separator cell editor to a property sheet entry and converts values
 * between the model and that editor. Values pass to the editor unchanged, and on the way back a
 * separator with no settings becomes null.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.NoteSeparator;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for the note separator note property.
 *
 */
public class NoteSeparatorPropertyDescriptor  extends PropertyDescriptor implements IPropertyValueConverter {

    public NoteSeparatorPropertyDescriptor(Object id, String displayName) {
        super(id, displayName);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        NoteSeparatorPropertyCellEditor result =
            new NoteSeparatorPropertyCellEditor(parent);
        return result;
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        return value;
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        if (value instanceof NoteSeparator noteSep) {
           // A separator whose color, line width, style and width are all null carries no setting,
           // so null is stored instead of an empty object; any other value, including
           // non-separator objects, passes through as is.
           if (noteSep.getColor() == null && noteSep.getLineWidth() == null && noteSep.getStyle() == null && noteSep.getWidth() == null) {
               value = null;
           }
        }
        return value;
    }

}
