/*
 * Reads a NoteStyle element into a NoteStyle by giving each known child element name a processor
 * that feeds the inherited mBuilder. Besides the base style processors, it handles a Variants
 * wrapper that holds NoteStyleVariant children, the numbering and indent properties, and a set of
 * nested style element names. It places no constraint on the parent: any object, even null, is
 * accepted and only stored as the builder's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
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

public class NoteStyleDeserializer extends AbstractStyleDeserializer<NoteStyle, NoteStyle.Builder> {

   /**
    * Each call returns a fresh instance, so builder state is never shared between two reads
    * started through the factory.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<NoteStyle> {
      public NoteStyleDeserializer createDeserializer() {
         return new NoteStyleDeserializer();
      }
   }


   public NoteStyleDeserializer() {
      super("NoteStyle");
   }

   @Override
   protected void initChildElementProcessors() {
      // Base style processors are registered first; the ones below are added after them.
      super.initChildElementProcessors();


      // NoteStyleVariant is registered only inside the Variants wrapper, so this deserializer
      // recognises a variant element only when it is nested in Variants.
      registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("Variants") {

         @Override
         protected void initChildElementProcessors() {

            // Every NoteStyleVariant element inside Variants leads to its own addVariant call,
            // unlike the single set call each property below makes.
            registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NoteStyleVariant>("NoteStyleVariant", NoteStyleVariant.class) {
               public void processDeserializedChild(NoteStyleVariant child) throws SerializationException {
                  mBuilder.addVariant(child);
               }
            });

         }
      });

      // Read as a plain String and handed to the builder as is, with no converter.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
         public void processDeserializedChild(String child) throws SerializationException {
            mBuilder.setAdditionalCssClasses(child);
         }
      });

      // NumberingFormat is parsed by a NumberingFormatConverter, built fresh on each
      // createDeserializer call.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingFormat>("NumberingFormat", NumberingFormat.class) {
         public void processDeserializedChild(NumberingFormat child) throws SerializationException {
            mBuilder.setNumberingFormat(child);
         }

         public Deserializer<NumberingFormat> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<NumberingFormat>(new NumberingFormatConverter());
         }
      });

      // NumberingPattern has no createDeserializer override, so the processor's inherited one
      // reads it.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingPattern>("NumberingPattern", NumberingPattern.class) {
         public void processDeserializedChild(NumberingPattern child) throws SerializationException {
            mBuilder.setNumberingPattern(child);
         }
      });

      // The element is named Separator although the value type is SeparatorType; the converter
      // turns the content into that type.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SeparatorType>("Separator", SeparatorType.class) {
         public void processDeserializedChild(SeparatorType child) throws SerializationException {
            mBuilder.setSeparator(child);
         }

         public Deserializer<SeparatorType> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<SeparatorType>(new SeparatorTypeConverter());
         }
      });

      // Tab uses the inherited deserializer and goes straight to setTab.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Tab>("Tab", Tab.class) {
         public void processDeserializedChild(Tab child) throws SerializationException {
            mBuilder.setTab(child);
         }
      });

      // FirstLineIndent and Indent both parse to UnitValue, each with its own UnitValueConverter
      // instance.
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

      // These six register nested style element names, including NoteStyle itself, without
      // overriding processDeserializedChild, so this class makes no builder call with their
      // results.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class));
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ImageStyle>("ImageStyle", ImageStyle.class));
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NoteStyle>("NoteStyle", NoteStyle.class));
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<NumberingStyle>("NumberingStyle", NumberingStyle.class));
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class));
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TableStyle>("TableStyle", TableStyle.class));
   }

   /**
    * The builder starts empty and the parent is never cast, only stored through setContext, so a
    * parent of any type, or null, is accepted here.
    */
   @Override
   protected NoteStyle.Builder createBuilder(Object parent) {
      NoteStyle.Builder result = NoteStyle.builder();
      result.setContext(parent);

      return result;
   }

   /**
    * Returning null together with checkParentObject returning true leaves NoteStyle without a
    * required parent type.
    */
   @Override
   protected Class<?> getParentObjectClass() {
      return null;
   }

   @Override
   protected boolean checkParentObject(Object parent) {
      return true;
   }
}
