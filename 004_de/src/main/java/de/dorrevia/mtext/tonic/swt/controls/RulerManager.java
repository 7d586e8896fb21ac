/*
 * Supplies the SWT rulers for the abstract ruler manager: it creates a horizontal and a vertical
 * ruler bound to one viewport tracker, shows them inside the parent composite, and asks that
 * composite to lay out again whenever the rulers are shown or hidden. A page's vertical position
 * is the sum of the heights of the pages before it, each followed by the tracker's inter-page gap.
 * The editor UI reaches the horizontal ruler by one of two paths, depending on whether the UI or
 * the ruler exists first. The casts assume both rulers were created by this class.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.editor.controller.AbstractRulerManager;
import de.dorrevia.mtext.tonic.editor.controller.HorizontalRulerAdapter;
import de.dorrevia.mtext.tonic.editor.controller.VerticalRulerAdapter;
import de.dorrevia.mtext.tonic.swt.ViewportTracker;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewCollection;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;

public class RulerManager extends AbstractRulerManager
{
  private final Composite mParentControl;
  private final ViewportTracker mViewportTracker;

  public RulerManager(Composite parent, ViewportTracker viewportTracker)
  {
    super(null, null);
    mParentControl = parent;
    mViewportTracker = viewportTracker;
  }

  /**
   * Example: pages of height 800 and 900 with a gap of 20 put the third page at 800+20+900+20 =
   * 1740, and the first page at 0. The page's parent must be a ViewCollection, or the cast fails.
   */
  @Override
  protected double getPagePosition(PageView page)
  {
    ViewCollection doc = (ViewCollection) page.getParent();
    int result = 0;
    for (int i = 0; i < doc.getChildCount(); i++)
    {
      ParentedView child = doc.getChild(i);
      if (child == page)
      {
        // The page's own height is not added. If the page is not among the children, the loop
        // returns the total of all children.
        break;
      }
      result += child.getHeight() + mViewportTracker.getInterPageGapMpt();
    }
    return result;
  }

  @Override
  protected HorizontalRulerAdapter createHorizontalRuler()
  {
    HorizontalRuler result = new HorizontalRuler(mViewportTracker);
    // This covers a UI that was set before the ruler existed.
    if (mUI != null)
    {
      result.setUI(mUI);
    }
    return result;
  }

  @Override
  public void setUI(Supplier<Element> elementSupplier, AbstractDocumentEditorUI ui)
  {
    super.setUI(elementSupplier, ui);
    HorizontalRulerAdapter horizontalRuler = getHorizontalRuler();
    // This covers a ruler that already existed when the UI arrived.
    if (ui != null && horizontalRuler != null)
    {
      ((HorizontalRuler) horizontalRuler).setUI(ui);
    }
  }

  @Override
  protected VerticalRulerAdapter createVerticalRuler()
  {
    return new VerticalRuler(mViewportTracker);
  }

  @Override
  protected void showRulers(final VerticalRulerAdapter verticalRuler, final HorizontalRulerAdapter horizontalRuler)
  {
    ((HorizontalRuler) horizontalRuler).show(mParentControl);
    ((VerticalRuler) verticalRuler).show(mParentControl);
    // Both rulers are created as controls first, so that they can then be sized to the current
    // region.
    updateRulerSize(mCurrentRegion);
  }

  @Override
  public void showRulers()
  {
    super.showRulers();
    // This is needed so that the parent makes room for the newly shown ruler controls, or reclaims
    // the room of hidden ones.
    mParentControl.requestLayout();
  }

  @Override
  public void hideRulers()
  {
    super.hideRulers();
    mParentControl.requestLayout();
  }

  @Override
  protected boolean isAttached()
  {
    if (mParentControl != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Each flag repaints one ruler only.
   */
  public void redraw(boolean horizontal, boolean vertical)
  {
    if (horizontal)
    {
      ((HorizontalRuler) getHorizontalRuler()).redraw();
    }
    if (vertical)
    {
      ((VerticalRuler) getVerticalRuler()).redraw();
    }
  }
}
