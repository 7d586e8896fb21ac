/*
 * Lets a combo-box property edit an AlignmentOption by translating between the enum and a combo
 * index. The constructor fixes the item order: an empty entry at index 0, then left, center and
 * right. propertyToEditor and editorToProperty must use that same order so that each index selects
 * the label naming its option.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.AlignmentOption;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Provides a {@code PropertyDescriptor} implementation for values of the enumeration {@code AlignmentOption}.
 * 
 */
public class AlignmentPropertyDescriptor extends AbstractComboPropertyDescriptor implements
        IPropertyDescriptor, IPropertyValueConverter {
    /**
     * Creates the property descriptor for the alignment properties.
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property name
     */
    public AlignmentPropertyDescriptor(final Object id, final String displayName) {
        // Index 0 is the empty entry that stands for no alignment; moving any label here shifts
        // the indexes both converters rely on.
        super(id, displayName, new String[] { "", //$NON-NLS-1$ 
                Messages.getString("AlignmentPropertyDescriptor.ALIGN_LEFT"), //$NON-NLS-1$
                Messages.getString("AlignmentPropertyDescriptor.ALIGN_CENTER"),
//$NON-NLS-1$
                Messages.getString("AlignmentPropertyDescriptor.ALIGN_RIGHT") }); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object propertyToEditor(final ISyntaxElement syntaxElement, final Object value) {
        if (value == null) {
            // A missing value selects the empty entry at index 0.
            return 0;
        }

        final AlignmentOption alignmentOption = (AlignmentOption) value;

        switch (alignmentOption) {
            case ALIGN_LEFT:
                return 1;
            case ALIGN_CENTER:
                return 2;
            case ALIGN_RIGHT:
                return 3;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object editorToProperty(final ISyntaxElement syntaxElement, final Object value) {
        final Integer index = (Integer) value;

        switch (index) {
            case 1:
                return AlignmentOption.ALIGN_LEFT;
            case 2:
                return AlignmentOption.ALIGN_CENTER;
            case 3:
                return AlignmentOption.ALIGN_RIGHT;
        }

        // Index 0, the empty entry, and any index outside 1 to 3 come back as null, so choosing
        // the blank item clears the property.
        return null;
    }
}
