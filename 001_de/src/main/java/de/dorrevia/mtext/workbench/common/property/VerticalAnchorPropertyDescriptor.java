/*
 * Combo property descriptor for a vertical anchor whose choices are exactly the supported values
 * given to the constructor, in that order. Labels come from message keys built from each value's
 * name, with a deprecated marker for values in the deprecated set, and combo indexes map back to
 * values through the stored list.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Set;

public class VerticalAnchorPropertyDescriptor extends AbstractComboPropertyDescriptor
        implements IPropertyValueConverter
{
    /**
     * Kept in the same order as the labels, so combo index i stands for supportedValues[i].
     */
    private final ArrayList<Anchor.Vertical> mSupportedValues = new ArrayList<Anchor.Vertical>();

    /**
     * A null entry gets an empty label; otherwise the key is the prefix plus name(), e.g. a
     * constant named NAME that is in the deprecated set reads
     * VerticalAnchorPropertyDescriptor.NAME_DEPRECATED.
     */
    private static String formatVerticalAnchorType(Anchor.Vertical type,
            boolean deprecated)
    {
        if (type == null)
        {
            return "";
        }
        StringBuilder key = new StringBuilder();
        key.append("VerticalAnchorPropertyDescriptor.");
        key.append(type.name());
        if (deprecated)
        {
            key.append("_DEPRECATED");
        }
        return Messages.getString(key.toString());
    }

    public VerticalAnchorPropertyDescriptor(Object id, String displayName,
            Anchor.Vertical[] supportedValues, Set<Anchor.Vertical> deprecatedValues)
    {
        super(id, displayName, createLabels(supportedValues, deprecatedValues));
        for (Anchor.Vertical vertical : supportedValues)
        {
            mSupportedValues.add(vertical);
        }
    }

    private static String[] createLabels(Anchor.Vertical[] supportedValues,
            Set<Anchor.Vertical> deprecatedValues)
    {
        String[] result = new String[supportedValues.length];
        for (int i = 0; i < supportedValues.length; i++)
        {
            Anchor.Vertical type = supportedValues[i];
            // A null deprecated set marks nothing as deprecated.
            result[i] = formatVerticalAnchorType(type, deprecatedValues != null
                    && deprecatedValues.contains(type));
        }
        return result;
    }

    @Override
    public Object editorToProperty(ISyntaxElement tagType, Object value)
    {
        if (value instanceof Integer)
        {
            int val = ((Integer) value).intValue();
            return mSupportedValues.get(val);
        }
        return null;
    }

    @Override
    public Object propertyToEditor(ISyntaxElement tagType, Object value)
    {
        if (value instanceof Anchor.Vertical)
        {
            // indexOf finds the combo position; values that are not anchors, null included, select
            // index 0.
            return Integer.valueOf(mSupportedValues.indexOf((Anchor.Vertical) value));
        }
        return 0;
    }
}
