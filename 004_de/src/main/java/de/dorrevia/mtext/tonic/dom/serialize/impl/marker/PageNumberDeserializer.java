/*
 * Rebuilds a PageNumber under a SpanItemParent and reads a position attribute on top of what
 * AbstractScopedSpanItemDeserializer handles. deserializeAttributes writes into mBuilder, so the
 * builder from createBuilder must already exist when the attributes are read. The Factory returns
 * a new instance on every call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPositionConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for PageNumber.
 * 
 */
public class PageNumberDeserializer
    extends AbstractScopedSpanItemDeserializer<PageNumber, PageNumber.Builder>
{
  public static class Factory
    implements AbstractDeserializer.DeserializerFactory<PageNumber>
  {
    @Override
    public PageNumberDeserializer createDeserializer()
    {
      return new PageNumberDeserializer();
    }
  }

  public PageNumberDeserializer()
  {
    super("PageNumber");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException
  {
    super.deserializeAttributes(input, context);
    // The position text is decoded by PageNumberPositionConverter and then set on the builder,
    // after the inherited attributes.
    mBuilder.setPosition(new PageNumberPositionConverter().deconvert(input.getAttributeValue("position")));
  }

  @Override
  protected PageNumber.Builder createBuilder(Object parent)
  {
    // The cast holds only for a SpanItemParent, the type checkParentObject accepts. Any other
    // parent would throw ClassCastException.
    return PageNumber.builder((SpanItemParent) parent);
  }

  @Override
  protected Class<?> getParentObjectClass()
  {
    return SpanItemParent.class;
  }

  @Override
  protected boolean checkParentObject(Object parent)
  {
    return parent instanceof SpanItemParent;
  }
}
