/*
 * Writes a RegionAnchor as a "RegionAnchor" element with two attributes, distance and anchorSide,
 * each turned into text by its converter. A nested Factory hands out a new serializer on each
 * call, and the base serializer drives the call to serializeAttributes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSideConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RegionAnchorSerializer extends AbstractSerializer<RegionAnchor> {

    public static class Factory implements SerializerFactory<RegionAnchor> {

        @Override
        public RegionAnchorSerializer createSerializer() {
            return new RegionAnchorSerializer();
        }
    }

    public RegionAnchorSerializer() {
        super("RegionAnchor");
    }

    @Override
    protected void serializeAttributes(RegionAnchor obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(obj, output, context);
        // The base class's attributes are written first, then distance and then anchorSide. A
        // fresh converter is built on each call, so no converter state is shared between objects.
        serializeAttribute("distance", new UnitValueConverter(), obj.getDistance(), output);
        serializeAttribute("anchorSide", new AnchorSideConverter(), obj.getAnchorSide(), output);
    }

    /**
     * Every serializer shown here returns this same namespace string, so a change here should be
     * made in all of them.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
