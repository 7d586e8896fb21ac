/*
 * Rebuilds a Region from a "Region" element in two phases. First, the attributes and the Left,
 * Top, Right and Bottom child elements are each decoded and stored as named props. Then
 * createDeserializedObject reads those props back and passes them to the Region constructor.
 * Scalar attributes go through their converters' deconvert, while each side child arrives already
 * decoded as a RegionAnchor through its registered processor. The prop keys are plain strings and
 * must match exactly between setProp and getProp.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPageConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RegionDeserializer extends AbstractPropDeserializer<Region> {

    public static class Factory implements DeserializerFactory<Region> {

        @Override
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

        // name is stored as read, with no converter. The other four attributes pass through
        // deconvert, so each converter decides how its text is parsed and what a missing attribute
        // yields.
        setProp("Name", input.getAttributeValue("name"));
        setProp("Role", new RoleTypeConverter().deconvert(input.getAttributeValue("role")));
        setProp("ContentRotation", new RotationConverter().deconvert(input.getAttributeValue("contentRotation")));
        setProp("ProduceOnLastPage", new RegionProduceOnLastPageConverter().deconvert(input.getAttributeValue("produceOnLastPage")));
        // RegionSerializer leaves out lastPageScope when it is SECTION and produceOnLastPage when
        // it is DEFAULT. For such an omitted attribute, the value stored here is whatever the
        // converter returns for the absent value.
        setProp("LastPageScope", new PageNumberScopeConverter().deconvert(input.getAttributeValue("lastPageScope")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Each of the four side processors binds one element name to the prop key of the same
        // name. processDeserializedChild receives that element already decoded as a RegionAnchor.
        registerChildElementProcessor(new ChildElementProcessor<RegionAnchor>("Left", RegionAnchor.class) {
            @Override
            public void processDeserializedChild(RegionAnchor child) throws SerializationException {
                // The qualified this makes the call target the enclosing deserializer's prop
                // store.
                RegionDeserializer.this.setProp("Left", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RegionAnchor>("Top", RegionAnchor.class) {
            @Override
            public void processDeserializedChild(RegionAnchor child) throws SerializationException {
                RegionDeserializer.this.setProp("Top", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RegionAnchor>("Right", RegionAnchor.class) {
            @Override
            public void processDeserializedChild(RegionAnchor child) throws SerializationException {
                RegionDeserializer.this.setProp("Right", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RegionAnchor>("Bottom", RegionAnchor.class) {
            @Override
            public void processDeserializedChild(RegionAnchor child) throws SerializationException {
                RegionDeserializer.this.setProp("Bottom", child);
            }
        });
    }

    @Override
    protected Region createDeserializedObject() {
        // The arguments must stay in the constructor's order: name, then the sides left, top,
        // right and bottom, then role, content rotation, produce-on-last-page and last-page scope.
        // A cast throws ClassCastException if a prop was stored with a different type.
        return new Region(
                (String) getProp("Name"),
                (RegionAnchor) getProp("Left"),
                (RegionAnchor) getProp("Top"),
                (RegionAnchor) getProp("Right"),
                (RegionAnchor) getProp("Bottom"),
                (RoleType) getProp("Role"),
                (Rotation) getProp("ContentRotation"),
                (RegionProduceOnLastPage) getProp("ProduceOnLastPage"),
                (PageNumberScope) getProp("LastPageScope")
        );
    }
}
