package de.dorrevia.mtext.tonic.serialize.override;

/**
 * Serialization attribute property with specific {@link #getName() name}.
 */
public class Attribute extends NamedSerializeAs {

  /**
   * The property is written as an attribute under this name instead of its default mapping.
   */
  public Attribute(final String name) {
    super(name);
  }

}
