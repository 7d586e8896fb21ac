/*
 * Writes a ModificationRight as an element with role and operations attributes and an ApplyIf
 * child holding its script, the layout ModificationRightDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ModificationRightSerializer extends AbstractSerializer<ModificationRight>
{
	public static class Factory implements SerializerFactory<ModificationRight>
	{
		@Override
		public ModificationRightSerializer createSerializer()
		{
			return new ModificationRightSerializer();
		}
	}

	public ModificationRightSerializer()
	{
		super("ModificationRight");
	}

	@Override
	protected void serializeAttributes(ModificationRight value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeAttributes(value, output, context);
		serializeAttribute("role", value.getRole(), output);
		// PartOperationCollectionConverter turns the operations collection into one attribute
		// string, and its deconvert parses that string back.
		serializeAttribute("operations", new PartOperationCollectionConverter(), value.getOperations(), output);
	}

	@Override
	protected void serializeElements(ModificationRight value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(value, output, context);
		// The script is written as its own ApplyIf element. ForEach works differently and adopts
		// its script into the parent element.
		serializeElement("ApplyIf", value.getApplyIfScript(), output, context);
	}

	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
