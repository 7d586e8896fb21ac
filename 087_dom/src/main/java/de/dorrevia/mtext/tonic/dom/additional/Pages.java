/*
 * Wraps per-page image details in an ItemList, substituting the shared empty list for a null
 * input. It also reports whether a first page exists and whether there is more than one.
 */
package de.dorrevia.mtext.tonic.dom.additional;

import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;

import java.util.List;

public class Pages {

  private final ItemList<ImageDetails> mImages;

  public Pages(List<ImageDetails> images) {
    if (images == null) {
      mImages = EmptyItemList.getInstance();
    } else {
      mImages = new DefaultItemList<>(images);
    }
  }

  public ItemList<ImageDetails> getImages() {
    return mImages;
  }

  public ImageDetails getFirstPageDetails() {
    // Returns null when there are no pages.
    return isNotEmpty(1) ? mImages.get(0) : null;
  }

  public boolean hasMorePages() {
    return isNotEmpty(2);
  }

  /**
   * The threshold is a minimum count: 1 asks for a first page, 2 asks for more than one page.
   */
  private boolean isNotEmpty(int lengthThreshold) {
    return mImages != null && mImages.size() >= lengthThreshold;
  }
}
