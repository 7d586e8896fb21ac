/*
 * Reads a CellStyleVariant element into a CellStyleVariant.Builder bound to its owning CellStyle.
 * Processors cover the properties a variant can set: background color, margin, padding, border,
 * spacings, background-through-spacing, vertical alignment and role. Each processor forwards the
 * value to one setter of the inherited mBuilder. Unlike CellStyleDeserializer, it registers no
 * Variants, AdditionalCssClasses, page-break border or nested style elements, and its parent must
 * be a CellStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class CellStyleVariantDeserializer extends AbstractStyleVariantDeserializer<CellStyleVariant, CellStyleVariant.Builder>
{
  /**
   * Factory
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<CellStyleVariant>
  {
    @Override
    public CellStyleVariantDeserializer createDeserializer()
    {
      // A fresh deserializer per call, so builder state is not carried from one variant to the
      // next through a shared instance.
      return new CellStyleVariantDeserializer();
    }
  }

  // construction -------------------------

  public CellStyleVariantDeserializer()
  {
    // This is the same name as the CellStyleVariant processor that CellStyleDeserializer registers
    // inside its Variants wrapper.
    super("CellStyleVariant");
  }

  @Override
  protected void initChildElementProcessors()
  {
    // Base variant processors come first. The entries below reuse the element names of the
    // matching CellStyleDeserializer entries, so a property has the same element name in a style
    // and in its variants.
    super.initChildElementProcessors();

    registerChildElementProcessor(
        new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
          @Override
          public void processDeserializedChild(Color child) throws SerializationException
          {
            mBuilder.setBackgroundColor(child);
          }
          
          public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
          {
            // As in the style deserializer, the color is read by ColorConverter;
            // BackgroundThroughSpacing, VerticalAlignment and Role are likewise converter-backed,
            // and the Indents, Borders and Spacing values use the base default deserializer.
            return new ConverterDeserializer<>(new ColorConverter());
          }
        });

    registerChildElementProcessor(
        new ChildElementProcessor<Indents>("Margin", Indents.class)
        {
          @Override
          public void processDeserializedChild(Indents child) throws SerializationException
          {
            // Margin and Padding both read Indents; only the element name selects the setter.
            mBuilder.setMargin(child);
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<Indents>("Padding", Indents.class)
        {
          @Override
          public void processDeserializedChild(Indents child) throws SerializationException
          {
            mBuilder.setPadding(child);
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<Borders>("Border", Borders.class)
        {
          @Override
          public void processDeserializedChild(Borders child) throws SerializationException
          {
            mBuilder.setBorder(child);
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
        {
          @Override
          public void processDeserializedChild(Spacing child) throws SerializationException
          {
            // SpaceBefore and SpaceAfter both read Spacing; only the element name selects before
            // or after.
            mBuilder.setSpaceBefore(child);
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
        {
          @Override
          public void processDeserializedChild(Spacing child) throws SerializationException
          {
            mBuilder.setSpaceAfter(child);
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
        {
          @Override
          public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
          {
            mBuilder.setBackgroundThroughSpacing(child);
          }
          
          public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
          {
            return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<Alignment>("VerticalAlignment", Alignment.class)
        {
          @Override
          public void processDeserializedChild(Alignment child) throws SerializationException
          {
            mBuilder.setVerticalAlignment(child);
          }

          public Deserializer<Alignment> createDeserializer(DeserializerContext context) throws SerializationException
          {
            return new ConverterDeserializer<>(new AlignmentConverter());
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
          @Override
          public void processDeserializedChild(RoleType child) throws SerializationException
          {
            mBuilder.setRole(child);
          }

          public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
          {
            return new ConverterDeserializer<>(new RoleTypeConverter());
          }
        });
  }

  @Override
  protected CellStyleVariant.Builder createBuilder(Object parent)
  {
    // The parent is cast without a check, so a non-CellStyle parent fails here with a
    // ClassCastException. A null parent passes the cast and reaches CellStyleVariant.builder as
    // null. checkParentObject, by contrast, returns false for null.
    return CellStyleVariant.builder((CellStyle)parent);
  }

  protected Class<?> getParentObjectClass()
  {
    // CellStyle is the required parent class, consistent with the cast in createBuilder and the
    // instanceof test in checkParentObject.
    return CellStyle.class;
  }
  
  protected boolean checkParentObject(Object parent)
  {
    return parent instanceof CellStyle;
  }
}
