/*
 * Writes a PageLayoutImageConfiguration as a flat element of attributes in the pli namespace: two
 * boolean switches for printing regions and guidelines, a font name, four colours and a label
 * unit. Each value goes through a converter that matches its type, except the font name, which is
 * passed without one. The nested Factory gives the registry a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitConverter;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PageLayoutImageConfigurationSerializer extends AbstractSerializer<PageLayoutImageConfiguration> {

    public static class Factory implements SerializerFactory<PageLayoutImageConfiguration> {

        public PageLayoutImageConfigurationSerializer createSerializer() {
            return new PageLayoutImageConfigurationSerializer();
        }
    }

    public PageLayoutImageConfigurationSerializer() {
        super("PageLayoutImageConfiguration");
    }

    @Override
    protected void serializeAttributes(PageLayoutImageConfiguration value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // These attribute names make up the written format, so renaming one changes what a reader
        // of this element has to look for.
        serializeAttribute("printRegions", new BooleanConverter(), value.isPrintRegions(), output);
        serializeAttribute("printGuidelines", new BooleanConverter(), value.isPrintGuidelines(), output);
        // Uses the overload without a converter, so the string is handed over as it is.
        serializeAttribute("fontName", value.getFontName(), output);
        // The three region colours and the guide line colour are separate attributes, and each
        // gets its own ColorConverter instance.
        serializeAttribute("regionLineColor", new ColorConverter(), value.getRegionLineColor(), output);
        serializeAttribute("regionLabelColor", new ColorConverter(), value.getRegionLabelColor(), output);
        serializeAttribute("regionLabelBackground", new ColorConverter(), value.getRegionLabelBackground(), output);
        serializeAttribute("guideLineColor", new ColorConverter(), value.getGuideLineColor(), output);
        // The label unit is converted with the style package's UnitConverter rather than one of
        // the serialize converters.
        serializeAttribute("labelUnit", new UnitConverter(), value.getLabelUnit(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:pli";
    }
}
