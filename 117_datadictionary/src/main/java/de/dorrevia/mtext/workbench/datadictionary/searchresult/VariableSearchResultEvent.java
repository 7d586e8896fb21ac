package de.dorrevia.mtext.workbench.datadictionary.searchresult;

import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.SearchResultEvent;

/**
 * Event für eine Änderung im Suchergebnis.
 *
 */
public class VariableSearchResultEvent extends SearchResultEvent
{
  private static final long serialVersionUID = 1L;

  /**
   * This holds only the occurrences added by one addResults call, not the full result set. It is
   * empty for the event sent by clear().
   */
  private final VariableOccurrence[] mNewOccurences;
  
  /**
   * Initialisiert ein neues Event.
   * 
   * @param searchResult Suchergebnis, welches das Event ausgelöst hat.
   * @param newOccurences Die neuen Treffer als Wirkung der letzten Suche. 
   */
    public VariableSearchResultEvent(ISearchResult searchResult, VariableOccurrence[] newOccurences)
  {
    super(searchResult);

    // The array is kept as passed in. VariableSearchResult builds a new array for every event.
    mNewOccurences = newOccurences;
  }
  
  /**
   * Liefert die Treffer aus dem letzten Suchlauf.
   */
  public VariableOccurrence[] getNewOccurences()
  {
    return mNewOccurences;
  }
}
