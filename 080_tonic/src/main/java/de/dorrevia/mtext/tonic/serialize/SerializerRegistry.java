/*
 * Maps value classes to serializer factories and hands out serializers for them through one shared
 * instance. The map is rebuilt on construction and whenever the ServiceRegistry reports that its
 * services were cleared. Built-in text serializers for the boxed numbers, Boolean, String and
 * Character go in first, then each SerializerRegistrar service may add or replace entries. Lookups
 * use the exact runtime class as the key, so a subclass of a registered class finds nothing.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

public class SerializerRegistry
{
  /**
   * The raw factory type lets one map hold factories for different value types; the generic
   * getters cast back to the requested T.
   */
  private Map<Class<?>, AbstractSerializer.SerializerFactory> mSerializerFactories = new HashMap<>();

  private final static SerializerRegistry INSTANCE = new SerializerRegistry();

  public final static SerializerRegistry getInstance()
  {
    return INSTANCE;
  }

  private SerializerRegistry()
  {
    registerSerializers();
    // After a clear the map is emptied before re-registering, so entries added directly through
    // registerSerializerFactory are dropped as well unless a SerializerRegistrar adds them again.
    ServiceRegistry.getInstance().addListener(new ServiceRegistry.Listener()
    {
      @Override
      public void servicesCleared()
      {
        mSerializerFactories.clear();
        registerSerializers();
      }
    });
  }

  private void registerSerializers()
  {
    // Built-ins go in first, so a registrar that registers the same class replaces them.
    registerBuiltInSerializers();
    Iterable<SerializerRegistrar> services = ServiceRegistry.getInstance().getServices(SerializerRegistrar.class);
    for (SerializerRegistrar service : services)
    {
      // Registrars get this registry as the argument; on the first run the constructor is still
      // initialising INSTANCE, so getInstance() returns null inside register.
      service.register(this);
    }
  }

  private static class PrimitiveObjectSerializer<T> extends AbstractSerializer<T>
  {
    protected PrimitiveObjectSerializer(Class<T> valueClass)
    {
      super(valueClass.getSimpleName());
    }

    @Override
    protected void serializeElementText(T value, Output output, SerializerContext context) throws SerializationException
    {
      // An empty toString(), e.g. the String "", writes no text node at all; content types other
      // than CDATA and TEXT also write nothing.
      if (!value.toString().isEmpty())
      {
        switch (context.getContentType())
        {
          case CDATA:
            output.writeCData(value.toString());
            break;
          case TEXT:
            output.writeCharacters(value.toString());
            break;
          default:
            break;
        }
      }
    }
  }

  private void registerBuiltInSerializers()
  {
    registerSerializer(Integer.class, new PrimitiveObjectSerializer<>(Integer.class));
    registerSerializer(Long.class, new PrimitiveObjectSerializer<>(Long.class));
    registerSerializer(Double.class, new PrimitiveObjectSerializer<>(Double.class));
    registerSerializer(Float.class, new PrimitiveObjectSerializer<>(Float.class));
    registerSerializer(Boolean.class, new PrimitiveObjectSerializer<>(Boolean.class));
    registerSerializer(String.class, new PrimitiveObjectSerializer<>(String.class));
    registerSerializer(Character.class, new PrimitiveObjectSerializer<>(Character.class));
  }

  public <T> void registerSerializerFactory(Class<T> valueClass, AbstractSerializer.SerializerFactory<T> serializerFactory)
  {
    // put replaces any factory already held for the class, including a built-in one.
    mSerializerFactories.put(valueClass, serializerFactory);
  }

  @SuppressWarnings("unchecked")
  public <T> AbstractSerializer.SerializerFactory<T> getSerializerFactory(Class<T> valueClass)
  {
    return mSerializerFactories.get(valueClass);
  }

  private static final class SingletonSerializerFactory<T> implements AbstractSerializer.SerializerFactory<T>
  {
    private final Serializer<T> mInstance;

    public SingletonSerializerFactory(Serializer<T> instance)
    {
      mInstance = instance;
    }

    @Override
    public Serializer<T> createSerializer()
    {
      // Each call returns the same instance, so a built-in serializer is shared across all callers
      // and calls.
      return mInstance;
    }
  }

  private <T> void registerSerializer(Class<T> valueClass, Serializer<T> serializer)
  {
    mSerializerFactories.put(valueClass, new SingletonSerializerFactory<T>(serializer));
  }

  @SuppressWarnings("unchecked")
  public <T> Serializer<T> getSerializer(Class<T> valueClass)
  {
    AbstractSerializer.SerializerFactory<T> factory = mSerializerFactories.get(valueClass);
    return factory.createSerializer();
  }

  @SuppressWarnings("unchecked")
  public <T> Serializer<T> needSerializer(Class<T> valueClass) throws SerializationException
  {
    // Fails with a SerializationException naming the class when no factory is registered for that
    // exact class.
    AbstractSerializer.SerializerFactory<T> factory = mSerializerFactories.get(valueClass);
    if (factory == null)
    {
      throw new SerializationException("No serializer factory found for class " + valueClass);
    }
    return factory.createSerializer();
  }
}
