/*
 * Reads a DecimalFormatSymbols element whose decimalSeparator and groupingSeparator attributes
 * each hold a character. deserializeAttributes parses both attributes with CharacterConverter into
 * props. createDeserializedObject later combines those props into the result, so attribute parsing
 * must happen before the object is built.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.CharacterConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DecimalFormatSymbolsDeserializer extends AbstractPropDeserializer<DecimalFormatSymbols> {

    public static class Factory implements DeserializerFactory<DecimalFormatSymbols> {

        public DecimalFormatSymbolsDeserializer createDeserializer(){
            return new DecimalFormatSymbolsDeserializer();
        }
    }

    public DecimalFormatSymbolsDeserializer() {
        super("DecimalFormatSymbols");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // Attribute names are lowercase and match what DecimalFormatSymbolsSerializer writes,
        // while prop keys are capitalized; both pairs must stay in step with the other side. Each
        // attribute gets a fresh CharacterConverter.
        setProp("DecimalSeparator", new CharacterConverter().deconvert(input.getAttributeValue("decimalSeparator")));
        setProp("GroupingSeparator", new CharacterConverter().deconvert(input.getAttributeValue("groupingSeparator")));
    }

    protected DecimalFormatSymbols createDeserializedObject() {
        // The argument order is decimal first, then grouping; swapping the two casts would
        // silently exchange the separators, so '.' and ',' would trade roles.
        return new DecimalFormatSymbols((Character) getProp("DecimalSeparator"), (Character) getProp("GroupingSeparator"));
    }

}
