/*
 * Reads a ModificationRight element by collecting its role, its operations and its ApplyIf script
 * into named properties. createDeserializedObject then builds the ModificationRight from them. The
 * keys Role, Operations and ApplyIfScript must match between setProp and getProp. The element and
 * attribute names match those of ModificationRightSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ModificationRightDeserializer extends AbstractPropDeserializer<ModificationRight>
{

	public static class Factory implements DeserializerFactory<ModificationRight>
	{
		@Override
		public ModificationRightDeserializer createDeserializer()
		{
			return new ModificationRightDeserializer();
		}
	}

	public ModificationRightDeserializer()
	{
		super("ModificationRight");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		setProp("Role", input.getAttributeValue("role"));
		// PartOperationCollectionConverter parses the operations attribute into the collection
		// that createDeserializedObject later passes on as an Iterable.
		setProp("Operations",
			new PartOperationCollectionConverter().deconvert(input.getAttributeValue("operations")));
	}

	@Override
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<Script>("ApplyIf", Script.class)
		{
			@Override
			public void processDeserializedChild(Script child) throws SerializationException
			{
				setProp("ApplyIfScript", child);
			}
		});
	}


	@Override
	protected ModificationRight createDeserializedObject()
	{
		// Each property is cast to the type the constructor takes: String for Role, Iterable for
		// Operations and Script for ApplyIfScript.
		return new ModificationRight((String)getProp("Role"),
			(Iterable)getProp("Operations"), (Script)getProp("ApplyIfScript"));
	}

}
