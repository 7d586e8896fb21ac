/*
 * Runs a data provisioning for a data node and writes the result tree into that node.
 * executeIfNeeded evaluates parameter expressions from a DataProvisioningDef. It skips the run
 * when the instance is up to date, when validation fails, or when every computed parameter is
 * already known; otherwise it hands the parameters to a DataProvisioningExecutor from the service
 * registry. The executor reports back through ResultHandlerImpl, which first installs the new
 * parameters via ParameterUpdaterImpl and then copies values and children into the target.
 * mUpToDate is set by each call that gets past the null check and is cleared only by reset.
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
     * Null means no known parameters. The list is cleared on validation errors and before each
     * execution, and it is replaced when a result arrives.
     */
    private List<DataProvisioningParam> mParameters;
    private boolean mUpToDate;
    /**
     * The last definition passed to executeIfNeeded, compared by isSameDefinition.
     */
    private DataProvisioningDef mDefinition;

    public DataProvisioning(Iterable<DataProvisioningParam> parameters)
    {
        if (parameters != null)
        {
            addParameters(parameters);
        }
    }

    /**
     * Appends entries in order and keeps duplicates. The list is created lazily, so an instance
     * built with null keeps mParameters null until this method runs.
     */
    public void addParameters(Iterable<DataProvisioningParam> parameters)
    {
        if (mParameters == null)
        {
            mParameters = new ArrayList<DataProvisioningParam>();
        }

        parameters.forEach(mParameters::add);
    }

    /**
     * Returns the internal list itself, or null when no parameters were added or they were
     * cleared.
     */
    public Iterable<DataProvisioningParam> getParameters()
    {
        return mParameters;
    }

    private DataProvisioningParam computeParameter(DataNode dataNode, DataProvisioningParamDef paramDef)
    {
        ExpressionContext expressionContext = dataNode.getExpressionContext();
        // The flag is set on the target's expression context before every evaluation and is not
        // restored afterwards.
        expressionContext.setSkipFreezing(false);
        String value = ExpressionUtil.executeStringExpresion(paramDef.getExpression(), expressionContext);
        DataProvisioningParam param = new DataProvisioningParam(paramDef.getName(), value);
        return param;
    }

    public boolean isSameDefinition(DataProvisioning other)
    {
        // Objects.equals makes two instances that never ran, both holding null, count as the same.
        return Objects.equals(mDefinition, other.mDefinition);
    }

    /**
     * Führt die Provisionierung aus, falls sie noch nicht geschehen ist und neue oder geänderte
     * Parameter aufgetreten sind.<br>
     * <ul>
     * <li>If the provisioning is already up to date nothing happens
     * <li>If computing the parameters produces validation errors, no execution and the pending execution is removed
     * <li>If all computed parameters are already known, no execution
     * <li>Otherwise the provisioning is executed
     * </ul>
     * 
     * @param target Ziel des Ergebnisknotens
     * @return true wenn die Provisionierung ausgeführt wurde
     */
    public boolean executeIfNeeded(DataProvisioningDef definition, DataNode target)
        throws DataProvisioningException, DataProvisioningPendingException
    {
        if (definition == null)
        {
            // A null definition returns without setting mUpToDate, so a later call with a
            // definition still runs.
            return false;
        }

        if (mUpToDate)
        {
            return false;
        }

        // The flag is set before any work, so a run that ends in validation errors or finds only
        // known parameters also counts as up to date until reset.
        mUpToDate = true;

        mDefinition = definition;

        // Validator used so no validation errors are written to parent data node
        DataValidator validator = new DataValidator(Language.DEFAULT);
        // Errors from parameter expressions collect in this validator. The pop in finally keeps
        // the registry balanced even if an expression throws.
        ContextRegistry.getInstance().push(DataValidator.class, validator);
        List<DataProvisioningParam> parameters;
        try
        {
            // Parameter berechnen
            parameters = computeParameters(definition.getParameters(), target);
        }
        finally
        {
            ContextRegistry.getInstance().pop(DataValidator.class);
        }

        // if validation errors ignore execution and remove pending
        if (validator.hasErrors())
        {
            // This executor is created only to drop a pending run of this provisioning. Clearing
            // mParameters means the next run after reset has nothing to compare against and
            // executes.
            DataProvisioningExecutorFactory factory = ServiceRegistry.getInstance().getService(
                    DataProvisioningExecutorFactory.class);
            DataProvisioningExecutor executor = factory.newDataProvisioningExecutor();
            executor.removePending(this);
            mParameters = null;
            return false;
        }

        // Wenn Liste vorhanden und nur bekannte Einträge, nichts weiter tun
        if (mParameters != null)
        {
            // One computed parameter missing from the known list, judged by equals, forces a run.
            // Known [a=1, b=2] with computed [a=1] skips the run, while computed [a=1, b=3] runs.
            // Order and extra known entries do not matter.
            boolean needExecution = false;
            for (DataProvisioningParam param : parameters)
            {
                if (!mParameters.contains(param))
                {
                    needExecution = true;
                    break;
                }
            }

            if (!needExecution)
            {
                return false;
            }
        }

        // The list stays null while the executor runs. The new list is stored only when
        // handleResult calls updateParameters.
        mParameters = null;

        ParameterUpdaterImpl parameterUpdater = new ParameterUpdaterImpl(this, mParameters, parameters);

        // Parameter für die Datenmappings auswerten
        List<DataProvisioningParam> dataMappingParameters = computeParameters(definition.getDataMappingParameters(),
                target);

        // Executor erzeugen und Provisionierung ausführen
        DataProvisioningExecutorFactory factory = ServiceRegistry.getInstance().getService(
                DataProvisioningExecutorFactory.class);
        DataProvisioningExecutor executor = factory.newDataProvisioningExecutor();
        ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        DataProvisioningResultHandler resultHandler = new ResultHandlerImpl(target, parameterUpdater);
        // Returning true means an execution was started, not that a result was applied. The target
        // changes only when the executor calls handleResult, and failures arrive through
        // handleFailure.
        executor.execute(this, resourceLoader, definition.getName(), parameters, definition.getDataMapping(),
                dataMappingParameters, resultHandler, false);

        return true;
    }

    /**
     * Lets the executor decide when the known parameters change. updateParameters installs the
     * freshly computed list, and restoreParameters reinstates the list captured at construction;
     * both write the outer instance's field directly.
     */
    private static class ParameterUpdaterImpl implements DataProvisioningResultHandler.ProvisioningParameterUpdater
    {
        private final DataProvisioning mProvisioning;
        private final List<DataProvisioningParam> mBeforeParameters;
        private final List<DataProvisioningParam> mAfterParameters;

        ParameterUpdaterImpl(DataProvisioning provisioning, List<DataProvisioningParam> beforeParameters,
                List<DataProvisioningParam> afterParameters)
        {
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

    /**
     * Evaluates each definition in order into a new list, one parameter per definition. Duplicate
     * names are kept, and an empty definition gives an empty list.
     */
    protected List<DataProvisioningParam> computeParameters(Iterable<DataProvisioningParamDef> definition, DataNode target)
    {
        List<DataProvisioningParam> dataMappingParameters = new ArrayList<DataProvisioningParam>();
        for (DataProvisioningParamDef paramDef : definition)
        {
            DataProvisioningParam param = computeParameter(target, paramDef);
            dataMappingParameters.add(param);
        }
        return dataMappingParameters;
    }

    /**
     * Clears only the flag. Known parameters and the definition stay, so the next executeIfNeeded
     * still skips the run if every recomputed parameter is known.
     */
    public void reset()
    {
        mUpToDate = false;
    }

    /**
     * The default strategy, which writes straight into the data model. A handler can swap it out
     * through setDataNodeChangeStrategy.
     */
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

    private class ResultHandlerImpl implements DataProvisioningResultHandler
    {
        private final DataNode mTarget;
        private DataNodeChangeStrategy mNodeChangeStrategy;
        private final ProvisioningParameterUpdater mParameterUpdater;

        ResultHandlerImpl(DataNode target, ProvisioningParameterUpdater parameterUpdater)
        {
            mTarget = target;
            mNodeChangeStrategy = new NodeChangeImpl();
            mParameterUpdater = parameterUpdater;
        }

        @Override
        public void handleResult(DataProvisioningResultNode data)
        {
            // Parameters are installed before the tree is written, so they count as known even if
            // writing the nodes throws.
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
            // Knoten-Formatierung übernehmen - Umwandlung in Object anpassen
            String resultValue = data.getValue();
            // The raw string goes through the node's input format. If parsing reports an error,
            // the string itself is stored unchanged.
            AbstractValueFormat.ParseResult inputResult = current.getDefinition().getInputFormat().parse(resultValue);
            Object inputValue = inputResult.isError() ? resultValue : inputResult.getValue();
            mNodeChangeStrategy.setValue(current, inputValue);

            // Anzahl der verwendeten Kindknoten je Name
            HashMap<String, Integer> usedKids = new HashMap<String, Integer>();

            // Kindknoten nach Namen zuordnen
            for (DataProvisioningResultNode childData : data.getChildren())
            {
                // Children are matched by name and position: the n-th result child named "item"
                // fills the n-th existing "item" node. usedKids holds the last index used per
                // name, so three "item" results map to indexes 0, 1 and 2.
                List<DataNode> list = current.getChildrenByName(childData.getName());
                Integer index = usedKids.get(childData.getName());
                int idx;
                if (index == null)
                {
                    idx = 0;
                }
                else
                {
                    idx = index.intValue() + 1;
                }
                usedKids.put(childData.getName(), idx);
                DataNode next = null;
                // When results outnumber the existing children, a node is created from the child
                // definition. A name unknown to the data model is only logged, and its subtree is
                // skipped.
                if (idx >= list.size())
                {
                    AbstractDataNodeDef def = current.getDataNodeChildDef(childData.getName());
                    if (def != null)
                    {
                        next = mNodeChangeStrategy.createNode(current, def);
                    }
                    else
                    {
                        StaticLoggerFactory.getLogger(DataProvisioning.class).warn(
                                "Data source node \"" + childData.getName() + "\" could not be found in data model \""
                                        + current.getName() + "\"");
                    }
                }
                else
                {
                    next = list.get(idx);
                }

                // Kindknoten rekursiv befüllen
                if (next != null)
                {
                    addResultNode(next, childData);
                }
            }

            // überzählige Kindknoten löschen
            for (Map.Entry<String, Integer> e : usedKids.entrySet())
            {
                List<DataNode> list = current.getChildrenByName(e.getKey());
                // Deleting from the end down to the last used index plus one trims surplus
                // children. With 5 "item" nodes and 3 results, indexes 4 and 3 are removed. Names
                // that got no result are not in usedKids and keep all their children.
                for (int i = list.size() - 1; i >= e.getValue().intValue() + 1; i--)
                {
                    current.remove(list.get(i));
                }
            }
        }

        @Override
        public void handleFailure(DataProvisioningException exception)
        {
            // Failures are recorded only when a DataValidator is registered at call time;
            // otherwise the exception is dropped.
            DataValidator validationHandler = ContextRegistry.getInstance().get(DataValidator.class);
            if (validationHandler != null)
            {
                validationHandler.addDataProvisioningError(mTarget, exception);
            }
        }

        @Override
        public DataProvisioning getDataProvisioning()
        {
            return DataProvisioning.this;
        }
    }
}
