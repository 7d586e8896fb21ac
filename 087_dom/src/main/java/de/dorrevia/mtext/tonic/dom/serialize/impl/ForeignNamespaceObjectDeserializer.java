/*
 * Reads content from a foreign XML namespace and wraps it in a ForeignNamespaceObject.
 * deserializeElements stores its result in mDeserializedObject, and createDeserializedObject wraps
 * that field. If createDeserializedObject runs first, the wrapper holds null. A child element is
 * handed to whichever external deserializer the registry holds for its name and namespace. Other
 * content is kept as the element's text.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer implementation for ForeignNamespaceObject.
 */
public class ForeignNamespaceObjectDeserializer extends AbstractDeserializer
{
	private Object mDeserializedObject;

	public ForeignNamespaceObjectDeserializer()
	{
		super(null);
	}

	protected ForeignNamespaceObject createDeserializedObject() throws SerializationException
	{
		return new ForeignNamespaceObject(mDeserializedObject);
	}

	protected void deserializeElements(Input input, DeserializerContext context) throws SerializationException
	{
		// The deserializer advances one event to learn whether the content starts with an element
		// or is text.
		input.next();
		if (input.getEventType() == Input.Event.START_ELEMENT)
		{
			// only element:
			// element content is deserialized and returned
			context.incInputLevel();
			String foreignNamespace = input.getNamespace();
			Deserializer<?> des = DeserializerRegistry.getInstance().getExternalDeserializer(input.getElementName(),
				foreignNamespace);
			// The property name is cleared for the nested call so the external deserializer does
			// not inherit it. The finally block restores it even if deserialize throws.
			String contextPropertyName = context.getPropertyName();
			if (des != null)
			{
				try
				{
					context.setPropertyName(null);
					mDeserializedObject = des.deserialize(input, context);
				}
				finally
				{
					context.setPropertyName(contextPropertyName);
				}
			}
			else
				throw new SerializationException("Unexpected external namespace, no deserializer registered for "
					+ foreignNamespace);
		}
		else
		{
			// only text:
			// text content is deserialized and returned
			context.decInputLevel();
			// The text branch matches ForeignNamespaceObjectSerializer, which writes a String
			// value as CDATA rather than as an element.
			mDeserializedObject = input.getElementText();
		}
	}

	/**
	 * Factory that is used to create deserializers for foreign namespace objects.
	 * 
	 * @see ForeignNamespaceObject
	 */
	public static class Factory implements DeserializerFactory<ForeignNamespaceObject>
	{
		@Override
		public ForeignNamespaceObjectDeserializer createDeserializer()
		{
			return new ForeignNamespaceObjectDeserializer();
		}
	}
}
