/*
 * Keeps an ordered list of fallback parts for a part ref and reports itself as null for
 * serialization when that list is empty.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.List;

public class FallbackContent<E extends PartRef, P extends Element, T extends Part> implements Nullable {
  private DefaultItemList<Part<E, P, T>> mFallbackContent;

  public FallbackContent(List content) {
    // Wraps the given raw list in a DefaultItemList, so element types are not checked here.
    mFallbackContent = new DefaultItemList<>(content);
  }

  protected FallbackContent() {
    mFallbackContent = new DefaultItemList<>();
  }

  public DefaultItemList<Part<E, P, T>> getContent() {
    return mFallbackContent;
  }

  @Override
  public boolean isNull() {
    // True for an empty list, so an instance made by the protected constructor starts out null
    // until add is called.
    return Utils.isEmpty(mFallbackContent);
  }

  protected void add(Part<E, P, T> content) {
    mFallbackContent.add(content);
  }
}
