/*
 * Describes one data-node sub-type as a data type, a name and settings, all set once at
 * construction. The Builder only collects these three values, and build() passes them straight to
 * the constructor, so createInstance is never needed. The format and validation lookups read
 * through the settings. They return null whenever the settings or their formats are absent.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * <p>
 * Basic class for data node sub-types.
 * </p>
 * 
 */
public class DataNodeSubtype {
  /**
   * Defines a builder for building new data node sub-type instances.
   * 
   */
  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataNodeSubtype> {
    private DataType mType;
    private String mName;
    private DataNodeSubtypeSettings mSettings;

    @Override
    protected DataNodeSubtype createInstance() {
      // can return null, as build() creates the instance itself
      return null;
    }

    public Builder setType(DataType type) {
      this.mType = type;
      return this;
    }

    public Builder setName(String name) {
      this.mName = name;
      return this;
    }

    public Builder setSettings(DataNodeSubtypeSettings settings) {
      this.mSettings = settings;
      return this;
    }

    @Override
    public DataNodeSubtype build() {
      return new DataNodeSubtype(this.mType, this.mName, this.mSettings);
    }
  }

  private DataType mType;
  private String mName;

  private DataNodeSubtypeSettings mSettings;

  protected DataNodeSubtype(DataType type, String name, DataNodeSubtypeSettings settings) {
    this.mType = type;
    this.mName = name;
    this.mSettings = settings;
  }

  /**
   * Exposed to the serializer under the attribute name data-type rather than the getter's name.
   */
  @Attribute(name = "data-type")
  public DataType getType() {
    return this.mType;
  }

  public String getName() {
    return this.mName;
  }

  public DataNodeSubtypeSettings getSettings() {
    return this.mSettings;
  }

  public AbstractValueFormat getInputFormat() {
    DataNodeSubtypeFormats formats = getFormats();
    return formats != null ? formats.getInput() : null;
  }

  public AbstractValueFormat getOutputFormat(Language lang) {
    DataNodeSubtypeFormats formats = getFormats();
    return formats != null ? formats.getOutput() : null;
  }

  public AbstractValueFormat getEditFormat() {
    DataNodeSubtypeFormats formats = getFormats();
    return formats != null ? formats.getEdit() : null;
  }

  /**
   * Returns null when no settings were given; otherwise returns whatever validation the settings
   * hold.
   */
  public DataNodeValidation getValidation() {
    return (this.mSettings != null) ? this.mSettings.getValidation() : null;
  }

  /**
   * Shared by the three format getters above, each of which returns null when this method returns
   * null.
   */
  public DataNodeSubtypeFormats getFormats() {
    if (this.mSettings != null) {
      return mSettings.getFormats();
    }
    return null;
  }

}
