package de.dorrevia.mtext.tonic.serialize.override;

import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

/**
 * Serialization element property that is stored as XML element with a specific tag
 * {@link #getName() name} and with an expected value {@link #getContentType() type}.
 */
public class Element extends NamedSerializeAs {

  private final ContentType mContentType;

  /**
   * The tag name and the expected content type are both fixed when the object is built.
   */
  public Element(final String name, final ContentType contentType) {
    super(name);
    mContentType = contentType;
  }

  public ContentType getContentType() {
    return mContentType;
  }

}
