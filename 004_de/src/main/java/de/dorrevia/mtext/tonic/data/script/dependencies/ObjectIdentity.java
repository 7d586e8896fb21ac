/*
 * Wraps one or more objects into a map key whose equality and hash use object identity rather than
 * equals, so distinct but equal objects get separate dependency entries.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import java.util.Objects;

/**
 * A class that represents the identity of an object
 */
public class ObjectIdentity
{
  private final Object[] mObj;

  private ObjectIdentity(Object... obj) { mObj = obj; }

  /**
   * Passing a single ObjectIdentity returns it unchanged, which keeps keys from nesting; a null
   * array throws NullPointerException.
   */
  public static ObjectIdentity of(Object... obj) { 
    Objects.requireNonNull(obj);
    if (obj.length == 1 && obj[0] instanceof ObjectIdentity) { 
      return (ObjectIdentity) obj[0]; 
    }
    return new ObjectIdentity(obj); 
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Example: one object with identity hash h gives 31 * 1 + h = 31 + h.
    for (Object o : mObj) { result = prime * result + System.identityHashCode(o); }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) { return true; }
    if (!(obj instanceof ObjectIdentity)) { return false; }
    ObjectIdentity other = (ObjectIdentity) obj;
    if (mObj.length != other.mObj.length) { return false; }
    for (int i = 0; i < mObj.length; ++i) {
      // Objects are compared with ==, so keys holding equal but distinct objects are not equal.
      if (mObj[i] != other.mObj[i]) { return false; }
    }
    return true;
  }

  public String toString() {
    return java.util.Arrays.toString(mObj);
  }
}
