package de.dorrevia.mtext.workbench.datadictionary.searchresult;

import java.util.ArrayList;

import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultListener;

/**
 * Eine abstrakte Implementierung für ein Suchergebnis, welche verschiedene
 * Standardfunktionalitäten bereitstellt.
 */
public class AbstractSearchResult
{
	/** Die Suchanfrage, die das Ergebnis erzeugt hat. */
	protected final ISearchQuery mQuery;

	/** Die registrierten Listener. */
	protected ArrayList<ISearchResultListener> mListeners;

	/**
	 * The listener list is not created here. It stays null until the first addListener call.
	 */
	public AbstractSearchResult( ISearchQuery query )
	{
		mQuery = query;
	}

	/**
	 * @see ISearchResult#addListener(ISearchResultListener)
	 */
	public void addListener( ISearchResultListener listener )
	{
		// A null list means no listener has ever been registered, so subclasses must check for
		// null before notifying.
		if ( mListeners == null )
		{
			mListeners = new ArrayList<ISearchResultListener>();
		}

		// Duplicates are kept, so a listener added twice is notified twice.
		mListeners.add( listener );
	}

	/**
	 * @see ISearchResult#getQuery()
	 */
	public ISearchQuery getQuery()
	{
		return mQuery;
	}

	/**
	 * @see ISearchResult#removeListener(ISearchResultListener)
	 */
	public void removeListener( ISearchResultListener listener )
	{
		if ( mListeners != null )
		{
			mListeners.remove( listener );
		}
	}
}
