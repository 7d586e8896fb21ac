/*
 * Exposes a VisibleIfMarker's scope, occurrence and name reference to the Eclipse property sheet,
 * with descriptors taken from a static table and built against the part model. Scope and
 * occurrence are reported as enum ordinals, or -1 when unset or when there is no marker, and the
 * name reference is returned as is. setPropertyValue never changes the held marker; it builds a
 * new one with one field replaced and stores it, so getEditableValue returns the latest copy.
 * Reset does nothing and isPropertySet always answers false.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScope;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartExpressionsObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class VisibleIfMarkerPropertySource implements IPropertySource
{
	/**
	 * Replaced, not modified, on every accepted setPropertyValue; the getters allow it to be null.
	 */
	private VisibleIfMarker mVisibleIfMarker;

    private AbstractPartExpressionsObject mPartModel;

	/**
	 * Only the marker and the part model are kept from the arguments.
	 */
	public VisibleIfMarkerPropertySource(VisibleIfMarker visibleIfMarker, AbstractPartExpressionsObject abstractPartExpressionsObject, Object propertyId)
	{
		mPartModel = abstractPartExpressionsObject;
		mVisibleIfMarker = visibleIfMarker;
	}

	@Override
	public Object getEditableValue()
	{
		return mVisibleIfMarker;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		PropertyDescriptorInfo[] infos = PropertyDescriptors.VisibleIfMarkerPropertySourcePropertyDescriptors.INSTANCE.getPropertyDescriptors();
		List<IPropertyDescriptor> descriptors = new ArrayList<>();
		for (PropertyDescriptorInfo info: infos)
		{
			// Descriptors are created in table order, each from the same part model.
			descriptors.add(info.createPropertyDescriptor(mPartModel));
		}
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	@Override
	public Object getPropertyValue(Object id)
	{
		if (PropertyDescriptors.MARKER_SCOPE_PROPERTY.equals(id))
		{
			if (mVisibleIfMarker != null)
			{
				ForEachMarkerScope scope = mVisibleIfMarker.getScope();
				// The ordinal doubles as the combo index, for example the second scope constant
				// gives 1, and -1 means no scope.
				return scope != null ? scope.ordinal() : -1;
			}
			else
			{
				return -1;
			}
		}
		else if (PropertyDescriptors.MARKER_OCCURRENCE_PROPERTY.equals(id))
		{
			if (mVisibleIfMarker != null)
			{
				MarkerOccurrence occurence = mVisibleIfMarker.getOccurrence();
				return occurence != null ? occurence.ordinal() : -1;
			}
			else
			{
				return -1;
			}
		}
		else if (PropertyDescriptors.VISIBLE_IF_MARKER_NAME_PROPERTY.equals(id))
		{
			if (mVisibleIfMarker != null)
			{
				return mVisibleIfMarker.getNameRef();
			}
			else
			{
				return null;
			}
		}
		// Unrecognised ids get null.
		return null;
	}

	@Override
	public boolean isPropertySet(Object id)
	{
		return false;
	}

	@Override
	public void resetPropertyValue(Object id)
	{
	}

	@Override
	public void setPropertyValue(Object id, Object value)
	{
		if (PropertyDescriptors.MARKER_SCOPE_PROPERTY.equals(id))
		{
			// Copies name, occurrence and script and takes the scope by index, so value 0 selects
			// ForEachMarkerScope.values()[0]; the value must be an Integer within the enum range.
			mVisibleIfMarker =
				VisibleIfMarker.builder()
				.setNameRef(mVisibleIfMarker.getNameRef())
				.setOccurrence(mVisibleIfMarker.getOccurrence())
				.setScope(ForEachMarkerScope.values()[((int)value)])
				.setScript(mVisibleIfMarker.getScript())
				.build();
		}
		else if (PropertyDescriptors.MARKER_OCCURRENCE_PROPERTY.equals(id))
		{
			// Same rebuild, replacing only the occurrence, chosen by its ordinal.
			mVisibleIfMarker =
				VisibleIfMarker.builder()
				.setNameRef(mVisibleIfMarker.getNameRef())
				.setOccurrence(MarkerOccurrence.values()[((int)value)])
				.setScope(mVisibleIfMarker.getScope())
				.setScript(mVisibleIfMarker.getScript())
				.build();
		}
		else if (PropertyDescriptors.VISIBLE_IF_MARKER_NAME_PROPERTY.equals(id))
		{
			// The value is cast to String, and a null value is passed to the builder as the name
			// reference.
			mVisibleIfMarker =
				VisibleIfMarker.builder()
				.setNameRef((String)value)
				.setOccurrence(mVisibleIfMarker.getOccurrence())
				.setScope(mVisibleIfMarker.getScope())
				.setScript(mVisibleIfMarker.getScript())
			.build();
		}
	}
}
