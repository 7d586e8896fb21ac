package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.format.dimension.ContentSizeAware;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Methods to access content of an element.
 * 
 */
public interface ContentAware extends ContentSizeAware {

  // ---
  // --- Getter
  // ---

  Style getContentStyle();

  /**
   * Gets the left upper corner of the current element within its parent container.
   * 
   * @return top left coordinates
   */
  Point getTopLeft();

  int getContentWidth();

  /**
   * Returns the parent as ContentAware, so content geometry can be followed up through the
   * containing elements.
   */
  ContentAware getParent();
}
