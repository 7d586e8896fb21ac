/*
 * Carries one dynamic query as a key with an optional description and value. The key is fixed
 * after construction, while the value and description can be set later. Constructors that omit
 * them leave those fields null.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * Dynamic query info.
 */
public class DynamicQuery {

  private String mKey;
  private String mValue;
  private String mDescription;

  public DynamicQuery(String key) {
    mKey = key;
  }

  public DynamicQuery(String key, String description) {
    mKey = key;
    mDescription = description;
  }

  public DynamicQuery(String key, String description, String value) {
    mKey = key;
    mDescription = description;
    mValue = value;
  }

  @Attribute
  public String getKey() {
    return mKey;
  }

  public String getValue() {
    return mValue;
  }

  public void setValue(String value) {
    mValue = value;
  }

  @Attribute
  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    mDescription = description;
  }
}
