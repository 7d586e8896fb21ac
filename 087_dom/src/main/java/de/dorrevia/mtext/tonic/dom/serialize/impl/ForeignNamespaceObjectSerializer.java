package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for classes from external namespaces.
 * <p>
 * This serializer does not synthesize a wrapper element if it is
 * serializing non-string content.
 */
public class ForeignNamespaceObjectSerializer extends AbstractSerializer<ForeignNamespaceObject>
{
	public ForeignNamespaceObjectSerializer()
	{
		// No element name of its own is passed to the base.
		super(null);
	}

	/**
	 * Non-string values go through serializeElement with a null name, so the value's own
	 * serializer writes the element and no wrapper is added; a null value is not a String and also
	 * takes this path.
	 */
	@Override
	protected void serializeElements(ForeignNamespaceObject obj, Output output, SerializerContext context)
		throws SerializationException
	{
		// serialize custom XML
		if (!(obj.getValue() instanceof String))
		{
			// serialize object
			serializeElement(null, obj.getValue(), output, context);
		}
	}

	/**
	 * Writes only String values, as CDATA; for any other value, including null, nothing is written
	 * here.
	 */
	@Override
	protected void serializeElementText(ForeignNamespaceObject obj, Output output, SerializerContext context)
		throws SerializationException
	{
		// serialize content text
		if (obj.getValue() instanceof String)
			output.writeCData((String)obj.getValue());
	}

	/**
	 * Factory that is used to create serializers for foreign namespace objects.
	 * 
	 * @see ForeignNamespaceObject
	 */
	public static class Factory implements SerializerFactory<ForeignNamespaceObject>
	{
		@Override
		public ForeignNamespaceObjectSerializer createSerializer()
		{
			return new ForeignNamespaceObjectSerializer();
		}
	}
}
