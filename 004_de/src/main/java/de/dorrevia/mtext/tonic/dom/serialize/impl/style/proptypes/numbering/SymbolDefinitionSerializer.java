/*
 * Writes a SymbolDefinition as a "Symbol" element with no attributes of its own. The bullet symbol
 * becomes the element's text content rather than an attribute.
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

    protected void serializeElementText(SymbolDefinition value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);

        // The text is obtained from the context, which receives the owning value,
        // BulletSymbolConverter and the symbol. It is emitted by serializeText after whatever text
        // the base class writes.
        serializeText(context.getSerializedText(value, new BulletSymbolConverter(), value.getBulletSymbol()), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
