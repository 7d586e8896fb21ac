/*
 * Writes a Region as a Region element in the pli namespace, with its name, its box as four integer
 * attributes (left, top, width, height) and its rotation. PageLayoutImageSerializer writes an
 * image's regions as a collection, and the nested Factory supplies the registry with a new
 * instance on each call.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.pli.Region;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RegionSerializer extends AbstractSerializer<Region> {

    public static class Factory implements SerializerFactory<Region> {

        public RegionSerializer createSerializer() {
            return new RegionSerializer();
        }
    }

    public RegionSerializer() {
        super("Region");
    }

    @Override
    protected void serializeAttributes(Region value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The name is passed as a plain string without a converter, unlike the geometry attributes
        // that follow.
        serializeAttribute("name", value.getName(), output);
        // Left, top, width and height each go through their own IntegerConverter instance.
        serializeAttribute("left", new IntegerConverter(), value.getLeft(), output);
        serializeAttribute("top", new IntegerConverter(), value.getTop(), output);
        serializeAttribute("width", new IntegerConverter(), value.getWidth(), output);
        serializeAttribute("height", new IntegerConverter(), value.getHeight(), output);
        // Rotation goes through the style package's RotationConverter rather than an integer
        // converter, so its text form is whatever that converter produces.
        serializeAttribute("rotation", new RotationConverter(), value.getRotation(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:pli";
    }
}
