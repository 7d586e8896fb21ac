package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A variant of {@link PropertyDescriptor} that supports a default property
 * flag.
 */
public class DefaultPropertyDescriptor extends PropertyDescriptor implements IDefaultPropertyDescriptor
{
  /**
   * Set once in the constructor and never changed. isDefault() is the only way callers read it.
   */
  private final boolean mDefault;
  
  /**
   * Creates a new {@link DefaultPropertyDescriptor} object.
   * @param id
   * @param displayName
   * @param isDefault
   */
  public DefaultPropertyDescriptor(Object id, String displayName, boolean isDefault)
  {
    // isDefault is stored as given. The superclass receives only the id and the display name.
    super(id, displayName);
    mDefault = isDefault;
  }

  /**
   * {@inheritDoc}
   * @see de.dorrevia.mtext.workbench.common.property.IDefaultPropertyDescriptor#isDefault()
   */
  public boolean isDefault()
  {
    return mDefault;
  }
}
