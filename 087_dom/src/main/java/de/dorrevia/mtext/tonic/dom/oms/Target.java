/*
 * Models one output target of an OutputSettings: a medium, an optional visibility script, a
 * per-target loop, parameter and replacement definitions, a copies script, paging and a
 * compute-all-data flag. Targets are created through the Builder, which links the result to its
 * OutputSettings. They are changed through Operation objects that find the target again by its
 * index in the parent's target list. At render time instantiate evaluates the stored scripts
 * against an ExpressionContext and returns a TargetInstance; each evaluation runs under its own
 * script ID, and the context's previous ID is restored afterwards.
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
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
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
     * Owning OutputSettings; it must be set before any of the Operation-returning setters,
     * getLogId, getSimpleLogId or generateScriptID are called, because all of them look this
     * target up by its index in the parent's target list.
     */
    private OutputSettings mParentOutputSettings;
    /**
     * Null means no visibility script, and getVisibleIf then returns null.
     */
    private Script mVisibleIf;
    private ForEach mForEach;

    private String mMedium;
    private String mInstanceIdExpression;

    /**
     * Starts as an empty list so the builder can append to it; PARAMS_SETTER may put any list
     * here, and instantiate and copyFrom treat null as no parameters.
     */
    private List<TargetParamDef> mParameters = new ArrayList<>();

    private List<Replace> mReplacements = new ArrayList<>();

    /**
     * Evaluated in instantiate to a number of copies; null or an empty script means no copies
     * value at all.
     */
    private Script mCopies;

    private OutputPaging mOutputPaging;
    private boolean mComputeAllData;


    /**
     * Private so that instances come only from the Builder.
     */
    private Target() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy gets its own parameter and replacement lists, but they hold the same TargetParamDef
     * and Replace objects; the scripts, loop and paging are shared by reference. The builder's
     * initialize step adds the copy to the given parent's targets.
     */
    public Target cloneTarget(OutputSettings parent) {
        return new Builder().copyFrom(this, parent).build();
    }

    /**
     * Every setter writes straight into the instance being built; the OutputSettings passed to
     * setContext becomes the parent at once and receives the target in initialize.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Target> {

        private OutputSettings mOutputSettings;

        @Override
        protected Target createInstance() {
            return new Target();
        }

        /**
         * Any context that is not an OutputSettings, null included, is ignored, and the parent
         * stays unset.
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
         * The text is turned into a Script here, while the setVisibleIfScript(Script) overload
         * stores a Script object as it is.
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
         * Stores the given list itself, so later addReplacement calls append to the caller's list.
         */
        public Builder setReplacements(List<Replace> replacements) {
            getBuiltInstance().mReplacements = replacements;
            return this;
        }

        /**
         * The list is recreated only when setReplacements has put null in it.
         */
        public Builder addReplacement(Replace child) {
            if (getBuiltInstance().mReplacements == null) {
                getBuiltInstance().mReplacements = new ArrayList<>();
            }
            getBuiltInstance().mReplacements.add(child);
            return this;
        }

        public Builder addParameter(TargetParamDef child) {
            if (getBuiltInstance().mParameters == null) {
                getBuiltInstance().mParameters = new ArrayList<>();
            }
            getBuiltInstance().mParameters.add(child);
            return this;
        }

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

        /**
         * Null leaves the flag unchanged, which is false for a new target.
         */
        public Builder setComputeAllData(Boolean computeAllData) {
            if (computeAllData != null) {
                getBuiltInstance().mComputeAllData = computeAllData;
            }
            return this;
        }

        /**
         * Copies all data of the given target into the builder.
         *
         * @param instanceToCopy The target that has to be cloned. Attention: No validation of the instances.
         * @param parent         The parent for the cloned target.
         * @return The builder itself (to be able to use the fluent API).
         */
        public Builder copyFrom(Target instanceToCopy, OutputSettings parent) {
            // The parent is set first so that the built copy is attached to it; the other values
            // are then taken over by reference.
            setContext(parent);
            setVisibleIfScript(instanceToCopy.mVisibleIf);
            setForEach(instanceToCopy.mForEach);
            setMedium(instanceToCopy.mMedium);
            setInstanceIdExpression(instanceToCopy.mInstanceIdExpression);

            // Entries are appended one by one into the new target's own list, so later changes to
            // the source's list do not reach the copy.
            if (instanceToCopy.mParameters != null) {
                for (TargetParamDef paramDef : instanceToCopy.mParameters) {
                    addParameter(paramDef);
                }
            }

            if (instanceToCopy.mReplacements != null) {
                for (Replace replace : instanceToCopy.mReplacements) {
                    addReplacement(replace);
                }
            }

            setCopiesScript(instanceToCopy.mCopies);
            setOutputPaging(instanceToCopy.mOutputPaging);

            setComputeAllData(instanceToCopy.mComputeAllData);
            return this;
        }

        @Override
        protected void initialize(Target builtInstance) {
            super.initialize(builtInstance);
            // Without a context the finished target is not registered with any OutputSettings.
            if (mOutputSettings != null) {
                mOutputSettings.addTarget(builtInstance);
            }
        }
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

    /**
     * Returns the script text, whereas the annotated getVisibleIfScript exposes the Script object
     * as the visibleIf attribute.
     */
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
     * Does not touch the field; it returns an operation that holds the current paging as the
     * original value and OUTPUT_PAGING_SETTER as the writer.
     */
    public Operation setOutputPaging(OutputPaging value) {
        return setProperty(mOutputPaging, value, OUTPUT_PAGING_SETTER);
    }

    public boolean isComputeAllData() {
        return mComputeAllData;
    }

    /**
     * The current primitive flag is boxed to serve as the original value.
     */
    public Operation setComputeAllData(Boolean value) {
        return setProperty(mComputeAllData, value, COMPUTE_ALL_DATA_SETTER);
    }

    public OutputSettings getParent() {
        return mParentOutputSettings;
    }

    public void setParent(OutputSettings parent) {
        mParentOutputSettings = parent;
    }

    /**
     * Identifies its target by the tree position of the element that holds the parent
     * OutputSettings, plus the target's index in that OutputSettings' target list, so the matching
     * target can be found in another DOM tree. The index is taken once at construction, so the
     * target list must keep its order until the operation is resolved.
     */
    public static class SetTargetPropertyOperation<V> extends AbstractElement.SetPropertyOperation<Target, V> {

        public static final String NAME = "SetTargetPropertyOperation.Name";
        private int mTargetIndex;

        public SetTargetPropertyOperation(Target target, V originalValue, V value, AbstractElement.PropertySetter<Target, V> propertySetter) {
            super(new TreePosition(target.mParentOutputSettings.getParent()), originalValue, value, propertySetter);
            mTargetIndex = target.mParentOutputSettings.getTargets().indexOf(target);
        }

        public int getTargetIndex() {
            return mTargetIndex;
        }

        @Override
        protected Target resolveObject(Element dom, TreePosition position) {
            Element element = position.resolve(dom);
            // The element at the stored position must be an OutputSettingsHolder, otherwise the
            // cast throws ClassCastException, and the stored index must lie within its target
            // list.
            return ((OutputSettingsHolder) element).getOutputSettings().getTargets().get(mTargetIndex);
        }

        @Override
        public boolean isInstantiationRequired() {
            return true;
        }
    }

    /**
     * Every Operation-returning setter goes through here, so each change is a
     * SetTargetPropertyOperation that carries both the current and the new value.
     */
    protected <V> Operation setProperty(final V originalValue, final V value, final AbstractElement.PropertySetter<Target, V> setter) {
        return new SetTargetPropertyOperation<>(this, originalValue, value, setter);
    }

    public Operation setVisibleIf(String visibleIf) {
        return setProperty(getVisibleIf(), visibleIf, VISIBLE_IF_SETTER);
    }

    /**
     * Without a loop the original value is an empty string, not null.
     */
    public Operation setForEach(String forEach) {
        return setProperty(mForEach != null ? mForEach.getScript() : "", forEach, FOR_EACH_SETTER);
    }

    public Operation setForEachAlias(String forEachAlias) {
        return setProperty(mForEach != null ? mForEach.getAlias() : "", forEachAlias, FOR_EACH_ALIAS_SETTER);
    }

    public Operation setMedium(String medium) {
        return setProperty(mMedium, medium, MEDIUM_SETTER);
    }

    /**
     * The original value is the script text rather than the Script object, which matches the
     * String that COPIES_SETTER takes.
     */
    public Operation setCopies(String copies) {
        return setProperty(getCopies(), copies, COPIES_SETTER);
    }

    public Operation setInstanceIdExpression(String instanceIdExpression) {
        return setProperty(mInstanceIdExpression, instanceIdExpression, INSTANCE_ID_EXPRESSION_SETTER);
    }

    /**
     * Replaces the whole list; the current list object itself is kept as the original value.
     */
    public Operation setParameters(List<TargetParamDef> params) {
        return setProperty(mParameters, params, PARAMS_SETTER);
    }

    /**
     * Rebuilds the ForEach instead of changing it, carrying the existing alias over, so a ForEach
     * shared with another target, such as one produced by cloneTarget, stays as it was.
     */
    private static final AbstractElement.PropertySetter FOR_EACH_SETTER = new AbstractElement.PropertySetter<Target, String>() {
        public void setProperty(Target element, String value) {
            if (element.mForEach == null) {
                element.mForEach = ForEach.builder()
                        .setScript(value)
                        .build();
            } else {
                element.mForEach = ForEach.builder()
                        .setScript(value)
                        .setAlias(element.mForEach.getAlias())
                        .build();
            }
        }

        public String getPropertyName() {
            return FOR_EACH_PROPERTY;
        }
    };

    public static final String FOR_EACH_PROPERTY = "Target.ForEach";
    public static final String FOR_EACH_ALIAS_PROPERTY = "Target.ForEachAlias";
    /**
     * Works like FOR_EACH_SETTER but keeps the script and replaces the alias; with no loop yet it
     * creates a ForEach that has only an alias.
     */
    private static final AbstractElement.PropertySetter FOR_EACH_ALIAS_SETTER = new AbstractElement.PropertySetter<Target, String>() {
        public void setProperty(Target element, String value) {
            if (element.mForEach == null) {
                element.mForEach = ForEach.builder()
                        .setAlias(value)
                        .build();
            } else {
                element.mForEach = ForEach.builder()
                        .setScript(element.mForEach.getScript())
                        .setAlias(value)
                        .build();
            }
        }

        public String getPropertyName() {
            return FOR_EACH_ALIAS_PROPERTY;
        }
    };

    public static final String MEDIUM_PROPERTY = "Target.Medium";
    private static final AbstractElement.PropertySetter MEDIUM_SETTER = new AbstractElement.PropertySetter<Target, String>() {
        public void setProperty(Target element, String value) {
            element.mMedium = value;
        }

        public String getPropertyName() {
            return MEDIUM_PROPERTY;
        }
    };

    public static final String COPIES_PROPERTY = "Target.Copies";
    /**
     * Only stores the text as a Script; the value is evaluated later, in instantiate.
     */
    private static final AbstractElement.PropertySetter COPIES_SETTER = new AbstractElement.PropertySetter<Target, String>() {
        public void setProperty(Target element, String value) {
            element.mCopies = Script.fromString(value);
        }

        public String getPropertyName() {
            return COPIES_PROPERTY;
        }
    };

    public static final String INSTANCE_ID_EXPRESSION_PROPERTY = "Target.ExpresionId";
    private static final AbstractElement.PropertySetter INSTANCE_ID_EXPRESSION_SETTER = new AbstractElement.PropertySetter<Target, String>() {
        public void setProperty(Target element, String value) {
            element.mInstanceIdExpression = value;
        }

        public String getPropertyName() {
            return INSTANCE_ID_EXPRESSION_PROPERTY;
        }
    };

    public static final String VISIBLE_IF_PROPERTY = "Target.VisibleIf";
    private static final AbstractElement.PropertySetter VISIBLE_IF_SETTER = new AbstractElement.PropertySetter<Target, String>() {
        public void setProperty(Target element, String value) {
            element.mVisibleIf = Script.fromString(value);
        }

        public String getPropertyName() {
            return VISIBLE_IF_PROPERTY;
        }
    };

    public static final String PARAMS_PROPERTY = "Target.Parameters";
    /**
     * Stores the list as given, so a null value means no parameters when instantiate runs.
     */
    public static final AbstractElement.PropertySetter PARAMS_SETTER = new AbstractElement.PropertySetter<Target, List<TargetParamDef>>() {
        public void setProperty(Target element, List<TargetParamDef> value) {
            element.mParameters = value;
        }

        public String getPropertyName() {
            return PARAMS_PROPERTY;
        }
    };

    public static final String REPLACEMENTS_PROPERTY = "Target.Replacements";
    private static final AbstractElement.PropertySetter REPLACEMENTS_SETTER = new AbstractElement.PropertySetter<Target, List<Replace>>() {
        public void setProperty(Target element, List<Replace> value) {
            element.mReplacements = value;
        }

       public String getPropertyName() {
            return REPLACEMENTS_PROPERTY;
        }
    };

    public Operation setReplacements(List<Replace> replacements) {
        return setProperty(mReplacements, replacements, REPLACEMENTS_SETTER);
    }

    public static final String OUTPUT_PAGING_PROPERTY = "Target.OutputPaging";
    private static final AbstractElement.PropertySetter OUTPUT_PAGING_SETTER = new AbstractElement.PropertySetter<Target, OutputPaging>() {
        public void setProperty(Target element, OutputPaging value) {
            element.mOutputPaging = value;
        }

        public String getPropertyName() {
            return OUTPUT_PAGING_PROPERTY;
        }
    };

    public static final String COMPUTE_ALL_DATA_PROPERTY = "Target.ComputeAllData";
    private static final AbstractElement.PropertySetter COMPUTE_ALL_DATA_SETTER = new AbstractElement.PropertySetter<Target, Boolean>() {
        public void setProperty(Target element, Boolean value) {
            element.mComputeAllData = value;
        }

        public String getPropertyName() {
            return COMPUTE_ALL_DATA_PROPERTY;
        }
    };

    /**
     * When visible is false nothing is evaluated: the instance gets a null ID, empty parameter and
     * replacement lists and null copies, but still carries the medium and the paging. A non-null
     * medium argument overrides the stored medium.
     */
    TargetInstance instantiate(String medium, ExpressionContext context, boolean visible, final LogicDefinitionExecutor executor) {
        String instanceId = null;
        // The instance ID expression runs under whatever script ID the context already has.
        if (visible && !Utils.isEmpty(mInstanceIdExpression)) {
            instanceId = ExpressionUtil.executeStringExpresion(mInstanceIdExpression, context);
        }

        List<TargetParam> parameters = new ArrayList<>();
        // The caller's script ID is saved and restored in finally, so an expression that throws
        // still leaves the context as it was.
        if (mParameters != null && visible) {
            String scriptID = context.getScriptID();
            try {
                for (TargetParamDef def : mParameters) {
                    String paramName = def.getName();
                    // Each definition is evaluated under an ID built from this target's prefix and
                    // the parameter name, and one definition with a loop may yield several
                    // parameters.
                    String scriptId = generateScriptID(paramName, null, null);
                    context.setScriptID(scriptId);
                    parameters.addAll(instantiateParam(def, context));
                }
            } finally {
                context.setScriptID(scriptID);
            }
        }

        List<Replace> replacements = new ArrayList<>();
        if (mReplacements != null && visible) {
            String scriptID = context.getScriptID();
            try {
                int size = mReplacements.size();
                for (int i = 0; i < size; i++) {
                    Replace replace = mReplacements.get(i);
                    // Replacements are told apart by their index i, which generateScriptID turns
                    // into a prefix such as Replace1@Target@0.
                    String id = generateScriptID(null, i, null);
                    context.setScriptID(id);
                    replacements.addAll(instantiateReplace(replace, context));
                }
            } finally {
                context.setScriptID(scriptID);
            }
        }

        Integer copies = null;
        // An empty copies script counts as none and gives null copies.
        if (visible && mCopies != null && !mCopies.isEmpty()) {
            String scriptID = context.getScriptID();
            try {
                String id = generateScriptID(null, null, ScriptIdPostfix.COPIES);
                context.setScriptID(id);
                String copiesEval = ExpressionUtil.executeStringExpresion(mCopies.getScript(), context);
                boolean validCopies = false;
                try {
                    // Only non-negative whole numbers are accepted. For example, "3" gives 3 and
                    // "0" gives 0. A result of "-1", "two" or null leaves copies null and passes
                    // an InvalidTargetCopiesException, with the evaluated text in its message, to
                    // the global handler.
                    copies = Integer.valueOf(copiesEval);
                    if (copies >= 0) {
                        validCopies = true;
                    }
                } catch (NumberFormatException e) {
                    validCopies = false;
                }
                if (!validCopies) {
                    copies = null;
                    String message = DOMMessagesService.Instance.get().invalidTargetCopiesValue(copiesEval);
                    InvalidTargetCopiesException.globalHandler(new InvalidTargetCopiesException(message, null));
                }
            } finally {
                context.setScriptID(scriptID);
            }
        }

        // The instance keeps a back reference to this target through setTarget.
        TargetInstance targetInstance = new TargetInstance(medium != null ? medium : mMedium, instanceId, parameters, replacements, visible, copies, mOutputPaging);
        targetInstance.setTarget(this);
        return targetInstance;
    }

    /**
     * Builds a slash-separated position that starts with this target's index, then walks from the
     * element holding the OutputSettings up to the root, adding that element's index within its
     * parent at each step. For example, target 2 whose holder is child 1 of a node that is child 0
     * of the root gives 2/1/0/; the verbose form is Target@2/X@1/Y@0/, where X and Y are the class
     * simple names.
     */
    public String getLogId(boolean isVerbose) {
        String leafName = getSimpleLogId(isVerbose);
        StringBuilder path = new StringBuilder();
        Element temp = getParent().getParent();
        if (temp != null) {
            Element parent;
            int indexOf = mParentOutputSettings.getTargets().indexOf(this);
            // The root adds no segment of its own, so a holder that is itself the root gives 2//.
            while (temp.getParent() != null) {
                parent = temp.getParent();
                indexOf = parent.getChildren().indexOf(temp);
                path.append((path.length() == 0 ? "" : "/") + (isVerbose ? getName(temp, indexOf) : indexOf));
                temp = parent;
            }
        }

        return leafName + "/" + path.toString() + "/";
    }

    /**
     * The index is -1 when the target is not in its parent's list, which gives Target@-1 in the
     * verbose form.
     */
    public String getSimpleLogId(boolean isVerbose) {
        int indexOf = mParentOutputSettings.getTargets().indexOf(this);
        String leafName = (isVerbose ? "Target@" : "") + indexOf;

        return leafName;
    }

    /**
     * Uses the verbose simple ID as the prefix and puts Replace and the index in front of it for a
     * replacement, for example Replace3@Target@2; the parent OutputSettings then builds the final
     * ID from the prefix, the parameter name and the postfix.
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
     * Builds the same prefix as generateScriptID but returns the parent's log ID for it, and takes
     * no postfix.
     */
    public String generateScriptIDPath(String paramName, Integer replaceIndex) {
        String prefix = getSimpleLogId(true);
        if (replaceIndex != null) {
            prefix = "Replace" + replaceIndex + "@" + prefix;
        }

        String result = getParent().getLogId(prefix, paramName, null);

        return result;
    }


    /**
     * Verbose path segment such as ClassName@3, taken from the element's runtime class.
     */
    private String getName(Element el, int index) {
        String result = el.getClass().getSimpleName() + "@" + index;
        return result;
    }

    /**
     * With a non-empty loop script, the loop expression must evaluate to a DataNode. One Replace
     * is made per instance of that node, with both from and to evaluated while the loop variable
     * is bound, and the results carry no loop; any other loop result gives an empty list. Without
     * a loop only the to script is evaluated, and the from script and the loop are kept as they
     * are.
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
                    // The alias expression loses its first character to form the name, and
                    // prepareExpressionContext puts a $ in front of it again, so inside from and
                    // to the loop instance is reachable as $name.
                    DataNodeRef iNode = new DataNodeRef.Builder(null).setLoopNode(true)
                            .setName(aliasExpression.substring(1))
                            .setResolvedReference(forEachNode.getNode().getInstance(i))
                            .build();

                    ExpressionContext iExpressionContext = prepareExpressionContext(expressionContext, iNode);

                    String replaceFrom = ExpressionUtil.executeStringExpresion(srcReplace.getFrom(), iExpressionContext);
                    String replaceTo = ExpressionUtil.executeStringExpresion(srcReplace.getTo(), iExpressionContext);

                    result.add(new Replace(Script.fromString(replaceFrom), Script.fromString(replaceTo),
                            srcReplace.getType(), srcReplace.getScope(), null,
                            srcReplace.isReplaceToParameter()));
                }
            }
        } else {
            String replaceTo = ExpressionUtil.executeStringExpresion(srcReplace.getTo(), expressionContext);
            result.add(new Replace(srcReplace.getFromScript(), Script.fromString(replaceTo),
                    srcReplace.getType(), srcReplace.getScope(), srcReplace.getForEach(),
                    srcReplace.isReplaceToParameter()));
        }

        return result;
    }

    /**
     * Expands parameter definitions the same way instantiateReplace expands replacements. A loop
     * over a DataNode yields one TargetParam per instance, a loop result that is not a DataNode
     * yields none, and without a loop the name and expression are evaluated once. The name is
     * evaluated as well as the expression, so it can depend on the loop variable.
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
                    DataNodeRef iNode = new DataNodeRef.Builder(null).setLoopNode(true)
                            .setName(aliasExpression.substring(1))
                            .setResolvedReference(forEachNode.getNode().getInstance(i)).build();
                    ExpressionContext iExpressionContext = prepareExpressionContext(expressionContext, iNode);
                    String paramName = ExpressionUtil.executeStringExpresion(srcParam.getNameScript(), iExpressionContext);
                    String paramExpression = ExpressionUtil.executeStringExpresion(srcParam.getExpression(), iExpressionContext);
                    result.add(new TargetParam(paramName, paramExpression));
                }
            }
        } else {
            String paramName = ExpressionUtil.executeStringExpresion(srcParam.getNameScript(), expressionContext);
            String paramExpression = ExpressionUtil.executeStringExpresion(srcParam.getExpression(), expressionContext);
            result.add(new TargetParam(paramName, paramExpression));
        }

        return result;
    }

    /**
     * Builds a new context from every entry of the source except the one named $ plus the loop
     * node's name, then adds the loop node under that name. The loop variable therefore hides an
     * outer entry of the same name, and the source context is not changed.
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

    //----------------------------------------------------------------------------------------------------------------
    // Nested classes
    //----------------------------------------------------------------------------------------------------------------

    private static class InvalidTargetCopiesException extends UncategorizedException {
        /**
         * Carries the message about an invalid copies value so that instantiate can pass it to the
         * global handler.
         */
        public InvalidTargetCopiesException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
