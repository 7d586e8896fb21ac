/*
 * Factory that builds an object from a key together with an extra parameter.
 */
package de.dorrevia.mtext.tonic.module;

public interface AbstractParametrizedFactory<T, K, P>
{
  public T create(K key, P parameter);
}
