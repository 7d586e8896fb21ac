/*
 * Base deserializer for content elements: subclasses pass their serialized class name up and
 * inherit the reading of dynamic style references on top of what AbstractElementDeserializer
 * registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Base (de-)serializer for <code>ContentElements</code>.
 *
 */
public abstract class ContentElementDeserializer<T extends ContentElement<?,?,?,?,?>, B extends ContentElement.Builder<T, B, ?>>
    extends AbstractElementDeserializer<T,B>
{
    protected ContentElementDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Super runs first so that processors registered by AbstractElementDeserializer are kept
        // alongside the one added here.
        super.initChildElementProcessors();

        // DynamicStyleRef elements are recognised only inside a DynamicStyles wrapper element, not
        // directly under the content element; each one found there is passed to
        // addDynamicStyleReference, once per element.
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("DynamicStyles") {

            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef>("DynamicStyleRef", de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef.class)
                {
                    @Override
                    public void processDeserializedChild(de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef child) throws SerializationException
                    {
                        mBuilder.addDynamicStyleReference(child);
                    }
                });
            }
        });
    }
}
