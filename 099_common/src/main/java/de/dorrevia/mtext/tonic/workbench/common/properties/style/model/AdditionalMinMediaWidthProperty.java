/*
 * Exposes a style variant's minimum media width, a PixelValue, as a property in the media-query
 * category. The cell editor comes from CellEditorFactories for PixelValue, and committed values go
 * to the variant's changeMinMediaWidthProperty.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class AdditionalMinMediaWidthProperty extends AdditionalCategorizedPropertyObject<IStyleVariantObject, PixelValue> {
    public AdditionalMinMediaWidthProperty(final IStyleVariantObject parent, final String name, final PixelValue value) {
        super(parent, name, value);
    }

    @Override
    protected CellEditor constructCellEditor(final Composite parent) {
        return CellEditorFactories.createCellEditor(PixelValue.class, parent, null);
    }

    @Override
    protected void applyValue(final PixelValue value, final List<Integer> sourceObjectPath) {
        // Here the parent is an IStyleVariantObject, not a style object, so the width is set on
        // the variant.
        getParent().changeMinMediaWidthProperty(value);
    }

    @Override
    public AdditionalCategory getCategory() {
        return AdditionalCategory.MEDIA_QUERY;
    }
}
