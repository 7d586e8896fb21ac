/*
 * Reads an optional container style element into an OptionalContainerStyle through its builder.
 * initChildElementProcessors keeps the inherited registrations and then maps each known child
 * element name to a processor. When that element is decoded, the processor hands the value to the
 * matching setter on mBuilder, and variants found inside the Variants wrapper are added one at a
 * time. Many property types override createDeserializer to decode through a ConverterDeserializer
 * with a type-specific converter, while structured types such as Indents, Borders or Region keep
 * the processor's own choice. Any parent is accepted and kept as builder context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflowConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OptionalContainerStyleDeserializer extends AbstractStyleDeserializer<OptionalContainerStyle, OptionalContainerStyle.Builder> {

  public static class Factory implements DeserializerFactory<OptionalContainerStyle> {
    @Override
    public OptionalContainerStyleDeserializer createDeserializer() {
      return new OptionalContainerStyleDeserializer();
    }
  }

  public OptionalContainerStyleDeserializer() {
    super("OptionalContainerStyle");
  }

  @Override
  protected void initChildElementProcessors() {
    // Inherited processors are registered before the container-specific ones below, so this call
    // must stay first.
    super.initChildElementProcessors();

    // Variant elements are expected nested inside a Variants element, not directly under the
    // style; the processor registered inside applies only within that wrapper.
    registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
      @Override
      protected void initChildElementProcessors() {
        registerChildElementProcessor(new ChildElementProcessor<OptionalContainerStyleVariant>("OptionalContainerStyleVariant", OptionalContainerStyleVariant.class) {
          @Override
          public void processDeserializedChild(OptionalContainerStyleVariant child) throws SerializationException {
            // Called once for each decoded variant element, so a style with three variants makes
            // three addVariant calls in the order they are processed.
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
    registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
      @Override
      public void processDeserializedChild(Color child) throws SerializationException {
        mBuilder.setBackgroundColor(child);
      }

      // Color is decoded through a ColorConverter wrapped in a ConverterDeserializer instead of by
      // the base processor's createDeserializer.
      @Override
      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new ColorConverter());
      }
    });
    // Margin and Padding both decode to Indents; only the element name decides whether setMargin
    // or setPadding receives the value.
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
    registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
      @Override
      public void processDeserializedChild(Borders child) throws SerializationException {
        mBuilder.setBorder(child);
      }
    });
    // SpaceBefore and SpaceAfter share the Spacing type in the same way and have no converter
    // override.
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
    registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
      @Override
      public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
        mBuilder.setBackgroundThroughSpacing(child);
      }

      // BackgroundThroughSpacing is decoded by its own converter, unlike the structured Spacing
      // values above.
      @Override
      public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
      }
    });
    // The three keep flags are plain Booleans with no createDeserializer override, so their
    // decoding is left to the base ChildElementProcessor for Boolean.class.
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
    // BreakBefore and BreakAfter each build a fresh ConverterDeserializer with a new
    // BreakTypeConverter on every createDeserializer call; the two differ only in which setter
    // gets the BreakType.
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
    // VerticalPosition uses the same AlignmentInParentConverter as HorizontalPosition further
    // down, whereas VerticalAlignment uses AlignmentConverter and yields Alignment instead of
    // AlignmentInParent.
    registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
      @Override
      public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
        mBuilder.setVerticalPosition(child);
      }

      @Override
      public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new AlignmentInParentConverter());
      }
    });
    // RegionRef arrives as a String and Region as a structured Region object; each is set
    // independently, and nothing here checks how many of the two are present.
    registerChildElementProcessor(new ChildElementProcessor<String>("RegionRef", String.class) {
      @Override
      public void processDeserializedChild(String child) throws SerializationException {
        mBuilder.setRegionRef(child);
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class) {
      @Override
      public void processDeserializedChild(Region child) throws SerializationException {
        mBuilder.setRegion(child);
      }
    });
    // ColumnsDefinition has no converter override, so it is decoded like the other structured
    // property types.
    registerChildElementProcessor(new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {
      @Override
      public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
        mBuilder.setColumnsDefinition(child);
      }
    });
    // Role goes through RoleTypeConverter before reaching setRole.
    registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
      @Override
      public void processDeserializedChild(RoleType child) throws SerializationException {
        mBuilder.setRole(child);
      }

      @Override
      public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new RoleTypeConverter());
      }
    });
    // Height is an ElementSize decoded by ElementSizeConverter; the same style may also carry
    // overflow settings for when content does not fit that height.
    registerChildElementProcessor(new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
      @Override
      public void processDeserializedChild(ElementSize child) throws SerializationException {
        mBuilder.setHeight(child);
      }

      @Override
      public Deserializer<ElementSize> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new ElementSizeConverter());
      }
    });
    // Vertical and horizontal overflow are separate types, each with its own converter and setter.
    registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow", VerticalOverflow.class) {
      @Override
      public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
        mBuilder.setVerticalOverflow(child);
      }

      @Override
      public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new VerticalOverflowConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow", HorizontalOverflow.class) {
      @Override
      public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
        mBuilder.setHorizontalOverflow(child);
      }

      @Override
      public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new HorizontalOverflowConverter());
      }
    });
    // ContentRotation is converted to a Rotation and handed to setContentRotation.
    registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation", Rotation.class) {
      @Override
      public void processDeserializedChild(Rotation child) throws SerializationException {
        mBuilder.setContentRotation(child);
      }

      @Override
      public Deserializer<Rotation> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new RotationConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class) {
      @Override
      public void processDeserializedChild(Alignment child) throws SerializationException {
        mBuilder.setVerticalAlignment(child);
      }

      @Override
      public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new AlignmentConverter());
      }
    });
    registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
      @Override
      public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
        mBuilder.setHorizontalPosition(child);
      }

      @Override
      public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new AlignmentInParentConverter());
      }
    });
    // These nested style elements are registered with no processDeserializedChild override, so no
    // code in this class passes the decoded style to mBuilder.
    registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class));
    registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class));
    registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("ImageStyle", ImageStyle.class));
    registerChildElementProcessor(new ChildElementProcessor<NumberingStyle>("NumberingStyle", NumberingStyle.class));
    registerChildElementProcessor(new ChildElementProcessor<TableStyle>("TableStyle", TableStyle.class));
  }

  @Override
  protected Class<?> getParentObjectClass() {
    // Returning null here, with checkParentObject accepting everything, lets this style be read
    // under any parent, including null.
    return null;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    return true;
  }

  @Override
  protected OptionalContainerStyle.Builder createBuilder(Object parent) {
    OptionalContainerStyle.Builder result = OptionalContainerStyle.builder();
    // The parent is stored as the builder's context exactly as given, null included.
    result.setContext(parent);
    return result;
  }
}
