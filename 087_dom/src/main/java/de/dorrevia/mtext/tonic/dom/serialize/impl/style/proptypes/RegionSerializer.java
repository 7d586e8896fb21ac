/*
 * Writes a Region as a "Region" element. name, role and contentRotation always go out as
 * attributes, two further attributes are written only when they differ from a fixed constant, and
 * the four side anchors follow as Left, Top, Right and Bottom child elements. Attributes are
 * written in serializeAttributes and children in serializeElements, each after the base class's
 * own part. RegionDeserializer reads these same attribute and element names back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPageConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RegionSerializer extends AbstractSerializer<Region> {

    public static class Factory implements SerializerFactory<Region> {

        @Override
        public RegionSerializer createSerializer() {
            return new RegionSerializer();
        }
    }

    public RegionSerializer() {
        super("Region");
    }

    @Override
    protected void serializeAttributes(Region obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(obj, output, context);

        serializeAttribute("name", obj.getName(), output);
        serializeAttribute("role", new RoleTypeConverter(), obj.getRole(), output);
        serializeAttribute("contentRotation", new RotationConverter(), obj.getContentRotation(), output);
        // This compares by identity against the DEFAULT constant. A value equal to it is left out
        // entirely, so RegionDeserializer then finds no produceOnLastPage attribute.
        if (obj.getProduceOnLastPage() != RegionProduceOnLastPage.DEFAULT) {
            serializeAttribute("produceOnLastPage", new RegionProduceOnLastPageConverter(), obj.getProduceOnLastPage(), output);
        }
        // Likewise, a SECTION scope produces no lastPageScope attribute.
        if (obj.getLastPageScope() != PageNumberScope.SECTION) {
            serializeAttribute("lastPageScope", new PageNumberScopeConverter(), obj.getLastPageScope(), output);
        }
    }

    @Override
    protected void serializeElements(Region obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(obj, output, context);

        // These element names must match the four processors registered in RegionDeserializer,
        // which map each one back to the same side.
        serializeElement("Left", obj.getLeft(), output, context);
        serializeElement("Top", obj.getTop(), output, context);
        serializeElement("Right", obj.getRight(), output, context);
        serializeElement("Bottom", obj.getBottom(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
