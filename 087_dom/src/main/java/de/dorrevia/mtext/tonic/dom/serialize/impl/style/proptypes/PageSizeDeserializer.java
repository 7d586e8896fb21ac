/*
 * Rebuilds a PageSize from its name, width and height attributes. deserializeAttributes stores the
 * name as a string and the two sizes as UnitValue props converted by UnitValueConverter.
 * createDeserializedObject reads them back by key and hands them to the PageSize.newPageSize
 * factory method.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A deserializer for PageSize objects.
 */
public class PageSizeDeserializer extends AbstractPropDeserializer<PageSize> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<PageSize> {

        /**
         * @see DeserializerFactory#createDeserializer()
         */
        public PageSizeDeserializer createDeserializer() {
            return new PageSizeDeserializer();
        }

    }

    public PageSizeDeserializer() {
        super("PageSize");
    }

    /**
     * @see AbstractDeserializer#deserializeAttributes(de.dorrevia.mtext.tonic.serialize.Input, DeserializerContext)
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The prop keys SerializedWidth and SerializedHeight must match the keys read in
        // createDeserializedObject. The attribute names name, width and height must match those
        // PageSizeSerializer writes.
        setProp("Name", input.getAttributeValue("name"));
        setProp("SerializedWidth", new UnitValueConverter().deconvert(input.getAttributeValue("width")));
        setProp("SerializedHeight", new UnitValueConverter().deconvert(input.getAttributeValue("height")));
    }

    /**
     * @see AbstractPropDeserializer#createDeserializedObject()
     */
    @Override
    protected PageSize createDeserializedObject() throws SerializationException {

        // Builds through the factory method rather than a constructor. This override declares
        // SerializationException, unlike the LineStyle and RegionAnchor ones.
        return PageSize.newPageSize((String) getProp("Name"),
                (UnitValue) getProp("SerializedWidth"), (UnitValue) getProp("SerializedHeight"));
    }

}
