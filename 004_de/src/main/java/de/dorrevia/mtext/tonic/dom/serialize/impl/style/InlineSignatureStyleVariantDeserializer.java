/*
 * Reads an InlineSignatureStyleVariant element back into an object by mapping each named child
 * element to one setter on the inherited mBuilder. The factory hands out a new deserializer per
 * call. initChildElementProcessors adds one processor per child element name on top of those the
 * base class registers, and createBuilder starts the builder from the parent, which is cast to
 * InlineSignatureStyle. Colours, unit values, stretch and alignment are parsed through
 * converter-backed deserializers. Margins, padding, borders, spacing and the two booleans rely on
 * the processor's inherited createDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineSignatureStyleVariantDeserializer extends AbstractStyleVariantDeserializer<InlineSignatureStyleVariant, InlineSignatureStyleVariant.Builder> {

   /**
    * Each call returns a fresh instance, so two reads started through the factory never share one
    * deserializer or the builder it holds.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineSignatureStyleVariant> {
      public InlineSignatureStyleVariantDeserializer createDeserializer() {
         return new InlineSignatureStyleVariantDeserializer();
      }
   }


   public InlineSignatureStyleVariantDeserializer() {
      // The string handed to the base constructor is the element name; the other deserializers
      // here pass their own type's simple name the same way.
      super("InlineSignatureStyleVariant");
   }

   @Override
   protected void initChildElementProcessors() {
      // Runs first so the processors of AbstractStyleVariantDeserializer are in place before the
      // ones below; keep this call when adding properties.
      super.initChildElementProcessors();

      // The element's content becomes a Color through a ColorConverter wrapped in a
      // ConverterDeserializer; createDeserializer builds a new converter on every call rather than
      // sharing one.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class) {
         public void processDeserializedChild(Color child) throws SerializationException {
            mBuilder.setBackgroundColor(child);
         }

         public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<Color>(new ColorConverter());
         }
      });

      // Margin and Padding both yield Indents and differ only in element name and setter; neither
      // overrides createDeserializer, so the processor's inherited one decides how an Indents
      // element is read.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Margin", Indents.class) {
         public void processDeserializedChild(Indents child) throws SerializationException {
            mBuilder.setMargin(child);
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Padding", Indents.class) {
         public void processDeserializedChild(Indents child) throws SerializationException {
            mBuilder.setPadding(child);
         }
      });

      // Border follows the same pattern: no converter, and the result goes straight to setBorder.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class) {
         public void processDeserializedChild(Borders child) throws SerializationException {
            mBuilder.setBorder(child);
         }
      });

      // SpaceBefore and SpaceAfter share the Spacing type and use the inherited deserializer; only
      // the element name picks the setter.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
         public void processDeserializedChild(Spacing child) throws SerializationException {
            mBuilder.setSpaceBefore(child);
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
         public void processDeserializedChild(Spacing child) throws SerializationException {
            mBuilder.setSpaceAfter(child);
         }
      });

      // BackgroundThroughSpacing is parsed by its own converter, created fresh for each
      // createDeserializer call.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
         public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
            mBuilder.setBackgroundThroughSpacing(child);
         }

         public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
         }
      });

      // Width and Height share the UnitValue type, but each processor creates its own
      // UnitValueConverter instead of reusing one instance.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
         public void processDeserializedChild(UnitValue child) throws SerializationException {
            mBuilder.setWidth(child);
         }

         public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
         public void processDeserializedChild(UnitValue child) throws SerializationException {
            mBuilder.setHeight(child);
         }

         public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
         }
      });

      // FillContainerWidth and FillContainerHeight read a Boolean with the inherited deserializer
      // and pass the boxed value to the setter unchanged.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
         public void processDeserializedChild(Boolean child) throws SerializationException {
            mBuilder.setFillContainerWidth(child);
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
         public void processDeserializedChild(Boolean child) throws SerializationException {
            mBuilder.setFillContainerHeight(child);
         }
      });

      // Stretch goes through StretchConverter, so its content is converted to a Stretch before
      // setStretch sees it.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
         public void processDeserializedChild(Stretch child) throws SerializationException {
            mBuilder.setStretch(child);
         }

         public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<Stretch>(new StretchConverter());
         }
      });


      // VerticalAlignment and HorizontalAlignment both parse to AlignmentInParent with the same
      // converter type; the element name alone decides which setter receives the value.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
         public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
            mBuilder.setVerticalAlignment(child);
         }

         public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
         public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
            mBuilder.setHorizontalAlignment(child);
         }

         public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
            return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
         }
      });
   }

   /**
    * The cast throws ClassCastException for any other non-null parent type, while a null parent
    * passes the cast and reaches builder as null.
    */
   @Override
   protected InlineSignatureStyleVariant.Builder createBuilder(Object parent) {
      return InlineSignatureStyleVariant.builder((InlineSignatureStyle) parent);
   }

   /**
    * Names the same type that createBuilder casts to and checkParentObject tests for; keep all
    * three in step.
    */
   @Override
   protected Class<?> getParentObjectClass() {
      return InlineSignatureStyle.class;
   }

   /**
    * instanceof is false for null, so this rejects a null parent that the cast in createBuilder
    * would let through.
    */
   @Override
   protected boolean checkParentObject(Object parent) {
      return parent instanceof InlineSignatureStyle;
   }
}
