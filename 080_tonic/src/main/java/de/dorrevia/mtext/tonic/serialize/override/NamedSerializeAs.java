package de.dorrevia.mtext.tonic.serialize.override;

/**
 * Serialization property with specific {@link #getName() name}.
 */
public abstract class NamedSerializeAs extends SerializeAs {

  private final String mName;

  /**
   * The name is fixed once; the subclass decides whether it is an attribute or a tag name.
   */
  protected NamedSerializeAs(final String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }

}
