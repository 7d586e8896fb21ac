package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The deserializer for the {@link PageLayouts} XML element
 *
 */
public class PageLayoutsDeserializer extends AbstractBuilderDeserializer<PageLayouts,PageLayouts.Builder>
{
    /*-- Factory class -------------------------------------------------------*/
    /**
     * The factory to create PageLayoutsDeserializer objects
     */
    public static class Factory implements DeserializerFactory<PageLayouts>
    {
        /**
         * Each call returns a new deserializer, so the state held in mBuilder for one element is
         * never shared with another element.
         */
        @Override
        public PageLayoutsDeserializer createDeserializer()
        {
            return new PageLayoutsDeserializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor
     */
    public PageLayoutsDeserializer()
    {
        // This element name must equal the one PageLayoutsSerializer passes to its constructor, or
        // written documents cannot be read back.
        super("PageLayouts");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Deserialize the attributes of the XML element
     * @param input the input
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context)
            throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // The attribute name matches the one PageLayoutsSerializer writes. The text goes to the
        // builder as read, with no converter.
        mBuilder.setParentRef(input.getAttributeValue("parentRef"));
    }

    /**
     * Initialize the child element processors used to deserialize the child elements
     */
    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Each child element name maps to exactly one builder setter. All four names must stay
        // identical to those in PageLayoutsSerializer.serializeElements.
        registerChildElementProcessor(new ChildElementProcessor<PageLayout>("First", PageLayout.class)
        {
            @Override
            public void processDeserializedChild(final PageLayout child) throws SerializationException
            {
                mBuilder.setLocalFirst(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<PageLayout>("Front", PageLayout.class)
        {
            @Override
            public void processDeserializedChild(final PageLayout child) throws SerializationException
            {
                mBuilder.setLocalFront(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<PageLayout>("Back", PageLayout.class)
        {
            @Override
            public void processDeserializedChild(final PageLayout child) throws SerializationException
            {
                mBuilder.setLocalBack(child);
            }
        });

        // The element name is DefaultPageLayout, while the builder setter is setLocalDefault.
        registerChildElementProcessor(new ChildElementProcessor<PageLayout>("DefaultPageLayout", PageLayout.class)
        {
            @Override
            public void processDeserializedChild(final PageLayout child) throws SerializationException
            {
                mBuilder.setLocalDefault(child);
            }
        });
    }

    /**
     * Create the PageLayouts builder for this XML element
     * @param parent the parent object
     * @return the builder
     */
    @Override
    protected PageLayouts.Builder createBuilder(final Object parent)
    {
        // The parent is not used here. TabDeserializer, by contrast, hands its parent to the
        // builder.
        return PageLayouts.builder();
    }

    /**
     * Get the required parent object class
     * @return the parent object class
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        // No parent class is required. Because checkParentObject also returns true, a PageLayouts
        // element is accepted under any parent.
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
