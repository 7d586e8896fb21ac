package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;

/**
 * The deserializer for the {@link Tabs} XML element
 *
 */
public class TabsDeserializer extends AbstractBuilderDeserializer<Tabs,Tabs.Builder>
{
    /*-- Factory class -------------------------------------------------------*/
    /**
     * The factory to create TabsDeserializer objects
     */
    public static class Factory implements DeserializerFactory<Tabs>
    {
        @Override
        public TabsDeserializer createDeserializer()
        {
            // Each call returns a new deserializer, so mBuilder state is never shared between
            // elements.
            return new TabsDeserializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor
     */
    public TabsDeserializer()
    {
        // This element name must equal the one TabsSerializer uses.
        super("Tabs");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Initialize the child element processors used to deserialize the child elements
     */
    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Only "Tab" children are registered, with no processDeserializedChild override. Handling
        // of each Tab is therefore left to ChildElementProcessor's default.
        registerChildElementProcessor(new ChildElementProcessor<>("Tab", Tab.class));
    }

    /**
     * Create the Tabs builder for this XML element
     * @param parent the parent object
     * @return the builder
     */
    @Override
    protected Tabs.Builder createBuilder(final Object parent)
    {
        // The parent is not passed to this builder, unlike the one in TabDeserializer.
        return Tabs.builder();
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
