/*
 * Names a script resource through its ScriptDef and reports that name as its resource, real
 * resource and script name. It gives an empty string when no definition is set and has an empty
 * value of its own. It is marked transient and asks for its scriptable to be cached.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.editor.model.ScriptDef;
import de.dorrevia.mtext.format.datamapping.IScriptableResource;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;

/**
 * A data provider that wraps scripts.
 */
public class ScriptDataProvider extends SimpleDataProvider implements IScriptableResource, TransientDataProvider
{
	private ScriptDef mScriptDef;

	private DataModelScriptManager.ErrorHandler mErrorHandler;

	public ScriptDataProvider(String name, ScriptDef def)
	{
		super(name);
		mScriptDef = def;
	}

	@Override
	public String getValue()
	{
		return "";
	}

	@Override
	public String getResourceName()
	{
		return (mScriptDef == null) ? "" : mScriptDef.getScriptResourceName();
	}
	
	public String getRealResourceName()
	{
		return getResourceName();
	}

	@Override
	public boolean cacheScriptable()
	{
		return true;
	}
	
	@Override
	public String getScriptName()
	{
		return getResourceName();
	}
	
	public DataModelScriptManager.ErrorHandler getErrorHandler()
	{
		// The handler is created once per provider from the class DataModelScriptManager reports,
		// and reflection failures are rethrown unchecked.
		if (mErrorHandler == null)
		{
			try
			{
				DataModelScriptManager instance = DataModelScriptManager.getInstance();
				mErrorHandler = (DataModelScriptManager.ErrorHandler) instance.getErrorHandlerClass().newInstance();
			} 
			catch (InstantiationException e) 
			{
				throw new RuntimeException(e);
			} 
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		return mErrorHandler;
	}
}
