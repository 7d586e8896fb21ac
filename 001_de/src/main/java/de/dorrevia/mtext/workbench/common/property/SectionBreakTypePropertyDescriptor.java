/*
 * Converts between the break-type combo index and BreakType values in both directions. Index 0 is
 * an empty entry that stands for no value (null), and indices 1 to 3 map to NONE, PAGE_BREAK and
 * PAGE_BREAK_FORCED.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Combobox for the break type of a section.
 */
public class SectionBreakTypePropertyDescriptor extends AbstractComboPropertyDescriptor
        implements IPropertyValueConverter {

    /**
     * Constructor.
     * 
     * @param id
     *            the property descriptor id
     * @param displayName
     *            the property display name
     */
    public SectionBreakTypePropertyDescriptor(Object id, String displayName) {
        // The order of these entries must match the index cases in both converter methods below.
        super(id, displayName, new String[] { "", Messages.getString("SectionBreakTypePropertyDescriptor.None"),//$NON-NLS-1$
                Messages.getString("SectionBreakTypePropertyDescriptor.pageBreak"), //$NON-NLS-1$
                Messages.getString("SectionBreakTypePropertyDescriptor.forcedPageBreak") });//$NON-NLS-1$
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        // Any index outside 1 to 3, such as -1 or 4, falls through the default label to case 0 and
        // yields null.
        int result = ((Integer) value).intValue();
        switch (result) {
        default:
        case 0:
            return null;
        case 1:
            return BreakType.NONE;
        case 2:
            return BreakType.PAGE_BREAK;
        case 3:
            return BreakType.PAGE_BREAK_FORCED;
        }
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value != null) {
            // idents of none, page break and forced page break
            switch (((BreakType) value).getIdent()) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 8:
                return 3;
            }
        }
        return 0;
    }

}
