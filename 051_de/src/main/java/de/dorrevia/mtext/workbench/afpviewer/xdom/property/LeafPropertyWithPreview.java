/*
 * Leaf property that shows its raw id as name and supplies a descriptor whose cell editor is a
 * MetadataValueEditor filled with the formatted value.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.property;

import de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors.MetadataValueEditor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.descriptors.XDomPropertyDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class LeafPropertyWithPreview extends LeafProperty {
	class ValuePreviewDescriptor extends XDomPropertyDescriptor {
		protected ValuePreviewDescriptor(Property property, String category) {
			super(property, property.getPropertyName(), null, category);
		}

		@Override
		public CellEditor createPropertyEditor(Composite parent) {
			MetadataValueEditor metadataValueEditor = new MetadataValueEditor(parent);
			// The descriptor's id is the property given to its constructor, so the cast holds and
			// the editor shows that property's current value.
			metadataValueEditor.setValue(((Property) getId()).getPropertyValue());
			return metadataValueEditor;
		}
	}

	public LeafPropertyWithPreview(String id, ValueFormatter valueFormatter) {
		super(id, valueFormatter);
	}

	public LeafPropertyWithPreview(String id, String value) {
		super(id, value);
	}

	@Override
	public boolean hasCustomPropertyDescriptor() {
		return true;
	}

	@Override
	public IPropertyDescriptor getCustomPropertyDescriptor(String category) {
		return new ValuePreviewDescriptor(this, category);
	}

	@Override
	public String getPropertyName() {
		// Raw id with no Messages lookup, as in LeafPropertyUntouched.
		return mID;
	}
}
