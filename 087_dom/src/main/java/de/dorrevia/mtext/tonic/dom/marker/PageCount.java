/*
 * Span item for a total page count within a PageNumberScope, created through its Builder or the
 * scope constructor. Its length comes from a per-part-instance map held by the base class, and it
 * resolves to an empty string here.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * SpanItem that produces the total number of pages within a logical document, a working document or a section.
 * 
 */
public class PageCount
            extends AbstractScopedSpanItem<PageCount>
{
   public static Builder builder(SpanItemParent parent)
   {
      return new Builder(parent);
   }
   protected PageCount()
   {
   }
   
   public PageCount(PageNumberScope scope)
   {
      super(scope);
   }

   @Override
   public int length(AbstractPartInstance instance, Language language)
   {
      // Falls back to 1 when no length is recorded for this part instance; a recorded 3 gives 3,
      // no entry gives 1.
      Integer textlength = mTextLengthMap.get(instance);
      if (textlength != null)
      {
         return textlength;
      }
      return 1;
   }
   
   @Override
   public String resolveText(AbstractPartInstance instance, Language language)
   {
      return "";
   }
   
   /**
    * @see de.dorrevia.mtext.tonic.dom.AbstractSpanItem#getBulder(de.dorrevia.mtext.tonic.dom.SpanItemParent)
    */
   @Override
   public Builder getBulder(SpanItemParent parent)
   {
      return builder(parent);
   }
   
   public static class Builder extends AbstractScopedSpanItem.Builder<PageCount,Builder>
   {
      
      protected Builder(SpanItemParent parent)
      {
         super(parent);
      }

      @Override
      protected PageCount createInstance()
      {
         return new PageCount();
      }
      
      
      
   }

   /**
    * @see de.dorrevia.mtext.tonic.dom.Undeletable#createUndelete()
    */
   @Override
   public Undelete<PageCount> createUndelete()
   {
      // The anonymous class reads mScope from this instance when create runs, so the restored item
      // gets that scope and nothing else from the deleted one.
      return new Undelete<PageCount>()
      {
         @Override
         public PageCount create(Element dom)
         {
            return new PageCount(mScope);
         }
      };
   }

   @Override
   public SpanItem cloneSpanItem(Span parent)
   {
      // Builder copy placed under the new span parent through copyFrom.
      return new Builder(parent).copyFrom(this).build();
   }  
   
}
