package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;

/**
 * Represents a settings-tag in the "data-node-subtypes.conf.xml".
 *
 */
public class DataNodeSubtypeSettings
{
  /** the validation. */
  private DataNodeValidation mValidation;

  /** the formats. */
  private DataNodeSubtypeFormats mFormats;

  /** the description. */
  private String mDescription;

  /**
   * Creates a instance.
   *
   * @param validation the validation. Can be {@code null}.
   * @param formats the formats. Can be {@code null}.
   * @param description the description. Can be {@code null}.
   */
  public DataNodeSubtypeSettings(DataNodeValidation validation, DataNodeSubtypeFormats formats,
      String description)
  {
    // Every argument may be null; there are no setters, so the values are fixed after
    // construction.
    mValidation = validation;
    mFormats = formats;
    mDescription = description;
  }

  /**
   * Gets the validation.
   *
   * @return the validation. Can be {@code null}.
   */
  public DataNodeValidation getValidation()
  {
    return mValidation;
  }

  /**
   * Gets the formats.
   *
   * @return the formats. Can be {@code null}.
   */
  public DataNodeSubtypeFormats getFormats()
  {
    return mFormats;
  }

  /**
   * Gets the description.
   *
   * @return the description. Can be {@code null}.
   */
  public String getDescription()
  {
    return mDescription;
  }
}
