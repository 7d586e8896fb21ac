/*
 * Models one output target that belongs to an OutputSettings parent: its medium, visibility and
 * copies scripts, for-each, instance id expression, parameter and replacement definitions, paging
 * and a compute-all-data flag. Targets are built through the nested Builder, which attaches them
 * to their parent settings; later edits go through setters that return an Operation holding the
 * old value, the new value and a static PropertySetter, instead of writing the field directly.
 * Such an operation finds its target again by the tree position of the parent settings' owning
 * element plus the target's index in the parent's target list. instantiate evaluates the target's
 * expressions against an ExpressionContext and yields a TargetInstance, expanding for-each
 * parameters and replacements into one entry per data instance. Each evaluation first sets a
 * script id derived from the target's index on the shared context, then restores the caller's id.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.LogicDefinitionExecutor;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement.PropertySetter;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement.SetPropertyOperation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.exception.UncategorizedException;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

public class Target {

	/**
	 * Set by Builder.setContext or setParent; getLogId, getSimpleLogId, generateScriptID and the
	 * SetTargetPropertyOperation constructor all dereference it without a null check.
	 */
	private OutputSettings mParentOutputSettings;

	/**
	 * Held as a Script; getVisibleIf exposes only its text, or null when unset.
	 */
	private Script mVisibleIf;

	private ForEach mForEach;

	private String mMedium;

	/**
	 * Evaluated in instantiate only for a visible target and only when not empty; otherwise the
	 * instance id stays null.
	 */
	private String mInstanceIdExpression;

	private Script mCopies;

	/**
	 * Starts as an empty list, but setParameters can replace it with any list, including null,
	 * which instantiate tolerates and copyFrom does not.
	 */
	private List<TargetParamDef> mParameters;

	private List<Replace> mReplacements;

	private OutputPaging mOutputPaging;

	/**
	 * Defaults to false; Builder.setComputeAllData keeps this default when passed null.
	 */
	private boolean mComputeAllData;

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Both lists start empty so copyFrom can iterate them and the add methods can append without a
	 * null check on a fresh instance.
	 */
	private Target() {
		mParameters = new ArrayList<>();
		mReplacements = new ArrayList<>();
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Target> {

		/**
		 * Remembered so initialize can register the finished target with this parent.
		 */
		private OutputSettings mOutputSettings;

		@Override
		protected Target createInstance() {
			return new Target();
		}

		/**
		 * Contexts of any other type are silently ignored; an OutputSettings context becomes the
		 * parent of the instance under construction at once, not only at build time.
		 */
		public Builder setContext(Object context) {
			if (context instanceof OutputSettings) {
				mOutputSettings = (OutputSettings) context;
				getBuiltInstance().setParent(mOutputSettings);
			}
			return this;
		}

		public Builder setInstanceIdExpression(String instanceIdExpression) {
			getBuiltInstance().mInstanceIdExpression = instanceIdExpression;
			return this;
		}

		public Builder setForEach(ForEach forEach) {
			getBuiltInstance().mForEach = forEach;
			return this;
		}

		public Builder setMedium(String id) {
			getBuiltInstance().mMedium = id;
			return this;
		}

		/**
		 * The string is wrapped with Script.fromString; the String overload of setVisibleIfScript
		 * simply delegates here.
		 */
		public Builder setVisibleIf(String visibleIf) {
			getBuiltInstance().mVisibleIf = Script.fromString(visibleIf);
			return this;
		}

		public Builder setVisibleIfScript(String visibleIf) {
			return setVisibleIf(visibleIf);
		}

		public Builder setVisibleIfScript(Script visibleIf) {
			getBuiltInstance().mVisibleIf = visibleIf;
			return this;
		}

		/**
		 * Stores the given list reference itself, so later changes to that list show up in the
		 * target.
		 */
		public Builder setReplacements(List<Replace> replacements) {
			getBuiltInstance().mReplacements = replacements;
			return this;
		}


		/**
		 * Recreates the list lazily because setReplacements may have stored null.
		 */
		public Builder addReplacement(Replace child) {
			if (getBuiltInstance().mReplacements == null) {
				getBuiltInstance().mReplacements = new ArrayList<>();
			}
			getBuiltInstance().mReplacements.add(child);
			return this;
		}

		/**
		 * Like addReplacement, recreates the list lazily in case it was replaced with null.
		 */
		public Builder addParameter(TargetParamDef child) {
			if (getBuiltInstance().mParameters == null) {
				getBuiltInstance().mParameters = new ArrayList<>();
			}
			getBuiltInstance().mParameters.add(child);
			return this;
		}

		/**
		 * Wraps the text with Script.fromString; setCopiesScript(String) delegates here.
		 */
		public Builder setCopies(String copies) {
			getBuiltInstance().mCopies = Script.fromString(copies);
			return this;
		}

		public Builder setCopiesScript(String copies) {
			return setCopies(copies);
		}

		public Builder setCopiesScript(Script copies) {
			getBuiltInstance().mCopies = copies;
			return this;
		}


		public Builder setOutputPaging(OutputPaging outputPaging) {
			getBuiltInstance().mOutputPaging = outputPaging;
			return this;
		}

		public Builder setComputeAllData(Boolean computeAllData) {
			if (computeAllData != null) {
				getBuiltInstance().mComputeAllData = computeAllData;
			}
			return this;
		}

		/**
		 * The target's own lists are fresh, but every parameter, replacement, for-each, script and
		 * paging object is shared with instanceToCopy, not deep-copied. Both source lists must be
		 * non-null, as they are iterated directly. The parent comes from the argument, not from
		 * instanceToCopy.
		 */
		public Builder copyFrom(Target instanceToCopy, OutputSettings parent) {
			setContext(parent);
			setVisibleIfScript(instanceToCopy.mVisibleIf);
			setForEach(instanceToCopy.mForEach);
			setMedium(instanceToCopy.mMedium);
			setInstanceIdExpression(instanceToCopy.mInstanceIdExpression);

			for (TargetParamDef paramDef : instanceToCopy.mParameters) {
				addParameter(paramDef);
			}

			for (Replace replace : instanceToCopy.mReplacements) {
				addReplacement(replace);
			}

			setCopiesScript(instanceToCopy.mCopies);
			setOutputPaging(instanceToCopy.mOutputPaging);
			setComputeAllData(instanceToCopy.mComputeAllData);

			return this;
		}

		/**
		 * After the base initialization, a target built with an OutputSettings context is handed
		 * to that parent through addTarget; without a context it stays unregistered.
		 */
		@Override
		protected void initialize(Target builtInstance) {
			super.initialize(builtInstance);
			if (mOutputSettings != null) {
				mOutputSettings.addTarget(builtInstance);
			}
		}

	}

	/**
	 * Because copyFrom calls setContext, the copy is registered with the given parent as well as
	 * pointing to it.
	 */
	public Target cloneTarget(OutputSettings parent) {
		return new Builder().copyFrom(this, parent).build();
	}

	public String getInstanceIdExpression() {
		return mInstanceIdExpression;
	}

	@Attribute(name = "medium")
	public String getMedium() {
		return mMedium;
	}

	public Iterable<TargetParamDef> getParameters() {
		return mParameters;
	}

	public String getVisibleIf() {
		return mVisibleIf == null ? null : mVisibleIf.getScript();
	}

	@Attribute(name = "visibleIf")
	public Script getVisibleIfScript() {
		return mVisibleIf;
	}

	public ForEach getForEach() {
		return mForEach;
	}

	public List<Replace> getReplacements() {
		return mReplacements;
	}

	public String getCopies() {
		return mCopies == null ? null : mCopies.getScript();
	}

	@Attribute(name = "copies")
	public Script getCopiesScript() {
		return mCopies;
	}

	public OutputPaging getOutputPaging() {
		return mOutputPaging;
	}


	/**
	 * Leaves mOutputPaging untouched; the returned operation carries the current and new value and
	 * OUTPUT_PAGING_SETTER, which writes the field.
	 */
	public Operation setOutputPaging(OutputPaging value) {
		return setProperty(mOutputPaging, value, OUTPUT_PAGING_SETTER);
	}

	public boolean isComputeAllData() {
		return mComputeAllData;
	}

	/**
	 * The primitive field is boxed as the original value, so it is never null even though the new
	 * value may be.
	 */
	public Operation setComputeAllData(Boolean value) {
		return setProperty(mComputeAllData, value, COMPUTE_ALL_DATA_SETTER);
	}

	public OutputSettings getParent() {
		return mParentOutputSettings;
	}

	/**
	 * Only sets the back-reference; unlike Builder.setContext with build, it does not add this
	 * target to the parent.
	 */
	public void setParent(OutputSettings parent) {
		this.mParentOutputSettings = parent;
	}

	/**
	 * Common factory for every property setter below; it always creates a
	 * SetTargetPropertyOperation bound to this target.
	 */
	protected  <V> Operation setProperty(V originalValue, V value,
			PropertySetter<Target, V> setter) {
		return new SetTargetPropertyOperation<V>(this, originalValue, value, setter);
	}

	/**
	 * Refers to its target by position rather than by reference, so resolveObject can locate the
	 * matching target in whichever DOM it is given. The index is fixed at construction, so the
	 * parent's target list must keep the same order until the operation is resolved.
	 */
	public static class SetTargetPropertyOperation<V> extends SetPropertyOperation<Target, V> {

		public static final String NAME = "SetTargetPropertyOperation.Name";

		private int mTargetIndex;

		/**
		 * Requires the target to have parent settings whose owning element is known; if the target
		 * is missing from the parent's list, indexOf yields -1 and resolveObject fails later.
		 */
		public SetTargetPropertyOperation(Target target, V originalValue, V value,
										  PropertySetter<Target, V> propertySetter) {
			super(new TreePosition(target.mParentOutputSettings.getParent()), originalValue, value, propertySetter);
			mTargetIndex = target.mParentOutputSettings.getTargets().indexOf(target);
		}

		public int getTargetIndex() {
			return mTargetIndex;
		}

		@Override
		protected Target resolveObject(Element dom, TreePosition position) {
			// The element found at the position must implement OutputSettingsHolder, else the cast
			// throws ClassCastException.
			Element element = position.resolve(dom);
			return ((OutputSettingsHolder)element).getOutputSettings().getTargets().get(mTargetIndex);
		}

		@Override
		public boolean isInstantiationRequired() {
			return true;
		}
	}

	/**
	 * The original value is the script text from getVisibleIf, so an unset script is recorded as
	 * null.
	 */
	public Operation setVisibleIf(String visibleIf) {
		return setProperty(getVisibleIf(), visibleIf, VISIBLE_IF_SETTER);
	}

	/**
	 * With no for-each yet, the original value is recorded as an empty string rather than null.
	 */
	public Operation setForEach(String forEach) {
		return setProperty(mForEach != null ? mForEach.getScript() : "",
				forEach, FOR_EACH_SETTER);
	}

	public Operation setForEachAlias(String forEachAlias) {
		return setProperty(mForEach != null ? mForEach.getAlias() : "",
				forEachAlias, FOR_EACH_ALIAS_SETTER);
	}

	public Operation setMedium(String medium) {
		return setProperty(mMedium, medium, MEDIUM_SETTER);
	}


	public Operation setCopies(String copies) {
		return setProperty(getCopies(), copies, COPIES_SETTER);
	}

	public Operation setInstanceIdExpression(String instanceIdExpression) {
		return setProperty(mInstanceIdExpression, instanceIdExpression, INSTANCE_ID_EXPRESSION_SETTER);
	}

	public Operation setParameters(List<TargetParamDef> params) {
		return setProperty(mParameters, params, PARAMS_SETTER);
	}

	public static final String FOR_EACH_PROPERTY = "Target.ForEach";


	/**
	 * ForEach is rebuilt, not mutated, and the existing alias is carried over; for example alias
	 * "$row" with new script "data.rows" yields a ForEach with both values.
	 */
	private final static PropertySetter FOR_EACH_SETTER =
			new PropertySetter<Target, String>() {

				@Override
				public void setProperty(Target element, String value) {
					if (element.mForEach == null) {
						element.mForEach = ForEach.builder().setScript(value).build();
					}
					else {
						element.mForEach = ForEach
								.builder()
								.setScript(value)
								.setAlias(element.mForEach.getAlias())
								.build();
					}
				}

				@Override
				public String getPropertyName() {
					return FOR_EACH_PROPERTY;
				}

			};

	public static final String FOR_EACH_ALIAS_PROPERTY = "Target.ForEachAlias";

	/**
	 * Mirror of FOR_EACH_SETTER: builds a new ForEach with the new alias while keeping the current
	 * script.
	 */
	private final static PropertySetter FOR_EACH_ALIAS_SETTER =
			new PropertySetter<Target, String>() {

				@Override
				public void setProperty(Target element, String value) {
					if (element.mForEach == null) {
						element.mForEach = ForEach.builder().setAlias(value).build();
					}
					else {
						element.mForEach = ForEach
								.builder()
								.setScript(element.mForEach.getScript())
								.setAlias(value)
								.build();
					}
				}

				@Override
				public String getPropertyName() {
					return FOR_EACH_ALIAS_PROPERTY;
				}

			};

	public static final String MEDIUM_PROPERTY = "Target.Medium";

	private final static PropertySetter MEDIUM_SETTER =
			new PropertySetter<Target, String>() {

				@Override
				public void setProperty(Target element, String value) {
					element.mMedium = value;
				}

				@Override
				public String getPropertyName() {
					return MEDIUM_PROPERTY;
				}

			};

	public static final String COPIES_PROPERTY = "Target.Copies";

	/**
	 * Stores the text wrapped with Script.fromString, matching how the Builder stores copies.
	 */
	private final static PropertySetter COPIES_SETTER =
			new PropertySetter<Target, String>() {

				@Override
				public void setProperty(Target element, String value) {
					element.mCopies = Script.fromString(value);
				}

				@Override
				public String getPropertyName() {
					return COPIES_PROPERTY;
				}

			};

	public static final String INSTANCE_ID_EXPRESSION_PROPERTY = "Target.ExpresionId";

	private final static PropertySetter INSTANCE_ID_EXPRESSION_SETTER =
			new PropertySetter<Target, String> () {

				@Override
				public void setProperty(Target element, String value) {
					element.mInstanceIdExpression = value;
				}

				@Override
				public String getPropertyName() {
					return INSTANCE_ID_EXPRESSION_PROPERTY;
				}

			};


	public static final String VISIBLE_IF_PROPERTY = "Target.VisibleIf";

	private final static PropertySetter VISIBLE_IF_SETTER =
			new PropertySetter<Target, String>() {

				@Override
				public void setProperty(Target element, String value) {
					element.mVisibleIf = Script.fromString(value);
				}

				@Override
				public String getPropertyName() {
					return VISIBLE_IF_PROPERTY;
				}

			};

	public static final String PARAMS_PROPERTY = "Target.Parameters";

	/**
	 * Stores the list reference as given, including null.
	 */
	public final static PropertySetter PARAMS_SETTER =
			new PropertySetter<Target, List<TargetParamDef>>() {

				@Override
				public void setProperty(Target element, List<TargetParamDef> value) {
					element.mParameters = value;
				}

				@Override
				public String getPropertyName() {
					return PARAMS_PROPERTY;
				}

			};

	public static final String REPLACEMENTS_PROPERTY = "Target.Replacements";

	/**
	 * Stores the given list reference directly, like PARAMS_SETTER.
	 */
	private final static PropertySetter REPLACEMENTS_SETTER =
			new PropertySetter<Target, List<Replace>>() {

				@Override
				public void setProperty(Target element, List<Replace> value) {
					element.mReplacements = value;
				}

				@Override
				public String getPropertyName() {
					return REPLACEMENTS_PROPERTY;
				}

			};

	public static final String OUTPUT_PAGING_PROPERTY = "Target.OutputPaging";

	public Operation setReplacements(List<Replace> replacements) {
		return setProperty(mReplacements, replacements, REPLACEMENTS_SETTER);
	}

	private final static PropertySetter OUTPUT_PAGING_SETTER =
			new PropertySetter<Target, OutputPaging>() {

				@Override
				public void setProperty(Target element, OutputPaging value) {
					element.mOutputPaging = value;
				}

				@Override
				public String getPropertyName() {
					return OUTPUT_PAGING_PROPERTY;
				}

			};

	public static final String COMPUTE_ALL_DATA_PROPERTY = "Target.ComputeAllData";

	private final static PropertySetter COMPUTE_ALL_DATA_SETTER =
			new PropertySetter<Target, Boolean>() {

				@Override
				public void setProperty(Target element, Boolean value) {
					element.mComputeAllData = value;
				}

				@Override
				public String getPropertyName() {
					return COMPUTE_ALL_DATA_PROPERTY;
				}

			};


	/**
	 * An invisible target skips every expression: instance id and copies stay null and both lists
	 * stay empty, so only medium, visibility and paging carry over. A non-null medium argument
	 * overrides mMedium.
	 */
	TargetInstance instantiate(String medium, ExpressionContext context, boolean visible, LogicDefinitionExecutor executor) {
		String instanceId = null;
		if (visible && !Utils.isEmpty(mInstanceIdExpression)) {
			instanceId = ExpressionUtil.executeStringExpresion(mInstanceIdExpression, context);
		}

		// Execute all parameter expressions that appear within the current container with respect
		// to the current expression context.
		List<TargetParam> parameters = new ArrayList<>();
		if (mParameters != null && visible) {
			// The caller's script id is saved so the finally block restores it even when an
			// expression throws.
			String scriptID = context.getScriptID();
			try {
				for (TargetParamDef def : mParameters) {
					String paramName = def.getName();
					// For the target at index 0 the prefix is "Target@0", combined by the parent
					// with the parameter name.
					String scriptId = generateScriptID(paramName, null, null);
					context.setScriptID(scriptId);
					parameters.addAll(instantiateParam(def, context));
				}
			}
			finally {
				context.setScriptID(scriptID);
			}
		}

		// Execute all replace expressions that appear within the current container with respect
		// to the current expression context.
		List<Replace> replacements = new ArrayList<>();
		if (mReplacements != null && visible) {
			String scriptID = context.getScriptID();
			try {
				int size = mReplacements.size();
				for (int i = 0; i < size; i++) {
					Replace replace = mReplacements.get(i);
					// Replacements are identified by index, not name; replace 1 of target 0 gets
					// the prefix "Replace1@Target@0".
					String id = generateScriptID(null, i, null);
					context.setScriptID(id);
					replacements.addAll(instantiateReplace(replace, context));
				}
			}
			finally {
				context.setScriptID(scriptID);
			}
		}

		Integer copies = null;
		// Compute the number of copies of this target. A value that is not a number or is negative
		// is reported as invalid.
		if (visible && mCopies != null && !mCopies.isEmpty()) {
			String scriptID = context.getScriptID();
			try {
				// For example "3" gives 3 copies; "-1" parses but is negative, and "abc", "2.5" or
				// a null result throw NumberFormatException; both cases are reported.
				String id = generateScriptID(null, null, ScriptIdPostfix.COPIES);
				context.setScriptID(id);
				String copiesEval = ExpressionUtil.executeStringExpresion(mCopies.getScript(), context);
				boolean validCopies = false;
				try {
					copies = Integer.valueOf(copiesEval);
					if (copies >= 0) {
						validCopies = true;
					}
				} catch (NumberFormatException e) {
					// copies stays null; the invalid value is reported below.
					validCopies = false;
				}
				if (!validCopies) {
					// The invalid value is handed to the global handler; if that handler returns,
					// instantiation carries on with copies null.
					copies = null;
					String message = DOMMessagesService.Instance.get().invalidTargetCopiesValue(copiesEval);
					InvalidTargetCopiesException.globalHandler(new InvalidTargetCopiesException(message, null));
				}
			}
			finally {
				context.setScriptID(scriptID);
			}
		}

		TargetInstance targetInstance = new TargetInstance(medium != null ? medium : mMedium, instanceId, parameters, replacements, visible, copies, mOutputPaging);
		// Links the instance back to the definition it came from.
		targetInstance.setTarget(this);

		return targetInstance;
	}

	public String getLogId(boolean isVerbose) {
		String leafName = getSimpleLogId(isVerbose);
		StringBuilder path = new StringBuilder();
		Element temp = getParent().getParent();
		if (temp != null) {
			int indexOf = mParentOutputSettings.getTargets().indexOf(this);
			while (temp.getParent() != null) {
				Element parent = temp.getParent();
				indexOf = parent.getChildren().indexOf(temp);
				path.append((path.length() == 0 ? "" : "/") + (isVerbose ? getName(temp, indexOf) : indexOf));
				temp = parent;
			}
		}
		return leafName + "/" + path.toString() + "/";

	}

	public String getSimpleLogId(boolean isVerbose) {
		// A target not present in its parent's list gets index -1, giving "Target@-1".
		int indexOf = mParentOutputSettings.getTargets().indexOf(this);
		String leafName = (isVerbose ? "Target@" : "") + indexOf;
		return leafName;
	}


	/**
	 * Adds a "ReplaceN@" prefix for replacements and lets the parent settings compose the full id
	 * together with the parameter name and postfix.
	 */
	public String generateScriptID(String paramName, Integer replaceIndex, ScriptIdPostfix scriptIdPostfix) {
		String prefix = getSimpleLogId(true);
		if (replaceIndex != null) {
			prefix = "Replace" + replaceIndex + "@" + prefix;
		}
		String result = getParent().generateScriptID(prefix, paramName, null, scriptIdPostfix);
		return result;
	}

	/**
	 * Same prefix rule as generateScriptID, but the parent's log-id form is used and no postfix
	 * applies.
	 */
	public String generateScriptIDPath(String paramName, Integer replaceIndex) {
		String prefix = getSimpleLogId(true);
		if (replaceIndex != null) {
			prefix = "Replace" + replaceIndex + "@" + prefix;
		}
		String result = getParent().getLogId(prefix, paramName, null);
		return result;
	}

	private String getName(Element el, int index) {
		String result = el.getClass().getSimpleName() + "@" + index;
		return result;
	}

	/**
	 * With a non-empty for-each, the for-each expression is evaluated and, when it yields a
	 * DataNode, one Replace is produced per instance, with both from and to evaluated under that
	 * instance and the for-each dropped as already expanded. Any other result falls through and
	 * returns an empty list. Without a for-each only the to expression is evaluated; the from
	 * script and for-each are kept unchanged.
	 */
	private List<Replace> instantiateReplace(Replace srcReplace, ExpressionContext expressionContext) {

		List<Replace> result = new ArrayList<>();
		ForEach forEach = srcReplace.getForEach();

		if (forEach != null && !Utils.isEmpty(forEach.getScript())) {
			String forEachExpression = srcReplace.getForEach().getScript();
			String aliasExpression = srcReplace.getForEach().getAliasExpression();

			Object forEachResult = ExpressionUtil.execute(new Expression(forEachExpression, Object.class), expressionContext, null);
			if (forEachResult instanceof DataNode) {
				DataNode forEachNode = (DataNode) forEachResult;
				for (int i = 0; i < forEachNode._instanceCount(); i++) {
					// The alias expression loses its first character to form the name, so it must
					// be at least one character long; "$row" becomes "row", which
					// prepareExpressionContext registers again as "$row".
					DataNodeRef iNode = new DataNodeRef.Builder(null)
							.setLoopNode(true)
							.setName(aliasExpression.substring(1))
							.setResolvedReference(forEachNode.getNode().getInstance(i))
							.build();
					ExpressionContext iExpressionContext = prepareExpressionContext(expressionContext, iNode);
					String replaceFrom = ExpressionUtil.executeStringExpresion(srcReplace.getFrom(), iExpressionContext);
					String replaceTo = ExpressionUtil.executeStringExpresion(srcReplace.getTo(), iExpressionContext);

					result.add(new Replace(
							Script.fromString(replaceFrom),
							Script.fromString(replaceTo),
							srcReplace.getType(),
							srcReplace.getScope(),
							null,
							srcReplace.isReplaceToParameter()
					));
				}
				return result;
			}
		}
		else {
			String replaceTo = ExpressionUtil.executeStringExpresion(srcReplace.getTo(), expressionContext);
			result.add(new Replace(srcReplace.getFromScript(), Script.fromString(replaceTo), srcReplace.getType(), srcReplace.getScope(), srcReplace.getForEach(), srcReplace.isReplaceToParameter()));
		}
		return result;
	}

	/**
	 * Same expansion as instantiateReplace for parameters: one TargetParam per DataNode instance
	 * with name and expression evaluated under that instance, an empty list for a non-DataNode
	 * for-each result, otherwise one parameter evaluated in the given context. Here the for-each
	 * script must be non-null.
	 */
	public static List<TargetParam> instantiateParam(TargetParamDef srcParam, ExpressionContext expressionContext) {

		List<TargetParam> result = new ArrayList<>();
		ForEach forEach = srcParam.getForEach();
		if (forEach != null && !forEach.getScript().isEmpty()) {

			String forEachExpression = srcParam.getForEach().getScript();
			String aliasExpression = srcParam.getForEach().getAliasExpression();

			Object forEachResult = ExpressionUtil.execute(new Expression(forEachExpression, Object.class), expressionContext, null);
			if (forEachResult instanceof DataNode) {
				DataNode forEachNode = (DataNode) forEachResult;
				for (int i = 0; i < forEachNode._instanceCount(); i++) {
					DataNodeRef iNode = new DataNodeRef.Builder(null)
							.setLoopNode(true)
							.setName(aliasExpression.substring(1))
							.setResolvedReference(forEachNode.getNode().getInstance(i))
							.build();
					ExpressionContext iExpressionContext = prepareExpressionContext(expressionContext, iNode);
					String paramName = ExpressionUtil.executeStringExpresion(srcParam.getNameScript(), iExpressionContext);
					String paramExpression = ExpressionUtil.executeStringExpresion(srcParam.getExpression(), iExpressionContext);
					result.add(new TargetParam(paramName, paramExpression));
				}
				return result;
			}
		}
		else {
			String paramName = ExpressionUtil.executeStringExpresion(srcParam.getNameScript(), expressionContext);
			String paramExpression = ExpressionUtil.executeStringExpresion(srcParam.getExpression(), expressionContext);
			result.add(new TargetParam(paramName, paramExpression));
		}
		return result;
	}

	/**
	 * Only the entries of the source are copied into a fresh context, minus any entry already
	 * named like the loop variable, so the loop variable shadows an outer one of the same name;
	 * the source context itself is not changed.
	 */
	public static ExpressionContext prepareExpressionContext(ExpressionContext sourceExpressionContext, DataNodeRef iNode) {
		String iNodeName = iNode.getName();
		ExpressionContext result = new ExpressionContext();
		sourceExpressionContext.getEntries().forEach(e -> {
			if (!e.getName().equals("$" + iNodeName)) {
				result.addScriptable(e.getName(), e.getScriptable());
			}
		});
		result.addScriptable("$" + iNode.getName(), iNode.getScriptable());
		return result;
	}

	/**
	 * Used only to report an invalid copies value through its global handler.
	 */
	private static class InvalidTargetCopiesException extends UncategorizedException {
		public InvalidTargetCopiesException(String message, Throwable cause) {
			super(message, cause);
		}
	}

}
