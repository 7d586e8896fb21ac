/*
 * Adapts a jsoup Attribute to the builder's TagAttribute interface, passing through its key, its
 * value and its rendered markup form.
 */
package de.dorrevia.mtext.tonic.render.html;

import org.jsoup.nodes.Attribute;

public class JSoupTagAttribute implements HTMLBuilder.TagAttribute {

  private final Attribute mAttribute;

  public JSoupTagAttribute(Attribute attribute) {
    mAttribute = attribute;
  }

  @Override
  public String getName() {
    return mAttribute.getKey();
  }

  @Override
  public String getValue() {
    return mAttribute.getValue();
  }

  @Override
  public String getAsString() {
    return mAttribute.html();
  }
}
