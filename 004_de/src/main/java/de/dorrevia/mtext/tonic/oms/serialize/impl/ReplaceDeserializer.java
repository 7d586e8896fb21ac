/*
 * Reads a Replace from serialized input by storing five attributes as props and then building the
 * Replace from them. Type and scope text go through their converters, so a missing attribute stays
 * null while unknown text fails with IllegalArgumentException.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Replace;
import de.dorrevia.mtext.tonic.oms.ReplaceScope;
import de.dorrevia.mtext.tonic.oms.ReplaceType;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ReplaceDeserializer extends AbstractPropDeserializer<Replace> {
	
	public static class Factory implements AbstractDeserializer.DeserializerFactory<Replace> {
		/**
		 * Returns a new deserializer on every call.
		 */
		public ReplaceDeserializer createDeserializer() {
			return new ReplaceDeserializer();
		}
	}
	
	public ReplaceDeserializer() {
		super("Replace");
	}
	
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		
		setProp("From", input.getAttributeValue("from"));
		setProp("To", input.getAttributeValue("to"));
		// Attribute text is upper-cased before the enum lookup, so "foo" and "FOO" both resolve to
		// the constant name FOO.
		setProp("Type", new ReplaceTypeConverter().deconvert(input.getAttributeValue("type")));
		setProp("Scope", new ReplaceScopeConverter().deconvert(input.getAttributeValue("scope")));
		setProp("ReplaceToParameter", new BooleanConverter().deconvert(input.getAttributeValue("replaceToParameter")));
	}
	
	protected Replace createDeserializedObject() {
		// Prop keys and casts must match what deserializeAttributes stored under each key.
		return new Replace(this.<String>getProp("From"), this.<String>getProp("To"), this.<ReplaceType>getProp("Type"), this.<ReplaceScope>getProp("Scope"), this.<Boolean>getProp("ReplaceToParameter"));
	}

}
