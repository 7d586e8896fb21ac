/*
 * Turns a NumberingStyle element into a NumberingStyle through its builder.
 * initChildElementProcessors maps child element names to processors that pass each decoded value
 * into mBuilder, and variants are read from a Variants wrapper and added one by one. No parent
 * type is required; the parent is only stored as builder context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NumberingStyleDeserializer extends AbstractStyleDeserializer<NumberingStyle, NumberingStyle.Builder> {
  /**
   * Returns a new deserializer on every call, so each style read through this factory gets its own
   * instance.
   */
  public static class Factory implements DeserializerFactory<NumberingStyle> {
    @Override
    public NumberingStyleDeserializer createDeserializer() {
      return new NumberingStyleDeserializer();
    }
  }

  public NumberingStyleDeserializer() {
    super("NumberingStyle");
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
      @Override
      protected void initChildElementProcessors() {
        registerChildElementProcessor(new ChildElementProcessor<NumberingStyleVariant>("NumberingStyleVariant", NumberingStyleVariant.class) {
          @Override
          public void processDeserializedChild(NumberingStyleVariant child) throws SerializationException {
            mBuilder.addVariant(child);
          }
        });
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
      @Override
      public void processDeserializedChild(String child) throws SerializationException {
        mBuilder.setAdditionalCssClasses(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Levels>("Levels", Levels.class) {
      @Override
      public void processDeserializedChild(Levels child) throws SerializationException {
        mBuilder.setLevels(child);
      }
    });
    // Registered with no processDeserializedChild override, so nothing in this class passes the
    // decoded ParStyle on to mBuilder.
    registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class));
  }

  @Override
  protected Class<?> getParentObjectClass() {
    // Returning null here, together with checkParentObject accepting every object, lets a
    // numbering style be read under any parent, including null.
    return null;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    return true;
  }

  @Override
  protected NumberingStyle.Builder createBuilder(Object parent) {
    NumberingStyle.Builder result = NumberingStyle.builder();
    result.setContext(parent);
    return result;
  }
}
