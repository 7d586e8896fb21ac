/*
 * Shows an AnchorSide property as a read-only combo box in the property sheet and converts between
 * enum constants and combo indices. The label array is indexed by AnchorSide ordinal, so it needs
 * one entry per constant in declaration order. The label provider uses that ordinal to pick the
 * text. The cell editor turns the selected index into a constant when read, and a constant back
 * into an index when written.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class AnchorComboBoxPropertyDescriptor extends ComboBoxPropertyDescriptor {

    private final String[] mLabels;

    public AnchorComboBoxPropertyDescriptor(Property prop, String displayName, String[] labels) {
        super(prop, displayName, labels);
        mLabels = labels;
        setLabelProvider(new LabelProvider() {

            @Override
            public String getText(Object element) {
                if (element instanceof AnchorSide) {
                    // The ordinal indexes the labels directly, so an array shorter than
                    // AnchorSide.values() throws ArrayIndexOutOfBoundsException here.
                    return mLabels[((AnchorSide) element).ordinal()];
                }
                return super.getText(element);
            }
        });
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {

        class MyComboBoxCellEditor extends ComboBoxCellEditor {

            public MyComboBoxCellEditor(Composite parent, String[] items, int style) {
                super(parent, items, style);
            }

            @Override
            protected Object doGetValue() {
                Object value = super.doGetValue();

                // The base editor yields the selected index as an Integer; index 2, for example,
                // becomes AnchorSide.values()[2].
                AnchorSide anchorValue = AnchorSide.values()[((Integer) value).intValue()];

                return anchorValue;
            }

            @Override
            protected void doSetValue(Object value) {
                // This is a linear search for the index of the given constant, compared with
                // equals.
                for (int i = 0; i < AnchorSide.values().length; i++) {
                    if (AnchorSide.values()[i].equals(value)) {
                        super.doSetValue(i);
                        return;
                    }
                }

                // A value that matches no constant, including null, selects index 0, the first
                // constant.
                super.doSetValue(0);
            }

        }

        // SWT.READ_ONLY limits the user to the listed labels, which keeps every index inside
        // AnchorSide.values().
        CellEditor editor = new MyComboBoxCellEditor(parent, mLabels, SWT.READ_ONLY);
        if (getValidator() != null) {
            editor.setValidator(getValidator());
        }

        return editor;
    }

}
