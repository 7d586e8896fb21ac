/*
 * A top-to-bottom box for a header or footer that reports itself through the header and footer
 * visitor callbacks.
 */
package de.dorrevia.mtext.tonic.view;

import java.util.Map;

/**
 * BoxView representing a typographical header or footer.
 * 
 * @see BoxView
 * @see ParentedView
 */
public class HeaderFooterView extends BoxView {

  HeaderFooterView(ParentedView parent) {
    super(parent);
    // Called in the constructor, so each header or footer is set up this way before any child is
    // added.
    needCleanupContext();
  }

  @Override
  protected ViewVisitorResult startVisit(ViewVisitor handler, Map userData) {
    return handler.visitHeaderFooterStart(this, userData);
  }

  @Override
  protected ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
    return handler.visitHeaderFooterEnd(this, currentResult);
  }
}
