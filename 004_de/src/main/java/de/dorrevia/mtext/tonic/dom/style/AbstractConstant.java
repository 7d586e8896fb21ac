/*
 * Holds a named constant with its raw text and a derived value that subclasses build in
 * createConstantValue. The derived value is rebuilt by the constructor and by setName, but not by
 * setRawValue. A constant counts as null when its name is null or blank.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public abstract class AbstractConstant implements Nullable
{
  private String mRawValue;
  protected String mName;
  protected Constants.SupportsConstants mConstantValue;

  public AbstractConstant(String name, String rawValue)
  {
    mName = name;
    mRawValue = rawValue;

    // Runs before any subclass constructor body, so subclass fields read here still hold their
    // default values.
    createConstantValue();
  }

  public String getName()
  {
    return mName;
  }

  public void setName(String name)
  {
    mName = name;
    createConstantValue();
  }

  public String getRawValue()
  {
    return mRawValue;
  }

  public void setRawValue(String rawValue)
  {
    mRawValue = rawValue;
  }

  public Constants.SupportsConstants getConstantValue()
  {
    return mConstantValue;
  }

  @Override
  public boolean isNull()
  {
    if(mName != null && !Utils.isBlankString(mName))
      return false;
    else
      return true;
  }

  protected abstract void createConstantValue();
}
