/*
 * Holds a list of renderer metadata keys for the style property tree, edited through
 * RendererMetadataKeysPropertyEditor. The entry cannot be deleted. Its text is a fixed localized
 * label when the list has at least one key, and empty for a null or empty list.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.RendererMetadataKeysPropertyEditor;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class RendererMetadataKeysValueObject extends PropertyValueObject<List<Key>> {

	public RendererMetadataKeysValueObject(PropertyValueObjectParent parent, List<Key> value, String name) {
		super(parent, value, name);
	}

	@Override
	public CellEditor constructCellEditor(Composite parent) {
		CellEditor result = new RendererMetadataKeysPropertyEditor(parent);
		return result;
	}

	@Override
	public boolean canDelete() { return false; }

	@Override
	public String getValueString() {
		if (getValue() != null && getValue().size() > 0) {
			return Messages.getString("RendererMetadataKeysDescriptorFactory.PropertyLabel");
		}
		return "";
	}

}
