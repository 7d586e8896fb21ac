/*
 * Reads a CellStyle element back into a CellStyle through CellStyle.Builder. The constructor fixes
 * the element name. initChildElementProcessors maps each known child element name to a processor
 * that deserializes the child and hands it to one setter of the inherited mBuilder. createBuilder
 * supplies that builder and records the parent object as its context. Variants arrive inside a
 * Variants wrapper element, and some simple typed values (color, background-through-spacing,
 * vertical alignment, role) are read through a converter instead of the default nested
 * deserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class CellStyleDeserializer extends AbstractStyleDeserializer<CellStyle, CellStyle.Builder>
{
  /**
   * Factory
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<CellStyle>
  {
    @Override
    public CellStyleDeserializer createDeserializer()
    {
      // Returns a new deserializer on every call rather than a shared one, so each use starts with
      // its own instance state, including its builder.
      return new CellStyleDeserializer();
    }
  }

  // construction -------------------------

  public CellStyleDeserializer()
  {
    // "CellStyle" is the element name this deserializer answers to. It matches the name
    // CellStyleSerializer writes, and ColumnStyleDeserializer registers a child processor under
    // the same name.
    super("CellStyle");
  }
  
  @Override
  protected void initChildElementProcessors()
  {
    // The base class's processors are registered first, and the entries below add the
    // cell-specific element names after them. The last entry, for ContainerStyle, overrides no
    // handler method, so nothing in this method passes its result to mBuilder.
    super.initChildElementProcessors();

    // Variant elements are not direct children of the style element; they sit inside a Variants
    // wrapper whose own processor table holds only the CellStyleVariant entry. CellStyleSerializer
    // writes the variant list under the same Variants name.
    registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
    {
      protected void initChildElementProcessors()
      {
        registerChildElementProcessor(new ChildElementProcessor<CellStyleVariant>("CellStyleVariant", CellStyleVariant.class)
        {
          @Override
          public void processDeserializedChild(CellStyleVariant child) throws SerializationException
          {
            // addVariant is called once per CellStyleVariant element inside the wrapper, so
            // several variants accumulate instead of replacing one another.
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
            // The target class is plain String, so this code passes the element's value to the
            // builder without any converter.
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
          
          // Overriding createDeserializer replaces the default nested deserializer with a
          // ConverterDeserializer, so the color is read by ColorConverter.
          // BackgroundThroughSpacing, VerticalAlignment and Role use the same pattern. Margin,
          // Padding, Border, the spacings and the page-break borders keep the base default for
          // their class.
          public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
          {
            return new ConverterDeserializer<>(new ColorConverter());
          }
        });

    registerChildElementProcessor(
        new ChildElementProcessor<Indents>("Margin", Indents.class)
        {
          @Override
          public void processDeserializedChild(Indents child) throws SerializationException
          {
            // Margin and Padding share the Indents type and differ only in element name and
            // setter, so the element name alone decides which builder property is filled.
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
            // SpaceBefore and SpaceAfter both read a Spacing; as with the indents, only the
            // element name routes the value to before or after.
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
            // TopBorderAtPageBreak and BottomBorderAtPageBreak each read a single LineStyle, kept
            // separate from the Borders value set through Border.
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
            // The role value goes through RoleTypeConverter, like the other converter-backed
            // elements above.
            return new ConverterDeserializer<>(new RoleTypeConverter());
          }
        });
    
    // register child-element-processor without concrete handler
    registerChildElementProcessor(new ChildElementProcessor("ContainerStyle", ContainerStyle.class));
  }

  @Override
  protected CellStyle.Builder createBuilder(Object parent)
  {
    // CellStyle.builder() takes no parent. The parent is only recorded afterwards through
    // setContext, whatever its type. CellStyleVariantDeserializer instead passes the parent into
    // the builder and needs it to be a CellStyle.
    CellStyle.Builder result = CellStyle.builder();
    result.setContext(parent);
    return result;
  }

  protected Class<?> getParentObjectClass()
  {
    // Returning null names no required parent class, and checkParentObject returns true for every
    // parent, null included, so a CellStyle is accepted under any enclosing object.
    return null;
  }

  protected boolean checkParentObject(Object parent)
  {
    return true;
  }
}
