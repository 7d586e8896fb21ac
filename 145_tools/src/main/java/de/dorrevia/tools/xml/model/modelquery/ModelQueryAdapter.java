/*
 * Holds one schema query and returns it when a node is asked for an IModelQueryAdapter; change
 * notifications are ignored.
 */
package de.dorrevia.tools.xml.model.modelquery;

import org.eclipse.wst.sse.core.internal.provisional.INodeNotifier;

public class ModelQueryAdapter implements IModelQueryAdapter
{
	private IXMLSchemaQuery mModelQuery;

	public ModelQueryAdapter( IXMLSchemaQuery aModelQuery )
	{
		super();
		mModelQuery = aModelQuery;
	}

	/**
	 * @see JavaDoc of {@link INodeAdapter.isAdapterForType}
	 */
	public boolean isAdapterForType( Object aType )
	{
		// Matches only the exact IModelQueryAdapter class, so any other type, even a subtype, gets
		// false, and a null type throws a NullPointerException.
		return aType.equals( IModelQueryAdapter.class );
	}

	/**
	 * @see JavaDoc of {@link INodeAdapter.notifyChanged}
	 */
	public void notifyChanged( INodeNotifier aNotifier,
			int aEventType, Object aChangedFeature, Object aOldValue,
			Object aNewValue, int aPos )
	{
	}

	/**
	 * @see JavaDoc of {@link IModelQueryAdapter.getModelQuery}
	 */
	@Override
	public IXMLSchemaQuery getModelQuery()
	{
		return mModelQuery;
	}

}
