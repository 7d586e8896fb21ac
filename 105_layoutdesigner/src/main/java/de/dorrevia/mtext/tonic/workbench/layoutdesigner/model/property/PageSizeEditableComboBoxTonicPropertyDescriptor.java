/*
 * Describes a page-size property shown as an editable combo of size names, with labels that follow
 * the page orientation. The values come from a ValueProvider, which is either supplied or wraps a
 * fixed array, and the provider is queried each time an editor is created. The orientation is
 * fixed at construction, with null treated as false, and is passed to both the editor and the
 * label provider.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.workbench.common.properties.PageSizeEditableComboboxCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.PageSizeLabelProvider;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class PageSizeEditableComboBoxTonicPropertyDescriptor extends PropertyDescriptor {

    /**
     * Supplies the combo entries when an editor is created, so a subclass can compute them at that
     * point rather than at construction.
     */
    public abstract static class ValueProvider {
        public abstract String[] values();
    }

    private final ValueProvider mValues;
    private String[] mValuesArray;

    protected boolean mValueValid = true;
    private Boolean mPageLandscape;

    public PageSizeEditableComboBoxTonicPropertyDescriptor(Object id, String displayName, ValueProvider values, Boolean landscape) {
        super(id, displayName);

        mValues = values;

        // A missing LANDSCAPE value counts as portrait.
        if (landscape == null)
            landscape = Boolean.valueOf(false);

        mPageLandscape = landscape;

    }

    public PageSizeEditableComboBoxTonicPropertyDescriptor(Object id, String displayName, String[] values, Boolean landscape) {
        super(id, displayName);
        mValuesArray = values;
        mValues = new ValueProvider() {

            @Override
            public String[] values() {
                return mValuesArray;
            }
        };

        if (landscape == null)
            landscape = Boolean.valueOf(false);

        mPageLandscape = landscape;

    }

    public CellEditor createPropertyEditor(Composite parent) {
        // SWT.NONE leaves the combo editable, so sizes outside the list can be typed.
        return new PageSizeEditableComboboxCellEditor(parent, mValues.values(), SWT.NONE, mPageLandscape);
    }

    public ILabelProvider getLabelProvider() {
        // A new label provider is built on every call, using the orientation captured at
        // construction rather than the model's current value.
        return new PageSizeLabelProvider(mPageLandscape);
    }
}
