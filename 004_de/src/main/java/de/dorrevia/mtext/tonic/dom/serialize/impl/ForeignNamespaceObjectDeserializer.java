/*
 * Wraps content that belongs to a foreign XML namespace in a ForeignNamespaceObject.
 * deserializeElements moves the input one event forward. If that event starts an element, it asks
 * DeserializerRegistry for the external deserializer registered under that element name and
 * namespace, and stores that deserializer's result. Otherwise it stores the element text.
 * createDeserializedObject then wraps whatever was stored, so it depends on deserializeElements
 * having run first. The constructor passes null as the element name.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ForeignNamespaceObjectDeserializer extends AbstractDeserializer {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ForeignNamespaceObject> {
        public ForeignNamespaceObjectDeserializer createDeserializer() {
            return new ForeignNamespaceObjectDeserializer();
        }
    }

    /**
     * Holds either the object built by the external deserializer or the element's text;
     * createDeserializedObject wraps it as-is.
     */
    private Object mDeserializedObject;

    public ForeignNamespaceObjectDeserializer() {
        super(null);
    }

    @Override
    protected ForeignNamespaceObject createDeserializedObject() throws SerializationException {
        return new ForeignNamespaceObject(mDeserializedObject);
    }

    @Override
    protected void deserializeElements(Input input, DeserializerContext context) throws SerializationException {
        input.next();
        if (input.getEventType() == Input.Event.START_ELEMENT) {
            context.incInputLevel();
            String foreignNamespace = input.getNamespace();
            @SuppressWarnings("rawtypes")
            Deserializer des = DeserializerRegistry.getInstance().getExternalDeserializer(input.getElementName(), foreignNamespace);
            String contextPropertyName = context.getPropertyName();
            if (des == null) {
                // If no deserializer is registered for this name and namespace, reading stops here
                // with the namespace in the message.
                throw new SerializationException("Unexpected external namespace, no deserializer registered for " + foreignNamespace);
            } else {
                try {
                    // The property name is cleared so the nested deserializer does not inherit the
                    // wrapper's property. The finally block restores it even when the nested
                    // deserializer throws.
                    context.setPropertyName(null);
                    mDeserializedObject = des.deserialize(input, context);
                } finally {
                    context.setPropertyName(contextPropertyName);
                }
            }
        } else {
            context.decInputLevel();
            // When no child element follows, the foreign content is plain text and is kept as a
            // String.
            mDeserializedObject = input.getElementText();
        }
    }
}
