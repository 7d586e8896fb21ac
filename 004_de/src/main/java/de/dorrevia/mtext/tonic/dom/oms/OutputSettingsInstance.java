/*
 * Represents one evaluated occurrence of an OutputSettings definition beneath a part instance. The
 * Builder stores the definition, parent and reference flag. Its initialize step pushes the
 * parent's PartInstancePath onto the ContextRegistry, then evaluates parameters, targets and user
 * data, and pops the path again. As a data container host it resolves data definitions from the
 * OutputSettings and delegates language, parent container and published scriptable to the parent
 * part instance. It reaches the root container by walking up to the RootPartInstance. The instance
 * index feeds the log id, an extra hash on every expression context built here, and a negative
 * slot in the instance path.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.ExtensionAware;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;
import de.dorrevia.mtext.tonic.dom.LogicDefinitionExecutor;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Instance of a {@link OutputSettings} element.
 */
public class OutputSettingsInstance implements DataContainer.Host, DataInstance {

    /**
     * The definition this instance is evaluated from; getStaple and getDataNodeChildDef tolerate
     * null here, while the Builder and most other methods dereference it.
     */
    private OutputSettings mOutputSettings;
    private AbstractPartInstance mParent;
    /**
     * Whether this instance stems from referenced output settings; getOutputSettingsRef only looks
     * for a reference when this is true.
     */
    private boolean mReference;

    private List<TargetParam> mParameters;
    private List<TargetInstance> mTargets;
    private DataContainer mData;

    /**
     * Position among the output settings instances of the parent, set through Builder.setIndex and
     * 0 otherwise.
     */
    private int mIndex;

    private List<UserData> mUserData;

    private OutputSettingsInstance() {
        // nothing to do
    }

    public OutputSettings getOutputSettings() {
        return mOutputSettings;
    }

    /**
     * Returns the part instance this output settings instance belongs to.
     */
    @Override
    public AbstractPartInstance getParent() {
        return mParent;
    }

    @Override
    public Element getPositionElement() {
        return mParent;
    }

    public List<TargetParam> getParameters() {
        return mParameters;
    }

    public List<UserData> getUserData() {
        return mUserData;
    }

    public List<TargetInstance> getTargets() {
        return mTargets;
    }

    public Boolean getStaple() {
        return mOutputSettings != null ? mOutputSettings.getStaple() : null;
    }

    /**
     * Returns null for non-reference instances; otherwise it asks the definition's parent, which
     * must be an OutputSettingsHolder, for its reference.
     */
    public OutputSettingsRef getOutputSettingsRef() {
        if (!mReference) {
            return null;
        }

        Element outputSettingsParent = mOutputSettings.getParent();
        if (outputSettingsParent != null) {
            return ((OutputSettingsHolder) outputSettingsParent).getOutputSettingsRef();
        }

        return null;
    }

    @Override
    public DataContainer getDataContainer() {
        // Created lazily when the Builder was given no container through setData.
        if (mData == null) {
            mData = DataContainer.builder(this).build();
        }

        return mData;
    }

    /**
     * Linear search over the definition's data nodes where the first compareName match wins; null
     * when there is no definition or no match.
     */
    @Override
    public AbstractDataNodeDef getDataNodeChildDef(String name, boolean checkCaseInsensitive) {
        if (mOutputSettings != null) {
            Iterable<AbstractDataNodeDef> dataDefs = mOutputSettings.getDataDefinition();
            for (AbstractDataNodeDef dataNodeDef : dataDefs) {
                if (dataNodeDef.compareName(name, checkCaseInsensitive)) {
                    return dataNodeDef;
                }
            }
        }
        return null;
    }

    @Override
    public DataContainer getParentDataContainer() {
        return mParent.getDataContainer();
    }

    @Override
    public Language getHostLanguage() {
        return mParent.getHostLanguage();
    }

    @Override
    public DataContainer getRootDataContainer() {
        AbstractPartInstance<?> parentPartInstance = mParent;

        // Climbs the parent chain until a RootPartInstance is found; every parent on the way must
        // be an AbstractPartInstance, or the cast fails.
        while (!(parentPartInstance instanceof RootPartInstance)) {
            parentPartInstance = (AbstractPartInstance<?>) parentPartInstance.getParent();
        }

        return ((RootPartInstance) parentPartInstance).getDataContainer();
    }

    @Override
    public List<AbstractDataNodeDef> getDataDefinition() {
        return mOutputSettings.getDataDefinition().asList();
    }

    @Override
    public AbstractDataNodeDef getMetadataNodeDef() {
        // The metadata definition always comes from the root part; null when the parent has no
        // root or the root has no root part.
        Root root = mParent.getRoot();

        if (root != null) {
            RootPart rootPart = root.getRootPart();

            return rootPart != null ? rootPart.getMetadataNodeDef() : null;
        }

        return null;
    }

    @Override
    public boolean isReference() {
        return mReference;
    }

    @Override
    public String getLogId() {
        // For a part whose log id is "P" and an index of 2, this yields "P.OutputSettings@2".
        return mParent.getPart().getLogId() + ".OutputSettings@" + Integer.toString(mIndex);
    }

    @Override
    public String getDataDefId() {
        // Keyed by the part's identifiable position including the root, so all instances of the
        // same part share this id whatever their index.
        return "OutputSettings@" +
                TreePosition.getIdentifiablePosition(mParent.getPart(), /* includeRoot= */true);
    }

    /**
     * Fills the instance in its constructor; evaluation happens only in initialize, run by the
     * base builder.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<OutputSettingsInstance> {

        private OutputSettings mOutputSettings;

        public Builder(OutputSettings outputSettings, AbstractPartInstance parent, boolean isReference) {
            getBuiltInstance().mParent = parent;
            getBuiltInstance().mOutputSettings = outputSettings;
            getBuiltInstance().mReference = isReference;

            // Kept separately so the initialize helpers read the definition without going through
            // the built instance.
            mOutputSettings = outputSettings;
        }

        public Builder setData(DataContainer data) {
            getBuiltInstance().mData = data;
            return this;
        }

        public Builder setReference(boolean reference) {
            getBuiltInstance().mReference = reference;
            return this;
        }

        public Builder setIndex(int index) {
            getBuiltInstance().mIndex = index;
            return this;
        }

        @Override
        protected OutputSettingsInstance createInstance() {
            return new OutputSettingsInstance();
        }

        @Override
        protected void initialize(OutputSettingsInstance builtInstance) {
            super.initialize(builtInstance);

            // Make the parent's instance path current while evaluating.
            ContextRegistry contextRegistry = ContextRegistry.getInstance();
            // Pushed before evaluation so expressions resolve against the parent's instance path;
            // the finally block pops it even when evaluation throws, keeping the registry
            // balanced.
            contextRegistry.push(PartInstancePath.class, new PartInstancePath(builtInstance.getParent()));
            // Initializes parameters.
            try {
                initializeParameters();

                // Initializes target.
                initializeTargets();

                initializeUserData();
            } finally {
                contextRegistry.pop(PartInstancePath.class);
            }
        }

        /**
         * Each parameter definition gets a fresh expression context at the definition's parent,
         * with a script id derived from the parameter name. Target.instantiateParam may return
         * several parameters, and all of them are appended. With no definitions the result is an
         * empty list, not null.
         */
        private void initializeParameters() {
            List<TargetParam> parameters = new ArrayList<>();
            if (mOutputSettings.getParameters() != null) {
                Element outputSettingsParent = mOutputSettings.getParent();
                for (TargetParamDef targetParamDef : mOutputSettings.getParameters()) {
                    String paramName = targetParamDef.getName();
                    // Relies on mData already being set, because getExpressionContext reads the
                    // field directly instead of calling getDataContainer.
                    ExpressionContext targetParamXEContext =
                            getBuiltInstance().getExpressionContext(outputSettingsParent);

                    // Sets the script id on params.
                    String fieldId = mOutputSettings.generateScriptID(null, paramName, null, null);
                    targetParamXEContext.setScriptID(fieldId);

                    parameters.addAll(Target.instantiateParam(targetParamDef, targetParamXEContext));
                }
            }

            getBuiltInstance().mParameters = parameters;
        }

        /**
         * Evaluates each user data expression to a string and wraps the result in a Script, so the
         * stored UserData hold evaluated values rather than the source expressions.
         */
        private void initializeUserData() {
            List<UserData> userData = new ArrayList<>();

            if (mOutputSettings.getUserData() != null) {
                Element outputSettingsParent = mOutputSettings.getParent();

                for (UserData userDef : mOutputSettings.getUserData()) {
                    String name = userDef.getName();
                    String expression = userDef.getExpression();

                    ExpressionContext userDataContext =
                            getBuiltInstance().getExpressionContext(outputSettingsParent);

                    // Sets the script id on user data.
                    String fieldId = mOutputSettings.generateScriptID(null, null, userDef, null);
                    userDataContext.setScriptID(fieldId);

                    String data = ExpressionUtil.executeStringExpresion(expression, userDataContext);

                    userData.add(new UserData(name, Script.fromString(data)));
                }
            }

            getBuiltInstance().mUserData = userData;
        }

        /**
         * Each target's medium is split on commas, and every token gets its own
         * TargetLogicDefinition executed against the root part instance. For example,
         * "print,email" causes two executions. A target with a null medium contributes nothing.
         * The shared result list passed to each definition becomes mTargets.
         */
        private void initializeTargets() {
            List<TargetInstance> result = new ArrayList<>();

            List<Target> targets = mOutputSettings.getTargets();
            if (targets != null) {
                for (Target target : targets) {
                    String medium = target.getMedium();

                    if (medium != null) // Safety precaution.
                    {
                        StringTokenizer tokens = new StringTokenizer(medium, ",");
                        while (tokens.hasMoreTokens()) {
                            String mediumToken = tokens.nextToken();

                            String outputSettingsRefUri = null;
                            // Requires the definition's parent to implement OutputSettingsHolder;
                            // the reference URI stays null when the holder has no reference.
                            OutputSettingsHolder osHolder = (OutputSettingsHolder) mOutputSettings.getParent();
                            Element outputSettingsParent = mOutputSettings.getParent();
                            OutputSettingsRef outputSettingsRef = osHolder.getOutputSettingsRef();
                            if (outputSettingsRef != null) {
                                outputSettingsRefUri = outputSettingsRef.getUri();
                            }

                            OutputSettings.TargetLogicDefinition targetLogicDefinition =
                                    new OutputSettings.TargetLogicDefinition(mediumToken, target,
                                            result, getBuiltInstance().mParent, getBuiltInstance(),
                                            getDocumentNameFromUri(outputSettingsParent, outputSettingsRefUri));

                            LogicDefinitionExecutor logicDefExecutor = new LogicDefinitionExecutor(targetLogicDefinition,
                                    outputSettingsParent.getRoot().getRootPartInstance());

                            instantiateTarget(logicDefExecutor);
                        }
                    }
                }
            }

            getBuiltInstance().mTargets = result;
        }

        /**
         * Returns null for an empty URI or when no ResourceLoaderContext is registered. Otherwise
         * it loads the resource relative to the root's base folder and uses that resource's full
         * name. If loading fails, it derives the name from the URI string itself.
         */
        private String getDocumentNameFromUri(Element parent, String primaryUri) {
            if (Utils.isEmpty(primaryUri)) {
                return null;
            }

            ContextRegistry contextRegistry = ContextRegistry.getInstance();
            ResourceLoaderContext resourceLoaderCtx = contextRegistry.get(ResourceLoaderContext.class);
            if (resourceLoaderCtx == null) {
                return null;
            }

            // Load the raw resource to get the correct name of the referenced document.
            try {
                FolderName base = parent.getRoot().getBase();
                return resourceLoaderCtx.loadResource(base, DocumentName.fromPath(primaryUri)).getName().getFullName(false);
            } catch (ResourceLoaderException e) {
                return DocumentName.fromResourceName(primaryUri).getFullName(false);
            }
        }

        /**
         * Runs the logic once, then keeps calling nextLoop until it reports false; all work
         * happens inside those calls, hence the empty body.
         */
        private void instantiateTarget(LogicDefinitionExecutor logicDefinitionExecutor) {
            logicDefinitionExecutor.executeLogic();
            while (logicDefinitionExecutor.nextLoop()) {
            }
        }
    }

    /**
     * Delegates to the data container, then adds the index hash so contexts of different instances
     * differ.
     */
    void fillExpressionContext(ExpressionContext context, Element insertPosition) {
        mData.fillExpressionContext(context, insertPosition);
        addAdditionalHash(context);
    }

    /**
     * Returns an expression context for the provided position.
     *
     * @param storePosition Store position of the position.
     */
    private ExpressionContext getExpressionContext(Element storePosition) {
        // Creates ExpressionContext.
        ExpressionContext context = mData.getExpressionContext(storePosition);

        // Ensure that skip freezing is disabled.
        context.setSkipFreezing(false);

        // Applied after creation so every context handed out carries this instance's index.
        addAdditionalHash(context);

        return context;
    }

    /**
     * The hasher reads mIndex when it is invoked, so two instances of the same settings with
     * indexes 0 and 1 hash differently even for identical expressions.
     */
    private void addAdditionalHash(ExpressionContext context) {

        // Add index of output settings instance as hash to the context.
        context.setAdditionalHash(hasher -> {
            hasher.addInt(mIndex);
        });
    }

    @Override
    public AbstractPart getPart() {
        // Resolved from the definition's parent element, not from mParent, giving the nearest
        // AbstractPart above the OutputSettings.
        return ElementFinder.getParentAbstractPart(mOutputSettings.getParent());
    }

    @Override
    public Root getRoot() {
        return mParent != null ? mParent.getRoot() : null;
    }

    @Override
    public void updateDataDefinitions() {
        // nothing todo
    }

    @Override
    public ElementList getChildren() {
        // No child elements, part index, extension containers or script resource apply to this
        // instance, so these return null.
        return null;
    }

    @Override
    public Integer getPartIndex() {
        return null;
    }

    @Override
    public ExtensionAware getElement() {
        return mOutputSettings.getParent();
    }

    @Override
    public List<DataContainer> getExtensionDataContainers(ExtensionAware element) {
        // extensions not supported for OMS
        return null;
    }

    /**
     * An empty scriptField leaves the field part as "". The id is always based on the parent part,
     * so the index of this instance plays no part in it.
     */
    @Override
    public String generateScriptID(String scriptField, Integer multipleIndex) {
        String scriptFieldId = "";
        if (!Utils.isEmpty(scriptField)) {
            scriptFieldId = ScriptIdGenerator.genScriptIdWithParam(scriptFieldId, scriptField, multipleIndex);
        }

        // The script id is based on the parent part.
        return AbstractElement.generateScriptID(mParent.getPart(), scriptFieldId, "");
    }

    @Override
    public String generateScriptID(AbstractDataNodeDef dataDefinition, String scriptField, Integer multipleIndex) {
        // The data definition argument is ignored; the id depends only on the field and the
        // multiple index.
        return generateScriptID(scriptField, multipleIndex);
    }

    /**
     * Encodes the given index of a OutputSettingsInstance as a negative instance path index.
     *
     * @param index - index of the output settings instance
     * @return - encoded index
     */
    public static int encodeInstancePathIndex(int index) {
        // Maps 0 to -1 and 2 to -3, so encoded indexes are always negative and stay apart from
        // non-negative indexes in an instance path.
        return -1 - index;
    }

    /**
     * Treats any negative index as an encoded output settings index.
     */
    public static boolean isOutputSettingsInstanceIndex(int index) {
        if (index < 0) {
            return true;
        }
        return false;
    }

    /**
     * Decodes (or reverts encoding of) the instance index and returns the original index.
     *
     * @param index - previously encoded index
     */
    public static int decodeInstancePathIndex(int index) {
        // Inverse of the encoding for negative input: -3 becomes abs(-2), which is 2.
        return Math.abs(index + 1);
    }

    @Override
    public DataNodeHandle.Path getInstancePath() {
        // Extends the parent's path by the encoded index; for example, index 1 appends -2.
        DataNodeHandle.Path result = mParent.getInstancePath();

        result.addIndex(encodeInstancePathIndex(mIndex));

        return result;
    }

    @Override
    public boolean isSkipFreezing() {
        // instances cannot be skipped
        return false;
    }

    @Override
    public String getScriptResource() {
        return null;
    }

    @Override
    public PublishedDataScriptable getPublishedDataScriptable() {
        return mParent.getPublishedDataScriptable();
    }

    @Override
    public List<String> getParentScriptsResources() {
        return Collections.emptyList();
    }

}
