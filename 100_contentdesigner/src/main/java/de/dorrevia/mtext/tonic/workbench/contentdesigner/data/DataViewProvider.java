/*
 * Links a content-designer editor page to a data view: it holds the current data instance and
 * language, and forwards every change to a single listener. Each user edit of data nodes, data
 * definitions, parameter expressions or multi-value items becomes a DOM operation wrapped in a
 * decorator, then in a DataViewOperation, and is run through the editor page. The decorator
 * refreshes the current instance's data definitions and marks test cases dirty on execute, undo
 * and redo. The definition decorators also keep test-case file data source properties and removed
 * nodes in step across undo and redo. Changing the current instance notifies the listener between
 * pushValidator and endValidation on the editor's validation manager.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.AddMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.DeleteMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.editor.controller.AbstractValidationManager;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.AbstractDataViewAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.TestCaseManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.FileDataSourceDefinition;
import de.dorrevia.tools.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Subclasses supply the undo and redo actions and data binding execution; everything else is
 * delegated to the editor page passed to the constructor, which provides the root, test case
 * manager, validation manager and the operation executor.
 */
public abstract class DataViewProvider
{
    /**
     * Source of the root, controller, test case manager and operation execution for every method
     * here, so it must be non-null for nearly all calls.
     */
    private ContentDesignerPage mEditor;

    private Language mLanguage;

    /**
     * Only one listener is kept; setting another replaces it, and null is allowed because every
     * notifying method checks for null first.
     */
    private IDataViewProviderListener mListener;

    /**
     * Stays null until the first change or reload of the current instance, and getCurrentInstance
     * returns null while it is null.
     */
    private DataViewProviderData mCurrentData;

    public DataViewProvider(ContentDesignerPage editor, Language language)
    {
        mEditor = editor;
        mLanguage = language;
    }

    /**
     * Always looked up through the editor's controller, so it reflects whichever validation
     * manager the controller holds at call time.
     */
    public AbstractValidationManager getValidationManager()
    {
        return mEditor.getController().getValidationManager();
    }

    public void setProviderListener(IDataViewProviderListener providerListener)
    {
        mListener = providerListener;

        // notify the new listener about the state of the existing validation manager
        if (mListener != null)
        {
            mListener.dataNodeValidationFinished();
        }
    }

    /**
     * Null both when no data has been set and when the set data carries no instance.
     */
    public DataInstance getCurrentInstance()
    {
        return mCurrentData == null ? null : mCurrentData.getCurrentInstance();
    }

    /**
     * Walks from the selected tree object up through its parents and returns the first one whose
     * element is an Element, e.g. a selected child object without an Element returns its nearest
     * ancestor's Element; null when nothing is selected or no ancestor qualifies.
     */
    public Element getSelectedElement()
    {
        AbstractObject selected = mEditor.getSelectedObject();

        // determine model element from tree
        if (selected != null)
        {
            do
            {
                // currently only Element based objects can be edited
                if (selected.getElement() instanceof Element)
                {
                    return (Element) selected.getElement();
                }

                selected = selected.getParent();
            }
            while (selected != null);
        }

        return null;
    }

    public DataViewProviderData getCurrentData()
    {
        return mCurrentData;
    }

    /**
     * Returns null whenever there is no current instance, even if the current data holds an
     * extension definition.
     */
    public ExtensionDef getCurrentExtensionDef()
    {
        DataInstance currentInstance = getCurrentInstance();
        if (currentInstance == null)
            return null;
        ExtensionDef currentExtensionDef = getCurrentData().getCurrentExtensionDef();
        return currentExtensionDef;
    }

    /**
     * Change content data with current data. Do not change language setting.
     */
    public void reloadCurrentInstance(final DataViewProviderData providerData)
    {
        internalChangeCurrentInstance(providerData, true);
    }

    /**
     * Fires only when the new data differs from the current one under ObjectUtils.equals;
     * reloadCurrentInstance bypasses this check and always fires with reload true.
     */
    public void changeCurrentInstance(final DataViewProviderData providerData)
    {
        if (!ObjectUtils.equals(mCurrentData, providerData, true))
        {
            internalChangeCurrentInstance(providerData, false);
        }
    }

    private void internalChangeCurrentInstance(final DataViewProviderData providerData,
            final boolean reload)
    {
        // Stored before firing so the listener, calling getCurrentInstance, already sees the new
        // instance.
        mCurrentData = providerData;

        fireCurrentInstanceChanged(reload);
    }

    /**
     * Public so callers can re-notify the listener for the unchanged current instance; the reload
     * flag is handed through to the listener untouched.
     */
    public void fireCurrentInstanceChanged(final boolean reload)
    {
        AbstractValidationManager validationManager = mEditor.getController()
                                                             .getValidationManager();
        /*
         * start validation and push existing validator (of all
         * controller users)
         */
        validationManager.pushValidator();

        try
        {
            if (mListener != null)
            {
                DataInstance currentInstance = getCurrentInstance();
                mListener.currentInstanceChanged(currentInstance, reload);
            }
        }
        finally
        {
            // In finally so the pass opened by pushValidator is ended even when the listener
            // throws.
            validationManager.endValidation(null);
        }
    }

    /**
     * Only forwards the event; the provider keeps no test case state of its own.
     */
    public void testCaseManagerChanged()
    {
        if (mListener != null)
        {
            mListener.testCasesManagerChanged();
        }
    }

    public Language getLanguage()
    {
        return mLanguage;
    }

    /**
     * Fires even when the language is unchanged, since no comparison is made.
     */
    public void setLanguage(Language language)
    {
        mLanguage = language;
        fireLanguageChanged();
    }

    private void fireLanguageChanged()
    {
        if (mListener != null)
        {
            mListener.languageChanged(mLanguage);
        }
    }

    /**
     * Builds an undoable value change for one node, tagged with the tree position of the selected
     * object; unlike getSelectedElement there is no walk up to parents, so a selected object
     * without an Element gives a null position.
     */
    public void modifyDataNodeValue(DataNode dataNode, Object value,
            DataViewOperation.IDataViewOperationListener listener)
    {
        AbstractObject selected = mEditor.getSelectedObject();

        // determine model element from tree
        TreePosition selectedTreePosition = null;
        if (selected != null)
        {
            // currently only Element based objects can be edited
            if (selected.getElement() instanceof Element)
            {
                selectedTreePosition = new TreePosition((Element) selected.getElement());
            }
        }
        // Read before the operation is built so undo can put this value back.
        Object oldValue = dataNode.getValue();
        DataNodeValueChangeOperation operation = new DataNodeValueChangeOperation(dataNode, value,
                oldValue, selectedTreePosition);
        DataViewProviderOperationDecorator<DataNodeValueChangeOperation> operationDecorator = new DataViewProviderOperationDecorator<DataNodeValueChangeOperation>(
                operation, true /*setTestCasesDirtyAfterExecute*/);
        // Picks the DataViewOperation variant that re-resolves the document language when the node
        // is the document language node.
        DataViewOperation dataViewOperation = getDataViewOperation(operationDecorator, dataNode);
        // The optional listener is attached before execution so it is notified of this run.
        if (listener != null)
        {
            dataViewOperation.addListener(listener);
        }

        executeOperation(dataViewOperation);
    }

    /**
     * Compares the node's path with the document language metadata path; any other node gets a
     * plain DataViewOperation.
     */
    private DataViewOperation getDataViewOperation(Operation operation, DataNode node)
    {
        // is it the DocumentLanguage node ?
        if (node.getPath().equals(Metadata.DOCUMENT_LANGUAGE.getPath()))
        {
            // yes => resolve the document language again after undo/redo
            return new DataViewOperation(operation)
            {
                @Override
                protected void afterUndoRedo(boolean undo)
                {
                    super.afterUndoRedo(undo);
                    // Runs after the base undo/redo handling so the language is resolved from the
                    // value that is restored in the root.
                    mEditor.getController().resolveDocumentLanguage(DataViewProvider.this.getRoot());
                }
            };
        }

        return new DataViewOperation(operation);
    }

    /**
     * Does nothing when the editor has no test case manager.
     */
    private void setTestCasesDirty(boolean dirty)
    {
        TestCaseManager testCasesManager = getTestCasesManager();
        if (testCasesManager != null)
        {
            testCasesManager.setDirty(dirty);
        }
    }

    /**
     * Lets callers outside the provider notify the listener that a node validation pass has ended.
     */
    public void fireDataNodeValidationFinished()
    {
        if (mListener != null)
        {
            mListener.dataNodeValidationFinished();
        }
    }

    /**
     * Inner, not static, so it can reach the provider's current instance and test case manager; it
     * wraps any operation and runs data definition refresh and dirty marking around the wrapped
     * execute, undo and redo.
     */
    public class DataViewProviderOperationDecorator<T extends Operation> extends
            AbstractOperationDecorator<T> implements DataChangeOperation
    {
        /**
         * When false, execute and undo/redo only refresh data definitions and leave the test
         * cases' dirty state alone.
         */
        private boolean mSetTestCasesDirtyAfterExecute;

        /**
         * whether the decorated operation concerns a parameter
         */
        private boolean mParam;

        public DataViewProviderOperationDecorator(T operation,
                boolean setTestCasesDirtyAfterExecute)
        {
            this(operation, setTestCasesDirtyAfterExecute, false);
        }

        public DataViewProviderOperationDecorator(T operation,
                boolean setTestCasesDirtyAfterExecute,
                boolean param)
        {
            super(operation);
            mSetTestCasesDirtyAfterExecute = setTestCasesDirtyAfterExecute;
            mParam = param;
        }

        @Override
        public TreePosition execute(Element dom) throws OperationFailedException
        {
            // The wrapped operation runs first, so the refresh below reads definitions from the
            // already changed DOM.
            TreePosition result = super.execute(dom);

            DataInstance dataInstance = getCurrentInstance();
            // Skipped when no instance is current; the DOM change still happens.
            if (dataInstance != null)
                dataInstance.updateDataDefinitions();
            if (mSetTestCasesDirtyAfterExecute)
                DataViewProvider.this.setTestCasesDirty(true);
            
            return result;
        }

        @Override
        public TreePosition undo(Element dom) throws OperationFailedException
        {
            // The before hook runs ahead of the wrapped undo; subclasses use it to drop nodes
            // while the definition they belong to still exists.
            beforeUndoRedo(dom, true);

            TreePosition result = super.undo(dom);

            // The after hook runs once the DOM is restored; subclasses restore side data such as
            // test case properties here.
            afterUndoRedo(dom, true);

            return result;
        }

        @Override
        public TreePosition redo(Element dom) throws OperationFailedException
        {
            beforeUndoRedo(dom, false);

            TreePosition result = super.redo(dom);

            afterUndoRedo(dom, false);

            return result;
        }

        /**
         * The base before and after hooks do the same work, so definitions are refreshed and test
         * cases marked dirty on both sides of the wrapped undo or redo.
         */
        protected void beforeUndoRedo(Element dom, boolean undo)
        {
            DataInstance dataInstance = getCurrentInstance();
            if (dataInstance != null)
                dataInstance.updateDataDefinitions();

            if (mSetTestCasesDirtyAfterExecute)
                DataViewProvider.this.setTestCasesDirty(true);
        }

        protected void afterUndoRedo(Element dom, boolean undo)
        {
            DataInstance dataInstance = getCurrentInstance();
            if (dataInstance != null)
                dataInstance.updateDataDefinitions();

            if (mSetTestCasesDirtyAfterExecute)
                DataViewProvider.this.setTestCasesDirty(true);
        }

        /**
         * Defers to the wrapped operation when it is itself a DataChangeOperation; any other
         * wrapped operation allows undo and redo.
         */
        @Override
        public boolean isUndoRedoAllowed()
        {
            T operation = (T) getOperation();
            if (operation instanceof DataChangeOperation)
            {
                return ((DataChangeOperation) operation).isUndoRedoAllowed();
            }

            // default
            return true;
        }

        /**
         * Always reports a full format; the matching setter ignores its argument.
         */
        @Override
        public boolean isFormattedPartially()
        {
            return false;
        }

        public void setFormattedPartially(boolean partially)
        {
        }

        /**
         * No definition at this level; the definition and multi-value decorators override it.
         */
        public AbstractDataNodeDef getDefinition()
        {
            return null;
        }

        /**
         * Set only through the three-argument constructor; the two-argument one passes false.
         */
        public boolean isParam()
        {
            return mParam;
        }
    }

    /**
     * Adds the data definition interface to the decorator by reading the definition from the
     * wrapped operation, so callers can treat the decorator as the definition operation itself.
     */
    public class AbstractDataDefinitionDataViewProviderOperationDecorator<T extends Part.IDataDefinitionOperation>
            extends DataViewProviderOperationDecorator<T> implements Part.IDataDefinitionOperation
    {

        public AbstractDataDefinitionDataViewProviderOperationDecorator(T operation,
                boolean setTestCasesDirtyAfterExecute)
        {
            super(operation, setTestCasesDirtyAfterExecute);
        }

        @Override
        public AbstractDataNodeDef getDefinition()
        {
            return ((Part.IDataDefinitionOperation) getOperation()).getDefinition();
        }
    }

    /**
     * Decorates adding a top-level data definition; on undo it first removes the data nodes
     * created for that definition from the current instance, then lets the base hook refresh
     * definitions and mark test cases dirty.
     */
    private class AddDataDefinitionOperationDecorator
            extends AbstractDataDefinitionDataViewProviderOperationDecorator<Part.IDataDefinitionOperation>
    {
        public AddDataDefinitionOperationDecorator(Part.IDataDefinitionOperation operation)
        {
            super(operation, true);
        }

        /**
         * Adds nothing beyond the base execute; node creation comes from the wrapped operation and
         * the definition refresh.
         */
        @Override
        public TreePosition execute(Element dom) throws OperationFailedException
        {
            TreePosition result = super.execute(dom);

            return result;
        }

        /**
         * Runs before the wrapped undo, while the definition is still present, so nodes can still
         * be matched against it.
         */
        private void doUndo()
        {
            Part.IDataDefinitionOperation operation = (Part.IDataDefinitionOperation) getOperation();

            AbstractDataNodeDef definition = operation.getDefinition();

            // remove the nodes for the added definition, recursively search
            // the current instance and its part instances
            List<DataNode> nodes = findNodes(getCurrentInstance(), definition);
            // findNodes returns null rather than an empty list when no node matches.
            if (nodes != null)
            {
                for (DataNode dataNode : nodes)
                {
                    DataNodeParent parent = dataNode.getParent();
                    // Each node is detached through its own parent, since matches may sit at
                    // different depths.
                    parent.remove(dataNode);
                }
            }
        }

        /**
         * Redo needs no preparation here; the base hooks refresh definitions after the wrapped
         * redo re-adds the definition.
         */
        private void doRedo()
        {
        }

        @Override
        protected void beforeUndoRedo(Element dom, boolean undo)
        {
            // The undo flag selects the removal step; the base hook then runs in either case.
            if (undo)
            {
                doUndo();
            }
            else
            {
                doRedo();
            }
            super.beforeUndoRedo(dom, undo);
        }
    }

    /**
     * Same undo handling as the top-level add decorator, for a definition added as a child of an
     * existing node.
     */
    private class AddChildDataDefinitionOperationDecorator
            extends AbstractDataDefinitionDataViewProviderOperationDecorator<Part.AddChildDataDefinitionOperation>
    {
        public AddChildDataDefinitionOperationDecorator(Part.AddChildDataDefinitionOperation operation)
        {
            super(operation, true);
        }

        @Override
        public TreePosition execute(Element dom) throws OperationFailedException
        {
            TreePosition result = super.execute(dom);

            return result;
        }

        private void doUndo()
        {
            // Cast is sound because the constructor only accepts an
            // AddChildDataDefinitionOperation.
            Part.AddChildDataDefinitionOperation operation = (Part.AddChildDataDefinitionOperation) getOperation();

            AbstractDataNodeDef definition = operation.getDefinition();

            // remove the nodes for the added definition, recursively search
            // the current instance and its part instances
            List<DataNode> nodes = findNodes(getCurrentInstance(), definition);
            if (nodes != null)
            {
                for (DataNode dataNode : nodes)
                {
                    DataNodeParent parent = dataNode.getParent();
                    parent.remove(dataNode);
                }
            }
        }

        private void doRedo()
        {
        }

        @Override
        protected void beforeUndoRedo(Element dom, boolean undo)
        {
            if (undo)
            {
                doUndo();
            }
            else
            {
                doRedo();
            }
            super.beforeUndoRedo(dom, undo);
        }
    }

    /**
     * Holds one removed data source property keyed by test case name, so undo can give it back to
     * the same test case.
     */
    private static class TestCaseProperty
    {
        public String testCaseName;
        public String propertyName;
        public String propertyValue;

        public TestCaseProperty(String testCaseName, String propertyName, String propertyValue)
        {
            this.testCaseName = testCaseName;
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }
    }

    /**
     * Decorates removing a data definition; before the removal it clears each test case's
     * default-file-name data source property for that definition and remembers the values, and on
     * undo puts them back.
     */
    private class RemoveDataDefinitionOperationDecorator
            extends AbstractDataDefinitionDataViewProviderOperationDecorator<Part.IDataDefinitionOperation>
    {
        /**
         * Filled by doRedo and emptied entry by entry as doUndo restores them.
         */
        private List<TestCaseProperty> mTestCaseDataSourceProperties = new ArrayList<TestCaseProperty>();

        /**
         * true after the data source properties of the test cases have been
         * removed, i.e. doUndo() has something to restore
         */
        private boolean undoable;

        public RemoveDataDefinitionOperationDecorator(Part.IDataDefinitionOperation operation)
        {
            super(operation, true /*setTestCasesDirtyAfterExecute*/);
        }

        @Override
        public TreePosition execute(Element dom) throws OperationFailedException
        {
            // Properties are cleared before the wrapped removal runs; the name comes from the
            // wrapped operation's definition.
            doRedo();

            TreePosition result = super.execute(dom);

            return result;
        }

        private void doRedo()
        {
            // The flag makes the stripping run once per execute or redo; doUndo clears it, so a
            // later redo strips again.
            if (!undoable)
            {

                AbstractDataNodeDef definition = ((Part.IDataDefinitionOperation) getOperation()).getDefinition();
                String dataNodeName = definition.getName();

                TestCaseManager testCaseManager = getTestCasesManager();

                Root root = getRoot();
                // Without an active test case nothing is cleared, yet the flag below is still set,
                // so undo finds an empty list.
                TestCase activeTestCase = testCaseManager.getActiveTestCase();
                if (activeTestCase != null)
                {
                    Root activeTestCaseRoot = activeTestCase.getRoot();

                    // Hands the document root's part instance to the active test case's root while
                    // the properties are edited; the finally block hands the part instance held by
                    // that root back to the document root, even if editing throws.
                    activeTestCaseRoot.changeRootPartInstance(root.getRootPartInstance());
                    try
                    {
                        List<TestCase> testCases = testCaseManager.getTestCases().getItems();
                        for (TestCase testCase : testCases)
                        {
                            DataSourceProperties dataSourceProperties = testCase.getDataSourceProperties();
                            if (dataSourceProperties != null)
                            {
                                // The key is the definition name followed by the file data
                                // source's default-file-name suffix, e.g. a definition named
                                // "order" gives "order" plus that suffix.
                                String propertyName = dataNodeName
                                        + FileDataSourceDefinition.DEFAULT_FILE_NAME_RESOURCE_PROPERTY;
                                String propertyValue = dataSourceProperties.getProperty(propertyName);
                                // Only test cases that hold a value are recorded, so undo restores
                                // exactly those.
                                if (propertyValue != null)
                                {
                                    mTestCaseDataSourceProperties.add(new TestCaseProperty(
                                            testCase.getName(), propertyName,
                                            propertyValue));

                                    // Cleared by setting a null value, after the old value was
                                    // recorded above.
                                    dataSourceProperties.setProperty(propertyName, null, null);
                                }
                            }
                        }
                    }
                    finally
                    {
                        root.changeRootPartInstance(activeTestCaseRoot.getRootPartInstance());
                    }
                }

                // Marks that stripping has run, whether or not any property was found.
                undoable = true;
            }
        }

        /**
         * Gives each recorded value back to the test case with the same name, removing entries as
         * they are restored and stopping early once none remain; then clears the flag so the next
         * redo strips again.
         */
        private void doUndo()
        {
            if (undoable)
            {
                if (!mTestCaseDataSourceProperties.isEmpty())
                {
                    TestCaseManager testCasesManager = getTestCasesManager();

                    // Restores by name rather than object identity, so a test case replaced by one
                    // of the same name still gets its value back.
                    Iterable<TestCase> testCases = testCasesManager.getTestCases().getTestCases();
                    for (TestCase testCase : testCases)
                    {
                        String name = testCase.getName();

                        DataSourceProperties dataSourceProperties = testCase.getDataSourceProperties();
                        if (dataSourceProperties != null)
                        {
                            for (Iterator<TestCaseProperty> iterator = mTestCaseDataSourceProperties.iterator(); iterator.hasNext();)
                            {
                                TestCaseProperty testCaseProperty = iterator.next();
                                if (name.equals(testCaseProperty.testCaseName))
                                {
                                    // Written back under the original key with the recorded value.
                                    dataSourceProperties.setProperty(
                                            testCaseProperty.propertyName, null,
                                            testCaseProperty.propertyValue);
                                    iterator.remove();
                                }
                            }
                            // Leaves the loop over test cases as soon as every recorded property
                            // has been restored.
                            if (mTestCaseDataSourceProperties.isEmpty())
                                break;
                        }
                    }
                }
                undoable = false;
            }
        }

        /**
         * Both steps run after the wrapped undo or redo, so properties return once the definition
         * is back and are cleared again after it is removed once more.
         */
        @Override
        protected void afterUndoRedo(Element dom, boolean undo)
        {
            if (undo)
            {
                doUndo();
            }
            else
            {
                doRedo();
            }
            super.afterUndoRedo(dom, undo);
        }
    }

    /**
     * Decorates editing a data definition; when a multiple definition becomes single it removes
     * all but the first node for it, and when a parameter is renamed it moves the test cases' file
     * data source properties to the new name; undo reverses both.
     */
    private class EditDataDefinitionOperationDecorator
            extends AbstractDataDefinitionDataViewProviderOperationDecorator<Part.IChangeDataDefinitionOperation>
    {
        /**
         * Null means nothing was removed; set only when more than one node of the definition
         * existed at execute or redo.
         */
        private List<DataNode> mRemovedMultipleNodes;

        /**
         * if a param is renamed, the File Data Source Properties of the test
         * cases must be renamed
         */
        private boolean mDataSourcePropertyRenamed = false;

        public EditDataDefinitionOperationDecorator(Part.IChangeDataDefinitionOperation operation)
        {
            super(operation, true /*setTestCasesDirtyAfterExecute*/);
        }

        @Override
        public TreePosition execute(Element dom) throws OperationFailedException
        {
            // Extra nodes are removed and properties renamed before the wrapped edit runs, for
            // both execute and redo.
            beforeRedo();
            return super.execute(dom);
        }

        @Override
        public TreePosition redo(Element dom) throws OperationFailedException
        {
            beforeRedo();
            return super.redo(dom);
        }

        @Override
        public TreePosition undo(Element dom) throws OperationFailedException
        {
            // Plain undo; reinsertion and renaming back happen in afterUndo, which the base undo
            // reaches through afterUndoRedo.
            TreePosition result = super.undo(dom);
            return result;
        }

        /**
         * Will be called on execute() and redo(), but not on undo()
         */
        private void beforeRedo()
        {
            // Skipped while a removal is recorded; afterUndo resets the list to null, so a redo
            // removes the extra nodes again.
            if (mRemovedMultipleNodes == null)
            {
                Part.IChangeDataDefinitionOperation editOperation = (Part.IChangeDataDefinitionOperation) getOperation();
                AbstractDataNodeDef definition = editOperation.getDefinition();

                // definition is no longer multiple -> only one node may remain
                if (definition.isMultiple() && !editOperation.getNewDefinition().isMultiple())
                {
                    DataInstance dataInstance = getCurrentInstance();
                    DataContainer dataContainer = dataInstance.getDataContainer();

                    // Only the current instance's own container is searched, not nested instances.
                    List<DataNode> sameDefs = dataInstance.getDataContainer()
                                                          .getChildrenByDef(definition);
                    // has child? -> keep first child and remove other childs
                    if (sameDefs != null && sameDefs.size() > 1)
                    {
                        // yes -> remove other child nodes
                        mRemovedMultipleNodes = new ArrayList<DataNode>(sameDefs.size() - 1);

                        int sizei = sameDefs.size();
                        for (int i = 1; i < sizei; i++)
                        {
                            DataNode sameDefNode = sameDefs.get(i);
                            mRemovedMultipleNodes.add(sameDefNode);

                            dataContainer.remove(sameDefNode);
                        }

                        if (!mRemovedMultipleNodes.isEmpty())
                        {
                            setTestCasesDirty(true);
                        }
                    }
                }
            }

            // Recomputed on each execute or redo, so afterUndo reverses only a rename that
            // happened in the latest run.
            mDataSourcePropertyRenamed = isRenamedDefinition();
            if (mDataSourcePropertyRenamed)
            {
                // get the old param name
                AbstractDataNodeDef definition = ((Part.IChangeDataDefinitionOperation) getOperation()).getDefinition();
                String defName = definition.getName();
                // get the new param name
                AbstractDataNodeDef newDefinition = ((Part.IChangeDataDefinitionOperation) getOperation()).getNewDefinition();
                String newDefName = newDefinition.getName();

                // rename the FileDataSourceProperties of the the test cases
                renameFileDataSourceProperty(defName, newDefName);
            }

        }

        /**
         * Runs after the wrapped undo has restored the old definition.
         */
        private void afterUndo()
        {
            if (mRemovedMultipleNodes != null)
            {
                // Uses the decorator's own getters, which read from the wrapped operation, so the
                // same old and new definitions as beforeRedo are compared.
                AbstractDataNodeDef definition = getDefinition();

                // restore the child nodes which were removed because the
                // definition was no longer multiple
                if (definition.isMultiple() && !getNewDefinition().isMultiple())
                {
                    DataInstance dataInstance = getCurrentInstance();
                    DataContainer dataContainer = dataInstance.getDataContainer();

                    boolean setTestCaseDirty = false;

                    int sizei = mRemovedMultipleNodes.size();
                    for (int i = 0; i < sizei; i++)
                    {
                        DataNode removedNode = mRemovedMultipleNodes.get(i);
                        // add behind first child
                        dataContainer.add(i + 1, removedNode);
                        setTestCaseDirty = true;
                    }

                    // Reset so the next redo removes the extra nodes afresh.
                    mRemovedMultipleNodes = null;

                    if (setTestCaseDirty)
                    {
                        setTestCasesDirty(true);
                    }
                }
            }

            if (mDataSourcePropertyRenamed)
            {
                // get the old param name
                AbstractDataNodeDef definition = getDefinition();
                String defName = definition.getName();
                // get the new param name
                AbstractDataNodeDef newDefinition = getNewDefinition();
                String newDefName = newDefinition.getName();

                // rename the FileDataSourceProperties of the the test cases back
                renameFileDataSourceProperty(newDefName, defName);
                mDataSourcePropertyRenamed = false;
            }
        }

        /**
         * Reads the replacement definition from the wrapped operation on each call.
         */
        public AbstractDataNodeDef getNewDefinition()
        {
            return ((Part.IChangeDataDefinitionOperation) getOperation()).getNewDefinition();
        }

        @Override
        protected void afterUndoRedo(Element dom, boolean undo)
        {
            // Redo needs nothing here because redo() already ran beforeRedo before the wrapped
            // redo.
            if (undo)
            {
                afterUndo();
            }
            super.afterUndoRedo(dom, undo);
        }

        /**
         * True only when both definitions exist, the new one is a ParamDef and the names differ,
         * e.g. a parameter renamed from "amount" to "total"; renaming a plain data node definition
         * gives false.
         */
        private boolean isRenamedDefinition()
        {
            AbstractDataNodeDef definition = getDefinition();
            AbstractDataNodeDef newDefinition = getNewDefinition();
            if (definition != null && newDefinition != null)
            {
                // only a name change of a ParamDef is relevant
                if (newDefinition instanceof ParamDef)
                {
                    if (!definition.getName().equals(newDefinition.getName()))
                        return true;
                }
            }
            return false;
        }

        /**
         * Moves each test case's file data source property from the old parameter's key to the new
         * one, keeping its value. Without an active test case no property is touched. Test cases
         * are marked dirty only if at least one property moved.
         */
        private void renameFileDataSourceProperty(String paramName, String newParamName)
        {
            TestCaseManager testCasesManager = getTestCasesManager();

            Root root = getRoot();
            TestCase activeTestCase = testCasesManager.getActiveTestCase();
            if (activeTestCase == null)
                return;
            Root activeTestCaseRoot = activeTestCase.getRoot();

            // Same part-instance handover as in the remove decorator: the active test case's root
            // gets the document's part instance, and finally gives its part instance back to the
            // document root.
            activeTestCaseRoot.changeRootPartInstance(root.getRootPartInstance());
            try
            {
                // rename the FileDataSourceProperties of the the test cases
                boolean setTestCaseDirty = false;

                List<TestCase> testCases = testCasesManager.getTestCases().getItems();
                for (TestCase testCase : testCases)
                {
                    final DataSourceProperties dataSourceProperties = testCase.getDataSourceProperties();
                    if (dataSourceProperties != null)
                    {
                        // a File Data Source Property default file name exists?
                        final String propertyName = paramName
                                + FileDataSourceDefinition.DEFAULT_FILE_NAME_RESOURCE_PROPERTY;
                        final String newPropertyName = newParamName
                                + FileDataSourceDefinition.DEFAULT_FILE_NAME_RESOURCE_PROPERTY;

                        // and renamed it
                        final String propertyValue = dataSourceProperties.getProperty(propertyName);
                        if (propertyValue != null)
                        {
                            // The old key is cleared before the value is written under the new
                            // key, so each test case ends up with one entry.
                            dataSourceProperties.setProperty(propertyName, null, null);
                            dataSourceProperties.setProperty(newPropertyName, null, propertyValue);
                            setTestCaseDirty = true;
                        }
                    }
                }

                if (setTestCaseDirty)
                {
                    setTestCasesDirty(true);
                }
            }
            finally
            {
                root.changeRootPartInstance(activeTestCaseRoot.getRootPartInstance());
            }
        }
    }

    /**
     * Single route for every edit built here into the editor page.
     */
    public void executeOperation(Operation operation)
    {
        mEditor.executeOperation(operation);
    }

    /**
     * Returns current test cases manager.
     */
    public TestCaseManager getTestCasesManager()
    {
        return mEditor.getTestCaseManager();
    }

    /**
     * Convenience form that always asks the editor to mark the test case change dirty.
     */
    public void changeTestCase(TestCase testCase, boolean returnInstance)
    {
        mEditor.changeTestCase(testCase, returnInstance, true);
    }

    public void changeTestCase(TestCase testCase, boolean returnInstance, boolean setDirty)
    {
        mEditor.changeTestCase(testCase, returnInstance, setDirty);
    }

    /**
     * @return Created data definition, or null if definition hasn't been
     *         created.
     */
    public AbstractDataNodeDef addDataDef(boolean param,
            AbstractDataViewAction.DataViewActionListener dataViewActionListener)
    {
        // A ParamDef builder for parameters, else a DataNodeDef builder; the dialog fills it in.
        AbstractDataNodeDef.Builder builder;

        if (param)
        {
            builder = ParamDef.builder();
        }
        else
        {
            builder = DataNodeDef.builder();
        }

        DataInstance dataInstance = getCurrentInstance();

        // The editor picks the part for the current instance; the resolve step may move it to the
        // part that really takes the definition.
        Part dataDefParent = mEditor.getDataDefParent(dataInstance, param);
        // resolve parent (which is maybe an extension) for inserting the
        // definition
        dataDefParent = Part.AbstractDataDefinitionOperation.resolveParentForDataDef(dataDefParent,
                param);
        // When the current instance belongs to an output settings reference, the definition goes
        // to the referenced output settings, and topLevel is then false even under the root part.
        boolean outputSettingsDataDefs = TonicDOMUtils.isOutputSettingsRefInstance(dataInstance);
        boolean topLevel = !outputSettingsDataDefs && dataDefParent instanceof RootPart;

        // New names are checked against the nodes in the container returned by
        // getNameValidatorDataContainer.
        DataDefDialog.ChildDataDefNameValidator nameValidator = new DataDefDialog.ChildDataDefNameValidator(
                getNameValidatorDataContainer(dataInstance, dataDefParent, outputSettingsDataDefs));
        DataDefDialog dialog = createDataDefDialog(param, topLevel, false /*childNode*/,
                true /*insert*/, builder, nameValidator, null /*rootDefinition*/);
        // On cancel nothing is executed and null is returned.
        if (dialog.open() == Window.OK)
        {
            AbstractDataNodeDef definition = dialog.getDefinition();

            Operation operation;
            boolean outputSettingsRefContentModified;
            if (outputSettingsDataDefs)
            {
                OutputSettingsInstance outputSettingsInstance = (OutputSettingsInstance) dataInstance;
                OutputSettingsRef outputSettingsRef = outputSettingsInstance.getOutputSettingsRef();
                OutputSettings outputSettings = outputSettingsRef.getOutputSettings();

                operation = outputSettings.addDataDefinition(definition);
                outputSettingsRefContentModified = true;
            }
            else
            {
                operation = dataDefParent.addDataDefinition(definition);
                outputSettingsRefContentModified = false;
            }
            // Both branches are expected to yield an operation that exposes the added definition.
            final Part.IDataDefinitionOperation addDataDefinitionOperation = (Part.IDataDefinitionOperation) operation;

            AddDataDefinitionOperationDecorator operationDecorator = new AddDataDefinitionOperationDecorator(
                    addDataDefinitionOperation);

            DataViewOperation dataViewOperation = new DataViewOperation(operationDecorator);
            // Only a parameter on the root part triggers a data binding update and saving of the
            // model content after execution.
            final boolean store = param && topLevel;
            // Copied into a final local so the anonymous listener can read it.
            final boolean outputSettingsRefContentModified2 = outputSettingsRefContentModified;
            dataViewOperation.addListener(new DataViewOperation.IDataViewOperationListener()
            {
                @Override
                public void operationExecuted()
                {
                    if (store)
                    {
                        mEditor.updateDataBinding();
                        // store changes in model file itself
                        mEditor.contentUpdated();
                    }

                    if (outputSettingsRefContentModified2)
                        updateOutputSettingsRefObject((OutputSettings.IOutputSettingsOperation) addDataDefinitionOperation);
                }
            });

            dataViewOperation.addDataViewActionListener(dataViewActionListener);

            // finally execute created operation
            executeOperation(dataViewOperation);

            // get created node to set its id at the dialog
            dataInstance = getCurrentInstance();
            List<DataNode> sameDefs = null;

            // search the data containers of the current instance and its
            // parent instances for a node of the created definition
            DataContainer dataContainer = dataInstance.getDataContainer();
            // Checks the current instance's container, then moves to its parent data container and
            // parent instance, stopping once a node is found, the container is null, or the parent
            // is not a DataInstance; e.g. a miss in a nested instance leads to a second check of
            // its parent's container.
            while ((sameDefs == null || sameDefs.isEmpty()) && dataContainer != null)
            {
                sameDefs = dataContainer.getChildrenByDef(definition);
                dataContainer = dataInstance.getParentDataContainer();

                AbstractPartInstanceParent parent = dataInstance.getParent();
                if (!(parent instanceof DataInstance))
                {
                    break;
                }

                // enhance to the next parent instance
                dataInstance = (DataInstance) parent;
            }

            if (sameDefs != null && !sameDefs.isEmpty())
            {
                // The first matching node gives the id shown in the dialog.
                DataNode dataNode = sameDefs.get(0);
                if (dataNode != null)
                {
                    String id = generateId(dataDefParent, dataNode);
                    dialog.setElementId(id);
                }
            }

            return definition;
        }

        return null;
    }

    /**
     * For output settings definitions the current instance's own container is used; otherwise the
     * container of the first part instance of the part that holds the definitions, which the index
     * must contain.
     */
    private DataContainer getNameValidatorDataContainer(DataInstance dataInstance,
            Part dataDefParent,
            boolean outputSettingsDataDefs)
    {
        DataContainer nameValidatorDataContainer;
        if (outputSettingsDataDefs)
        {
            nameValidatorDataContainer = dataInstance.getDataContainer();
        }
        else
        {
            AbstractPart nameValidatorPart = TonicDOMUtils.getDataDefPart(dataDefParent);
            PartInstanceIndex partInstanceIndex = dataDefParent.getPartInstanceIndex();
            AbstractPartInstance[] partInstances = partInstanceIndex.getPartInstances(nameValidatorPart);

            AbstractPartInstance dataDefInstance = partInstances[0];
            nameValidatorDataContainer = dataDefInstance.getDataContainer();
        }
        return nameValidatorDataContainer;
    }

    /**
     * Combines the parent part's identifiable tree position with the node's path through the
     * script id generator, so the same node under the same part always gives the same id.
     */
    public String generateId(Part dataDefParent, DataNode dataNode)
    {
        String identifiablePosition = TreePosition.getIdentifiablePosition((Element) dataDefParent,
                true);
        String id = ScriptIdGenerator.genScriptIdWithParam(identifiablePosition,
                dataNode.getPath());
        return id;
    }

    /**
     * @param rootDefinition
     *            The definition of the root node of a nested definition, or
     *            null
     */
    protected DataDefDialog createDataDefDialog(boolean param, boolean topLevel,
            boolean childNode, boolean insert, AbstractDataNodeDef.Builder builder,
            DataDefDialog.IDataDefNameValidator nameValidator, final AbstractDataNodeDef rootDefinition)
    {
        // The dialog gets the current language and the optional root definition of a nested
        // definition.
        DataDefDialog dialog = new DataDefDialog(param, topLevel, mEditor, mLanguage, nameValidator,
                rootDefinition);

        // determine dialog title
        String titleMsgKey;
        // The title key is chosen by insert, then param, then childNode, e.g. insert false, param
        // false, childNode true gives "DataDefDialog.EditDataNodeDefChild"; param wins over
        // childNode.
        if (insert)
        {
            titleMsgKey = param ? "AddParamDefAction.Text" : !childNode ? "AddDataNodeDefAction.Text"
                    : "AddDataNodeDefChildAction.Text";
        }
        else
        {
            titleMsgKey = param ? "DataDefDialog.EditParamDef" : !childNode ? "DataDefDialog.EditDataNodeDef"
                    : "DataDefDialog.EditDataNodeDefChild";
        }
        String title = Messages.getString(titleMsgKey);
        dialog.setTitle(title);

        dialog.setBuilder(builder);
        return dialog;
    }

    /**
     * @return Created child data definition, or null if definition hasn't been
     *         created.
     */
    public AbstractDataNodeDef addDataDefChild(DataNode parent,
            AbstractDataViewAction.DataViewActionListener dataViewActionListener)
    {
        // Child definitions are always plain data node definitions, never parameters.
        final DataNodeDef.Builder builder = DataNodeDef.builder();

        // New names are checked against the parent node's children, and the dialog receives the
        // definition at the root of the parent's node tree.
        DataDefDialog dialog = createDataDefDialog(false /*param*/, false /*topLevel*/,
                true /*childNode*/, true /*insert*/, builder,
                new DataDefDialog.ChildDataDefNameValidator(parent),
                parent.getRootNode().getDefinition());

        if (dialog.open() == Window.OK)
        {
            AbstractDataNodeDef definition = dialog.getDefinition();
            // Null when no local part holds the root definition of the parent's tree; then nothing
            // is executed and null is returned although the dialog was confirmed.
            final Part dataDefParent = getDataDefParentPart(parent);
            if (dataDefParent != null)
            {
                // determine path for attaching definition
                String parentPath = getParentDataNodePath(parent);

                Part.AddChildDataDefinitionOperation operation = dataDefParent.addChildDataDefinition(parentPath,
                        (DataNodeDef) definition);

                AddChildDataDefinitionOperationDecorator operationDecorator = new AddChildDataDefinitionOperationDecorator(
                        operation);
                DataViewOperation dataViewOperation = new DataViewOperation(operationDecorator);
                dataViewOperation.addDataViewActionListener(dataViewActionListener);

                // finally execute created operation
                executeOperation(dataViewOperation);

                return definition;
            }
        }

        return null;
    }

    /**
     * Starts from the part the editor gives for the current instance and searches upward for the
     * part that declares the definition.
     */
    private Part getDataDefParentPart(AbstractDataNodeDef definition)
    {
        // determine part containing data defs
        DataInstance dataInstance = getCurrentInstance();
        Part dataDefParent = mEditor.getDataDefParent(dataInstance, false /*param*/);
        dataDefParent = getDataDefParentPart(definition, dataDefParent);
        return dataDefParent;
    }

    /**
     * Walks from the start element up through parents; the first Part whose serialized definitions
     * contain the definition is returned.
     */
    private Part getDataDefParentPart(AbstractDataNodeDef definition, Part dataDefParent)
    {
        Element tonicElement = (Element) dataDefParent;
        while (tonicElement != null)
        {
            if (tonicElement instanceof Part)
            {
                dataDefParent = (Part) tonicElement;

                // found data def parent part which contains the definition
                int index = dataDefParent.getSerializedDataDefinition().indexOf(definition);
                if (index != -1)
                {
                    // found
                    return dataDefParent;
                }
            }

            // no dataDef or defs do not contain the definition -> handle parent
            tonicElement = tonicElement.getParent();

            // Reaching a PartRef ends the search, so parts behind a reference are not searched and
            // null is returned.
            if (tonicElement instanceof PartRef)
                // restrict search to local parts
                break;
        }

        return null;
    }

    /**
     * Recurses to the top node of the data tree and searches for that node's definition, e.g. for
     * nested nodes a.b.c the part is located by a's definition.
     */
    private Part getDataDefParentPart(DataNode node)
    {
        // recursive search up to root node
        DataNode parentNode = node.getParentNode();
        if (parentNode != null)
        {
            Part dataDefPart = getDataDefParentPart(parentNode);
            return dataDefPart;
        }

        // determine data def part for root node
        AbstractDataNodeDef definition = node.getDefinition();

        Part dataDefPart = getDataDefParentPart(definition);
        return dataDefPart;
    }

    /**
     * Removes the node's definition either from referenced output settings or from the current
     * part; the result is always true, even if the operation fails.
     */
    public boolean removeDataDef(DataNode node, AbstractDataViewAction.DataViewActionListener dataViewActionListener)
    {
        DataInstance dataInstance = getCurrentInstance();

        AbstractDataNodeDef definition = node.getDefinition();

        Operation operation;
        boolean outputSettingsRefContentModified;
        boolean doLanguageUpdate = false;
        // Output settings definitions are removed only for an instance flagged as a reference;
        // every other instance removes from the part the editor gives.
        if (dataInstance instanceof OutputSettingsInstance
                && (((OutputSettingsInstance) dataInstance).isReference()))
        {
            // OuputSettings DataDefs
            OutputSettingsInstance outputSettingsInstance = (OutputSettingsInstance) dataInstance;
            OutputSettingsRef outputSettingsRef = outputSettingsInstance.getOutputSettingsRef();
            OutputSettings outputSettings = outputSettingsRef.getOutputSettings();

            operation = outputSettings.removeDataDefinition(definition);
            outputSettingsRefContentModified = true;
        }
        else
        {
            // determine part for external or internal data node
            Part dataDefParent = mEditor.getDataDefParent(dataInstance, false /*param*/);
            DataNodeParent parent = node.getParent();
            String parentPath = getParentDataNodePath(parent);
            Part.RemoveDataDefinitionOperation removeOperation = dataDefParent.removeDataDefinition(parentPath,
                    definition);

            operation = removeOperation;
            // definition could be ParamDef or DataNodeDef
            doLanguageUpdate = definition instanceof ParamDef
                    // defined at root level ?
                    && dataDefParent instanceof RootPart;
            outputSettingsRefContentModified = false;
        }

        final Part.IDataDefinitionOperation removeDataDefinitionOperation = (Part.IDataDefinitionOperation) operation;

        RemoveDataDefinitionOperationDecorator decoratedOperation = new RemoveDataDefinitionOperationDecorator(
                removeDataDefinitionOperation);
        DataViewOperation dataViewOperation = new DataViewOperation(decoratedOperation);
        final boolean doLanguageUpdate2 = doLanguageUpdate;
        final boolean outputSettingsRefContentModified2 = outputSettingsRefContentModified;
        dataViewOperation.addListener(new DataViewOperation.IDataViewOperationListener()
        {
            @Override
            public void operationExecuted()
            {
                if (doLanguageUpdate2)
                {
                    mEditor.updateDataBinding();
                    // store modified document
                    mEditor.contentUpdated();
                }

                if (outputSettingsRefContentModified2)
                    updateOutputSettingsRefObject((OutputSettings.IOutputSettingsOperation) removeDataDefinitionOperation);
            }
        });

        dataViewOperation.addDataViewActionListener(dataViewActionListener);

        // finally execute created operation
        executeOperation(dataViewOperation);

        return true;
    }

    /**
     * Resolves the output settings the operation targets from the document root, finds their tree
     * object and reports it as modified; nothing happens when no such object is found.
     */
    private void updateOutputSettingsRefObject(OutputSettings.IOutputSettingsOperation operation)
    {
        Root root = getRoot();
        OutputSettings outputSettings = operation.resolveOutputSettings((Element) root);

        OutputSettingsRefObject outputSettingsRefObject = mEditor.findOutputSettingsRefObject(outputSettings);

        if (outputSettingsRefObject != null)
        {
            mEditor.getContentDesigner().contentModified(outputSettingsRefObject);
        }
    }

    /**
     * Finds all data nodes having a certain data node definition.
     */
    private List<DataNode> findNodes(DataInstance dataInstance, AbstractDataNodeDef definition)
    {
        DataContainer dataContainer = dataInstance.getDataContainer();
        List<DataNode> nodes = findNodes(dataContainer, definition);
        if (nodes != null)
            return nodes;
        ElementList<AbstractElement> children = dataInstance.getChildren();
        for (AbstractElement element : children)
        {
            if (element instanceof AbstractPartInstance)
            {
                // Child part instances are treated as data instances for the recursive search.
                nodes = findNodes((DataInstance) element, definition);
                if (nodes != null)
                    return nodes;
            }
        }
        return null;
    }

    /**
     * Finds all data nodes having a certain data node definition.
     */
    private List<DataNode> findNodes(DataNodeParent parent, AbstractDataNodeDef definition)
    {
        List<DataNode> nodes = null;
        for (DataNode dataNode : parent.children())
        {
            // The definition of every child is compared, so a node without a definition here would
            // fail the call.
            if (dataNode.getDefinition().equals(definition))
            {
                if (nodes == null)
                    nodes = new ArrayList<DataNode>();
                nodes.add(dataNode);
            }
        }
        for (DataNode dataNode : parent.getAbsentChildren())
        {
            if (dataNode.getDefinition().equals(definition))
            {
                if (nodes == null)
                    nodes = new ArrayList<DataNode>();
                nodes.add(dataNode);
            }
        }
        if (nodes != null)
            return nodes;
        for (DataNode dataNode : parent.children())
        {
            nodes = findNodes(dataNode, definition);
            if (nodes != null)
                return nodes;
        }
        for (DataNode dataNode : parent.getAbsentChildren())
        {
            nodes = findNodes(dataNode, definition);
            if (nodes != null)
                return nodes;
        }
        return null;
    }

    /**
     * Creates path from parent node.
     */
    private String getParentDataNodePath(DataNodeParent parent)
    {
        String path = "";
        DataNodeParent tmpDataNodeParent = parent;
        while (tmpDataNodeParent instanceof DataNode)
        {
            AbstractDataNodeDef definition = ((DataNode) tmpDataNodeParent).getDefinition();
            if (definition == null || Utils.isEmpty(definition.getName()))
                return null;
            // Names are prepended, so the outermost node comes first.
            if (path.length() > 0)
                path = "." + path;
            path = definition.getName() + path;
            tmpDataNodeParent = ((DataNode) tmpDataNodeParent).getParent();
        }
        return path;
    }

    /**
     * The editor's resource name for the current instance followed by the part trail from
     * getBlockPath.
     */
    public String getCurrentPosition()
    {
        DataInstance currentInstance = getCurrentInstance();
        return mEditor.getCurrentResourceName(currentInstance) + getBlockPath();
    }

    /**
     * Empty without an instance and for output settings with a reference; output settings without
     * one get their label alone; otherwise one segment per enclosing part is collected.
     */
    private String getBlockPath()
    {
        DataInstance currentInstance = getCurrentInstance();
        if (currentInstance == null)
            return "";

        if (currentInstance instanceof OutputSettingsInstance)
        {
            if (((OutputSettingsInstance) currentInstance).getOutputSettingsRef() != null)
                return "";
            return Messages.getString("OutputSettings.Label");
        }

        // collect the parts up to the next part reference or the root part
        Element part = (Element) currentInstance.getPart();
        StringBuilder result = new StringBuilder();
        // Stops at the root part, at a part reference, and at a part directly under a reference,
        // so only the parts inside the nearest reference or the root are listed.
        while (part != null && !(part instanceof PartRef) && !(part.getParent() instanceof PartRef)
                && !(part instanceof RootPart))
        {
            if (part instanceof AbstractPart)
            {
                String id = ((AbstractPart) part).getId();
                // Each segment is prepended, so the outermost part comes first, e.g. parts "outer"
                // then "inner" give " > label: outer > label: inner"; a part without id shows the
                // current instance's part index in brackets.
                result.insert(0, " > " + Messages.getString("PartObject.Label")
                        + (!Utils.isEmpty(id) ? ": " + id
                                : "[" + String.valueOf(currentInstance.getPartIndex()) + "]"));
            }
            part = part.getParent();
        }
        return result.toString();
    }

    /**
     * Edits the node's definition through a prefilled dialog; true when an edit operation was run,
     * false on cancel.
     */
    public boolean editDataDef(AbstractDataNodeObject dataNodeObject,
            AbstractDataViewAction.DataViewActionListener dataViewActionListener)
    {
        DataNode dataNode = dataNodeObject.getDataNode();
        AbstractDataNodeDef definition = dataNode.getDefinition();
        final boolean param = definition instanceof ParamDef;

        AbstractDataNodeDef.Builder builder;

        if (param)
        {
            builder = ParamDef.builder();
        }
        else
        {
            builder = DataNodeDef.builder();
        }

        DataInstance dataInstance = getCurrentInstance();

        Part dataDefParent = mEditor.getDataDefParent(dataInstance, param);
        dataDefParent = Part.AbstractDataDefinitionOperation.resolveParentForDataDef(dataDefParent,
                param);
        DataInstance dataNodeInstance = dataNodeObject.getInstance();
        // Unlike adding, topLevel here depends on the node's instance being the root part
        // instance.
        final boolean topLevel = dataNodeInstance instanceof RootPartInstance;
        DataNodeParent parent = dataNode.getParent();
        // Computed before the dialog opens so the current element id can be shown.
        String elementId = generateId(dataDefParent, dataNode);

        DataDefDialog dialog = createDataDefDialog(param, topLevel, false /*childNode*/,
                false /*insert*/, builder, new DataDefDialog.ChildDataDefNameValidator(parent),
                dataNode.getRootNode().getDefinition());
        dialog.setDefinition(definition);
        dialog.setElementId(elementId);

        if (dialog.open() == Window.OK)
        {
            AbstractDataNodeDef newDefinition = dialog.getDefinition();
            try
            {
                // References of the new definition are loaded before the edit; a pending load is
                // only logged and the edit still goes ahead.
                newDefinition.loadRef();
            }
            catch (ResourceLoadPendingException ex)
            {
                CommonPlugin.logError(getClass(), ex.getMessage(), ex);
            }

            String parentPath = getParentDataNodePath(parent);

            Operation operation;
            boolean outputSettingsReferenceChanged;
            // Definitions of an output settings instance with a reference are edited in the
            // referenced output settings; all others in the data definition part.
            if (dataNodeInstance instanceof OutputSettingsInstance
                    && ((OutputSettingsInstance) dataNodeInstance).getOutputSettingsRef() != null)
            {
                OutputSettingsRef outputSettingsRef = ((OutputSettingsInstance) dataNodeInstance).getOutputSettingsRef();
                operation = outputSettingsRef.getOutputSettings().editDataDefinition(definition, newDefinition);
                outputSettingsReferenceChanged = true;
            }
            else
            {
                outputSettingsReferenceChanged = false;
                operation = dataDefParent.editDataDefinition(parentPath, definition, newDefinition);
                // Only the part edit operation is told to instantiate nodes for the changed
                // definition.
                if (operation instanceof Part.EditDataDefinitionOperation)
                {
                    ((Part.EditDataDefinitionOperation) operation).setInstantiate(true);
                }
            }
            final Part.IChangeDataDefinitionOperation changeDataDefinitionOperation = (Part.IChangeDataDefinitionOperation) operation;

            EditDataDefinitionOperationDecorator operationDecorator = new EditDataDefinitionOperationDecorator(
                    changeDataDefinitionOperation);
            DataViewOperation dataViewOperation = new DataViewOperation(operationDecorator);
            final boolean outputSettingsReferenceChanged2 = outputSettingsReferenceChanged;
            dataViewOperation.addListener(new DataViewOperation.IDataViewOperationListener()
            {
                @Override
                public void operationExecuted()
                {
                    // Parameters edited on the root part need the data binding updated and the
                    // model content saved.
                    if (param && topLevel)
                    {
                        mEditor.updateDataBinding();
                        // store changes in model file itself
                        mEditor.contentUpdated();
                    }

                    // The script editor is refreshed after every executed edit, whatever its kind.
                    mEditor.getContentDesigner().refreshScriptEditor();

                    // Only a property change operation on output settings triggers the tree object
                    // update.
                    if (outputSettingsReferenceChanged2
                            && changeDataDefinitionOperation instanceof OutputSettings.SetOutputSettingsPropertyOperation)
                        updateOutputSettingsRefObject((OutputSettings.SetOutputSettingsPropertyOperation) changeDataDefinitionOperation);
                }
            });

            dataViewOperation.addDataViewActionListener(dataViewActionListener);

            // finally execute created operation
            executeOperation(dataViewOperation);

            return true;
        }

        return false;
    }

    public abstract Action getUndoAction();

    public abstract Action getRedoAction();

    public Root getRoot()
    {
        return mEditor.getRoot();
    }

    public boolean isModel()
    {
        return mEditor.isModel();
    }

    /**
     * Appends an item to a multi-value node; the decorator is always flagged as a parameter
     * change, and true is returned in every case.
     */
    public boolean addMultiValueNode(final DataNode node, AbstractDataViewAction.DataViewActionListener dataViewActionListener)
    {
        AddMultiValueNodeItemOperation operation = new AddMultiValueNodeItemOperation(node, null);
        DataViewProviderOperationDecorator<AddMultiValueNodeItemOperation> operationDecorator = new AddMultiValueItemOperationDecorator<AddMultiValueNodeItemOperation>(
                operation, true /*setTestCasesDirtyAfterExecute*/);
        DataViewOperation dataViewOperation = new DataViewOperation(operationDecorator);
        dataViewOperation.addDataViewActionListener(dataViewActionListener);
        // finally execute created operation
        executeOperation(dataViewOperation);

        return true;
    }

    public boolean deleteMultiValueNode(final DataNode dataNode,
            AbstractDataViewAction.DataViewActionListener dataViewActionListener)
    {
        DeleteMultiValueNodeItemOperation operation = new DeleteMultiValueNodeItemOperation(
                dataNode, null);
        // Unlike adding, the parameter flag comes from whether the node is a child of a parameter.
        DataViewProviderOperationDecorator<DeleteMultiValueNodeItemOperation> operationDecorator = new DataViewProviderOperationDecorator<DeleteMultiValueNodeItemOperation>(
                operation, true /*setTestCasesDirtyAfterExecute*/, dataNode.isParamChild() /*param*/);
        DataViewOperation dataViewOperation = new DataViewOperation(operationDecorator);
        dataViewOperation.addDataViewActionListener(dataViewActionListener);

        // finally execute created operation
        executeOperation(dataViewOperation);

        return true;
    }

    public void updateDocumentNameContext()
    {
        mEditor.updateEditorContexts();
    }

    /**
     * Immutable record of what the data view shows: the instance, its extension definition and the
     * selected tree element.
     */
    public static class DataViewProviderData
    {
        private final DataInstance mCurrentInstance;

        private final ExtensionDef mCurrentExtensionDef;

        private final Element mSelectedElement;

        public DataViewProviderData(DataInstance currentInstance, ExtensionDef currentExtensionDef,
                Element selectedElement)
        {
            mCurrentInstance = currentInstance;
            mCurrentExtensionDef = currentExtensionDef;
            mSelectedElement = selectedElement;
        }

        public DataInstance getCurrentInstance()
        {
            return mCurrentInstance;
        }

        public ExtensionDef getCurrentExtensionDef()
        {
            return mCurrentExtensionDef;
        }

        /**
         * Returns 0 for every value without a current instance, matching equals, which treats all
         * of those as equal. Otherwise it combines the instance and extension definition hashes
         * with XOR, skipping a null extension definition. The selected element is left out because
         * equals mostly ignores it.
         */
        @Override
        public int hashCode()
        {
            if (mCurrentInstance == null)
                return 0;
            
            int result = mCurrentInstance.hashCode();
            if (mCurrentExtensionDef != null)
                result ^= mCurrentExtensionDef.hashCode();
            return result;
        }

        /**
         * True when element is an ancestor of child at any depth, e.g. child C with parent B and
         * grandparent A matches A on the second step; child itself being element does not count.
         */
        private boolean isChildOf(Element child, Element element)
        {
            while (true)
            {
                if (child == null)
                {
                    break;
                }

                if (child.getParent() == element)
                {
                    return true;
                }

                child = child.getParent();
            }

            return false;
        }

        /**
         * A null argument counts as equal only when this instance is null; two values without
         * instances are equal whatever else they hold.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                if (mCurrentInstance == null)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else if (!(obj instanceof DataViewProviderData))
            {
                return false;
            }

            DataViewProviderData other = (DataViewProviderData) obj;
            if (mCurrentInstance == null && other.mCurrentInstance == null)
            {
                return true;
            }
            else if (!ObjectUtils.equals(mCurrentInstance, other.mCurrentInstance, true))
            {
                return false;
            }

            if (!ObjectUtils.equals(mCurrentExtensionDef, other.mCurrentExtensionDef, true))
            {
                return false;
            }

            // The selected element matters only when both are set and one is a part reference;
            // then an ancestor-descendant pair is unequal, so moving from a part reference to an
            // element inside it counts as a change.
            if (mSelectedElement != null
                    && other.mSelectedElement != null
                    && (mSelectedElement instanceof PartRef || other.mSelectedElement instanceof PartRef))
            {
                // not equal if one selected element is a child of the other
                // selected element
                if (isChildOf(mSelectedElement, other.mSelectedElement)
                        || isChildOf(other.mSelectedElement, mSelectedElement))
                {
                    return false;
                }
            }

            return true;
        }

        /**
         * The selected element is not printed.
         */
        @Override
        public String toString()
        {
            return "DataViewProviderData" + "\n" + "currentInstance = " + mCurrentInstance + "\n"
                    + "currentExtensionDef = " + mCurrentExtensionDef;
        }

        public Element getSelectedElement()
        {
            return mSelectedElement;
        }
    }

    protected void removeLockStateListener(
            ContentDesignerModelLockingManager.ILockStateListener lockStateListener)
    {
        mEditor.getController().removeLockStateListener(lockStateListener);
    }

    protected void addLockStateListener(
            ContentDesignerModelLockingManager.ILockStateListener lockStateListener)
    {
        mEditor.getController().addLockStateListener(lockStateListener, -1);
    }

    /**
     * Returns whether data nodes of current instance can be edited.
     */
    public boolean canBeEdited()
    {
        AbstractPart part = getCurrentInstance().getPart();
        if (part != null && part.canBeEdited(UserRolesContext.getUserRolesFromContext()))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the value of the given data node object can be edited.
     * Parameters of embedded models can always be edited.
     */
    public boolean canValueBeEdited(AbstractDataNodeObject dataNodeObject)
    {
        if (dataNodeObject.isParamOfEmbeddedModel())
        {
            return true;
        }

        // fallback
        return canBeEdited();
    }

    /**
     * Changes a parameter expression with removal of an empty expression enabled; the item index
     * is set only for a multiple node that is a parameter.
     */
    public void modifyParamExpression(final AbstractDataNodeObject dataNodeObject, String expression,
            DataViewOperation.IDataViewOperationListener listener)
    {

        ParamExpressionChangeOperation operation = createParamExpressionChangeOperation(dataNodeObject, expression, true);

        if (dataNodeObject instanceof MultipleDataNodeObject)
        {
            if (dataNodeObject.isParam())
            {
                MultipleDataNodeObject multipleDataNodeObject = (MultipleDataNodeObject) dataNodeObject;
                operation.setIndex(multipleDataNodeObject.getIndex());
            }
        }

        // Instantiate is set before wrapping, so the operation runs with it on execute, undo and
        // redo.
        operation.setInstantiate(true);

        DataViewProviderOperationDecorator<ParamExpressionChangeOperation> operationDecorator = new DataViewProviderOperationDecorator<ParamExpressionChangeOperation>(
                operation, true /*setTestCasesDirtyAfterExecute*/);

        DataViewOperation dataViewOperation = new DataViewOperation(operationDecorator);
        if (listener != null)
        {
            dataViewOperation.addListener(listener);
        }

        executeOperation(dataViewOperation);
    }

    /**
     * Passes the object's current expression as the old value, so undo can restore it.
     */
    private ParamExpressionChangeOperation createParamExpressionChangeOperation(final AbstractDataNodeObject dataNodeObject,
            String expression,
            boolean removeEmpty)
    {
        ParamExpressionChangeOperation operation = new ParamExpressionChangeOperation(dataNodeObject.getPartReference(),
                dataNodeObject.getParamName(),
                expression,
                dataNodeObject.getParamExpression(),
                removeEmpty);
        return operation;
    }

    /**
     * Resets the expression to an empty one without removal; unlike modifyParamExpression any
     * multiple node sets the index, and no listener is attached.
     */
    public void resetParamExpression(final AbstractDataNodeObject dataNodeObject)
    {
        ParamExpressionChangeOperation operation = createParamExpressionChangeOperation(dataNodeObject, "", false);

        operation.setInstantiate(true);

        if (dataNodeObject instanceof MultipleDataNodeObject)
        {
            MultipleDataNodeObject multipleDataNodeObject = (MultipleDataNodeObject) dataNodeObject;
            operation.setIndex(multipleDataNodeObject.getIndex());
        }

        DataViewProviderOperationDecorator<ParamExpressionChangeOperation> operationDecorator = new DataViewProviderOperationDecorator<ParamExpressionChangeOperation>(
                operation, true /*setTestCasesDirtyAfterExecute*/);

        DataViewOperation dataViewOperation = new DataViewOperation(operationDecorator);
        executeOperation(dataViewOperation);
    }

    public void modifyOutputSettingsRefParam(final AbstractDataNodeObject dataNodeObject, String value,
            DataViewOperation.IDataViewOperationListener listener)
    {

        // Does nothing for objects that are not output settings parameters, whose instance is
        // expected to be an output settings instance.
        if (dataNodeObject.isOutputSettingsParam())
        {
            DataInstance instance = dataNodeObject.getInstance();
            OutputSettingsInstance osInstance = (OutputSettingsInstance) instance;

            OutputSettingsRef osRef = osInstance.getOutputSettingsRef();
            OutputSettingsRefParamExpressionChangeOperation operation = new OutputSettingsRefParamExpressionChangeOperation(
                    osRef, dataNodeObject.getName(), value);
            operation.setInstantiate(true);

            DataViewProviderOperationDecorator<OutputSettingsRefParamExpressionChangeOperation> operationDecorator = new DataViewProviderOperationDecorator<OutputSettingsRefParamExpressionChangeOperation>(
                    operation, true /*setTestCasesDirtyAfterExecute*/);

            DataViewOperation dataViewOperation = new DataViewOperation(operationDecorator);
            if (listener != null)
            {
                dataViewOperation.addListener(listener);
            }

            executeOperation(dataViewOperation);
        }
    }

    /**
     * Always flags a parameter change, and exposes the node definition of the wrapped add
     * operation as its definition.
     */
    public class AddMultiValueItemOperationDecorator<T extends AddMultiValueNodeItemOperation>
            extends DataViewProviderOperationDecorator<T>
    {
        public AddMultiValueItemOperationDecorator(T operation,
                boolean setTestCasesDirtyAfterExecute)
        {
            super(operation, setTestCasesDirtyAfterExecute, true /*param*/);
        }

        @Override
        public AbstractDataNodeDef getDefinition()
        {
            T operation = (T) getOperation();
            return operation.getNodeDefinition();
        }
    }

    /**
     * Implemented by subclasses; its result and the meaning of the flag are left to them.
     */
    public abstract boolean executeDataBindingData(boolean dataBinding);


    /**
     * Store current tree state, i.e. collapsed/expanded nodes.
     */
    public boolean storeTreeState()
    {
        // Returns false when no listener is set; otherwise the listener's own result.
        if (mListener != null)
        {
            return mListener.storeTreeState();
        }

        return false;
    }

    /**
     * Restore tree state.
     */
    public void restoreTreeState()
    {
        if (mListener != null)
        {
            mListener.restoreTreeState();
        }
    }

    /**
     * The site of the editor's content designer, for subclasses that need it.
     */
    public IWorkbenchPartSite getSite()
    {
        return mEditor.getContentDesigner().getSite();
    }
}
