/*
 * Context entry that checks a deserialized property value and may reject it by throwing.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.Context;

public interface DeserializationValidator extends Context {
	public void validate (DeserializerContext pContext, String pPropertyValue) 
		throws SerializationException;
}
