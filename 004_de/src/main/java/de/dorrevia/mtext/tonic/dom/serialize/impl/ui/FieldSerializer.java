/*
 * Writes a Field as a Field element. It writes the inherited title, hint and parentId attributes
 * and the VisibleIf element, plus a spellchecking attribute and the three parts of the data-node
 * script: attributes, text and elements. Each adopted helper is called in the matching phase, so
 * the script's pieces go into the same Field element under OVERRIDE_RULES.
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

public class FieldSerializer extends InputAreaContributionSerializer<Field>
{
  public static class Factory implements AbstractSerializer.SerializerFactory<Field>
  {
    @Override
    public FieldSerializer createSerializer()
    {
      return new FieldSerializer();
    }
  }

  public FieldSerializer()
  {
    super("Field");
  }

  /**
   * Same Script mapping as ContentLinkSerializer (a script override with a dataNode attribute),
   * kept here as a separate instance that FieldDeserializer reads from.
   */
  static final OverrideRules OVERRIDE_RULES = OverrideRules.of(
      ClassOverrideRules.of(Script.class, new OverrideRule("script", new Attribute("dataNode"))));

  @Override
  protected OverrideRules getOverrideRules()
  {
    return OVERRIDE_RULES;
  }

  @Override
  protected void serializeAttributes(Field value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeAttributes(value, output, context);
    // This is an identity comparison. Only the Boolean.FALSE instance, which autoboxed false
    // values are, is skipped, while TRUE and null are both passed on to be written.
    if (value.isSpellchecking() != Boolean.FALSE)
      serializeAttribute("spellchecking", new BooleanConverter(), value.isSpellchecking(),
          output);
    // The script's attribute part must go out during the attribute phase; its text and elements
    // are written in the two overrides below.
    serializeAdoptedAttributes(value.getDataNodeScript(), output, context);
  }

  @Override
  protected void serializeElementText(Field value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElementText(value, output, context);
    serializeAdoptedElementText(value.getDataNodeScript(), output, context);
  }

  @Override
  protected void serializeElements(Field value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElements(value, output, context);
    serializeAdoptedElements(value.getDataNodeScript(), output, context);
  }

  @Override
  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
