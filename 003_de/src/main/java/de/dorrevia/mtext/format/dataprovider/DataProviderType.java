/*
 * Describes a data provider type as a data model resource name, an optional root node path and a
 * changeable uses-instance setting. fromString builds one from a "resource:path" string, and load
 * turns it into the node where data binding starts.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.format.datamapping.DataModelLoader;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.IOException;

public class DataProviderType
{
	private final String mDataModelResourceName;
	private final String mRootNodePath;
	/**
	 * Unlike the other two fields this one is mutable through setUsesInstance.
	 */
	private UsesInstance mUsesInstance;
	
	public DataProviderType(String dataModelResourceName, String rootNodePath, UsesInstance usesInstance)
	{
		mDataModelResourceName = dataModelResourceName;
		mRootNodePath = rootNodePath;
		mUsesInstance = usesInstance;
	}
	
	public DataProviderType(String dataModelResourceName, String rootNodePath)
	{
		this(dataModelResourceName, rootNodePath, null);
	}

	public String getDataModelResourceName()
	{
		return mDataModelResourceName;
	}

	public String getRootNodePath()
	{
		return mRootNodePath;
	}

	public DataModelNode load(FolderName base, IResourceProvider resourceProvider) throws ProviderException, IOException
	{
		// An empty resource name returns null without touching the resource provider.
		if(!StringUtilities.isEmpty(mDataModelResourceName))
		{
			DataModelLoader loader = new DataModelLoader(resourceProvider);
			DataModelNode result = loader.loadDataModel(base, mDataModelResourceName);
			// A null path keeps the loaded model root; otherwise the node at that path is
			// returned.
			if(mRootNodePath != null)
				result = result.findChildNode(mRootNodePath);
			return result;
		}
		return null;
	}
	
	public static DataProviderType fromString(String dataProviderType)
	{
		// Splitting at the last colon keeps earlier colons in the resource name: "a:b:c" gives
		// resource "a:b" and path "c", while "model" gives a null path.
		int idx = dataProviderType.lastIndexOf(':');
		String dataModelResourceName;
		String rootNodePath;
		if(idx > -1)
		{
			dataModelResourceName = dataProviderType.substring(0, idx);
			rootNodePath = dataProviderType.substring(idx + 1);
		}
		else
		{
			dataModelResourceName = dataProviderType;
			rootNodePath = null;
		}
		return new DataProviderType(dataModelResourceName, rootNodePath);
	}

	public boolean isOptional()
	{
		// A missing setting counts as optional, just like an explicit OPTIONAL.
		if (mUsesInstance == null || UsesInstance.OPTIONAL.equals(mUsesInstance))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public UsesInstance getUsesInstance()
	{
		return mUsesInstance;
	}
	
	public void setUsesInstance(UsesInstance usesInstance)
	{
		mUsesInstance = usesInstance;
	}
}
