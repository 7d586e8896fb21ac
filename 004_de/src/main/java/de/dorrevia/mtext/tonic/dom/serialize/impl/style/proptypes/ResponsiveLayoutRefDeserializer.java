package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The deserializer for the {@link ResponsiveLayoutRef} XML element
 *
 */
public class ResponsiveLayoutRefDeserializer extends AbstractBuilderDeserializer<ResponsiveLayoutRef,
        ResponsiveLayoutRef.Builder>
{
    /*-- Factory class -------------------------------------------------------*/
    /**
     * The factory to create ResponsiveLayoutRefDeserializer objects
     */
    public static class Factory implements DeserializerFactory<ResponsiveLayoutRef>
    {
        @Override
        public ResponsiveLayoutRefDeserializer createDeserializer()
        {
            // Each call returns a new deserializer, so mBuilder state is never shared between
            // elements.
            return new ResponsiveLayoutRefDeserializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor
     */
    public ResponsiveLayoutRefDeserializer()
    {
        // This element name must equal the one ResponsiveLayoutRefSerializer uses.
        super("ResponsiveLayoutRef");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Deserialize the XML attributes of the element
     * @param input the input
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context)
            throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // The lowercase "uri" matches ResponsiveLayoutRefSerializer. The raw text goes to setUri
        // with no conversion.
        mBuilder.setUri(input.getAttributeValue("uri"));
    }

    /**
     * Create the ResponsiveLayoutRef builder for this XML element
     * @param parent the parent object
     * @return the builder
     */
    @Override
    protected ResponsiveLayoutRef.Builder createBuilder(final Object parent)
    {
        // The parent is not passed to the builder.
        return ResponsiveLayoutRef.builder();
    }

    /**
     * Get the required parent object class
     * @return the parent object class
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        // No parent class is required. Together with checkParentObject returning true, any parent
        // is accepted.
        return null;
    }

    /**
     * Check whether a passed parent object is allowed
     * @return true (always allowed)
     */
    @Override
    protected boolean checkParentObject(final Object parent)
    {
        return true;
    }
}
