/*
 * Keeps the process-wide map from a value class to the factory that supplies its Serializer. The
 * singleton's constructor first puts shared serializers for the boxed primitive types and String.
 * It then lets every SerializerRegistrar found through the ServiceRegistry add its own, and
 * repeats both steps whenever the ServiceRegistry reports its services cleared. Lookups go by
 * exact class key, so a factory registered for a superclass does not serve a subclass.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

public class SerializerRegistry {

	private Map<Class<?>, AbstractSerializer.SerializerFactory> mSerializerFactories;

	private static final SerializerRegistry INSTANCE = new SerializerRegistry();

	public static final SerializerRegistry getInstance() {
		return INSTANCE;
	}

	private SerializerRegistry() {
		mSerializerFactories = new HashMap<>();
		registerSerializers();
		ServiceRegistry.getInstance().addListener(new ServiceRegistry.Listener() {
			
			@Override
			public void servicesCleared() {
				// Clearing before re-registering drops factories from registrars that are no
				// longer present; the built-ins come back first each time.
				mSerializerFactories.clear();
				registerSerializers();
			}
		});
	}

	private void registerSerializers() {
		registerBuiltInSerializers();

		// Registrars run after the built-ins, so a registrar that puts a factory for Integer.class
		// replaces the built-in one, because the map keeps only the last put for each key.
		Iterable<SerializerRegistrar> services = ServiceRegistry.getInstance().getServices(SerializerRegistrar.class);
		for (SerializerRegistrar service : services) {
			service.register(this);
		}
	}
	
	/**
	 * Writes a value as its toString text, as CDATA or as plain characters according to the
	 * context's content type. An empty text, such as an empty String, writes nothing, and only
	 * CDATA and TEXT lead to any output.
	 */
	private static class PrimitiveObjectSerializer<T> extends AbstractSerializer<T> {
		
		protected PrimitiveObjectSerializer(Class<T> valueClass) {
			super(valueClass.getSimpleName());
		}

		@Override
		protected void serializeElementText(T value, Output output, SerializerContext context)
				throws SerializationException {
			if (!value.toString().isEmpty()) {
				switch (context.getContentType()) {
				case CDATA:
					output.writeCData(value.toString());
					break;
					
				case TEXT:
					output.writeCharacters(value.toString());
					break;
				}
			}
		}
	}
	
	private void registerBuiltInSerializers() {
		registerSerializer(Integer.class, new PrimitiveObjectSerializer<Integer>(Integer.class));
		registerSerializer(Long.class, new PrimitiveObjectSerializer<Long>(Long.class));
		registerSerializer(Double.class, new PrimitiveObjectSerializer<Double>(Double.class));
		registerSerializer(Float.class, new PrimitiveObjectSerializer<Float>(Float.class));
		registerSerializer(Boolean.class, new PrimitiveObjectSerializer<Boolean>(Boolean.class));
		registerSerializer(String.class, new PrimitiveObjectSerializer<String>(String.class));
		registerSerializer(Character.class, new PrimitiveObjectSerializer<Character>(Character.class));
	}

	/**
	 * Registers a new {@link AbstractSerializer.SerializerFactory} for class <code>valueClass</code>.
	 */
	
	public <T> void registerSerializerFactory(Class<T> valueClass, AbstractSerializer.SerializerFactory<T> serializerFactory) {
		mSerializerFactories.put(valueClass, serializerFactory);
	}

	public <T> AbstractSerializer.SerializerFactory<T> getSerializerFactory(Class<T> valueClass) {
		return mSerializerFactories.get(valueClass);
	}

	/**
	 * Hands out the same serializer instance on every call, so each built-in serializer is shared
	 * by all callers.
	 */
	private static final class SingletonSerializerFactory<T> implements AbstractSerializer.SerializerFactory<T> {
		
		private final Serializer<T> mInstance;
		
		public SingletonSerializerFactory(Serializer<T> instance) {
			this.mInstance = instance;
		}

		@Override
		public Serializer<T> createSerializer() {
			return mInstance;
		}
	}
	
	private <T> void registerSerializer(Class<T> valueClass, Serializer<T> serializer) {
		mSerializerFactories.put(valueClass, new SingletonSerializerFactory<T>(serializer));
	}

	public <T> Serializer<T> getSerializer(Class<T> valueClass) {
		AbstractSerializer.SerializerFactory<T> factory = mSerializerFactories.get(valueClass);
		return factory.createSerializer();
	}

	/**
	 * Reports a class with no registered factory as a SerializationException naming that class.
	 */
	public <T> Serializer<T> needSerializer(Class<T> valueClass) throws SerializationException {
		AbstractSerializer.SerializerFactory<T> factory = mSerializerFactories.get(valueClass);
		if (factory == null) {
			throw new SerializationException("No serializer factory found for class " + valueClass);
		}
		return factory.createSerializer();
	}
}
