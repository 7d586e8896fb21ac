/*
 * Converts between ApplyChangesOption values and combo-box indexes for a property editor whose
 * items are an empty entry followed by on save, manual and automatic. propertyToEditor maps a null
 * value to index 0 and each option to its position in the label array, and editorToProperty
 * reverses that mapping, so both must follow the constructor's label order.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Provides a {@code PropertyDescriptor} implementation for values of the enumeration
 * {@code ApplyChangesOption}.
 * 
 */
public class ApplyChangesPropertyDescriptor extends AbstractComboPropertyDescriptor implements
        IPropertyDescriptor, IPropertyValueConverter {
    /**
     * Creates the property descriptor for the refresh component properties.
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property name
     */
    public ApplyChangesPropertyDescriptor(final Object id, final String displayName) {
        // The empty string at index 0 lets the user leave the option unset; for example MANUAL is
        // the third label, index 2.
        super(id, displayName, new String[] {
                "", Messages.getString("ApplyChangesPropertyDescriptor.apply_changes_on_save"),
                Messages.getString("ApplyChangesPropertyDescriptor.apply_changes_manual"),
                Messages.getString("ApplyChangesPropertyDescriptor.apply_changes_auto") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object propertyToEditor(final ISyntaxElement syntaxElement, final Object value) {
        if (value == null) {
            return 0;
        }

        final ApplyChangesOption applyChangesOption = (ApplyChangesOption) value;

        switch (applyChangesOption) {
            case ON_SAVE:
                return 1;
            case MANUAL:
                return 2;
            case AUTO:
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
            case 0:
                // Choosing the blank item yields null, the same value propertyToEditor turns into
                // index 0, so an unset option survives a round trip.
                return null;
            case 1:
                return ApplyChangesOption.ON_SAVE;
            case 2:
                return ApplyChangesOption.MANUAL;
            case 3:
                return ApplyChangesOption.AUTO;
        }

        // Indexes outside 0 to 3 also give null.
        return null;
    }
}
