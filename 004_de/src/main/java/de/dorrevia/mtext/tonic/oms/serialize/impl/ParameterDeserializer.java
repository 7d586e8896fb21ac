/*
 * Reads a Parameter from serialized input: the attribute step stores the name and value attributes
 * as props, and the creation step builds the Parameter from those props, so both steps must use
 * the same prop keys.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ParameterDeserializer extends AbstractPropDeserializer<Parameter> {
	
	public static class Factory implements AbstractDeserializer.DeserializerFactory<Parameter> {
		/**
		 * Returns a new deserializer on every call.
		 */
		public ParameterDeserializer createDeserializer() {
			return new ParameterDeserializer();
		}
	}
	
	public ParameterDeserializer() {
		super("Parameter");
	}
	
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		// Base attributes are handled first, before this class adds its own props.
		super.deserializeAttributes(input, context);
		
		setProp("Name", input.getAttributeValue("name"));
		setProp("Value", input.getAttributeValue("value"));
	}
	
	protected Parameter createDeserializedObject() {
		return new Parameter(this.<String>getProp("Name"), this.<String>getProp("Value"));
	}

}
