/*
 * Pairs a property name with the SerializeAs mapping that replaces its default serialization;
 * ClassOverrideRules indexes rules by getPropertyName.
 */
package de.dorrevia.mtext.tonic.serialize.override;

/**
 * A rule for overriding the mapping of a property.
 */
public class OverrideRule {

  private final String mPropertyName;

  private final SerializeAs mSerializeAs;

  public String getPropertyName() {
    return mPropertyName;
  }

  public OverrideRule(final String propertyName, final SerializeAs serializeAs) {
    mPropertyName = propertyName;
    mSerializeAs = serializeAs;
  }

  public SerializeAs getSerializeAs() {
    return mSerializeAs;
  }

}
