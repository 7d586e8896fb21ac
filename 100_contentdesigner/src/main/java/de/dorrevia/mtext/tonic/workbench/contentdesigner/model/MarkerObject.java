package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * Model object for a marker in the model tree.
 */
public class MarkerObject extends AbstractMarkerObject<Marker>implements ISpanItemParentObject
{
	/**
	 * Creates an instance wrapping an marker.
	 *
	 * @param element local element this object is wrapping
	 * @param parent parent of model object in model tree
	 * @param designer content designer
	 */
	public MarkerObject(Marker element, AbstractObject parent, ContentDesigner designer)
	{
		super(element, parent, designer);
	}

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
	{
		return PropertyDescriptors.MarkerPropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

	/**
	 * @return <code>true</code> if marker is rendered
	 */
	public Boolean isRendered()
	{
		// Returns the boxed value from the element unchanged.
		return mElement.isRendered();
	}

	/**
	 * Handle rendered value change. Create an operation to modify rendered state of marker.
	 *
	 * @param rendered new rendered state
	 * @return operation to execute
	 */
	private Operation modifyRendered(Boolean rendered)
	{
		Span span = getSpan();
		return mElement.setRendered(span, rendered);
	}

	@Override
	public Object getPropertyValue(Object propertyId)
	{
		// Only the rendered flag is added here. All other properties come from the superclass.
		if (PropertyDescriptors.MARKER_RENDERED_PROPERTY.equals(propertyId))
			return isRendered();

		return super.getPropertyValue(propertyId);
	}

	@Override
	public void applyPropertyValue(Object id, Object value)
	{
		if (PropertyDescriptors.MARKER_RENDERED_PROPERTY.equals(id))
		{
			// The return keeps the superclass from handling the same id again.
			changePropertyValue(modifyRendered((Boolean) value));
			return;
		}

		super.applyPropertyValue(id, value);
	}
}
