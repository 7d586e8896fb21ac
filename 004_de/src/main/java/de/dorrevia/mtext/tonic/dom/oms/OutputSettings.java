/*
 * Holds the output configuration attached to a document element: target parameter definitions,
 * output targets, data node definitions, a staple flag, user data, renderer metadata keys and the
 * owning parent element. The private constructor is called from the nested Builder, which writes
 * fields directly and hands over the parent in its initialize step; clones and undelete snapshots
 * are built the same way. Most public edit methods leave the object unchanged and return Operation
 * objects that hold the current and new value with a PropertySetter, and find the settings again
 * in a given DOM through the parent's tree position. TargetLogicDefinition lets the logic executor
 * evaluate and instantiate each target, and the remaining methods derive script and log IDs from
 * the parent and its owner reference.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.DocumentNameContextDOM;
import de.dorrevia.mtext.tonic.dom.LogicDefinitionExecutor;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * OutputSettings element class.
 */
public class OutputSettings implements Undeletable<OutputSettings>, RendererMetadataKeysContainer {
	
	/** Representation key of deserialized output settings */
	public static final Resource.RepresentationKey<OutputSettings> OUTPUT_SETTINGS_KEY = new Resource.RepresentationKey<OutputSettings>("output_settings");

    /**
     * Prefix used to create the script IDs of the output settings
     */
    public static final String OUTPUT_SETTING_SCRIPT_ID_PREFIX = "OutputSettings@";
    /** Referencing string to generate scriptIDs for all DataNodeDef elements */
    static final String DATA_DEF_PREFIX = "OutputSettings@";
    /**
     * Snapshot used to restore deleted settings: the builder is filled when the snapshot is taken,
     * so create builds from the state at that moment, not from the DOM it is given.
     */
    static class UndeleteImpl implements Undelete<OutputSettings> {
        private Builder mBuilder;
        
        public UndeleteImpl(OutputSettings outputSettings) {
            // The builder is bound to the parent the settings had when the snapshot was taken.
            mBuilder = builder(outputSettings.getParent());
            initializeBuilder(outputSettings);
        }
        
        /**
         * The lists are handed over as references, not copied, so later changes to those list
         * objects also show up in the restored settings.
         */
        private void initializeBuilder(OutputSettings outputSettings) {
            mBuilder.setTargets(outputSettings.getTargets());
            mBuilder.setParameters(outputSettings.getParameters());
            // Reads the field directly, like the getter, so a null list is passed on unchanged.
            mBuilder.setUserData(outputSettings.mUserDataList);
            mBuilder.setDataDefinition(outputSettings.getDataDefinition());
            mBuilder.setStaple(outputSettings.getStaple());
        }
        
        @Override
        public OutputSettings create(Element dom) {
            // The dom argument is not used; the result comes only from the builder prepared in the
            // constructor.
            OutputSettings result = mBuilder.build();
            return result;
        }
        
    }
    
    /**
     * Owning element; every tree position, holder cast and script ID below starts from it, so it
     * must be set before any operation or ID method is called.
     */
    private Element mParent;
    private List<TargetParamDef> mParameters = new ArrayList<TargetParamDef>();
    /**
     * Starts as null and goes back to null when the last target is deleted, so null means there
     * are no targets.
     */
    private List<Target> mTargets;
    /**
     * May be replaced by any ItemList through the builder or the data-definitions setter, and may
     * then be null.
     */
    private ItemList<AbstractDataNodeDef> mDataDefs = new DefaultItemList<AbstractDataNodeDef>();
    /**
     * Defaults to false; STAPLE_SETTER can set it to null.
     */
    private Boolean mStaple = Boolean.FALSE;
    /** the list of all available UserData */
    private List<UserData> mUserDataList = new ArrayList<UserData>();
    /** the key order list of all available RendererMetadata */
    private List<Key> mRendererMetadataKeys = new ArrayList<Key>();
    /**
     * Only called from Builder.createInstance, so new instances start with the field defaults
     * above and a null target list.
     */
    private OutputSettings() {
        
    }
    
    /**
     * Returns the live list, not a copy; changes made through it bypass the undoable operations.
     */
    public List<TargetParamDef> getParameters() {
        return mParameters;
    }
    
    /**
     * Can return null when no target has been added or the last one was deleted.
     */
    public List<Target> getTargets() {
        return mTargets;
    }
    
    /**
     * Returns the live list; it may be null or a list type other than DefaultItemList.
     */
    public ItemList<AbstractDataNodeDef> getDataDefinition() {
        return mDataDefs;
    }
    /**
     * The annotation maps this getter to the serialized attribute named staple.
     */
    @Attribute(name = "staple")
    public Boolean getStaple() {
        return mStaple;
    }
    @Override
    public List<Key> getRendererMetadataKeys() {
        return mRendererMetadataKeys;
    }
    public List<UserData> getUserData() {
        return mUserDataList;
    }

    /**
     * Null until the builder's initialize step or setParent has run.
     */
    public Element getParent() {
        return mParent;
    }

    public void setParent(Element parent) {
        mParent = parent;
    }
    /**
     * Fills a new OutputSettings in place through getBuiltInstance, so every setter and adder
     * writes straight into the object that build will return.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<OutputSettings> {
        private Element mParent;
        
        protected Builder(Element parent) {
            mParent = parent;
        }
        
        public Builder setTargets(List<Target> targets) {
            // Stores the given list itself; passing null leaves the settings without targets.
            getBuiltInstance().mTargets = targets;
            return this;
        }
        
        public Builder setParameters(List<TargetParamDef> parameters) {
            getBuiltInstance().mParameters = parameters;
            return this;
        }
        public Builder setDataDefinition(ItemList<AbstractDataNodeDef> dataDefinition) {
            getBuiltInstance().mDataDefs = dataDefinition;
            return this;
        }
        /**
         * A data definition list of any other type, or null, is replaced by a new empty
         * DefaultItemList first, so entries of a list set through setDataDefinition with another
         * type are dropped before the new one is added.
         */
        public Builder addDataDefinition(AbstractDataNodeDef nodeDef) {
            if (!(getBuiltInstance().mDataDefs instanceof DefaultItemList)) {
                getBuiltInstance().mDataDefs = new DefaultItemList<AbstractDataNodeDef>();
            } 
            ((DefaultItemList<AbstractDataNodeDef>)getBuiltInstance().mDataDefs).add(nodeDef);
            return this;
        }
        
        public Builder setStaple(Boolean staple) {
            getBuiltInstance().mStaple = staple;
            return this;
        }
        
        @Override
        protected OutputSettings createInstance() {
            return new OutputSettings();
        }
        /**
         * Creates the list on demand only if a setter left it null; otherwise it appends to the
         * default empty list or to the list that was set.
         */
        public Builder addParameter(TargetParamDef child) {
            if (getBuiltInstance().mParameters == null) {
                getBuiltInstance().mParameters = new ArrayList<TargetParamDef>();
            }
            getBuiltInstance().mParameters.add(child);
            return this;
        }
        public Builder setRendererMetadataKeys(List<Key> keys) {
            getBuiltInstance().mRendererMetadataKeys = keys;
            return this;
        }
        public Builder addRendererMetadataKey(Key child) {
            if (getBuiltInstance().mRendererMetadataKeys == null) {
                getBuiltInstance().mRendererMetadataKeys = new ArrayList<Key>();
            }
            getBuiltInstance().mRendererMetadataKeys.add(child);
            return this;
        }
        /**
         * Stores the given list itself; addUserData appends to that same object.
         */
        public Builder setUserData(List<UserData> data) {
            getBuiltInstance().mUserDataList = data;
            return this;
        }
        public Builder addUserData(UserData data) {
            if (getBuiltInstance().mUserDataList == null) {
                getBuiltInstance().mUserDataList = new ArrayList<UserData>();
            }
            getBuiltInstance().mUserDataList.add(data);
            return this;
        }
        /**
         * Copies parameters, targets, data definitions and the staple flag; parameters and data
         * definitions are shared by reference while each target is cloned onto the new instance.
         * The source's parameter and data definition lists must not be null, because both are
         * iterated without a check.
         */
        public Builder copyFrom(OutputSettings instanceToCopy) {
            for (TargetParamDef paramDef : instanceToCopy.mParameters) {
                addParameter(paramDef);
            }
            if (instanceToCopy.mTargets != null) {
                List<Target> targets = new ArrayList<Target>();
                for (Target target : instanceToCopy.mTargets) {
                    // Cloning with the new instance as argument gives each copied target the new
                    // settings as its owner instead of the source.
                    targets.add(target.cloneTarget(getBuiltInstance()));
                }
                setTargets(targets);
            }
            for (AbstractDataNodeDef nodeDef : instanceToCopy.mDataDefs)
                addDataDefinition(nodeDef);
            setStaple(instanceToCopy.mStaple);
            return this;
        }
        
        @Override
        protected void initialize(OutputSettings builtInstance) {
            super.initialize(builtInstance);
            builtInstance.setParent(mParent);
        }
        
    }
    
    static {
        // Register factories for deserializing
        RepresentationFactoryRegistry.getInstance().register(new DeserializedObjectRepresentationFactory<OutputSettings>(OutputSettings.class, OUTPUT_SETTINGS_KEY, false));
    }
    /**
     * Property names below identify each setter; the operations call the setter to write a value
     * into the resolved settings.
     */
    public static final String PARAMS_PROPERTY = "OutputSettings.Parameters";
    /**
     * Writes the field directly, without checks, so a null value is stored as is.
     */
    private static final AbstractElement.PropertySetter PARAMS_SETTER = new AbstractElement.PropertySetter<OutputSettings, List<TargetParamDef>>() {
        public void setProperty(OutputSettings element, List<TargetParamDef> value) {
            element.mParameters = value;
        }
        public String getPropertyName() {
            return PARAMS_PROPERTY;
        }
    };
    public static final String DATA_DEFS_PROPERTY = "OutputSettings.DataDefs";
    /**
     * Replaces the whole data definition list; the add, remove and edit methods pass a fresh copy
     * here, never a changed original.
     */
    private static final AbstractElement.PropertySetter DATA_DEFS_SETTER = new AbstractElement.PropertySetter<OutputSettings, ItemList<AbstractDataNodeDef>>() {
        public void setProperty(OutputSettings element, ItemList<AbstractDataNodeDef> value) {
            element.mDataDefs = value;
        }
        public String getPropertyName() {
            return DATA_DEFS_PROPERTY;
        }
    };
    public static final String TARGETS_PROPERTY = "OutputSettings.Targets";
    private static final AbstractElement.PropertySetter TARGETS_SETTER = new AbstractElement.PropertySetter<OutputSettings, List<Target>>() {
        public void setProperty(OutputSettings element, List<Target> value) {
            element.mTargets = value;
        }
        public String getPropertyName() {
            return TARGETS_PROPERTY;
        }
    };
    public static final String STAPLE_PROPERTY = "OutputSettings.Staple";
    private static final AbstractElement.PropertySetter STAPLE_SETTER = new AbstractElement.PropertySetter<OutputSettings, Boolean>() {
        public void setProperty(OutputSettings element, Boolean value) {
            element.mStaple = value;
        }
        public String getPropertyName() {
            return STAPLE_PROPERTY;
        }
    };
    public static final String RENDERER_METADATA_KEYS_PROPERTY = "OutputSettings.RendererMetadataKeys";
    /**
     * Property name used by the user data setter below.
     */
    public static final String USER_DATA_KEYS_PROPERTY = "OutputSettings.UserDataKeys";
    private static final AbstractElement.PropertySetter RENDERER_METADATA_KEYS_SETTER = new AbstractElement.PropertySetter<OutputSettings, List<Key>>() {
        public void setProperty(OutputSettings element, List<Key> value) {
            element.mRendererMetadataKeys = value;
        }
        public String getPropertyName() {
            return RENDERER_METADATA_KEYS_PROPERTY;
        }
    };
    /**
     * Replaces the whole user data list; its property name is USER_DATA_KEYS_PROPERTY.
     */
    private static final AbstractElement.PropertySetter USER_DATA_SETTER = new AbstractElement.PropertySetter<OutputSettings, List<UserData>>() {
        public void setProperty(OutputSettings element, List<UserData> value) {
            element.mUserDataList = value;
        }
        public String getPropertyName() {
            return USER_DATA_KEYS_PROPERTY;
        }
    };
    /**
     * Implemented by operations that can find their target settings in a given DOM.
     */
    public interface IOutputSettingsOperation extends Operation {
        
        public OutputSettings resolveOutputSettings(Element dom);
        
    }
    /**
     * Stores only the tree position of the settings' parent, so the same operation can be applied
     * to any DOM in which that position resolves.
     */
    public static class SetOutputSettingsPropertyOperation<V> extends AbstractElement.SetPropertyOperation<OutputSettings, V> implements IOutputSettingsOperation {
        public SetOutputSettingsPropertyOperation(OutputSettings outputSettings, V originalValue,
                V value, AbstractElement.PropertySetter<OutputSettings, V> propertySetter) {
            // The settings must already have a parent when the operation is created, because the
            // position is computed from it here.
            super(new TreePosition(outputSettings.getParent()), originalValue, value, propertySetter);
        }
        @Override
        protected OutputSettings resolveObject(Element dom, TreePosition position) {
            // The element at the position must implement OutputSettingsHolder, or the cast throws
            // ClassCastException; the settings it holds at that time are the ones returned.
            Element element = position.resolve(dom);
            return ((OutputSettingsHolder)element).getOutputSettings();
        }
        @Override
        public OutputSettings resolveOutputSettings(Element dom) {
            TreePosition position = getPosition();
            return resolveObject(dom, position);
        }
        @Override
        public boolean isInstantiationRequired() {
            // required, because outputSettingsInstance need to be recreated
            return true;
        }
    }
    /**
     * Adds the affected data definition to a property operation; for edits it also carries the
     * replacement definition, which stays null for adds and removes.
     */
    private static class SetOutputSettingsDefsOperation<V> extends SetOutputSettingsPropertyOperation<V> implements Part.IChangeDataDefinitionOperation<AbstractDataNodeDef> {
        private AbstractDataNodeDef mDefinition;
        private AbstractDataNodeDef mNewDefinition;
        
        public SetOutputSettingsDefsOperation(OutputSettings outputSettings, V originalValue, V value, AbstractElement.PropertySetter<OutputSettings, V> propertySetter, AbstractDataNodeDef definition) {
            super(outputSettings, originalValue, value, propertySetter);
            mDefinition = definition;
        }
        @Override
        public AbstractDataNodeDef getDefinition() {
            return mDefinition;
        }
        @Override
        public AbstractDataNodeDef getNewDefinition() {
            return mNewDefinition;
        }
        public void setNewDefinition(AbstractDataNodeDef newDefinition) {
            mNewDefinition = newDefinition;
        }
    }
    /**
     * Captures the current field value as the original value, so an operation records the state
     * from the moment it was created.
     */
    private <V> Operation setProperty(V originalValue, V value, AbstractElement.PropertySetter<OutputSettings, V> setter) {
        return new SetOutputSettingsPropertyOperation<V>(this, originalValue, value, setter);
    }
    private <V> Part.IDataDefinitionOperation modifyDataDefinition(V originalValue, V value, AbstractElement.PropertySetter<OutputSettings, V> setter, AbstractDataNodeDef definition) {
        return new SetOutputSettingsDefsOperation<V>(this, originalValue, value, setter, definition);
    }
    public Operation setParameters(List<TargetParamDef> params) {
        return setProperty(mParameters, params, PARAMS_SETTER);
    }
    /**
     * Returns null without building an operation when a definition with the same name already
     * exists. For example, with definitions a and b, adding c yields an operation whose new list
     * is a, b, c; adding another a yields null. With a non-empty list the new definition's name
     * must not be null.
     */
    public Part.IDataDefinitionOperation addDataDefinition(AbstractDataNodeDef newDef) {
        String name = newDef.getName();
        boolean exists = false;
        if (mDataDefs == null || mDataDefs.isEmpty()) {
            exists = false;
        } else {
            for (AbstractDataNodeDef def : mDataDefs) {
                if (name.equals(def.getName())) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            // A new list is built so that the operation can keep the current list as its original
            // value.
            DefaultItemList<AbstractDataNodeDef> dataDefs = new DefaultItemList<AbstractDataNodeDef>();
            if (mDataDefs != null && !mDataDefs.isEmpty()) {
                dataDefs.addAll(mDataDefs);
            }
            dataDefs.add(newDef);
            return modifyDataDefinition(mDataDefs, dataDefs, DATA_DEFS_SETTER, newDef);
        } else {
            return null;
        }
    }
    /**
     * An entry equal to def wins over one that only has the same name; among name-only matches the
     * last one seen before an equal entry is used. With entries x1 and x2 both named n and def
     * equal to neither, x2 is removed. Returns null when the list is null or empty or nothing
     * matches.
     */
    public Part.IDataDefinitionOperation removeDataDefinition(AbstractDataNodeDef def) {
        if (mDataDefs != null && !mDataDefs.isEmpty()) {
            String name = def.getName();
            AbstractDataNodeDef defByEquals = null;
            AbstractDataNodeDef defByName = null;
            // create copy
            DefaultItemList<AbstractDataNodeDef> dataDefs = new DefaultItemList<AbstractDataNodeDef>(mDataDefs);
            for (AbstractDataNodeDef currDef : dataDefs) {
                if (currDef.equals(def)) {
                    defByEquals = currDef;
                    break;
                } else if (name.equals(currDef.getName())) {
                    defByName = currDef;
                }
            }
            if (defByEquals != null) {
                dataDefs.remove(defByEquals);
            } else if (defByName != null) {
                dataDefs.remove(defByName);
            } else {
                return null;
            }
            return modifyDataDefinition(mDataDefs, dataDefs, DATA_DEFS_SETTER, def);
        } else {
            return null;
        }
    }
    /**
     * Replaces oldDef in place in a copy, keeping its index: with a, b, c and an edit of b to b2
     * the new list is a, b2, c. If oldDef is not found the copy stays unchanged but an operation
     * is still returned. Returns null only when the current list is null or empty.
     */
    public Part.IChangeDataDefinitionOperation editDataDefinition(AbstractDataNodeDef oldDef, AbstractDataNodeDef newDef) {
        if (mDataDefs != null && !mDataDefs.isEmpty()) {
            // create copy
            DefaultItemList<AbstractDataNodeDef> newDataDef = new DefaultItemList<AbstractDataNodeDef>(mDataDefs);
            int index = newDataDef.indexOf(oldDef);
            if (index >= 0) {
                newDataDef.remove(index);
                // the new value is inserted even if it is equal to the old one
                newDataDef.add(index, newDef);
            }
            Part.IDataDefinitionOperation result = modifyDataDefinition(mDataDefs, newDataDef, DATA_DEFS_SETTER, oldDef);
            if (result instanceof SetOutputSettingsDefsOperation) {
                ((SetOutputSettingsDefsOperation)result).setNewDefinition(newDef);
                return (Part.IChangeDataDefinitionOperation)result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    /**
     * Like the other setters it returns an operation and does not change the field itself.
     */
    public Operation setTargets(List<Target> targets) {
        return setProperty(mTargets, targets, TARGETS_SETTER);
    }
    public Operation setStaple(Boolean staple) {
        return setProperty(mStaple, staple, STAPLE_SETTER);
    }
    public Operation setRenderMetadataKeys(List<Key> keys) {
        return setProperty(mRendererMetadataKeys, keys, RENDERER_METADATA_KEYS_SETTER);
    }
    public Operation setUserData(List<UserData> keys) {
        return setProperty(mUserDataList, keys, USER_DATA_SETTER);
    }
    /**
     * The parent must implement OutputSettingsHolder; the cast throws otherwise.
     */
    public Operation insertTarget(Target target) {
        return new InsertTargetOperation(false, new TreePosition(getParent()), 
                (OutputSettingsHolder)getParent(), target);
    }
    public Operation deleteTarget(Target target) {
        return new DeleteTargetOperation(false, new TreePosition(getParent()),
                (OutputSettingsHolder)getParent(), target);
    }
    /**
     * Changes the list directly, without an operation. The index must lie between zero and the
     * list size or ArrayList throws; the target's parent is set to these settings.
     */
    public void addTarget(int targetIndex, Target target) {
        if (mTargets == null) {
            mTargets = new ArrayList<Target>();
        }
        mTargets.add(targetIndex, target);
        target.setParent(this);
    }
    public void addTarget(Target target) {
        if (mTargets == null) {
            mTargets = new ArrayList<Target>();
        }
        mTargets.add(target);
        target.setParent(this);
    }
    /**
     * The list must not be null. Removing the last target sets the list back to null, in line with
     * the initial state; the removed target's parent is not reset.
     */
    public void deleteTarget(int targetIndex) {
        mTargets.remove(targetIndex);
        if (mTargets.size() == 0) {
            mTargets = null;
        }
    }

    /**
     * Lets LogicDefinitionExecutor treat one target like a logic element: it supplies the target's
     * visibility and loop scripts and, per call to createOrReuseInstance, appends an instance to
     * the shared list passed in.
     */
    static class TargetLogicDefinition implements LogicDefinitionExecutor.LogicDefinition {
        private final Target mTarget;
        private final List<TargetInstance> mTargets;
        private final AbstractPartInstance mContext;
        private final OutputSettingsInstance mInstance;
        private final String mTargetMedium;
        /**
         * Path of a referenced output settings file; when set it overrides the document name
         * lookup in getScriptResourceName.
         */
        private String mOutputSettingsRefFile;

        public TargetLogicDefinition(String medium, Target target, List<TargetInstance> targets, AbstractPartInstance context, OutputSettingsInstance instance, String outputSettingsRefFile) {
            mTargetMedium = medium;
            mTarget = target;
            mTargets = targets;
            mContext = context;
            mInstance = instance;
            mOutputSettingsRefFile = outputSettingsRefFile;
        }

        @Override
        public Script getVisibleIf() {
            return mTarget.getVisibleIfScript();
        }

        @Override
        public ForEach getForEach() {
            return mTarget.getForEach();
        }

        @Override
        public void fillExpressionContext(ExpressionContext context) {
            // Fills the context with values from the settings instance, based on the target's
            // grandparent in the tree.
            mInstance.fillExpressionContext(context, mTarget.getParent().getParent());
        }

        @Override
        public DocumentName getScriptResourceName() {
            // The registered DocumentNameContext must be a DocumentNameContextDOM, or the cast
            // throws.
            DocumentNameContextDOM documentNameContext = (DocumentNameContextDOM) ContextRegistry.getInstance()
                    .get(DocumentNameContext.class);
            DocumentName docName = null;
            // The reference file path takes precedence; the part's document name is only used
            // without it, and the result is null when neither is available.
            if (mOutputSettingsRefFile != null) {
                docName = DocumentName.fromPath(mOutputSettingsRefFile);
            } else if (documentNameContext != null) {
                docName = documentNameContext.getDocumentName(mContext.getPart());
            }
            return docName;
        }

        @Override
        public String getScriptId(String paramName) {
            return mTarget.generateScriptIDPath(paramName, null);
        }

        @Override
        public void createOrReuseInstance(LogicDefinitionExecutor executor, boolean visible) {
            // A fresh context is built per call: loop node references first, then the settings
            // values, then a new script ID from the executor.
            ExpressionContext context = new ExpressionContext();
            executor.addLoopNodeRef(context);
            mInstance.fillExpressionContext(context, mTarget.getParent().getParent());
            String scriptId = executor.generateScriptId();
            context.setScriptID(scriptId);
            // Always appends a new instance to the shared list; the visible flag is passed through
            // unchanged.
            mTargets.add(mTarget.instantiate(mTargetMedium, context, visible, executor));
        }

        @Override
        public void resetChildIndex() {
            // nothing to do
        }

        @Override
        public boolean isSkipFreezing() {
            return false;
        }

        /**
         * Targets have no switch or case scripts; calling either method throws.
         */
        @Override
        public Script getSwitch() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Script getCase() {
            throw new UnsupportedOperationException();
        }
        
    }

    public static Builder builder(Element parent) {
        return new Builder(parent);
    }

    /**
     * The snapshot is taken now, so later edits to this object's fields do not change what is
     * restored, except through the shared list objects.
     */
    @Override
    public Undelete<OutputSettings> createUndelete() {
        return new UndeleteImpl(this);
    }

    /**
     * Builds a copy under the given parent by way of the builder's copyFrom.
     */
    public OutputSettings cloneOutputSettings(Element parent) {
        return new Builder(parent).copyFrom(this).build();
    }
    
    /**
     * Builds the prefix from pathPrefix plus OUTPUT_SETTING_SCRIPT_ID_PREFIX, then adds the
     * parameter name; e.g. pathPrefix P/ with no parameter gives P/OutputSettings@. The postfix
     * stays empty unless user data is given, in which case it is built from the user data name.
     */
    public String getLogId(String pathPrefix, String paramName, UserData userData) {
        String prefix = OUTPUT_SETTING_SCRIPT_ID_PREFIX;
        if (!Utils.isEmpty(pathPrefix)) {
            prefix = pathPrefix + prefix;
        }
        if (!Utils.isEmpty(paramName)) {
            prefix = ScriptIdGenerator.genScriptIdWithParam(prefix, paramName);
        }
        String postfix = "";
        if (userData != null) {
            postfix = ScriptIdGenerator.genScriptIdUserName(postfix, userData.getName());
        }
        String result = AbstractElement.generateScriptIDPath(getParent(), prefix, postfix);
        return result;
    }

    /**
     * Prefers the URI of an OutputSettingsRef held by the parent; otherwise it asks TonicDOMUtils
     * for the parent's owner URI. The parent must implement OutputSettingsHolder.
     */
    private String getOwnerRef() {
        Element parent = getParent();
        OutputSettingsRef outputSettingsRef = ((OutputSettingsHolder)parent).getOutputSettingsRef();
        String uri = null;
        if (outputSettingsRef != null) {
            uri = outputSettingsRef.getUri();
        } else {
            uri = TonicDOMUtils.getUriOwner(parent);
        }
        return uri;
    }
    
    /**
     * Uses the same prefix and postfix rules as getLogId, but also resolves the owner reference
     * against the root's base folder; when that gives a document name, the source-aware overload
     * is used, otherwise the ID is built from the parent alone.
     */
    public String generateScriptID(String pathPrefix, String paramName, UserData userData, ScriptIdPostfix scriptIdPostfix) {
        String prefix = OUTPUT_SETTING_SCRIPT_ID_PREFIX;
        if (!Utils.isEmpty(pathPrefix)) {
            prefix = pathPrefix + prefix;
        }
        if (!Utils.isEmpty(paramName)) {
            prefix = ScriptIdGenerator.genScriptIdWithParam(prefix, paramName);
        }
        String postfix = "";
        
        if (userData != null) {
            postfix = ScriptIdGenerator.genScriptIdUserName(postfix, userData.getName());
        }
        
        de.dorrevia.mtext.resource.FolderName base = getBase();
        String ref = getOwnerRef();
        de.dorrevia.mtext.resource.DocumentName source = null;
        if (!Utils.isEmpty(ref)) {
            source = getResourcePath(base, ref);
        }
        Element parent = getParent();
        String result;
        if (source != null) {
            result = AbstractElement.generateScriptID(source, parent, prefix, postfix, scriptIdPostfix);
        } else {
            result = AbstractElement.generateScriptID(parent, prefix, postfix, scriptIdPostfix);
        }
        return result;
    }
    
    /**
     * Requires a parent whose root is available.
     */
    private FolderName getBase() {
        return getParent().getRoot().getBase();
    }
    
    /**
     * The unresolved name from the path is the fallback in every case: an empty path, no
     * registered ResourceLoaderContext, or a ResourceLoaderException during resolution.
     */
    private static DocumentName getResourcePath(FolderName base, String resourcePath) {
        DocumentName documentName = DocumentName.fromPath(resourcePath);
        if (!Utils.isEmpty(resourcePath)) {
            ResourceLoaderContext loader = ContextRegistry.getInstance().get(
                    ResourceLoaderContext.class);
            if (loader != null) {
                try {
                    return loader.getResourceLoader().resolveResourceName(base, documentName, null); 
                } catch (ResourceLoaderException e) {
                    return documentName;
                }
            } else {
                return documentName;
            }
        } else {
            return documentName;
        }
    }
    
    /**
     * Each failure is passed to the global handler and the loop goes on, so one broken reference
     * does not stop the remaining ones from loading. The data definition list must not be null.
     */
    public void loadDataDefinitionRefs() {
        for (AbstractDataNodeDef def : mDataDefs) {
            try {
                def.loadRef();
            } catch(ResourceLoaderException e) {
                ResourceLoaderException.globalHandler(e, false); 
            }
        }
    }
    
}
