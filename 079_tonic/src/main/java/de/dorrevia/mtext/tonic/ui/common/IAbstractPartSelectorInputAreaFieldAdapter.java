/*
 * Gives access to the part instance behind a part-selector input field.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public interface IAbstractPartSelectorInputAreaFieldAdapter {
  public abstract AbstractPartInstance getPartSelectorChildInstance();
}
