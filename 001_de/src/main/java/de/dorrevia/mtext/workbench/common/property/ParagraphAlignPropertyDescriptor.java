/*
 * Shows paragraph alignment as a combo box with blank, left, justify, center and right entries,
 * and converts between those indexes and ParagraphAlign values.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ParagraphAlignPropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyDescriptor, IPropertyValueConverter {

    public ParagraphAlignPropertyDescriptor(Object id, String displayName) {
        super(id, displayName, new String[]{
            "",
            Messages.getString("ParagraphAlignPropertyDescriptor.ALIGN_LEFT"),
            Messages.getString("ParagraphAlignPropertyDescriptor.ALIGN_JUSTIFY"),
            Messages.getString("ParagraphAlignPropertyDescriptor.ALIGN_CENTER"),
            Messages.getString("ParagraphAlignPropertyDescriptor.ALIGN_RIGHT")});
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value == null) {
            return 0;
        }

        ParagraphAlign align = (ParagraphAlign) value;
        // map the model alignment value to the combo box index
        switch (align.value()) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            // Values 3 and 4 swap places in the combo, so value() 3 shows at index 4, which
            // editorToProperty reads back as ALIGN_RIGHT, and value() 4 shows at index 3, read
            // back as ALIGN_CENTER.
            return 4;
        case 4:
            return 3;
        default:
            // An alignment value outside 1 to 4 returns null rather than the blank index 0.
            return null;
        }

    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        // A null value fails when the switch unboxes it; index 0 and unknown indexes clear the
        // property.
        Integer index = (Integer) value;
        switch (index) {
        case 0:
            return null;
        case 1:
            return ParagraphAlign.ALIGN_LEFT;
        case 2:
            return ParagraphAlign.ALIGN_JUSTIFY;
        case 3:
            return ParagraphAlign.ALIGN_CENTER;
        case 4:
            return ParagraphAlign.ALIGN_RIGHT;
        default:
            return null;
        }
    }

}
