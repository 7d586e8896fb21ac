/*
 * Extends StyleInfo with the default style collection a style belongs to. The info provider in
 * AbstractStylesCTabItem checks for this type so that it can refuse edits when that collection is
 * locked.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;

public class DefaultStyleCollectionStyleInfo extends StyleInfo
{
  private StyleCollection mStyleCollection;

  public DefaultStyleCollectionStyleInfo(StyleParent styleParent, AbstractElement element, Style<?> styleRootParent, StyleCollection defaultStyleCollection)
  {
    super(styleParent, element, styleRootParent);
    this.mStyleCollection = defaultStyleCollection;
  }

  public StyleCollection getDefaultStyleCollection() {
    return this.mStyleCollection;
  }
}
