/*
 * Process-wide registry that maps a value class to a factory producing its deserializer. It also
 * maps namespace-qualified element keys to classes for elements from external namespaces. On
 * construction the single instance registers built-in deserializers for Integer, Float, Double,
 * Boolean, String and Long. It then lets each DeserializerRegistrar service found in the
 * ServiceRegistry add more. When the ServiceRegistry reports its services cleared, both maps are
 * emptied and filled again in the same order.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

public class DeserializerRegistry
{
    /**
     * Keyed by the exact Class object. A later put for the same class replaces the earlier
     * factory.
     */
    private Map<Class<?>, AbstractDeserializer.DeserializerFactory> mDeserializerFactories = new HashMap<>();
    /**
     * Keys have the form urn + "/" + element name, for example "urn:x/Item".
     */
    private Map<String, Class<?>> mExternalNamespaces = new HashMap<>();

    /**
     * Created when the class is initialised. The constructor has registered everything before
     * getInstance can hand it out.
     */
    private static final DeserializerRegistry INSTANCE = new DeserializerRegistry();

    private DeserializerRegistry()
    {
        registerDeserializers();

        // Keeps the maps in step with the service set. Without it, factories added by services
        // that were cleared would stay registered.
        ServiceRegistry.getInstance().addListener(new ServiceRegistry.Listener()
        {
            @Override
            public void servicesCleared()
            {
                // Both maps are emptied before re-registering so no entry from a removed service
                // survives.
                mDeserializerFactories.clear();
                mExternalNamespaces.clear();
                registerDeserializers();
            }
        });
    }

    public final static DeserializerRegistry getInstance()
    {
        return INSTANCE;
    }

    private void registerDeserializers()
    {
        // Built-ins go first, so a registrar that registers the same class afterwards replaces the
        // built-in one.
        registerBuiltInDeserializers();

        final Iterable<DeserializerRegistrar> services = ServiceRegistry.getInstance()
                .getServices(DeserializerRegistrar.class);

        for (DeserializerRegistrar service : services)
        {
            service.register(this);
        }
    }

    /**
     * Base for the built-in scalar deserializers. It reads one element's text and hands it to
     * parse, so each subclass only supplies the text-to-value step.
     */
    private static abstract class PrimitiveObjectDeserializer<T> extends AbstractDeserializer<T>
    {
        protected PrimitiveObjectDeserializer()
        {
            super(null);
        }

        protected abstract T parse(final String value) throws SerializationException;

        @Override
        public T deserialize(final Input input, final DeserializerContext context) throws SerializationException
        {
            // requireElement throws unless the input is on a START_ELEMENT whose name matches the
            // expected name, ignoring case.
            final String elementName = getElementName(context);

            input.requireElement(elementName);

            // The tracking info is pushed only for the duration of parse and popped in finally.
            // This keeps the tracking stack balanced even when parse throws.
            SourceTrack.Info info = getCurrentSourceTrackingInfo(input);
            context.getSourceTrackContext().pushSourceTrackInfo(info);
            T result;
            try
            {
                result = parse(input.getElementText());
            }
            finally
            {
                context.getSourceTrackContext().popSourceTrackInfo();
            }

            // Runs after the pop, so the enclosing tracking info is passed as the current one
            // alongside this element's own info.
            checkSourceTracking(input, info, result, elementName, context.getSourceTrackContext().getCurrentSourceTrackInfo());
            return result;
        }

        @Override
        protected T createDeserializedObject() throws SerializationException
        {
            // Scalars are always produced by parse, so this creation path is unsupported.
            throw new UnsupportedOperationException("createDeserializedObject()");
        }
    }

    private void registerBuiltInDeserializers()
    {
        // Text such as "12a" or "3000000000" (beyond int range) becomes a SerializationException
        // with the NumberFormatException as its cause.
        registerDeserializer(Integer.class, new PrimitiveObjectDeserializer<Integer>()
        {
            @Override
            protected Integer parse(final String value) throws SerializationException
            {
                try
                {
                    return Integer.valueOf(value);
                }
                catch (NumberFormatException e)
                {
                    throw new SerializationException("Failed to deserialize an integer value.", e);
                }
            }
        });

        registerDeserializer(Float.class, new PrimitiveObjectDeserializer<Float>()
        {
            @Override
            protected Float parse(final String value) throws SerializationException
            {
                try
                {
                    return Float.valueOf(value);
                }
                catch (NumberFormatException e)
                {
                    throw new SerializationException("Failed to deserialize a float value.", e);
                }
            }
        });

        registerDeserializer(Double.class, new PrimitiveObjectDeserializer<Double>()
        {
            @Override
            protected Double parse(final String value) throws SerializationException
            {
                try
                {
                    return Double.valueOf(value);
                }
                catch (NumberFormatException e)
                {
                    throw new SerializationException("Failed to deserialize a float value.", e);
                }
            }
        });

        // Boolean.valueOf never fails: "true" in any letter case gives true and all other text
        // gives false.
        registerDeserializer(Boolean.class, new PrimitiveObjectDeserializer<Boolean>()
        {
            @Override
            protected Boolean parse(final String value) throws SerializationException
            {
                return Boolean.valueOf(value);
            }
        });

        // The element text is returned unchanged, without trimming.
        registerDeserializer(String.class, new PrimitiveObjectDeserializer<String>()
        {
            @Override
            protected String parse(final String value) throws SerializationException
            {
                return value;
            }
        });

        registerDeserializer(Long.class, new PrimitiveObjectDeserializer<Long>()
        {
            @Override
            protected Long parse(final String value) throws SerializationException
            {
                try
                {
                    // The primitive long is boxed to Long on return.
                    return Long.parseLong(value);
                }
                catch (NumberFormatException e)
                {
                    throw new SerializationException("Failed to deserialize a long value.", e);
                }
            }
        });
    }

    /**
     * Stores a factory, so each lookup may receive a fresh deserializer. Any factory already
     * stored for the class is replaced.
     */
    public <T> void registerDeserializerFactory(final Class<T> valueClass,
            final AbstractDeserializer.DeserializerFactory<T> deserializerFactory)
    {
        mDeserializerFactories.put(valueClass, deserializerFactory);
    }

    /**
     * Raw-typed variant for callers holding a Class without a matching type parameter. It stores
     * the factory the same way.
     */
    @SuppressWarnings("unchecked,rawtypes")
    public void registerUnboundDeserializerFactory(final Class valueClass,
            final AbstractDeserializer.DeserializerFactory deserializerFactory)
    {
        mDeserializerFactories.put(valueClass, deserializerFactory);
    }

    /**
     * Keys the class by the part of its name after the last dot. For example, class a.b.Item under
     * urn "urn:x" is stored as "urn:x/Item", and a nested class a.b.Outer$Inner is stored as
     * "urn:x/Outer$Inner".
     */
    public void registerExternalNamespace(final String urn, final Class valueClass)
    {
        String elementName = valueClass.getName();
        final int dot = elementName.lastIndexOf('.');

        if (dot > -1)
        {
            elementName = elementName.substring(dot + 1);
        }

        mExternalNamespaces.put(urn + "/" + elementName, valueClass);
    }

    /**
     * Same key form, but with an explicit element name for elements whose name differs from the
     * class name.
     */
    public void registerExternalNamespace(final String urn, final String elementName, final Class valueClass)
    {
        mExternalNamespaces.put(urn + "/" + elementName, valueClass);
    }

    /**
     * Two-step lookup: urn and element name lead to a class, then the class leads to a factory. It
     * returns null if either step finds nothing, otherwise a deserializer from the factory.
     */
    public Deserializer<?> getExternalDeserializer(final String elementName, final String urn)
    {
        final Class externalClass = mExternalNamespaces.get(urn + "/" + elementName);

        if (externalClass == null)
        {
            return null;
        }

        final AbstractDeserializer.DeserializerFactory factory = mDeserializerFactories.get(externalClass);
        return factory == null ? null : factory.createDeserializer();
    }

    /**
     * Wraps a built-in deserializer so every lookup returns the same instance, which all reads
     * then share.
     */
    private static final class SingletonDeserializerFactory<T> implements AbstractDeserializer.DeserializerFactory<T>
    {
        private final Deserializer<T> mInstance;

        public SingletonDeserializerFactory(final Deserializer<T> instance)
        {
            this.mInstance = instance;
        }

        @Override
        public Deserializer<T> createDeserializer()
        {
            return mInstance;
        }
    }

    private <T> void registerDeserializer(final Class<T> valueClass, Deserializer<T> deserializer)
    {
        mDeserializerFactories.put(valueClass, new SingletonDeserializerFactory<>(deserializer));
    }

    /**
     * Expects the class to be registered. needDeserializer is the variant that reports a missing
     * factory as a SerializationException.
     */
    @SuppressWarnings("unchecked")
    public <T> Deserializer<T> getDeserializer(final Class<T> valueClass)
    {
        final AbstractDeserializer.DeserializerFactory factory = mDeserializerFactories.get(valueClass);
        return (Deserializer<T>) factory.createDeserializer();
    }

    /**
     * Accepts a subtype parameter but looks up only the given class itself, so a factory
     * registered for its superclass is not found.
     */
    @SuppressWarnings("unchecked")
    public <T> Deserializer<T> needDeserializer(final Class<? extends T> valueClass) throws SerializationException
    {
        final AbstractDeserializer.DeserializerFactory factory = mDeserializerFactories.get(valueClass);

        if (factory == null)
        {
            throw new SerializationException("No deserializer factory found for class " + valueClass);
        }

        return (Deserializer<T>) factory.createDeserializer();
    }
}
