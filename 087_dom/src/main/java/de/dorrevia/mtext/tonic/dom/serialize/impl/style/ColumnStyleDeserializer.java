/*
 * Reads a ColumnStyle element into ColumnStyle.Builder in the same way CellStyleDeserializer reads
 * a cell style. Each registered child element name is routed to one setter of the inherited
 * mBuilder, and variants arrive inside a Variants wrapper. Compared with the cell style, it adds a
 * ColumnWidth read through ColumnWidthConverter and drops VerticalAlignment and Role. Its nested
 * style element is a CellStyle rather than a ContainerStyle. Any parent object is accepted and
 * recorded as the builder's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ColumnStyleDeserializer extends AbstractStyleDeserializer<ColumnStyle, ColumnStyle.Builder>
{
  /**
   * Factory
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<ColumnStyle>
  {
    @Override
    public ColumnStyleDeserializer createDeserializer()
    {
      // Returns a new deserializer on each call, so instance state such as the builder is not
      // shared between separate reads.
      return new ColumnStyleDeserializer();
    }
  }

  // construction -------------------------

  public ColumnStyleDeserializer()
  {
    // "ColumnStyle" is the element name this deserializer handles.
    super("ColumnStyle");
  }
  
  @Override
  protected void initChildElementProcessors()
  {
    // Base processors are registered first. The final CellStyle entry overrides no handler, so
    // nothing in this method passes a nested cell style to mBuilder. That element name is the one
    // CellStyleDeserializer answers to.
    super.initChildElementProcessors();

    // Column variants sit inside a Variants wrapper whose only entry is ColumnStyleVariant.
    registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
    {
      protected void initChildElementProcessors()
      {
        registerChildElementProcessor(new ChildElementProcessor<ColumnStyleVariant>("ColumnStyleVariant", ColumnStyleVariant.class)
        {
          @Override
          public void processDeserializedChild(ColumnStyleVariant child) throws SerializationException
          {
            // Each ColumnStyleVariant element in the wrapper triggers one addVariant call, so
            // variants accumulate.
            mBuilder.addVariant(child);
          }
        });
      }
    });
    
    registerChildElementProcessor(
        new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
          @Override
          public void processDeserializedChild(String child) throws SerializationException
          {
            // Read as plain String and passed to the builder without a converter.
            mBuilder.setAdditionalCssClasses(child);
          }
        });
    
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
            // This is one of three converter-backed elements in this class, together with
            // BackgroundThroughSpacing and ColumnWidth; the remaining elements use the base
            // default deserializer for their class.
            return new ConverterDeserializer<>(new ColorConverter());
          }
        });

    registerChildElementProcessor(
        new ChildElementProcessor<Indents>("Margin", Indents.class)
        {
          @Override
          public void processDeserializedChild(Indents child) throws SerializationException
          {
            // Margin and Padding share the Indents type; the element name alone decides which
            // setter runs.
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
            // SpaceBefore and SpaceAfter share the Spacing type and are routed only by element
            // name.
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
        new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class)
        {
          @Override
          public void processDeserializedChild(LineStyle child) throws SerializationException
          {
            // The page-break borders each take a single LineStyle, separate from the Borders value
            // set through Border.
            mBuilder.setTopBorderAtPageBreak(child);
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class)
        {
          @Override
          public void processDeserializedChild(LineStyle child) throws SerializationException
          {
            mBuilder.setBottomBorderAtPageBreak(child);
          }
        });
    
    registerChildElementProcessor(
        new ChildElementProcessor<ColumnWidth>("ColumnWidth", ColumnWidth.class)
        {
          @Override
          public void processDeserializedChild(ColumnWidth child) throws SerializationException
          {
            mBuilder.setColumnWidth(child);
          }
          
          public Deserializer<ColumnWidth> createDeserializer(DeserializerContext context) throws SerializationException
          {
            // ColumnWidth is not read by a nested deserializer; ColumnWidthConverter converts it.
            return new ConverterDeserializer<>(new ColumnWidthConverter());
          }
        });
    
    // register child-element-processor without concrete handler
    registerChildElementProcessor(new ChildElementProcessor("CellStyle", CellStyle.class));
  }

  @Override
  protected ColumnStyle.Builder createBuilder(Object parent)
  {
    // ColumnStyle.builder() takes no parent; the parent is only stored afterwards as context,
    // whatever its type.
    ColumnStyle.Builder result = ColumnStyle.builder();
    result.setContext(parent);
    return result;
  }

  protected Class<?> getParentObjectClass()
  {
    // No required parent class, and checkParentObject accepts every parent, null included.
    return null;
  }

  protected boolean checkParentObject(Object parent)
  {
    return true;
  }
}
