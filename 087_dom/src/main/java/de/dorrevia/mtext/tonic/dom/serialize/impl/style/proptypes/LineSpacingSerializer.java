/*
 * Writes a LineSpacing as a "LineSpacing" element in the dom namespace with two attributes, type
 * and value. They are converted by LineSpacingTypeConverter and DualUnitValueConverter.
 * LineSpacingDeserializer reads the same attribute names with the same converters.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class LineSpacingSerializer extends AbstractSerializer<LineSpacing> {

    public static class Factory implements SerializerFactory<LineSpacing> {

        public LineSpacingSerializer createSerializer() {
            return new LineSpacingSerializer();
        }
    }

    public LineSpacingSerializer() {
        super("LineSpacing");
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeAttributes(LineSpacing properties, Output output, SerializerContext context) throws SerializationException {
        // After the base attributes, type is written before value; changing either converter here
        // without changing the deserializer's would break reading the element back.
        super.serializeAttributes(properties, output, context);
        serializeAttribute("type", new LineSpacingTypeConverter(), properties.getType(), output);
        serializeAttribute("value", new DualUnitValueConverter(), properties.getValue(), output);
    }

}
