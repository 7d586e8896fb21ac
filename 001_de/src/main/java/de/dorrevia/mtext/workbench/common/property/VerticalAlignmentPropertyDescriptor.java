/*
 * Combo property descriptor that maps vertical alignment to a combo index: index 0 is an empty
 * entry meaning no value, and indexes 1 to 3 stand for top, center and bottom.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;

public class VerticalAlignmentPropertyDescriptor extends AbstractComboPropertyDescriptor
        implements IPropertyValueConverter
{
    public VerticalAlignmentPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName, createValues());
    }

    private static String[] createValues()
    {
        ArrayList<String> result = new ArrayList<String>();
        result.add("");
        result.add(Messages.getString("VerticalAlignmentPropertyDescriptor.Top"));
        result.add(Messages.getString("VerticalAlignmentPropertyDescriptor.Center"));
        result.add(Messages.getString("VerticalAlignmentPropertyDescriptor.Bottom"));
        return result.toArray(new String[result.size()]);
    }

    @Override
    public Object editorToProperty(ISyntaxElement tagType, Object value)
    {
        // Any index other than 1 to 3, including 0 for the empty entry, yields null.
        int result = ((Integer) value).intValue();
        switch (result)
        {
        case 1:
            return VerticalAlignment.TOP;
        case 2:
            return VerticalAlignment.CENTER;
        case 3:
            return VerticalAlignment.BOTTOM;
        default:
            return null;
        }
    }

    @Override
    public Object propertyToEditor(ISyntaxElement tagType, Object value)
    {
        if (value != null)
        {
            // The index is ordinal + 1, which matches the combo only while TOP, CENTER and BOTTOM
            // have ordinals 0, 1 and 2; a null value selects the empty entry 0.
            Integer val = Integer.valueOf(((VerticalAlignment) value).ordinal()) + 1;
            return val;
        }
        return
                0;
    }
}
