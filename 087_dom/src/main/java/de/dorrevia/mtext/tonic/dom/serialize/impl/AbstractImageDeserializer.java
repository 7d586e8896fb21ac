/*
 * Base for deserializers of image elements. On top of the content-element handling of its
 * superclass, it copies the uri and type attributes into the builder. It also registers handlers
 * for four child elements, each storing the already-deserialized child on the shared mBuilder. The
 * element names here must match those written by AbstractImageSerializer, or the children are not
 * routed to these handlers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Base class for deserializers of AbstractImage objects.
 *
 * @param <T> Type of AbstractImage object to deserialize
 * @param <B> Builder of AbstractImage object
 */
public abstract class AbstractImageDeserializer<T extends AbstractImage<?, ?, ?, ?>,
    B extends AbstractImage.Builder<T, B, ?>>  extends ContentElementDeserializer<T, B>
{
    /**
     * Constructor.
     *
     * @param serializedClassName The name to use for class T in XML serialization
     */
    protected AbstractImageDeserializer(String serializedClassName)
    {
        // The name is the XML element name under which subclasses of this base are read.
        super(serializedClassName);
    }


    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context)
            throws SerializationException
    {
        // Inherited attributes are applied first; the image attributes are then added to the same
        // builder.
        super.deserializeAttributes(input, context);

        // The raw attribute strings are passed on unconverted, whatever getAttributeValue returns
        // for an absent attribute.
        mBuilder.setUri(input.getAttributeValue("uri"));
        mBuilder.setType(input.getAttributeValue("type"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Each processor binds an element name to the type it is deserialized as; only the
        // callback decides where the result goes.
        registerChildElementProcessor(new ChildElementProcessor<DataUri>("DataUri", DataUri.class)
        {
            @Override
            public void processDeserializedChild(DataUri child)
                    throws SerializationException
            {
                mBuilder.setDataUri(child);
            }
        });
        // The XML element is named "Alt" while the builder property is the alt script, so renaming
        // either side breaks the round trip with the serializer.
        registerChildElementProcessor(new ChildElementProcessor<Script>("Alt", Script.class)
        {
            @Override
            public void processDeserializedChild(Script child)
                    throws SerializationException
            {
                mBuilder.setAltScript(child);
            }
        });
        // Inline image data is kept as an opaque ForeignNamespaceObject rather than interpreted
        // here.
        registerChildElementProcessor(new ChildElementProcessor<ForeignNamespaceObject>("InlineImageData", ForeignNamespaceObject.class)
        {
            @Override
            public void processDeserializedChild(ForeignNamespaceObject child)
                    throws SerializationException
            {
                mBuilder.setInlineImageData(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<InlineImageParams>("InlineImageParams", InlineImageParams.class)
        {
            @Override
            public void processDeserializedChild(InlineImageParams child)
                    throws SerializationException
            {
                mBuilder.setInlineImageParams(child);
            }
        });
    }
}
