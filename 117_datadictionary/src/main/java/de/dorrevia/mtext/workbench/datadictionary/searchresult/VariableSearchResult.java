package de.dorrevia.mtext.workbench.datadictionary.searchresult;

import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.Localizator;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

/**
 * Suchergebnis einer {@link VariableSearchQuery}.
 */
public class VariableSearchResult extends AbstractSearchResult implements
		ISearchResult
{
	/**
	 * Holds all occurrences found since the last clear, in the order they were added.
	 */
	private final ArrayList<VariableOccurrence> mResults = new ArrayList<VariableOccurrence>();

	/**
	 * {@inheritDoc}
	 */
	VariableSearchResult(VariableSearchQuery query)
	{
		super(query);
	}

	/**
	 * {@inheritDoc}
	 */
	public ImageDescriptor getImageDescriptor()
	{
    DataDictionary datadic = DataDictionary.getDefault();
    Localizator loc = datadic.getLocalizator();
		return loc.getSmallIcon( "VARIABLE_SEARCH" );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getLabel()
	{
    DataDictionary datadic = DataDictionary.getDefault();
    Localizator loc = datadic.getLocalizator();
		return loc.formatString( "VARIABLE_SEARCH", getSearchVariables(), getResultCount() );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTooltip()
	{
    DataDictionary datadic = DataDictionary.getDefault();
    Localizator loc = datadic.getLocalizator();
		return loc.getHint( "VARIABLE_SEARCH" );
	}

	/**
	 * Fügt diesem Suchergebnis die übergebene Liste von
	 * Variablenvorkommnissen hinzu und informiert die registrierten Listener.
	 */
	void addResults(List<VariableOccurrence> results)
	{
		// Appends rather than replaces, so results from several variables accumulate within one
		// run.
		mResults.addAll(results);

		fireSearchResultsChanged(results);
	}

	private void fireSearchResultsChanged(List<VariableOccurrence> results)
	{
		// If no listener was ever registered, no event object is built.
		if (mListeners == null )
    { 
      return;
    }
    
    // The event carries only the batch just added, copied into a new array, so the caller may
    // reuse its list afterwards.
    SearchResultEvent evt = new VariableSearchResultEvent( this,
            results.toArray( new VariableOccurrence[ results.size()]));

    for (ISearchResultListener listener : mListeners)
    {
      listener.searchResultChanged(evt);
    }
	}
	
	/**
	 * Liefert ein Array aller Vorkommnisse, die bei den durchgeführten Suchen
	 * gefunden worden sind.
	 */
	public VariableOccurrence[] getResults()
	{
		// A new array is returned each time, so callers cannot change mResults through it.
		VariableOccurrence[] result = new VariableOccurrence[mResults.size()];
		mResults.toArray( result );

		return result;
	}

	/**
	 * @return Anzahl der Variablenvorkommnisse in diesem Suchergebnis.
	 */
	public int getResultCount()
	{
		return mResults.size();
	}

	/**
   * @return Namen aller gesuchten Variablen ohne Duplikate, durch Kommas
   *         getrennt.
   */
	public String getSearchVariables()
	{
  		return ((VariableSearchQuery) getQuery()).getSearchVariables();
	}
	
	/**
	 * Entfernt alle Vorkommnisse aus diesem Suchergebnis.
	 */
	public void clear()
	{
		mResults.clear();
    // Listeners are told about the reset with an event that carries zero occurrences.
    fireSearchResultsChanged(mResults);
	}
}
