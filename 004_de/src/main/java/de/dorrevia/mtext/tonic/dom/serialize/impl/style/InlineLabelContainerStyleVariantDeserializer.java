/*
 * Deserializes one InlineLabelContainerStyleVariant element into a variant object that is tied to
 * its enclosing InlineLabelContainerStyle. It registers the same property processors that
 * InlineLabelContainerStyleDeserializer uses, from Position through VerticalAlignment, each
 * writing to the variant builder. It has no processors for AdditionalCssClasses, for a Variants
 * wrapper, or for nested style elements. The parent must be an InlineLabelContainerStyle, because
 * createBuilder casts to it and checkParentObject tests for it. The variant built here is the
 * object that the container deserializer passes to addVariant.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.InlineLabelPositionConverter;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflowConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflowConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineLabelContainerStyleVariantDeserializer extends AbstractStyleVariantDeserializer<InlineLabelContainerStyleVariant, InlineLabelContainerStyleVariant.Builder>
{
   /**
    * Framework factory that returns a new variant deserializer on each call, so the builder state
    * of one variant is never reused for another.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineLabelContainerStyleVariant>
   {
      @Override
      public InlineLabelContainerStyleVariantDeserializer createDeserializer()
      {
         return new InlineLabelContainerStyleVariantDeserializer();
      }
   }

   /**
    * The element name given to the superclass must stay equal to the name the container
    * deserializer registers inside its "Variants" wrapper. Otherwise variant elements would not be
    * routed to this deserializer.
    */
   public InlineLabelContainerStyleVariantDeserializer()
   {
      super("InlineLabelContainerStyleVariant");
   }

   /**
    * Registers the base variant processors first and then the inline-label properties. These
    * properties mirror the container style's, so a variant can override any of them. The
    * processors that override createDeserializer parse their value as text through a converter.
    * The others use the default deserializer for their class.
    */
   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();
      // Uses the same InlineLabelPositionConverter as the container style, so a variant's Position
      // has the same textual form.
      registerChildElementProcessor(new ChildElementProcessor<InlineLabelPosition>("Position", InlineLabelPosition.class)
      {
         @Override
         public void processDeserializedChild(InlineLabelPosition child) throws SerializationException
         {
            mBuilder.setPosition(child);
         }

         // This override replaces the default class-based deserializer lookup. The Position value
         // is converted from the element's value rather than read as nested elements.
         @Override
         public Deserializer<InlineLabelPosition> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new InlineLabelPositionConverter());
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
      {
         @Override
         public void processDeserializedChild(Color child) throws SerializationException
         {
            mBuilder.setBackgroundColor(child);
         }

         @Override
         public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new ColorConverter());
         }
      });
      // Margin and Padding are both Indents values and are distinguished only by the element name
      // that selects the setter.
      registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
      {
         @Override
         public void processDeserializedChild(Indents child) throws SerializationException
         {
            mBuilder.setMargin(child);
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
      {
         @Override
         public void processDeserializedChild(Indents child) throws SerializationException
         {
            mBuilder.setPadding(child);
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
      {
         @Override
         public void processDeserializedChild(Borders child) throws SerializationException
         {
            mBuilder.setBorder(child);
         }
      });
      // SpaceBefore and SpaceAfter both parse to Spacing through the default deserializer. The
      // element name alone chooses setSpaceBefore or setSpaceAfter.
      registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
      {
         @Override
         public void processDeserializedChild(Spacing child) throws SerializationException
         {
            mBuilder.setSpaceBefore(child);
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
      {
         @Override
         public void processDeserializedChild(Spacing child) throws SerializationException
         {
            mBuilder.setSpaceAfter(child);
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
      {
         @Override
         public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
         {
            mBuilder.setBackgroundThroughSpacing(child);
         }

         @Override
         public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
         }
      });
      // Role, like the remaining properties, is read through its converter and stored with its
      // matching setter.
      registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
      {
         @Override
         public void processDeserializedChild(RoleType child) throws SerializationException
         {
            mBuilder.setRole(child);
         }

         @Override
         public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new RoleTypeConverter());
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class)
      {
         @Override
         public void processDeserializedChild(ElementSize child) throws SerializationException
         {
            mBuilder.setHeight(child);
         }

         @Override
         public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new ElementSizeConverter());
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class)
      {
         @Override
         public void processDeserializedChild(VerticalOverflow child) throws SerializationException
         {
            mBuilder.setVerticalOverflow(child);
         }

         @Override
         public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new VerticalOverflowConverter());
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class)
      {
         @Override
         public void processDeserializedChild(HorizontalOverflow child) throws SerializationException
         {
            mBuilder.setHorizontalOverflow(child);
         }

         @Override
         public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new HorizontalOverflowConverter());
         }
      });
      registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class)
      {
         @Override
         public void processDeserializedChild(Rotation child) throws SerializationException
         {
            mBuilder.setContentRotation(child);
         }

         @Override
         public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new RotationConverter());
         }
      });
      // VerticalAlignment is the last processor registered and parses to Alignment through
      // AlignmentConverter.
      registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
      {
         @Override
         public void processDeserializedChild(Alignment child) throws SerializationException
         {
            mBuilder.setVerticalAlignment(child);
         }

         @Override
         public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new AlignmentConverter());
         }
      });
   }

   /**
    * Passes the parent to builder() so the variant is tied to its container style. The cast throws
    * ClassCastException if the parent is of any other type, and that is the case checkParentObject
    * is meant to reject.
    */
   @Override
   protected InlineLabelContainerStyleVariant.Builder createBuilder(Object parent)
   {
      return InlineLabelContainerStyleVariant.builder((InlineLabelContainerStyle)parent);
   }

   /**
    * Declares InlineLabelContainerStyle as the required parent type, unlike the container style,
    * which declares none.
    */
   @Override
   protected Class<?> getParentObjectClass()
   {
      return InlineLabelContainerStyle.class;
   }

   /**
    * Returns false for null and for any object that is not an InlineLabelContainerStyle, which is
    * the same condition the cast in createBuilder depends on.
    */
   @Override
   protected boolean checkParentObject(Object parent)
   {
      return parent instanceof InlineLabelContainerStyle;
   }
}
