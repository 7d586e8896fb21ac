/*
 * Leaf property that shows raw bytes decoded with a given charset, with no id and no child
 * properties. It supplies its own descriptor, whose cell editor receives the same bytes and
 * charset; name and value are computed here instead of through the formatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.property;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors.DecodableMetadataValueEditor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.descriptors.XDomPropertyDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DecodableDataProperty extends LeafProperty {
	/**
	 * As an inner class, the descriptor reads mCharset and mData of the enclosing property each
	 * time an editor is created.
	 */
	class NoOperationDataPropertyDescriptor extends XDomPropertyDescriptor {
		public NoOperationDataPropertyDescriptor(Property property, String category) {
			super(property, property.getPropertyName(), null, category);
		}

		@Override
		public CellEditor createPropertyEditor(Composite parent) {
			return new DecodableMetadataValueEditor(parent, mCharset, mData);
		}
	}

	private final byte[] mData;
	private Charset mCharset;

	public DecodableDataProperty(byte[] data, Charset charset) {
		super(null, new ObjectFormatter(null));
		mData = data;
		mCharset = charset;
	}

	@Override
	public boolean hasCustomPropertyDescriptor() {
		return true;
	}

	@Override
	public PropertyDescriptor getCustomPropertyDescriptor(String category) {
		return new NoOperationDataPropertyDescriptor(this, category);
	}

	@Override
	public List<? extends Property> getProperties() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public boolean hasProperties() {
		return false;
	}

	@Override
	public void createProperties() {

	}

	@Override
	public boolean addPropertiesToParent() {
		return false;
	}

	@Override
	public String getPropertyName() {
		// Joins the localized "value" label with the charset name, e.g. "… (UTF-8)", so mCharset
		// must not be null.
		return String.format("%s (%s)", Messages.getXDomCustomString("value"), mCharset.toString());
	}

	@Override
	public String getPropertyValue() {
		// The String charset constructor decodes the whole array and replaces malformed bytes
		// instead of throwing.
		return new String(mData, mCharset);
	}
}
