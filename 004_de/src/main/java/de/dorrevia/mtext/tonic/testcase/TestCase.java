/*
 * Holds one named test case: a data Root tree plus settings for data binding, data-source
 * properties, embedded objects and per-part forced visibility. When a live RootPartInstance is
 * handed back through returnRootPartInstance, the stored tree's data is merged into it, matching
 * child parts by index: nodes the live instance lacks are copied over first, then changed values
 * and extra multiple nodes are carried across. The test case's Root then takes the instance.
 * Forced visibility moves between a position-keyed pending map and two part-keyed maps, in both
 * directions.
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeValueChanged;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.util.GwtIncompatible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestCase
{
    public static final String PROPERTY_EMBEDDED_OBJECTS = "TEST_EMBEDDED_OBJECTS";

    public static final String DEFAULT_TEST_CASE_NAME = "testcase";

    /**
     * Shared by every TestCase; fetched from ServiceRegistry on the first getLoadingService call
     * and reused afterwards.
     */
    private static EmbeddedObjectsLoadingService mEmbeddedObjectsLoader;

    private String       mName;
    private Root         mRoot;

    /**
     * The constructor registers the instance with its TestCases before any setter runs, and each
     * setter then mutates that same instance.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<TestCase>
    {
        public Builder(TestCases parent)
        {
            // Adding at construction means a builder whose setters are never called still leaves a
            // test case named "testcase" in parent.
            parent.addTestCase(getBuiltInstance());
        }

        @Override
        protected TestCase createInstance()
        {
            return new TestCase();
        }

        public Builder setName(String name)
        {
            getBuiltInstance().mName = name;
            return this;
        }

        public Builder setRoot(Root root)
        {
            getBuiltInstance().mRoot = root;
            return this;
        }


        public Builder setNeedExecuteDataBinding(Boolean needExecuteDataBinding)
        {
            // A null argument maps to true, the field's default.
            getBuiltInstance().mNeedExecuteDataBinding = needExecuteDataBinding == null ? true : needExecuteDataBinding.booleanValue();
            return this;
        }

        public Builder setDataSourceProperties(DataSourceProperties dataSourceProperties)
        {
            TestCase testCase = getBuiltInstance();
            testCase.mDataSourceProperties = dataSourceProperties;
            // Loads embedded objects right away; unlike the public setter, this also runs when the
            // argument is null.
            testCase.fillEmbeddedObjects();

            return this;
        }

        public Builder addForceVisibilitie(ForceVisibility forceVisibility)
        {
            // Keyed by tree position, so a later entry for an equal position replaces an earlier
            // one.
            getBuiltInstance().mForceVisibilityInitMap.put(forceVisibility.getPosition(), forceVisibility);
            return this;
        }

        public Builder setIncludeInRegressionTool(Boolean includeInRegressionTool)
        {
            // A null argument maps to false.
            getBuiltInstance().mIncludeInRegressionTool = includeInRegressionTool == null ? false : includeInRegressionTool;
            return this;
        }
    }

    private boolean                                      mNeedExecuteDataBinding      = true;

    /**
     * Pending entries keyed by tree position: initForceVisibility consumes them one part at a
     * time, and updateForceVisibilityPositions refills them from the part-keyed maps.
     */
    private Map<ForceVisibilityTreePosition, ForceVisibility> mForceVisibilityInitMap = new HashMap<ForceVisibilityTreePosition, ForceVisibility>();
    /**
     * Part-keyed forced visibility for normal mode; the next map holds the design-mode entries.
     */
    private Map<AbstractPart, Boolean>                   mForceVisibilityMap          = new HashMap<AbstractPart, Boolean>();
    private Map<AbstractPart, Boolean>                   mForceVisibilityForDesignModeMap= new HashMap<AbstractPart, Boolean>();

    private DataSourceProperties                         mDataSourceProperties;

    @GwtIncompatible
    private EmbeddedObjects                              mEmbeddedObjects = new EmbeddedObjects();
    private boolean                                      mIncludeInRegressionTool;

    public TestCase()
    {
        mName = DEFAULT_TEST_CASE_NAME;
    }

    @Attribute(name = "name")
    public String getName()
    {
        return mName;
    }

    @Attribute(name = "includeInRegressionTool")
    public boolean isIncludeInRegressionTool()
    {
        return mIncludeInRegressionTool;
    }

    public Root getRoot()
    {
        return mRoot;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public RootPartInstance getRootPartInstance()
    {
        // Null while no Root is assigned.
        return mRoot == null ? null : mRoot.getRootPartInstance();
    }

    public void returnRootPartInstance(RootPartInstance rootPartInstance)
    {
       // Defaults: merge the test case's data into the instance (no reset) and force fragments to
       // reload.
       returnRootPartInstance(rootPartInstance, false, true);
    }

    public void returnRootPartInstance(RootPartInstance rootPartInstance, boolean resetChangedValues)
    {
       returnRootPartInstance(rootPartInstance, resetChangedValues, true);
    }

    /**
     * With no stored Root, a new empty one is created and nothing is merged. With a stored Root
     * and resetChangedValues false, its data is merged into the instance. With resetChangedValues
     * true, the instance is attached unchanged.
     */
    public void returnRootPartInstance(RootPartInstance rootPartInstance, boolean resetChangedValues, boolean forceReloadFragments)
    {
        Root testCaseRoot = getRoot();
        if( testCaseRoot == null)
        {
            testCaseRoot = createDefaultRoot();
        }
        else if( !resetChangedValues)
        {
            // Missing nodes are copied first, so the value pass that follows walks a target that
            // already holds them.
            addMissingDataNodes(testCaseRoot, rootPartInstance);
            replaceChangedValues(testCaseRoot, rootPartInstance);
        }

        if( forceReloadFragments)
        {
            RootPart rootPart = rootPartInstance.getRoot().getRootPart();
            // A null root part counts as having no fragments.
            boolean hasFragmentInstance = rootPart != null ? rootPart.hasFragments() : false;

            if( hasFragmentInstance)
            {
                rootPartInstance.setFragmentInstance(RootPartInstance.FORCE_RELOAD_FRAGMENTS);
            }
        }

        // Whichever Root was chosen, stored or newly created, receives the instance.
        testCaseRoot.changeRootPartInstance(rootPartInstance);
    }

    private static void addMissingDataNodes(Root testCaseRoot, RootPartInstance rootPartInstance)
    {
        RootPartInstance testCaseRootPartInstance = testCaseRoot.getRootPartInstance();
        // Without both instances there is nothing to merge.
        if( testCaseRootPartInstance == null || rootPartInstance == null)
        {
            return;
        }

        addMissingDataNodes(testCaseRootPartInstance, rootPartInstance);
    }

    /**
     * For each data-node name of the test-case part that the target container has no nodes for,
     * copies every test-case node of that name into the target. This happens only when the target
     * defines the name as non-computed or as a leaf. Then recurses into child parts paired by
     * index; test-case children beyond the target's child count are paired with null and stop
     * there.
     */
    private static void addMissingDataNodes(AbstractPartInstance testCasePart, AbstractPartInstance partInstance)
    {
        if( testCasePart == null || partInstance == null)
        {
            return;
        }

        DataContainer dataContainer = partInstance.getDataContainer();
        DataContainer testCaseDataContainer = testCasePart.getDataContainer();

        Set<String> processedDefinitions = new HashSet<String>();
        Iterable<DataNode> data = testCasePart.getData();
        for (DataNode testCaseDataNode : data)
        {
            String testCaseNodeName = testCaseDataNode.getName();
            // Skips unnamed nodes, "Metadata" and names already copied; the set keeps several
            // multiple nodes of one name from being copied once per node.
            if( testCaseNodeName == null || testCaseNodeName.equals("Metadata") ||
                processedDefinitions.contains(testCaseNodeName))
            {
                continue;
            }

            List<DataNode> multipleChildren = dataContainer.getChildrenByName(testCaseNodeName);
            // The target already has nodes of this name; their values are left for
            // replaceChangedValues.
            if( multipleChildren != null && !multipleChildren.isEmpty())
            {
                continue;
            }

            // add missing data nodes
            AbstractDataNodeDef def = dataContainer.getDataNodeChildDef(testCaseNodeName);
            // Example: a computed non-leaf definition is skipped, a computed leaf is copied.
            if( def != null && (!def.isComputed() || def.isLeaf()))
            {
                // Reads all test-case nodes of the name, not just the current one, so a set of
                // multiple nodes is copied in one go.
                multipleChildren = testCaseDataContainer.getChildrenByName(testCaseNodeName);

                for (DataNode multipleChild : multipleChildren)
                {
                    // With ignoreComputed true, unchanged nodes with computed definitions inside
                    // the subtree are not copied.
                    copyDataNodeSubtree(multipleChild, dataContainer, true);
                }

                processedDefinitions.add(testCaseNodeName);
            }
        }

        ElementList<AbstractPartInstance> testCaseChildren = testCasePart.getChildren();
        int childCount = partInstance.getChildCount();
        int testCaseChildCount = testCaseChildren.size();
        for (int i = 0; i < testCaseChildCount; i++)
        {
            AbstractPartInstance testCasePartInstance = testCaseChildren.get(i);
            AbstractPartInstance childPartInstance = i < childCount ? (AbstractPartInstance) partInstance.getChildren().get(i) : null;

            addMissingDataNodes(testCasePartInstance, childPartInstance);
        }
    }

    private static void replaceChangedValues(Root testCaseRoot, RootPartInstance rootPartInstance)
    {
        // May be null; the overload below then returns at once.
        RootPartInstance testCaseRootPartInstance = testCaseRoot.getRootPartInstance();
        replaceChangedValues(testCaseRootPartInstance, rootPartInstance);
    }

    /**
     * Walks both part trees in parallel, reconciling each pair's data containers, with child parts
     * paired by index just as in addMissingDataNodes.
     */
    private static void replaceChangedValues(AbstractPartInstance testCasePart, AbstractPartInstance partInstance)
    {
        if( testCasePart == null || partInstance == null)
        {
            return;
        }

        DataContainer testCaseDataContainer = testCasePart.getDataContainer();
        DataContainer dataContainer = partInstance.getDataContainer();
        resolveReplacedDataNodeChildren(testCaseDataContainer, dataContainer);

        ElementList<AbstractPartInstance> testCaseChildren = testCasePart.getChildren();
        int childCount = partInstance.getChildCount();
        int testCaseChildCount = testCaseChildren.size();
        for (int i = 0; i < testCaseChildCount; i++)
        {
            AbstractPartInstance testCasePartInstance = testCaseChildren.get(i);
            AbstractPartInstance childPartInstance = i < childCount ? (AbstractPartInstance) partInstance.getChildren().get(i) : null;

            replaceChangedValues(testCasePartInstance, childPartInstance);
        }
    }

    /**
     * Handles each definition once, and only those the target also defines. For multiple
     * definitions, nodes are paired by index, changed values are copied and the pair is recursed
     * into; extra test-case nodes are appended. Example: 3 test-case rows and 1 target row merge
     * row 0 and copy rows 1 and 2. A single node gets its value merged, is recursed into and
     * receives the test case's provisioning parameters.
     */
    private static void resolveReplacedDataNodeChildren(DataNodeParent testCaseParent, DataNodeParent parent)
    {
        Set<AbstractDataNodeDef> definitionsProcessed = new HashSet<AbstractDataNodeDef>();

        for (DataNode dataNode : testCaseParent.children())
        {
            // Looked up by name, so the definition used from here on is the target's own.
            AbstractDataNodeDef definition = parent.getDataNodeChildDef( dataNode.getDefinition().getName());
            if( definition == null)
            {
                continue;
            }

            if( definitionsProcessed.contains(definition))
            {
                continue;
            }

            boolean multiple = definition.isMultiple();
            List<DataNode> children = parent.getChildrenByDef(definition);
            if( children == null || children.isEmpty())
            {
                // check for absent data node
                DataNode absent = parent.getAbsent(definition);
                // An absent placeholder in the target stands in as the counterpart node.
                if( absent != null)
                {
                    children = Arrays.asList(absent);
                }

                if( children == null)
                {
                    // Neither a present nor an absent node exists, so the target side is treated
                    // as empty.
                    children = Collections.<DataNode>emptyList();
                }
            }

            int childSize = children.size();
            if( multiple)
            {
                // Test-case nodes are fetched with the target's definition object.
                List<DataNode> testCaseChildren = testCaseParent.getChildrenByDef(definition);
                int testCaseChildrenSize = testCaseChildren.size();

                int minSize = Math.min(testCaseChildrenSize, childSize);
                int limit = minSize;
                for (int i = 0; i < limit; i++)
                {
                    DataNode testCaseNode = testCaseChildren.get(i);
                    DataNode dataNodeMultiple = children.get(i);

                    copyChangedValue(testCaseNode, dataNodeMultiple);
                    resolveReplacedDataNodeChildren(testCaseNode, dataNodeMultiple);
                }

                // add additional multiple data nodes
                if( testCaseChildrenSize > childSize)
                {
                    int testCaseChildrenCount = testCaseChildren.size();
                    // Starts at minSize, past the pairs already merged above.
                    for (int i = minSize; i < testCaseChildrenCount; i++)
                    {
                        DataNode testCaseNode = testCaseChildren.get(i);
                        copyDataNodeSubtree(testCaseNode, parent, false);
                    }
                }
            }
            else
            {
                if( !children.isEmpty())
                {
                    DataNode child = children.get(0);
                    copyChangedValue(dataNode, child);
                    // Captured before recursing so the test case's parameters are those added
                    // below.
                    Iterable<DataProvisioningParam> testCaseParameters = null;

                    DataProvisioning testCaseProvisioning = dataNode.getProvisioning();
                    if( testCaseProvisioning != null)
                    {
                        testCaseParameters = testCaseProvisioning.getParameters();
                    }

                    resolveReplacedDataNodeChildren(dataNode, child);

                    // add the test case's provisioning parameters to the target's provisioning
                    if(testCaseParameters != null)
                    {
                        DataProvisioning dataNodeProvisioning = child.getProvisioning();
                        if( dataNodeProvisioning != null)
                        {
                            // Parameters are only added to an existing target provisioning; none
                            // is created.
                            dataNodeProvisioning.addParameters(testCaseParameters);
                        }
                    }
                }
                else
                {
                    // Only nested missing single nodes are copied here; at container level nothing
                    // is added by this pass.
                    if( testCaseParent instanceof DataNode)
                    {
                        copyDataNodeSubtree(dataNode, parent, true);
                    }
                }
            }

            // Later test-case nodes with the same definition are skipped, since the pass above
            // already handled every node of it.
            definitionsProcessed.add(definition);
        }
    }

    private static void copyChangedValue(DataNode origNode, DataNode targetNode)
    {
        // Only values flagged as changed overwrite the target; otherwise the target keeps its own
        // value.
        if( origNode.isValueChanged())
        {
            targetNode.setValue( origNode.getValue());
        }
    }

    /**
     * Deep-copies one node under the target's definition. It skips absent nodes, names the target
     * does not define, and single-valued definitions that already have a node. Changed values are
     * copied and marked MANUALLY. With ignoreComputed, an unchanged node with a computed
     * definition is dropped together with its subtree.
     */
    private static void copyDataNodeSubtree(DataNode origDataNode, DataNodeParent targetDataNodeParent, boolean ignoreComputed)
    {
        if( origDataNode.isAbsent())
        {
            return;
        }

        AbstractDataNodeDef def = targetDataNodeParent.getDataNodeChildDef(origDataNode.getName());
        if( def == null)
        {
            return;
        }

        // Keeps a single-valued definition from getting a second node.
        if( !def.isMultiple())
        {
            List<DataNode> multiples = targetDataNodeParent.getChildrenByDef(def);
            if( multiples != null && !multiples.isEmpty())
            {
                return;
            }
        }

        boolean valueChanged = origDataNode.isValueChanged();
        Object value = origDataNode.getValue();

        DataNode.Builder dataNodeBuilder = DataNode.builder(targetDataNodeParent).setDefinition(def);
        if( valueChanged)
        {
            dataNodeBuilder.setValue(value);
            dataNodeBuilder.setValueChangedState(DataNodeValueChanged.MANUALLY);
        }
        else
        {
           // A changed computed node is still copied, so the change survives.
           if( ignoreComputed)
           {
              if( def.isComputed())
              {
                 return;
              }
           }
        }

        DataNode newDataNode = dataNodeBuilder.getBuiltInstance();

        // Added before its children are copied, so they get newDataNode as their parent.
        targetDataNodeParent.add(newDataNode);

        DataProvisioning origDataProvisioning = origDataNode.getProvisioning();
        if( origDataProvisioning != null)
        {
            // The copy gets its own DataProvisioning object built from the original's parameters.
            origDataProvisioning = new DataProvisioning(origDataProvisioning.getParameters());
        }

        for (DataNode childDataNode : origDataNode.getChildren())
        {
            copyDataNodeSubtree(childDataNode, newDataNode, ignoreComputed);
        }

        // Applied through the builder after the node and its children are in place.
        dataNodeBuilder.setProvisioning(origDataProvisioning);
    }

    public static Builder builder(TestCases parent)
    {
        return new Builder(parent);
    }

    /**
     * Replaces any previous Root on this test case.
     */
    public Root createDefaultRoot()
    {
        Root.Builder rootBuilder = Root.builder();
        mRoot = rootBuilder.getBuiltInstance();

        return mRoot;
    }

    public DataSourceProperties getDataSourceProperties()
    {
        return mDataSourceProperties;
    }

    public void setDataSourceProperties(DataSourceProperties dataSourceProperties)
    {
        mDataSourceProperties = dataSourceProperties;
        // Null stores no properties and loads nothing.
        if(dataSourceProperties != null)
            fillEmbeddedObjects();
    }

    public void fillEmbeddedObjects()
    {
        // Passes this test case and its current properties to the shared service.
        getLoadingService().loadEmbeddedObjects(this, mDataSourceProperties);
    }

    private static EmbeddedObjectsLoadingService getLoadingService()
    {
        if(mEmbeddedObjectsLoader == null)
        {
            mEmbeddedObjectsLoader = ServiceRegistry.getInstance().getService(EmbeddedObjectsLoadingService.class);
        }

        return mEmbeddedObjectsLoader;
    }

    public boolean isNeedExecuteDataBinding()
    {
        return mNeedExecuteDataBinding;
    }

    public void setNeedExecuteDataBinding(boolean needExecuteDataBinding)
    {
        mNeedExecuteDataBinding = needExecuteDataBinding;
    }

    /**
     * Called per part. If a pending entry exists for the part's tree position, it is removed and
     * its forceVisible value is recorded under the part in the design-mode or normal map. Each
     * pending entry is applied at most once, and an empty map skips building the position.
     */
    public void initForceVisibility(AbstractPart part)
    {
        if( !mForceVisibilityInitMap.isEmpty())
        {
            ForceVisibilityTreePosition position = new ForceVisibilityTreePosition(part);
            ForceVisibility fv = mForceVisibilityInitMap.get(position);

            if( fv != null)
            {
                mForceVisibilityInitMap.remove(position);
                // Boolean.TRUE.equals makes a null design-mode flag count as normal mode.
                if( Boolean.TRUE.equals(fv.getDesignMode()))
                {
                    mForceVisibilityForDesignModeMap.put(part, fv.getForceVisible());
                }
                else
                {
                    mForceVisibilityMap.put(part, fv.getForceVisible());
                }
            }
        }
    }

    /**
     * Rebuilds pending entries from the part maps without clearing them, then hands them out and
     * clears them. It returns null rather than an empty list when there are none.
     */
    public List<ForceVisibility> getForceVisibilities()
    {
        updateForceVisibilityPositions(false);

        if( !mForceVisibilityInitMap.isEmpty())
        {
            List<ForceVisibility> result = new ArrayList<ForceVisibility>(mForceVisibilityInitMap.values());
            mForceVisibilityInitMap.clear();
            return result;
        }
        else
        {
            return null;
        }
    }

    public Map<AbstractPart, Boolean> getForceVisibilityMap(boolean designMode)
    {
        return designMode ? mForceVisibilityForDesignModeMap : mForceVisibilityMap;
    }

    /**
     * Turns the part maps back into position-keyed pending entries, skipping parts whose getRoot()
     * is null and null values. The design-mode loop runs second, so its entry wins for an equal
     * position. With delete true, the part maps are cleared afterwards.
     */
    public void updateForceVisibilityPositions(boolean delete)
    {
        for (Map.Entry<AbstractPart, Boolean> e : mForceVisibilityMap.entrySet())
        {
            AbstractPart element = e.getKey();
            if( element.getRoot() != null)
            {
                Boolean forceVisible = e.getValue();
                if( forceVisible != null)
                {
                    ForceVisibilityTreePosition forceVisibilityTreePosition = new ForceVisibilityTreePosition(element);
                    ForceVisibility forceVisibility = new ForceVisibility(forceVisibilityTreePosition, forceVisible, false);

                    mForceVisibilityInitMap.put(forceVisibilityTreePosition, forceVisibility);
                }
            }
        }

        for (Map.Entry<AbstractPart, Boolean> e : mForceVisibilityForDesignModeMap.entrySet())
        {
            AbstractPart element = e.getKey();
            if( element.getRoot() != null)
            {
                Boolean forceVisible = e.getValue();
                if( forceVisible != null)
                {
                    ForceVisibilityTreePosition forceVisibilityTreePosition = new ForceVisibilityTreePosition(element);
                    ForceVisibility forceVisibility = new ForceVisibility(forceVisibilityTreePosition, forceVisible, true);

                    mForceVisibilityInitMap.put(forceVisibilityTreePosition, forceVisibility);
                }
            }
        }

        if( delete)
        {
            mForceVisibilityForDesignModeMap.clear();
            mForceVisibilityMap.clear();
        }
    }

    @GwtIncompatible
    public EmbeddedObjects getEmbeddedObjects()
    {
        return mEmbeddedObjects;
    }

    @Override
    public String toString()
    {
        Root root = getRoot();

        // Example: a default test case without a root yields "TestCase (testcase)" followed by a
        // newline.
        return "TestCase (" + getName() + ")" +
               (root != null ? "\n" + root.toString() : "") +
               "\n";
    }

	public void setIncludeInRegressionTool(boolean includeInRegessionTool)
	{
		mIncludeInRegressionTool = includeInRegessionTool;
	}

    /**
     * Clears the pending map and both part maps.
     */
    public void clearForsedVisibilities()
    {
        mForceVisibilityForDesignModeMap.clear();
        mForceVisibilityMap.clear();
        mForceVisibilityInitMap.clear();
    }
}
