/*
 * Turns an "OptionalContainerStyle" element back into an OptionalContainerStyle. For each child
 * element name it expects, it registers a processor that reads the child and passes the value to
 * the shared builder mBuilder. initChildElementProcessors keeps the superclass processors first
 * and then adds the container-specific ones. createBuilder supplies the builder those processors
 * write into, with the parent object stored as its context. Enumerated or textual properties such
 * as colors, break types, alignments, overflows and sizes are parsed through a
 * ConverterDeserializer wrapping the matching converter. The other properties use whatever
 * deserializer the base ChildElementProcessor provides for the given class.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OptionalContainerStyleDeserializer
  extends AbstractStyleDeserializer<OptionalContainerStyle, OptionalContainerStyle.Builder> {

  /**
   * Returns a new deserializer on every call, so each parse gets its own instance and, through
   * createBuilder, its own builder.
   */
  public static class Factory
    implements AbstractDeserializer.DeserializerFactory<OptionalContainerStyle> {

    @Override
    public OptionalContainerStyleDeserializer createDeserializer() {
      return new OptionalContainerStyleDeserializer();
    }
  }

  public OptionalContainerStyleDeserializer() {
    // The element name given here is the same one OptionalContainerStyleSerializer passes to its
    // superclass, which keeps writing and reading paired.
    super("OptionalContainerStyle");
  }

  @Override
  protected void initChildElementProcessors() {
    // Processors from super class
    super.initChildElementProcessors();

    // "Variants" is only a wrapper element: its nested processor handles each
    // OptionalContainerStyleVariant child inside it, calling addVariant once per child. Several
    // variants therefore accumulate instead of replacing each other, in the order the serializer
    // wrote them from getVariants.
    registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {

      @Override
      protected void initChildElementProcessors() {
        registerChildElementProcessor(new ChildElementProcessor<OptionalContainerStyleVariant>(
          "OptionalContainerStyleVariant", OptionalContainerStyleVariant.class) {
          @Override
          public void processDeserializedChild(OptionalContainerStyleVariant child)
            throws SerializationException {
            mBuilder.addVariant(child);
          }
        });
      }
    });

    // The CSS class list is read as a plain String and handed to the builder as it is, with no
    // splitting or checking here.
    registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses",
      String.class) {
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

      // Overriding createDeserializer makes the color be parsed by ColorConverter instead of the
      // default deserializer for the Color class.
      @Override
      public Deserializer<Color> createDeserializer(DeserializerContext context)
        throws SerializationException {
        return new ConverterDeserializer<Color>(new ColorConverter());
      }
    });

    // Margin and Padding share the Indents type; only the element name decides which builder
    // setter receives the value.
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

    // SpaceBefore and SpaceAfter both read a Spacing and differ only in the setter they call.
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

    registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>(
      "BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
      @Override
      public void processDeserializedChild(BackgroundThroughSpacing child)
        throws SerializationException {
        mBuilder.setBackgroundThroughSpacing(child);
      }

      // BackgroundThroughSpacing is parsed by its converter, like the other enumerated properties
      // in this method.
      @Override
      public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
        throws SerializationException {
        return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
      }
    });

    // The three keep flags arrive as boxed Boolean values and are passed to the builder unchanged.
    registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException {
        mBuilder.setKeepWithNext(child);
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious",
      Boolean.class) {
      @Override
      public void processDeserializedChild(Boolean child) throws SerializationException {
        mBuilder.setKeepWithPrevious(child);
      }
    });

    registerChildElementProcessor(
      new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
        @Override
        public void processDeserializedChild(Boolean child) throws SerializationException {
          mBuilder.setKeepTogether(child);
        }
      });

    registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore",
      BreakType.class) {
      @Override
      public void processDeserializedChild(BreakType child) throws SerializationException {
        mBuilder.setBreakBefore(child);
      }

      // Each call creates a fresh BreakTypeConverter; BreakAfter below does the same with its own
      // converter instance.
      @Override
      public Deserializer<BreakType> createDeserializer(DeserializerContext context)
        throws SerializationException {
        return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter",
      BreakType.class) {
      @Override
      public void processDeserializedChild(BreakType child) throws SerializationException {
        mBuilder.setBreakAfter(child);
      }

      @Override
      public Deserializer<BreakType> createDeserializer(DeserializerContext context)
        throws SerializationException {
        return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
      }
    });

    registerChildElementProcessor(
      new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
        @Override
        public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
          mBuilder.setVerticalPosition(child);
        }

        // VerticalPosition and HorizontalPosition both use AlignmentInParentConverter, whereas
        // VerticalAlignment further down uses AlignmentConverter for the Alignment type.
        @Override
        public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
          throws SerializationException {
          return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
        }
      });

    // RegionRef carries a region as a String reference, while the Region element below carries a
    // whole Region object; each is routed to its own setter.
    registerChildElementProcessor(
      new ChildElementProcessor<String>("RegionRef", String.class) {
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

    // ColumnsDefinition has no converter override, so it is read by the base deserializer for its
    // class.
    registerChildElementProcessor(
      new ChildElementProcessor<ColumnsDefinition>("ColumnsDefinition", ColumnsDefinition.class) {

        @Override
        public void processDeserializedChild(ColumnsDefinition child) throws SerializationException {
          mBuilder.setColumnsDefinition(child);
        }
      });

    registerChildElementProcessor(
      new ChildElementProcessor<RoleType>("Role", RoleType.class) {
        @Override
        public void processDeserializedChild(RoleType child) throws SerializationException {
          mBuilder.setRole(child);
        }

        // The role is parsed by RoleTypeConverter into a RoleType before reaching setRole.
        @Override
        public Deserializer<RoleType> createDeserializer(DeserializerContext context)
          throws SerializationException {
          return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
        }
      });

    registerChildElementProcessor(
      new ChildElementProcessor<ElementSize>("Height", ElementSize.class) {
        @Override
        public void processDeserializedChild(ElementSize child) throws SerializationException {
          mBuilder.setHeight(child);
        }

        // Height is an ElementSize parsed by ElementSizeConverter.
        @Override
        public Deserializer<ElementSize> createDeserializer(DeserializerContext context)
          throws SerializationException {
          return new ConverterDeserializer<ElementSize>(new ElementSizeConverter());
        }
      });

    registerChildElementProcessor(
      new ChildElementProcessor<VerticalOverflow>("VerticalOverflow",
        VerticalOverflow.class) {
        @Override
        public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
          mBuilder.setVerticalOverflow(child);
        }

        // The two overflow properties have separate types and converters, one for each direction.
        @Override
        public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context)
          throws SerializationException {
          return new ConverterDeserializer<VerticalOverflow>(new VerticalOverflowConverter());
        }
      });

    registerChildElementProcessor(
      new ChildElementProcessor<HorizontalOverflow>(
        "HorizontalOverflow", HorizontalOverflow.class) {
        @Override
        public void processDeserializedChild(HorizontalOverflow child)
          throws SerializationException {
          mBuilder.setHorizontalOverflow(child);
        }

        @Override
        public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context)
          throws SerializationException {
          return new ConverterDeserializer<HorizontalOverflow>(
            new HorizontalOverflowConverter());
        }
      });

    registerChildElementProcessor(new ChildElementProcessor<Rotation>("ContentRotation",
      Rotation.class) {
      @Override
      public void processDeserializedChild(Rotation child) throws SerializationException {
        mBuilder.setContentRotation(child);
      }

      // ContentRotation is parsed by RotationConverter into a Rotation value.
      @Override
      public Deserializer<Rotation> createDeserializer(DeserializerContext context)
        throws SerializationException {
        return new ConverterDeserializer<Rotation>(new RotationConverter());
      }
    });

    registerChildElementProcessor(
      new ChildElementProcessor<Alignment>("VerticalAlignment",
        Alignment.class) {
        @Override
        public void processDeserializedChild(Alignment child)
          throws SerializationException {
          mBuilder.setVerticalAlignment(child);
        }

        // This is the alignment of content inside the container, typed Alignment, not the
        // AlignmentInParent type used for the position properties.
        @Override
        public Deserializer<Alignment> createDeserializer(DeserializerContext context)
          throws SerializationException {
          return new ConverterDeserializer<Alignment>(new AlignmentConverter());
        }
      });

    registerChildElementProcessor(
      new ChildElementProcessor<AlignmentInParent>(
        "HorizontalPosition", AlignmentInParent.class) {
        @Override
        public void processDeserializedChild(AlignmentInParent child)
          throws SerializationException {
          mBuilder.setHorizontalPosition(child);
        }

        @Override
        public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
          throws SerializationException {
          return new ConverterDeserializer<AlignmentInParent>(
            new AlignmentInParentConverter());
        }
      });

    // These five processors override neither processDeserializedChild nor createDeserializer. The
    // nested ContainerStyle, ParStyle, ImageStyle, NumberingStyle and TableStyle elements are
    // therefore handled entirely by the base ChildElementProcessor. They correspond to the child
    // element styles the serializer writes through serializeChildrenIterable.
    registerChildElementProcessor(
      new ChildElementProcessor("ContainerStyle", ContainerStyle.class));
    registerChildElementProcessor(
      new ChildElementProcessor("ParStyle", ParStyle.class));
    registerChildElementProcessor(
      new ChildElementProcessor("ImageStyle", ImageStyle.class));
    registerChildElementProcessor(
      new ChildElementProcessor("NumberingStyle", NumberingStyle.class));
    registerChildElementProcessor(
      new ChildElementProcessor("TableStyle", TableStyle.class));
  }

  /**
   * A new builder is made for each element. The parent is recorded as its context so the built
   * style keeps a link to the object it belongs to.
   */
  @Override
  protected OptionalContainerStyle.Builder createBuilder(Object parent) {
    OptionalContainerStyle.Builder result = OptionalContainerStyle.builder();
    result.setContext(parent);
    return result;
  }

  /**
   * No parent class is given here; checkParentObject below accepts any parent, so the type of the
   * parent object is never checked.
   */
  @Override
  protected Class<?> getParentObjectClass() {
    return null;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    // Any parent object is accepted
    return true;
  }
}
