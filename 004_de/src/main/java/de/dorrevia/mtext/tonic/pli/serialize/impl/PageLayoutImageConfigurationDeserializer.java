/*
 * Rebuilds a PageLayoutImageConfiguration from serialized input. deserializeAttributes converts
 * each of the eight attributes with a matching converter and stores it under a prop key.
 * createDeserializedObject then reads the same keys back into the constructor. The nested Factory
 * returns a new deserializer on every call.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PageLayoutImageConfigurationDeserializer extends AbstractPropDeserializer<PageLayoutImageConfiguration> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<PageLayoutImageConfiguration> {

        public PageLayoutImageConfigurationDeserializer createDeserializer() {
            return new PageLayoutImageConfigurationDeserializer();
        }

    }

    public PageLayoutImageConfigurationDeserializer() {
        super("PageLayoutImageConfiguration");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        setProp("PrintRegions", new BooleanConverter().deconvert(input.getAttributeValue("printRegions")));
        setProp("PrintGuidelines", new BooleanConverter().deconvert(input.getAttributeValue("printGuidelines")));
        // The font name is the only attribute stored as its raw string, without a converter.
        setProp("FontName", input.getAttributeValue("fontName"));
        setProp("RegionLineColor", new ColorConverter().deconvert(input.getAttributeValue("regionLineColor")));
        setProp("RegionLabelColor", new ColorConverter().deconvert(input.getAttributeValue("regionLabelColor")));
        setProp("RegionLabelBackground", new ColorConverter().deconvert(input.getAttributeValue("regionLabelBackground")));
        setProp("GuideLineColor", new ColorConverter().deconvert(input.getAttributeValue("guideLineColor")));
        // These prop keys must match the ones read in createDeserializedObject exactly. A key
        // renamed on one side only breaks the link between the parsed value and its constructor
        // argument.
        setProp("LabelUnit", new UnitConverter().deconvert(input.getAttributeValue("labelUnit")));
    }

    @Override
    protected PageLayoutImageConfiguration createDeserializedObject() {
        // Arguments follow the constructor's order: the two flags, the font, four colors, then the
        // unit. Because all four colors share one type, swapping two of them would still compile.
        // A null PrintRegions or PrintGuidelines prop throws NullPointerException on unboxing,
        // while a null LabelUnit is replaced with centimeters by the constructor.
        return new PageLayoutImageConfiguration((Boolean) getProp("PrintRegions"), (Boolean) getProp("PrintGuidelines"),
            (String) getProp("FontName"), (Color) getProp("RegionLineColor"), (Color) getProp("RegionLabelColor"),
            (Color) getProp("RegionLabelBackground"), (Color) getProp("GuideLineColor"), (UnitValue.Unit) getProp("LabelUnit"));
    }

}
