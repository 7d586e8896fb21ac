/*
 * Writes a ContentLink element and merges its data node Script into that same element instead of a
 * child element. Each phase (attributes, element text, child elements) first writes the link's own
 * part and then the adopted Script's part, steered by OVERRIDE_RULES. ContentLinkDeserializer
 * reads the element back with these same rules.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class ContentLinkSerializer extends AbstractLinkSerializer<ContentLink> {

  public static class Factory implements AbstractSerializer.SerializerFactory<ContentLink> {

    @Override
    public ContentLinkSerializer createSerializer() {
      return new ContentLinkSerializer();
    }
  }

  public ContentLinkSerializer() {
    super("ContentLink");
  }

  /**
   * For Script values, one rule named "script" maps to an attribute called dataNode.
   * ContentLinkDeserializer reuses this constant.
   */
  static final OverrideRules OVERRIDE_RULES = OverrideRules.of(
      ClassOverrideRules.of(Script.class,
          new OverrideRule("script",
              new Attribute("dataNode")
          )
      )
  );

  protected OverrideRules getOverrideRules() {
    return OVERRIDE_RULES;
  }

  @Override
  protected void serializeAttributes(ContentLink value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    // targetId and inputAreaGroupID are written without a default check.
    serializeAttribute("targetId", value.getTargetId(), output);

    // Only a true flag is written.
    if (value.isShowReferencedOnly()) {
      serializeAttribute("showReferencedOnly", new BooleanConverter(), value.isShowReferencedOnly(), output);
    }

    serializeAttribute("inputAreaGroupID", value.getInputAreaGroupID(), output);

    // The Script's attributes go onto the ContentLink element itself.
    serializeAdoptedAttributes(value.getDataNodeScript(), output, context);
  }

  @Override
  protected void serializeElementText(ContentLink value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElementText(value, output, context);

    // The adopted element text follows the link's own text within the same element.
    serializeAdoptedElementText(value.getDataNodeScript(), output, context);
  }

  @Override
  protected void serializeElements(ContentLink value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    // The nested items are written before the Script's adopted elements, so the Script's elements
    // come last.
    serializeChildrenIterable(value.getItems(), output, context);

    serializeAdoptedElements(value.getDataNodeScript(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
