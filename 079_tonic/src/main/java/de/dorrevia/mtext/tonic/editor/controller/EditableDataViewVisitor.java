/*
 * Finds the editable view at a given point of a page view, building on the tooltip selection
 * visitor. Editable span data views of zero width are briefly widened to the width of an 'H' in
 * their font, so the point can land on them, and their size is restored afterwards. Box views that
 * the parent visitor would skip are still entered when checkOffset accepts them, and they are
 * recorded as the last box view.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;

/**
 * Helper class used by {@link #findEditableView(PageView, int, int)} to find out, which view is addressed by the coordinates
 * given.
 */
class EditableDataViewVisitor extends SelectedViewVisitorForTooltip
  {
  private final FontMetricsManager mFontManager;

  public EditableDataViewVisitor(FontMetricsManager fontManager)
    {
    mFontManager = fontManager;
    }

  /**
   * Offsets are in points, as passed to Point.valueOf; init must come before accept, because it
   * sets the point the visit looks for.
   */
  EditableView findEditableView(PageView parent, int xOffsetPT, int yOffsetPT)
    {
    init(Point.valueOf(xOffsetPT, yOffsetPT), true, true);
    parent.accept(this, null);
    return getSelectedView();
    }

  @Override
  public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
    {
    Point size = element.getSize();
    if (size.getX() == 0 && element instanceof SpanDataView && ((SpanDataView) element).getData().isEditable())
      {
      return visitEmptySpanDataView(element, userData, size);
      }
    return super.visitSpanStart(element, userData);
    }

  protected ViewVisitorResult visitEmptySpanDataView(SpanView element, Map userData, Point size)
    {
    Font font = element.getProperty(TextFontProperties.FONT);
    int width = 0;
    try
      {
      // With no metrics for the font, the span's own height is used as its width.
      width = mFontManager.getFontMetrics(font).getCharWidth('H', font.getSize());
      }
    catch (MissingFontException e)
      {
      width = size.getY(); // use height of an empty line
      }
    element.setSize(width, size.getY()); // allow empty span data to be selected by the cursor
    // The finally block restores the size even if the parent visit throws, so the view's layout is
    // never left widened.
    try
      {
      return super.visitSpanStart(element, userData);
      }
    finally
      {
      element.setSize(size);  // restore original size
      }
    }

  @Override
  protected ViewVisitorResult visitBoxElement(BoxView element)
    {
    // Passes enterRegion as false, so both overloads go through the same handling of skipped
    // boxes.
    return visitBoxElement(element, false);
    }

  @Override
  protected ViewVisitorResult visitBoxElement(BoxView element, boolean enterRegion)
    {
    ViewVisitorResult result = super.visitBoxElement(element, enterRegion);
    // A box the parent would skip still has its children visited when checkOffset accepts it.
    if (result == ViewVisitorResult.SKIP_CHILDREN && checkOffset(element))
      {
      setLastBoxView(element);
      return ViewVisitorResult.CONTINUE;
      }
    return result;
    }
  }
