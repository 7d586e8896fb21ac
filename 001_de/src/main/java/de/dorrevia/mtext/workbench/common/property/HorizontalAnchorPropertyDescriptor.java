/*
 * Edits a horizontal anchor property through a three-entry combo: an empty entry for no value,
 * then ABSOLUTE and RELATIVE. The two converter methods map indices 0 to 2 and these values back
 * and forth.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Anchor.Horizontal;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

public class HorizontalAnchorPropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter
{
	/**
	 * The position in this array is the editor value, and the order must match both switches
	 * below.
	 */
	static final String[] LABELS = 
	{
        "", //$NON-NLS-1$
        formatVerticalAnchorType(Horizontal.ABSOLUTE),
        formatVerticalAnchorType(Horizontal.RELATIVE),
	};
	
    private static String formatVerticalAnchorType(Horizontal type)
    {
       	// Looks up the label by the enum constant's name; for RELATIVE the key is
       	// HorizontalAnchorPropertyDescriptor.RELATIVE.
       	return Messages.getString("HorizontalAnchorPropertyDescriptor." + type.name()); //$NON-NLS-1$
    }	
	
    public HorizontalAnchorPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName, LABELS);
    }

	/**
	 * Non-Integer input and indices outside 0 to 2 fall through to null, the same result as the
	 * empty entry.
	 */
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
	{
        if (value instanceof Integer) {
            int val = ((Integer)value).intValue();
            switch (val) {
            	case 0: return null;
            	case 1: return Horizontal.ABSOLUTE;
            	case 2: return Horizontal.RELATIVE;
            }
        } 

        return null;
	}

	/**
	 * Null and anything that is not a Horizontal select the empty entry at index 0.
	 */
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
	{
        if (value instanceof Horizontal) {
            Horizontal type = (Horizontal)value;
            switch (type) {
            	case ABSOLUTE: return 1;
            	case RELATIVE: return 2;
            }
        } 

        return 0;
	}
}
