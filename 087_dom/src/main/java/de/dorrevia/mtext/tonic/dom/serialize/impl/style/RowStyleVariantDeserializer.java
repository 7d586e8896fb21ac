/*
 * Reads a "RowStyleVariant" element into a RowStyleVariant through a builder bound to its owning
 * RowStyle. The processors cover the same row properties as RowStyleDeserializer in this document,
 * except that Variants, AdditionalCssClasses, the two page-break border elements and CellStyle are
 * not registered here. Each processor forwards its decoded value to the like-named builder setter;
 * converters decode colour, background-through-spacing, break types and vertical position. Unlike
 * a row style, a variant needs a parent: the expected parent class is RowStyle, and only a
 * RowStyle instance passes the parent check.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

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
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Mtext serialization class.
 */
public class RowStyleVariantDeserializer extends AbstractStyleVariantDeserializer<RowStyleVariant,
        RowStyleVariant.Builder> {

   /**
    * A factory for {@link RowStyleVariantDeserializer} objects.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<RowStyleVariant> {

      @Override
      public RowStyleVariantDeserializer createDeserializer() {
         // Returns a new instance on each call, so separate reads never share one variant builder
         // through this factory.
         return new RowStyleVariantDeserializer();
      }

   }

   /**
    * Creates the deserializer for class {@link RowStyleVariant}.
    */
   public RowStyleVariantDeserializer() {
      // Matches the element name nested inside Variants in RowStyleDeserializer and the name that
      // RowStyleVariantSerializer writes.
      super("RowStyleVariant");
   }

   /**
    * Registers the child element processors.
    */
   protected void initChildElementProcessors() {
      // initialize the parent's child element processors.
      super.initChildElementProcessors();

      registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {

         @Override
         public void processDeserializedChild(Color child) throws SerializationException {
            // Each BackgroundColor occurrence calls the setter once, so a repeated element reaches
            // the builder repeatedly.
            mBuilder.setBackgroundColor(child);
         }

         @Override
         public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
            // Replaces the processor's default deserializer choice with one built around
            // ColorConverter.
            return new ConverterDeserializer<>(new ColorConverter());
         }

      });

      // Margin and Padding both decode to Indents and are told apart only by element name.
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

      // All borders arrive together as a single Borders value.
      registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {

         @Override
         public void processDeserializedChild(Borders child) throws SerializationException {
            mBuilder.setBorder(child);
         }

      });

      // SpaceBefore and SpaceAfter share the Spacing type and differ only in which setter they
      // call.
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

         @Override
         public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
            // Decodes through BackgroundThroughSpacingConverter, as the row style deserializer
            // does for the same element.
            return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
         }

      });

      // The keep flags are Boolean objects, so the builder receives boxed values.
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

      registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {

         @Override
         public void processDeserializedChild(BreakType child) throws SerializationException {
            mBuilder.setBreakBefore(child);
         }

         @Override
         public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
            // A new BreakTypeConverter is created for each call; BreakBefore and BreakAfter each
            // build their own.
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

      registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition",
              AlignmentInParent.class) {

         @Override
         public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
            mBuilder.setVerticalPosition(child);
         }

         @Override
         public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
            // Decodes vertical position through AlignmentInParentConverter.
            return new ConverterDeserializer<>(new AlignmentInParentConverter());
         }

      });
   }

   /**
    * Creates a builder for a variant of the given parent row style.
    */
   @Override
   protected RowStyleVariant.Builder createBuilder(Object parent) {
      // The cast needs a RowStyle; any other type throws ClassCastException, while null passes the
      // cast and reaches the builder factory.
      return RowStyleVariant.builder((RowStyle) parent);
   }

   /**
    * Get the class of the data object parent object.
    *
    * @return the class {@link RowStyle}
    */
   @Override
   protected Class<?> getParentObjectClass() {
      // Declares RowStyle as the required parent type, unlike RowStyleDeserializer, which returns
      // null here.
      return RowStyle.class;
   }

   /**
    * Performs an application specific check of the parent object.
    *
    * @param parent     parent object
    * @return <code>true</code> if <code>parent</code> is valid, <code>false</code> otherwise.
    */
   @Override
   protected boolean checkParentObject(Object parent) {
      // instanceof is false for null, so a missing parent is rejected here, as is any object that
      // is not a RowStyle.
      return parent instanceof RowStyle;
   }

}
