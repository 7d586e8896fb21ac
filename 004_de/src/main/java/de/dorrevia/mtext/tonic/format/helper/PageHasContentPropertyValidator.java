/*
 * Decides whether a break-before value still applies on the current page. PAGE and COLUMN breaks
 * are kept only when the page already holds a span or image view; otherwise they become NONE.
 * PAGE_FRONT and PAGE_BACK on an empty page become NONE under simplex, and otherwise are kept only
 * when the page side differs from the requested side. Content is found by walking the page view
 * with a visitor.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.OutputControlProperties;

import java.util.Map;

/**
 * Validates the break before property against the current page.
 * <p>
 * The validator looks for already formatted content on a page and keeps the break if the page has
 * content or the page side conditions require it, otherwise the break is replaced by no break.
 */
public class PageHasContentPropertyValidator implements PropertyValueValidator
{
   private final PageView mPageView;
   /**
    * Caches a positive content check only. A false result leaves it unset, so the next check walks
    * the page again.
    */
   private boolean mPageHasContent;

   public PageHasContentPropertyValidator(PageView pageView)
   {
      mPageView = pageView;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T, X extends PropertyGroup> T validateProperty(ContentElement element, Property<T, X> property, T value)
   {
      if (ContentFlowProperties.BREAK_BEFORE.equals(property))
      {
         final BreakType breakType = (BreakType) value;
         if (breakType != null)
         {
            switch (breakType)
            {
               case PAGE:
               case COLUMN:
                  // For example, a PAGE break on a page with no span or image yet returns NONE.
                  // Once text is formatted there, the same call returns PAGE.
                  return checkPageHasContent() ? value : (T) BreakType.NONE;
               case PAGE_FRONT:
               case PAGE_BACK:
                  if (!checkPageHasContent())
                  {
                     DuplexMode duplex = mPageView.getProperty(OutputControlProperties.DUPLEX_MODE);
                     if (duplex == DuplexMode.SIMPLEX)
                        return (T) BreakType.NONE;

                     // Traced: a PAGE_BACK request on a FRONT page gives isFront true and
                     // requestFront false, so the break is kept. A PAGE_FRONT request on a FRONT
                     // page returns NONE.
                     boolean isFront = mPageView.getProperty(OutputControlProperties.PAGE_SIDE) == PageSide.FRONT;
                     boolean requestFront = breakType == BreakType.PAGE_FRONT;
                     return isFront != requestFront ? value : (T) BreakType.NONE;
                  }
                  // A page that already has content falls through and keeps the requested front or
                  // back break.
                  break;
               default:
                  break;
            }
         }
      }
      // Other properties, a null break type and any other break type all return the value
      // unchanged.
      return value;
   }

   /**
    * Returns whether the page already contains span or image views
    */
   private boolean checkPageHasContent()
   {
      if (!mPageHasContent)
      {
         final ContentChecker visitor = new ContentChecker();
         mPageView.accept(visitor, null);
         if (visitor.isHasContent())
            mPageHasContent = true;
      }
      return mPageHasContent;
   }

   /**
    * Checks whether the visited view contains span or image views.
    */
   private static class ContentChecker extends ViewVisitorAdapter
   {
      private boolean mHasContent;
      
      @Override
      public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
      {
         mHasContent = true;
         // Returns ABORT so the walk can end at the first span found; one span or image is enough
         // to count as content.
         return ViewVisitorResult.ABORT;
      }

      @Override
      public ViewVisitorResult visitImageStart(ImageView element, Map userData)
      {
         mHasContent = true;
         return ViewVisitorResult.ABORT;
      }
      
      public boolean isHasContent()
      {
         return mHasContent;
      }
   }
}
