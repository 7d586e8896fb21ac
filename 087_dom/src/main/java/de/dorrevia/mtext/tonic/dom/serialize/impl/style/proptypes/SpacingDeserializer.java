/*
 * Rebuilds a Spacing from a "Spacing" element: resolution comes from an attribute and distance
 * from the element's text. Both values are stored as props while parsing. createDeserializedObject
 * then combines them, passing distance first and resolution second to the Spacing constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolutionConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SpacingDeserializer extends AbstractPropDeserializer<Spacing> {

    public static class Factory implements DeserializerFactory<Spacing> {

        @Override
        public SpacingDeserializer createDeserializer() {
            return new SpacingDeserializer();
        }
    }

    public SpacingDeserializer() {
        super("Spacing");
    }


    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The converter decides what a missing resolution attribute yields.
        setProp("Resolution", new SpacingResolutionConverter().deconvert(input.getAttributeValue("resolution")));
    }

    @Override
    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeElementText(input, context);

        // The whole element text is parsed as a single UnitValue. SpacingSerializer writes the
        // distance there, not as an attribute, so both sides must agree on this placement.
        setProp("Distance", new UnitValueConverter().deconvert(input.getElementText()));
    }

    @Override
    protected Spacing createDeserializedObject() {
        return new Spacing((UnitValue) getProp("Distance"), (SpacingResolution) getProp("Resolution"));
    }
}
