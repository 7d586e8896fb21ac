/*
 * Writes an InlineRadioButton as an "InlineRadioButton" element in the dom namespace, adding its
 * value index, group id, style and children to the shared inline-field output. Each override first
 * calls the superclass, so inherited attributes, text and elements come before the button's own.
 * At the end of each phase it emits the adopted output of the button's data node script. The
 * class-level override rules connect Script values to the data node attribute.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;


public class InlineRadioButtonSerializer extends AbstractInlineFieldSerializer<InlineRadioButton> {

  public static class Factory implements AbstractSerializer.SerializerFactory<InlineRadioButton> {
    public InlineRadioButtonSerializer createSerializer() {
      return new InlineRadioButtonSerializer();
    }
  }

  public InlineRadioButtonSerializer() {
    super("InlineRadioButton");
  }

  /**
   * Holds one override rule for Script values, named "script" and bound to an attribute named
   * "dataNode". getOverrideRules hands back this same static instance for every serializer.
   */
  static final OverrideRules OVERRIDE_RULES = OverrideRules.of(ClassOverrideRules.of(Script.class,
          new OverrideRule("script", new Attribute("dataNode"))
  ));

  protected OverrideRules getOverrideRules() {
    return OVERRIDE_RULES;
  }

  @Override
  protected void serializeAttributes(InlineRadioButton value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeAttributes(value, output, ctx);
    // The int value index goes through IntegerConverter to become attribute text; the group id
    // uses the plain string overload.
    serializeAttribute("valueIndex", new IntegerConverter(), value.getValueIndex(), output);
    serializeAttribute("groupId", value.getGroupId(), output);

    // The data node script's adopted attributes are written after the button's own. Attributes
    // have to be complete before any text or child element is written, so the script contributes
    // separately in each of the three phases.
    serializeAdoptedAttributes(value.getDataNodeScript(), output, ctx);
  }

  @Override
  protected void serializeElementText(InlineRadioButton value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeElementText(value, output, ctx);
    serializeAdoptedElementText(value.getDataNodeScript(), output, ctx);
  }

  @Override
  protected void serializeElements(InlineRadioButton value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeElements(value, output, ctx);
    serializeElement("Style", value.getStyle(), output, ctx);
    serializeChildrenIterable(value.getChildren(), output, ctx);
    // Adopted script elements follow the style and the children, so they end up as the last child
    // elements.
    serializeAdoptedElements(value.getDataNodeScript(), output, ctx);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
