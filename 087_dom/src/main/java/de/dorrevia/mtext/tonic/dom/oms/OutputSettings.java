/*
 * Holds the output configuration attached to one DOM element: target parameters, targets, data
 * definitions, a staple flag, user data and renderer metadata keys. Edits through the
 * set/add/remove/edit methods do not touch the fields; they return Operation objects that carry
 * the current value, a new value and a static PropertySetter. Those objects find their
 * OutputSettings again through the parent's TreePosition and the OutputSettingsHolder found there.
 * Instances are made by Builder, which applies the parent last, in initialize. Script and log IDs
 * are built from a fixed prefix, the parent's tree path and, where available, the document that
 * owns the settings; TargetLogicDefinition lets LogicDefinitionExecutor turn one Target into
 * TargetInstances.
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

public class OutputSettings implements Undeletable<OutputSettings>, RendererMetadataKeysContainer
{
    public static final Resource.RepresentationKey<OutputSettings> OUTPUT_SETTINGS_KEY = new Resource.RepresentationKey<>("output_settings");

    /**
     * Runs once, when the class is initialised, and registers a deserializing factory under
     * OUTPUT_SETTINGS_KEY in the shared RepresentationFactoryRegistry.
     */
    static
    {
        RepresentationFactoryRegistry.getInstance().register(new DeserializedObjectRepresentationFactory(
                OutputSettings.class, OUTPUT_SETTINGS_KEY, false));
    }

    /**
     * Every log ID and script ID built below starts from this prefix; a non-empty path prefix goes
     * in front of it, so "P" gives "POutputSettings@".
     */
    public static final String OUTPUT_SETTING_SCRIPT_ID_PREFIX = "OutputSettings@";
    static final String DATA_DEF_PREFIX = OUTPUT_SETTING_SCRIPT_ID_PREFIX;

    private List<TargetParamDef> mParameters = new ArrayList<TargetParamDef>();
    /**
     * Starts as null, not as an empty list, and deleteTarget(int) sets it back to null when the
     * last target is removed, so readers of getTargets must handle null.
     */
    private List<Target> mTargets;
    private ItemList<AbstractDataNodeDef> mDataDefs = new DefaultItemList<>();
    private Boolean mStaple = Boolean.FALSE;
    private List<UserData> mUserDataList = new ArrayList<>();
    private List<Key> mRendererMetadataKeys = new ArrayList<Key>();

    /**
     * Anchor for every operation made here: its TreePosition is taken when the operation is built,
     * and getOwnerRef, insertTarget and deleteTarget(Target) cast it to OutputSettingsHolder.
     */
    private Element mParent;

    /**
     * Private; Builder.createInstance calls it, and the builder then fills the fields and sets the
     * parent.
     */
    private OutputSettings()
    {
    }

    public List<TargetParamDef> getParameters()
    {
        return mParameters;
    }


    /**
     * May return null when no target has been added; see mTargets.
     */
    public List<Target> getTargets()
    {
        return mTargets;
    }

    public ItemList<AbstractDataNodeDef> getDataDefinition()
    {
        return mDataDefs;
    }

    @Attribute(name = "staple")
    public Boolean getStaple()
    {
        return mStaple;
    }

    @Override
    public List<Key> getRendererMetadataKeys()
    {
        return mRendererMetadataKeys;
    }

    public List<UserData> getUserData()
    {
        return mUserDataList;
    }

    public Element getParent()
    {
        return mParent;
    }

    /**
     * Changes only this reference; the targets' own parent links are left alone, and operations
     * built earlier keep the position they captured.
     */
    public void setParent(Element parent)
    {
        mParent = parent;
    }

    /**
     * Lets code that applies an operation get the OutputSettings it affects from whichever DOM it
     * is given, not from the instance the operation was built on.
     */
    public interface IOutputSettingsOperation extends Operation
    {
        OutputSettings resolveOutputSettings(Element dom);
    }

    /**
     * Stores a TreePosition of the owning element rather than a reference to this object, so the
     * change is applied to whatever OutputSettings the holder at that position returns in the DOM
     * given to it.
     */
    public static class SetOutputSettingsPropertyOperation<V> extends AbstractElement.SetPropertyOperation<OutputSettings, V>
            implements IOutputSettingsOperation
    {
        public SetOutputSettingsPropertyOperation(OutputSettings outputSettings, V originalValue,
                V value, AbstractElement.PropertySetter<OutputSettings, V> propertySetter)
        {
            // The parent is read here, at construction, so setParent must have run before any
            // operation is created.
            super(new TreePosition(outputSettings.getParent()), originalValue, value, propertySetter);
        }

        @Override
        protected OutputSettings resolveObject(Element dom, TreePosition position)
        {
            Element element = position.resolve(dom);
            // The element at the stored position must implement OutputSettingsHolder, or this cast
            // throws ClassCastException.
            return ((OutputSettingsHolder)element).getOutputSettings();
        }

        @Override
        public OutputSettings resolveOutputSettings(Element dom)
        {
            TreePosition position = getPosition();
            return resolveObject(dom, position);
        }

        @Override
        public boolean isInstantiationRequired()
        {
            return true;
        }
    }

    /**
     * Adds the changed definition to a property operation so it can be handled as a data
     * definition change; mDefinition is the definition passed to add, remove or edit, and
     * mNewDefinition is filled in only by editDataDefinition and is null otherwise.
     */
    private static class SetOutputSettingsDefsOperation<V> extends SetOutputSettingsPropertyOperation<V>
            implements Part.IChangeDataDefinitionOperation<AbstractDataNodeDef>
    {
        private AbstractDataNodeDef mDefinition;
        private AbstractDataNodeDef mNewDefinition;

        public SetOutputSettingsDefsOperation(OutputSettings outputSettings, V originalValue,
                V value, AbstractElement.PropertySetter<OutputSettings, V> propertySetter,
                AbstractDataNodeDef definition)
        {
            super(outputSettings, originalValue, value, propertySetter);
            mDefinition = definition;
        }

        @Override
        public AbstractDataNodeDef getDefinition()
        {
            return mDefinition;
        }

        @Override
        public AbstractDataNodeDef getNewDefinition()
        {
            return mNewDefinition;
        }

        public void setNewDefinition(AbstractDataNodeDef newDefinition)
        {
            mNewDefinition = newDefinition;
        }
    }

    /**
     * The current field value is read when the calling method runs and passed as the original
     * value, next to the requested one.
     */
    private <V> Operation setProperty(V originalValue, V value, AbstractElement.PropertySetter<OutputSettings, V> setter)
    {
        return new SetOutputSettingsPropertyOperation<V>(this, originalValue, value, setter);
    }

    private <V> Part.IDataDefinitionOperation modifyDataDefinition(V originalValue, V value,
            AbstractElement.PropertySetter<OutputSettings, V> setter, AbstractDataNodeDef definition)
    {
        return new SetOutputSettingsDefsOperation<V>(this, originalValue, value, setter, definition);
    }
    public static final String PARAMS_PROPERTY = "OutputSettings.Parameters";
    /**
     * The setters below write the fields directly; they are called from the operations, never by
     * the public set methods themselves, and each reports a distinct property name.
     */
    private static final AbstractElement.PropertySetter PARAMS_SETTER = new AbstractElement.PropertySetter<OutputSettings, List<TargetParamDef>>() {
        public void setProperty(OutputSettings element, List<TargetParamDef> value)
        {
            element.mParameters = value;
        }

        public String getPropertyName()
        {
            return PARAMS_PROPERTY;
        }
    };

    public static final String DATA_DEFS_PROPERTY = "OutputSettings.DataDefs";
    private static final AbstractElement.PropertySetter DATA_DEFS_SETTER = new AbstractElement.PropertySetter<OutputSettings, ItemList<AbstractDataNodeDef>>() {
        public void setProperty(OutputSettings element, ItemList<AbstractDataNodeDef> value)
        {
            element.mDataDefs = value;
        }

        public String getPropertyName()
        {
            return DATA_DEFS_PROPERTY;
        }
    };

    public static final String TARGETS_PROPERTY = "OutputSettings.Targets";
    private static final AbstractElement.PropertySetter TARGETS_SETTER = new AbstractElement.PropertySetter<OutputSettings, List<Target>>() {
        public void setProperty(OutputSettings element, List<Target> value)
        {
            element.mTargets = value;
        }

        public String getPropertyName()
        {
            return TARGETS_PROPERTY;
        }
    };

    public static final String STAPLE_PROPERTY = "OutputSettings.Staple";
    private static final AbstractElement.PropertySetter STAPLE_SETTER = new AbstractElement.PropertySetter<OutputSettings, Boolean>() {
        public void setProperty(OutputSettings element, Boolean value)
        {
            element.mStaple = value;
        }

        public String getPropertyName()
        {
            return STAPLE_PROPERTY;
        }
    };

    public static final String RENDERER_METADATA_KEYS_PROPERTY = "OutputSettings.RendererMetadataKeys";
    /**
     * Although the name says keys, this constant is the property name of USER_DATA_SETTER, which
     * replaces the whole UserData list.
     */
    public static final String USER_DATA_KEYS_PROPERTY = "OutputSettings.UserDataKeys";
    private static final AbstractElement.PropertySetter RENDERER_METADATA_KEYS_SETTER = new AbstractElement.PropertySetter<OutputSettings, List<Key>>() {
        public void setProperty(OutputSettings element, List<Key> value)
        {
            element.mRendererMetadataKeys = value;
        }

        public String getPropertyName()
        {
            return RENDERER_METADATA_KEYS_PROPERTY;
        }
    };

    private static final AbstractElement.PropertySetter USER_DATA_SETTER = new AbstractElement.PropertySetter<OutputSettings, List<UserData>>() {
        public void setProperty(OutputSettings element, List<UserData> value)
        {
            element.mUserDataList = value;
        }

        public String getPropertyName()
        {
            return USER_DATA_KEYS_PROPERTY;
        }
    };

    /**
     * Nothing changes until the returned operation is applied; the current list is passed in as
     * the original value.
     */
    public Operation setParameters(List<TargetParamDef> params)
    {
        return setProperty(mParameters, params, PARAMS_SETTER);
    }

    /**
     * Refuses duplicates by name: with definitions named a and b, adding b returns null, while
     * adding c returns an operation whose new list is a, b, c. The new list is built from scratch,
     * so mDataDefs is not modified here; with no current definitions the new list holds only
     * newDef.
     */
    public Part.IDataDefinitionOperation addDataDefinition(AbstractDataNodeDef newDef)
    {
        String name = newDef.getName();
        DefaultItemList<AbstractDataNodeDef> dataDefs;
        if (mDataDefs != null && !mDataDefs.isEmpty())
        {
            for (AbstractDataNodeDef def : mDataDefs)
            {
                if (name.equals(def.getName()))
                {
                    return null;
                }
            }
        }
        dataDefs = new DefaultItemList<AbstractDataNodeDef>();
        if (mDataDefs != null && !mDataDefs.isEmpty())
        {
            dataDefs.addAll(mDataDefs);
        }
        dataDefs.add(newDef);
        return modifyDataDefinition(mDataDefs, dataDefs, DATA_DEFS_SETTER, newDef);
    }

    /**
     * Looks for a definition equal to def first; without one, it removes the last entry whose name
     * matches, because later matches overwrite defByName. Returns null when there are no
     * definitions or nothing matches. The returned operation carries the def argument, not the
     * entry actually removed.
     */
    public Part.IDataDefinitionOperation removeDataDefinition(AbstractDataNodeDef def)
    {
        if (mDataDefs != null && !mDataDefs.isEmpty())
        {
            DefaultItemList<AbstractDataNodeDef> dataDefs;
            AbstractDataNodeDef defByEquals = null;
            AbstractDataNodeDef defByName = null;

            String name = def.getName();

            // The removal is made on a new list built from mDataDefs; the field itself is only
            // replaced when the operation is applied.
            dataDefs = new DefaultItemList<AbstractDataNodeDef>(mDataDefs);

            // The break on an equal entry means a name match found earlier is ignored, since
            // defByEquals is checked first below.
            for (AbstractDataNodeDef currDef : dataDefs)
            {
                if (currDef.equals(def))
                {
                    defByEquals = currDef;
                    break;
                }
                if (name.equals(currDef.getName()))
                {
                    defByName = currDef;
                }
            }
            if (defByEquals != null)
            {
                dataDefs.remove(defByEquals);
            }
            else if (defByName != null)
            {
                dataDefs.remove(defByName);
            }
            else
            {
                return null;
            }
            return modifyDataDefinition(mDataDefs, dataDefs, DATA_DEFS_SETTER, def);
        }
        else
        {
            return null;
        }
    }

    /**
     * Puts newDef at the position of oldDef, found by indexOf and so by equals. If oldDef is not
     * present, the new list has the same entries as the old one and an operation is still
     * returned. Returns null when there are no definitions.
     */
    public Part.IChangeDataDefinitionOperation editDataDefinition(AbstractDataNodeDef oldDef,
            AbstractDataNodeDef newDef)
    {
        if (mDataDefs != null && !mDataDefs.isEmpty())
        {
            DefaultItemList<AbstractDataNodeDef> newDataDef =
                    new DefaultItemList<AbstractDataNodeDef>(mDataDefs);
            int index = newDataDef.indexOf(oldDef);
            if (index >= 0)
            {
                newDataDef.remove(index);
                newDataDef.add(index, newDef);
            }
            Part.IDataDefinitionOperation result =
                    modifyDataDefinition(mDataDefs, newDataDef, DATA_DEFS_SETTER, oldDef);
            if (result instanceof SetOutputSettingsDefsOperation)
            {
                ((SetOutputSettingsDefsOperation<?>)result).setNewDefinition(newDef);
                return (Part.IChangeDataDefinitionOperation)result;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    public Operation setTargets(List<Target> targets)
    {
        return setProperty(mTargets, targets, TARGETS_SETTER);
    }

    public Operation setStaple(Boolean staple)
    {
        return setProperty(mStaple, staple, STAPLE_SETTER);
    }

    public Operation setRenderMetadataKeys(List<Key> keys)
    {
        return setProperty(mRendererMetadataKeys, keys, RENDERER_METADATA_KEYS_SETTER);
    }

    public Operation setUserData(List<UserData> keys)
    {
        return setProperty(mUserDataList, keys, USER_DATA_SETTER);
    }

    /**
     * Builds an operation anchored at the parent's position; the parent must be an
     * OutputSettingsHolder because of the cast.
     */
    public Operation insertTarget(Target target)
    {
        return new InsertTargetOperation(false, new TreePosition(getParent()),
                (OutputSettingsHolder)getParent(), target);
    }

    public Operation deleteTarget(Target target)
    {
        return new DeleteTargetOperation(false, new TreePosition(getParent()),
                (OutputSettingsHolder)getParent(), target);
    }

    /**
     * Changes the list at once, with no operation: creates it when null, inserts at targetIndex
     * (out of range throws IndexOutOfBoundsException) and makes this object the target's parent.
     */
    public void addTarget(int targetIndex, Target target)
    {
        if (mTargets == null)
        {
            mTargets = new ArrayList<Target>();
        }
        mTargets.add(targetIndex, target);
        target.setParent(this);
    }

    /**
     * Same as the indexed form, but appends at the end of the list.
     */
    public void addTarget(Target target)
    {
        if (mTargets == null)
        {
            mTargets = new ArrayList<Target>();
        }
        mTargets.add(target);
        target.setParent(this);
    }

    /**
     * Requires a non-null list and a valid index. Sets the list back to null when it becomes
     * empty, so a settings object with no targets looks the same as a new one. The removed target
     * keeps its parent link.
     */
    public void deleteTarget(int targetIndex)
    {
        mTargets.remove(targetIndex);
        if (mTargets.size() == 0)
        {
            mTargets = null;
        }
    }

    /**
     * Adapts a single Target to LogicDefinitionExecutor. Visibility and looping come from the
     * target, while switch and case are not supported and throw. Each created TargetInstance is
     * appended to mTargets, a list supplied by the caller and shared across calls.
     */
    static class TargetLogicDefinition implements LogicDefinitionExecutor.LogicDefinition
    {
        private final Target mTarget;
        private final List<TargetInstance> mTargets;
        private final AbstractPartInstance mContext;
        private final OutputSettingsInstance mInstance;
        private final String mTargetMedium;
        /**
         * Path of a referenced output settings file; when non-null it takes precedence over the
         * part's document name in getScriptResourceName.
         */
        private String mOutputSettingsRefFile;

        public TargetLogicDefinition(String medium, Target target, List<TargetInstance> targets,
                AbstractPartInstance context, OutputSettingsInstance instance,
                String outputSettingsRefFile)
        {
            mTargetMedium = medium;
            mTarget = target;
            mTargets = targets;
            mContext = context;
            mInstance = instance;
            mOutputSettingsRefFile = outputSettingsRefFile;
        }

        @Override
        public Script getVisibleIf()
        {
            return mTarget.getVisibleIfScript();
        }

        @Override
        public Script getSwitch()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Script getCase()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public ForEach getForEach()
        {
            return mTarget.getForEach();
        }

        @Override
        public void fillExpressionContext(ExpressionContext context)
        {
            // A target's parent is the OutputSettings set in addTarget, and that object's parent
            // is the owning element, so the context is filled for that element.
            mInstance.fillExpressionContext(context, mTarget.getParent().getParent());

        }

        /**
         * Resolution order: the reference file path when one was given, otherwise the document
         * name of the context part from the registered DocumentNameContext, otherwise null.
         */
        @Override
        public DocumentName getScriptResourceName()
        {
            DocumentNameContextDOM documentNameContext =
                    (DocumentNameContextDOM)ContextRegistry.getInstance().get(
                            DocumentNameContext.class);
            DocumentName docName = null;

            if (mOutputSettingsRefFile != null)
            {
                docName = DocumentName.fromPath(mOutputSettingsRefFile);
            }
            else if (documentNameContext != null)
            {
                docName = documentNameContext.getDocumentName(mContext.getPart());
            }
            return docName;
        }

        @Override
        public String getScriptId(String paramName)
        {
            // Delegates to the target with no second argument, so the result depends only on
            // paramName.
            return mTarget.generateScriptIDPath(paramName, null);
        }

        @Override
        public void resetChildIndex()
        {

        }

        /**
         * Always creates a new instance and never reuses one. The steps are: add the executor's
         * loop node reference to a fresh context, fill it for the owning element, stamp it with an
         * executor-generated script ID, and instantiate for the medium. An instance is added even
         * when visible is false; the flag is only handed to Target.instantiate.
         */
        @Override
        public void createOrReuseInstance(LogicDefinitionExecutor executor, boolean visible)
        {
            ExpressionContext context = new ExpressionContext();
            executor.addLoopNodeRef(context);
            mInstance.fillExpressionContext(context, mTarget.getParent().getParent());
            String scriptId = executor.generateScriptId();
            context.setScriptID(scriptId);
            mTargets.add(mTarget.instantiate(mTargetMedium, context, visible, executor));
        }

        @Override
        public boolean isSkipFreezing()
        {
            return false;
        }
    }

    /**
     * Writes straight into the instance under construction. The set methods store the lists passed
     * in by reference, while the add methods append to whatever list is there and create one when
     * it is null.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<OutputSettings>
    {
        private Element mParent;

        protected Builder(Element parent)
        {
            mParent = parent;
        }

        public Builder setTargets(List<Target> targets)
        {
            getBuiltInstance().mTargets = targets;
            return this;
        }

        public Builder setParameters(List<TargetParamDef> parameters)
        {
            getBuiltInstance().mParameters = parameters;
            return this;
        }

        public Builder setDataDefinition(ItemList<AbstractDataNodeDef> dataDefinition)
        {
            getBuiltInstance().mDataDefs = dataDefinition;
            return this;
        }

        /**
         * Any ItemList that is not a DefaultItemList, including null, is replaced by an empty
         * DefaultItemList first, so entries of another list type are dropped.
         */
        public Builder addDataDefinition(AbstractDataNodeDef nodeDef)
        {
            if (!(getBuiltInstance().mDataDefs instanceof DefaultItemList))
            {
                getBuiltInstance().mDataDefs = new DefaultItemList<AbstractDataNodeDef>();
            }
            ((DefaultItemList)getBuiltInstance().mDataDefs).add(nodeDef);
            return this;
        }

        public Builder setStaple(Boolean staple)
        {
            getBuiltInstance().mStaple = staple;
            return this;
        }

        @Override
        protected OutputSettings createInstance()
        {
            return new OutputSettings();
        }

        public Builder addParameter(TargetParamDef child)
        {
            if (getBuiltInstance().mParameters == null)
            {
                getBuiltInstance().mParameters = new ArrayList<TargetParamDef>();
            }
            getBuiltInstance().mParameters.add(child);
            return this;
        }

        public Builder setRendererMetadataKeys(List<Key> keys)
        {
            getBuiltInstance().mRendererMetadataKeys = keys;
            return this;
        }

        public Builder addRendererMetadataKey(Key child)
        {
            if (getBuiltInstance().mRendererMetadataKeys == null)
            {
                getBuiltInstance().mRendererMetadataKeys = new ArrayList<Key>();
            }
            getBuiltInstance().mRendererMetadataKeys.add(child);
            return this;
        }

        public Builder setUserData(List<UserData> data)
        {
            getBuiltInstance().mUserDataList = data;
            return this;
        }

        public Builder addUserData(UserData data)
        {
            if (getBuiltInstance().mUserDataList == null)
            {
                getBuiltInstance().mUserDataList = new ArrayList<UserData>();
            }
            getBuiltInstance().mUserDataList.add(data);
            return this;
        }

        /**
         * Appends onto the builder's current lists. Parameters, data definitions, user data and
         * metadata keys are added entry by entry with the same objects, while targets are cloned
         * with the built instance as their new owner. The source's mParameters and mDataDefs must
         * be non-null, because they are iterated without a check; user data, metadata keys and
         * targets may be null.
         */
        public Builder copyFrom(OutputSettings instanceToCopy)
        {
            for (TargetParamDef paramDef : instanceToCopy.mParameters)
            {
                addParameter(paramDef);
            }
            if (instanceToCopy.mTargets != null)
            {
                List<Target> targets = new ArrayList<Target>();
                for (Target target : instanceToCopy.mTargets)
                {
                    targets.add(target.cloneTarget(getBuiltInstance()));
                }
                setTargets(targets);
            }
            for (AbstractDataNodeDef nodeDef : instanceToCopy.mDataDefs)
            {
                addDataDefinition(nodeDef);
            }
            setStaple(instanceToCopy.mStaple);
            if (instanceToCopy.mUserDataList != null)
            {
                for (UserData data : instanceToCopy.mUserDataList)
                {
                    addUserData(data);
                }
            }
            if (instanceToCopy.mRendererMetadataKeys != null)
            {
                for (Key key : instanceToCopy.mRendererMetadataKeys)
                {
                    addRendererMetadataKey(key);
                }
            }
            return this;
        }

        @Override
        protected void initialize(OutputSettings builtInstance)
        {
            super.initialize(builtInstance);
            builtInstance.setParent(mParent);
        }

    }

    public static Builder builder(Element parent)
    {
        return new Builder(parent);
    }

    /**
     * Captures the field lists of the deleted settings by reference, not copies, together with the
     * parent, and rebuilds an OutputSettings holding those same lists when create is called.
     */
    static class UndeleteImpl implements Undelete<OutputSettings>
    {
        private Builder mBuilder;

        public UndeleteImpl(OutputSettings outputSettings)
        {
            mBuilder = OutputSettings.builder(outputSettings.getParent());
            initializeBuilder(outputSettings);
        }

        private void initializeBuilder(OutputSettings outputSettings)
        {
            mBuilder.setTargets(outputSettings.getTargets());
            mBuilder.setParameters(outputSettings.getParameters());
            mBuilder.setUserData(outputSettings.mUserDataList);
            mBuilder.setRendererMetadataKeys(outputSettings.getRendererMetadataKeys());
            mBuilder.setDataDefinition(outputSettings.getDataDefinition());
            mBuilder.setStaple(outputSettings.getStaple());
        }

        @Override
        public OutputSettings create(Element dom)
        {
            OutputSettings result = mBuilder.build();
            return result;
        }
    }

    @Override
    public Undelete<OutputSettings> createUndelete()
    {
        return new UndeleteImpl(this);
    }

    /**
     * The targets are cloned with the new instance as their owner; the other entries are shared
     * with this object, though they sit in new lists.
     */
    public OutputSettings cloneOutputSettings(Element parent)
    {
        return new Builder(parent).copyFrom(this).build();
    }

    /**
     * Builds the ID in three steps: the optional path prefix goes before the fixed prefix, a
     * non-empty paramName is added through genScriptIdWithParam, and a non-null userData supplies
     * its name as postfix through genScriptIdUserName. For pathPrefix "P", paramName "x" and no
     * user data, the prefix is "POutputSettings@" with x added, and the postfix is empty. The
     * result is then placed on the parent's path.
     */
    public String getLogId(String pathPrefix, String paramName, UserData userData)
    {
        String prefix = OUTPUT_SETTING_SCRIPT_ID_PREFIX;
        if (!Utils.isEmpty(pathPrefix))
        {
            prefix = pathPrefix + prefix;
        }
        if (!Utils.isEmpty(paramName))
        {
            prefix = ScriptIdGenerator.genScriptIdWithParam(prefix, paramName);
        }
        String postfix = "";
        if (userData != null)
        {
            postfix = ScriptIdGenerator.genScriptIdUserName(postfix, userData.getName());
        }
        String result = AbstractElement.generateScriptIDPath(getParent(), prefix, postfix);
        return result;
    }
    /**
     * Prefers the URI of the holder's OutputSettingsRef. If a ref exists but its URI is null, null
     * is returned; TonicDOMUtils.getUriOwner is used only when there is no ref at all.
     */
    private String getOwnerRef()
    {
        Element parent = getParent();
        OutputSettingsRef outputSettingsRef = ((OutputSettingsHolder) parent).getOutputSettingsRef();
        String uri = null;
        if (outputSettingsRef != null)
        {
            uri = outputSettingsRef.getUri();
        }
        else
        {
            uri = TonicDOMUtils.getUriOwner(parent);
        }

        return uri;
    }

    /**
     * Uses the same prefix and postfix as getLogId. In addition, when the owner ref is non-empty,
     * it resolves that ref against the root's base folder and passes the resulting document as the
     * source of the ID. With an empty ref, the ID is generated from the parent alone.
     */
    public String generateScriptID(String pathPrefix, String paramName, UserData userData,
            ScriptIdPostfix scriptIdPostfix)
    {
        String prefix = OUTPUT_SETTING_SCRIPT_ID_PREFIX;
        if (!Utils.isEmpty(pathPrefix))
        {
            prefix = pathPrefix + prefix;
        }
        if (!Utils.isEmpty(paramName))
        {
            prefix = ScriptIdGenerator.genScriptIdWithParam(prefix, paramName);
        }
        String postfix = "";
        if (userData != null)
        {
            postfix = ScriptIdGenerator.genScriptIdUserName(postfix, userData.getName());
        }
        FolderName base = getBase();
        String ref = getOwnerRef();
        DocumentName source = null;
        if (!Utils.isEmpty(ref))
        {
            source = getResourcePath(base, ref);
        }
        String result;
        Element parent = getParent();
        if (source != null)
        {
            result =
                    AbstractElement.generateScriptID(source, parent, prefix, postfix,
                            scriptIdPostfix);
        }
        else
        {
            result = AbstractElement.generateScriptID(parent, prefix, postfix, scriptIdPostfix);
        }
        return result;
    }

    /**
     * The base folder of the DOM root above the parent; owner refs are resolved relative to it.
     */
    private FolderName getBase()
    {
        return getParent().getRoot().getBase();
    }

    /**
     * Returns the name resolved by the registered resource loader when one exists. If no
     * ResourceLoaderContext is registered, the path is empty, or resolution throws
     * ResourceLoaderException, the plain DocumentName built from the path is returned instead.
     */
    private static DocumentName getResourcePath(FolderName base, String resourcePath)
    {
        DocumentName documentName = DocumentName.fromPath(resourcePath);
        if (!Utils.isEmpty(resourcePath))
        {
            ResourceLoaderContext loader =
                    ContextRegistry.getInstance().get(
                            ResourceLoaderContext.class);
            if (loader != null)
            {
                try
                {
                    return loader.getResourceLoader().resolveResourceName(base, documentName, null);
                }
                catch (ResourceLoaderException e)
                {
                    return documentName;
                }
            }
        }
        return documentName;
    }

    /**
     * Loads each definition's reference in list order. A failure is handed to the global handler
     * with false, and the loop goes on with the remaining definitions. mDataDefs must not be null
     * here.
     */
    public void loadDataDefinitionRefs()
    {
        for (AbstractDataNodeDef def : mDataDefs)
        {
            try
            {
                def.loadRef();
            }
            catch (ResourceLoaderException e)
            {
                ResourceLoaderException.globalHandler(e, false);
            }
        }
    }
}
