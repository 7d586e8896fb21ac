/*
 * Reads a NoteStyleVariant element into a NoteStyleVariant through the inherited mBuilder. It adds
 * numbering, separator, tab and indent processors after the base variant processors. The element
 * names and converters repeat those NoteStyleDeserializer registers for the same properties, so
 * keep the two in step when a property changes. The builder is created from the parent, which is
 * cast to NoteStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormatConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NoteStyleVariantDeserializer extends AbstractStyleVariantDeserializer<NoteStyleVariant, NoteStyleVariant.Builder> {

   /**
    * Each call returns a fresh instance, so no builder state carries over between reads started
    * through the factory.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<NoteStyleVariant> {
      public NoteStyleVariantDeserializer createDeserializer() {
         return new NoteStyleVariantDeserializer();
      }
   }


   public NoteStyleVariantDeserializer() {
      super("NoteStyleVariant");
   }

   @Override
   protected void initChildElementProcessors() {
      // Registers the AbstractStyleVariantDeserializer processors before the note-specific ones
      // below.
      super.initChildElementProcessors();

      // Same element name and converter as the NumberingFormat entry in NoteStyleDeserializer; a
      // new NumberingFormatConverter is made per createDeserializer call.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingFormat>("NumberingFormat", NumberingFormat.class) {
         public void processDeserializedChild(NumberingFormat child) throws SerializationException {
            mBuilder.setNumberingFormat(child);
         }

         public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<NumberingFormat>(new NumberingFormatConverter());
         }
      });

      // No createDeserializer override, so NumberingPattern is read by the processor's inherited
      // deserializer.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingPattern>("NumberingPattern", NumberingPattern.class) {
         public void processDeserializedChild(NumberingPattern child) throws SerializationException {
            mBuilder.setNumberingPattern(child);

         }
      });

      // The element name is Separator, the value type SeparatorType, parsed by
      // SeparatorTypeConverter.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SeparatorType>("Separator", SeparatorType.class) {
         public void processDeserializedChild(SeparatorType child) throws SerializationException {
            mBuilder.setSeparator(child);

         }

         public Deserializer<SeparatorType> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<SeparatorType>(new SeparatorTypeConverter());
         }
      });

      // Tab is read with the inherited deserializer and passed to setTab unchanged.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Tab>("Tab", Tab.class) {
         public void processDeserializedChild(Tab child) throws SerializationException {
            mBuilder.setTab(child);
         }
      });

      // FirstLineIndent and Indent each get their own UnitValueConverter; only the element name
      // picks the setter.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("FirstLineIndent", UnitValue.class) {
         public void processDeserializedChild(UnitValue child) throws SerializationException {
            mBuilder.setFirstLineIndent(child);
         }

         public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
         }

      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("Indent", UnitValue.class) {
         public void processDeserializedChild(UnitValue child) throws SerializationException {
            mBuilder.setIndent(child);
         }

         public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
         }

      });

   }

   /**
    * A parent of any other non-null type makes the cast throw ClassCastException; a null parent
    * passes the cast and reaches builder as null.
    */
   @Override
   protected NoteStyleVariant.Builder createBuilder(Object parent) {
      return NoteStyleVariant.builder((NoteStyle)parent);
   }

   /**
    * Same type as the cast in createBuilder and the instanceof test below; change all three
    * together.
    */
   @Override
   protected Class<?> getParentObjectClass() {
      return NoteStyle.class;
   }

   /**
    * instanceof is false for null, so a null parent is rejected here even though the cast in
    * createBuilder would accept it.
    */
   @Override
   protected boolean checkParentObject(Object parent) {
      return parent instanceof NoteStyle;
   }
}
