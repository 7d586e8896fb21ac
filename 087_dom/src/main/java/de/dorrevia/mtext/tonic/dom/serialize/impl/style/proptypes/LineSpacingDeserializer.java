/*
 * Reads a LineSpacing element from its type and value attributes. LineSpacingTypeConverter parses
 * type into a LineSpacingType, and DualUnitValueConverter parses value into a UnitValue. Both are
 * stored as props in deserializeAttributes and combined later by createDeserializedObject.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class LineSpacingDeserializer extends AbstractPropDeserializer<LineSpacing> {

    public static class Factory implements DeserializerFactory<LineSpacing> {

        public LineSpacingDeserializer createDeserializer(){
            return new LineSpacingDeserializer();
        }
    }

    public LineSpacingDeserializer() {
        super("LineSpacing");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        setProp("Type", new LineSpacingTypeConverter().deconvert(input.getAttributeValue("type")));
        // value is parsed with DualUnitValueConverter, not the UnitValueConverter that Indents
        // uses; the serializer uses the same converter, so the attribute text reads back into the
        // same value.
        setProp("Value", new DualUnitValueConverter().deconvert(input.getAttributeValue("value")));
    }

    protected LineSpacing createDeserializedObject() {
        // The casts must match what the two converters above return, with type first and value
        // second.
        return new LineSpacing((LineSpacingType) getProp("Type"), (UnitValue) getProp("Value"));
    }

}
