package de.dorrevia.mtext.tonic.editor.controller.action;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.data.script.DataProvisioningResult;

import java.util.List;

/**
 * Client side execution parameter for a data provisioning action. 
 */
public class ExecuteDataProvisioningActionParameter extends AbstractPromiseActionParameter
{
	private final String mName;
	private final List<DataProvisioningParam> mParams;
	private final FolderName mBase;
	/**
	 * Not final because the result arrives after construction, once the lookup has finished; it
	 * stays null until setResultNode is called.
	 */
	private DataProvisioningResultNode mResultNode;

	/**
	 * Creates an instance.
	 * @param name the name of the data selector
	 * @param params named parameters for customization
	 * @param base the base folder for lookups or null if not specified
	 * @param promise the JS promise
	 * @param promiseResolveFunc the resolve-function of the promise
	 * @param promiseRejectFunc the reject-function of the promise
	 */
	public ExecuteDataProvisioningActionParameter(String name, List<DataProvisioningParam> params, FolderName base,
			final JavaScriptObject promise, final FunctionProp promiseResolveFunc, final FunctionProp promiseRejectFunc)
	{
		super(promise, promiseResolveFunc, promiseRejectFunc);
		mName = name;
		mParams = params;
		mBase = base;
	}

	/**
	 * Returns the name of the data provisioning request.
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the params of the data provisioning request.
	 */
	public List<DataProvisioningParam> getParams()
	{
		return mParams;
	}

	/**
	 * Returns the result of the data provisioning request. Is null until the result has been set.
	 * Else the return value may be null if no data has been found.
	 */
	public DataProvisioningResultNode getResultNode()
	{
		return mResultNode;
	}

	/**
	 * Sets the result of the data provisioning request. 
	 * @param resultNode the result of the data lookup. May be null to indicate no data.
	 */
	public void setResultNode(final DataProvisioningResultNode resultNode)
	{
		mResultNode = resultNode;
	}

	/**
	 * Returns the base folder for lookups.
	 */
	public FolderName getBase()
	{
		return mBase;
	}

	/**
	 * Recursively copies the result node tree into script-side DataProvisioningResult objects. A
	 * null node yields null, and a node whose children list is null gets no children.
	 */
	private DataProvisioningResult createDataProvisioningResult(final DataProvisioningResultNode resultNode)
	{
		DataProvisioningResult result = null;
		if (resultNode != null)
		{
			result = DataProvisioningResult.create();
			result.setName(resultNode.getName());
			result.setValue(resultNode.getValue());

			DataProvisioningResult child;
			if (resultNode.getChildren() != null)
			{
				for (DataProvisioningResultNode childNode : resultNode.getChildren())
				{
					// Each child is converted depth-first and added in the order of the node's
					// children list.
					child = createDataProvisioningResult(childNode);
					result.addChild(child);
				}
			}
		}
		return result;
	}

	@Override
	public Object[] createPromiseResolveParameters()
	{
		// The promise is always resolved with exactly one argument. It is null if no result was
		// set or no data was found.
		DataProvisioningResult provisioningResult = createDataProvisioningResult(mResultNode);
		return new Object[]{ provisioningResult };
	}
}
