/*
 * Reads a ContainerStyleVariant element back into an object by mapping each known child element
 * onto one setter of a ContainerStyleVariant.Builder. initChildElementProcessors registers one
 * processor per element name, each naming the Java type it expects. Each processor's
 * processDeserializedChild hands the decoded value to the shared mBuilder, whose instance comes
 * from createBuilder. Elements carrying colors, enums, sizes or rotations override
 * createDeserializer to wrap a matching converter in a ConverterDeserializer. The Indents,
 * Borders, Spacing, Boolean and ColumnsDefinition processors rely on the inherited
 * createDeserializer instead. The last three methods tie the variant to a ContainerStyle parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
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

public class ContainerStyleVariantDeserializer extends AbstractStyleVariantDeserializer<ContainerStyleVariant, ContainerStyleVariant.Builder>
{
   /**
    * DeserializerFactory for {@link ContainerStyleVariantDeserializer}.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerStyleVariant>
   {
      /**
       * Returns a new instance on each call, so every deserializer handed out carries its own
       * mBuilder state.
       */
      @Override
      public ContainerStyleVariantDeserializer createDeserializer()
      {
         return new ContainerStyleVariantDeserializer();
      }
   }

   /** Creates a Deserializer for a {@link ContainerStyleVariant} */
   public ContainerStyleVariantDeserializer()
   {
      // The element name passed up here matches the one ContainerStyleVariantSerializer passes to
      // its base class, so what one writes the other can read.
      super("ContainerStyleVariant");
   }

   @Override
   protected void initChildElementProcessors()
   {
      // Calling the base class first keeps the processors it registers, and the registrations
      // below are added after them.
      super.initChildElementProcessors();

      // A BackgroundColor element yields a Color that is handed to setBackgroundColor; every
      // occurrence of the element calls the setter again.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class)
      {
         @Override
         public void processDeserializedChild(Color child) throws SerializationException
         {
            mBuilder.setBackgroundColor(child);
         }

         @Override
         public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
         {
            // The Color is produced by ColorConverter through a ConverterDeserializer rather than
            // by the deserializer the inherited processor would pick.
            return new ConverterDeserializer<>(new ColorConverter());
         }
      });

      // Margin and Padding both carry an Indents value and differ only in element name and builder
      // setter; with no createDeserializer override, the inherited processor decides how Indents
      // is read.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Margin", Indents.class)
      {
         @Override
         public void processDeserializedChild(Indents child) throws SerializationException
         {
            mBuilder.setMargin(child);
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Padding", Indents.class)
      {
         @Override
         public void processDeserializedChild(Indents child) throws SerializationException
         {
            mBuilder.setPadding(child);
         }
      });

      // Border takes a Borders value through the inherited deserializer choice, just like Margin
      // and Padding.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class)
      {
         @Override
         public void processDeserializedChild(Borders child) throws SerializationException
         {
            mBuilder.setBorder(child);
         }
      });

      // SpaceBefore and SpaceAfter share the Spacing type, so the element name alone decides which
      // builder field is set.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
      {
         @Override
         public void processDeserializedChild(Spacing child) throws SerializationException
         {
            mBuilder.setSpaceBefore(child);
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
      {
         @Override
         public void processDeserializedChild(Spacing child) throws SerializationException
         {
            mBuilder.setSpaceAfter(child);
         }
      });

      // BackgroundThroughSpacing overrides createDeserializer with its own converter, in the same
      // way as BackgroundColor.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
            BackgroundThroughSpacing.class)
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

      // KeepWithNext, KeepWithPrevious and KeepTogether each read a Boolean with the inherited
      // deserializer and pass it to the builder unchanged.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class)
      {
         @Override
         public void processDeserializedChild(Boolean child) throws SerializationException
         {
            mBuilder.setKeepWithNext(child);
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class)
      {
         @Override
         public void processDeserializedChild(Boolean child) throws SerializationException
         {
            mBuilder.setKeepWithPrevious(child);
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("KeepTogether", Boolean.class)
      {
         @Override
         public void processDeserializedChild(Boolean child) throws SerializationException
         {
            mBuilder.setKeepTogether(child);
         }
      });

      // BreakBefore and BreakAfter both decode a BreakType; each createDeserializer call builds a
      // fresh BreakTypeConverter rather than sharing one instance.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
      {
         @Override
         public void processDeserializedChild(BreakType child) throws SerializationException
         {
            mBuilder.setBreakBefore(child);
         }

         @Override
         public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new BreakTypeConverter());
         }
      });

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BreakType>("BreakAfter", BreakType.class)
      {
         @Override
         public void processDeserializedChild(BreakType child) throws SerializationException
         {
            mBuilder.setBreakAfter(child);
         }

         @Override
         public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new BreakTypeConverter());
         }
      });

      // VerticalPosition and the HorizontalPosition registered last both decode an
      // AlignmentInParent through AlignmentInParentConverter, so a change to that converter
      // affects both positions.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("VerticalPosition",
            AlignmentInParent.class)
      {
         @Override
         public void processDeserializedChild(AlignmentInParent child) throws SerializationException
         {
            mBuilder.setVerticalPosition(child);
         }

         @Override
         public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new AlignmentInParentConverter());
         }
      });

      // ColumnsDefinition has no converter override and is read by the inherited deserializer
      // choice.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition",
            ColumnsDefinition.class)
      {
         @Override
         public void processDeserializedChild(ColumnsDefinition child) throws SerializationException
         {
            mBuilder.setColumnsDefinition(child);
         }
      });

      // Role is turned into a RoleType by RoleTypeConverter before it reaches setRole.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RoleType>("Role", RoleType.class)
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

      // Height goes through ElementSizeConverter to produce the ElementSize given to setHeight.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementSize>("Height", ElementSize.class)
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

      // VerticalOverflow and HorizontalOverflow each have their own type and converter. When
      // adding a property, keep the element name, the type class, the converter and the setter of
      // each registration in step.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<VerticalOverflow>("VerticalOverflow",
            VerticalOverflow.class)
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

      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow",
            HorizontalOverflow.class)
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

      // ContentRotation is read through RotationConverter into a Rotation.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Rotation>("ContentRotation", Rotation.class)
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

      // VerticalAlignment takes an Alignment, a different type from the AlignmentInParent used by
      // the two position elements, so it is decoded by AlignmentConverter instead.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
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

      // Mirrors VerticalPosition; only the element name and the setter differ.
      registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("HorizontalPosition",
            AlignmentInParent.class)
      {
         @Override
         public void processDeserializedChild(AlignmentInParent child) throws SerializationException
         {
            mBuilder.setHorizontalPosition(child);
         }

         @Override
         public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
         {
            return new ConverterDeserializer<>(new AlignmentInParentConverter());
         }
      });
   }

   @Override
   protected ContainerStyleVariant.Builder createBuilder(Object parent)
   {
      // The cast throws ClassCastException for any parent that is not a ContainerStyle, so this
      // relies on the parent being the type checkParentObject accepts; a null parent passes the
      // cast and reaches the builder as null.
      return ContainerStyleVariant.builder((ContainerStyle) parent);
   }

   @Override
   protected Class<?> getParentObjectClass()
   {
      // This reports the same type that checkParentObject tests and createBuilder casts to, so the
      // three have to change together.
      return ContainerStyle.class;
   }

   @Override
   protected boolean checkParentObject(Object parent)
   {
      // instanceof is false for null, so a missing parent is rejected here.
      return parent instanceof ContainerStyle;
   }
}
