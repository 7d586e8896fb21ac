/*
 * Builds a NumberingStyleVariant from its element. It adds a Levels child to the inherited child
 * processors, accepts only a NumberingStyle as parent, and passes that parent straight to the
 * variant builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NumberingStyleVariantDeserializer extends AbstractStyleVariantDeserializer<NumberingStyleVariant, NumberingStyleVariant.Builder> {
  public static class Factory implements DeserializerFactory<NumberingStyleVariant> {
    @Override
    public NumberingStyleVariantDeserializer createDeserializer() {
      return new NumberingStyleVariantDeserializer();
    }
  }

  public NumberingStyleVariantDeserializer() {
    super("NumberingStyleVariant");
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    registerChildElementProcessor(new ChildElementProcessor<Levels>("Levels", Levels.class) {
      @Override
      public void processDeserializedChild(Levels child) throws SerializationException {
        mBuilder.setLevels(child);
      }
    });
  }

  @Override
  protected Class<?> getParentObjectClass() {
    return NumberingStyle.class;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    // Only NumberingStyle parents pass; a null parent fails because instanceof is false for null.
    return parent instanceof NumberingStyle;
  }

  @Override
  protected NumberingStyleVariant.Builder createBuilder(Object parent) {
    // The cast holds only for parents that pass checkParentObject; any other non-null object would
    // throw ClassCastException here.
    return NumberingStyleVariant.builder((NumberingStyle) parent);
  }
}
