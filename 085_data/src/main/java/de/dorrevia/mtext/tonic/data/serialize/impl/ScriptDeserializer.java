/*
 * Rebuilds a Script from its XML form. Attributes supply the hash and the type, and the element
 * text supplies the script body. Each value is stored as a named prop, and
 * createDeserializedObject assembles the Script from those props at the end. The override context
 * can move the script property into an attribute, the element text or a child element. Each hook
 * therefore reads the body from its usual place only when it is not overridden, and otherwise
 * leaves it to the matching IfOverriden helper.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.ScriptTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ScriptDeserializer extends AbstractPropDeserializer<Script> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<Script> {

		@Override
		public ScriptDeserializer createDeserializer() {
			return new ScriptDeserializer();
		}

	}

	public ScriptDeserializer() {
		super("Script");
	}

	@Override
	protected void initOverridenChildElementProcessors(DeserializerContext context) {
		super.initOverridenChildElementProcessors(context);
		// This is registered only when the override context places "script" in a child element;
		// the child's String content then becomes the Script prop.
		registerChildElementProcessorIfOverriden(context, Script.class, "script", new ChildElementProcessor<String>("Script", String.class) {

			@Override
			public void processDeserializedChild(String child) {
				setProp("Script", child);
			}

		});
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		setProp("Hash", input.getAttributeValue("hash"));
		// ScriptSerializer leaves this attribute out for the DEFAULT type, so for such input the
		// converter receives whatever getAttributeValue returns for an absent attribute.
		setProp("Type", new ScriptTypeConverter().deconvert(input.getAttributeValue("type")));
		deserializeAttributeIfOverriden(input, context, Script.class, "script", value -> setProp("Script", value));
	}

	@Override
	protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeElementText(input, context);
		// The plain element text counts as the script body only when no override has moved it
		// elsewhere; otherwise the helper on the next line supplies it.
		if (!context.getOverrideContext().isOverriden(Script.class, "script")) {
			setProp("Script", input.getElementText());
		}
		deserializeElementTextIfOverriden(input, context, Script.class, "script", value -> setProp("Script", value));
	}

	@Override
	protected Script createDeserializedObject() {
		// The prop names must match the ones passed to setProp above. The casts assume the stored
		// values are String, String and ScriptType.
		return new Script((String) getProp("Script"), (String) getProp("Hash"), (ScriptType) getProp("Type"));
	}

}
