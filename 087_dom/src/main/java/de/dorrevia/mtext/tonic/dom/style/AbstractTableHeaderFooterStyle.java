package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;

/**
 * Holds user defined properties for a collection of table headers or footers
 */
public abstract class AbstractTableHeaderFooterStyle<E extends ContentElement> extends AbstractStyle<E> {

  @Override
  protected int getPriorityIncrease() {
    // Header and footer styles raise the priority by 9.
    return 9;
  }
}
