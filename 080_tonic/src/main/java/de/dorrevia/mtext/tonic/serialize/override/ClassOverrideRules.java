/*
 * Groups the override rules of one serialized class, indexed by property name, and is built only
 * through of(...). OverrideRules keys these by getSerializedClass and calls get to find a
 * property's rule.
 */
package de.dorrevia.mtext.tonic.serialize.override;

import java.util.HashMap;
import java.util.Map;

/**
 * Representation of override rules for a serialized class, keyed by property name.
 */
public class ClassOverrideRules {

  private final Class<?> mSerializedClass;

  private final Map<String, OverrideRule> mRules = new HashMap<>();

  private ClassOverrideRules(final Class<?> serializedClass, final OverrideRule... rules) {
    mSerializedClass = serializedClass;
    // With duplicate property names the later rule replaces the earlier one.
    for (final OverrideRule rule : rules) {
      mRules.put(rule.getPropertyName(), rule);
    }
  }

  public static ClassOverrideRules of(final Class<?> serializedClass,
      final OverrideRule... rules) {
    return new ClassOverrideRules(serializedClass, rules);
  }

  Class<?> getSerializedClass() {
    return mSerializedClass;
  }

  OverrideRule get(final String property) {
    return mRules.get(property);
  }

}
