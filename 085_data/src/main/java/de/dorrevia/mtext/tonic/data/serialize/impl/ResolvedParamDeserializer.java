/*
 * Rebuilds a ResolvedParam from its name attribute and an adopted Script, holding both as props
 * until the object is created. It reads what ResolvedParamSerializer writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResolvedParamDeserializer extends AbstractPropDeserializer<ResolvedParam> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<ResolvedParam> {

    @Override
    public ResolvedParamDeserializer createDeserializer() {
      return new ResolvedParamDeserializer();
    }

  }

  public ResolvedParamDeserializer() {
    super("ResolvedParam");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);
    setProp("Name", input.getAttributeValue("name"));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    // The Script comes through an adopted processor, not a child element processor. This matches
    // the adopted serialization of the value expression on the writing side.
    registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script>(Script.class) {
      @Override
      public void processDeserializedAdopted(Script adopted)
          throws SerializationException {
        setProp("ValueExpression", adopted);
      }
    });
  }

  @Override
  protected ResolvedParam createDeserializedObject() {
    // The name or the expression is null when the element lacks it.
    return new ResolvedParam((String) getProp("Name"), (Script) getProp("ValueExpression"));
  }

}
