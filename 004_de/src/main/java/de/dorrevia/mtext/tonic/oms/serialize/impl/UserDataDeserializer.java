/*
 * Rebuilds a UserData from serialized input: the name and value attributes go into the property
 * store, and the object is then built from those stored properties.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class UserDataDeserializer extends AbstractPropDeserializer<UserData>
{
	/**
	 * Each call returns a new deserializer, so property state is not shared between instances.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<UserData>
	{
		@Override
		public UserDataDeserializer createDeserializer()
		{
			return new UserDataDeserializer();
		}
	}

	public UserDataDeserializer()
	{
		super("UserData");
	}

	@Override
	protected UserData createDeserializedObject()
	{
		// Relies on deserializeAttributes having stored Name and Value first; the casts expect
		// String values.
		return new UserData((String) getProp("Name"), (String) getProp("Value"));
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		
		// Keys must match those read in createDeserializedObject.
		setProp("Name", input.getAttributeValue("name"));
		setProp("Value", input.getAttributeValue("value"));
	}
}
