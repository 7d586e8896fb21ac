/*
 * Holds one node of a data tree: a value plus a definition, with children managed by
 * DataNodeParent. Values of computed definitions are not stored up front; they are produced lazily
 * on first read by running the definition's script in an ExpressionContext whose scope holds the
 * root, the current node, its siblings and the document. Each read may also trigger data
 * provisioning, found by walking up the parent chain. Nodes without instances exist as "absent"
 * placeholders registered on their parent, and they join the parent once they receive a value or a
 * child. resetComputed clears computed values again when recorded dependencies interfere with a
 * change.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.script.DocumentScriptable;
import de.dorrevia.mtext.tonic.data.script.IllegalCallDataException;
import de.dorrevia.mtext.tonic.data.script.IllegalCallException;
import de.dorrevia.mtext.tonic.data.script.MutableDataNode;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.Untyped;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeDependenciesCollector;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

public class DataNode extends DataNodeParent
{
	/**
	 * A provisioning owned by another node that this node must also run; registered through
	 * addDataProvisioningSource and tried before the node's own provisioning. Returning true stops
	 * the upward provisioning walk.
	 */
	interface DataProvisioningSource
	{
		boolean executeDataProvisioningIfNeeded();
	}

	/**
	 * Creates a DataNode and attaches it to its parent during initialization unless setAbsent was
	 * called. Setting a name or a value creates a default definition when none is known, with the
	 * data type taken from the value's class.
	 */
	public static class Builder extends AbstractBuilder<Builder, DataNode>
	{
		/**
		 * When set, initialize neither adds the node to the parent nor leaves mComputedBy empty;
		 * the node stays outside the parent's child list.
		 */
		private boolean mAbsent;

		public Builder(DataNodeParent parent)
		{
			super(parent);
		}

		protected DataNode createInstance()
		{
			// Both arguments are null; setDefinition ignores null, so the builder's setters supply
			// the definition later.
			return new DataNode(null, null);
		}

		public Builder setAbsent()
		{
			mAbsent = true;

			return this;
		}

		public Builder setDefinition(AbstractDataNodeDef definition)
		{
			// The base setter already passes the definition to the instance; the extra check makes
			// sure a DataNodeDef that declares provisioning gets a provisioning state object.
			super.setDefinition(definition);

			if (definition instanceof DataNodeDef
					&& getBuiltInstance().mProvisioning == null
					&& ((DataNodeDef) definition).getProvisioning() != null)
			{
				getBuiltInstance().mProvisioning = new DataProvisioning(null);
			}

			return getThisBuilder();
		}

		@Override
		public Builder setName(String name)
		{
			super.setName(name);

			// The name may have resolved a definition through the parent; only a missing or
			// default definition is replaced.
			createDefaultDefiniton();

			return this;
		}

		@Override
		public Builder setValue(Object value)
		{
			super.setValue(value);

			// Runs again here so that a default definition's data type follows the new value;
			// nothing happens while no name is set.
			createDefaultDefiniton();

			return this;
		}

		@Override
		protected void initialize(DataNode builtInstance)
		{
			super.initialize(builtInstance);

			// Only a DataNode parent carries computed and published-data state that the child
			// inherits; a container parent skips both steps.
			if (mParent instanceof DataNode)
			{
				DataNode parent = (DataNode) mParent;

				boolean parentComputed = parent.getDefinition().isComputed();
				if (parentComputed)
				{
					// A child of a computed parent that reads published data is also flagged, so a
					// published-data reset reaches it.
					if (parent.isAccessingPublishedData())
						setAccessingPublishedData(true);
				}

				if (mAbsent)
				{
					// The computing node is the parent itself when it is computed, otherwise
					// whatever node computed the parent; shouldReset uses it to skip such nodes
					// until they have been computed.
					DataNode computedBy = parentComputed ? parent : parent.mComputedBy;
					setComputedBy(computedBy);
				}
			}

			// Absent nodes are only registered through putAbsent by their creators, never added as
			// children here.
			if (!mAbsent)
				addToParent(builtInstance);
		}

		/**
		 * Replaces the definition only when a name is known and there is either no definition or
		 * just a default one. For example, name "Total" with value 3 yields a default NUMBER
		 * definition named "Total".
		 */
		private void createDefaultDefiniton()
		{
			if (mName != null)
			{
				if (mDefinition == null
						|| (mDefinition instanceof DataNodeDef && ((DataNodeDef) mDefinition)
								.isDefault()))
				{
					mDefinition =
							DataNodeDef.builder().setDefault().setDataType(getValueType())
									.setName(mName).build();
					getBuiltInstance().setDefinition(mDefinition);
				}
			}
		}

		/**
		 * Maps the value's class to a type: String to TEXT, Number to NUMBER, Date or
		 * CurrentDateTimeValue to DATETIME, Boolean to BOOLEAN. Any other class, and null, fall
		 * back to TEXT.
		 */
		private DataType getValueType()
		{
			Object value = getBuiltInstance().mValue;

			if (value instanceof String)
				return DataType.TEXT;
			else if (value instanceof Number)
				return DataType.NUMBER;
			else if (value instanceof Date || value instanceof DataNodeValueSerializer.CurrentDateTimeValue)
				return DataType.DATETIME;
			else if (value instanceof Boolean)
				return DataType.BOOLEAN;

			return DataType.TEXT;
		}

		protected Builder getThisBuilder()
		{
			return this;
		}

		/**
		 * A null argument leaves the field unchanged, so callers can pass "not specified" through
		 * the boxed type; the same holds for the two setters below.
		 */
		public void setAlreadyComputed(Boolean value)
		{
			if (value != null)
				getBuiltInstance().mAlreadyComputed = value;
		}

		public void setAccessingPublishedData(Boolean value)
		{
			if (value != null)
				getBuiltInstance().mAccessingPublishedData = value;
		}

		/**
		 * Usually set by initialize for absent nodes; shouldReset reads it.
		 */
		public Builder setComputedBy(DataNode computedBy)
		{
			getBuiltInstance().mComputedBy = computedBy;

			return getThisBuilder();
		}

		public void setAddedBySelf(Boolean value)
		{
			if (value != null)
				getBuiltInstance().mAddedBySelf = value;
		}
	}

	/**
	 * Shared builder state for DataNode and its subclasses. The parent is written to the instance
	 * at construction, so lookups such as getDataContainer already work while the builder is still
	 * being configured.
	 */
	public abstract static class AbstractBuilder<B extends AbstractBuilder, T extends DataNode>
			extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T>
	{
		protected AbstractDataNodeDef mDefinition;
		protected DataNodeParent mParent;
		protected String mName;
		private DataNode mNodeToReplace;

		public AbstractBuilder(DataNodeParent parent)
		{
			mParent = parent;
			getBuiltInstance().mParent = mParent;
		}

		/**
		 * Make sure that value is a valid type that matches the defined data type
		 * 
		 * @param value
		 * @return
		 */
		public B setValue(Object value)
		{
			// Stored as given, without conversion or validation.
			getBuiltInstance().mValue = value;

			return getThisBuilder();
		}

		public B setRawValue(Object value)
		{
			setValue(value);

			return getThisBuilder();
		}

		public B setValueFromString(String value)
		{
			return setValueFromString(value, null);
		}

		public B setValueFromString(String value, ExpressionContext expressionContext)
		{
			// Parsing uses the builder's current definition, so setDefinition or setName must come
			// first. With a null context the input format's plain parser is used even when the
			// format has a script.
			Object inputValue = DataNode.fromInputString(value, getDefinition(), () -> expressionContext);

			setValue(inputValue);

			return getThisBuilder();
		}

		public B setValueDescription(Localizable value)
		{
			getBuiltInstance().mValueDescription = value;

			return getThisBuilder();
		}

		public B setDefinition(AbstractDataNodeDef definition)
		{
			mDefinition = definition;
			getBuiltInstance().setDefinition(mDefinition);

			return getThisBuilder();
		}

		public B setScriptRunning(boolean scriptRunning)
		{
			getBuiltInstance().mScriptRunning = scriptRunning;

			return getThisBuilder();
		}

		public B setName(String name)
		{
			// findDefinition only asks the parent when no definition is set yet; if none is found,
			// the null definition is ignored by the instance.
			mName = name;

			findDefinition();
			getBuiltInstance().setDefinition(mDefinition);

			return (B) this;
		}

		private void findDefinition()
		{
			if (mParent != null && mDefinition == null)
				mDefinition = mParent.getDataNodeChildDef(mName);
		}

		/**
		 * A case-insensitive lookup that does not change the builder's state; null without a
		 * parent.
		 */
		public AbstractDataNodeDef findDefinitionIgnoreCase(String name)
		{
			if (mParent != null)
				return mParent.getDataNodeChildDef(name, true);

			return null;
		}

		public B setProvisioning(DataProvisioning value)
		{
			getBuiltInstance().setProvisioning(value);

			return getThisBuilder();
		}

		protected abstract B getThisBuilder();

		public AbstractDataNodeDef getDefinition()
		{
			return mDefinition;
		}

		public Object getValue()
		{
			return getBuiltInstance().getValue();
		}

		public B setValueChangedState(DataNodeValueChanged valueChanged)
		{
			// Null keeps the instance's NOT_CHANGED default.
			if (valueChanged != null)
				getBuiltInstance().mValueChanged = valueChanged;

			return getThisBuilder();
		}

		public B setValueFromParam(boolean valueFromParam)
		{
			getBuiltInstance().mValueFromParam = valueFromParam;

			return getThisBuilder();
		}

		public B setNodeToReplace(DataNode nodeToReplace)
		{
			mNodeToReplace = nodeToReplace;

			return getThisBuilder();
		}

		/**
		 * When replacing, the old node's instance index (its position among the parent's children
		 * of the same definition) is read before removal and passed to add, so the new node takes
		 * that slot; for example, replacing the third instance puts the new node at index 2.
		 */
		protected void addToParent(DataNode builtInstance)
		{
			if (mParent != null)
			{
				if (mNodeToReplace != null)
				{
					int index = mNodeToReplace.getInstanceIndex();

					mParent.remove(mNodeToReplace);
					mParent.add(index, builtInstance);
				}
				else
					mParent.add(builtInstance);
			}
		}

		@Override
		protected void initialize(T builtInstance)
		{
			super.initialize(builtInstance);
		}
	}

	/**
	 * Taken from ScriptIdPostfix.SCRIPT.
	 */
	public static final String DATA_NODE_ID_POSTFIX = ScriptIdPostfix.SCRIPT.toString();

	public static final char DATA_NODE_PATH_SEPARATOR = '.';
	public static final String DATA_NODE_PATH_SEPARATOR_STRING = ".";
	/**
	 * The dot is escaped because String.split takes a regular expression, in which an unescaped
	 * dot matches any character.
	 */
	private static final String DATA_NODE_PATH_SEPARATOR_REGEX = "\\" + DATA_NODE_PATH_SEPARATOR;

	private AbstractDataNodeDef mDefinition;
	protected Object mValue;
	protected Localizable mValueDescription;
	protected DataNodeParent mParent;
	/**
	 * Script view of this node, created lazily by getScriptable; its dynamic properties are reset
	 * whenever children or absent placeholders change.
	 */
	protected de.dorrevia.mtext.tonic.data.script.DataNode mScriptable;
	/**
	 * Guards against re-entrant script runs on this node and suppresses provisioning while set.
	 */
	protected boolean mScriptRunning;
	/**
	 * Set when a script fails; it stops further computation attempts until doResetComputed or
	 * resetScriptError clears it.
	 */
	private boolean mScriptError;
	/**
	 * MANUALLY after setValue; such a node is neither recomputed nor reset.
	 */
	protected DataNodeValueChanged mValueChanged = DataNodeValueChanged.NOT_CHANGED;
	/**
	 * A node whose value came from a parameter is never cleared by doResetComputed.
	 */
	protected boolean mValueFromParam;
	private DataProvisioning mProvisioning;
	private ArrayList<DataProvisioningSource> mReferencedProvisioning;
	private DocumentScriptable mDocumentScriptable;
	/**
	 * True once a script ran without a pending resource load, so a null result is not recomputed
	 * on every read.
	 */
	private boolean mAlreadyComputed;
	private boolean mValueFormatted;
	/**
	 * Cache meaning no node from here up to the root had provisioning at the last check; cleared
	 * for the whole subtree whenever provisioning changes.
	 */
	private boolean mNoProvisioning;
	/**
	 * Set by the published-data listener during a script run; a published-data reset iteration
	 * only resets nodes with this flag.
	 */
	private boolean mAccessingPublishedData;
	private DataNode mComputedBy;
	/**
	 * Read by isComputedMultipleWithSiblings and doResetComputed to treat instances this node's
	 * script created itself.
	 */
	private boolean mAddedBySelf;

	public boolean isValueFormatted()
	{
		return mValueFormatted;
	}

	/**
	 * Children are added after the definition is set; each add also makes this node present and
	 * refreshes its scriptable.
	 */
	DataNode(AbstractDataNodeDef definition, Object value, DataNode... children)
	{
		mValue = value;
		mValueChanged = DataNodeValueChanged.NOT_CHANGED;

		setDefinition(definition);

		for (DataNode child : children)
			add(child);
	}

	public AbstractDataNodeDef getDefinition()
	{
		return mDefinition;
	}

	/**
	 * Null is ignored. A definition without provisioning drops the provisioning state; one with
	 * provisioning keeps the existing state object or creates a fresh one, so existing
	 * provisioning progress survives a definition swap.
	 */
	public void setDefinition(AbstractDataNodeDef definition)
	{
		if (definition != null)
		{
			mDefinition = definition;

			DataProvisioningDef provisioning = definition.getProvisioning();
			if (provisioning == null)
				setProvisioning(null);
			else if (mProvisioning == null)
				setProvisioning(new DataProvisioning(null));
		}
	}

	@Attribute
	public String getName()
	{
		// Requires a definition; the name lives only there.
		return mDefinition.getName();
	}

	void setProvisioning(DataProvisioning provisioning)
	{
		// Changing provisioning invalidates the cached "no provisioning" results of this node and
		// of every descendant, because those results were found by walking up through this node.
		mProvisioning = provisioning;
		resetNoProvisioning();
	}

	private void resetNoProvisioning()
	{
		mNoProvisioning = false;

		if (mChildren != EMPTY_CHILDREN)
			for (DataNode child : mChildren)
				child.resetNoProvisioning();
	}

	private boolean needCompute(boolean defCanHaveChildren)
	{
		// Instances of a computed multiple definition that this node's own script added are not
		// recomputed once instances exist in the parent.
		if (isComputedMultipleWithSiblings())
			return false;

		boolean notValueChanged = isNotValueChanged();
		// With defCanHaveChildren true the child condition is always met; with false, only a
		// definition without children qualifies.
		boolean defNoChildren = defCanHaveChildren || !mDefinition.hasChildren();

		// If mScriptError is set, we do not try to recompute later on
		if (mValue == null
				&& !mAlreadyComputed
				&& mDefinition.isComputed()
				&& defNoChildren
				&& notValueChanged
				&& !mScriptError)
		{
			return true;
		}

		return false;
	}

	private boolean needComputeValue()
	{
		// Value computation applies only to definitions without children.
		return needCompute(false);
	}

	private boolean needComputeInstances()
	{
		// Instance computation ignores whether the definition has children.
		return needCompute(true);
	}

	public final Object getValue()
	{
		return getValue(true);
	}

	public Object getValue(boolean validate)
	{
		// Order matters: the script computes the value first, provisioning may then fill or change
		// it, and validation finally checks the resulting value.
		checkComputed(validate);

		checkExecuteDataProvisioning();

		if (validate)
			validateValue();

		return mValue;
	}

	public Localizable getValueDescription()
	{
		return mValueDescription;
	}

	/**
	 * True for a computed multiple node that added itself and whose parent already lists instances
	 * of its definition; nodes not added by themselves always get false.
	 */
	private boolean isComputedMultipleWithSiblings()
	{
		if (mDefinition.isComputed() && mDefinition.isMultiple())
		{
			if (!isAddedBySelf())
				return false;

			List<DataNode> children = mParent.getChildrenByDef(mDefinition);
			return !children.isEmpty();
		}

		return false;
	}

	/**
	 * Used by doResetComputed: if any other instance of a computed multiple definition was changed
	 * manually, none of the instances is reset.
	 */
	private boolean existsSiblingValueChanged()
	{
		if (mDefinition.isComputed() && mDefinition.isMultiple())
		{
			List<DataNode> children = mParent.getChildrenByDef(mDefinition);

			for (DataNode child : children)
			{
				if (child == this)
					continue;

				if (child.isValueChanged())
					return true;
			}

			return false;
		}

		return false;
	}

	private void checkComputed(boolean validate)
	{
		DataValidator dataValidator = DataValidator.get();

		// While computing, validation errors are ignored when the caller does not validate or when
		// the validator is already ignoring; the same test runs again in the finally block, so
		// start and stop always pair up.
		if (needComputeValue())
		{
			// If we are not validating (i.e. not reading the value) we have to ignore validation
			// errors
			if (startOrStopIgnoringError(validate, dataValidator))
				dataValidator.startIgnoringErrors(this);

			try
			{
				ExecuteScriptResult result = executeScript(false);

				// With a pending resource load the result is discarded and mAlreadyComputed stays
				// false, so the next read retries the script.
				if (!result.isHadPendingResourceLoad())
					mValue = result.getValue();

				// A computed node joins its parent unless it or an ancestor is an absent
				// placeholder of a multiple definition, which must not turn into a real instance.
				if (!isAbsentMultiple())
					makeNotAbsent();
			}
			finally
			{
				if (startOrStopIgnoringError(validate, dataValidator))
					dataValidator.stopIgnoringErrors(this);
			}
		}
		else
		{
			if (dataValidator != null)
			{
				dataValidator.enableValidationErrorsFor(this);

				// If we get a value we always reactivate validation of the node to correctly update the
				// error state
				if (validate)
					dataValidator.unignoreValidationErrorsFor(this);
			}

			checkPublishedDataAccessed();
		}
	}

	/**
	 * True only when a validator exists and either the caller does not validate or the validator
	 * is already ignoring errors; without a validator it is always false.
	 */
	private boolean startOrStopIgnoringError(boolean validate, DataValidator dataValidator)
	{
		if (dataValidator != null)
			if (!validate || dataValidator.isIgnoringErrors())
				return true;

		return false;
	}

	private boolean isAbsentMultiple()
	{
		// The walk starts at this node and includes every ancestor.
		DataNode node = this;
		while (node != null)
		{
			if (node.isAbsent() && node.getDefinition().isMultiple())
				return true;

			node = node.getParentNode();
		}

		return false;
	}

	private void makeNotAbsent()
	{
		// An absent placeholder becomes a real child. On a DataNode parent, add calls
		// makeNotAbsent again, so absent ancestors become present as well.
		if (isAbsent())
			mParent.add(this);
	}

	public void makeAbsent()
	{
		if (!isAbsent())
		{
			// Removal comes before registration, so the node ends up only as the parent's
			// placeholder for its definition.
			mParent.remove(this);
			mParent.putAbsent(mDefinition, this);
		}
	}

	public void checkPublishedDataAccessed()
	{
		if (mAccessingPublishedData)
			PublishedDataScopeScriptable.notifyPublishedDataAccessed();
	}

	@Attribute(name = "value")
	public Object getRawValue()
	{
		return mValue;
	}

	private void checkExecuteDataProvisioning()
	{
		// Do not provision data while a script of this node is running
		if (mScriptRunning)
			return;

		boolean hadProvisioning = false;

		DataNode current = this;

		// Walks from this node upward and stops at a node with a cached "no provisioning" flag, or
		// as soon as one provisioning reports true. For example, if only the grandparent has
		// provisioning and it returns false, all three nodes are visited and nothing is cached,
		// because provisioning was found.
		while (current != null)
		{
			if (current.mNoProvisioning)
				break;

			Boolean result = current.executeDataProvisioningIfNeeded();

			hadProvisioning |= result != null;

			if (result != null && result)
				break;

			current = current.getParentNode();
		}

		// Only when no node on the walk had provisioning is the negative result cached, so later
		// reads skip the walk until resetNoProvisioning clears it.
		if (!hadProvisioning)
			mNoProvisioning = true;
	}

	/**
	 * Returns null when the node has no provisioning of any kind, true as soon as a referenced
	 * source ran, and otherwise the result of its own provisioning. A DataProvisioningException
	 * goes to the global handler and counts as false.
	 */
	private Boolean executeDataProvisioningIfNeeded()
	{
		if (mReferencedProvisioning == null && mProvisioning == null)
			return null;

		if (mReferencedProvisioning != null)
			for (DataProvisioningSource ref : mReferencedProvisioning)
				if (ref.executeDataProvisioningIfNeeded())
					return true;

		if (mProvisioning == null)
			return false;

		DataProvisioningDef def = mDefinition.getProvisioning();

		try
		{
			return mProvisioning.executeIfNeeded(def, this);
		}
		catch (DataProvisioningException e)
		{
			DataException.globalHandler(e);
			return false;
		}
	}

	public void setValue(Object value)
	{
		mValue = value;
		// MANUALLY keeps the value from being overwritten by computation (needCompute) and from
		// being cleared by doResetComputed.
		mValueChanged = DataNodeValueChanged.MANUALLY;

		// A null value leaves an absent node absent.
		if (mValue != null)
			makeNotAbsent();

		validatedValueChanged();
	}

	public void setValueFromString(String value)
	{
		Object inputValue = fromInputString(value);

		setValue(inputValue);
	}

	public Object fromInputString(String value)
	{
		// The supplier defers building the expression context, so it is only created when the
		// input format has a script.
		return fromInputString(value, getDefinition(), () ->
		{
			DataContainer dataContainer = getDataContainer();

			return dataContainer.getExpressionContext(null);
		});
	}

	private static Object fromInputString(String value, AbstractDataNodeDef definition,
			Supplier<ExpressionContext> expressionContextSupplier)
	{
		Object inputValue = null;

		AbstractValueFormat inputFormat = definition.getInputFormat();

		ExpressionContext expressionContext;
		// A script input format sees the raw text as $inputvalue, and its result is converted to
		// the definition's value class. If the supplier yields null, the plain parser is used
		// instead.
		if (!Utils.isEmpty(inputFormat.getScript())
				&& (expressionContext = expressionContextSupplier.get()) != null)
		{
			expressionContext.addScriptable("$inputvalue", new Untyped(value, true));

			inputValue = ExpressionUtil.execute(
					new Expression(inputFormat.getScript(), definition.getValueClass()),
					expressionContext, null);
		}
		else
		{
			AbstractValueFormat.ParseResult inputResult = inputFormat.parse(value);

			// A parse error keeps the raw string as the value, and so does an
			// IllegalStateException thrown while reading the parse result.
			try
			{
				if (inputResult.isError())
					inputValue = value;
				else
					inputValue = inputResult.getValue();
			}
			catch (IllegalStateException e)
			{
				inputValue = value;
			}
		}

		return inputValue;
	}

	@Override
	public void add(int index, DataNode child)
	{
		super.add(index, child);

		// A child being added makes this node and its absent ancestors present, and the scriptable
		// drops its cached properties so scripts see the new child.
		makeNotAbsent();
		resetScriptable();
	}

	@Override
	protected void putAbsent(AbstractDataNodeDef definition, DataNode absentChild)
	{
		super.putAbsent(definition, absentChild);

		resetScriptable();
	}

	private void resetScriptable()
	{
		if (mScriptable != null)
			mScriptable.resetDynamicProperties();
	}

	/**
	 * Runs the script of a computed multiple definition. The value is kept only for definitions
	 * without children. Returns true whenever a run was due, even if the run was skipped or
	 * failed, so createAbsent then looks in the parent for the instances the script may have
	 * added.
	 */
	private boolean computeInstances()
	{
		if (mDefinition.isMultiple() && needComputeInstances())
		{
			ExecuteScriptResult result = executeScript(false);

			if (!result.isHadPendingResourceLoad())
				if (!mDefinition.hasChildren())
					mValue = result.getValue();

			return true;
		}

		return false;
	}

	private static class ExecuteScriptResult
	{
		/**
		 * Returned for every skipped or failed run: null value and no pending load.
		 */
		public static final ExecuteScriptResult NULL = new ExecuteScriptResult(null, false);

		private final Object mValue;
		private final boolean mHadPendingResourceLoad;

		public ExecuteScriptResult(Object value, boolean hadPendingResourceLoad)
		{
			mValue = value;
			mHadPendingResourceLoad = hadPendingResourceLoad;
		}

		public Object getValue()
		{
			return mValue;
		}

		public boolean isHadPendingResourceLoad()
		{
			return mHadPendingResourceLoad;
		}
	}

	private ExecuteScriptResult executeScript(boolean ignoreResult)
	{
		// No script runs while a serialization context is registered, so serializing does not
		// change data.
		if (isSerializing())
			return ExecuteScriptResult.NULL;

		// A script already running on this node is not started again
		if (mScriptRunning)
			return ExecuteScriptResult.NULL;

		mScriptRunning = true;

		try
		{
			String name = getName();

			// Another computation of this name's instances is in progress on the parent; starting
			// a second run here would nest it.
			if (mParent.isMultipleInstancesToBeComputed(name))
				return ExecuteScriptResult.NULL;

			// Marks the name on the parent for the duration of the run; the inner finally clears
			// the mark again.
			if (mDefinition.isMultiple() && mDefinition.isComputed())
				mParent.multipleInstancesToBeComputed(name);

			DataContainer dataContainer = getDataContainer();
			DataContainer.Host host = dataContainer.getHost();

			// The host language and the published-data listener are pushed for the run and popped
			// in the inner finally, so they never outlive the script.
			Language hostLanguage = (host == null) ? null : host.getHostLanguage();
			if (hostLanguage != null)
				ContextRegistry.getInstance().push(LanguageContext.class,
						new LanguageContext(hostLanguage));

			ContextRegistry.getInstance().push(PublishedDataScopeScriptable.PublishedDataListener.class,
					getPublishedDataListener());

			// Records which nodes the script reads, for later use by shouldReset through
			// Dependencies.interferes.
			DataNodeDependenciesCollector collector =
					new DataNodeDependenciesCollector(this, getDataContainer().getHost()
							.getDependencies());
			collector.start();

			try
			{
				Expression<?> expression;
				// ignoreResult runs the raw script as a void expression for its side effects, such
				// as adding children; otherwise the definition's typed expression is used.
				if (ignoreResult)
					expression = new Expression<>(mDefinition.getScript(), void.class);
				else
					expression = mDefinition.getExpression();

				ExpressionContext expressionContext = getExpressionContext();

				Object value = (ExpressionUtil.execute(expression, expressionContext));

				if (!expressionContext.isHadPendingResourceLoad())
					mAlreadyComputed = true;

				// A returned DataNode still flagged as running has the flag cleared, so later
				// reads of it are not blocked as re-entrant.
				if (value instanceof DataNode && ((DataNode) value).mScriptRunning)
					((DataNode) value).mScriptRunning = false;

				return new ExecuteScriptResult(value, expressionContext.isHadPendingResourceLoad());
			}
			finally
			{
				collector.finish();

				if (mDefinition.isMultiple() && mDefinition.isComputed())
					mParent.multipleInstancesAlreadyComputed(name);

				if (hostLanguage != null)
					ContextRegistry.getInstance().pop(LanguageContext.class);

				ContextRegistry.getInstance().pop(PublishedDataScopeScriptable.PublishedDataListener.class);
			}
		}
		catch (AbstractExpressionExecutorException | UserLoadPendingException | IllegalCallException e)
		{
			// The error flag keeps needCompute and children from retrying; each exception kind
			// goes to its matching global handler.
			mScriptError = true;

			if (e instanceof IllegalCallException)
				DataException.globalHandler(new IllegalCallDataException((IllegalCallException) e));
			else if (e instanceof AbstractExpressionExecutorException)
				DataException.globalHandler((AbstractExpressionExecutorException) e);
			else if (e instanceof UserLoadPendingException)
				UserLoadPendingException.globalHandler((UserLoadPendingException) e);

			return ExecuteScriptResult.NULL;
		}
		finally
		{
			// Cleared in the outer finally so that even the early NULL returns inside the try
			// release the guard.
			mScriptRunning = false;
		}
	}

	/**
	 * Created per script run; when the script reads published data, the host is notified and this
	 * node is flagged for published-data resets.
	 */
	private PublishedDataScopeScriptable.PublishedDataListener getPublishedDataListener()
	{
		return new PublishedDataScopeScriptable.PublishedDataListener()
		{
			public void publishedDataAccessed()
			{
				getDataContainer().getHost().publishedDataAccessed();

				mAccessingPublishedData = true;
			}
		};
	}

	private boolean isSerializing()
	{
		// Any registered serialization context counts as serializing; its contents are not
		// inspected.
		DataNodeSerializerDelegate.DataNodeSerializationContext context =
				ContextRegistry.getInstance().get(DataNodeSerializerDelegate.DataNodeSerializationContext.class);

		if (context != null)
			return true;

		return false;
	}

	/**
	 * Name to be used to generate scripts in a form "paragraph1.paragraph2"
	 *
	 * @return
	 */
	public String getScriptableName()
	{
		return mDefinition.getScriptableName();
	}

	public String generateScriptID()
	{
		// Finds the topmost DataNode above this one.
		DataNode rootNode = this;
		do
		{
			DataNode parentNode = rootNode.getParentNode();
			if (parentNode == null)
				break;

			rootNode = parentNode;
		}
		while (true);
		// Below a referenced data model, the ID comes from the ScriptIdGenerator service using the
		// resolved reference and a path within that model. An unresolved reference, or a missing
		// host in the other branch, yields an empty ID.
		if (rootNode != null && rootNode.getDefinition().isReference() && rootNode != this)
		{
			DocumentName resourceName = rootNode.getDefinition().getResolvedRef();
			if (resourceName != null)
			{
				String dataModelReference = resourceName.toReference();
				String id = createDataModelNodePath(dataModelReference);

				ScriptIdGenerator scriptIdGenerator =
						ServiceRegistry.getInstance().getService(ScriptIdGenerator.class);

				return scriptIdGenerator.generateScriptId(resourceName, id);
			}
			else
				return "";
		}
		else
		{
			DataContainer.Host host = getDataContainer().getHost();

			if (host != null)
			{
				String instanceName = getPath();

				AbstractDataNodeDef definition = getDefinition();

				return host.generateScriptID(definition, instanceName, null);
			}
			else
				return "";
		}
	}

	/**
	 * The prefix is the reference's text after the last backslash up to the last dot, and the node
	 * names from below the root down to this node follow it. For example, "dir\Model.x" with root,
	 * then Address, then Street gives "Model.Address.Street"; the root's own name is never
	 * included.
	 */
	private String createDataModelNodePath(String dataModelReference)
	{
		int nameStartIndex = dataModelReference.lastIndexOf("\\") + 1;

		String documentPrefix =
				dataModelReference.substring(nameStartIndex, dataModelReference.lastIndexOf('.'));

		StringBuilder path = new StringBuilder();

		DataNode currentNode = this;
		DataNode parentNode = null;

		do
		{
			parentNode = currentNode.getParentNode();
			if (parentNode != null)
				path.insert(0, DATA_NODE_PATH_SEPARATOR + currentNode.getName());

			currentNode = parentNode;
		}
		while (currentNode != null);

		path.insert(0, documentPrefix);

		return path.toString();
	}

	/**
	 * Builds a fresh scope for each call: the root as $root, this node as a mutable $current,
	 * every sibling under its scriptable name, absent placeholders for defined siblings without
	 * instances, $document, the container's contributions, auto-load scripts, the script ID, the
	 * system scriptable, and a hash of this node's position.
	 */
	public ExpressionContext getExpressionContext()
	{
		ExpressionContext context = new ExpressionContext();

		DataContainer dataContainer = getDataContainer();
		context.setSkipFreezing(dataContainer.getHost().isSkipFreezing());

		context.addScriptable(getRootNode().getScriptable(), "$root", getRootNode().getDefinition()
				.getRootScriptableName());

		context.addScriptable(new MutableDataNode(this), "$current", getScriptableName());

		DataNode parentNode = getParentNode();
		if (parentNode != null)
		{
			// Add existing siblings to the scope, missing ones are created as absent nodes
			for (DataNode child : parentNode.children())
				if (child != this)
					context.addScriptable(child.getScriptable(), child.getScriptableName());

			for (DataNodeDef def : parentNode.getDefinition().getChildren())
			{
				// Siblings already added by the loop above are skipped, as is this node's own
				// definition, so $current is not shadowed.
				if (!context.contains(def.getScriptableName())
						&& !def.getName().equals(getName()))
				{
					List<DataNode> nodesByDef = parentNode.getChildrenByDef(def);
					if (!nodesByDef.isEmpty())
					{
						for (DataNode dn : nodesByDef)
							context.addScriptable(dn.getScriptable(), dn.getScriptableName());
					}
					else
					{
						context.addScriptable(def.getScriptableName(),
								createAbsent(parentNode, def).getScriptable());
					}
				}
			}
		}

		context.addScriptable(getDocumentScriptable(), "$document");

		dataContainer.fillExpressionContext(context, getDefinition() instanceof ParamDef,
				dataContainer.getHost().getElement());

		addAutoLoadScripts(context, parentNode);

		// Get the Script id to provide for Script trace
		String scriptID = generateScriptID();
		// Store scriptID in the expressionContext
		context.setScriptID(scriptID);

		addSystemScriptable(context);

		context.setAdditionalHash(hasher -> addToHasher(hasher));

		return context;
	}

	/**
	 * Adds one auto-load script per reference ancestor, starting with parentNode itself. For
	 * example, a resolved reference whose full name is "X" adds "X.js".
	 */
	static void addAutoLoadScripts(ExpressionContext context, DataNode parentNode)
	{
		DataNode parent = getNextReferenceParent(parentNode);

		while (parent != null)
		{
			DocumentName resolvedRef = parent.getDefinition().getResolvedRef();
			if (resolvedRef != null)
			{
				String dataModelReference = resolvedRef.getFullName();

				context.addAutoLoadScript(dataModelReference + ".js", false);
			}
			parent = getNextReferenceParent(parent.getParentNode());
		}
	}

	/**
	 * Hashes names from this node up to the root, plus the instance index of each multiple node,
	 * so equal paths in different instances produce different hashes.
	 */
	private void addToHasher(Hasher hasher)
	{
		addNodeToHasher(hasher, this);
		DataNode parent = getParentNode();

		while (parent != null)
		{
			addNodeToHasher(hasher, parent);
			parent = parent.getParentNode();
		}
	}

	private void addNodeToHasher(Hasher hasher, DataNode node)
	{
		hasher.addString(node.getName());

		if (node.getDefinition().isMultiple())
			hasher.addInt(node.getInstanceIndex());
	}

	private void addSystemScriptable(ExpressionContext ctx)
	{
		// The system scriptable is added only when the root container's host listens for system
		// property access.
		DataContainer rootDataContainer = getDataContainer().getRoot();

		if (rootDataContainer != null)
		{
			DataContainer.Host rootHost = rootDataContainer.getHost();

			if (rootHost instanceof SystemScriptable.SystemPropertiesAccessListener)
				SystemScriptable.addSystemScriptable(ctx,
						(SystemScriptable.SystemPropertiesAccessListener) rootHost);
		}
	}

	private DocumentScriptable getDocumentScriptable()
	{
		// Created on first use and cached; it always wraps the root data container.
		if (mDocumentScriptable == null)
			mDocumentScriptable = new DocumentScriptable(getDataContainer().getRoot());

		return mDocumentScriptable;
	}

	public DataNode getRootNode()
	{
		return getRootNode(true);
	}

	/**
	 * With stopOnReference, returns the nearest ancestor whose definition is a reference;
	 * otherwise it returns the topmost node. A node without a parent returns itself, even when it
	 * is a reference.
	 */
	public DataNode getRootNode(boolean stopOnReference)
	{
		DataNode current = getParentNode();

		if (current == null)
			return this;

		while (stopOnReference == false || !current.getDefinition().isReference())
		{
			DataNode parentNode = current.getParentNode();
			if (parentNode == null)
				break;
			current = parentNode;
		}

		return current;
	}

	/**
	 * Climbs the mParent links through DataNodes; returns null when the chain ends at a parent
	 * that is neither a DataNode nor a DataContainer.
	 */
	public DataContainer getDataContainer()
	{
		DataNodeParent parent = mParent;

		while (!(parent instanceof DataContainer))
		{
			if (parent instanceof DataNode)
				parent = ((DataNode) parent).mParent;
			else
				break;
		}

		return (parent instanceof DataContainer) ? (DataContainer) parent : null;
	}

	@Override
	public AbstractDataNodeDef getDataNodeChildDef(String name, boolean caseInsensitive)
	{
		return getDefinition().getChild(name, caseInsensitive);
	}

	public final String formatValue(Language language)
	{
		return formatValue(language, true);
	}

	public String formatValue(Language language, boolean validate)
	{
		Object value = getValue(validate);

		// A null value formats as an empty string and leaves mValueFormatted unchanged.
		if (value == null)
			return "";

		AbstractValueFormat outputFormat = mDefinition.getOutputFormat(language);

		mValueFormatted = true;

		if (outputFormat != null)
		{
			// A computed output format runs its script with freezing enabled, and the string
			// result replaces the value. A pending resource load marks the value as not formatted,
			// so formatting can be repeated later.
			if (!mScriptRunning && outputFormat.isComputed())
			{
				try
				{
					mScriptRunning = true;

					String script = outputFormat.getScript();

					ExpressionContext expressionContext = getExpressionContext();
					expressionContext.setSkipFreezing(false);

					value = ExpressionUtil.executeStringExpresion(script, expressionContext);

					mValueFormatted = !expressionContext.isHadPendingResourceLoad();
				}
				finally
				{
					mScriptRunning = false;
				}
			}

			return outputFormat.format(value, language);
		}
		else
			return value.toString();
	}

	/**
	 * On first access, a computed definition with children runs its script for side effects only,
	 * and the script adds the children. The shared EMPTY_CHILDREN instance marks "not computed
	 * yet", and identity comparison against it drives the retries below.
	 */
	@Override
	public ListMap<String, DataNode> children(boolean addComputedChildren)
	{
		boolean scriptExecuted = false;

		if (!mScriptError
				&& mChildren == EMPTY_CHILDREN
				&& !mAlreadyComputed
				&& mDefinition.isComputed()
				&& mDefinition.hasChildren())
		{
			ExpressionExecutorFactory factory =
					ContextRegistry.getInstance().get(ExpressionExecutorFactory.class);

			// With a frozen executor the script is not executed
			if (factory instanceof FrozenExpressionExecutorFactory)
			{
				// A frozen executor factory gets an empty private list without running the script;
				// that list is no longer EMPTY_CHILDREN, so the script is not attempted again.
				mChildren = new ListMap<>();
			}
			else
			{
				ExecuteScriptResult result = executeScript(true);
				scriptExecuted = true;

				if (result.isHadPendingResourceLoad())
				{
					// With a pending load the shared empty list is kept, so the next call runs the
					// script again.
					return (mChildren = EMPTY_CHILDREN);
				}
			}

			if (mScriptError)
			{
				mChildren = EMPTY_CHILDREN;
				mAlreadyComputed = false;
			}
		}

		// Avoid children computation if we have a script error
		if (!mScriptError && mDefinition.hasChildren() && mDefinition.hasComputedChild()
				&& addComputedChildren)
			addComputedChildren(getDefinition().getChildren(), true, true);

		checkExecuteDataProvisioning();

		if (scriptExecuted)
			checkPublishedDataAccessed();

		// A computed parent whose script produced no children gets its own empty list, marking it
		// as done, unless the parent is still computing instances of this name.
		if (!mScriptError
				&& mChildren == EMPTY_CHILDREN
				&& mDefinition.isComputed()
				&& mDefinition.hasChildren()
				&& !mParent.isMultipleInstancesToBeComputed(getName()))
		{
			mChildren = new ListMap<>();
		}

		return mChildren;
	}

	public DataNode getChild(int index)
	{
		ListMap<String, DataNode> children = children(true);

		// Out-of-range indexes, including negative ones, return null rather than throwing.
		if (index < 0 || index >= children.size())
			return null;

		return children.get(index);
	}

	public DataNode getChildOrEmpty(int index)
	{
		DataNode child = getChild(index);

		// A missing child is replaced by an EmptyNode bound to this node.
		if (child == null)
			return new EmptyNode(this);

		return child;
	}

	public DataNodeParent getParent()
	{
		return mParent;
	}

	public DataNode getParentNode()
	{
		return (mParent instanceof DataNode) ? (DataNode) mParent : null;
	}

	public Iterable<DataNode> getChildren()
	{
		return children();
	}

	/**
	 * Returns the stored children without running scripts, computed children or provisioning.
	 */
	public Iterable<DataNode> getRawChildren()
	{
		return mChildren;
	}

	/**
	 * Each segment follows the first instance of that name. A name without instances but with a
	 * definition continues through its absent placeholder, which createAbsent may compute. An
	 * unknown name returns null, and an empty path returns this node.
	 */
	public DataNode getChildByPath(List<String> path)
	{
		DataNode current = this;

		int i = 0;
		int size = path.size();

		for (i = 0; i < size; i++)
		{
			String name = path.get(i);

			ListMap<String, DataNode> children = current.children();
			List<DataNode> list = children.get(name);

			if (list.isEmpty())
			{
				AbstractDataNodeDef def = current.getDataNodeChildDef(name);
				if (def == null)
					return null;
				current = createAbsent(current, def);
			}
			else
				current = list.get(0);
		}

		return current;
	}

	public DataNode getChildByPath(String path)
	{
		String[] pathSegments = parsePathSegments(path);

		return getChildByPath(Arrays.asList(pathSegments));
	}

	/**
	 * For example, "a.b.c" gives ["a","b","c"] and "a" gives ["a"]; String.split drops trailing
	 * empty segments, so "a." gives ["a"].
	 */
	public static String[] parsePathSegments(String path)
	{
		String[] result;
		if (path.contains(DataNode.DATA_NODE_PATH_SEPARATOR_STRING) == true)
			result = path.split(DataNode.DATA_NODE_PATH_SEPARATOR_REGEX);
		else
			result = new String[]
			{ path };

		return result;
	}

	/**
	 * Matches names case-insensitively, with path[startIndex] naming this node, and collects every
	 * match across all instances. For example, ["Order","Item","Price"] on an Order with two Item
	 * instances adds both Price nodes. If no existing child matches, the first matching definition
	 * supplies an absent placeholder.
	 */
	public void findNodesByPath(String[] path, int startIndex, List<DataNode> result)
	{
		String name = path[startIndex].toUpperCase();
		if (name.equals(getName().toUpperCase()) == false)
			return;

		startIndex++;
		if (startIndex == path.length)
		{
			result.add(this);
			return;
		}

		name = path[startIndex].toUpperCase();
		boolean found = false;
		for (DataNode child : children())
		{
			if (child.getName().toUpperCase().equals(name))
			{
				found = true;
				child.findNodesByPath(path, startIndex, result);
			}
		}

		if (found == false)
		{
			for (AbstractDataNodeDef def : mDefinition.getChildren())
			{
				if (def.getName().toUpperCase().equals(name))
				{
					DataNode current = createAbsent(this, def);
					current.findNodesByPath(path, startIndex, result);
					return;
				}
			}
		}
	}

	/**
	 * Same as {@link #getInstanceCount(boolean)} with <code>validate</code> set to true.
	 *
	 * @return
	 */
	public int getInstanceCount()
	{
		return getInstanceCount(true);
	}

	public int getInstanceCount(boolean validate)
	{
		// Computes first, so the instances of a computed multiple definition exist before they are
		// counted; a node without a parent counts as one instance.
		checkComputed(validate);

		AbstractDataNodeDef definition = getDefinition();

		if (mParent == null)
			return 1;

		return mParent.getChildrenByDef(definition).size();
	}

	/**
	 * With no instances, the parent's absent placeholder is returned, which may be null; an index
	 * outside the instances returns null. A node without a parent answers only index 0, with
	 * itself.
	 */
	public DataNode getInstance(int index)
	{
		if (mParent != null)
		{
			AbstractDataNodeDef definition = getDefinition();
			List<DataNode> instances = mParent.getChildrenByDef(definition);

			if (instances == null || instances.isEmpty())
			{
				DataNode absent = mParent.getAbsent(definition);
				return absent;
			}

			if (index < 0 || index >= instances.size())
				return null;

			return instances.get(index);
		}
		else if (index == 0)
			return this;

		return null;
	}

	public DataNode getInstanceOrEmpty(int index)
	{
		DataNode node = getInstance(index);

		// The EmptyNode keeps this node's definition and parent, so it stands in at the same place
		// in the tree.
		if (node == null)
			return new EmptyNode(getDefinition(), getParent());

		return node;
	}

	/**
	 * Reuses the parent's existing placeholder. Otherwise it builds an absent node that the
	 * builder does not add, and for computed multiple definitions runs its script once. If that
	 * produced instances in the parent, each is marked computed, inherits the placeholder's
	 * recorded dependencies and the first is returned; the placeholder itself is then not
	 * registered.
	 */
	public static DataNode createAbsent(DataNodeParent parent, AbstractDataNodeDef def)
	{
		DataNode result = parent.getAbsent(def);

		if (result == null)
		{
			result = builder(parent).setDefinition(def).setAbsent().build();

			if (result.computeInstances())
			{
				List<DataNode> instances = parent.getChildrenByDef(def);
				if (!instances.isEmpty())
				{
					// All values from the expansion of the scripts have been added automatically to the
					// parent by the builder
					// -> we simply take over the dependencies and copy / replace them:
					Dependencies dependencies =
							result.getDataContainer().getHost().getDependencies();

					for (DataNode dataNode : instances)
					{
						dataNode.mAlreadyComputed = true;

						copyDependencies(result, dataNode, dependencies);
					}

					return instances.get(0);
				}
			}

			parent.putAbsent(def, result);
		}

		return result;
	}

	/**
	 * Dependencies.copy takes the target first and the source second; without dependency tracking
	 * nothing is copied.
	 */
	private static void copyDependencies(DataNode from, DataNode to, Dependencies dependencies)
	{
		if (dependencies != null)
			dependencies.copy(to, from);
	}

	@Override
	public void resetComputed(boolean publishedDataIteration, Dependencies dependencies,
			DataChangesRecord changes)
	{
		// This node is reset first; the inherited reset then continues.
		if (shouldReset(publishedDataIteration, dependencies, changes))
			doResetComputed();

		super.resetComputed(publishedDataIteration, dependencies, changes);
	}

	public void doResetComputed()
	{
		AbstractDataNodeDef definition = getDefinition();

		boolean computed = definition.isComputed();
		boolean notValueChanged = isNotValueChanged();

		// Only computed values that were neither changed manually, nor taken from a parameter, nor
		// have a manually changed sibling instance are cleared. Definitions with JVM-only children
		// are cleared only when running on the JVM, but the script error is cleared in both cases.
		if (computed && notValueChanged && !mValueFromParam && !existsSiblingValueChanged())
		{
			if (!definition.hasRequiresJVMChild() || PlatformProvider.isOnJVM())
			{
				// Instances that this node's script added itself are removed, so the next
				// computation recreates them.
				if (definition.isMultiple() && isAddedBySelf())
					getParent().remove(this);

				mValue = null;
				mAlreadyComputed = false;

				// Children stay when this node or any descendant holds a manual change; otherwise
				// the shared empty list makes children recompute.
				if (definition.hasChildren() && !hasValueChangedChild())
					mChildren = EMPTY_CHILDREN;
			}

			mScriptError = false;
		}

		// Provisioning is reset whenever the node has it, even for non-computed or manually
		// changed nodes.
		if (mProvisioning != null)
			mProvisioning.reset();
	}

	private boolean shouldReset(boolean publishedDataIteration, Dependencies dependencies,
			DataChangesRecord changes)
	{
		// A failed script is always reset, so it gets another try.
		if (mScriptError)
			return true;

		// A published-data iteration resets only nodes that read published data.
		if (publishedDataIteration)
			return mAccessingPublishedData;

		if (dependencies != null && changes != null)
		{
			if (!mDefinition.isComputed())
				return true;

			// A node created by another node's computation waits until it has been computed
			// itself.
			if (mComputedBy != null && !mAlreadyComputed)
				return false;

			return dependencies.interferes(this, changes, true);
		}

		// Without dependency information every node is reset.
		return true;
	}

	@Override
	public void resetScriptError()
	{
		super.resetScriptError();

		mScriptError = false;
	}

	@Override
	protected void compute(Iterable<? extends AbstractDataNodeDef> dataDefinition, boolean computeAll,
			boolean isOnJVM)
	{
		// Children are computed first by the inherited logic; reading the value then computes this
		// node on top of them.
		super.compute(dataDefinition, computeAll, isOnJVM);

		// After the children have been computed, we set our values
		getValue();

		// When computing all, we also calculate the formatted output value for the current
		// language
		if (computeAll)
		{
			if (mDefinition.hasComputedOutputFormat())
				formatValue(LanguageContext.get(), false);
		}
	}

	/**
	 * Includes this node itself and recurses over the stored children only, without computing any.
	 */
	private boolean hasValueChangedChild()
	{
		if (isValueChanged())
			return true;

		for (DataNode child : mChildren)
			if (child.hasValueChangedChild())
				return true;

		return false;
	}

	/**
	 * Unlike doResetComputed, this also clears a manual change, so a computed node becomes
	 * computable again.
	 */
	public void resetComputedValueChange()
	{
		if (getDefinition().isComputed())
		{
			mValue = null;
			mAlreadyComputed = false;
			mValueChanged = DataNodeValueChanged.NOT_CHANGED;

			if (mProvisioning != null)
				mProvisioning.reset();
		}
	}

	public void validateValue(Object value)
	{
		DataValidator validator =
				ContextRegistry.getInstance().get(DataValidator.class);

		// Without a registered DataValidator no validation happens.
		if (validator != null)
			validator.validate(this, value);
	}

	public void validateValue()
	{
		validateValue(mValue);
	}

	private void validatedValueChanged()
	{
		// The validator, if present, is told the value changed; without one the call does nothing.
		DataValidator validator = ContextRegistry.getInstance().get(DataValidator.class);

		if (validator != null)
			validator.valueChanged(this);
	}

	public static Builder builder(DataNodeParent parent)
	{
		return new Builder(parent);
	}

	/**
	 * For example, a node named Total holding 3 prints "DataNode(Total=3)"; without a definition
	 * it prints "DataNode(=3)".
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("DataNode(");

		if (mDefinition != null)
			result.append(getName());
		result.append("=");
		result.append(mValue);
		result.append(")");

		return result.toString();
	}

	/**
	 * Cached after first creation; add and putAbsent reset its dynamic properties rather than
	 * replacing it.
	 */
	public de.dorrevia.mtext.tonic.data.script.DataNode getScriptable()
	{
		if (mScriptable == null)
			mScriptable = new de.dorrevia.mtext.tonic.data.script.DataNode(this);

		return mScriptable;
	}

	public DataNodeList createList()
	{
		return new DataNodeList(this);
	}

	/**
	 * Both this and isNotValueChanged compare against a single state, so any state other than
	 * MANUALLY and NOT_CHANGED makes both return false.
	 */
	public boolean isValueChanged()
	{
		if (getValueChangedState() == DataNodeValueChanged.MANUALLY)
			return true;

		return false;
	}

	@Attribute(name = "valueChanged")
	public DataNodeValueChanged getValueChangedState()
	{
		// Default for deserialization
		if (mValueChanged == null)
			return DataNodeValueChanged.NOT_CHANGED;

		return mValueChanged;
	}

	public boolean isNotValueChanged()
	{
		if (getValueChangedState() == DataNodeValueChanged.NOT_CHANGED)
			return true;

		return false;
	}

	public void resetValueChanged()
	{
		mValueChanged = DataNodeValueChanged.NOT_CHANGED;
	}

	public void setValueChangedState(DataNodeValueChanged valueChanged)
	{
		mValueChanged = valueChanged;
	}

	public DataNode getAbsentParent()
	{
		return this;
	}

	public String getPath()
	{
		return getPath(true, false);
	}

	/**
	 * Joins the names with '.', stopping at the nearest reference ancestor when toReference is
	 * true. With considerInstanceIndex, only indexes above zero are written; for example, the
	 * second Item under Order gives "Order.Item.instance(1)".
	 */
	public String getPath(boolean toReference, boolean considerInstanceIndex)
	{
		List<DataNode> path = getPathList(toReference);

		StringBuilder result = new StringBuilder();

		for (int i = 0; i < path.size(); i++)
		{
			DataNode node = path.get(i);

			result.append(node.getName());

			boolean isLast = (i == path.size() - 1);

			if (considerInstanceIndex)
			{
				int instanceIndex = node.getInstanceIndex();

				if (instanceIndex > 0)
				{
					result.append(".instance(" + instanceIndex + ")");
				}
			}

			if (!isLast)
				result.append(DataNode.DATA_NODE_PATH_SEPARATOR);
		}

		return result.toString();
	}

	private List<DataNode> getPathList(boolean toReference)
	{
		List<DataNode> path = new LinkedList<DataNode>();
		// Nodes are inserted at the front, so the list runs from the topmost node down to this
		// one; a reference ancestor is included before the walk stops.
		path.add(0, this);

		DataNode parentNode = getParentNode();

		while (parentNode != null)
		{
			path.add(0, parentNode);

			if (toReference && parentNode.getDefinition().isReference())
				break;

			parentNode = parentNode.getParentNode();
		}

		return path;
	}

	public DataProvisioning getProvisioning()
	{
		return mProvisioning;
	}

	/**
	 * Position among the parent's children of the same definition; -1 without a parent or when the
	 * node is not among them, as for an absent placeholder.
	 */
	public int getInstanceIndex()
	{
		if (mParent == null)
			return -1;

		List<DataNode> instances = mParent.getChildrenByDef(getDefinition());

		return instances == null ? -1 : instances.indexOf(this);
	}

	/**
	 * Recurses over the stored children; a leaf does nothing here.
	 */
	public void beforeRemoval()
	{
		for (DataNode dataNode : mChildren)
			dataNode.beforeRemoval();
	}

	@Override
	public void updateDefinitions()
	{
		// The definition is looked up again from the parent by name; an unknown name gets a
		// default definition, so the node always keeps a definition.
		String name = getName();

		AbstractDataNodeDef definition = null;

		if (mParent != null)
			definition = mParent.getDataNodeChildDef(name);

		if (definition == null)
			definition = DataNodeDef.builder().setName(name).setDefault().build();

		setDefinition(definition);

		super.updateDefinitions();
	}

	/**
	 * A node is absent when its parent's registered placeholder for this definition equals it; a
	 * node without a parent is never absent.
	 */
	public boolean isAbsent()
	{
		AbstractDataNodeDef definition = getDefinition();

		if (mParent != null && equals(mParent.getAbsent(definition)))
			return true;

		return false;
	}

	/**
	 * Adding or removing a source clears the cached "no provisioning" results below this node, so
	 * the next read walks up again.
	 */
	void addDataProvisioningSource(DataProvisioningSource value)
	{
		if (mReferencedProvisioning == null)
			mReferencedProvisioning = new ArrayList<DataProvisioningSource>();

		mReferencedProvisioning.add(value);
		resetNoProvisioning();
	}

	void removeDataProvisioningSource(DataProvisioningSource value)
	{
		if (mReferencedProvisioning != null)
		{
			mReferencedProvisioning.remove(value);
			resetNoProvisioning();
		}
	}

	/**
	 * The given node itself is checked first; returns null when no node up the chain is a
	 * reference.
	 */
	private static DataNode getNextReferenceParent(DataNode parentNode)
	{
		while (parentNode != null)
		{
			if (parentNode.getDefinition().isReference())
				return parentNode;

			parentNode = parentNode.getParentNode();
		}

		return null;
	}

	public void fixDefinition()
	{
		// If we have a default def and we actually do have a real one now, take over the real one
		if (mDefinition instanceof DataNodeDef)
		{
			if (((DataNodeDef) mDefinition).isDefault())
			{
				AbstractDataNodeDef definition = mParent.getDataNodeChildDef(getName());
				if (definition != null)
					mDefinition = definition;
			}
		}

		for (DataNode node : mChildren)
			node.fixDefinition();
	}

	public static String normalizeNodeName(String name)
	{
		if (name == null)
			return null;

		// Trims the name and replaces each remaining space (octal escape 040 in the regex class)
		// with an underscore; for example, " First Name " becomes "First_Name".
		String result = name.trim().replaceAll("[\040]", "_");

		return result;
	}

	public void revalidate()
	{
		validateValue();
	}

	public boolean isScriptRunning()
	{
		return mScriptRunning;
	}

	@Override
	public void createAbsentChildren()
	{
		// An absent node gets placeholders for all of its child definitions; a present node gets
		// them only for definitions without instances.
		Iterable<DataNodeDef> children = getDefinition().getChildren();

		for (DataNodeDef def : children)
		{
			boolean absent = isAbsent();
			List<DataNode> childrenByDef = absent ? Collections.EMPTY_LIST : getChildrenByDef(def);

			if (absent || childrenByDef.isEmpty())
				createAbsent(this, def);
		}

		super.createAbsentChildren();
	}

	/**
	 * Collects indexes from this node upward, leaf first. Present nodes contribute their index in
	 * the parent's child list; absent nodes contribute their definition's index in the parent's
	 * definition list. The recursion stops below the topmost node, whose index is never added.
	 */
	private void fillDataNodePathIndexes(List<Integer> dataNodePathIndexes,
			List<Integer> absentDataNodeDefPathIndexes)
	{
		if (!isAbsent())
		{
			dataNodePathIndexes.add(getDataNodeHandlePathIndex());
		}
		else
		{
			absentDataNodeDefPathIndexes.add(mParent.getDataDefinition().indexOf(getDefinition()));
		}
		if (mParent instanceof DataNode)
		{
			DataNode dataNode = (DataNode) mParent;
			if (dataNode.getParent() != null)
				dataNode.fillDataNodePathIndexes(dataNodePathIndexes, absentDataNodeDefPathIndexes);
		}
	}

	protected int getDataNodeHandlePathIndex()
	{
		return mParent.getChildIndex(this);
	}

	public DataNodeHandle getHandle()
	{
		// Children of the current user use a fixed instance path; all other nodes take the host's
		// path.
		DataNodeHandle.Path instancePath = isCurrentUserChild() ? DataNodeHandle.CURRENT_USER_INSTANCE_PATH
				: getDataContainer().getHost().getInstancePath();
		List<Integer> dataNodePathIndexes = new ArrayList<Integer>();
		List<Integer> absentDataNodeDefPathIndexes = new ArrayList<Integer>();

		fillDataNodePathIndexes(dataNodePathIndexes, absentDataNodeDefPathIndexes);

		// The absent path is null when no node on the way up was absent.
		DataNodeHandle result = new DataNodeHandle(instancePath, new DataNodeHandle.Path(dataNodePathIndexes),
				absentDataNodeDefPathIndexes.isEmpty() ? null
						: new DataNodeHandle.Path(absentDataNodeDefPathIndexes));

		return result;
	}

	protected boolean isCurrentUserChild()
	{
		return false;
	}

	@Override
	protected List<? extends AbstractDataNodeDef> getDataDefinition()
	{
		return mDefinition.getChildren();
	}

	/**
	 * True only when a computation finished and produced nothing: no value, no children, and the
	 * flag set.
	 */
	public boolean isAlreadyComputed()
	{
		if (mValue == null && mChildren.isEmpty() && mAlreadyComputed)
			return true;

		return false;
	}

	/**
	 * Use when you specifically need the value of the member, see {@link #isAlreadyComputed()}
	 *
	 * @return
	 */
	public boolean getAlreadyComputed()
	{
		return mAlreadyComputed;
	}

	/**
	 * Looks at the topmost node, ignoring references, and checks whether its definition is a
	 * ParamDef.
	 */
	public boolean isParamChild()
	{
		DataNode dataNode = getRootNode(false);

		return dataNode.getDefinition() instanceof ParamDef;
	}

	/**
	 * A ParamDef node returns its own name. Below a ParamDef top node, the result is the dotted
	 * path with "[index]" after every multiple node; for example, parameter P, second Row
	 * instance, then Cell gives "P.Row[1].Cell". Without a ParamDef at the top it returns null.
	 */
	public String getParamName()
	{
		AbstractDataNodeDef definition = getDefinition();
		if (definition instanceof ParamDef)
			return getName();

		List<DataNode> path = new LinkedList<DataNode>();
		StringBuilder paramName = new StringBuilder();
		path.add(this);

		DataNode topNode = this, parentNode = getParentNode();

		while (parentNode != null)
		{
			path.add(0, parentNode);
			topNode = parentNode;

			parentNode = parentNode.getParentNode();
		}

		if (topNode.getDefinition() instanceof ParamDef)
		{
			boolean first = true;

			for (DataNode node : path)
			{
				if (!first)
					paramName.append(".");
				first = false;

				paramName.append(node.getName());

				if (node.getDefinition().isMultiple())
				{
					paramName.append('[');
					paramName.append(node.getParamIndex());
					paramName.append(']');
				}
			}

			return paramName.toString();
		}

		return null;
	}

	/**
	 * Unlike getInstanceIndex, this returns 0 when the parent lists no instances of the
	 * definition, so absent nodes still get a usable index.
	 */
	private int getParamIndex()
	{
		if (mParent == null)
			return -1;

		List<DataNode> instances = mParent.getChildrenByDef(getDefinition());

		if (instances == null || instances.isEmpty())
			return 0;

		return instances.indexOf(this);
	}

	/**
	 * Unlike parsePathSegments, this keeps empty segments in the middle and at the start: "a..b"
	 * gives ["a","","b"], ".a" gives ["","a"], "a." gives ["a"], and "" gives an empty array.
	 */
	public static String[] getNodeNames(String path)
	{
		ArrayList<String> names = new ArrayList<String>();

		int start = 0;

		while (start < path.length())
		{
			int next = path.indexOf('.', start);

			if (next < 0)
			{
				names.add(path.substring(start));
				break;
			}
			else
				names.add(path.substring(start, next));

			start = next + 1;
		}

		return names.toArray(new String[names.size()]);
	}

	public boolean isAccessingPublishedData()
	{
		return mAccessingPublishedData;
	}

	/**
	 * Set by the builder for absent nodes; null for nodes added normally.
	 */
	public DataNode getComputedBy()
	{
		return mComputedBy;
	}

	public boolean isAddedBySelf()
	{
		return mAddedBySelf;
	}
}
