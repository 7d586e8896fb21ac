/*
 * Rewrites an element's break-before value depending on whether the given page already shows any
 * span or image. Other properties, and null break values, are returned unchanged. The content
 * check walks the page's views with a visitor that stops at the first span or image. A positive
 * result is cached in a field, while a negative result is recomputed on every later call.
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
 * Validates flow properties of a page against the content of that page.
 */
public class PageHasContentPropertyValidator implements PropertyValueValidator {
  private final PageView mPageView;
  /**
   * This flag is only ever set to true, so once content is found no further page visits happen.
   */
  private boolean mPageHasContent;

  public PageHasContentPropertyValidator(PageView pageView) {
    mPageView = pageView;
  }

  @Override
  public <T, X extends PropertyGroup> T validateProperty(ContentElement element, Property<T, X> property, T value) {
    if (ContentFlowProperties.BREAK_BEFORE.equals(property)) {
      BreakType breakType = (BreakType) value;

      if (breakType != null) {
        switch (breakType) {
          // page and column breaks are suppressed on a page without content
          case PAGE:
          case COLUMN:
            // For example, a COLUMN break on a page with no span or image becomes NONE, but on a
            // page holding a span it is kept as is.
            return checkPageHasContent() ? value : (T) BreakType.NONE;
          // on a page without content the break is only kept if the requested side differs from the current one
          case PAGE_BACK:
          case PAGE_FRONT:
            if (! checkPageHasContent()) {
              DuplexMode duplex = mPageView.getProperty(OutputControlProperties.DUPLEX_MODE);
              
              // When the duplex mode is SIMPLEX, a side break on an empty page always becomes
              // NONE.
              if (duplex == DuplexMode.SIMPLEX)
                return (T) BreakType.NONE;
              
              boolean isFront = mPageView.getProperty(OutputControlProperties.PAGE_SIDE) == PageSide.FRONT;
              boolean requestFront = breakType == BreakType.PAGE_FRONT;
              
              // For example, on an empty front page a PAGE_FRONT request makes isFront equal
              // requestFront, so it becomes NONE, while a PAGE_BACK request is kept.
              return isFront != requestFront ? value : (T) BreakType.NONE;
            }
            // When the page has content, side breaks leave the switch and keep their value, and
            // break types without a case do the same.
            break;
        }
      }
    }
    return value;
  }

  private boolean checkPageHasContent() {
    if (! mPageHasContent) {
      ContentChecker visitor = new ContentChecker();
      // The user data passed is null, which is fine because the visitor's callbacks here never
      // read it.
      mPageView.accept(visitor, null);
      if (visitor.isHasContent())
        mPageHasContent = true;
    }
    return mPageHasContent;
  }

  private static class ContentChecker extends ViewVisitorAdapter {
    private boolean mHasContent;

    @Override
    public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
      mHasContent = true;
      // ABORT ends the traversal at the first hit, since one span or image is enough to prove
      // content.
      return ViewVisitorResult.ABORT;
    }

    @Override
    public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
      mHasContent = true;
      return ViewVisitorResult.ABORT;
    }

    public boolean isHasContent() {
      return mHasContent;
    }
  }
}
