package de.dorrevia.mtext.tonic.serialize;

/**
 * Interface which is needed by interaction objects to talk to objects they work on.
 */
public interface SerializerSupport
{
  /**
   * Checks whether a value, bound to a property with a given name should be serialized.
   * 
   * @param propertyName
   * @param value
   * @return false, if not, else true.
   */
  <X> boolean needSerialize(String propertyName, X value);
}
