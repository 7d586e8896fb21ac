/*
 * Evaluates one named function of a ScriptDataProvider and keeps the result for reading and
 * formatting. eval registers the manager, embedded objects and variable values for the wrapped
 * provider on the shared DataModelScriptManager. It then runs the function, converts the script
 * result to a Java object and unregisters everything again. getValue and getFormatedValue read the
 * stored result. The error state set through setErrorState decides whether errors are reported. As
 * a DataProvider it is a leaf without children.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.MTextConfiguration;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeFormatFactory;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.format.dataprovider.script.IScriptErrorSource;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

/**
 * A simple data provider that encapsules the call of an data provider function.
 */
public class ScriptDataProviderFunction implements DataProvider, IScriptErrorSource
{
	private static final String ERROR_HANDLER_ID = "de.dorrevia.mtext.workbench.script.errorHandler";
	
	private ScriptDataProvider mScriptDataProvider;

	private String mFunctionName;

	/**
	 * Starts as "", so reads before any eval give an empty string.
	 */
	private Object mValueObject = "";
	
	private String mScript;
	
	private boolean mErrorState;

	public ScriptDataProviderFunction(ScriptDataProvider provider, String functionName, String script)
	{
		mScriptDataProvider = provider;
		mFunctionName = functionName;
		mScript = script;
	}

	public Iterator<DataProvider> iterator()
	{
		return Collections.EMPTY_LIST.iterator();
	}

	public String getName()
	{
		return mFunctionName;
	}

	public String getNodeName()
	{
		return mScriptDataProvider.getNodeName();
	}

	/**
	 * Returns the raw string value of the last evaluated data provider function.
	 * <p>
	 * Returns the empty string if the function was not called yet or returned <code>null</code>.
	 */
	public String getValue()
	{
		return (mValueObject == null) ? "" : mValueObject.toString();
	}

	public void eval(DataProviderManager manager, IResourceProvider resourceProvider, EmbeddedObjects embeddedObjects,
			VariableValues variableValues, int documentPosition, AbstractDocumentPart parent)
	{
		DataModelScriptManager instance = DataModelScriptManager.getInstance();
		// Only non-null arguments are registered, and the outer finally mirrors these checks. A
		// null argument therefore leaves any existing registration for this provider untouched.
		if (manager != null)
		{
			instance.setDataProviderManager(mScriptDataProvider, manager);
		}
		if (embeddedObjects != null)
		{
			instance.setEmbeddedObjects(mScriptDataProvider, embeddedObjects);
		}
		if (variableValues != null)
		{
			instance.setVariableValues(mScriptDataProvider, variableValues);
		}
		try
		{
			instance.setCurrentResourceProvider(resourceProvider);
			try
			{
				// Errors are reset before the run so only this evaluation's errors can be reported
				// afterwards.
				mScriptDataProvider.getErrorHandler().resetErrors(this);
				mValueObject = instance.evalFunction(this, mScriptDataProvider.getErrorHandler(), documentPosition, parent);
				// A script that returns undefined stores null, which getValue and getFormatedValue
				// both turn into "".
				if (Undefined.instance.equals(mValueObject))
				{
					mValueObject = null;
				}
				else
				{
					mValueObject = Context.jsToJava(mValueObject, Object.class);
				}
				try
				{
					// A ScriptEvalException from reporting is caught and discarded, so eval
					// returns normally after reporting.
					reportErrors(mScriptDataProvider.getRealResourceName());
				}
				catch (ScriptEvalException e)
				{
				}
			}
			finally
			{
				// The resource provider is cleared even if evaluation throws, before the outer
				// finally unregisters the other objects.
				instance.clearCurrentResourceProvider();
			}
		}
		finally
		{
			if (manager != null)
			{
				instance.removeDataProviderManager(mScriptDataProvider);
			}
			if (embeddedObjects != null)
			{
				instance.removeEmbeddedObjects(mScriptDataProvider);
			}
			if (variableValues != null)
			{
				instance.removeVariableValues(mScriptDataProvider);
			}
		}
	}

	private void reportErrors(String resourceName) throws ScriptEvalException
	{
		// Reports only when a resource name exists and the error state is set.
		if (resourceName != null)
		{
			if (getErrorState())
			{
				mScriptDataProvider.getErrorHandler().reportAllErrors(this, resourceName);
			}
		}
	}

	public String getFormatedValue(Locale locale, MTextConfiguration config, int position)
	{
		if (mValueObject == null)
		{
			return "";
		}

		return formatValue(locale, config, position, mValueObject);
	}

	private String formatValue(Locale locale, MTextConfiguration config, int position, Object o)
	{
		// Picks the format type from the runtime class. A script returning a number yields a
		// Number and is formatted as NUMBER, a Date as DATETIME, a Boolean as BOOLEAN, and
		// anything else as TEXT after serialization.
		DataModelNode.DataModelNodeDataType type = DataModelNode.DataModelNodeDataType.TEXT;
		if (o instanceof Number)
		{
			type = DataModelNode.DataModelNodeDataType.NUMBER;
		}
		else if (o instanceof Date)
		{
			type = DataModelNode.DataModelNodeDataType.DATETIME;
		}
		else if (o instanceof Boolean)
		{
			type = DataModelNode.DataModelNodeDataType.BOOLEAN;
		}
		AbstractValueFormat format = DataModelNodeFormatFactory.getInstance().createSettingsOutput(type, config, position);
		String value = DataModelNodeValueSerializer.serialize(o);
		return DataModelNodeValueFormatter.format(format, value, locale);
	}

	public DataProvider getSubProvider(String name)
	{
		return null;
	}

	public int count()
	{
		return 0;
	}

	public DataProvider get(int index) throws IndexOutOfBoundsException
	{
		throw new IndexOutOfBoundsException();
	}

	public DataProvider get(String name, int index) throws IndexOutOfBoundsException
	{
		throw new IndexOutOfBoundsException();
	}

	public int count(String name)
	{
		return 0;
	}

	public String getFunctionName()
	{
		return mFunctionName;
	}
	
	public ScriptDataProvider getScriptDataProvider() 
	{
		return mScriptDataProvider;
	}

	public String getScript()
	{
		return mScript;
	}

	@Override
	public boolean getErrorState()
	{
		return mErrorState;
	}

	@Override
	public void setErrorState(boolean errorState)
	{
		mErrorState = errorState;
	}

	@Override
	public String getErrorHandlerId()
	{
		return ERROR_HANDLER_ID;
	}
	
	public Object getValueObject()
	{
		return mValueObject;
	}
}
