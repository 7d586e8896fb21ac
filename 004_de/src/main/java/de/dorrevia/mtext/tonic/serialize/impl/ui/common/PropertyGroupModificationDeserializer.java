/*
 * Reads a PropertyGroupModification element, reusing the attribute handling of
 * AbstractUIModificationDeserializer and adding a localizable title. A new
 * PropertyGroupModification.Builder is created for each object. The parent checks are switched
 * off, so the element is accepted under any parent.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroupModification;

/**
 * Deserializer for {@link PropertyGroupModification} instances.
 */
public class PropertyGroupModificationDeserializer extends AbstractUIModificationDeserializer<PropertyGroupModification, PropertyGroupModification.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PropertyGroupModification>
    {
        @Override
        public PropertyGroupModificationDeserializer createDeserializer()
        {
            return new PropertyGroupModificationDeserializer();
        }
    }

    public PropertyGroupModificationDeserializer()
    {
        super("PropertyGroupModification");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        // Superclass attributes are read first, then the title is set on the same builder from the
        // "title" attribute through LocalizableConverter.
        super.deserializeAttributes(input, context);
        
        mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
    }

    @Override
    protected PropertyGroupModification.Builder createBuilder(Object parent)
    {
        // The parent argument is ignored; every modification starts from a new builder.
        return PropertyGroupModification.builder();
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        // Returning null here and true from checkParentObject means no parent type is required or
        // checked.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parentObject)
    {
        return true;
    }
}
