/*
 * Rebuilds a RegionAnchor from its distance and anchorSide attributes. deserializeAttributes
 * converts distance with UnitValueConverter and anchorSide with AnchorSideConverter, storing each
 * result as a prop. createDeserializedObject reads both back by key and passes them to the
 * RegionAnchor constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSideConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A deserializer for RegionAnchor objects.
 */
public class RegionAnchorDeserializer extends AbstractPropDeserializer<RegionAnchor> {

    /**
     * Returns a fresh deserializer on each call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<RegionAnchor> {

        /**
         * @see DeserializerFactory#createDeserializer()
         */
        public RegionAnchorDeserializer createDeserializer() {
            return new RegionAnchorDeserializer();
        }

    }

    public RegionAnchorDeserializer() {
        super("RegionAnchor");
    }

    /**
     * @see AbstractDeserializer#deserializeAttributes(de.dorrevia.mtext.tonic.serialize.Input, DeserializerContext)
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The prop keys Distance and AnchorSide must match the keys read in
        // createDeserializedObject below.
        setProp("Distance", new UnitValueConverter().deconvert(input.getAttributeValue("distance")));
        setProp("AnchorSide", new AnchorSideConverter().deconvert(input.getAttributeValue("anchorSide")));
    }

    /**
     * @see AbstractPropDeserializer#createDeserializedObject()
     */
    @Override
    protected RegionAnchor createDeserializedObject() {
        // The constructor takes the distance first, then the anchor side. A null prop passes both
        // casts unchanged.
        return new RegionAnchor((UnitValue) getProp("Distance"), (AnchorSide) getProp("AnchorSide"));
    }

}
