/*
 * Base for builder-based deserializers of AbstractStyleVariant subtypes. On top of the inherited
 * child processors, it registers one for a "MediaQuery" child, which is read as a MediaQuery and
 * set on the builder. Subclasses supply only the element name.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * abstract deserializer for AbstractStyleVariant objects. Part of Tonic - mtext content editor.
 *
 * @see AbstractStyleVariant.Builder
 */
public abstract class AbstractStyleVariantDeserializer<T extends AbstractStyleVariant<?, ?>, B extends AbstractStyleVariant.Builder<T, B, ?, ?>> extends AbstractBuilderDeserializer<T, B>
{
    protected AbstractStyleVariantDeserializer (String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void initChildElementProcessors ()
    {
        super.initChildElementProcessors();

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<MediaQuery>("MediaQuery", MediaQuery.class)
        {
            @Override
            public void processDeserializedChild (MediaQuery child) throws SerializationException
            {
                // The processor is an inner class, so mBuilder here is the enclosing
                // deserializer's builder for the variant currently being read.
                mBuilder.setMediaQuery(child);
            }
        });
    }
}
