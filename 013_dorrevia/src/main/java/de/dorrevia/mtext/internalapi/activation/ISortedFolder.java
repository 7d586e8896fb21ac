package de.dorrevia.mtext.internalapi.activation;

/**
 * Column sorting for a folder view. The valid index range is left to implementations.
 */
public interface ISortedFolder
{
 /**
  *
  * @param pSortIndex Index der Column
  * @param aAscending aufsteigend sortieren
  */
  public void sort(int pSortIndex, boolean aAscending);
}
