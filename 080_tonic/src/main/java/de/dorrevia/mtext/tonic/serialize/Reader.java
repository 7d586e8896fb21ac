/*
 * Reads one value from an Input by stepping through its events and letting a deserializer from
 * DeserializerRegistry consume each element it meets. The value class is either given directly or
 * resolved from the first element name by a ValueClassProvider. Each read gets a new
 * DeserializerContext. That context is seeded with a parent object when one is passed in or found
 * in a ParentContext in the context registry.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class Reader
{
    // Returns null when no ParentContext is registered, in which case the read starts with an
    // empty object stack.
    private Object getParentFromContext()
    {
        ParentContext parentContext = ContextRegistry.getInstance().get(ParentContext.class);
        return parentContext == null ? null : parentContext.getParentObject();
    }

    public <T> T read(final Input input, final Class<T> valueClass) throws SerializationException
    {
        return read(input, valueClass, getParentFromContext());
    }

    public <T> T read(final Input input, final Class<T> valueClass,
            final Object parent) throws SerializationException
    {
        return read(input, valueClass, null, parent);
    }

    public <T> T read(final Input input,
            final ValueClassProvider<? extends T> valueClassProvider) throws SerializationException
    {
        return read(input, valueClassProvider, getParentFromContext());
    }

    public <T> T read(final Input input,
            final ValueClassProvider<? extends T> valueClassProvider,
            final Object parent) throws SerializationException
    {
        return read(input, null, valueClassProvider, parent);
    }

    // The public overloads always set exactly one of valueClass and valueClassProvider.
    private <T> T read(final Input input,
            Class<? extends T> valueClass,
            final ValueClassProvider<? extends T> valueClassProvider,
            final Object parent) throws SerializationException
    {
        final DeserializerContext context = new DeserializerContext();

        // The parent becomes the current deserialized object seen by the first deserializer.
        if (parent != null)
        {
            context.pushDeserializedObject(parent);
        }

        T result = null;

        while (input.hasNext())
        {
            input.next();

            switch (input.getEventType())
            {
                case START_ELEMENT:
                    // the value class is resolved once from the first element and reused afterwards
                    if (valueClass == null)
                    {
                        valueClass = valueClassProvider.provideClass(input.getElementName());
                    }

                    // Throws a SerializationException when no factory is registered for the
                    // resolved class.
                    final Deserializer<T> deserializer = DeserializerRegistry.getInstance().needDeserializer(valueClass);
                    result = deserializer.deserialize(input, context);
                    break;

                // An END_ELEMENT at this level ends the read with the most recent result. If the
                // input runs out first, the last result is returned, or null when no element was
                // started.
                case END_ELEMENT:
                    return result;
            }
        }

        return result;
    }

    public interface ValueClassProvider<T>
    {
        Class<? extends T> provideClass(String elementName);
    }
}
