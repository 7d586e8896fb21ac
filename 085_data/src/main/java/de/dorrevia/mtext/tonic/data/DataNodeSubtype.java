package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * Represents an entry, i.e. a combination of name, settings, type, from the
 * "data-node-subtypes.conf.xml".
 *
 */
public class DataNodeSubtype
{
  /** The data type. */
  private DataType mType;

  /** The name. */
  private String mName;

  /** The settings. */
  private DataNodeSubtypeSettings mSettings;

  /**
   * Creates a new instance with given properties.
   *
   * @param type the type.
   * @param name the name.
   * @param settings the settings. Can be {@code null}.
   */
  protected DataNodeSubtype(DataType type, String name, DataNodeSubtypeSettings settings)
  {
    // Settings may be null; all format and validation getters then return null.
    mType = type;
    mName = name;
    mSettings = settings;
  }

  /**
   * Gets the data type.
   *
   * @return the data type.
   */
  @Attribute(name = "data-type")
  public DataType getType()
  {
    // Serialized as the "data-type" attribute.
    return mType;
  }

  /**
   * Gets the name.
   *
   * @return the name.
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Gets the settings.
   *
   * @return the settings.
   */
  public DataNodeSubtypeSettings getSettings()
  {
    return mSettings;
  }

  /**
   * Gets the valueformat according to settings.formats.input
   *
   * @return the submitted input format
   */
  public AbstractValueFormat getInputFormat()
  {
    // Null when settings or formats are absent, or when no input format is configured.
    DataNodeSubtypeFormats formats = getFormats();
    return formats != null ? formats.getInput() : null;
  }

  /**
   * Gets the valueformat according to settings.formats.output
   *
   * @return the output format
   */
  public AbstractValueFormat getOutputFormat(Language lang)
  {
    // Null when settings or formats are absent; the same format is returned for every language.
    DataNodeSubtypeFormats formats = getFormats();
    return formats != null ? formats.getOutput() : null;
  }

  /**
   * Gets the valueformat according to settings.formats.edit
   *
   * @return the edit format
   */
  public AbstractValueFormat getEditFormat()
  {
    DataNodeSubtypeFormats formats = getFormats();
    return formats != null ? formats.getEdit() : null;
  }

  /**
   * Gets the validation according to settings.validation
   *
   * @return the validation
   */
  public DataNodeValidation getValidation()
  {
    // Null when there are no settings or when the settings define no validation.
    return mSettings != null ? mSettings.getValidation() : null;
  }

  /**
   * Gets the formats according to settings.formats
   *
   * @return the formats
   */
  public DataNodeSubtypeFormats getFormats()
  {
    return mSettings != null ? mSettings.getFormats() : null;
  }

  /**
   * Builds an instance of {@link DataNodeSubtype}.
   *
   */
  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataNodeSubtype>
  {
    /** the type. */
    private DataType mType;

    /** the name. */
    private String mName;

    /** the settings (can be {@code null}). */
    private DataNodeSubtypeSettings mSettings;

    @Override
    protected DataNodeSubtype createInstance()
    {
      return null;
    }

    /**
     * Sets the type.
     *
     * @param type the type.
     * @return this builder.
     */
    public Builder setType(DataType type)
    {
      mType = type;
      return this;
    }

    /**
     * Sets the name.
     *
     * @param name the name.
     * @return this builder.
     */
    public Builder setName(String name)
    {
      mName = name;
      return this;
    }

    /**
     * Sets the settings.
     *
     * @param settings the settings.
     * @return this builder.
     */
    public Builder setSettings(DataNodeSubtypeSettings settings)
    {
      mSettings = settings;
      return this;
    }

    @Override
    public DataNodeSubtype build()
    {
      // Builds directly from the collected fields without calling createInstance; each call
      // returns a new instance with the same values.
      return new DataNodeSubtype(mType, mName, mSettings);
    }
  }
}
