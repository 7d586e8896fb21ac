/*
 * Pairs an element with a part instance as a fixed pair whose equality and hash cover both fields.
 * Either field may be null, and the pair can serve as a key in hash-based collections.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public class MarkerScopeElement {
  private final Element mElement;
  private final AbstractPartInstance mElementInstance;

  public MarkerScopeElement(Element element, AbstractPartInstance elementInstance) {
    mElement = element;
    mElementInstance = elementInstance;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Null fields hash as 0, so with both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
    result = prime * result + ((mElement == null) ? 0 : mElement.hashCode());
    result = prime * result + ((mElementInstance == null) ? 0 : mElementInstance.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires an exact class match, so a subclass instance never equals a MarkerScopeElement.
    if (getClass() != obj.getClass())
      return false;
    MarkerScopeElement other = (MarkerScopeElement) obj;
    if (mElement == null) {
      if (other.mElement != null)
        return false;
    } else if (!mElement.equals(other.mElement))
      return false;
    if (mElementInstance == null) {
      if (other.mElementInstance != null)
        return false;
    } else if (!mElementInstance.equals(other.mElementInstance))
      return false;
    return true;
  }

}
