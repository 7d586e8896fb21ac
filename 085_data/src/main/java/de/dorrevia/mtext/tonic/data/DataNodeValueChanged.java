package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.Nullable;

/**
 * Possible states for the value changed state of a {@link DataNode}.
 *
 */
public enum DataNodeValueChanged implements Nullable
{
  /** When the value has not been changed. */
  NOT_CHANGED("notChanged"),

  /** When the value has been changed from data source. */
  FROM_DATASOURCE("fromDataSource"),

  /** When the value has been changed manually (user input). */
  MANUALLY("manually");

  private final String mAttributeValue;

  DataNodeValueChanged(String attributeValue)
  {
    mAttributeValue = attributeValue;
  }

  @Override
  public boolean isNull()
  {
    // NOT_CHANGED is the null state for the Nullable contract; the other two states are not.
    return NOT_CHANGED.equals(this);
  }

  /**
   * Gets the attribute value.
   *
   * @return the value.
   */
  public String getAttributeValue()
  {
    return mAttributeValue;
  }

  /**
   * Gets the value for the given attribute value, ignoring case.
   *
   * @param attributeValue the value.
   * @return the value, or {@code null} if not supported.
   */
  public static DataNodeValueChanged valueOfAttributeValue(String attributeValue)
  {
    if (attributeValue == null)
    {
      return null;
    }

    for (DataNodeValueChanged item : values())
    {
      // Case is ignored: "Manually" and "MANUALLY" both map to MANUALLY. Unknown text gives null
      // rather than an exception.
      if (item.getAttributeValue().equalsIgnoreCase(attributeValue))
      {
        return item;
      }
    }

    return null;
  }
}
