/*
 * Writes a TextDefinition as a "Text" element with start value, restart value, numbering format
 * and pattern as attributes. A definition with start 1, restart -1 and arabic numerals ends up
 * with only the pattern attribute. The pattern goes through serializeMultiAttribute with
 * NumberingPatternConverter, which needs no import because it sits in this package.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormatConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TextDefinitionSerializer extends AbstractSerializer<TextDefinition> {

    public static class Factory implements SerializerFactory<TextDefinition> {
        public TextDefinitionSerializer createSerializer() {
            return new TextDefinitionSerializer();
        }
    }

    public TextDefinitionSerializer() {
        super("Text");
    }

    protected void serializeAttributes(TextDefinition value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // attributes holding their default value are not written
        if (value.getStartValue() != 1)
            serializeAttribute("startValue", new IntegerConverter(), Integer.valueOf(value.getStartValue()), output);
        // Only -1 counts as the default restart value. A restart of 3 passes the check and goes
        // through IntegerConverter.
        if (value.getRestartValue() != -1)
            serializeAttribute("restartValue", new IntegerConverter(), Integer.valueOf(value.getRestartValue()), output);
        if (value.getFormat() != NumberingFormat.ARABIC_NUMERALS)
            serializeAttribute("format", new NumberingFormatConverter(), value.getFormat(), output);

        // The pattern has no default check and is passed on whatever its value.
        serializeMultiAttribute("pattern", new NumberingPatternConverter(), value.getPattern(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
