/*
 * Writes a ContentLink in three phases: attributes, element text and child elements. It writes the
 * inherited link attributes, then targetId, showReferencedOnly only when true, and
 * inputAreaGroupID, and after them the Items as nested elements. The data-node script is split
 * across all three phases through the adopted helpers. Its attribute, text and element parts each
 * land in the matching part of the ContentLink element, as OVERRIDE_RULES shapes them.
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

public class ContentLinkSerializer extends AbstractLinkSerializer<ContentLink>
{
  /**
   * Lets the serializer registry create ContentLinkSerializer instances without knowing the
   * concrete class.
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<ContentLink>
  {
    @Override
    public ContentLinkSerializer createSerializer()
    {
      return new ContentLinkSerializer();
    }
  }

  public ContentLinkSerializer()
  {
    super("ContentLink");
  }

  /**
   * Maps Script to the script override with a dataNode attribute. ContentLinkDeserializer returns
   * this same field, so writing and reading use one mapping.
   */
  static final OverrideRules OVERRIDE_RULES = OverrideRules.of(
      ClassOverrideRules.of(Script.class, new OverrideRule("script", new Attribute("dataNode"))));

  @Override
  protected OverrideRules getOverrideRules()
  {
    return OVERRIDE_RULES;
  }

  @Override
  protected void serializeAttributes(ContentLink value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeAttributes(value, output, context);
    serializeAttribute("targetId", value.getTargetId(), output);
    // A false flag is left out, and the deserializer then gets an absent showReferencedOnly
    // attribute.
    if (value.isShowReferencedOnly())
      serializeAttribute("showReferencedOnly", new BooleanConverter(), value.isShowReferencedOnly(),
          output);
    serializeAttribute("inputAreaGroupID", value.getInputAreaGroupID(), output);
    // The attribute part of the data-node script has to be written here, while attributes are
    // still being emitted; its text and elements follow in the two later phases.
    serializeAdoptedAttributes(value.getDataNodeScript(), output, context);
  }

  @Override
  protected void serializeElementText(ContentLink value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElementText(value, output, context);
    serializeAdoptedElementText(value.getDataNodeScript(), output, context);
  }

  @Override
  protected void serializeElements(ContentLink value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElements(value, output, context);
    // Items are written before the data-node script's elements, so nested links and folders come
    // before any script elements in the output.
    serializeChildrenIterable(value.getItems(), output, context);
    serializeAdoptedElements(value.getDataNodeScript(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
