/*
 * Exposes a for-each marker's scope to the Eclipse property sheet as a single editable property.
 * Descriptors come from a shared descriptor table. Reads turn the scope enum into its ordinal.
 * Writes turn the ordinal back into a scope and build a new marker that replaces the held one,
 * rather than changing it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScope;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartExpressionsObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class ForEachMarkerPropertySource implements IPropertySource {

	private ForEachMarker	mForEachMarker;

	public ForEachMarkerPropertySource(ForEachMarker forEachMarker, AbstractPartExpressionsObject abstractPartExpressionsObject, Object propertyId) {
		mForEachMarker = forEachMarker;
	}

	@Override
	public Object getEditableValue() {
		return mForEachMarker;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Each shared descriptor info builds its descriptor against this source, so the returned
		// array follows the table's order and size.
		PropertyDescriptorInfo[] infos = PropertyDescriptors.ForEachMarkerPropertySourcePropertyDescriptors.INSTANCE.getPropertyDescriptors();
		List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();
		for (PropertyDescriptorInfo info : infos) {
			descriptors.add(info.createPropertyDescriptor(this));
		}
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	@Override
	public Object getPropertyValue(Object id) {
		if (PropertyDescriptors.FOR_EACH_MARKER_SCOPE_PROPERTY.equals(id)) {
			if (mForEachMarker != null) {
				var scope = mForEachMarker.getScope();
				// The ordinal is the same index that setPropertyValue reads back into a scope; -1
				// stands for a missing marker or a missing scope.
				return scope != null ? scope.ordinal() : -1;
			} else {
				return -1;
			}
		}
		return null;
	}

	@Override
	public boolean isPropertySet(Object id) {
		return false;
	}

	@Override
	public void resetPropertyValue(Object id) {
		// NOOP
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		if (PropertyDescriptors.FOR_EACH_MARKER_SCOPE_PROPERTY.equals(id)) {
			ForEachMarker.Builder builder = ForEachMarker.builder();
			// Builds a new marker that keeps the name reference. The value must be an Integer from
			// 0 to the last scope ordinal; for example, 1 gives ForEachMarkerScope.values()[1].
			mForEachMarker = builder.setNameRef(mForEachMarker.getNameRef()).setScope(ForEachMarkerScope.values()[(Integer) value]).build();
		}
	}
}
