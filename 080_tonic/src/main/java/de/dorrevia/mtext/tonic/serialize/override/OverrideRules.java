/*
 * Maps each serialized class to its ClassOverrideRules, so a lookup takes a class and then a
 * property and returns null when either is absent.
 */
package de.dorrevia.mtext.tonic.serialize.override;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the rules for mapping properties, grouped by serialized class.
 */
public class OverrideRules {

  private final Map<Class<?>, ClassOverrideRules> mRules = new HashMap<>();

  /**
   * The class key must match exactly, so a subclass does not pick up rules registered for its
   * superclass.
   */
  public OverrideRule get(final Class<?> serializedClass, final String property) {
    final ClassOverrideRules classRules = mRules.get(serializedClass);
    return classRules != null ? classRules.get(property) : null;
  }

  private void add(final ClassOverrideRules classRules) {
    // Two entries for the same class: the later replaces the earlier.
    mRules.put(classRules.getSerializedClass(), classRules);
  }

  private OverrideRules(final ClassOverrideRules... classRules) {
    for (final ClassOverrideRules classRule : classRules) {
      add(classRule);
    }
  }

  public static OverrideRules of(final ClassOverrideRules... classRules) {
    return new OverrideRules(classRules);
  }

}
