package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

/**
 * A simple {@code PropertyDescriptor}, which uses a list of labels for a combo box to select a property value.
 * 
 */
public class AdvancedComboBoxPropertyDescriptor extends ComboBoxPropertyDescriptor {
    private AdvancedComboBoxLabelsProvider mLabelsProvider;

    /**
     * Creates a property descriptor, which uses an provider for a list of properties.
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property name
     * @param labelsProvider
     *            the list of labels for the combo box items
     */
    public AdvancedComboBoxPropertyDescriptor(final Object id, final String displayName,
            final AdvancedComboBoxLabelsProvider labelsProvider) {
        // The superclass only gets the labels known at construction time.
        super(id, displayName, labelsProvider.getLabels());

        mLabelsProvider = labelsProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CellEditor createPropertyEditor(final Composite parent) {
        // The labels are fetched again for every new editor, so later changes from the provider
        // show up in the list. SWT.NONE lets the user type text that is not in the list.
        final CellEditor editor = new ComboBoxCellEditor(parent, mLabelsProvider.getLabels(), SWT.NONE);

        if (getValidator() != null) {
            editor.setValidator(getValidator());
        }

        return editor;
    }
}
