/*
 * Contract for reading one new object of type T from an Input.
 */
package de.dorrevia.mtext.tonic.serialize;

public interface Deserializer<T> {
	
	/**
	 * Creates new object ..
	 */
	public T deserialize (Input pInput, DeserializerContext pContext) 
		throws SerializationException;
}
