/*
 * Search query that, for each requested variable and its project, collects the occurrences found
 * by the data dictionary's source indexer. It owns one lazily created VariableSearchResult, which
 * run empties and then fills one variable at a time. Listeners therefore see a clear event
 * followed by one change event per variable. Progress counts one unit per variable, and
 * cancellation is checked before each lookup. The comma-separated list of distinct variable names
 * built here feeds the query label, the task name, the final status text and the result's own
 * label.
 */
package de.dorrevia.mtext.workbench.datadictionary.searchresult;

import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.Localizator;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SearchVariable;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexer;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Suchanfrage nach Vorkommen von Variablen in Projekten.
 */
public class VariableSearchQuery implements ISearchQuery
{
	private VariableSearchResult mResult;

	private final SearchVariable[] mVariables;

	/**
	 * Initialisiert eine neue Suchanfrage.
	 * 
	 * @param variables
	 *            Liste mit den Variablen, nach denen gesucht werden soll.
	 */
	public VariableSearchQuery(SearchVariable[] variables)
	{
		mVariables = variables;
	}

	/**
	 * @see ISearchQuery#isSameQuery(ISearchQuery)
	 */
	public boolean isSameQuery(ISearchQuery other)
	{
		// Queries match only if they are of exactly the same class and hold equal variables in the
		// same order, so the same variables in another order count as a different query.
		if (getClass().equals(other.getClass()))
		{
		  VariableSearchQuery otherQuery = (VariableSearchQuery) other;
			
			if ( mVariables.length == otherQuery.mVariables.length )
			{
				for ( int i=0; i<mVariables.length; i++ )
				{
					if ( !mVariables[i].equals(otherQuery.mVariables[i]))
					{
						return false;
					}
				}
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * @see ISearchQuery#canRerun()
	 */
	public boolean canRerun()
	{
		return true;
	}

	/**
	 * @see ISearchQuery#canRunInBackground()
	 */
	public boolean canRunInBackground()
	{
		return true;
	}

	/**
	 * @see ISearchQuery#getLabel()
	 */
	public String getLabel()
	{
    DataDictionary datadic = DataDictionary.getDefault();
    Localizator loc = datadic.getLocalizator();
		return loc.formatString("VARIABLE_SEARCH_QUERY", getSearchVariables());
	}

	/**
	 * @see ISearchQuery#getSearchResult()
	 */
	public ISearchResult getSearchResult()
	{
		// Created once and reused for every rerun; run clears it first so reruns do not pile up
		// hits.
		if (mResult == null)
		{
			mResult = new VariableSearchResult(this);
		}

		return mResult;
	}

	/**
	 * @see ISearchQuery#run(IProgressMonitor)
	 */
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException
	{
		DataDictionary datadic = DataDictionary.getDefault();
		Localizator loc = datadic.getLocalizator();
		String taskName = loc.formatString("VARIABLE_SEARCH_RUNNING", getSearchVariables());
		// One work unit per variable: with three variables the total is 3 and each finished lookup
		// adds 1.
		monitor.beginTask(taskName, mVariables.length);

		SourceIndexer indexer = datadic.getIndexer();
		ArrayList<VariableOccurrence> results = new ArrayList<VariableOccurrence>();
		VariableSearchResult res = (VariableSearchResult) getSearchResult();

		res.clear();

		for (int i = 0; i < mVariables.length; i++)
		{
			// Checked before each variable; throwing here leaves the hits of the variables already
			// processed in the result.
			if (monitor.isCanceled())
			{
				throw new OperationCanceledException();
			}

			indexer.searchOccurrences(mVariables[i].getProject(), mVariables[i].getName(), results);

			// addResults must come before results.clear(), since it copies the list into the
			// result and into the event array; the emptied list is then reused for the next
			// variable.
			res.addResults(results);
			results.clear();

			monitor.worked( 1 );
		}

		monitor.done();

		String stat = loc.formatString("VARIABLE_SEARCH_FINISHED", getSearchVariables(), res
		  .getResultCount());
    return new Status(IStatus.OK, "de.dorrevia.mtext.workbench.datadictionary", stat);
	}

	/**
	 * @return Namen aller gesuchten Variablen ohne Duplikate, durch Kommas
	 *         getrennt.
	 */
	String getSearchVariables()
	{
	  StringBuffer result = new StringBuffer();
	  List<String> uniqueVars = new ArrayList<String>();
		
		// Duplicates are detected by the string from getName().getName(), keeping first-seen
		// order, while the text appended is var.getName() itself.
		for (SearchVariable var : mVariables )
		{
			String name = var.getName().getName();
			
			if ( !uniqueVars.contains( name ))
			{
				uniqueVars.add( name );
				
				if ( result.length() > 0 )
				{
					result.append(", ");
				}
	
	      result.append( var.getName());
			}
		}

    return result.toString();
	}
}
