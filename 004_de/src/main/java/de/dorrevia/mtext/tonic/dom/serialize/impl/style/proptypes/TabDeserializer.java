package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The deserializer the deserialize a Tab object.
 *
 */
public class TabDeserializer extends AbstractBuilderDeserializer<Tab,Tab.Builder>
{
    /*-- Factory classes -----------------------------------------------------*/
    /**
     * The factory to create TabDeserializer objects.
     *
     */
    public static class Factory implements DeserializerFactory<Tab>
    {
        /**
         * Create a TabDeserializer object.
         * @return the created deserializer object
         */
        @Override
        public TabDeserializer createDeserializer()
        {
            // Each call returns a new deserializer, so mBuilder state is never shared between
            // elements.
            return new TabDeserializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor for the deserializer.
     */
    public TabDeserializer()
    {
        // This element name must equal the one TabSerializer uses, and the one TabsDeserializer
        // registers for its children.
        super("Tab");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Deserialize the attributes of the object.
     * @param input the input
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context)
            throws SerializationException
    {
        // The base attributes are read before the Tab attributes.
        super.deserializeAttributes(input, context);

        // Each attribute is read as raw text and turned into its typed value by the same converter
        // that TabSerializer uses to write it. The attribute names must match as well.
        mBuilder.setPosition(new UnitValueConverter().deconvert(input.getAttributeValue("position")));
        mBuilder.setTabType(new TabTypeConverter().deconvert(input.getAttributeValue("tabType")));
        mBuilder.setUnderlineStyle(new UnderlineStyleConverter().deconvert(input.getAttributeValue("underlineStyle")));
    }

    /**
     * Create the Tab builder object used to create the Tab object.
     * @return the created builder object
     */
    @Override
    protected Tab.Builder createBuilder(final Object parent)
    {
        // This is the only deserializer here whose builder is given the parent.
        final Tab.Builder result = Tab.builder();

        // the parent object is also set as the context of the builder
        result.setContext(parent);

        return result;
    }

    /**
     * Get the required parent object class
     * @return the parent object class
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        // No parent class is required. Because checkParentObject also returns true, the parent
        // handed to setContext may be any object.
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
