package de.dorrevia.mtext.editor.ui;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * For internal use!
 *
 */
class RecorderData implements Serializable
{
  /** UID fuer Serialisierung */
  private static final long serialVersionUID = -1660676304253848483L;
  
  /** Datenmember */
  private final ArrayList mData = new ArrayList();
  
  /** Konstruktor fuer Klasse */
  public RecorderData()
  {
  }
  
  /**
   * Recorderdaten hinzufuegen
   *
   * @param record
   */
  public void add(AbstractRecorder.Record record)
  {
    mData.add(record);
  }

  /**
   * Anzahl der Records liefern
   *
   * @return die Anzahl von Records
   */
  public int size()
  {
    return mData.size();
  }

  /** Aufzeichnungen loeschen */
  public void clear()
  {
    mData.clear();
  }
  
  /**
   * Only add fills mData, so every element casts to Record; pos must lie in 0 to size()-1, else
   * ArrayList throws IndexOutOfBoundsException.
   */
  public AbstractRecorder.Record get(int pos)
  {
    return (AbstractRecorder.Record)mData.get(pos);
  }
}
