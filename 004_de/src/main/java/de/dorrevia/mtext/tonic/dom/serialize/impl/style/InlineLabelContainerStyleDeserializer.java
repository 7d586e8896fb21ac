/*
 * Deserializes an InlineLabelContainerStyle element into an InlineLabelContainerStyle by filling a
 * builder, one property per recognised child element. The constructor supplies the element name,
 * createBuilder starts the builder, and initChildElementProcessors maps each child element name to
 * the builder call that receives its parsed value. Variant children are read through a "Variants"
 * wrapper element, and each one is handed to addVariant. The value-like properties are parsed from
 * text by converters, while the structured ones use the processor's default deserializer. The
 * nested style elements registered at the end are accepted, but their results never reach the
 * builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.InlineLabelPositionConverter;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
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

public class InlineLabelContainerStyleDeserializer extends AbstractStyleDeserializer<InlineLabelContainerStyle, InlineLabelContainerStyle.Builder>
{
   /**
    * Factory used by the deserializer framework. Each call returns a new deserializer, so parse
    * state such as mBuilder is not shared between uses.
    */
   public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineLabelContainerStyle>
   {
      @Override
      public InlineLabelContainerStyleDeserializer createDeserializer()
      {
         return new InlineLabelContainerStyleDeserializer();
      }
   }

   /**
    * The name passed to the superclass is the element name this deserializer handles. It must
    * match the name under which InlineLabelContainerStyle elements are written.
    */
   public InlineLabelContainerStyleDeserializer()
   {
      super("InlineLabelContainerStyle");
   }

   /**
    * Calls the superclass first so that the inherited style processors are registered before the
    * ones specific to this type. Each later registration pairs a child element name with a value
    * type. Where a processor overrides processDeserializedChild, the parsed value is passed into
    * the builder; where it overrides createDeserializer, the value is parsed with a dedicated
    * converter.
    */
   protected void initChildElementProcessors()
   {
      super.initChildElementProcessors();
      // A "Variants" element only groups variants and has no value of its own. The anonymous
      // subclass registers its own inner processor, so only InlineLabelContainerStyleVariant
      // children are handled inside the wrapper.
      registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
      {
         @Override
         protected void initChildElementProcessors()
         {
            // The element name here must equal the name given in
            // InlineLabelContainerStyleVariantDeserializer's constructor, because the variant is
            // parsed as its own element type.
            registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainerStyleVariant>("InlineLabelContainerStyleVariant", InlineLabelContainerStyleVariant.class)
            {
               @Override
               public void processDeserializedChild(InlineLabelContainerStyleVariant child) throws SerializationException
               {
                  // This is an add, not a set, so each variant element inside the wrapper is
                  // handed to the builder in document order.
                  mBuilder.addVariant(child);
               }
            });
         }
      });
      // There is no createDeserializer override, so the String value is read by the processor's
      // default deserializer for String.
      registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
      {
         @Override
         public void processDeserializedChild(String child) throws SerializationException
         {
            mBuilder.setAdditionalCssClasses(child);
         }
      });
      // Position is held as an InlineLabelPosition rather than a structured element, so its value
      // is read through InlineLabelPositionConverter.
      registerChildElementProcessor(new ChildElementProcessor<InlineLabelPosition>("Position", InlineLabelPosition.class)
      {
         @Override
         public void processDeserializedChild(InlineLabelPosition child) throws SerializationException
         {
            mBuilder.setPosition(child);
         }

         // This override replaces the default deserializer lookup for the InlineLabelPosition
         // class. It wraps the converter so the element's value is turned into an
         // InlineLabelPosition.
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
      // Margin and Padding share the Indents type and are told apart only by their element names,
      // so each name must route to its own setter.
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
      // Borders, like Indents and Spacing, has no converter override and relies on the default
      // deserializer registered for its class.
      registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
      {
         @Override
         public void processDeserializedChild(Borders child) throws SerializationException
         {
            mBuilder.setBorder(child);
         }
      });
      // SpaceBefore and SpaceAfter both parse to Spacing, and only the element name decides which
      // setter receives the value.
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
      // This property and the processors after it through VerticalAlignment follow the same
      // pattern: a setter call plus a ConverterDeserializer built around that type's converter.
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
      // ContentRotation is parsed as a Rotation by RotationConverter and stored through
      // setContentRotation.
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

      // Allows possibly nested definitions of style parameters as nested elements.
      // The contents are ignored.
      registerChildElementProcessor(new ChildElementProcessor<>("ContainerStyle", ContainerStyle.class));
      // These processors use the diamond form with no overrides, so the other style types are
      // parsed but never handed to mBuilder.
      registerChildElementProcessor(new ChildElementProcessor<>("ImageStyle", ImageStyle.class));
      registerChildElementProcessor(new ChildElementProcessor<>("NoteStyle", NoteStyle.class));
      registerChildElementProcessor(new ChildElementProcessor<>("NumberingStyle", NumberingStyle.class));
      registerChildElementProcessor(new ChildElementProcessor<>("ParStyle", ParStyle.class));
      registerChildElementProcessor(new ChildElementProcessor<>("TableStyle", TableStyle.class));
   }

   /**
    * Records the parent object on the new builder as its context. Because checkParentObject
    * accepts anything, the parent stored here can be of any type, including null.
    */
   @Override
   protected InlineLabelContainerStyle.Builder createBuilder(Object parent)
   {
      InlineLabelContainerStyle.Builder result = InlineLabelContainerStyle.builder();
      result.setContext(parent);
      return result;
   }

   /**
    * Returning null means no parent type is declared, which matches checkParentObject accepting
    * every parent.
    */
   @Override
   protected Class<?> getParentObjectClass()
   {
      return null;
   }

   /**
    * Returns true unconditionally, so an InlineLabelContainerStyle element is accepted under any
    * parent object.
    */
   @Override
   protected boolean checkParentObject(Object parent)
   {
      return true;
   }
}
