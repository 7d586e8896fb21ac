/*
 * Combo box property descriptor that also carries a default-property flag, fixed when the
 * descriptor is constructed and reported through isDefault to code that works with
 * IDefaultPropertyDescriptor.
 */
package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

/**
 * A variant of {@link ComboBoxPropertyDescriptor} that supports a default
 * property flag.
 */
public class DefaultComboBoxPropertyDescriptor extends ComboBoxPropertyDescriptor implements IDefaultPropertyDescriptor
{
  private final boolean mDefault;

  public DefaultComboBoxPropertyDescriptor(Object id, String displayName, String[] labelsArray, boolean defaultProperty)
  {
    super(id, displayName, labelsArray);
    mDefault = defaultProperty;
  }

  public boolean isDefault()
  {
    return mDefault;
  }
}
