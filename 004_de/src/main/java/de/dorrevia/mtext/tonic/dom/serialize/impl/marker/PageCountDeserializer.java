/*
 * Rebuilds a PageCount under a SpanItemParent. It adds no attribute or child handling of its own,
 * so everything read beyond creating the builder comes from AbstractScopedSpanItemDeserializer.
 * The Factory returns a new instance on every call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

/**
 * Deserializer for PageCount.
 * 
 */
public class PageCountDeserializer
    extends AbstractScopedSpanItemDeserializer<PageCount, PageCount.Builder>
{
  public static class Factory
    implements AbstractDeserializer.DeserializerFactory<PageCount>
  {
    @Override
    public PageCountDeserializer createDeserializer()
    {
      return new PageCountDeserializer();
    }
  }

  public PageCountDeserializer()
  {
    super("PageCount");
  }

  @Override
  protected PageCount.Builder createBuilder(Object parent)
  {
    // The cast relies on the parent being a SpanItemParent, the type checkParentObject and
    // getParentObjectClass both name.
    return PageCount.builder((SpanItemParent) parent);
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
