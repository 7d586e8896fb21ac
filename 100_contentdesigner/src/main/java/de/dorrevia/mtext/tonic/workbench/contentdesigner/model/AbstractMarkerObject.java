/*
 * Presents a content marker element as a model object whose name is shown, edited and used as the
 * fallback label. Reading the name goes straight to the element. Writing it builds an operation on
 * the object's span in modifyName and hands it to changePropertyValue, which runs it through the
 * executor. Other properties go to the superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.marker.AbstractContentMarker;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public abstract class AbstractMarkerObject<E extends AbstractContentMarker> extends
		AbstractSpanItemObject<E>
{
	public AbstractMarkerObject(E _element, AbstractObject _parent, ContentDesigner _editor)
	{
		super(_element, _parent, _editor);
	}

	public String getName()
	{
		return mElement.getName();
	}

	/**
	 * Returns the rename as an Operation instead of changing the element directly, so it goes
	 * through the operation executor.
	 */
	private Operation modifyName(String _name)
	{
		Span span = getSpan();
		return this.mElement.setName(span, _name);
	}

	/**
	 * Falls back to the marker name if there is no id, so that the marker
	 * object still gets a display id.
	 */
	@Override
	protected String getDisplayId()
	{
		String id = super.getDisplayId();
		if (Utils.isEmpty(id))
		{
			id = this.mElement.getName();
		}
		return id;
	}
	
	@Override
	public Object getPropertyValue(Object _id)
	{
        if (PropertyDescriptors.NAME_PROPERTY.equals(_id))
        {
            String name = getName();
            // A null name is reported as an empty string.
            return name != null ? name : "";
        }
        return super.getPropertyValue(_id);
	}

	@Override
	public void applyPropertyValue(Object _id, Object _value)
	{
        if (PropertyDescriptors.NAME_PROPERTY.equals(_id))
        {
        	// The cast requires name values to arrive as Strings.
        	changePropertyValue(modifyName((String)_value));
        }
        else
        {
			super.applyPropertyValue(_id, _value);
        }
	}

	@Override
	public Long getGeneratedId()
	{
		return this.mElement.getGeneratedId();
	}
}
