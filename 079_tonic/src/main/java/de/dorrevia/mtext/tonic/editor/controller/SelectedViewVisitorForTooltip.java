/*
 * Narrows SelectedViewVisitor for tooltips so that only a view actually under the point is chosen:
 * boxes not handed enterRegion true, and all leaves, must contain the point strictly. The walk
 * stops as soon as the last entered box ends.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

class SelectedViewVisitorForTooltip extends SelectedViewVisitor
{
  @Override
  protected boolean shouldEnter(ParentedView element)
  {
    if (element.isLastChild())
    {
      return calculatePosition(element);
    }
    else
    {
      return shouldEnter(element, false);
    }
  }

  @Override
  protected boolean shouldEnter(ParentedView element, boolean enterRegion) {
    if (enterRegion) {
      return true;
    } else {
      return calculatePosition(element);
    }
  }

  @Override
  protected ViewVisitorResult endBoxView(BoxView element) {
    ViewVisitorResult result = super.endBoxView(element);
    if (element == getLastBoxView()) {
      return ViewVisitorResult.ABORT;
    }
    return result;
  }

  @Override
  public ViewVisitorResult visitLineEnd(LineView element, ViewVisitorResult currentResult) {
    // Replaces the parent's last-leaf fallback, so a point past a line's leaves selects nothing
    // there.
    return endBoxView(element);
  }

}
