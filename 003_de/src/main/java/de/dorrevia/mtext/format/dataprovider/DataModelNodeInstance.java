package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.data.Node;
import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.format.dataprovider.script.IScriptErrorSource;
import de.dorrevia.mtext.format.util.SpecialCharacterEscaper;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
* A Data provider that corresponds to a node from
* a {@link DataModel}.
*/
public class DataModelNodeInstance extends GenericDataProvider implements DataProvider, IDataModelNodeHolder, IAbsentDataModelNodeInstanceParent, IScriptErrorSource, Node
{
    /**
     * the model node
     */
    protected final DataModelNode mNode;

    /**
     * parent DataProvider
     */
    private DataModelNodeInstance mParent;
    
    /**
     * specifies whether this instance has been modified manually
     * in runtime or not
     */
    private boolean mValueModified;    
    
    /**
     * specifies whether this instance is in error state that has been
     * set during evaluation or not
     */
    private boolean mErrorState;
    
    /**
     * map of DataModelAbsentNodeInstances, used to represent absent
     * XML target structures in a DataModel-based OutputFormat
     */
    private Map<String, Map<Integer, AbsentDataModelNodeInstance>> mAbsentChildrenMap;

    /**
     * validation flag
     */
    private boolean mValueValidated;

    /**
     * indicates that the script of this node has already been computed
     */
    private boolean mAlreadyComputed;

    /**
     * indicates that a script of this node is currently in progress
     */
    private boolean mScriptInProgress;
    
    /**
     * if set this handler is used to report validation messages;
     * otherwise, it is searched in the parent hierarchy 
     */
    private DataModel.DataModelValidationHandler mValidationHandler;
    
    /**
     * stores a decription for the value
     */
    private String mValueDescription;

    /**
     * indicates that the children of this node have been created
     */
    private boolean mChildrenCreated;

    /**
     * indicates that the direct children of this node have been created
     */
    private boolean mDirectChildrenCreated;
    
    /**
     * combined output format and script value
     */
    private String mScriptFormatedValue = "";

    /**
     * an interface that allows to resets the properties of datamapping
     * children nodes
     */
    public interface ResetableChild {
        public void resetChildProperty(String name);
    }
    
    /**
     * constructor
     *
     * @param node The model node this instance corresponds to
     * @param parent The parent instance or null
     */
    protected DataModelNodeInstance(DataModelNode node, DataModelNodeInstance parent)
    {
        super(node.getName());
        mNode = node;
        mParent = parent;
    }

    
    /**
     * retrieves the value description
     *
     * @return the value description
     */
    public String getValueDescription()
    {
        return mValueDescription;
    }
    
    /**
     * sets the value description
     *
     * @param valueDescription The value description to be set
     */
    public void setValueDescription(String valueDescription)
    {
        mValueDescription = valueDescription;
    }
    
    @Override
    public void removeAll() {
        // Parent links of model-bound children are cleared before the list is emptied, so removed
        // instances no longer reach this node through getParent().
        if(mChildrenList != null) {
            for(DataProvider child : mChildrenList) {
                if(child instanceof DataModelNodeInstance) {
                    final DataModelNodeInstance dataModelNodeInstance = (DataModelNodeInstance) child;
                    dataModelNodeInstance.setParent(null);
                }                
            }
        }
        super.removeAll();
    }

    /**
     * creates a child for a tree parser item
     */
    protected DataProvider createChild(DataProvider from, boolean mergeExistingMultipleInst)
    {
        // The name is matched case-sensitively, unlike createChild(String), which matches
        // case-insensitively. The merge flag is not passed on.
        String nodeName = from.getNodeName();
        return createChild(nodeName, from, false);
    }

    /**
     * creates a child node instance using the provided name
     *
     * @return A reference to the created child
     */
    public GenericDataProvider createChild(String name)
    {
        return (GenericDataProvider) createChild(name, null, true);
    }

    /**
     * creates a child for a node name, either from the node definition
     * or - if the name is not a child representation - from the provided
     * DataProvider
     *
     * @param name The node (or variable) name
     * @param defaultProvider The provider to use if there is no node corresponding
     *             to the provided name
     *
     * @return The existing or created child (DataModelNodeInstance if there
     *             has been a corresponding node entry in the DataModel; in that
     *             case the DataModelNodeInstance is added to the children
     *             of this ParserItem
     */
    private DataProvider createChild(String name, DataProvider defaultProvider,
            boolean nameCaseInsensitive)
    {
        // If the model defines a child with this name, a model-bound instance is created.
        // Otherwise the given provider, or a new empty GenericDataProvider, is added as a plain
        // child.
        DataModelNode childNode = mNode.getChildByName(name, nameCaseInsensitive);
        final DataProvider result;
        if(childNode != null) {
            result = createChildFromNode(childNode);
        }
        else {
            if(defaultProvider == null) {
                defaultProvider = new GenericDataProvider(name);
            }
            
            // if a DataModelNodeInstance has been provided, use some
            // generic DataProvider instead
            if(defaultProvider instanceof DataModelNodeInstance) {
                result = copyGenericDataProvider(defaultProvider);
            }
            else {
                result = defaultProvider;
            }
            this.add(result);
        }
        return result;
    }
    
    /**
     * creates a GenericDataProvider copy (without parent)
     * for the provided DataProvider
     *
     * @param from The DataProvider to copy from
     */
    private DataProvider copyGenericDataProvider(DataProvider from)
    {
        GenericDataProvider result = new GenericDataProvider(from.getName());
        result.setValue(from.getValue());
        for(DataProvider fromChild : from) {
            result.add(copyGenericDataProvider(fromChild));
        }
        return result;
    }

    /**
     * creates a DataModelNodeInstance for the provided DataModelNode
     * definition using this class as parent
     *
     * @param childNode The node to create a DataModelNodeInstance for
     *
     * @return The created instance; in case the child has already been
     *   initialized, the existing instance is returned instead
     */
    public DataModelNodeInstance createChildFromNode(DataModelNode childNode)
    {
        // Computed single nodes keep one shared instance, so values computed or set earlier
        // survive repeated creation. Multiple nodes always get a new instance.
        if((childNode.isComputed() || childNode.hasComputedChildren()) && !childNode.isMultiple()) {
            // for non-multiple ("global") single elements
            // always return the same instance to keep variable data
            DataModelNodeInstance subProvider = (DataModelNodeInstance) this.getSubProvider(childNode.getName());
            if(subProvider != null) {
                // move the provider to the end of the array (e.g. if it
                // contains a value and later again data is added)
                if(this.mChildrenList.remove(subProvider)) {
                    this.mChildrenList.add(subProvider);
                }
                return subProvider;
            }
        }

        return createChildInstance(childNode);
    }

    /**
     * creates a childInstance without checking the existence of a matching child instance
     */
    protected DataModelNodeInstance createChildInstance(DataModelNode childNode) {
        DataModelNodeInstance dataModelNodeInstance = new DataModelNodeInstance(childNode, this);
        this.add(dataModelNodeInstance);

        // if the user data implements the ResetableChild interface, notify it
        Object userData = this.getUserData();
        if(userData instanceof DataModelNodeInstance.ResetableChild) {
            ((DataModelNodeInstance.ResetableChild) userData).resetChildProperty(childNode.getName());
        }

        return dataModelNodeInstance;
    }
    
    /**
     * retrieves the model node that corresponds to this instance
     *
     * @return The model node
     */
    @Override
    public DataModelNode getNode()
    {
        return this.mNode;
    }
    
    /**
     * called in case a provider is about to be removed
     *
     * @param provider The provider to be removed
     */
    @Override
    protected void doOnRemoveProvider(DataProvider provider)
    {
        // Removed model-bound children lose their parent link before the superclass removes them.
        if(provider instanceof DataModelNodeInstance) {
            ((DataModelNodeInstance) provider).setParent(null);
        }
        super.doOnRemoveProvider(provider);
    }
    
    /**
     * loads data from the provided data provider into
     * this instance (replacing previous data)
     *
     * @param from The data provider to load data from
     */
    public void loadFromProvider(DataProvider from)
    {
        this.loadFromProvider(from, true, true);
    }

    /**
     * loads data from the provided data provider into
     * this instance (replacing previous data)
     *
     * @param from The data provider to load data from
     * @param computeValue if true, the value is evaluated if it is computed,
     *       otherwise the literal content is retrieved
     * @param mergeExistingMultipleInst specifies whether new values should be
     *      appended after the last matching provider of a multiple should
     *      be created instead
     */
    protected void loadFromProvider(DataProvider from, boolean computeValue, boolean mergeExistingMultipleInst) 
    {
        loadFromProvider(from, computeValue, mergeExistingMultipleInst, true);
    }
    
    /**
     * loads data from the provided data provider into
     * this instance (replacing previous data)
     *
     * @param from The data provider to load data from
     * @param computeValue if true, the value is evaluated if it is computed,
     *       otherwise the literal content is retrieved
     * @param mergeExistingMultipleInst specifies whether new values should be
     *      appended after the last matching provider of a multiple should
     *      be created instead
     * @param recursively indicates that also children of the provider
     *       should be loaded recursively
     */
    protected void loadFromProvider(DataProvider from, boolean computeValue, boolean mergeExistingMultipleInst, boolean recursively) 
    {
        // A model-bound source supplies its value either computed or stored, together with its
        // description. Any other source has its value normalized and the description cleared.
        if(from instanceof DataModelNodeInstance) {
            DataModelNodeInstance fromInstance = (DataModelNodeInstance) from;
            String value = computeValue ? fromInstance.getValue() : fromInstance.getStoredValue();
            this.setValue(value);
            mValueDescription = ((DataModelNodeInstance) from).getValueDescription();
        }
        else {
            // load and parse
            this.setValue(from.getValue());
            mValueDescription = null;
            normalizeValue(false, computeValue);
        }

        if(recursively) {
            // Only children that became model-bound instances are loaded recursively. A child of a
            // plain source with no model node is added as that very object, not as a copy.
            for(DataProvider fromChild : from) {
                DataProvider child = createChild(fromChild, mergeExistingMultipleInst);
                if(child instanceof DataModelNodeInstance) {
                    ((DataModelNodeInstance) child).loadFromProvider(fromChild,
                        computeValue, mergeExistingMultipleInst);
                }
            }            
        }
    }


    /**
     * normalizes the string value using the {@link DataModelNodeValueParser}
     *
     * @param preserveRecurringBlanks indicates whether blanks should be
     *     replaced by a single blank; set this to false for values
     *     that have been retrieved from another dataprovider to ensure
     *     the value has been marked as normalized; set it to true for
     *     new values set by the application
     * @param computeValue if true, the value is evaluated (again) if
     *     if it is computed, otherwise it is assumed that the value
     *     is (no longer) stored literally
     */
    private void normalizeValue(boolean preserveRecurringBlanks,
        boolean computeValue)
    {
        // When the value is taken literally, the already-computed flag is raised for the duration
        // of the normalization, so any getValue() call made while parsing or running the
        // input-format script cannot start the node script. The previous flag is restored in the
        // finally block, even when parsing or the script throws.
        boolean alreadyComputed = mAlreadyComputed;
        if(!computeValue) {
            mAlreadyComputed = true;
        }
        
        try {
            super.normalizeValue(preserveRecurringBlanks);
    
            if(mNode != null) {
                AbstractValueFormat format = mNode.getInputFormat();
                if(format != null && format.isComputed()) {
                    Properties props = new Properties();
                    props.setProperty("PROPERTY_INPUT_VALUE", getValue());
                    setValue(DataModelScriptManager.getInstance().eval(this, mNode.getErrorHandler(),
                            DataModelNode.ScriptType.INPUT_FORMAT, props));
                }
                else {
                    String oldValue = getValue();
                    String newValue = DataModelNodeValueParser.parse(mNode, oldValue);
                    setValue(newValue);
                }
            }
        }
        finally {
            if(!computeValue) {
                mAlreadyComputed = alreadyComputed;
            }
        }
    }


    /**
     * directly stores the data provider value in this node (no format
     * evaluation or related code is executed, this results in a
     * literal preservation of the value )
     *
     * @param from The data provider to load the data from
     */
    public void loadStoredValueFromProvider(DataProvider from)
    {
        loadFromProvider(from, false, false);
    }

    /**
     * directly stores the data provider value in this node (no format
     * evaluation or related code is executed, this results in a
     * literal preservation of the value )
     *
     * @param from The data provider to load the data from
     * @param recursively indicates that the values of child nodes
     *      should be stored as well
     */
    public void loadStoredValueFromProvider(DataProvider from, boolean recursively)
    {
        loadFromProvider(from, false, false, recursively);
    }

    /**
     * creates all computed or missing children for this provider
     * (recursively)
     */
    public boolean createComputedOrMissingChildren()
    {
        // This returns false without doing anything while this instance's script is running, or
        // once the subtree has been created. mChildrenCreated is only set after all children were
        // visited, so a re-entrant call during the recursion still proceeds.
        if(mChildrenCreated || mScriptInProgress) {
            return false;
        }

        // initially create the direct children in order to ensure
        // that they exist before the contents of the first child is
        // being computed; this is necessary for instance if the
        // "resource" variable is used in the first child node to
        // ensure that reference properties are available before
        // their values are inspected
        boolean hasCompSubnodes = createDirectComputedOrMissingChildren();

        for(DataProvider child : this) {
            if(child instanceof DataModelNodeInstance) {
                hasCompSubnodes |= ((DataModelNodeInstance) child).createComputedOrMissingChildren();
            }
        }

        mChildrenCreated = true;
        return hasCompSubnodes;
    }
    
    /**
     * only creates the (direct) computed or missing children
     * for this provider
     *
     * @return true indicates that the node has (potentially)
     *      computed subnodes
     */
    public boolean createDirectComputedOrMissingChildren()
    {
        if(mDirectChildrenCreated || mScriptInProgress) {
            return false;
        }

        boolean hasCompSubnodes = false;
        // Hierarchy parts neither run a script nor get missing children. They are still marked as
        // done below, so later calls return false immediately.
        if(!mNode.isHierarchyPart()) {
            // a script that is defined on a node creates
            // the subnode structure;
            // -> create the subnode structure of the node itself
            if(!mNode.isLeaf()) {
                // The node script runs before the missing children are checked, because the script
                // may already create some of them. Only children that still have no sub provider
                // afterwards are created here.
                runScript();
            }    

            for(DataModelNode child : mNode.getChildren()) {
                if(child instanceof MetadataNode) {
                    // missing metadata children are not created here
                    continue;
                }
                
                // A child is created when it is computed, or when it is single (not multiple) and
                // has computed children. Multiple nodes with only computed descendants are not
                // created here.
                if(child.isComputed() || (!child.isMultiple() && child.hasComputedChildren())) {
                    if (getSubProvider(child.getName()) == null) {
                        hasCompSubnodes = true;
                        this.createChildInstance(child);
                    }
                }
            }
        }

        mDirectChildrenCreated = true;
        return hasCompSubnodes;
    }


    /**
     * computes the content of all nodes individually. This is done top-down since
     * the children of a node does not yet exist when the node is encountered first.
     * The children have to be computed after the parent to take the parent changes
     * into consideration.
     */
    public void computeValues()
    {
        if(mNode.canHaveValue()) {
            String value = this.getValue();
            // The output-format script runs only while no cached result exists. The field holds
            // the plain value during evaluation and is then replaced by the script result.
            if (mNode.getOutputFormat().isComputed() && StringUtilities.isEmpty(mScriptFormatedValue)) {
                mScriptFormatedValue = value;
                mScriptFormatedValue = DataModelScriptManager.getInstance().eval(this, mNode.getErrorHandler(), DataModelNode.ScriptType.OUTPUT_FORMAT);
            }
        }

        // Children are computed after their parent, so they see changes the parent's script made.
        if(!mNode.isLeaf()) {
            for(DataProvider child : this) {
                if(child instanceof DataModelNodeInstance) {
                    ((DataModelNodeInstance) child).computeValues();
                }
            }    
        }  
    }


    /**
     * creates a new DataModelNodeInstance from a DataModelNode and a data provider
     *
     * @param dataModelNode The DataModelNode to create an instance for
     * @param from The data provider to create an instance for
     *
     * @return The created instance
     */
    public static DataModelNodeInstance createFrom(DataModelNode dataModelNode, DataProvider from)
    {
        DataModelNodeInstance result = new DataModelNodeInstance(dataModelNode, null);
        if(from != null) {
            result.loadFromProvider(from);
        }
        return result;
    }

    /**
     * factory method to create a new instance. This is also overwritten by
     * subclasses to make sure a correctly typed instance is created.
     */
    protected DataModelNodeInstance createInstance(DataModelNode node, DataModelNodeInstance parent) {
        return new DataModelNodeInstance(node, parent);
    }
    
    /**
     * makes a copy of this instance and all children
     */
    public DataModelNodeInstance copy()
    {
        return (DataModelNodeInstance) this.copy(null);
    }
    
    /**
     * runs the computation for all computed and missing nodes
     * @param resourceProvider may be null if script only depends on local data
     * 
     * @throws ScriptEvalException in case a script throws an exception, via an error handler of type THROW_EXCEPTION
     * 
     * @return true if the missing children have been created
     */
    public boolean computeAll(IResourceProvider resourceProvider) throws ScriptEvalException {
        boolean result;
        
        // make sure that the calls to getCurrentResourceProvider(), set/removeCurrentResourceProvider,
        // are always balanced and don't overwrite the resource provider of an already running process
        IResourceProvider previousResourceProvider = DataModelScriptManager.getInstance().getCurrentResourceProvider();
        if(previousResourceProvider != resourceProvider) {
            DataModelScriptManager.getInstance().setCurrentResourceProvider(resourceProvider);
        }
        
        try {
            result = this.createComputedOrMissingChildren();
            this.computeValues();

            // for a MetaDataModel the errors are reported using its real resource name
            this.reportErrors(mNode instanceof MetaDataModel ?
                    ((MetaDataModel) mNode).getRealResourceName() : mNode.getResourceName());

        } finally {
            // Restore rule: a previously absent provider is cleared, and a different one is put
            // back. When the same non-null provider was already active, it is left untouched.
            if(previousResourceProvider == null) { 
                DataModelScriptManager.getInstance().clearCurrentResourceProvider();
            } else if(previousResourceProvider != resourceProvider) {
                DataModelScriptManager.getInstance().setCurrentResourceProvider(previousResourceProvider);
            }
        }
        
        return result;
    }
    
    /**
     * resets all children 
     *
     * @return true if it has a computed node within it
     */
    public boolean resetComputed()
    {
        boolean result=false;
        setUserData(null);
        mChildrenCreated = false;
        mDirectChildrenCreated = false;
        // The cached output-format result is emptied here, so computeValues() evaluates the output
        // format again.
        mScriptFormatedValue = "";
        
        // A non-computed node keeps its value and children and only resets its descendants.
        // Output-format errors are cleared only if the error state is set.
        if (!mNode.isComputed()){
            if (mNode.getOutputFormat().isComputed() && getErrorState()) {
                mNode.getErrorHandler().resetErrors(this);
            }
            for(DataProvider child : this) {
                if(child instanceof DataModelNodeInstance) {
                    result |=((DataModelNodeInstance) child).resetComputed();
                }
            }

            return result;
        }
        //Reset the value unless it has been modified manually
        if (!getValueModified()){
            result = true; 
            this.setValueInternal("");
            this.mValueValidated = false;
        }
        if(getErrorState()){
            mNode.getErrorHandler().resetErrors(this);
        }
        this.setErrorState(false);
        this.setAlreadyComputed(false);
        
     

        
     // Children has to be deleted on account of Script parsing, that generates them automatically
        if(!mNode.isHierarchyPart()) {
            this.removeAll();
        }
        else{
            for(DataProvider child : this) {
                if(child instanceof DataModelNodeInstance) {
                    result |=((DataModelNodeInstance) child).resetComputed();
                }
            }
        }
        return result;        
    }
    
  
    /**
     * evaluates the content or attached script of the DataModelNode and
     * returns the evaluated content
     */
    protected String runScript() {
        DataModelNode node = this.getNode();
        if(!node.isComputed()) {
            return "";
        }
            
        // to prevent endless recursions, only a single script may
        // be processed per instance at a time. This is necessary,
        // for instance, if a container (e.g. "document") uses a script that
        // accesses sub-elements that use the same global
        // container node as parent node.
        // Note that even the script of the own node instance may access its
        // children, so this check must not be in those methods that compute 
        // children only.
        if(getErrorState() || isAlreadyComputed()) {
            return "";
        }

        if(mScriptInProgress) {
            return "";
        }

        // The in-progress flag is set before evaluation and always cleared in the finally block.
        // The already-computed flag is only set when eval returns normally, so a throwing script
        // may run again later.
        mScriptInProgress = true;

        try {
            // reset errors such that dependent errors are not reported multiple times.
            // Note that the content could be evaluated multiple times using this method
            mNode.getErrorHandler().resetErrors(this);
            String result = DataModelScriptManager.getInstance().eval(this, mNode.getErrorHandler(),
                DataModelNode.ScriptType.NODE);
            this.setAlreadyComputed(true);

            return result;
        }
        finally {
            mScriptInProgress = false;
        }
    }
    
    /**
     * retrieves the (non-empty) stored value, that is the value that has been stored
     * in this instance
     *
     * @return The stored value - may be an empty string 
     */
    public String getStoredValue()
    {
        // This reads the stored value directly and never runs the node script.
        return super.getValue();
    }

    /**
     * retrieves the (non-empty) value for this element
     *
     * @return The value - may be an empty string 
     */
    @Override
    public String getValue() 
    {
        String value = super.getValue();
        // The node script runs lazily, only under all of these conditions: the node is computed,
        // it can hold a value, the stored value is empty, it was not computed yet, and it was not
        // set manually. A script that returns an empty string leaves the node marked as already
        // computed by runScript(), so it is not run again on the next call.
        if(mNode.isComputed() && mNode.canHaveValue() && StringUtilities.isEmpty(value)
                && !isAlreadyComputed() && !mValueModified) {
            value = runScript();
            // setValue() marks a computed node as manually modified. The flag is cleared again
            // right after, so a script result is never mistaken for a user edit and can still be
            // reset by resetComputed().
            this.setValue(value);
            mValueModified = false;
        }
        
        return value;
    }

    /**
     * copies the values of this provider to the provided instance
     *
     * @param provider The provider to copy this instance's values to
     */
    @Override
    public void copyValuesTo(GenericDataProvider provider)
    {
        // The target must be a DataModelNodeInstance, otherwise the cast throws. The stored value
        // is copied through setValueInternal, so the script is not triggered and no modified mark
        // is set by this call. The modified flag is then copied explicitly.
        DataModelNodeInstance nodeInstance = (DataModelNodeInstance) provider;
        nodeInstance.setValueDescription(getValueDescription());
        nodeInstance.setValueInternal(this.getStoredValue());
        nodeInstance.setAlreadyComputed(mAlreadyComputed);
        nodeInstance.mChildrenCreated = mChildrenCreated;
        nodeInstance.mValueModified = mValueModified;
        nodeInstance.mScriptFormatedValue = mScriptFormatedValue;        
    }

    /**
     * normalizes the string value using the {@link DataModelNodeValueParser}
     *
     * @param preserveRecurringBlanks indicates whether blanks should be
     *     replaced by a single blank; set this to false for values
     *     that have been retrieved from another dataprovider to ensure
     *     the value has been marked as normalized; set it to true for
     *     new values set by the application
     */
    @Override
    public void normalizeValue(boolean preserveRecurringBlanks)
    {
        normalizeValue(preserveRecurringBlanks, false);
    }
    
    /**
     * retrieves the root instance (e.g. document node), can
     * also retrieve the root of the current reference if this
     * instance is within a reference
     *
     * @return The root instance
     */
    public DataModelNodeInstance getRootInstance()
    {
        return this.getRootInstance(true);
    }
    
    /**
     * retrieves the root instance (e.g. document node), can
     * also retrieve the root of the current reference if this
     * instance is within a reference
     *
     * @param stopOnReference specifies whether the root instance 
     *      is directly above a reference node (e.g. "resource" root)
     *      or the true root instance
     *
     * @return The root instance
     */
    public DataModelNodeInstance getRootInstance(boolean stopOnReference)
    {
        DataModelNodeInstance parent = getParent();
        if(parent == null) {
            return this;
        }
        
        // When stopping on references, the reference node itself is returned, not its child.
        if(stopOnReference && parent.getNode().isReference()) {
            return parent;
        }

        return parent.getRootInstance(stopOnReference);
    }
    
    /**
     * retrieves a metadata key for this node instance, used
     * in error handlers to label the elements in the document
     *
     * @return The metadata key
     */
    @Override
    public String getMetadataKey()
    {
        StringBuffer sb = new StringBuffer();
        this.path(sb, '.', true /*stopOnReference*/);
        return sb.toString();
    }
    
    /**
     * retrieves all DataModelNodeInstances below this node that match
     * the specified path
     *
     * @param metadataPath The path to be searched
     * @param index if greater than -1 specifies an index into the list of
     *      abstract (non-existing) branches. In that case missing branches
     *      will be defined as many as needed (e.g. to create a "listIndex"
     *      metadata element).
     */ 
    public void findMetadataNode(String metadataPath, int index, List<DataModelNodeInstance> result)
    {
        // descend only the active (= this) branch
        DataModelNodeInstance parent = getParent();
        // Matching starts only at the root or at a reference node. The loop below then descends
        // into every child, so each reference subtree is matched from its own reference node.
        if(parent == null || this.getNode().isReference()) {
            this.matchSubtree(metadataPath, index, result);
        }
        
        // descend all branches since all of them have to be created
        // when a metadata value is being overwritten
        int cnt = this.count();
        for(int i = 0; i < cnt; i++) {
            DataProvider next = get(i);
            if(next instanceof DataModelNodeInstance) {
                ((DataModelNodeInstance) next).findMetadataNode(metadataPath, index, result);
            }
        }
    }

    /**
     * checks if a subtree starts at this instance that matches the provided path and
     * if it does adds an instance at the end of the path to the result array (but doesn't
     * go further down even if there are more children with matching names.
     */
    protected void matchSubtree(String currentPath, int index, List<DataModelNodeInstance> result) {
        // check if the path starts with our name
        int idx = currentPath.indexOf('.');
        String name = this.getDataProviderKeyName(
            idx>-1 ? currentPath.substring(0, idx) : currentPath);

        if(name.equals(this.getDataProviderKeyName(this.getName()))) {
            if(idx < 0) {
                // this is the last element in the path, so the node has been found;
                // do not go further down
                result.add(this);
            }
            else {
                // cut the current part and continue matching with the children
                currentPath = currentPath.substring(idx+1);
                // if there is no more path left, we should finally have found our node. However,
                // for compatibility reasons with old templates also the parent nodes are matched,
                // however we do not create system nodes in the tree that do not yet exist

                // if there is another path element, we need to descend further down.
                // For this, we need the name of the next element that is to be matched.
                // Find the beginning of the next element following the path
                int nextDot = currentPath.indexOf('.');
                String nextName = nextDot>-1 ? currentPath.substring(0, nextDot) : currentPath;
                DataModelNode node = this.getNode();

                // if no child with the name starting the next path entry exists, we need
                // to look it up in the DataModelNode and create it as adequate
                if(this.getSubProvider(nextName) == null) {
                    DataProvider absentSubProvider = this.getAbsentSubProvider(nextName);
                    if(absentSubProvider == null) {
                        nextName = this.getDataProviderKeyName(nextName);
                        // we need to look up the node in the non-generic tree and create it as
                        // we need a metadata and a comment or similar node
                        for(int i=0; i<node.getChildLength(); i++) {
                            DataModelNode child = node.getChild(i);
                            if( this.getDataProviderKeyName(child.getName()).equals(nextName)) {
                                if(nextDot<0 || (child instanceof MetadataNode && ((MetadataNode)child).isSystemNode())) {
                                    this.createChildInstance(child);
                                }
                            }
                        }
                    }
                }

                List<DataProvider> matching = this.getSubProviderList(nextName);
                // matching may be null; in that case absent elements are searched instead

                if(matching != null) {
                    for(DataProvider next : matching) {
                        if(next instanceof DataModelNodeInstance) {
                            ((DataModelNodeInstance)next).matchSubtree(currentPath, index, result);
                        }
                    }
                }
                else if(index >= 0) {
                    // do also search at an absent element position
                    for(int i=0; i <= index; i++) {
                        DataProvider abs = getAbsentSubProvider(nextName, i);
                        // absent elements MUST be the last element on the path
                        if(abs != null) {
                            ((DataModelNodeInstance)abs).matchSubtree(currentPath, index, result);
                        }
                    }
                }
                else {
                    // absent elements MUST be the last element on the path
                    DataProvider abs = getAbsentSubProvider(nextName);
                    if(abs != null) {
                        ((DataModelNodeInstance)abs).matchSubtree(currentPath, index, result);
                    }
                }
            }
        }
    }

    /**
     * appends the path of this instance (upwards) to a StringBuffer
     *
     * @param sb The result buffer
     * @param separator The separator for the path (e.g. '.')
     * @param stopOnReference specifies whether the path only
     *   to the reference node or the true root
     */
    private void path(StringBuffer sb, char separator, boolean stopOnReference)
    {
        // if the reference's document nodes are used in the metadata, it would make the
        // calculation of the metadata values much more complicated, since all metadata stuff
        // would need to be evaluated in the context of the node.
        if(!stopOnReference || !this.getNode().isReference()) {
            DataModelNodeInstance parent = getParent();
            if(parent != null) {
                parent.path(sb, separator, stopOnReference);
            }
        }

        if(sb.length() > 0) {
            sb.append(separator);
        }

        sb.append(this.getName());
    }
    
    
    /**
     * retrieves the parent element
     *
     * @return The parent element
     */
    public DataModelNodeInstance getParent()
    {
        return mParent;
    }

    /**
     * sets the parent instance (used when removing an element from
     * the list)
     *
     * @param parent The parent to be set
     */
    protected void setParent(DataModelNodeInstance parent)
    {
        mParent = parent;
    }
    
    /**
     * sets the value without marking it as manually modified
     *
     * @param value The value to be set
     */
    public void setValueInternal(String value)
    {
        super.setValue(value);        
    }

    /**
     * sets the value normally and marks it as manually modified
     *
     * @param value The value to be set
     */
    @Override
    public void setValue(String value)
    {
        super.setValue(value);

        mValueValidated = false;
        // Only computed nodes that are not metadata nodes are marked modified. Every call
        // invalidates the cached validation result.
        if(mNode.isComputed() && !(mNode instanceof MetadataNode)) {
            mValueModified = true;
        }
    }

    /**
     * retrieves the modified attribute (indicating that this
     * instance has been altered manually in runtime)
     *
     * @return The modified attribute
     */
    public boolean getValueModified()
    {
        return mValueModified;
    }

    /**
     * sets the modified attribute (indicating that this
     * instance has been altered manually in runtime)
     *
     * @param modified The modified attribute
     */
    public void setValueModified(boolean modified)
    {
        mValueModified = modified;
    }

    /**
     * retrieves the error state for this node. This may be set
     * by script code
     *
     * @param includingChildren indicates whether the children should be also
     *     checked or not
     * @return The error state
     */
    public boolean getErrorState(boolean includingChildren)
    {
        if(!includingChildren) {
            return mErrorState;
        }
        if(mErrorState) {
            return true;
        }
 
        for(DataProvider child : this) {
            if(child instanceof DataModelNodeInstance &&
                    ((DataModelNodeInstance) child).getErrorState(includingChildren)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * retrieves the error state for this node. This may be set
     * by script code
     *
     * @return The error state
     */
    @Override
    public boolean getErrorState()
    {
        return mErrorState;
    }

    /**
     * sets the error state for this node. This may be set
     * by script code
     *
     * @param errorState The error state to be set
     */
    @Override
    public void setErrorState(boolean errorState)
    {
        mErrorState = errorState;
    }

    /**
     * retrieves the flag indicating that computation for this node has
     * already been done
     *
     * @return True if computation is done, otherwise false
     */
    public boolean isAlreadyComputed()
    {
        return mAlreadyComputed;
    }

    /**
     * sets the flag indicating that computation for this node has
     * already been done
     *
     * @param value True to set the flag, otherwise false
     */
    public void setAlreadyComputed(boolean value)
    {
        mAlreadyComputed = value;
    }

    /**
     * reports all error messages to the errorhandler
     *
     * @param resourceName the resource name to use for the report
     */
    public void reportErrors(String resourceName) throws ScriptEvalException
    {
        // A null resource name suppresses reporting. The error state of the whole subtree decides
        // whether the handler is called.
        if(resourceName != null && this.getErrorState(true)) {
            mNode.getErrorHandler().reportAllErrors(this, resourceName);
        }
    }

    /**
     * retrieves the name of the corresponding node or the attribute name
     *
     * @return The node/attribute name
     */
    @Override
    public String getNodeName()
    {
        return mNode.getName();
    }
    
    /**
     * retrieves an entry that does not actually exist
     */
    @Override
    public DataProvider getAbsentSubProvider(String name)
    {
        return getAbsentSubProvider(name, 0);
    }

    /**
     * retrieves an entry that does not actually exist
     *
     * @param name The name of the node to be added
     * @param index The index of the abstract node to access
     */
    @Override
    public DataProvider getAbsentSubProvider(String name, int index)
    {
        ensureAbsentChildrenMap();
        // Absent instances are keyed by upper-cased name and then by index, so lookup is
        // case-insensitive like getChildByName(name, true). Each position is created once and
        // cached.
        Map<Integer, AbsentDataModelNodeInstance> instanceMap = mAbsentChildrenMap.get(name.toUpperCase());
        AbsentDataModelNodeInstance result = (instanceMap==null) ? null : instanceMap.get(index);

        if(result == null) {
            DataModelNode node = getNode().getChildByName(name, true);
            // This yields null when the model defines no child with this name, and nothing is
            // cached for it.
            if(node != null) {
                result = new AbsentDataModelNodeInstance(node, this, index);
                if(instanceMap == null)
                    instanceMap = new HashMap<>();
                instanceMap.put(index, result);
                mAbsentChildrenMap.put(name.toUpperCase(), instanceMap);
            }
        }

        return result;
    }

    private void ensureAbsentChildrenMap() {
        if(mAbsentChildrenMap == null) {
            mAbsentChildrenMap = new HashMap<>();
        }
    }

    /**
     * retrieves the map of DataModelAbsentNodeInstances
     *
     * @return The absent children map
     */
    protected Map<String, Map<Integer, AbsentDataModelNodeInstance>>getAbsentChildren()
    {
        ensureAbsentChildrenMap();
        return this.mAbsentChildrenMap;
    }

    /**
     * sets the absent children (caution - this has to be exactly the map returned
     * by calling <code>getAbsentChildren()</code> for this instance)
     *
     * @param absentChildren The children map
     */
    protected void setAbsentChildren(Map<String, Map<Integer, AbsentDataModelNodeInstance>> absentChildren)
    {
        ensureAbsentChildrenMap();
        // The given map's entries are copied into this instance's own map, and every absent
        // instance is re-parented to this one. A null argument just empties the map.
        mAbsentChildrenMap.clear();
        if(absentChildren != null) {
            mAbsentChildrenMap.putAll(absentChildren);
            // update the parents
            for(Map<Integer, AbsentDataModelNodeInstance> absentMap : mAbsentChildrenMap.values()) {
                if(absentMap != null) {
                    for(AbsentDataModelNodeInstance absent : absentMap.values()) {
                        absent.setParent(this);
                    }
                }
            }
        }
    }

    /**
     * computes all values of this node and its children
     * @param dataProviderManager specifies a DataProviderManager to retrieve data providers
     *      for referenced metadata targets or null
     * @param resourceProvider may be null if script only depends on local data
     */
    public void computeAll(DataProviderManager dataProviderManager,
        IResourceProvider resourceProvider, EmbeddedObjects embeddedObjects) throws ScriptEvalException
    {
        // The manager and embedded objects are registered for this instance only for this run, and
        // are removed in the finally block even if a script throws.
        setComputeContext(dataProviderManager, embeddedObjects);
        try {
            this.computeAll(resourceProvider);
        } finally {
            resetComputeContext();
        }
    }

    public void resetComputeContext() {
        DataModelScriptManager.getInstance().removeDataProviderManager(this);
        DataModelScriptManager.getInstance().removeEmbeddedObjects(this);
    }

    public void setComputeContext(DataProviderManager dataProviderManager,
        EmbeddedObjects embeddedObjects) {
        // Null arguments are not registered. resetComputeContext() removes both entries
        // regardless.
        if(dataProviderManager != null) {
            DataModelScriptManager.getInstance().setDataProviderManager(this, dataProviderManager);
        }
        if(embeddedObjects != null) {
            DataModelScriptManager.getInstance().setEmbeddedObjects(this, embeddedObjects);
        }
    }

    /**
     * retrieves the formatted value using the specified alternate format
     * (instead of the one specified for this node)
     *
     * @param format The output format to use or null if the output format for this node
     *   should be used instead
     * @param locale The locale to retrieve a formatted result for
     * @param validate specifies whether the value should be validated or not
     * @param escapeChars indicates whether the output should be escaped or not
     * @param defaultEscapeOptions The escape options of the surrounding context to use
     *        in case the format doesn't specify its own
     *
     * @return The formatted value or null, if an error occured
     */
    public String getFormattedValue(AbstractValueFormat format, Locale locale, boolean validate, boolean escapeChars, int defaultEscapeOptions, IResourceProvider resourceProvider)
    {
        return getFormattedValue(format, locale, validate, escapeChars, defaultEscapeOptions, resourceProvider, null, true);
    }

    /**
     * retrieves the formatted value using the specified alternate format
     * (instead of the one specified for this node) if <code>useAlternateFormat</code>
     * is set
     *
     * @param format The format to use or null if the output format for this node
     *   should be used instead
     *   
     * @param locale The locale to retrieve a formatted result for
     * @param validate specifies whether the value should be validated or not
     * @param escapeChars indicates whether the output should be escaped or not
     * @param defaultEscapeOptions The escape options of the surrounding context to use
     *        in case the format doesn't specify its own
     * @param useAlternateFormat specifies whether the alternate format should be
     *       effectively used or the format of this node
     *
     * @return The formatted value or null, if an error occured
     */
    public String getFormattedValue(AbstractValueFormat format, Locale locale,
        boolean validate, boolean escapeChars, int defaultEscapeOptions, 
        IResourceProvider resourceProvider, boolean useAlternateFormat)
    {
        return getFormattedValue(format, locale, validate, escapeChars, defaultEscapeOptions, resourceProvider, null, useAlternateFormat);
    }
    
    /**
     * retrieves the formatted value using the specified alternate format
     * (instead of the one specified for this node) if <code>useAlternateFormat</code>
     * is set
     *
     * @param format The format to use or null if the output format for this node
     *   should be used instead
     * @param locale The locale to retrieve a formatted result for
     * @param validate specifies whether the value should be validated or not
     * @param escapeChars indicates whether the output should be escaped or not
     * @param defaultEscapeOptions The escape options of the surrounding context to use
     *        in case the format doesn't specify its own
     * @param useAlternateFormat specifies whether the alternate format should be
     *       effectively used or the format of this node
     * @param dataProviderManager The provider manager made available to scripts
     *
     * @return The formatted value or null, if an error occured
     */
    protected String getFormattedValue(AbstractValueFormat format, Locale locale,
        boolean validate, boolean escapeChars, int defaultEscapeOptions, 
        IResourceProvider resourceProvider, DataProviderManager dataProviderManager, 
        boolean useAlternateFormat)
    {
        // getValue() may run the node script here, before validation and formatting.
        String value = getValue();
        if(validate) {
            validateValue(locale, resourceProvider, dataProviderManager);
        }
        
        // use formatter with DataModelNode value retrieval capabilities
        // depending on set flag
        String result = useAlternateFormat ?
            DataModelNodeValueFormatter.format(format, value, locale) :
            DataModelNodeValueFormatter.format(this, value, locale);

        if(escapeChars) {
            // The format's own escape options apply only when a format is given and it does not
            // ask for the defaults. Otherwise the caller's default options are used.
            int escapeOptions = (format != null
                && !format.isUseDefaultEscapeOptions()) ? format.getEscapeOptions() : defaultEscapeOptions;
            result = SpecialCharacterEscaper.escapeSpecialCharacters(result, escapeOptions, false);
        }
        
        return result;
    }


    /**
     * retrieves the value, formatted using the configured output format
     *
     * @param locale The locale to retrieve a formatted result for
     * @param validateValue specifies whether the value should be validated or not
     *
     * @return The formatted value or null, if an error occured
     */
    public String getFormattedValue(Locale locale, boolean validateValue,
        int defaultEscapeOptions, IResourceProvider resourceProvider)
    {
        return getFormattedValue(locale, validateValue, defaultEscapeOptions, resourceProvider, null);
    }
    
    public String getFormattedValue(Locale locale, boolean validateValue, 
        int defaultEscapeOptions, IResourceProvider resourceProvider, 
        DataProviderManager dataProviderManager)
    {
        return getFormattedValue(mNode.getOutputFormat(), locale,
            validateValue, true, defaultEscapeOptions, resourceProvider,
            dataProviderManager, false);
    }

    public String getFormattedValue(Locale locale, boolean validateValue, 
        boolean escapeChars, int defaultEscapeOptions,
        IResourceProvider resourceProvider, DataProviderManager dataProviderManager)
    {
        return getFormattedValue(mNode.getOutputFormat(), locale,
            validateValue, escapeChars, defaultEscapeOptions, resourceProvider,
            dataProviderManager, false);
    }

    private void validateValue(Locale locale, IResourceProvider resourceProvider, DataProviderManager dataProviderManager)
    {
        DataModel.DataModelValidationHandler validationHandler = getValidationHandler();
        // A value is validated at most once, until setValue() or resetValueValidated() clears the
        // flag. Validation is skipped when no handler is found up the parent chain, or when the
        // handler declines.
        if(!mValueValidated && validationHandler != null && validationHandler.canHandleValidation()) {
            // let the node retrieve the full string value including possible script elements
            String msg = mNode.validateSerializedValue(this.getValue(),
                new DataModelNodeInstanceProvider(getRootInstance()),
                locale, resourceProvider, dataProviderManager);
            mValueValidated = true;
            validationHandler.valueValidated(this, mNode, this.getMetadataKey(), msg);
        }
    }

    public void resetValueValidated() {
        mValueValidated = false;
        for(DataProvider child : this) {
            if(child instanceof DataModelNodeInstance) {
                ((DataModelNodeInstance)child).resetValueValidated();
            }
        }
        if(mAbsentChildrenMap != null) {
            for(Map<Integer, AbsentDataModelNodeInstance> absentMap : mAbsentChildrenMap.values()) {
                for(AbsentDataModelNodeInstance child : absentMap.values()) {
                    child.resetValueValidated();
                }
            }
        }
    }
    /**
     * retrieves the validation handler for this instance
     */
    public DataModel.DataModelValidationHandler getValidationHandler()
    {
        // An instance without its own handler inherits the nearest one set on an ancestor, or null
        // at the root.
        if(mValidationHandler != null) {
            return mValidationHandler;
        }
        DataModelNodeInstance parent = getParent();
        if(parent != null) {
            return parent.getValidationHandler();
        }
        return null;
    }

    /**
     * sets the validation handler for this instance
     */
    public void setValidationHandler(DataModel.DataModelValidationHandler validationHandler)
    {
        mValidationHandler = validationHandler;
    }
    
    @Override
   public String getErrorHandlerId() {
      return "de.dorrevia.mtext.workbench.datamapping.errorHandler";
   }

    @Override
    public WritableDataProvider add(String name) {
        return createChild(name);
    }


    /**
     * creates a copy of this provider
     */
    @Override
    protected GenericDataProvider createCopy(GenericDataProvider parent) {

        DataModelNode dataModelNode = null;
        // A root copy gets a deep copy of its node definition. A child copy looks up its
        // definition under the parent's already-copied node by node name, and is added to that
        // parent.
        if(parent == null) {
            dataModelNode = getNode().copy(true);
        }
        else {
            dataModelNode = ((DataModelNodeInstance)parent).getNode().findChildNode(this.getNodeName());
        }
        DataModelNodeInstance result = createInstance(dataModelNode, (DataModelNodeInstance)parent);
        result.setName(this.getName());

        if(parent != null) {
            parent.add(result);
        }
        return result;
    }

    /**
     * @return the scriptFormatedValue
     */
    public String getScriptFormatedValue() {
        return mScriptFormatedValue;
    }

    /**
     * @param scriptFormatedValue the scriptFormatedValue to set
     */
    public void setScriptFormatedValue(String scriptFormatedValue) {
        mScriptFormatedValue = scriptFormatedValue;
    }
    
    
    @Override
    public void add(int index, DataProvider child) {
        // The parent link is set after insertion, so getParent() always mirrors the containing
        // list for model-bound children.
        super.add(index, child);
        if(child instanceof DataModelNodeInstance) {
            ((DataModelNodeInstance)child).setParent(this);
        }
    }


    @Override
    public void add(DataProvider child) {
        super.add(child);
        if(child instanceof DataModelNodeInstance) {
            ((DataModelNodeInstance)child).setParent(this);
        }
    }


    @Override
    public NodeDef getDef() {
        return getNode();
    }
}
