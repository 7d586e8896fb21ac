/*
 * Turns a serialized action code back into an ActionCode constant. If the inherited getValueType
 * finds no type, a SerializationException is thrown, as it is for any type other than
 * "ActionCode". A known type with an unknown constant name is logged and becomes INVALID_ACTION
 * instead of failing.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class ActionCodeConverter extends AbstractCodeConverter
{
	private static final Logger LOGGER = StaticLoggerFactory.getLogger(ActionCodeConverter.class);

	@Override
	public ActionCode deconvert(String convertedValue)  throws SerializationException
	{
		String type;

		type = getValueType(convertedValue);
		if (type == null) {
			throw new SerializationException("No action code defined on action");
		}
		switch (type)
		{
			case "ActionCode":
				// The constant name starts one character after the type, e.g. at index 11 for the
				// type "ActionCode".
				try {
					return ActionCode.valueOf(convertedValue.substring(type.length() + 1));
				} catch (Exception e) {
					LOGGER.error("action code \"" + convertedValue + "\" has wrong configuration");
					return ActionCode.INVALID_ACTION;
				}
			default : throw new SerializationException("Unknown action code type: " + convertedValue);
		}
	}
}
