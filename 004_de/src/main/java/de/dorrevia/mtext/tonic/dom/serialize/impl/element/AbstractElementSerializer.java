/*
 * Writes the parts of an element's serialized form that all element types share: the id attribute,
 * a Comments list after the inherited child elements, and the namespace used for output. It also
 * filters child values, so temporary elements are left out no matter what the context would
 * decide.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.element;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractElementSerializer<T extends AbstractElement> extends AbstractSerializer<T>
{

	// Constructor
	// ---------------------------------------------------------------------------------------------

	protected AbstractElementSerializer(String serializedClassName)
	{
		super(serializedClassName);
	}

	// Serializer overrides
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void serializeAttributes(final T value, final Output output, final SerializerContext context)
			throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		serializeAttribute("id", value.getId(), output);
	}

	@Override
	protected <X> boolean shouldSerializeChild(final X child, final SerializerContext context)
	{
		// Any child that is not an AbstractElement starts as allowed; only AbstractElement
		// instances can be excluded here. For example, a temporary element yields false and,
		// because && short-circuits, the context is never asked. A non-temporary element or any
		// other value returns the context's answer.
		boolean result = true;

		// temporary elements are never written
		if (child instanceof AbstractElement)
		{
			result = !((AbstractElement) child).isTemporary();
		}

		return result && context.shouldSerializeChild(child);
	}

	@Override
	protected void serializeElements(final T value, final Output output, final SerializerContext context)
			throws SerializationException
	{
		super.serializeElements(value, output, context);

		// Comments are written after the inherited elements, under the same wrapper name the
		// deserializer registers.
		serializeIterable("Comments", value.getComments(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
