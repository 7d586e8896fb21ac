/*
 * Base for content element deserializers that adds one shared rule. A DynamicStyles wrapper
 * element is recognised, and each DynamicStyleRef inside it is passed to the builder's
 * addDynamicStyleReference. Subclasses call super.initChildElementProcessors() to keep this rule
 * before registering their own processors.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class ContentElementDeserializer<T extends ContentElement<?, ?, ?, ?, ?>,
        B extends ContentElement.Builder<T, B, ?>> extends AbstractElementDeserializer<T, B> {

    protected ContentElementDeserializer(String serializedClassName) {
        super(serializedClassName);
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The wrapper holds its own processor set, so DynamicStyleRef is registered inside
        // DynamicStyles rather than directly on this deserializer.
        registerChildElementProcessor(new WrapperChildElementProcessor("DynamicStyles") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<DynamicStyleRef>("DynamicStyleRef",
                        DynamicStyleRef.class) {
                    @Override
                    public void processDeserializedChild(DynamicStyleRef child) throws SerializationException {
                        // Called once per DynamicStyleRef element, so a wrapper with several
                        // references hands each one to the builder in turn.
                        mBuilder.addDynamicStyleReference(child);
                    }
                });
            }
        });
    }
}
