/*
 * Rebuilds a FrozenValues collection from a "FrozenValues" element through a builder.
 * createBuilder starts the builder from the parent object, which checkParentObject and
 * getParentObjectClass require to be a DataNodeHandleResolver. Each nested "FrozenValue" child is
 * deserialized on its own and then handed to the registered processor. The processor appends it to
 * that builder.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandleResolver;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValue;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValues;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FrozenValuesDeserializer
    extends AbstractBuilderDeserializer<FrozenValues, FrozenValues.Builder> {
  public static class Factory implements DeserializerFactory<FrozenValues> {
    @Override
    public FrozenValuesDeserializer createDeserializer() {
      return new FrozenValuesDeserializer();
    }
  }

  public FrozenValuesDeserializer() {
    super("FrozenValues");
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    registerChildElementProcessor(
        new ChildElementProcessor<FrozenValue>("FrozenValue", FrozenValue.class) {
          @Override
          public void processDeserializedChild(FrozenValue deserializedObject)
              throws SerializationException {
            // mBuilder is the builder that createBuilder returned for this element. Every
            // deserialized child is appended as it arrives, and nothing here filters out duplicate
            // keys.
            mBuilder.addValue(deserializedObject);
          }
        });
  }

  @Override
  protected FrozenValues.Builder createBuilder(Object parentDeserializedObject) {
    // The cast depends on the parent having passed checkParentObject. Any other parent type would
    // throw ClassCastException at this point.
    return FrozenValues.builder((DataNodeHandleResolver)parentDeserializedObject);
  }

  protected Class<?> getParentObjectClass() {
    return DataNodeHandleResolver.class;
  }

  protected boolean checkParentObject(Object parentDeserializedObject) {
    return parentDeserializedObject instanceof DataNodeHandleResolver;
  }
}
