/*
 * Rebuilds a Region from serialized input. deserializeAttributes stores the name, four integer
 * geometry attributes and a rotation as props, and createDeserializedObject reads them back into
 * the Region constructor. The nested Factory returns a new deserializer on every call.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.pli.Region;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RegionDeserializer extends AbstractPropDeserializer<Region> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Region> {

        public RegionDeserializer createDeserializer() {
            return new RegionDeserializer();
        }

    }

    public RegionDeserializer() {
        super("Region");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // The name is stored as the raw attribute string. Left, top, width and height go through
        // IntegerConverter, and rotation goes through RotationConverter.
        setProp("Name", input.getAttributeValue("name"));
        setProp("Left", new IntegerConverter().deconvert(input.getAttributeValue("left")));
        setProp("Top", new IntegerConverter().deconvert(input.getAttributeValue("top")));
        setProp("Width", new IntegerConverter().deconvert(input.getAttributeValue("width")));
        setProp("Height", new IntegerConverter().deconvert(input.getAttributeValue("height")));
        setProp("Rotation", new RotationConverter().deconvert(input.getAttributeValue("rotation")));
    }

    @Override
    protected Region createDeserializedObject() {
        // Reads the props by the same keys written in deserializeAttributes and passes them in the
        // order name, left, top, width, height, rotation. A key renamed on only one side stops
        // that value reaching the constructor.
        return new Region((String) getProp("Name"), (Integer) getProp("Left"), (Integer) getProp("Top"), (Integer) getProp("Width"),
            (Integer) getProp("Height"), (Rotation) getProp("Rotation"));
    }

}
