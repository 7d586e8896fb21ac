/*
 * Boolean property descriptor that also acts as a CompoundProperty, returning the
 * dependent-property array it was given, unchanged.
 */
package de.dorrevia.mtext.workbench.common.property;

public class CompoundBooleanPropertyDescriptor extends BooleanPropertyDescriptor implements CompoundProperty {
  private DependentProperty[] mProperties;

  public CompoundBooleanPropertyDescriptor(Object id, String displayName, boolean allowEmptyValue, DependentProperty[] properties) {
    super(id, displayName, allowEmptyValue);
    mProperties = properties;
  }

  public DependentProperty[] getDependentProperties() {
    return mProperties;
  }
}
