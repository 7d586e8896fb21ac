/*
 * A unit of work that returns a V or throws SerializationException.
 */
package de.dorrevia.mtext.tonic.serialize.context;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

public interface Callable<V> {

	public abstract V call() throws SerializationException;
}
