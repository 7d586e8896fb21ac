/*
 * Factory that builds objects from enum keys and lists every key it accepts.
 */
package de.dorrevia.mtext.tonic.module;

public interface AbstractKeysAwareFactory<T, K extends Enum>
{
  public T create(K key);
  
  public K[] getSupportedKeys();
}
