/*
 * Collects script errors per thread, grouped by error source, logs each one through Debug as it
 * arrives, and turns the collection into a ScriptEvalException on request. Each thread gets its
 * own map from a cache keyed weakly by Thread. error appends to a source's list and resetErrors
 * clears one source's list. containsErrors and reportAllErrors look at every source in the current
 * thread's map, not only the one passed in. reportAllErrors also drops the thread's map, so later
 * calls start empty.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.ScriptEvalException.ErrorInfo;
import de.dorrevia.mtext.api.databinding.ScriptEvalException.ErrorType;
import de.dorrevia.mtext.format.datamapping.DataModelNode.ScriptType;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggingErrorHandler implements DataModelScriptManager.ErrorHandler
{
	/**
	 * weakKeys makes the cache compare Thread keys by identity and lets entries for unreachable
	 * threads be collected.
	 */
	protected Cache<Thread, HashMap<IScriptErrorSource, List<ErrorInfo>>> mErrorMap = CacheBuilder.<Thread, HashMap<IScriptErrorSource, List<ErrorInfo>>>newBuilder().weakKeys().build();
	
	private HashMap<IScriptErrorSource, List<ErrorInfo>> getErrorMap()
	{
		// The map is created lazily on first use and is only looked up under the current thread's
		// key.
		HashMap<IScriptErrorSource, List<ErrorInfo>> result = mErrorMap.getIfPresent(Thread.currentThread());
		if (result == null)
		{
			result = new HashMap<IScriptErrorSource, List<ErrorInfo>>();
			mErrorMap.put(Thread.currentThread(), result);
		}
		
		return result;
	}
	
    @Override
	public void error(IScriptErrorSource source, ErrorType errorType, String message, String sourceName, int line, String lineSource, int lineOffset, ScriptType scriptType)
	{
    	HashMap<IScriptErrorSource, List<ErrorInfo>> errorMap = getErrorMap();
    	
		List<ErrorInfo> list = errorMap.get(source);
		if (list == null)
		{
			list = new ArrayList<ErrorInfo>();
			errorMap.put(source, list);
		}
		
		// An explicit source name wins. Otherwise a node instance supplies its metadata key and a
		// provider supplies its name; any other source keeps null.
		if (sourceName == null)
		{
		    if (source instanceof DataModelNodeInstance)
		    {
		        sourceName = ((DataModelNodeInstance) source).getMetadataKey();
		    }
		    else if (source instanceof DataProvider)
		    {
		        sourceName = ((DataProvider) source).getName();
		    }
		}
		
		ErrorInfo info = new ErrorInfo(message, sourceName, line, lineOffset, lineOffset, errorType);
		list.add(info);
		Debug.message(info.toString(), errorTypeToPriority(errorType));
	}

	// Liefert die Debug-Priorität zum Fehlertyp
	private int errorTypeToPriority(ErrorType errorType)
	{
		// ERROR and RUNTIME_ERROR map to priority 2 and WARNING to 3. Any other type falls through
		// to the default of 2.
		switch (errorType)
		{
			case ERROR:
			case RUNTIME_ERROR:
				return 2;
			
			case WARNING:
				return 3;
		}
		
		return 2;
	}
	
    @Override
	public void resetErrors(IScriptErrorSource sourceNode)
	{
		List<ErrorInfo> list = getErrorMap().get(sourceNode);
		if (list != null)
		{
			list.clear();
		}
	}
	
    @Override
	public void reportAllErrors(IScriptErrorSource source, String resourceName) throws ScriptEvalException
	{
		ArrayList<ErrorInfo> errors = new ArrayList<ErrorInfo>();
		for (Map.Entry <IScriptErrorSource, List<ErrorInfo>> error : getErrorMap().entrySet())
		{
			errors.addAll(error.getValue());
		}
		// The map is discarded before the exception is thrown, and also when there are no errors,
		// so a report always ends the thread's collection.
		mErrorMap.invalidate(Thread.currentThread());
		if (errors.size() > 0)
		{
			throw new ScriptEvalException(resourceName, errors);
		}
	}
	
    @Override
	public boolean containsErrors(IScriptErrorSource source)
	{
		// Returns true if any source in this thread has at least one error; lists emptied by
		// resetErrors count as having none.
		for (List<ErrorInfo> list : getErrorMap().values())
		{
			if (list.size() > 0)
			{
				return true;
			}
		}
		
		return false;
	}
}
