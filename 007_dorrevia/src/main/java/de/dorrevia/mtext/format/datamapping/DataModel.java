/*
 * Serves as the root node of a data model tree that is tied to a resource name, and provides the
 * script support for that model. The error handler and the ScriptCache are both created lazily on
 * first use. The script name is derived from the resource name plus ".js". copyValues and the two
 * factory methods let the base node class build copies, with a DataModel for the root and a plain
 * DataModelNode for each child.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ScriptCache;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceReferencedBy;

public class DataModel extends DataModelNode implements IScriptableResource
{
	/**
	 * This is the node name given to the root by the resource-name constructor.
	 */
	public static final String ROOT_DEFAULT_NAME = "$";

	private String mResourceName;
	private DataModelScriptManager.ErrorHandler mErrorHandler;
	private ScriptCache mScriptCache;
	private ResourceReferencedBy mReferencedBy;

	public interface DataModelValidationHandler
	{
		boolean canHandleValidation();

		void valueValidated(DataModelNodeInstance field, DataModelNode node, String nodePath, String statusMessage);
	}

	@Override
	public void copyValues(DataModelNode src) {
		if (src instanceof DataModel)
			mResourceName = ((DataModel) src).mResourceName;
		super.copyValues(src);
	}

	@Override
	protected DataModelNode createInstance() {
		return new DataModel();
	}

	@Override
	public DataModelNode createChildInstance()
	{
		return new DataModelNode();
	}

	public ResourceReferencedBy getReferencedBy() {
		return mReferencedBy;
	}

	public void setReferencedBy(ResourceReferencedBy referencedBy) {
		this.mReferencedBy = referencedBy;
	}

	public void setResourceName(String resourceName)
	{
		mResourceName = resourceName;
	}

	public DataModel(String resourceName) {
		super(ROOT_DEFAULT_NAME);
		mResourceName = resourceName;
	}

	/**
	 * The no-argument constructor, used by createInstance, leaves the resource name null until
	 * copyValues or setResourceName sets it.
	 */
	public DataModel() {
	}

	public DataModel getDataModel()
	{
		return this;
	}

	/**
	 * The handler class comes from DataModelScriptManager and is created through its no-argument
	 * constructor; a failure to create it is rethrown as RuntimeException.
	 */
	public DataModelScriptManager.ErrorHandler getErrorHandler()
	{
		// lazy initialize
		if (mErrorHandler == null)
		{
			try
			{
				DataModelScriptManager mgr = DataModelScriptManager.getInstance();
				Class<?> errorHandlerClass = mgr.getErrorHandlerClass();
				mErrorHandler = (DataModelScriptManager.ErrorHandler) errorHandlerClass.newInstance();
			} catch (InstantiationException e)
			{
				throw new RuntimeException(e);
			} catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		return mErrorHandler;
	}

	public ScriptCache getScriptCache()
	{
		// lazy initialize
		if (mScriptCache == null)
		{
			mScriptCache = new ScriptCache();
		}
		return mScriptCache;
	}

	public void setScriptCache(ScriptCache scriptCache)
	{
		mScriptCache = scriptCache;
	}

	public String getResourceName()
	{
		return mResourceName;
	}

	public String getRealResourceName()
	{
		return getResourceName();
	}

	/**
	 * The document name is derived from the resource name, and ".js" is appended to it.
	 */
	public String getScriptName()
	{
		return DocumentName.fromResourceName(getRealResourceName()) + ".js";
	}

	public boolean cacheScriptable()
	{
		return true;
	}
}
