/*
 * Reads a "RowStyle" element back into a RowStyle through a RowStyle.Builder, the counterpart of
 * RowStyleSerializer, which writes the same element name. The constructor hands that name to the
 * base class. initChildElementProcessors first keeps the base style processors, then adds one
 * processor per row-specific child element, each passing its decoded value to the matching builder
 * setter. Colour, background-through-spacing, break type and vertical position values are decoded
 * by converter-backed deserializers; the other values use whatever deserializer the processor
 * picks for their class. No parent object is required: the parent check accepts any parent, null
 * included, and that parent becomes the builder's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Mtext serialization class.
 */
public class RowStyleDeserializer extends AbstractStyleDeserializer<RowStyle, RowStyle.Builder> {


   /**
    * Default factory for {@link RowStyleDeserializer}.
    */
   public static class Factory implements  AbstractDeserializer.DeserializerFactory<RowStyle> {

      /**
       * Each call returns a new instance, so deserializers obtained from this factory share no
       * instance state such as the builder.
       */
      @Override
      public RowStyleDeserializer createDeserializer() {
         return new RowStyleDeserializer();
      }

   }

   /**
    * Creates the deserializer for class {@link RowStyle}.
    */
   public RowStyleDeserializer() {
      // The same element name that RowStyleSerializer passes to its base class, so written and
      // parsed row styles use one tag.
      super("RowStyle");
   }

   /**
    * Registers the child element processors.
    */
   protected void initChildElementProcessors() {
      // initialize the parent's child element processors.
      super.initChildElementProcessors();

      // Variants is a wrapper element whose nested RowStyleVariant elements are handled by the
      // processor registered inside it. This mirrors RowStyleSerializer, which writes
      // getVariants() under "Variants" through serializeIterable.
      registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {

         @Override
         protected void initChildElementProcessors() {
            registerChildElementProcessor(new ChildElementProcessor<RowStyleVariant>("RowStyleVariant", RowStyleVariant.class) {

               @Override
               public void processDeserializedChild(RowStyleVariant child) throws SerializationException {
                  // Called once for each deserialized RowStyleVariant, so a Variants element
                  // holding three variants leads to three addVariant calls.
                  mBuilder.addVariant(child);
               }

            });
         }
      });

      // The processor is typed to a single String, so all additional classes reach the builder as
      // one value rather than as a list.
      registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {

         @Override
         public void processDeserializedChild(String child) throws SerializationException {
            mBuilder.setAdditionalCssClasses(child);
         }

      });

      registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {

         @Override
         public void processDeserializedChild(Color child) throws SerializationException {
            // If BackgroundColor appears more than once, setBackgroundColor is called once for
            // each occurrence.
            mBuilder.setBackgroundColor(child);
         }

         // Replaces the processor's default choice of deserializer with one built around
         // ColorConverter, so the colour is decoded by that converter.
         public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<>(new ColorConverter());
         }

      });

      // Margin and Padding both decode to Indents. Only the element name decides which setter a
      // value reaches.
      registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {

         @Override
         public void processDeserializedChild(Indents child) throws SerializationException {
            mBuilder.setMargin(child);
         }

      });

      registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {

         @Override
         public void processDeserializedChild(Indents child) throws SerializationException {
            mBuilder.setPadding(child);
         }

      });

      // The whole border set arrives as one Borders value and is passed on in a single setter
      // call.
      registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {

         @Override
         public void processDeserializedChild(Borders child) throws SerializationException {
            mBuilder.setBorder(child);
         }

      });

      // SpaceBefore and SpaceAfter share the Spacing type and differ only in the element name and
      // the setter they call.
      registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {

         @Override
         public void processDeserializedChild(Spacing child) throws SerializationException {
            mBuilder.setSpaceBefore(child);
         }

      });

      registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {

         @Override
         public void processDeserializedChild(Spacing child) throws SerializationException {
            mBuilder.setSpaceAfter(child);
         }

      });

      registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
              BackgroundThroughSpacing.class) {

         @Override
         public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
            mBuilder.setBackgroundThroughSpacing(child);
         }

         // Same converter pattern as BackgroundColor, here with BackgroundThroughSpacingConverter.
         public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
         }

      });

      // TopBorderAtPageBreak and BottomBorderAtPageBreak both decode to LineStyle. They are
      // registered here but not in RowStyleVariantDeserializer, so a variant has no processor for
      // them.
      registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class) {

         @Override
         public void processDeserializedChild(LineStyle child) throws SerializationException {
            mBuilder.setTopBorderAtPageBreak(child);
         }

      });

      registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class) {

         @Override
         public void processDeserializedChild(LineStyle child) throws SerializationException {
            mBuilder.setBottomBorderAtPageBreak(child);
         }

      });

      // The three keep flags are typed as Boolean, so each setter receives a boxed value from the
      // Boolean deserializer.
      registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {

         @Override
         public void processDeserializedChild(Boolean child) throws SerializationException {
            mBuilder.setKeepWithNext(child);
         }

      });

      registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {

         @Override
         public void processDeserializedChild(Boolean child) throws SerializationException {
            mBuilder.setKeepWithPrevious(child);
         }

      });

      registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {

         @Override
         public void processDeserializedChild(Boolean child) throws SerializationException {
            mBuilder.setKeepTogether(child);
         }

      });

      // Each createDeserializer call builds a new BreakTypeConverter; BreakBefore and BreakAfter
      // do not share a converter instance.
      registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {

         @Override
         public void processDeserializedChild(BreakType child) throws SerializationException {
            mBuilder.setBreakBefore(child);
         }

         @Override
         public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<>(new BreakTypeConverter());
         }

      });

      registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {

         @Override
         public void processDeserializedChild(BreakType child) throws SerializationException {
            mBuilder.setBreakAfter(child);
         }

         @Override
         public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<>(new BreakTypeConverter());
         }

      });

      // Vertical position is decoded through AlignmentInParentConverter, following the same
      // converter pattern as the break types.
      registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition",
              AlignmentInParent.class) {

         @Override
         public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
            mBuilder.setVerticalPosition(child);
         }

         @Override
         public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<>(new AlignmentInParentConverter());
         }

      });

      // Registered without a processDeserializedChild override, so no builder setter is called
      // here; what happens to the decoded CellStyle is left to the base ChildElementProcessor. On
      // the writing side, RowStyleSerializer emits child element styles through
      // serializeChildrenIterable.
      registerChildElementProcessor(new ChildElementProcessor<CellStyle>("CellStyle", CellStyle.class));
   }

   /**
    * Creates a builder whose context is the given parent object.
    */
   @Override
   protected RowStyle.Builder createBuilder(Object parent) {
      // A new builder is created for each call, so no values from an earlier read carry over.
      RowStyle.Builder result = RowStyle.builder();
      // The parent is stored as context without a check or a cast. For example, a row style read
      // with a null parent gets a builder whose context is null.
      result.setContext(parent);
      return result;
   }

   /**
    * Get the class of the data object parent object.
    *
    * @return <code>null</code>, as no parent object is required for data object initialization
    */
   @Override
   protected Class<?> getParentObjectClass() {
      // Returning null, together with checkParentObject always returning true, lets a RowStyle be
      // read with no parent at all.
      return null;
   }

   /**
    * Performs an application specific check of the parent object.
    *
    * @param parent     parent object
    * @return <code>true</code> if <code>parent</code> is valid, <code>false</code> otherwise.
    */
   @Override
   protected boolean checkParentObject(Object parent) {
      // Accepts every parent, null included, so this check never rejects a row style.
      return true;
   }

}
