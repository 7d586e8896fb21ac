/*
 * Leaf property whose value comes from a ByteArrayFormatter, and whose custom descriptor opens a
 * hex dump viewer over that formatter's bytes.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.property;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.preferences.AFPViewerPreferences;
import de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors.HexDumpViewer;
import de.dorrevia.mtext.workbench.afpviewer.xdom.descriptors.XDomPropertyDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;

import java.nio.charset.Charset;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class HexDumpLeafProperty extends LeafProperty {
	private byte[] mData;

	class ValuePreviewDescriptor extends XDomPropertyDescriptor {
		protected ValuePreviewDescriptor(Property property, String category) {
			super(property, property.getPropertyName(), null, category);
		}

		@Override
		public CellEditor createPropertyEditor(Composite parent) {
			AFPViewerPreferences preferences = AFPViewerPlugin.getPreferences();
			// The outline charset is read from the preferences for every new editor, so a changed
			// preference applies next time; an unknown charset name makes Charset.forName throw.
			Charset outlineCharset = Charset.forName(preferences.getOutlineCharset());
			HexDumpViewer hexDumpViewer = new HexDumpViewer(parent, outlineCharset, mData);
			// getId is cast back to Property because this descriptor was created with the property
			// as its id; the viewer starts with the formatted value.
			hexDumpViewer.setValue(((Property)getId()).getPropertyValue());
			return hexDumpViewer;
		}
	}

	public HexDumpLeafProperty(String id, ByteArrayFormatter valueFormatter) {
		super(id, valueFormatter);
		// The bytes are taken once, when the property is built.
		mData = valueFormatter.getByteArray();
	}

	@Override
	public boolean hasCustomPropertyDescriptor() {
		return true;
	}

	@Override
	public IPropertyDescriptor getCustomPropertyDescriptor(String category) {
		return new ValuePreviewDescriptor(this, category);
	}
}
