/*
 * Runs a named data provisioning for a target data node and merges its result tree into that
 * node's subtree. executeIfNeeded evaluates the parameter expressions, skips the run after an
 * earlier call until reset or when no new parameter is missing from the known ones, and otherwise
 * passes everything to an executor from the service registry. Its result handler makes the new
 * parameters current, then matches result nodes to data nodes by name and position.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataProvisioning
{
	/**
	 * mParameters holds the last applied parameters, null when none; mUpToDate blocks further runs
	 * until reset; mDefinition is the definition last run.
	 */
	private DataProvisioningDef mDefinition;
	private List<DataProvisioningParam> mParameters;
	private boolean mUpToDate;

	public DataProvisioning(Iterable<DataProvisioningParam> parameters)
	{
		if ( parameters != null )
			addParameters(parameters);
	}

	public void addParameters(Iterable<DataProvisioningParam> parameters)
	{
		if ( mParameters == null )
			mParameters = new ArrayList<>();
		parameters.forEach(mParameters::add);
	}

	/**
	 * Returns the live list, or null when none were added, after failed evaluation, or while a
	 * started run awaits its result.
	 */
	public Iterable<DataProvisioningParam> getParameters()
	{
		return mParameters;
	}
	
	private DataProvisioningParam computeParameter(DataNode dataNode, DataProvisioningParamDef paramDef)
	{
		ExpressionContext expressionContext = dataNode.getExpressionContext();
		expressionContext.setSkipFreezing(false);
		String value = ExpressionUtil.executeStringExpresion(paramDef.getExpression(), expressionContext);
		DataProvisioningParam param = new DataProvisioningParam(paramDef.getName(), value);
		return param;
	}

	/**
	 * DataProvisioningDef does not override equals, so this compares identity; two instances that
	 * never ran both hold null and count as equal.
	 */
	public boolean isSameDefinition(DataProvisioning other)
	{
		return Objects.equals(mDefinition, other.mDefinition);
	}
	
	public boolean executeIfNeeded(DataProvisioningDef definition, DataNode target) throws DataProvisioningException, DataProvisioningPendingException
	{
		if ( definition == null )
			return false;

		// Any earlier call, even a failed one, makes later calls return false until reset.
		if ( mUpToDate )
			return false;
		
		mUpToDate = true;
		mDefinition = definition;
		
		// Compute the data provisioning parameters
		DataValidator validator = new DataValidator(Language.DEFAULT);
		// The validator is registered only while the parameter expressions run so they can report
		// to it; finally pops it even when evaluation throws.
		ContextRegistry.getInstance().push(DataValidator.class, validator);
		final List<DataProvisioningParam> parameters;
		try {
			parameters = computeParameters(definition.getParameters(), target);
		}
		finally {
			ContextRegistry.getInstance().pop(DataValidator.class);
		}
		// On errors a pending run is withdrawn and the known parameters dropped, so the next call
		// after reset is not skipped as unchanged.
		if ( validator.hasErrors() )
		{
			DataProvisioningExecutorFactory factory = ServiceRegistry.getInstance().getService(DataProvisioningExecutorFactory.class);
			DataProvisioningExecutor executor = factory.newDataProvisioningExecutor();
			executor.removePending(this);
			mParameters = null;
			return false;
		}
		
		// Is execution necessary?
		if ( mParameters != null )
		{
			// Runs only if some new parameter is absent from the known list, per
			// DataProvisioningParam's equals; extra known ones do not count. Example: known [a=1,
			// b=2] and new [a=1] return false, new [a=1, c=3] runs.
			boolean needExecution = false;
			for (DataProvisioningParam param: parameters)
			{
				if ( !mParameters.contains(param) )
				{
					needExecution = true;
					break;
				}
			}
			if ( !needExecution )
				return false;
		}

		// Pass the data provisioning parameters to the result handler (cares about synchronized updating of data provisioning parameters)
		//   and compute the data mapping parameters
		mParameters = null;
		// The new parameters become current only when the result handler calls updateParameters,
		// so mParameters stays null while the run is outstanding.
		DataProvisioningResultHandler.ProvisioningParameterUpdater parameterUpdater = new ParameterUpdaterImpl(this, mParameters, parameters);
		List<DataProvisioningParam> dataMappingParameters = computeParameters(definition.getDataMappingParameters(), target);

		// Create executor
		DataProvisioningExecutorFactory factory = ServiceRegistry.getInstance().getService(DataProvisioningExecutorFactory.class);
		DataProvisioningExecutor executor = factory.newDataProvisioningExecutor();
		ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
		DataProvisioningResultHandler resultHandler = new ResultHandlerImpl(target, parameterUpdater);
		executor.execute(this, resourceLoader, definition.getName(), parameters, definition.getDataMapping(), dataMappingParameters, resultHandler, false);

		return true;
	}

	private static class ParameterUpdaterImpl implements DataProvisioningResultHandler.ProvisioningParameterUpdater
	{
		private final DataProvisioning mProvisioning;
		private final List<DataProvisioningParam> mBeforeParameters;
		private final List<DataProvisioningParam> mAfterParameters;

		ParameterUpdaterImpl(DataProvisioning provisioning, List<DataProvisioningParam> beforeParameters, List<DataProvisioningParam> afterParameters)
		{
			super();
			mProvisioning = provisioning;
			mBeforeParameters = beforeParameters;
			mAfterParameters = afterParameters;
		}

		@Override
		public void updateParameters()
		{
			mProvisioning.mParameters = mAfterParameters;
		}

		@Override
		public void restoreParameters()
		{
			mProvisioning.mParameters = mBeforeParameters;
		}
	}

	protected List<DataProvisioningParam> computeParameters(Iterable<DataProvisioningParamDef> definition, DataNode target)
	{
		List<DataProvisioningParam> dataMappingParameters = new ArrayList<>();
		for (DataProvisioningParamDef paramDef: definition)
		{
			DataProvisioningParam param = computeParameter(target, paramDef);
			dataMappingParameters.add(param);
		}
		return dataMappingParameters;
	}
	
	/**
	 * Keeps parameters and definition, so the next call can still be skipped when parameters are
	 * unchanged.
	 */
	public void reset()
	{
		mUpToDate = false;
	}

	private static class NodeChangeImpl implements DataProvisioningResultHandler.DataNodeChangeStrategy
	{
		@Override
		public void setValue(DataNode node, Object value)
		{
			node.setValue(value);
		}

		@Override
		public DataNode createNode(DataNode parent, AbstractDataNodeDef def)
		{
			return DataNode.createAbsent(parent, def);
		}
	}

	/**
	 * Inner class so getDataProvisioning can return the enclosing instance.
	 */
	private class ResultHandlerImpl implements DataProvisioningResultHandler
	{
		private final DataNode mTarget;
		private DataNodeChangeStrategy mNodeChangeStrategy;
		private final ProvisioningParameterUpdater mParameterUpdater;

		ResultHandlerImpl(DataNode target, ProvisioningParameterUpdater parameterUpdater)
		{
			super();
			mTarget = target;
			mNodeChangeStrategy = new NodeChangeImpl();
			mParameterUpdater = parameterUpdater;
		}

		@Override
		public void handleResult(DataProvisioningResultNode data)
		{
			// Update data provisioning parameters
			mParameterUpdater.updateParameters();
			addResultNode(mTarget, data);
		}

		@Override
		public ProvisioningParameterUpdater getParameterUpdater()
		{
			return mParameterUpdater;
		}
		
		@Override
		public void setDataNodeChangeStrategy(DataNodeChangeStrategy value)
		{
			mNodeChangeStrategy = value;
		}

		private void addResultNode(DataNode current, DataProvisioningResultNode data)
		{
			String resultValue = data.getValue();
			// Parse value
			AbstractValueFormat.ParseResult inputResult = current.getDefinition().getInputFormat().parse(resultValue);
			// A value the input format cannot parse is stored as the raw string.
			Object inputValue = inputResult.isError() ? resultValue : inputResult.getValue();
			mNodeChangeStrategy.setValue(current, inputValue);
			
			// Maps each child name to the last position used, so the n-th result child of a name
			// fills the n-th existing child of that name. Example: result children a, a against
			// one existing a reuse index 0 and create index 1.
			HashMap<String, Integer> usedKids = new HashMap<>();
			
			for (DataProvisioningResultNode childData: data.getChildren())
			{
				// Obtain or create a child
				List<DataNode> list = current.getChildrenByName(childData.getName());
				Integer index = usedKids.get(childData.getName());
				final int idx;
				if ( index == null )
					idx = 0;
				else
					idx = index + 1;
				usedKids.put(childData.getName(), idx);
				DataNode next = null;

				// Create node if necessary
				if ( idx >= list.size() )
				{
					// Unknown names are logged and skipped, but the position still counts in
					// usedKids.
					AbstractDataNodeDef def = current.getDataNodeChildDef(childData.getName());
					if ( def != null )
						next = mNodeChangeStrategy.createNode(current, def);
					else
						StaticLoggerFactory.getLogger(DataProvisioning.class).warn("Data source node \"" + childData.getName() + "\" could not be found in data model \"" + current.getName() + "\"");
				}
				else
					next = list.get(idx);
				
				if ( next != null )
					addResultNode(next, childData);
			}

			/*
			 * Remove obsolete nodes. 
			 */
			for (Map.Entry<String, Integer> e: usedKids.entrySet())
			{
				// Surplus children of each name seen in the result are removed from the highest
				// index down; names absent from the result keep their nodes. Example: three
				// existing a and two result a remove the third.
				List<DataNode> list = current.getChildrenByName(e.getKey());
				for (int i = list.size() - 1; i >= e.getValue() + 1; i--)
					current.remove(list.get(i));
			}
		}

		@Override
		public void handleFailure(DataProvisioningException exception)
		{
			// Failures are recorded only if a DataValidator is registered when this runs.
			DataValidator validationHandler = ContextRegistry.getInstance().get(DataValidator.class);
			if ( validationHandler != null )
				validationHandler.addDataProvisioningError(mTarget, exception);
		}

		@Override
		public DataProvisioning getDataProvisioning()
		{
			return DataProvisioning.this;
		}
	}
}
