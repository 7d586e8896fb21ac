/*
 * Holds one eagerly built map from value class to deserializer factory, plus a map from
 * namespace-qualified element names to classes for external content. Construction fills both maps
 * with built-in number, boolean and string deserializers and then lets each DeserializerRegistrar
 * service add its own. A ServiceRegistry listener empties both maps and repeats that same
 * registration whenever services are cleared. Lookups go either straight by class, or by element
 * name and namespace to a class and then to its factory.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

public class DeserializerRegistry {

    private Map<Class<?>, AbstractDeserializer.DeserializerFactory> mDeserializerFactories;
    private Map<String, Class<?>> mExternalNamespaces;

    private static final DeserializerRegistry INSTANCE = new DeserializerRegistry();

    private DeserializerRegistry() {

        mDeserializerFactories = new HashMap<>();
        mExternalNamespaces = new HashMap<>();

        registerDeserializers();

        // The listener keeps both maps in step with the current services; without it, entries from
        // providers dropped by a clear would stay reachable.
        ServiceRegistry.getInstance().addListener(new ServiceRegistry.Listener() {

            @Override
            public void servicesCleared() {
                // remove all deserializer registrations. the registration information
                // have to be retrieved from the service providers which offer
                // the deserializers for the corresponding entities.
                mDeserializerFactories.clear();
                mExternalNamespaces.clear();

                // repeat initial/startup registration
                registerDeserializers();
            }
        });
    }

    public static final DeserializerRegistry getInstance() {
        return INSTANCE;
    }

    private void registerDeserializers() {
        // Built-ins go in first, so a registrar that registers the same class afterwards replaces
        // the built-in factory, because put overwrites an existing key.
        registerBuiltInDeserializers();

        // now register known deserializers from service providers
        Iterable<DeserializerRegistrar> services = ServiceRegistry.getInstance().getServices(DeserializerRegistrar.class);
        for (DeserializerRegistrar service : services) {
            service.register(this);
        }
    }

    /**
     * Base for the built-in types: it reads one element's text and hands it to parse, so each
     * subclass only maps a string to a value.
     */
    private static abstract class PrimitiveObjectDeserializer<T> extends AbstractDeserializer<T> {
        protected PrimitiveObjectDeserializer() {
            super(null);
        }

        protected abstract T parse(String text) throws SerializationException;

        @Override
        public T deserialize(Input input, DeserializerContext context) throws SerializationException {
            String elementName = getElementName(context);
            input.requireElement(elementName);
            SourceTrack.Info info = getCurrentSourceTrackingInfo(input);
            // The element's tracking info is current only while parsing; the pop sits in finally
            // so a failed parse leaves the tracking stack as it found it.
            context.getSourceTrackContext().pushSourceTrackInfo(info);
            T result;
            try {
                result = parse(input.getElementText());
            } finally {
                context.getSourceTrackContext().popSourceTrackInfo();
            }
            // This runs after the pop, so the info current at this point is the enclosing one,
            // passed in as the parent.
            checkSourceTracking(input, info, result, elementName, context.getSourceTrackContext().getCurrentSourceTrackInfo());
            return result;
        }

        @Override
        protected T createDeserializedObject() throws SerializationException {
            // deserialize here builds the value through parse and does not call this.
            throw new UnsupportedOperationException("createDeserializedObject()");
        }

    }

    private void registerBuiltInDeserializers() {
        registerDeserializer(Integer.class, new PrimitiveObjectDeserializer<Integer>() {
            @Override
            protected Integer parse(String text) throws SerializationException {
                try {
                    // For example, text "42" gives 42, while "4x" raises NumberFormatException,
                    // which is rewrapped so callers only see SerializationException.
                    return Integer.valueOf(text);
                } catch(NumberFormatException e) {
                    throw new SerializationException("Failed to deserialize an integer value.", e);
                }
            }
        });

        registerDeserializer(Float.class, new PrimitiveObjectDeserializer<Float>() {
            @Override
            protected Float parse(String text) throws SerializationException {
                try {
                    return Float.valueOf(text);
                } catch(NumberFormatException e) {
                    throw new SerializationException("Failed to deserialize a float value.", e);
                }
            }
        });

        registerDeserializer(Double.class, new PrimitiveObjectDeserializer<Double>() {
            @Override
            protected Double parse(String text) throws SerializationException {
                try {
                    return Double.valueOf(text);
                } catch(NumberFormatException e) {
                    throw new SerializationException("Failed to deserialize a float value.", e);
                }
            }
        });

        registerDeserializer(Boolean.class, new PrimitiveObjectDeserializer<Boolean>() {
            @Override
            protected Boolean parse(String text) throws SerializationException {
                // This cannot fail: only "true" in any letter case gives true, and any other text,
                // such as "yes" or "1", gives false.
                return Boolean.valueOf(text);
            }
        });

        registerDeserializer(String.class, new PrimitiveObjectDeserializer<String>() {
            @Override
            protected String parse(String text) throws SerializationException {
                return text;
            }
        });

        registerDeserializer(Long.class, new PrimitiveObjectDeserializer<Long>() {
            @Override
            protected Long parse(String text) throws SerializationException {
                try {
                    // parseLong returns a primitive that is boxed on return; "9223372036854775808"
                    // overflows and is reported like any other unparsable text.
                    return Long.parseLong(text);
                } catch(NumberFormatException e) {
                    throw new SerializationException("Failed to deserialize a long value.", e);
                }
            }
        });
    }

    public <T> void registerDeserializerFactory(Class<T> valueClass, AbstractDeserializer.DeserializerFactory<T> deserializerFactory) {
        mDeserializerFactories.put(valueClass, deserializerFactory);
    }

    /**
     * Uses the same map as the typed variant but with raw types, for callers whose class and
     * factory lack a matching type parameter; an existing entry for the class is replaced.
     */
    public void registerUnboundDeserializerFactory(Class valueClass, AbstractDeserializer.DeserializerFactory deserializerFactory) {
        mDeserializerFactories.put(valueClass, deserializerFactory);
    }

    public void registerExternalNamespace(String urn, Class valueClass) {
        // Build key from simple class name.
        // Subclasses of the class have to be registered manually if they are to
        // be serialized/deserialized externally, too.
        String elementName = valueClass.getName(); // default is the fully qualified class name
        // The key part is the text after the last dot of the binary name: a.b.Foo gives Foo, and a
        // nested a.b.Outer$Inner gives Outer$Inner. With urn u, the stored key is u/Foo.
        int dot = elementName.lastIndexOf('.');
        if (dot > -1) {
            elementName = elementName.substring(dot + 1);
        }
        // use the urn as key prefix to keep elements with the same name but of different namespaces apart
        mExternalNamespaces.put(urn + "/" + elementName, valueClass);
    }

    public void registerExternalNamespace(String urn, String elementName, Class valueClass) {
        // use the urn as key prefix to keep elements with the same name but of different namespaces apart
        mExternalNamespaces.put(urn + "/" + elementName, valueClass);
    }

    public Deserializer<?> getExternalDeserializer(String elementName, String urn) {
        // Two lookups are made, element name and urn to class, then class to factory; a miss in
        // either returns null rather than throwing.
        Class externalClass = mExternalNamespaces.get(urn + "/" + elementName);
        if (externalClass == null) {
            return null;
        }
        AbstractDeserializer.DeserializerFactory factory = mDeserializerFactories.get(externalClass);
        return factory == null ? null : factory.createDeserializer();
    }

    /**
     * Returns the same instance on every call, so each built-in deserializer is shared by all
     * lookups of its class.
     */
    private static final class SingletonDeserializerFactory<T> implements AbstractDeserializer.DeserializerFactory<T> {

        private final Deserializer<T> mInstance;

        public SingletonDeserializerFactory(Deserializer<T> instance) {
            mInstance = instance;
        }

        @Override
        public Deserializer<T> createDeserializer() {
            return mInstance;
        }
    }

    private <T> void registerDeserializer(Class<T> valueClass, Deserializer<T> deserializer) {
        mDeserializerFactories.put(valueClass, new SingletonDeserializerFactory<T>(deserializer));
    }

    public <T> Deserializer<T> getDeserializer(Class<T> valueClass) {
        AbstractDeserializer.DeserializerFactory factory = mDeserializerFactories.get(valueClass);
        // Returns whatever the registered factory produces: the shared instance for built-ins, or
        // whatever a registrar's factory builds.
        return (Deserializer<T>) factory.createDeserializer();
    }

    public <T> Deserializer<T> needDeserializer(Class<? extends T> valueClass) throws SerializationException {
        // Lookup is by exact class, so a subclass without its own entry finds no factory and fails
        // with a SerializationException naming the class.
        AbstractDeserializer.DeserializerFactory factory = mDeserializerFactories.get(valueClass);
        if(factory == null) {
            throw new SerializationException("No deserializer factory found for class " + valueClass);
        }
        return (Deserializer<T>) factory.createDeserializer();
    }
}
