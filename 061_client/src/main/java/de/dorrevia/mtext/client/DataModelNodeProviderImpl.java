package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.DataModelNodeValidationFailedException;
import de.dorrevia.mtext.api.databinding.DataModelNode;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeImpl;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;

/**
 * Implementation of the {@link DataModelNodeValidationFailedException.DataModelNodeProvider}.
 * 
 */
public class DataModelNodeProviderImpl implements DataModelNodeValidationFailedException.DataModelNodeProvider
{
	/** The internal {@link MTextFactory} implementation instance. */
	private MTextImpl mTextImpl;

	/**
	 * Constructor.
	 * 
	 * @param mtextImpl data model nodes are obtained using this object
	 */
	public DataModelNodeProviderImpl(MTextImpl mtextImpl)
	{
		mTextImpl = mtextImpl;
	}

	/**
	 * Returns the {@link DataModelNode}.
	 * 
	 * @param dataModelResource
	 *            the resource path of the data model which contains the data model node
	 * @param dataModelNodePath
	 *            the data model node path
	 * @return {@link DataModelNode}
	 */
	public DataModelNode getDataModelNode(String dataModelResource, String dataModelNodePath)
	{
		try
		{
			DataModel dm = mTextImpl.loadDataModel(dataModelResource);
			// Path segments are separated by '/'.
			de.dorrevia.mtext.format.datamapping.DataModelNode dmn = dm.findChildNode(dataModelNodePath, String
					.valueOf('/'), true);

			// The format-level node is wrapped in the API type. A path that is not found gives
			// null, not an exception.
			return dmn == null ? null : new DataModelNodeImpl(dmn);
		}
		catch (ProviderException e)
		{
			// Load failures are reported and not rethrown, so a caller reading a validation
			// exception gets null instead of a second error.
			Debug.reportException("Failed to load details of a data model node validation exception, data model "
					+ dataModelResource, e, 4);
		}
		catch (IOException e)
		{
			Debug.reportException("Failed to load details of a data model node validation exception, data model "
					+ dataModelResource, e, 4);
		}

		return null;
	}
}
