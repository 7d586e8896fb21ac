/*
 * Reads an inline label container style variant from named child elements into a builder. Each
 * registered processor ties one element name and value class to one builder setter, so a decoded
 * child goes straight into the builder held in mBuilder. Processors for the scalar property types
 * also supply a ConverterDeserializer around the matching converter. createBuilder starts the
 * builder from the parent style object, and checkParentObject and getParentObjectClass both name
 * InlineLabelContainerStyle as the parent type they accept.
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

/**
 * Deserializer for {@link InlineLabelContainerStyleVariant} objects.
 */
public class InlineLabelContainerStyleVariantDeserializer
  extends
    AbstractStyleVariantDeserializer<InlineLabelContainerStyleVariant, InlineLabelContainerStyleVariant.Builder> {

  /**
   * Returns a new deserializer on every call, so the builder state of one read is never shared
   * with another.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineLabelContainerStyleVariant> {

    @Override
    public InlineLabelContainerStyleVariantDeserializer createDeserializer() {
      return new InlineLabelContainerStyleVariantDeserializer();
    }
  }

  public InlineLabelContainerStyleVariantDeserializer() {
    // Passes the same name string that InlineLabelContainerStyleVariantSerializer gives its
    // superclass, which keeps reading and writing paired.
    super("InlineLabelContainerStyleVariant");
  }

  @Override
  protected void initChildElementProcessors() {
    // The superclass registers its processors first, and the ones below are added to that
    // inherited set rather than replacing it.
    super.initChildElementProcessors();

    // Each processor hands its decoded value to a single builder setter; if an element occurs more
    // than once, the setter is simply called again for each occurrence.
    registerChildElementProcessor(new ChildElementProcessor<InlineLabelPosition>("Position",
      InlineLabelPosition.class) {

      @Override
      public void processDeserializedChild(InlineLabelPosition child) throws SerializationException {
        mBuilder.setPosition(child);
      }

      @Override
      public Deserializer<InlineLabelPosition> createDeserializer(DeserializerContext context)
        throws SerializationException {
        // The position value is decoded through InlineLabelPositionConverter rather than by a
        // nested element deserializer.
        return new ConverterDeserializer<>(new InlineLabelPositionConverter());
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {

      @Override
      public void processDeserializedChild(Color child) throws SerializationException {
        mBuilder.setBackgroundColor(child);
      }

      @Override
      public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
        return new ConverterDeserializer<>(new ColorConverter());
      }
    });

    // Margin, Padding, Border, SpaceBefore and SpaceAfter override only processDeserializedChild,
    // so their values are read by whatever deserializer ChildElementProcessor creates by default
    // for the given class.
    registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {

      @Override
      public void processDeserializedChild(Indents child) throws SerializationException {
        mBuilder.setMargin(child);
      }
    });

    // Uses the same Indents type as Margin, so only the element name decides which builder setter
    // receives the value.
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

    // SpaceBefore and SpaceAfter share the Spacing type and are told apart only by their element
    // names.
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

    // BackgroundThroughSpacing is a separate type from Spacing and is parsed by its own converter
    // instead of the default class-based route.
    registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
      BackgroundThroughSpacing.class) {
      @Override
      public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
        mBuilder.setBackgroundThroughSpacing(child);
      }

      @Override
      public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
        throws SerializationException {
        return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
      }
    });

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

    // Vertical and horizontal overflow use separate types and converters, and each is stored
    // through its own setter.
    registerChildElementProcessor(new ChildElementProcessor<VerticalOverflow>("VerticalOverflow",
      VerticalOverflow.class) {

      @Override
      public void processDeserializedChild(VerticalOverflow child) throws SerializationException {
        mBuilder.setVerticalOverflow(child);
      }

      @Override
      public Deserializer<VerticalOverflow> createDeserializer(DeserializerContext context)
        throws SerializationException {
        return new ConverterDeserializer<>(new VerticalOverflowConverter());
      }
    });

    registerChildElementProcessor(new ChildElementProcessor<HorizontalOverflow>("HorizontalOverflow",
      HorizontalOverflow.class) {

      @Override
      public void processDeserializedChild(HorizontalOverflow child) throws SerializationException {
        mBuilder.setHorizontalOverflow(child);
      }

      @Override
      public Deserializer<HorizontalOverflow> createDeserializer(DeserializerContext context)
        throws SerializationException {
        return new ConverterDeserializer<>(new HorizontalOverflowConverter());
      }
    });

    // The rotation is passed to the builder as decoded, so any check on which values are accepted
    // is left to RotationConverter.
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

    // Only vertical alignment is read here, and it reuses the general Alignment type and
    // AlignmentConverter under the VerticalAlignment element name.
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
  }

  @Override
  protected InlineLabelContainerStyleVariant.Builder createBuilder(Object parent) {
    // The cast assumes the parent is an InlineLabelContainerStyle, so any other object type raises
    // a ClassCastException here; checkParentObject tests for this same type.
    return InlineLabelContainerStyleVariant.builder((InlineLabelContainerStyle) parent);
  }

  @Override
  protected Class<?> getParentObjectClass() {
    // Reports the same class that checkParentObject and createBuilder depend on, so all three must
    // be changed together.
    return InlineLabelContainerStyle.class;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    // Returns false for null as well as for a parent of any other type, because instanceof is
    // false for null.
    return parent instanceof InlineLabelContainerStyle;
  }

}
