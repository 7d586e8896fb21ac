/*
 * Rebuilds a Field from its element. It reads the spellchecking flag as an attribute on top of the
 * input area contribution props, and turns a Script adopted into the field's own element into
 * DataNodeScript. The adopted content is read with FieldSerializer.OVERRIDE_RULES, so writer and
 * reader share one rules object. createDeserializedObject then passes the six collected props to
 * the Field constructor.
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

public class FieldDeserializer extends InputAreaContributionDeserializer<Field> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<Field> {

    @Override
    public FieldDeserializer createDeserializer() {
      return new FieldDeserializer();
    }
  }

  public FieldDeserializer() {
    super("Field");
  }

  protected OverrideRules getOverrideRules() {
    // This is the serializer's constant, so editing FieldSerializer.OVERRIDE_RULES changes reading
    // too.
    return FieldSerializer.OVERRIDE_RULES;
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);

    // The serializer leaves spellchecking out when it is Boolean.FALSE, so a missing attribute
    // corresponds to false.
    setProp("Spellchecking", new BooleanConverter().deconvert(input.getAttributeValue("spellchecking")));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
      @Override
      public void processDeserializedAdopted(Script adopted) throws SerializationException {
        // This is the reading side of the three serializeAdopted calls in FieldSerializer.
        FieldDeserializer.this.setProp("DataNodeScript", adopted);
      }
    });
  }

  @Override
  protected Field createDeserializedObject() {
    return new Field(
        (Script) getProp("DataNodeScript"),
        (Boolean) getProp("Spellchecking"),
        (Localizable) getProp("Title"),
        (Localizable) getProp("Hint"),
        (Script) getProp("VisibleIfScript"),
        (String) getProp("ParentId")
    );
  }
}
