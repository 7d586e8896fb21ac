/*
 * Deserializes one value from an Input that may already sit inside a larger document. All four
 * public read overloads feed one private loop. They differ in whether the target class is fixed or
 * picked from the element name by a ValueClassProvider, and whether the parent is passed in or
 * taken from the ParentContext in the ContextRegistry (null when none is registered).
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Reader which can deserialize objects from an {@link Input} which are not at
 * the top level, but maybe in the middle of the other objects.
 * 
 */
public class Reader {
    /**
     * Chooses the class to deserialize from the name of the start element just reached.
     */
    public interface ValueClassProvider<T> {
        public Class<? extends T> provideClass(String elementName);
    }

    private Object getParentFromContext() {
        ParentContext parentContext = ContextRegistry.getInstance().get(
                ParentContext.class);
        return parentContext == null ? null : parentContext.getParentObject();
    }

    public <T> T read(Input input, Class<T> valueClass) throws SerializationException {
        return read(input, valueClass, getParentFromContext());
    }

    public <T> T read(Input input, Class<T> valueClass, Object parent)
            throws SerializationException {
        return read(input, valueClass, null, parent);
    }

    public <T> T read(Input input,
            ValueClassProvider<? extends T> valueClassProvider)
            throws SerializationException {
        return read(input, valueClassProvider, getParentFromContext());
    }

    public <T> T read(Input input,
            ValueClassProvider<? extends T> valueClassProvider, Object parent)
            throws SerializationException {
        return read(input, null, valueClassProvider, parent);
    }

    private <T> T read(Input input, Class<? extends T> valueClass,
            ValueClassProvider<? extends T> valueClassProvider, Object parent)
            throws SerializationException {
        // A fresh context for each call; when a parent is given, it is the first object pushed
        // onto it.
        DeserializerContext context = new DeserializerContext();
        if (parent != null)
            context.pushDeserializedObject(parent);
        
        T result = null;
        for (;;) {
            if (!input.hasNext())
                break;
            input.next();
            switch (input.getEventType()) {
            case START_ELEMENT:
                // The provider is asked only while valueClass is still null, so the class chosen
                // for the first start element is reused for any later one in this loop.
                if (valueClass == null)
                    valueClass = valueClassProvider.provideClass(input
                            .getElementName());
                Deserializer<T> deserializer = DeserializerRegistry
                        .getInstance().needDeserializer(valueClass);
                result = deserializer.deserialize(input, context);
                break;
            // An END_ELEMENT reaching this loop ends the read with the last result; if the input
            // runs out first, the loop exits and returns it too, which is null when no
            // START_ELEMENT occurred.
            case END_ELEMENT:
                return result;
                
            default:
                break;
            }
        }
        
        return result;
    }
}
