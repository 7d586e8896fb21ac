/*
 * Rebuilds a Field from its element. The spellchecking attribute and an adopted data-node Script
 * are stored as named properties, and createDeserializedObject passes them with the inherited ones
 * to the Field constructor. It reads with the same OVERRIDE_RULES instance that FieldSerializer
 * writes with, so the Script written under the dataNode override is stored again as
 * DataNodeScript.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class FieldDeserializer extends InputAreaContributionDeserializer<Field>
{
  public static class Factory implements AbstractDeserializer.DeserializerFactory<Field>
  {
    @Override
    public FieldDeserializer createDeserializer()
    {
      return new FieldDeserializer();
    }
  }

  public FieldDeserializer()
  {
    super("Field");
  }

  @Override
  protected OverrideRules getOverrideRules()
  {
    // Shares FieldSerializer's rule instance so the Script mapping stays identical in both
    // directions.
    return FieldSerializer.OVERRIDE_RULES;
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException
  {
    super.deserializeAttributes(input, context);
    // FieldSerializer leaves spellchecking out only for Boolean.FALSE, so whatever the converter
    // makes of an absent attribute is what a false flag reads back as.
    setProp("Spellchecking", new BooleanConverter().deconvert(input.getAttributeValue("spellchecking")));
  }

  @Override
  protected void initChildElementProcessors()
  {
    super.initChildElementProcessors();
    registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class)
    {
      @Override
      public void processDeserializedAdopted(Script adopted) throws SerializationException
      {
        // setProp keeps only the last adopted Script if more than one arrives.
        setProp("DataNodeScript", adopted);
      }
    });
  }

  @Override
  protected Field createDeserializedObject()
  {
    // Title, Hint, VisibleIfScript and ParentId are not set in this class, so they depend on the
    // inherited attribute and element handling having run.
    return new Field(
        (Script) getProp("DataNodeScript"), (Boolean) getProp("Spellchecking"),
        (Localizable) getProp("Title"), (Localizable) getProp("Hint"),
        (Script) getProp("VisibleIfScript"), (String) getProp("ParentId"));
  }

}
