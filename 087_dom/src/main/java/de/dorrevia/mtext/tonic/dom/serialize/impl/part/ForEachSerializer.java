/*
 * Writes a ForEach element with its alias and merges the attached Script into that same element.
 * At each of the three stages, the adopted helpers write the script's attributes, then its text,
 * then its elements there instead of as a child element. ForEachDeserializer reads this back with
 * an AdoptedProcessor for Script.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ForEachSerializer extends AbstractSerializer<ForEach>
{
	public static class Factory implements SerializerFactory<ForEach>
	{
		@Override
		public ForEachSerializer createSerializer()
		{
			return new ForEachSerializer();
		}
	}

	public ForEachSerializer()
	{
		super("ForEach");
	}

	@Override
	protected void serializeAttributes(ForEach value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeAttributes(value, output, context);
		// Alias and the script's adopted attributes share the ForEach element's attribute list,
		// with alias written first.
		serializeAttribute("alias", value.getAlias(), output);
		serializeAdoptedAttributes(value.getScriptObject(), output, context);
	}

	@Override
	protected void serializeElementText(ForEach value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElementText(value, output, context);
		// Each stage passes the same Script to its adopted helper, so the script's text and
		// elements end up on the element that already carries its attributes.
		serializeAdoptedElementText(value.getScriptObject(), output, context);
	}

	@Override
	protected void serializeElements(ForEach value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(value, output, context);
		serializeAdoptedElements(value.getScriptObject(), output, context);
	}

	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
