/*
 * Presents a watermark layer as a combo whose index 0 is a blank entry for no layer and whose
 * indexes 1 to 3 are the three layer types, converting between that index and WatermarkLayerType
 * in both directions.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

public class WatermarkLayerTypePropertyDescriptor 
    extends AbstractComboPropertyDescriptor
    implements IPropertyValueConverter
{
    public WatermarkLayerTypePropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName, getLabels());
    }
    
    private static String[] getLabels() 
    {
        return new String[]
        {
                "",    //$NON-NLS-1$
                Messages.getString("WatermarkLayerTypePropertyDescriptor.BACKGROUND"), //$NON-NLS-1$
                Messages.getString("WatermarkLayerTypePropertyDescriptor.BEHIND_TEXT"), //$NON-NLS-1$
                Messages.getString("WatermarkLayerTypePropertyDescriptor.ABOVE_TEXT"), //$NON-NLS-1$
        };
    }

    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
    {
        if (value instanceof WatermarkLayerType) 
        {
            WatermarkLayerType wlt = (WatermarkLayerType)value;
            // Shifts past the blank entry, so a layer with ordinal 0 shows at index 1; anything
            // else, null included, shows the blank.
            return wlt.ordinal() + 1;
        }

        return 0;
    }
    
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
    {
        // Inverse of propertyToEditor; non-Integer values and indexes outside 0 to 3 also give
        // null.
        if (value instanceof Integer) 
        {
            int val = ((Integer)value).intValue();
            switch(val)
            {
            case 0: return null; 
            case 1: return WatermarkLayerType.BACKGROUND; 
            case 2: return WatermarkLayerType.BEHIND_TEXT; 
            case 3: return WatermarkLayerType.ABOVE_TEXT; 
            }
        }
        
        return null;
    }
    
}
