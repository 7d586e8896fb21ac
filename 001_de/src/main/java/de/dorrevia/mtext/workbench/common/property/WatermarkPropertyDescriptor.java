/*
 * Describes a watermark property whose cell editor is a WatermarkCellEditor for the given project,
 * and converts between stored Watermark objects and editor values, where the none model appears as
 * its localized label.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class WatermarkPropertyDescriptor extends PropertyDescriptor
    implements IPropertyValueConverter
{
    private final IProject mProject;
    static final String NONE_VALUE_LABEL = Messages.getString("WatermarkDialog.NoneValueLabel"); 
    
    public WatermarkPropertyDescriptor(Object id, String displayName, IProject project)
    {
        super(id, displayName);
        mProject = project;
    }
    
    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor editor = new WatermarkCellEditor(parent, mProject);
        // A validator set on the descriptor is handed to each new editor.
        if (getValidator() != null) {
            editor.setValidator(getValidator());
        }
        return editor;
    }
    
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
    {
        // A string from the editor is either the none label, which becomes a none watermark at 0,
        // 0 with no layer, or anything else, which gives null; non-strings pass through.
        if (value instanceof String)
        {
            if (NONE_VALUE_LABEL.equals(value)) 
                return new Watermark("none", 0, 0, null);
            return null;
        }
        else
       		return value;
    }

    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
    {
        if (value instanceof Watermark)
        {
            String modelName = ((Watermark)value).getModelName();
            return "none".equals(modelName) ? NONE_VALUE_LABEL : value;
        }
        else
           	return null;
    }
}
