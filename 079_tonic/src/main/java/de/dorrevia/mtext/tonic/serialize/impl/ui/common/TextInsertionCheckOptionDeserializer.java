/*
 * Reads a TextInsertionCheckOption element in two parts. The codepage attribute and the text
 * content are kept as the Codepage and Type props, and createDeserializedObject combines them into
 * the option. The text is decoded by TextInsertionCheckConverter, so it matches TextInsertionCheck
 * names regardless of case.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheck;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheckOption;

public class TextInsertionCheckOptionDeserializer extends AbstractPropDeserializer<TextInsertionCheckOption> {
	public static class Factory implements DeserializerFactory<TextInsertionCheckOption> {
		
		@Override
		public TextInsertionCheckOptionDeserializer createDeserializer() {
			return new TextInsertionCheckOptionDeserializer();
		}
		
	}
	
	public TextInsertionCheckOptionDeserializer() {
		super("TextInsertionCheckOption");
	}
	
	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// The attribute name "codepage" must match what TextInsertionCheckOptionSerializer writes;
		// the prop key "Codepage" is only used inside this class.
		setProp("Codepage", input.getAttributeValue("codepage"));
	}
	
	@Override
	protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeElementText(input, context);
		// Text naming no TextInsertionCheck constant makes the converter throw a
		// SerializationException, which ends deserialization of this element.
		setProp("Type", new TextInsertionCheckConverter().deconvert(input.getElementText()));
	}
	
	@Override
	protected TextInsertionCheckOption createDeserializedObject() {
		return new TextInsertionCheckOption((TextInsertionCheck)getProp("Type"), (String)getProp("Codepage"));
	}
}
