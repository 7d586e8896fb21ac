/*
 * Offers a five-entry combo box for a paragraph break (blank, none, page break, forced page break,
 * column break) and converts between indexes and BreakType constants. The combo order differs from
 * the ident order, so the two converters use separate mappings that must be kept in step.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Property descriptor for selecting a paragraph break type value.
 *
 */
public class ParBreakTypePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    public ParBreakTypePropertyDescriptor(Object id, String displayName) {
        super(id, displayName, new String[]{
            "",
            Messages.getString("SectionBreakTypePropertyDescriptor.None"),
            Messages.getString("SectionBreakTypePropertyDescriptor.pageBreak"),
            Messages.getString("SectionBreakTypePropertyDescriptor.forcedPageBreak"),
            Messages.getString("SectionBreakTypePropertyDescriptor.columnBreak")
        });
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        // Unboxes directly, so a non-null Integer is required; index 0 and unknown indexes clear
        // the property.
        int result = (Integer) value;
        switch (result) {
        case 0:
            return null;
        case 1:
            return BreakType.NONE;
        case 2:
            return BreakType.PAGE_BREAK;
        case 3:
            return BreakType.PAGE_BREAK_FORCED;
        case 4:
            return BreakType.COLUMN_BREAK;
        default:
            return null;
        }
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value != null) {
            // Maps by getIdent(): ident 0 goes to index 1, 1 to 2, 2 to 4 and 8 to 3, mirroring
            // editorToProperty, where index 3 is the forced page break and index 4 the column
            // break; other idents show as blank.
            switch (((BreakType) value).getIdent()) {
                case 0:
                    return 1;
                case 1:
                    return 2;
                case 2:
                    return 4;
                case 8:
                    return 3;
                 default:
                     break;
            }
        }
        return 0;
    }

}
