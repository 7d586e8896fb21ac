/*
 * Span item for a page number, combining a PageNumberPosition with the scope from
 * AbstractScopedSpanItem. The position is never stored as null: the constructors, the Builder and
 * POSITION_SETTER all write it through the private setPosition, which maps null to
 * DEFAULT_POSITION. After building, the position is changed through setPosition(Span, ...), which
 * returns an Operation instead of writing the field. Length comes from the base class's
 * per-part-instance map, and the text resolves to an empty string here.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public class PageNumber extends AbstractScopedSpanItem<PageNumber>
{
   public static final PageNumberPosition DEFAULT_POSITION = PageNumberPosition.CURRENT;

   private PageNumberPosition mPosition;

   
   
   public static final String POSITION_PROPERTY = "PageNumber.Position";
   
   /**
    * Builder-only constructor; starts at DEFAULT_POSITION so an instance built without a position
    * still has one.
    */
   private PageNumber()
   {
      mPosition = DEFAULT_POSITION;
   }
   
   public PageNumber(PageNumberPosition position, PageNumberScope scope)
   {
      super(scope);
      setPosition(position);
   }



   public PageNumberPosition getPosition()
   {
      return mPosition;
   }

   private void setPosition(PageNumberPosition position)
   {
      // Null maps to DEFAULT_POSITION: null gives CURRENT, while NEXT stays NEXT.
      this.mPosition = position != null ? position : DEFAULT_POSITION; 
   }

   public Operation setPosition(Span parent, PageNumberPosition position)
   {
      // Passes the current position as the old value; POSITION_SETTER later applies the new one
      // through the null-mapping setter.
      return setSpanItemProperty(parent, this.mPosition, position, POSITION_SETTER);
   }
   
   @Override
   public SpanItem cloneSpanItem(Span parent)
   {
      return new PageNumber.Builder(parent).copyFrom(this).build();
   }
   
   private static final AbstractElement.PropertySetter<PageNumber, PageNumberPosition> POSITION_SETTER =
         new AbstractElement.PropertySetter<PageNumber, PageNumberPosition>()
   {

      @Override
      public void setProperty(PageNumber element, PageNumberPosition value)
      {
         element.setPosition(value);
      }

      @Override
      public String getPropertyName()
      {
         return POSITION_PROPERTY;
      }
   };


   @Override
   public int length(AbstractPartInstance instance, Language language)
   {
      // Length recorded for this part instance in the base map, or 1 when there is none.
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
    * @see de.dorrevia.mtext.tonic.dom.Undeletable#createUndelete()
    */
   @Override
   public Undelete<PageNumber> createUndelete()
   {
      return new Undelete<PageNumber>()
      {
         @Override
         public PageNumber create(Element dom)
         {
            // Reads mPosition and mScope of this instance when create runs, not when the undelete
            // was made.
            return new PageNumber(mPosition, mScope);
         }
      };
   }
   
   public static Builder builder(SpanItemParent parent)
   {
      return new Builder(parent);
   }

   @Override
   public Builder getBulder(SpanItemParent parent)
   {
      return builder(parent);
   }
   
   public static class Builder extends AbstractScopedSpanItem.Builder<PageNumber, Builder>
   {
      protected Builder(SpanItemParent parent)
      {
         super(parent);
      }

      public Builder setPosition(PageNumberPosition position)
      {
         getBuiltInstance().setPosition(position);
         return this;
      }

      @Override
      protected PageNumber createInstance()
      {
         return new PageNumber();
      }

      @Override
      public Builder copyFrom(PageNumber instanceToCopy)
      {
         super.copyFrom(instanceToCopy);
         // Adds the position after the base copy, again through the null-mapping setter.
         setPosition(instanceToCopy.mPosition);
         return this;
      }

   }
}
