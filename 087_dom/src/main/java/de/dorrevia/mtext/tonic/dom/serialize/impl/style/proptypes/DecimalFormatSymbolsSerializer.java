/*
 * Writes a DecimalFormatSymbols as a "DecimalFormatSymbols" element in the dom namespace. Its
 * decimal and grouping separators are written as attributes, each converted by CharacterConverter.
 * It is the counterpart of DecimalFormatSymbolsDeserializer, which looks up the same attribute
 * names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.CharacterConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DecimalFormatSymbolsSerializer extends AbstractSerializer<DecimalFormatSymbols> {

    public static class Factory implements SerializerFactory<DecimalFormatSymbols> {

        public DecimalFormatSymbolsSerializer createSerializer() {
            return new DecimalFormatSymbolsSerializer();
        }
    }

    public DecimalFormatSymbolsSerializer() {
        super("DecimalFormatSymbols");
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeAttributes(DecimalFormatSymbols properties, Output output, SerializerContext context) throws SerializationException {
        // The superclass attributes come first, then the two separators; renaming either attribute
        // here without changing the deserializer would stop it from being read back.
        super.serializeAttributes(properties, output, context);
        serializeAttribute("decimalSeparator", new CharacterConverter(), properties.getDecimalSeparator(), output);
        serializeAttribute("groupingSeparator", new CharacterConverter(), properties.getGroupingSeparator(), output);
    }
}
