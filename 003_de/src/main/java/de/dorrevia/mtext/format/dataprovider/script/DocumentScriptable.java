package de.dorrevia.mtext.format.dataprovider.script;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;

import org.mozilla.javascript.ScriptableObject;

/**
 * Corresponds to mDocument in TonicSDT. However, in order to be linked with a scripting engine this needs a reference to it, so it can't be a singleton.
 * mDocument in TonicSDT references the always available current viewer component.
 */
public class DocumentScriptable extends ScriptableObject
{
	/**
	 * Data manager that delivers the displayed data.
	 */
	private final DataProviderManager mManager;

	/**
	 * Wrapper to be able to get data node scripts for a specified data provider. This is a workaround to have the script create method available in this
	 * class vs. DataNode.
	 */
	private static class DocumentScriptableProp
	{
		/**
		 * The provider we are wrapping.
		 */
		private final DataProvider mProvider;

		/**
		 * Wrap a data provider.
		 * 
		 * @param provider provider to wrap.
		 */
		public DocumentScriptableProp(DataProvider provider)
		{
			mProvider = provider;
		}

		public DataNode getDataNode(ScriptableObject documentScriptable)
		{
			// The argument is ignored. DataNode.create returns the cached facade for the provider.
			return DataNode.create(mProvider);
		}
	}

	/**
	 * Create documentScriptable.
	 * 
	 * @param manager
	 */
	public DocumentScriptable(DataProviderManager manager)
	{
		mManager = manager;
		if (mManager != null)
		{
			// Each root child becomes a read-only property named after its provider. Rhino calls
			// the getter with this object as its one argument, and the null setter leaves the
			// property read-only.
			for (int i = 0; i < mManager.getRoot().count(); i++)
			{
				DataProvider provider = mManager.getRoot().get(i);
				try
				{
					defineProperty(provider.getName(), new DocumentScriptableProp(provider),
							DocumentScriptableProp.class.getMethod("getDataNode", ScriptableObject.class), null, ScriptableObject.READONLY);
				}
				catch (NoSuchMethodException | SecurityException e)
				{
				}
			}
		}
	}

	@Override
	public String getClassName()
	{
		// This is the class name scripts see.
		return "Document";
	}
}
