/*
 * Rebuilds a Param from collected properties rather than from a builder. The name attribute and
 * the adopted value-expression Script are stored under string keys with setProp.
 * createDeserializedObject then reads both back and passes them to the Param constructor. It
 * reuses ParamSerializer's override rules, so the script is read from the same place it was
 * written.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class ParamDeserializer extends AbstractPropDeserializer<Param> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<Param> {
		@Override
		public ParamDeserializer createDeserializer() {
			return new ParamDeserializer();
		}
	}
	
	public ParamDeserializer() {
		super("Param");
	}

	@Override
	protected OverrideRules getOverrideRules() {
		// Sharing the serializer's rules keeps both sides agreeing that a Script's script property
		// is plain element text.
		return ParamSerializer.OVERRIDE_RULES;
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		
		setProp("Name", input.getAttributeValue("name"));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		
		registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
			@Override
			public void processDeserializedAdopted(Script adopted) throws SerializationException {
				setProp("ValueExpressionScript", adopted);
			}
		});
	}

	@Override
	protected Param createDeserializedObject() {
		// The key strings must match the ones passed to setProp above, because getProp looks the
		// values up by those names.
		return new Param((String) getProp("Name"), (Script) getProp("ValueExpressionScript"));
	}
}
