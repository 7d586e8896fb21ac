/*
 * Writes a SymbolDefinition as a "Symbol" element whose text content is its bullet symbol turned
 * into a string. SymbolDefinitionDeserializer parses that text back with the same
 * BulletSymbolConverter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbolConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SymbolDefinitionSerializer extends AbstractSerializer<SymbolDefinition> {
    
    public static class Factory implements SerializerFactory<SymbolDefinition> {
        public SymbolDefinitionSerializer createSerializer() {
            return new SymbolDefinitionSerializer();
        }
    }

    public SymbolDefinitionSerializer() {
		super("Symbol");
    }

	@Override
	protected void serializeElementText(SymbolDefinition value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElementText(value, output, context);
		// The text is obtained from the context, which is given the owning value, the converter
		// and the symbol, instead of calling the converter directly. The result is then written as
		// the element's text.
		serializeText(context.getSerializedText(value, new BulletSymbolConverter(), value.getBulletSymbol()), output);
	}

	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
