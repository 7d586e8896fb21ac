/*
 * Reads a ModificationRights element whose ModificationRight entries sit inside Allowed and Denied
 * wrapper elements. Each wrapper registers its own processor for the same child name, so the
 * wrapper decides which list an entry joins, not the entry itself. Entries are gathered with
 * addProp and handed to the ModificationRights constructor as two Iterables.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ModificationRightsDeserializer extends AbstractPropDeserializer<ModificationRights>
{

	public static class Factory implements DeserializerFactory<ModificationRights>
	{
		@Override
		public ModificationRightsDeserializer createDeserializer()
		{
			return new ModificationRightsDeserializer();
		}
	}

	public ModificationRightsDeserializer()
	{
		super("ModificationRights");
	}

	@Override
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();

		// For example, two ModificationRight entries under Allowed and one under Denied add two
		// values under the Allowed key and one under the Denied key.
		registerChildElementProcessor(new WrapperChildElementProcessor("Allowed")
		{
			protected void initChildElementProcessors()
			{
				registerChildElementProcessor(
					new ChildElementProcessor<ModificationRight>("ModificationRight", ModificationRight.class)
					{
						@Override
						public void processDeserializedChild(ModificationRight child) throws SerializationException
						{
							addProp("Allowed", child);
						}
					});
			}
		});

		registerChildElementProcessor(new WrapperChildElementProcessor("Denied")
		{
			protected void initChildElementProcessors()
			{
				registerChildElementProcessor(
					new ChildElementProcessor<ModificationRight>("ModificationRight", ModificationRight.class)
					{
						@Override
						public void processDeserializedChild(ModificationRight child) throws SerializationException
						{
							addProp("Denied", child);
						}
					});
			}
		});
	}


	@Override
	protected ModificationRights createDeserializedObject()
	{
		// These keys must match the ones passed to addProp in the two wrapper processors above.
		return new ModificationRights((Iterable<ModificationRight>)getProp("Allowed"),
			(Iterable<ModificationRight>)getProp("Denied"));
	}

}
