/*
 * Reads the XML form of a push-button style variant back into an InlinePushButtonStyleVariant
 * through its Builder. Each child element name is tied to a processor that turns the element into
 * a typed value and hands it to the matching builder setter on the inherited mBuilder. Processors
 * that override createDeserializer parse their element with a ConverterDeserializer wrapped around
 * a value converter; the rest rely on the base processor's own createDeserializer. The builder is
 * made from the enclosing InlinePushButtonStyle, so a variant is read with that style as its
 * parent object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyleVariant;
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

/**
 * The two type arguments bind the base class to this variant type and its builder, which is why
 * mBuilder in every processor below offers the push-button setters.
 */
public class InlinePushButtonStyleVariantDeserializer extends AbstractStyleVariantDeserializer<InlinePushButtonStyleVariant,
  InlinePushButtonStyleVariant.Builder>
{
  public InlinePushButtonStyleVariantDeserializer()
  {
    // The same string is given to the serializer's constructor, keeping reading and writing on one
    // element name.
    super("InlinePushButtonStyleVariant");
  }

  @Override
  protected void initChildElementProcessors()
  {
    // Runs the superclass registrations first so the processors it sets up stay in place next to
    // the ones added here.
    super.initChildElementProcessors();

    // Each processor pairs an element name with the class of its value; the name picks the
    // processor, and processDeserializedChild receives the already converted value.
    this.registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
    {
      @Override
      public void processDeserializedChild(Color pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setBackgroundColor(pDeserializedChild);
      }

      public Deserializer<Color> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        // ConverterDeserializer is used as a raw type, so this cast is what lets it be returned as
        // Deserializer<Color>; the cast is unchecked, so nothing here verifies that ColorConverter
        // really yields Color values.
        return (Deserializer) new ConverterDeserializer(new ColorConverter());
      }
    });
    // Margin, Padding, Border, SpaceBefore and SpaceAfter give no createDeserializer, so the base
    // ChildElementProcessor decides how their Indents, Borders and Spacing values are parsed.
    this.registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
    {
      @Override
      public void processDeserializedChild(Indents pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setMargin(pDeserializedChild);
      }
    });
    // Shares the Indents type with Margin; only the element name routes the value to setPadding
    // rather than setMargin.
    this.registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
    {
      @Override
      public void processDeserializedChild(Indents pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setPadding(pDeserializedChild);
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
    {
      @Override
      public void processDeserializedChild(Borders pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setBorder(pDeserializedChild);
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
    {
      @Override
      public void processDeserializedChild(Spacing pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setSpaceBefore(pDeserializedChild);
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
    {
      @Override
      public void processDeserializedChild(Spacing pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setSpaceAfter(pDeserializedChild);
      }
    });
    // Unlike the Spacing values above, this value is parsed through
    // BackgroundThroughSpacingConverter instead of the base deserializer.
    this.registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
      BackgroundThroughSpacing.class)
    {
      @Override
      public void processDeserializedChild(BackgroundThroughSpacing pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setBackgroundThroughSpacing(pDeserializedChild);
      }

      public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new BackgroundThroughSpacingConverter());
      }
    });
    // Width and Height both use UnitValueConverter, but each createDeserializer call builds its
    // own converter and ConverterDeserializer rather than sharing one instance.
    this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setWidth(pDeserializedChild);
      }

      public Deserializer<UnitValue> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new UnitValueConverter());
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class)
    {
      @Override
      public void processDeserializedChild(UnitValue pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setHeight(pDeserializedChild);
      }

      public Deserializer<UnitValue> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new UnitValueConverter());
      }
    });
    // Both fill flags arrive as Boolean objects from the base deserializer and are passed to the
    // builder unchanged.
    this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setFillContainerWidth(pDeserializedChild);
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class)
    {
      @Override
      public void processDeserializedChild(Boolean pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setFillContainerHeight(pDeserializedChild);
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class)
    {
      @Override
      public void processDeserializedChild(Stretch pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setStretch(pDeserializedChild);
      }

      public Deserializer<Stretch> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new StretchConverter());
      }
    });
    // VerticalAlignment and HorizontalAlignment use the same AlignmentInParentConverter, yet each
    // processor calls only its own setter, so a value read under one name is never applied to the
    // other axis.
    this.registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class)
    {
      @Override
      public void processDeserializedChild(AlignmentInParent pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setVerticalAlignment(pDeserializedChild);
      }

      public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new AlignmentInParentConverter());
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment",
      AlignmentInParent.class)
    {
      @Override
      public void processDeserializedChild(AlignmentInParent pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setHorizontalAlignment(pDeserializedChild);
      }

      public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new AlignmentInParentConverter());
      }
    });
    // The three Active colors go through ColorConverter just like BackgroundColor, so text that
    // converter accepts for one of the four is accepted for all of them.
    this.registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveColor", Color.class)
    {
      @Override
      public void processDeserializedChild(Color pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setActiveColor(pDeserializedChild);
      }

      public Deserializer<Color> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new ColorConverter());
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveBorderColor", Color.class)
    {
      @Override
      public void processDeserializedChild(Color pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setActiveBorderColor(pDeserializedChild);
      }

      public Deserializer<Color> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new ColorConverter());
      }
    });
    this.registerChildElementProcessor(new ChildElementProcessor<Color>("ActiveBackgroundColor", Color.class)
    {
      @Override
      public void processDeserializedChild(Color pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setActiveBackgroundColor(pDeserializedChild);
      }

      public Deserializer<Color> createDeserializer(DeserializerContext pContext)
        throws SerializationException
      {
        return (Deserializer) new ConverterDeserializer(new ColorConverter());
      }
    });
    // HTMLEvents has no converter override, so parsing its value is left to the base processor's
    // createDeserializer.
    this.registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class)
    {
      @Override
      public void processDeserializedChild(HTMLEvents pDeserializedChild)
        throws SerializationException
      {
        mBuilder.setHTMLEvents(pDeserializedChild);
      }
    });
  }

  @Override
  protected InlinePushButtonStyleVariant.Builder createBuilder(Object pParentObject)
  {
    // The parent is cast without a type test, so a parent that is not an InlinePushButtonStyle
    // ends in a ClassCastException here; checkParentObject performs the matching instanceof test.
    return InlinePushButtonStyleVariant.builder(((InlinePushButtonStyle)pParentObject));
  }

  protected Class<?> getParentObjectClass()
  {
    // Names the same class that checkParentObject and createBuilder expect, so all three must
    // change together.
    return InlinePushButtonStyle.class;
  }

  protected boolean checkParentObject(Object pParentObject)
  {
    // Returns false for a null parent, since instanceof is false for null.
    return pParentObject instanceof InlinePushButtonStyle;
  }

  /**
   * Hands out a fresh deserializer on each call, so builder state held by one instance does not
   * carry into another read.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<InlinePushButtonStyleVariant>
  {
    @Override
    public InlinePushButtonStyleVariantDeserializer createDeserializer()
    {
      return new InlinePushButtonStyleVariantDeserializer();
    }
  }
}
