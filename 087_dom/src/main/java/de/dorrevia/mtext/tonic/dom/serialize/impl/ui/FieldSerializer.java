/*
 * Writes a Field element in the dom namespace and folds its data node Script into that element as
 * adopted content. Attributes, element text and child elements are each written in two steps: the
 * inherited input area part first, then the Script's part. Both steps use OVERRIDE_RULES, which
 * FieldDeserializer reuses when reading.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.ClassOverrideRules;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class FieldSerializer extends InputAreaContributionSerializer<Field> {

  public static class Factory implements AbstractSerializer.SerializerFactory<Field> {

    @Override
    public FieldSerializer createSerializer() {
      return new FieldSerializer();
    }
  }

  public FieldSerializer() {
    super("Field");
  }

  /**
   * Has the same shape as ContentLinkSerializer's rules, with the Script rule "script" mapping to
   * an attribute named dataNode. It is a separate constant, so each can be changed on its own.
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
  protected void serializeAttributes(Field value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    // A false flag is left out; any other value is written through BooleanConverter.
    if (value.isSpellchecking() != Boolean.FALSE) {
      serializeAttribute("spellchecking", new BooleanConverter(), value.isSpellchecking(), output);
    }

    // The Script's attributes are written into the Field element itself.
    serializeAdoptedAttributes(value.getDataNodeScript(), output, context);
  }

  @Override
  protected void serializeElementText(Field value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElementText(value, output, context);

    // The adopted text follows the field's own text.
    serializeAdoptedElementText(value.getDataNodeScript(), output, context);
  }

  @Override
  protected void serializeElements(Field value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    // The adopted Script elements come after the ones from the superclass.
    serializeAdoptedElements(value.getDataNodeScript(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
