package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Rectangle;

/**
 * A document shown as several duplicates, each with its own location rectangle; duplicate indices
 * start at 0.
 */
public interface IPreviewDocumentView 
{
  /**
   * @return Anzahl der Duplikate des Dokuments
   */
  public int getDuplicateCount();

  /**
   * Repeation set index (first repeation set is index 0).
   *
   * @return index of the repeationset
   */
  public int getDuplicateIndex();

  /**
   * @param indexDuplicateLocation
   *          index des duplicateLocations
   * @return returnt das entsprechende mDuplicateLocations Objekt 
   */
  public Rectangle getLocation(int indexDuplicateLocation);

  /**
   * Setzt den Subrahmen im Replikationsbereich.
   * @param duplicateIndex index des ausgewaehlten subrahmens
   */
  public void setDuplicateIndex(int duplicateIndex);

  
  public int getPageCount();
  
  public void insertEmptyPage(int i);

}
