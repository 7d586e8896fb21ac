/*
 * Reads a "Symbol" element whose content is text rather than attributes. The element text is
 * turned into a BulletSymbol by BulletSymbolConverter and stored as the BulletSymbol property. The
 * SymbolDefinition is built from that property.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbolConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SymbolDefinitionDeserializer extends AbstractPropDeserializer<SymbolDefinition> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<SymbolDefinition> {
		public SymbolDefinitionDeserializer createDeserializer() {
			return new SymbolDefinitionDeserializer();
		}
	}

	public SymbolDefinitionDeserializer() {
		super("Symbol");
	}

	@Override
	protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeElementText(input, context);
		// The whole element text is parsed at once, with the same converter that
		// SymbolDefinitionSerializer uses to write it. This keeps the two sides consistent.
		setProp("BulletSymbol", new BulletSymbolConverter().deconvert(input.getElementText()));
	}

	@Override
	protected SymbolDefinition createDeserializedObject() {
		// The cast matches the BulletSymbol that deserializeElementText stored.
		return new SymbolDefinition((BulletSymbol) getProp("BulletSymbol"));
	}
}
