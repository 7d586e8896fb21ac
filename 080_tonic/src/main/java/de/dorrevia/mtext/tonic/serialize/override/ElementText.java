package de.dorrevia.mtext.tonic.serialize.override;

import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

/**
 * Serialization element text property that is stored without a specific tag name with a specific
 * {@link #getContentType() type}.
 */
public class ElementText extends SerializeAs {

  private final ContentType mContentType;

  /**
   * There is no name; the value is written as the enclosing element's text, with this content
   * type.
   */
  public ElementText(final ContentType contentType) {
    mContentType = contentType;
  }

  public ContentType getContentType() {
    return mContentType;
  }

}
