/*
 * Eclipse view that shows the data of the document in the active editor as a name/value tree and
 * lets the user edit values, data definitions and test cases. A part listener follows editor
 * activation and swaps the DataViewProvider, which feeds the tree, the test case combo and the
 * undo/redo handlers. The provider calls back through an IDataViewProviderListener to reload the
 * tree, change the language, or store and restore the tree state. Toolbar buttons and popup
 * entries wrap shared Action objects. updateActions recomputes their enabled state after
 * selection, provider, lock and test case changes. Key handlers of node actions are activated with
 * the view's context and apply only while the tree has focus.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeValueChanged;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.AbstractDataViewAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.AbstractDataViewNodeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.CopyReferenceExpressionAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.DeleteDataNodeDefAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.DeleteMultiValueNodeItemAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.EditDataNodeDefAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.ShowDataTreeSearchAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.DataNodeObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeParentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.AbstractTestCaseAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.ActionDecorator;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.AddTestCaseAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.AddToRegressionTestAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.DebugTemplateAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.DeleteTestCaseAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.EditTestCaseAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.ExecuteDataBindingDataAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.ResetActiveTestCaseAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.TestCaseManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplateContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionInfo;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.services.IServiceWithSources;

/**
 * Implements ISearchableTreeDataProvider so a search composite can be opened above the tree and
 * can report back when it is closed; getItemLabel supplies the name column text of an item.
 */
public class DataView extends ViewPart implements ISearchableTreeDataProvider {
	public static final String VIEW_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView";

	/**
	 * Context id activated in activateContext when this view becomes the active part, and
	 * deactivated with the handler activations when the view loses that state.
	 */
	private static final String DATA_VIEW_CONTEXT = "de.dorrevia.mtext.tonic.workbench.contentDesigner.data.context";

	/**
	 * Command ids set as action definition ids on node actions. activateHandlers activates a
	 * handler only when its action carries a definition id, so actions left without one get no
	 * command binding from this view.
	 */
	protected static final String DELETE_DATA_VALUE_ACTION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.deleteDataValue";
	protected static final String RESTORE_DATA_VALUE_ACTION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.restoreDataValue";
	protected static final String EDIT_DATA_DEFINITION_ACTION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.editDataDefinition";
	protected static final String ADD_PARAM_DEFINITION_ACTION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.addParamDefinition";
	protected static final String DATA_TREE_SEARCH_ACTION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.search";

	/**
	 * Tree with a name column and an editable value column. Its input is the
	 * AbstractDataNodeObject tree built from the provider's current instance, or null when there
	 * is no provider or no instance.
	 */
	private TreeViewer mDataTree;

	/**
	 * The add, edit and delete test case buttons are disposed and set to null when the manager has
	 * no enabled test case actions, and are recreated when it has some, so these three fields may
	 * be null while their actions stay alive.
	 */
	private ToolItem mAddTestCaseButton;
	private AbstractTestCaseAction mAddTestCaseAction;
	private ToolItem mEditTestCaseButton;
	private AbstractTestCaseAction mEditTestCaseAction;
	private ToolItem mDeleteTestCaseButton;
	private AbstractTestCaseAction mDeleteTestCaseAction;
	private ToolItem mResetDataBindingDataButton;
	private ResetActiveTestCaseAction mResetDataBindingDataAction;
	private DebugTemplateAction mDebugTemplateAction;

	private ToolItem mAddDataButton;
	/**
	 * Drop-down menu of the add button. It is rebuilt on each click, the previous one is disposed
	 * then, and the last one is disposed in dispose.
	 */
	private MenuManager mAddMenuManager;
	private DeleteDataNodeValueAction mDeleteDataNodeValueAction;
	private RestoreDataNodeValueAction mRestoreDataNodeValueAction;
	private AddParamDefAction mAddParamDefAction;
	private AddDataNodeDefAction mAddDataNodeDefAction;
	private AddDataNodeDefChildAction mAddDataNodeDefChildAction;
	private ToolItem mEditDataNodeButton;
	private EditDataNodeDefAction mEditDataNodeDefAction;
	private ToolItem mDeleteDataNodeButton;
	private DeleteDataNodeDefAction mDeleteDataNodeDefAction;
	private ExecuteDataBindingDataAction mRefreshDataBindingDataAction;
	private ToolItem mAddToRegressionTestCheckbox;
	private AddToRegressionTestAction mAddToRegressionTestAction;
	private AddMultiValueNodeItemAction mAddMultiValueNodeItemAction;
	private DeleteMultiValueNodeItemAction mDeleteMultiValueNodeItemAction;
	private CopyReferenceExpressionAction mCopyReferenceExpressionAction;
	private ShowDataTreeSearchAction mShowDataTreeSearchAction;

	/**
	 * Registered on the part service of the window that is active at creation and removed again in
	 * dispose.
	 */
	private IPartListener mPartListener;

	/**
	 * Provider of the active editor, or null when no editor offers one; replaced only through
	 * setDataViewProvider.
	 */
	private DataViewProvider mProvider;
	/**
	 * Created once in createPartControl and handed to each provider that setDataViewProvider
	 * attaches.
	 */
	private IDataViewProviderListener mProviderListener;

	/**
	 * Value column editing support; its editors are reset whenever the tree input really changes,
	 * and it gets the current language in changeLanguage.
	 */
	private DataNodeEditingSupport mEditingSupport;
	private TreeViewerColumn mNameColumn;
	private DataNodeNameLabelProvider mNameLabelProvider;
	private AbstractDataNodeLabelProvider mValueLabelProvider;
	private CCombo mTestCasesCombo;

	/**
	 * Set while updateTestCasesActions clears the combo selection, so that the combo's selection
	 * listener does not switch the test case in response.
	 */
	private boolean mIgnoreTestCasesComboListeners = false;

	private IContextActivation mContextActivation;
	/**
	 * True while loadTestCasesCombo refills the combo; changeTestCase then skips forwarding the
	 * change to the provider but still updates the actions.
	 */
	private boolean mInternalTestCaseSelection;
	/**
	 * Set at the start of dispose so that updateTestCasesActions and updateDataTreeActions stop
	 * touching actions and widgets.
	 */
	private boolean mDisposing;
	private Label mPositionLabel;

	/**
	 * Created lazily by getLockStateListener and reused, so the same instance can be removed from
	 * the provider later; cleared in dispose.
	 */
	private ContentDesignerModelLockingManager.ILockStateListener mLockStateListener = null;
	/**
	 * Listeners told of node selection and provider changes. The node actions join it through
	 * initDataNodeAction, so this is how they receive the selected object and the provider.
	 */
	private ListenerList nodeSelectionChangedListeners = new ListenerList();

	private Composite mTestCasesComposite;

	/**
	 * Separator and submenu of the test case actions in the tree popup; both are shown or hidden
	 * with the test case row each time the popup opens.
	 */
	private Separator mTestCaseMenuSeparator;
	private MenuManager mTestCaseMenu;
	private ToolItem mDebugTemplateButton;
	/**
	 * Handlers collected at creation. Activations are made from them each time the view context is
	 * activated and are all deactivated and cleared on deactivation, so a deactivate before each
	 * activate keeps one activation per handler.
	 */
	private List<ActionHandler> mHandlers = new ArrayList<>();
	private List<IHandlerActivation> mHandlerActivations = new ArrayList<>();

	/**
	 * Focus expression, created once and shared by all handler activations.
	 */
	private Expression mTreeViewerFocusedExpression;
	/**
	 * Tree state saved by storeTreeState. It is non-null only between a store and the following
	 * restore, and storeTreeState does not overwrite it while it is set.
	 */
	private TreeState mTreeState;
	private ToolBar mTestCasesActionsToolBar;

	/**
	 * Search composite while it is shown, null after it has been closed or before it was first
	 * opened.
	 */
	private DataViewTreeSearchComposite mDataViewSearchComposite;
	/**
	 * Holds the tree and, once opened, the search composite, so the search composite can be added
	 * to it later.
	 */
	private Composite mDataTreeParentComposite;
	
	/**
	 * The test case row is built first because the tree popup made in createDataTree uses the test
	 * case actions created with that row. The provider listener must exist before
	 * setDataViewProvider hands it to the provider.
	 */
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);

		mTestCasesComposite = createTestCasesComposite(composite);
		createDataTree(composite);

		installPartListener();

		createProviderListener();

		// Picks up an editor that was already active when the view opened, since the part listener
		// only reports later part events.
		IEditorPart activeEditor = TonicCommonPlugin.getDefault().getActiveEditor();
		if (activeEditor != null) {
			setDataViewProvider((DataViewProvider) activeEditor.getAdapter(DataViewProvider.class));
		}
	}

	/**
	 * Binds undo and redo of the current provider, plus the refresh action as the REFRESH global
	 * handler. Refresh goes through a decorator that captures the tree's expansion, selection and
	 * scroll offset before the action runs and reapplies them afterward.
	 */
	private void connectGlobalAction() {
		connectUndoRedoHandler();

		DataViewTreeDataRestoreStateActionDecorator refreshActionDecorator = new DataViewTreeDataRestoreStateActionDecorator(
				mRefreshDataBindingDataAction);
		IActionBars bars = getViewSite().getActionBars();
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshActionDecorator);
	}

	/**
	 * Setup the undo/redo capability. Related to the active provider, different
	 * undo actions must be executed.
	 */
	private void connectUndoRedoHandler() {
		// Without a provider, undo and redo stay unbound; disconnectGlobalAction has already
		// cleared the earlier handlers.
		IActionBars bars = getViewSite().getActionBars();
		DataViewProvider provider = getProvider();
		if (provider != null) {
			Action undoAction = provider.getUndoAction();
			bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
			Action redoAction = provider.getRedoAction();
			bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
		}
	}

	/**
	 * Clears every global handler of the view, including undo, redo and refresh of the previous
	 * provider, before a new provider is connected.
	 */
	private void disconnectGlobalAction() {
		IActionBars bars = getViewSite().getActionBars();
		bars.clearGlobalActionHandlers();
	}

	/**
	 * Deactivates first so that repeated activations of the view do not stack context or handler
	 * activations.
	 */
	private void activateContext() {
		deactivateContext();
		IContextService contextService = (IContextService) getSite().getService(IContextService.class);
		mContextActivation = contextService.activateContext(DATA_VIEW_CONTEXT);
		activateHandlers();
	}

	/**
	 * Safe to call when nothing is active: without a context activation only the handler list is
	 * walked, and it may be empty.
	 */
	private void deactivateContext() {
		if (mContextActivation != null) {
			mContextActivation.getContextService().deactivateContext(mContextActivation);
			mContextActivation = null;
		}
		deactivateHandlers();
	}

	/**
	 * Callback the provider uses to drive the view. Tree reloads, language changes, validation
	 * refreshes, tree state requests and test case manager changes all arrive here.
	 */
	private void createProviderListener() {
		mProviderListener = new IDataViewProviderListener() {

			public void currentInstanceChanged(DataInstance instance, boolean reload) {
				// reload true keeps the user's expansion and selection across the rebuild; false
				// shows the new input with its top level expanded.
				reloadDataTree(reload);
			}

			public void executeOperation(DataViewOperation operation) {
			}

			public void languageChanged(Language language) {
				changeLanguage(language);
			}

			public void dataNodeValidationFinished() {
				// The refresh is skipped once the tree widget is disposed.
				if (!mDataTree.getTree().isDisposed()) {
					mDataTree.refresh();
				}
			}

			public boolean storeTreeState() {
				// Delegates to the view's own storeTreeState, which returns false when a state is
				// already stored, so the provider learns whether its later restore has something
				// to apply.
				return DataView.this.storeTreeState();
			}

			public void restoreTreeState() {
				DataView.this.restoreTreeState();
			}

			@Override
			public void testCasesManagerChanged() {
				// Refills the combo from the provider's new test case manager and updates the
				// actions.
				reloadTestCases();
			}

		};
	}

	/**
	 * Listens on the window that is active at creation, so the view follows the part events of
	 * that window.
	 */
	private void installPartListener() {
		Workbench workbench = Workbench.getInstance();
		IPartService partService = workbench.getActiveWorkbenchWindow().getPartService();
		mPartListener = createPartListener();
		partService.addPartListener(mPartListener);
	}

	/**
	 * When no workbench window is active any more, removal is skipped.
	 */
	private void uninstallPartListener() {
		if (mPartListener != null) {
			Workbench workbench = Workbench.getInstance();
			if (workbench.getActiveWorkbenchWindow() != null) {
				IPartService partService = workbench.getActiveWorkbenchWindow().getPartService();
				partService.removePartListener(mPartListener);
			}
		}
	}

	private IPartListener createPartListener() {
		return new IPartListener() {
			public void partOpened(IWorkbenchPart part) {
			}

			public void partDeactivated(IWorkbenchPart part) {
				// Only the deactivation of this view itself drops the context and the handler
				// activations; other parts leave them in place.
				if (DataView.this.equals(part)) {
					deactivateContext();
				}
			}

			// Drops the provider only when the closed editor is the one that supplied it; closing
			// another editor keeps the tree.
			public void partClosed(IWorkbenchPart part) {
				if (mProvider != null && part instanceof IEditorPart) {
					DataViewProvider provider = (DataViewProvider) part.getAdapter(DataViewProvider.class);
					if (mProvider.equals(provider)) {
						setDataViewProvider(null);
					}
				}
			}

			// Treats an editor brought to the top as activated, so the tree follows it as well.
			public void partBroughtToTop(IWorkbenchPart part) {
				// An editor opened without being activated (a run opens its template so) is
				// followed as an activated one is.
				if (part instanceof IEditorPart) {
					partActivated(part);
				}
			}

			// Activating this view turns on its context and handlers. Activating an editor without
			// a provider passes null and empties the tree; activating other views changes nothing.
			public void partActivated(IWorkbenchPart part) {
				if (DataView.this.equals(part)) {
					activateContext();
				} else if (part instanceof IEditorPart) {
					DataViewProvider provider = (DataViewProvider) part.getAdapter(DataViewProvider.class);
					if (provider != null) {
						// Update the document name in the context.
						provider.updateDocumentNameContext();
					}
					setDataViewProvider(provider);
				}
			}
		};
	}

	/**
	 * On a new provider it detaches the old provider's listener and lock listener, clears global
	 * handlers, reloads the tree without restoring state, attaches the listener, lock listener and
	 * global handlers, refills the test cases, notifies view listeners and shows or hides the test
	 * case row. The reload runs before the new listener is attached. The same provider again only
	 * refreshes the tree and the position label.
	 */
	protected void setDataViewProvider(DataViewProvider provider) {
		if (!Utils.nullEqual(mProvider, provider)) {
			if (mProvider != null) {
				mProvider.setProviderListener(null);
				if (mLockStateListener != null) {
					mProvider.removeLockStateListener(mLockStateListener);
				}
			}
			disconnectGlobalAction();
			mProvider = provider;

			reloadDataTree(false);

			if (mProvider != null) {
				mProvider.setProviderListener(mProviderListener);
				mProvider.addLockStateListener(getLockStateListener());
				connectGlobalAction();
				reloadTestCases();
			}

			fireProviderChanged();

			boolean visibleTestCases = isVisibleTestCases();
			mTestCasesComposite.setVisible(visibleTestCases);
			((GridData) mTestCasesComposite.getLayoutData()).exclude = !mTestCasesComposite.getVisible();
			// exclude takes the hidden row out of the grid layout so no empty space remains, and
			// layout on the parent applies the change.
			mTestCasesComposite.getParent().layout();
		} else if (provider != null) {
			mDataTree.refresh();
			mPositionLabel.setText(provider.getCurrentPosition());
		}
	}

	/**
	 * Test cases show whenever an active model editing template context is registered; otherwise
	 * they are hidden only for a model provider. With no provider the row is shown.
	 */
	private boolean isVisibleTestCases() {
		ModelEditingTemplateContext modelEditingTemplateContext = (ModelEditingTemplateContext) ContextRegistry
				.getInstance().get(ModelEditingTemplateContext.class);
		if (modelEditingTemplateContext != null && modelEditingTemplateContext.isActive()) {
			return true;
		}
		// Models show no test cases.
		if (mProvider != null && mProvider.isModel()) {
			return false;
		}
		return true;
	}

	/**
	 * With no provider the manager stays null, which empties and disables the combo.
	 */
	private void reloadTestCases() {
		TestCaseManager manager = null;
		if (mProvider != null) {
			manager = mProvider.getTestCasesManager();
		}
		loadTestCasesCombo(manager);
		updateActions();
	}

	/**
	 * Refills the combo with the manager's test cases sorted by name and selects the active one.
	 * Without a manager, or when the manager does not allow test cases, the combo is left empty
	 * and disabled. mInternalTestCaseSelection is reset in finally, also on that early return.
	 */
	private void loadTestCasesCombo(TestCaseManager manager) {
		if (mTestCasesCombo.isDisposed()) {
			return;
		}

		mInternalTestCaseSelection = true;
		try {
			mTestCasesCombo.removeAll();
			if (manager == null || !manager.allowTestCases()) {
				mTestCasesCombo.setEnabled(false);
				return;
			}
			mTestCasesCombo.setEnabled(true);

			int selected = -1;

			TestCase activeTestCase = manager.getActiveTestCase();

			TestCases testCases = manager.getTestCases();
			if (testCases != null) {
				List<TestCase> items = manager.getTestCases().getItems();
				// Sorting by names.
				Collections.sort(items, new TestCases.TestCaseSorter());
				for (TestCase tc : items) {
					String name = tc.getName();
					mTestCasesCombo.add(name);
					if (tc.equals(activeTestCase)) {
						// Index of the item just added; with names A, B, C and B active, selected
						// ends as 1.
						selected = mTestCasesCombo.getItemCount() - 1;
					}
				}
			}
			// When the active test case is not among the items, the combo stays without a
			// selection.
			if (selected >= 0) {
				mTestCasesCombo.select(selected);
			}
		} finally {
			mInternalTestCaseSelection = false;
		}
	}

	/**
	 * Rebuilds the model tree from the provider's current instance with redraw off. With
	 * restoreTreeState, the state is captured before setInput and reapplied after it; it is
	 * restored and cleared here only when this call did the capture, so a state stored earlier
	 * through the provider listener is left for the provider's own restoreTreeState.
	 */
	private void reloadDataTree(boolean restoreTreeState) {
		Tree tree = mDataTree.getTree();
		if (tree.isDisposed()) {
			return;
		}

		tree.setRedraw(false);
		try {
			if (mProvider != null && mProvider.getCurrentInstance() != null) {
				DataInstance instance = mProvider.getCurrentInstance();
				ExtensionDef extensionDef = mProvider.getCurrentExtensionDef();
				Element selectedElement = mProvider.getSelectedElement();
				boolean isModel = mProvider.isModel();
				mPositionLabel.setText(mProvider.getCurrentPosition());
				AbstractDataNodeObject input = null;
				// Collect context exceptions silently while building the tree.
				ContextExceptionCollector collector = new ContextExceptionCollector();
				ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
				try {
					input = DataNodeObjectFactory.createModelObjectTree(
							instance, isModel, extensionDef, null, selectedElement);
				} finally {
					ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
				}
				if (restoreTreeState) {
					boolean storeTreeState = storeTreeState();
					try {
						mDataTree.setInput(input);
					} finally {
						if (storeTreeState) {
							try {
								restoreTreeState();
							} finally {
								// Cleared even if restoring throws, so the next storeTreeState can
								// capture again.
								mTreeState = null;
							}
						}
					}
				} else {
					mDataTree.setInput(input);
					// A fresh input shows the top-level nodes expanded one level.
					mDataTree.expandToLevel(2);
				}
				// Language is reapplied to the label providers and the editing support after each
				// rebuild, and the tree is refreshed with it.
				changeLanguage(mProvider.getLanguage());
			} else {
				mPositionLabel.setText("");
				mDataTree.setInput((Object) null);
			}
		} finally {
			tree.setRedraw(true);
		}
		// Action states follow the new input, also when the tree was emptied.
		updateActions();
	}

	protected void updateActions() {
		updateTestCasesActions();
		updateDataTreeActions();
	}

	/**
	 * The search composite only exists while shown, so it gets the language only then.
	 */
	private void changeLanguage(Language language) {
		mEditingSupport.setLanguage(language);
		mValueLabelProvider.setLanguage(language);
		mNameLabelProvider.setLanguage(language);
		if (mDataViewSearchComposite != null)
			mDataViewSearchComposite.setLanguage(language);
		mDataTree.refresh();
	}

	/**
	 * Recomputes the test case actions from the manager and hands each one the current manager and
	 * provider. allowTestCases gates the combo, debug, reset and delete;
	 * hasEnabledTestCasesActions decides whether the add, edit and delete buttons exist at all.
	 * The buttons are created at indexes 0, 1 and 2 in that order, so they come back in their
	 * places, and the row is relaid out only when a button was added or removed.
	 */
	private void updateTestCasesActions() {
		if (mDisposing) {
			return;
		}

		TestCaseManager manager = null;
		if (mProvider != null) {
			manager = mProvider.getTestCasesManager();
		}

		boolean needLayout = false;

		boolean allowTestCases = manager != null && manager.allowTestCases();
		boolean testCasesActionsEnabled = manager != null && manager.hasEnabledTestCasesActions();

		mAddTestCaseAction.setEnabled(allowTestCases && testCasesActionsEnabled);

		if (!testCasesActionsEnabled) {
			if (mAddTestCaseButton != null) {
				mAddTestCaseButton.dispose();
				mAddTestCaseButton = null;
				needLayout = true;
			}
		} else {
			if (mAddTestCaseButton == null) {
				mAddTestCaseButton = createTestCaseButtonOnIndex(mAddTestCaseAction, mTestCasesActionsToolBar, true, 0);
				needLayout = true;
			}
			mAddTestCaseButton.setEnabled(allowTestCases && testCasesActionsEnabled);
		}

		mAddTestCaseAction.setTestCaseManager(manager);
		mAddTestCaseAction.setDataViewProvider(mProvider);

		// Combo box
		mTestCasesCombo.setEnabled(allowTestCases);
		// Without test cases the combo selection is cleared with its listener suppressed, so no
		// test case switch follows.
		if (!allowTestCases) {
			mIgnoreTestCasesComboListeners = true;
			try {
				mTestCasesCombo.deselectAll();
			} finally {
				mIgnoreTestCasesComboListeners = false;
			}
		}

		// Edit needs canEditTestCase and enabled test case actions; add and delete also check
		// allowTestCases.
		boolean enabledEditTestCase = manager != null && manager.canEditTestCase()
			&& testCasesActionsEnabled;
		mEditTestCaseAction.setEnabled(enabledEditTestCase);
		mEditTestCaseAction.setTestCaseManager(manager);
		mEditTestCaseAction.setDataViewProvider(mProvider);

		if (!testCasesActionsEnabled) {
			if (mEditTestCaseButton != null) {
				mEditTestCaseButton.dispose();
				mEditTestCaseButton = null;
				needLayout = true;
			}
		} else {
			if (mEditTestCaseButton == null) {
				mEditTestCaseButton = createTestCaseButtonOnIndex(
						mEditTestCaseAction, mTestCasesActionsToolBar, true, 1);
				needLayout = true;
			}
			mEditTestCaseButton.setEnabled(enabledEditTestCase);
		}

		// toolbar at the right
		boolean enabledResetDataBindingData = allowTestCases && manager != null
				&& manager.canExecuteDataBinding();
		mResetDataBindingDataAction.setEnabled(enabledResetDataBindingData);
		mResetDataBindingDataButton.setEnabled(enabledResetDataBindingData);
		mResetDataBindingDataAction.setTestCaseManager(manager);
		mResetDataBindingDataAction.setDataViewProvider(mProvider);

		mDebugTemplateAction.setEnabled(allowTestCases);
		mDebugTemplateButton.setEnabled(allowTestCases);
		mDebugTemplateAction.setTestCaseManager(manager);
		mDebugTemplateAction.setDataViewProvider(mProvider);

		mRefreshDataBindingDataAction.setEnabled(enabledResetDataBindingData);
		mRefreshDataBindingDataAction.setTestCaseManager(manager);
		mRefreshDataBindingDataAction.setDataViewProvider(mProvider);

		boolean enabledDeleteTestCase = allowTestCases && manager != null
				&& manager.canDeleteTestCase() && testCasesActionsEnabled;
		mDeleteTestCaseAction.setEnabled(enabledDeleteTestCase);
		mDeleteTestCaseAction.setTestCaseManager(manager);
		mDeleteTestCaseAction.setDataViewProvider(mProvider);

		if (!testCasesActionsEnabled) {
			if (mDeleteTestCaseButton != null) {
				mDeleteTestCaseButton.dispose();
				mDeleteTestCaseButton = null;
				needLayout = true;
			}
		} else {
			if (mDeleteTestCaseButton == null) {
				mDeleteTestCaseButton = createTestCaseButtonOnIndex(
						mDeleteTestCaseAction, mTestCasesActionsToolBar, true, 2);
				needLayout = true;
			}
			mDeleteTestCaseButton.setEnabled(enabledDeleteTestCase);
		}

		if (needLayout && mTestCasesComposite != null && !mTestCasesComposite.isDisposed()) {
			mTestCasesComposite.layout(true, true);
		}
	}

	/**
	 * Runs on each real tree selection change and from updateActions. It also notifies the view
	 * listeners of the selection, so node actions registered through initDataNodeAction receive
	 * the selected object first.
	 */
	private void updateDataTreeActions() {
		if (mDisposing) {
			return;
		}
		final AbstractDataNodeObject selectedDataNodeObject = getSelectedDataNodeObject();
		final DataNode selectedDataNode = selectedDataNodeObject != null ? selectedDataNodeObject.getDataNode()
				: null;
		fireSelectionChanged(selectedDataNodeObject);

		final DataInstance providerInstance = mProvider != null ? mProvider
				.getCurrentInstance() : null;
		// Every definition action requires a provider with a current instance that can be edited.
		final boolean baseEnabled = mProvider != null
				&& providerInstance != null && mProvider.canBeEdited();
		// Local node definitions are allowed on any instance that is not output settings, and on
		// output settings only when they have a settings reference.
		final boolean enabledLocalNode = baseEnabled
				&& providerInstance != null
				&& ((providerInstance instanceof OutputSettingsInstance
						&& ((OutputSettingsInstance) providerInstance)
								.getOutputSettingsRef() != null) || !(providerInstance instanceof OutputSettingsInstance));
		// Parameters are allowed on any instance that is not output settings, or on an output
		// settings instance that isOutputSettingsRefInstance accepts and that has a settings
		// reference; the && binds tighter than the ||.
		final boolean enabledParam = baseEnabled
				&& providerInstance != null
				&& (!(providerInstance instanceof OutputSettingsInstance) || TonicDOMUtils
						.isOutputSettingsRefInstance(providerInstance)
						&& ((OutputSettingsInstance) providerInstance)
								.getOutputSettingsRef() != null);
		final boolean enabledSomeAdd = enabledParam || enabledLocalNode;
		final AbstractDataNodeObject selectedNode = getSelectedDataNodeObject();

		mAddParamDefAction.setEnabled(enabledParam);
		mAddDataNodeDefAction.setEnabled(enabledLocalNode);
		// A child definition needs a selected node with a data node that allows inserting child
		// definitions.
		final boolean canInsertChildDef = enabledLocalNode && selectedNode != null
				&& selectedDataNode != null
				&& selectedNode.canInsertChildDefinition();
		mAddDataNodeDefChildAction.setEnabled(canInsertChildDef);
		// Editing is wider than deletion: data model definitions and non-root metadata may be
		// edited even when canChangeDefinition is false, while only canChangeDefinition allows
		// delete.
		final boolean canEditDef = enabledSomeAdd && selectedNode != null
				&& selectedDataNode != null
				&& (selectedNode.canChangeDefinition()
						// The editable of this action must be separated from 
						// canChangeDefinition.
						|| selectedNode.isDataModelNodeDefinition()
						|| (selectedNode.isMetadata() && !selectedNode.isMetadataRoot()));
		mEditDataNodeDefAction.setEnabled(canEditDef);
		mEditDataNodeButton.setEnabled(canEditDef);
		final boolean canDeleteNode = enabledSomeAdd && selectedNode != null
				&& selectedDataNode != null
				&& selectedNode.canChangeDefinition();
		mDeleteDataNodeDefAction.setEnabled(canDeleteNode);
		mDeleteDataNodeButton.setEnabled(canDeleteNode);
		mCopyReferenceExpressionAction.setEnabled(selectedDataNode != null);

		// The drop-down add button is enabled when any of its three menu entries is.
		mAddDataButton.setEnabled(mAddParamDefAction.isEnabled()
				|| mAddDataNodeDefAction.isEnabled()
				|| mAddDataNodeDefChildAction.isEnabled());

		// The checkbox mirrors the active test case's regression flag. A missing manager or active
		// test case ends in the NullPointerException branch, which disables the checkbox as a
		// missing provider does.
		try {
			if (mProvider != null) {
				boolean isIncludeInRegressionTool = mProvider.getTestCasesManager().getActiveTestCase().isIncludeInRegressionTool();
				mAddToRegressionTestAction.setChecked(isIncludeInRegressionTool);
				mAddToRegressionTestCheckbox.setSelection(isIncludeInRegressionTool);
				mAddToRegressionTestAction.setEnabled(true);
				mAddToRegressionTestCheckbox.setEnabled(true);
			} else {
				mAddToRegressionTestAction.setEnabled(false);
				mAddToRegressionTestCheckbox.setEnabled(false);
			}
		} catch(NullPointerException e) {
			mAddToRegressionTestAction.setEnabled(false);
			mAddToRegressionTestCheckbox.setEnabled(false);
		}
	}

	/**
	 * Returns an object only for a single selection; empty, multiple or non-data-node selections
	 * give null, which disables the node-specific actions.
	 */
	private AbstractDataNodeObject getSelectedDataNodeObject() {
		if (mDataTree != null && mDataTree.getSelection() instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) mDataTree.getSelection();
			return selection.size() == 1 && selection.getFirstElement() instanceof AbstractDataNodeObject?
					(AbstractDataNodeObject) selection.getFirstElement() : null;
		}
		return null;
	}

	/**
	 * Builds, from top to bottom, the position row, the node toolbar and the tree area, then the
	 * popup menu, which needs the actions the toolbar step created.
	 */
	private void createDataTree(Composite parent) {
		// Position
		Composite currentPositionComposite = new Composite(parent, SWT.NONE);
		currentPositionComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout layout = new GridLayout(2, false);
		SWTUtils.resetMarginsGridLayout(layout);
		currentPositionComposite.setLayout(layout);
		Label label = new Label(currentPositionComposite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		label.setText(Messages.getString("DataView.PositionLabel"));
		mPositionLabel = new Label(currentPositionComposite, SWT.NONE);
		mPositionLabel.setForeground(SystemColor.RED);
		mPositionLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		// Data Tree
		// Data Tree Side Bar
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		createDataTreeActions(toolBar);
		
		// Just composite, because this one can be added with ISearchableTreeDataProvider
		mDataTreeParentComposite = new Composite(parent, SWT.NONE);
		mDataTreeParentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout();
		mDataTreeParentComposite.setLayout(layout);
		SWTUtils.resetMarginsGridLayout(layout);

		// Cell editors of the previous input are reset only when the input really differs;
		// setInput with an equal input keeps them.
		mDataTree = new TreeViewer(mDataTreeParentComposite, SWT.BORDER | SWT.FULL_SELECTION) {

			@Override
			protected void inputChanged(Object input, Object oldInput) {
				super.inputChanged(input, oldInput);

				// The old editors are only cleared when the input really changes.
				if (!Utils.nullEqual(input, oldInput)) {
					if (mEditingSupport != null) {
						mEditingSupport.resetEditors();
					}
				}
			}
		};

		Tree tree = mDataTree.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mDataTree.setContentProvider(new DataTreeContentProvider());
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		// Every row is measured at a fixed height of 20 pixels.
		tree.addListener(SWT.MeasureItem, new Listener() {

			public void handleEvent(Event event) {
				event.height = 20;
			}
		});
		// Enter opens the value editor, column 1, for a single selected row; other keys and
		// multiple selections are ignored.
		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					ISelection selection = mDataTree.getSelection();
					if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
						mDataTree.editElement(((IStructuredSelection) selection).getFirstElement(), 1);
					}
				}
			}
		});
		
		// Events carrying a selection equal to the last one are ignored, so the action update runs
		// only on real changes.
		mDataTree.addSelectionChangedListener(new ISelectionChangedListener() {
			private ISelection lastSelection;

			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				if (lastSelection == null || !selection.equals(lastSelection)) {
					lastSelection = selection;
					onSelectionDataNodeChange();
				}
			}
		});

		// Name column
		mNameColumn = new TreeViewerColumn(mDataTree, SWT.NONE);
		mNameColumn.getColumn().setWidth(150);
		mNameColumn.getColumn().setText(Messages.getString("DataView.Name"));
		mNameLabelProvider = new DataNodeNameLabelProvider();
		mNameColumn.setLabelProvider(mNameLabelProvider);
		ColumnViewerToolTipSupport.enableFor(mDataTree, ToolTip.NO_RECREATE);
		// Resizing the name column refreshes every element with its labels.
		mNameColumn.getColumn().addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				mDataTree.refresh(true);
			}

			public void controlMoved(ControlEvent e) {
			}
		});

		// Value column
		TreeViewerColumn valueColumn = new TreeViewerColumn(mDataTree, SWT.NONE);
		valueColumn.getColumn().setWidth(150);
		valueColumn.getColumn().setText(Messages.getString("DataView.Value"));
		mValueLabelProvider = new DataNodeValueLabelProvider();
		valueColumn.setLabelProvider(mValueLabelProvider);
		// The value column is the only one with editing support; its index 1 is the column that
		// editElement opens.
		mEditingSupport = new DataNodeEditingSupport(mDataTree, this);
		valueColumn.setEditingSupport(mEditingSupport);

	
		// The search action is created in createDataTreeActions before the tree exists, so the
		// tree is handed to it here.
		mShowDataTreeSearchAction.setTree(mDataTree);

		createTreePopupMenu();
	}

	/**
	 * Returns a new manager on each call, so the toolbar drop-down and the tree popup each hold
	 * their own.
	 */
	private MenuManager createAddMenu() {
		MenuManager menu = new MenuManager(
				Messages.getString("DataView.AddData"), ContentDesignerPlugin
						.getImageDescriptor("icons/add.gif"), null);
		menu.add(mAddParamDefAction);
		menu.add(mAddDataNodeDefAction);
		menu.add(mAddDataNodeDefChildAction);
		return menu;
	}

	/**
	 * Creates every node action, registers each as a selection listener and handler through
	 * initDataNodeAction, and adds toolbar buttons for some of them. Add parameter, add node and
	 * add child appear only in the add menu; delete and restore value appear only in the popup. It
	 * ends by notifying listeners once, so each action starts with the current provider and
	 * selection.
	 */
	private void createDataTreeActions(final ToolBar toolBar) {
		// Add
		mAddDataButton = new ToolItem(toolBar, SWT.FLAT | SWT.DROP_DOWN);
		mAddDataButton.setImage(ContentDesignerPlugin.getImage("icons/add.gif"));
		mAddDataButton.setToolTipText(Messages.getString("DataView.AddData"));
		mAddDataButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The menu opens at the button's bottom-left corner in display coordinates; bounds
				// (40, 0, 24, 22) give toolbar point (40, 22).
				Rectangle rect = mAddDataButton.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBar.toDisplay(pt);
				// The menu is built on each click and opened below the button's bottom-left
				// corner. The menu of the previous click is disposed first.
				if (mAddMenuManager != null) {
					mAddMenuManager.dispose();
				}
				mAddMenuManager = createAddMenu();
				Menu menu = mAddMenuManager.createContextMenu(toolBar.getShell());
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});

		// Delete
		mDeleteDataNodeValueAction = new DeleteDataNodeValueAction();
		mDeleteDataNodeValueAction.setActionDefinitionId(DELETE_DATA_VALUE_ACTION_ID);
		initDataNodeAction(mDeleteDataNodeValueAction);
		// Restore
		mRestoreDataNodeValueAction = new RestoreDataNodeValueAction();
		mRestoreDataNodeValueAction.setActionDefinitionId(RESTORE_DATA_VALUE_ACTION_ID);
		initDataNodeAction(mRestoreDataNodeValueAction);

		// Add param def
		mAddParamDefAction = new AddParamDefAction();
		mAddParamDefAction.setActionDefinitionId(ADD_PARAM_DEFINITION_ACTION_ID);
		initDataNodeAction(mAddParamDefAction);

		// Add node
		mAddDataNodeDefAction = new AddDataNodeDefAction();
		initDataNodeAction(mAddDataNodeDefAction);

		// Add node child
		mAddDataNodeDefChildAction = new AddDataNodeDefChildAction();
		initDataNodeAction(mAddDataNodeDefChildAction);

		// Edit
		mEditDataNodeDefAction = new EditDataNodeDefAction();
		mEditDataNodeDefAction.setActionDefinitionId(EDIT_DATA_DEFINITION_ACTION_ID);
		initDataNodeAction(mEditDataNodeDefAction);
		mEditDataNodeButton = createActionButton(toolBar, mEditDataNodeDefAction);

		// Delete node
		mDeleteDataNodeDefAction = new DeleteDataNodeDefAction();
		initDataNodeAction(mDeleteDataNodeDefAction);
		mDeleteDataNodeButton = createActionButton(toolBar, mDeleteDataNodeDefAction);

		// Separator
		new ToolItem(toolBar, SWT.SEPARATOR);

		// Add container item
		mAddMultiValueNodeItemAction = new AddMultiValueNodeItemAction();
		initDataNodeAction(mAddMultiValueNodeItemAction);
		createActionButton(toolBar, mAddMultiValueNodeItemAction);
		mDeleteMultiValueNodeItemAction = new DeleteMultiValueNodeItemAction();
		initDataNodeAction(mDeleteMultiValueNodeItemAction);
		createActionButton(toolBar, mDeleteMultiValueNodeItemAction);

		mAddToRegressionTestAction = new AddToRegressionTestAction();
		initDataNodeAction(mAddToRegressionTestAction);
		mAddToRegressionTestCheckbox = createActionButton(toolBar, mAddToRegressionTestAction, SWT.CHECK);
		mAddToRegressionTestCheckbox.setSelection(mAddToRegressionTestAction.isChecked());
		

		// Separator
		new ToolItem(toolBar, SWT.SEPARATOR);

		// Add tree filter
		mShowDataTreeSearchAction = new ShowDataTreeSearchAction(this, DATA_TREE_SEARCH_ACTION_ID);
		// The search button and action are enabled at creation; compositeSearchTreeClosed enables
		// the action again when the search closes.
		ToolItem showDataTreeShowButton = createActionButton(toolBar, mShowDataTreeSearchAction);
		showDataTreeShowButton.setEnabled(true);
		mShowDataTreeSearchAction.setEnabled(true);
		registerHandler(mShowDataTreeSearchAction.getActionHandler());

		// Copy reference expression of the select node
		mCopyReferenceExpressionAction = new CopyReferenceExpressionAction();
		initDataNodeAction(mCopyReferenceExpressionAction);
		mCopyReferenceExpressionAction.setEnabled(true);
		
		// Initial notification, so actions learn the provider, possibly null, and the empty
		// selection before any event arrives.
		fireProviderChanged();
		fireSelectionChanged(getSelectedDataNodeObject());
		updateDataTreeActions();
	}

	/**
	 * Plain flat button; see the three-argument variant.
	 */
	private ToolItem createActionButton(ToolBar toolBar, final Action action) {
		return createActionButton(toolBar, action, SWT.FLAT);
	}

	/**
	 * The item runs the action on click and follows its enabled property. For a CHECK item the
	 * action's checked state is taken from the item before running. Only changes of enabled are
	 * mirrored, not checked, text or image.
	 */
	private ToolItem createActionButton(ToolBar toolBar, final Action action, final int type) {
		final ToolItem button = new ToolItem(toolBar, type);
		setCreatedImage(button, action.getImageDescriptor());
		button.setToolTipText(action.getText());
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (type == SWT.CHECK) {
					action.setChecked(button.getSelection());
				}
				action.run();
			}
		});
		action.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				String property = event.getProperty();
				if ("enabled".equals(property)) {
					boolean enabled = action.isEnabled();
					button.setEnabled(enabled);
				}
			}
		});
		return button;
	}

	/**
	 * Hooks the action to node selection and provider events and collects its handler for
	 * activation with the view context.
	 */
	private AbstractDataViewNodeAction initDataNodeAction(AbstractDataViewNodeAction action) {
		addSelectionChangedListener(action);
		registerHandler(action.getActionHandler());
		return action;
	}

	/**
	 * Three columns: label, combo and test case toolbar, with a separator below spanning all
	 * three. Creating the toolbar also creates the test case actions used later by the tree popup.
	 */
	protected Composite createTestCasesComposite(Composite parent) {
		Composite testCasesComposite = new Composite(parent, SWT.NONE);
		testCasesComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// to add test actions
		int columns = 3;
		GridLayout layout = new GridLayout(columns, false);
		SWTUtils.resetMarginsGridLayout(layout);
		testCasesComposite.setLayout(layout);
		Label label = new Label(testCasesComposite, SWT.NONE);
		label.setText(Messages.getString("DataView.TestCase"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
		mTestCasesCombo = new CCombo(testCasesComposite, SWT.BORDER);
		mTestCasesCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		mTestCasesCombo.setEditable(false);
		mTestCasesCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!mIgnoreTestCasesComboListeners) {
					// Switching the test case keeps the tree's expansion, selection and scroll
					// offset around the switch.
					TreeState treeState = new TreeState(mDataTree);
					onSelectTestCase();
					treeState.applyState(mDataTree);
				}
			}
		});
		mTestCasesActionsToolBar = new ToolBar(testCasesComposite, SWT.FLAT);
		mTestCasesActionsToolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false,
				true));
		createTestCasesActions(mTestCasesActionsToolBar);

		Label separator = new Label(testCasesComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData separatorGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		separatorGridData.horizontalSpan = layout.numColumns;
		separator.setLayoutData(separatorGridData);

		return testCasesComposite;
	}

	/**
	 * Builds the tree's context menu from the shared actions, so enablement set on the actions
	 * shows in the menu and on the toolbar alike.
	 */
	private void createTreePopupMenu() {
		Tree tree = mDataTree.getTree();
		MenuManager popupMenu = new MenuManager();
		popupMenu.add(createAddMenu());
		popupMenu.add(mEditDataNodeDefAction);
		popupMenu.add(mDeleteDataNodeDefAction);
		popupMenu.add(mCopyReferenceExpressionAction);
		
		popupMenu.add(new Separator());

		popupMenu.add(mDeleteDataNodeValueAction);
		popupMenu.add(mRestoreDataNodeValueAction);

		popupMenu.add(new Separator());

		popupMenu.add(mAddMultiValueNodeItemAction);
		popupMenu.add(mDeleteMultiValueNodeItemAction);

		mTestCaseMenuSeparator = new Separator();
		mTestCaseMenu = createTestCasesMenu();

		popupMenu.add(mTestCaseMenuSeparator);
		popupMenu.add(mTestCaseMenu);

		Menu menu = popupMenu.createContextMenu(tree);
		tree.setMenu(menu);

		// Each time the popup opens, the test case submenu follows the visibility of the test case
		// row; update(true) rebuilds the items so hidden entries disappear.
		IMenuListener menuListener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				boolean visible = mTestCasesComposite.getVisible();
				mTestCaseMenuSeparator.setVisible(visible);
				mTestCaseMenu.setVisible(visible);
				manager.update(true);
			}
		};
		popupMenu.addMenuListener(menuListener);
		// The popup manager and its listener live as long as the tree.
		tree.addDisposeListener(e -> {
			popupMenu.removeMenuListener(menuListener);
			popupMenu.dispose();
		});
	}

	private MenuManager createTestCasesMenu() {
		MenuManager popupMenu = new MenuManager(
				Messages.getString("DataView.TestCasesLabel"));
		popupMenu.add(mAddTestCaseAction);
		popupMenu.add(mEditTestCaseAction);
		popupMenu.add(mDeleteTestCaseAction);
		return popupMenu;
	}

	/**
	 * Forwards to the provider unless the combo is being refilled; the actions are updated in
	 * either case.
	 */
	protected void changeTestCase(TestCase testCase, boolean returnInstance, boolean isDirty) {
		if (!mInternalTestCaseSelection) {
			if (mProvider != null) {
				mProvider.changeTestCase(testCase, returnInstance, isDirty);
			}
		}
		updateActions();
	}

	private ToolItem createTestCaseButton(final AbstractTestCaseAction action,
			ToolBar buttons, boolean restoreTreeState) {
		return createTestCaseButton(action, buttons, restoreTreeState, SWT.FLAT);
	}

	/**
	 * Appends the item at the end of the toolbar.
	 */
	private ToolItem createTestCaseButton(final AbstractTestCaseAction action,
			ToolBar buttons, boolean restoreTreeState, int buttonType) {
		ToolItem toolItem = new ToolItem(buttons, buttonType);
		setupItem(action, restoreTreeState, toolItem);
		return toolItem;
	}

	private ToolItem createTestCaseButtonOnIndex(AbstractTestCaseAction action, ToolBar buttons,
			boolean restoreTreeState, int index) {
		return createTestCaseButtonOnIndex(action, buttons, restoreTreeState, SWT.FLAT, index);
	}

	/**
	 * Inserts the item at index, used to put removed test case buttons back in their places.
	 */
	private ToolItem createTestCaseButtonOnIndex(AbstractTestCaseAction action, ToolBar buttons,
			boolean restoreTreeState, int buttonType, int index) {
		ToolItem toolItem = new ToolItem(buttons, buttonType, index);
		setupItem(action, restoreTreeState, toolItem);
		return toolItem;
	}
	
	/**
	 * The tooltip falls back to the action text when the tooltip is empty. With restoreTreeState
	 * the click runs through a decorator that captures the tree state before and reapplies it
	 * after. The item does not follow the action's enabled property; updateTestCasesActions sets
	 * it directly.
	 */
	private void setupItem(final AbstractTestCaseAction action, boolean restoreTreeState,
			ToolItem toolItem) {
		setCreatedImage(toolItem, action.getImageDescriptor());
		toolItem.setToolTipText(!StringUtilities.isEmpty(action.getToolTipText()) ? action
				.getToolTipText() : action.getText());

		final IAction buttonAction = restoreTreeState ? new DataViewTreeDataRestoreStateActionDecorator(
				action) : action;
		toolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				buttonAction.run();
			}
		});
	}

	/**
	 * Sets an image created from the descriptor, if there is one, on the tool item. The ToolItem
	 * does not dispose the created image itself, so it is disposed together with the item.
	 */
	private static void setCreatedImage(ToolItem toolItem, ImageDescriptor imageDescriptor) {
		// createImage makes a new image per call, so each item owns its image and disposes it with
		// itself.
		final Image image = imageDescriptor != null ? imageDescriptor.createImage() : null;
		toolItem.setImage(image);
		if (image != null) {
			toolItem.addDisposeListener(e -> image.dispose());
		}
	}

	private void createTestCasesActions(ToolBar buttonsToolBar) {
		mAddTestCaseAction = new AddTestCaseAction();
		// After adding, the combo is refilled, data binding runs and the combo's test case is
		// loaded into the tree.
		mAddTestCaseAction.setActionListener(() -> {
				reloadTestCases();
				getProvider().getTestCasesManager().executeDataBinding(false, false);
				onSelectTestCase();
		});
		mAddTestCaseButton = createTestCaseButton(mAddTestCaseAction, buttonsToolBar,
				true);

		mEditTestCaseAction = new EditTestCaseAction();
		mEditTestCaseAction.setActionListener(() -> reloadTestCases());
		mEditTestCaseButton = createTestCaseButton(mEditTestCaseAction, buttonsToolBar,
				true);

		mDeleteTestCaseAction = new DeleteTestCaseAction();
		// Delete shares edit's listener, which only refills the combo.
		mDeleteTestCaseAction.setActionListener(mEditTestCaseAction.getActionListener());
		mDeleteTestCaseButton = createTestCaseButton(mDeleteTestCaseAction, buttonsToolBar,
				true);

		mDebugTemplateAction = new DebugTemplateAction();
		mDebugTemplateButton = createActionButton(buttonsToolBar, mDebugTemplateAction);

		mResetDataBindingDataAction = new ResetActiveTestCaseAction();
		mResetDataBindingDataAction.setActionListener(() -> onSelectTestCase());

		mResetDataBindingDataButton = createTestCaseButton(
				mResetDataBindingDataAction, buttonsToolBar, true);

		// Refresh has no toolbar button: it serves as the REFRESH global handler and runs through
		// refreshDataBindingData, reusing the reset listener that reloads the selected test case.
		mRefreshDataBindingDataAction = new ExecuteDataBindingDataAction(false);
		mRefreshDataBindingDataAction.setId(ActionFactory.REFRESH.getId());
		mRefreshDataBindingDataAction.setActionListener(mResetDataBindingDataAction.getActionListener());

		// Sets the initial states; with no provider yet, this disposes the add, edit and delete
		// buttons just created.
		updateTestCasesActions();
	}

	public void setFocus() {
		mDataTree.getControl().setFocus();
	}

	public DataViewProvider getProvider() {
		return mProvider;
	}

	public IOperationHistory getOperationHistory() {
		return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
	}

	/**
	 * mDisposing is set first so no update runs during teardown. The view detaches from the
	 * provider, removes the part listener, deactivates context and handlers and disposes the add
	 * menu before the part itself is disposed.
	 */
	public void dispose() {
		mDisposing = true;
		if (mProvider != null) {
			mProvider.removeLockStateListener(mLockStateListener);
			mProvider.setProviderListener(null);
		}
		mLockStateListener = null;
		uninstallPartListener();
		deactivateContext();
		if (mAddMenuManager != null) {
			mAddMenuManager.dispose();
			mAddMenuManager = null;
		}
		super.dispose();
	}

	/**
	 * Looks up the test case by the combo text and asks the provider to switch, with redraw off on
	 * the tree and the position label. isDirty is true when the manager is dirty or the name
	 * differs, ignoring case, from the active one; a clean manager with active Default and combo
	 * default gives false. The tree is then rebuilt keeping its state, also without a provider.
	 */
	private void onSelectTestCase() {
		if (mProvider != null) {
			TestCaseManager manager = mProvider.getTestCasesManager();
			String testCaseName = mTestCasesCombo.getText();
			TestCase testCase = manager.getByName(testCaseName);

			mDataTree.getTree().setRedraw(false);
			mPositionLabel.setRedraw(false);
			try {
				// Check if the old case wasn't modified
				String activeTestCaseName = manager.getActiveTestCase().getName();
				boolean isDirty = manager.isDirty() || !testCaseName
						.equalsIgnoreCase((activeTestCaseName == null ? "" : activeTestCaseName));

				changeTestCase(testCase, true, isDirty);
			} finally {
				mDataTree.getTree().setRedraw(true);
				mPositionLabel.setRedraw(true);
			}
		}
		reloadDataTree(true);
	}

	/**
	 * ListenerList ignores a listener already present, so adding one twice keeps a single entry.
	 */
	public void addSelectionChangedListener(IDataViewChangeListener listener) {
		nodeSelectionChangedListeners.add(listener);
	}

	public void removeSelectionChangedListener(IDataViewChangeListener listener) {
		nodeSelectionChangedListeners.remove(listener);
	}

	/**
	 * getListeners returns a snapshot array, so a listener may remove itself during notification.
	 */
	private void fireSelectionChanged(AbstractDataNodeObject selectedDataNodeObject) {
		Object[] listeners = nodeSelectionChangedListeners.getListeners();
		for (Object listener : listeners) {
			IDataViewChangeListener l = (IDataViewChangeListener) listener;
			l.selectionChanged(selectedDataNodeObject);
		}
	}

	private void fireProviderChanged() {
		DataViewProvider provider = getProvider();
		Object[] listeners = nodeSelectionChangedListeners.getListeners();
		for (Object listener : listeners) {
			IDataViewChangeListener l = (IDataViewChangeListener) listener;
			l.providerChange(provider);
		}
	}

	private void onSelectionDataNodeChange() {
		updateDataTreeActions();
	}

	/**
	 * Lets callers reach this view through the adapter mechanism; other types go to the part's
	 * default lookup.
	 */
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (DataView.class.equals(adapter)) {
			return this;
		} else {
			return super.getAdapter(adapter);
		}
	}

	/**
	 * Runs the refresh action directly, without the tree state decorator used by the global
	 * refresh handler, and returns false when it is disabled.
	 */
	public boolean refreshDataBindingData() {
		if (mRefreshDataBindingDataAction.isEnabled()) {
			mRefreshDataBindingDataAction.run();
			return true;
		}
		return false;
	}

	/**
	 * Snapshot of the expanded and selected nodes as DataTreePath values, plus the bounds of the
	 * first selected item, so the state can be applied to a tree rebuilt with new model objects.
	 */
	private static class TreeState {
		private List<DataTreeUtils.DataTreePath> expanded;
		private List<DataTreeUtils.DataTreePath> selected;
		private Rectangle selectedItemBounds;

		public TreeState(TreeViewer treeViewer) {
			expanded = DataTreeUtils.getExpandedTreePaths(treeViewer);
			selected = DataTreeUtils.getSelectedTreePaths(treeViewer);

			Tree tree = treeViewer.getTree();
			TreeItem[] treeItems = tree.getSelection();
			if (Utils.isNotEmpty(treeItems)) {
				TreeItem treeItem = treeItems[0];
				Rectangle itemBounds = treeItem.getBounds();
				selectedItemBounds = itemBounds;
			}
		}

		/**
		 * Re-expands and reselects, then scrolls so the selected item keeps its vertical offset:
		 * if it was at y=100 and is now at y=300, the item at y=200 becomes the top item, which
		 * moves the selection back to y=100. x=1 hits the first column.
		 */
		public void applyState(TreeViewer treeViewer) {
			DataTreeUtils.expandDataTree(expanded, treeViewer);
			DataTreeUtils.selectInDataTree(selected, treeViewer);

			Tree tree = treeViewer.getTree();
			TreeItem[] treeItems = treeViewer.getTree().getSelection();
			if (Utils.isNotEmpty(treeItems)) {
				TreeItem treeItem = treeItems[0];
				Rectangle itemBounds = treeItem.getBounds();
				TreeItem item = tree
						.getItem(new Point(1, itemBounds.y - selectedItemBounds.y));
				tree.setTopItem(item);
			}
		}

	}

	/**
	 * Wraps an action so that both run and runWithEvent capture the tree state before it and
	 * reapply it with redraw off after it.
	 */
	private class DataViewTreeDataRestoreStateActionDecorator extends ActionDecorator {

		private TreeState mTreeState;

		public DataViewTreeDataRestoreStateActionDecorator(AbstractDataViewAction dataViewAction) {
			super(dataViewAction);
		}

		public void run() {
			beforeRun();
			super.run();
			afterRun();
		}

		public void runWithEvent(Event event) {
			beforeRun();
			super.runWithEvent(event);
			afterRun();
		}

		private void beforeRun() {
			mTreeState = new TreeState(mDataTree);
		}

		private void afterRun() {
			TreeViewer treeViewer = mDataTree;
			treeViewer.getTree().setRedraw(false);
			try {
				mTreeState.applyState(treeViewer);
			} finally {
				treeViewer.getTree().setRedraw(true);
			}
		}
	}

	/**
	 * Notified with the single selected data node object, or null, and with the provider on each
	 * provider switch.
	 */
	public interface IDataViewChangeListener {
		void selectionChanged(
				AbstractDataNodeObject selectedDataNodeObject);

		void providerChange(DataViewProvider provider);
	}

	/**
	 * Opens the value editor for the node found at nodePath and does nothing if no node is found.
	 */
	public void activateDataNodeEditor(String nodePath) {
		AbstractDataNodeObject dataNodeObject = DataTreeUtils.getDataNodeObjectFromPath(
				mDataTree, nodePath);
		if (dataNodeObject != null) {
			mDataTree.editElement(dataNodeObject, 1);
		}
	}

	/**
	 * Selects the node object found for def and reports whether one was found.
	 */
	public boolean selectItem(AbstractDataNodeDef def) {
		AbstractDataNodeObject dataNodeObject = DataTreeUtils.findDataNodeObject(mDataTree,
				def);
		if (dataNodeObject != null) {
			SWTUtils.setSelectionNode(dataNodeObject, mDataTree);
			return true;
		}
		return false;
	}

	/**
	 * Selects the last of the objects found for def, in the order findDataNodeObjects returns
	 * them; a null result gives false.
	 */
	public boolean selectLastItem(AbstractDataNodeDef def) {
		List<AbstractDataNodeObject> dataNodeObjects = DataTreeUtils.findDataNodeObjects(mDataTree,
				def);
		if (dataNodeObjects != null) {
			AbstractDataNodeObject dataNodeObject = dataNodeObjects.get(dataNodeObjects.size()-1);
			SWTUtils.setSelectionNode(dataNodeObject, mDataTree);
			return true;
		}
		return false;
	}

	/**
	 * Expands only the node object found for def, leaving its ancestors as DataTreeUtils finds
	 * them.
	 */
	public boolean expandItem(AbstractDataNodeDef def) {
		AbstractDataNodeObject dataNodeObject = DataTreeUtils.findDataNodeObject(mDataTree,
				def);
		if (dataNodeObject != null) {
			mDataTree.setExpandedState(dataNodeObject, true);
			return true;
		}
		return false;
	}

	/**
	 * Created once and reused, so the same instance can be removed from the provider on a switch
	 * or in dispose.
	 */
	protected ContentDesignerModelLockingManager.ILockStateListener getLockStateListener() {
		if (mLockStateListener == null) {
			mLockStateListener = new ContentDesignerModelLockingManager.ILockStateListener() {
				public void lockStateChanged(ContentDesignerModelLockingManager.ModelsLockedState lockedState) {
					updateActions();
				}
			};
		}
		return mLockStateListener;
	}

	/**
	 * Parameters get their expression reset by the provider; other nodes get an operation with the
	 * new value null and their current value, executed through the provider.
	 */
	public class DeleteDataNodeValueAction extends
			AbstractDataViewNodeAction {

		public DeleteDataNodeValueAction() {
			super(Messages.getString("DeleteDataValue.Text"), ContentDesignerPlugin
					.getImageDescriptor("icons/deleteDataValue.png"));
		}

		public void run() {
			AbstractDataNodeObject selectedDataNodeObject = getSelectedDataNodeObject();
			if (selectedDataNodeObject != null) {
				if (selectedDataNodeObject.isParam()) {
					mProvider.resetParamExpression(selectedDataNodeObject);
				} else {
					DataNode dataNode = selectedDataNodeObject.getDataNode();
					mProvider.executeOperation(new DataNodeValueChangeOperation(
							dataNode, null, dataNode.getValue()));
				}
			}
		}
	}

	/**
	 * Clears the changed flag, then searches the default active root part instance for the same
	 * definition at the same multi-value index and writes that value back through the provider;
	 * without a match it falls back to the delete behaviour.
	 */
	public class RestoreDataNodeValueAction extends
			AbstractDataViewNodeAction {

		public RestoreDataNodeValueAction() {
			super(Messages.getString("RestoreDataValue.Text"), ContentDesignerPlugin
					.getImageDescriptor("icons/restoreDataValue.png"));
		}

		public void run() {
			AbstractDataNodeObject selectedDataNodeObject = getSelectedDataNodeObject();
			if (selectedDataNodeObject != null) {
				// Single-value nodes use index 0, the first match.
				int index = 0;
				if (selectedDataNodeObject instanceof MultipleDataNodeObject) {
					index = ((MultipleDataNodeObject) selectedDataNodeObject).getIndex();
				}
				DataNode dataNode = selectedDataNodeObject.getDataNode();
				dataNode.setValueChangedState(DataNodeValueChanged.NOT_CHANGED);
				RootPartInstance instance = mProvider.getTestCasesManager()
						.getDefaultActiveRootPartInstance();
				boolean hasDefaultValue = false;
				for (DataNode dn : instance.getData()) {
					DataNode correctDataNode = findDataNode(dn,
							dataNode.getDefinition(), index);
					if (correctDataNode != null) {
						mProvider.executeOperation(new DataNodeValueChangeOperation(
								dataNode, correctDataNode.getValue(), dataNode.getValue()));
						hasDefaultValue = true;
						break;
					}
				}
				if (!hasDefaultValue) {
					if (selectedDataNodeObject.isParam()) {
						mProvider.resetParamExpression(selectedDataNodeObject);
					} else {
						mProvider.executeOperation(new DataNodeValueChangeOperation(
								dataNode, null, dataNode.getValue()));
					}
				}
			}
		}

		/**
		 * Breadth-first search below dataNode for the index-th node with def; descendants of a
		 * matching node are not searched. With matches A then B in queue order, index 1 returns B.
		 * When dataNode itself matches, it is returned whatever the index.
		 */
		private DataNode findDataNode(DataNode dataNode, AbstractDataNodeDef def, int index) {
			if (dataNode.getDefinition().equals(def)) {
				return dataNode;
			} else {
				Queue<DataNode> children = new ArrayDeque<DataNode>();
				dataNode.children().forEach(children::add);
				while (!children.isEmpty()) {
					DataNode child = children.poll();
					if (child.getDefinition().equals(def)) {
						if (index <= 0) {
							return child;
						} else {
							index--;
						}
					} else {
						child.children().forEach(children::add);
					}
				}
			}
			return null;
		}
	}

	public class AddParamDefAction extends AbstractDataViewNodeAction {

		public AddParamDefAction() {
			super(Messages.getString("AddParamDefAction.Text"), ContentDesignerPlugin
					.getImageDescriptor("icons/param.gif"));
		}

		/**
		 * Passes true to addDataDef, where the add node action passes false.
		 */
		public void run() {
			mDataViewProvider.addDataDef(true, getActionListener());
		}

	}

	public class AddDataNodeDefAction extends AbstractDataViewNodeAction {

		public AddDataNodeDefAction() {
			super(Messages.getString("AddDataNodeDefAction.Text"), ContentDesignerPlugin
					.getImageDescriptor("icons/node.gif"));
		}

		public void run() {
			mDataViewProvider.addDataDef(false, getActionListener());
		}

	}

	public class AddDataNodeDefChildAction extends AbstractDataViewNodeAction {

		public AddDataNodeDefChildAction() {
			super(Messages.getString("AddDataNodeDefChildAction.Text"),
					ContentDesignerPlugin.getImageDescriptor("icons/child_node.gif"));
		}

		@Override
		public void run() {
			// Does nothing without a selected data node.
			final DataNode selectedDataNode = getSelectedDataNode();
			if (selectedDataNode != null) {
				mDataViewProvider.addDataDefChild(selectedDataNode, getActionListener());
			}
		}

	}

	public class AddMultiValueNodeItemAction extends AbstractDataViewNodeAction {

		public AddMultiValueNodeItemAction() {
			super(Messages.getString("AddMultiValueNodeItemAction.Text"),
					ContentDesignerPlugin.getImageDescriptor("icons/add_instance.gif"));
		}

		public void run() {
			if (calcEnabled()) {
				DataNode node = getSelectedDataNode();
				getDataViewProvider().addMultiValueNode(node, getActionListener());
			}
		}

		/**
		 * Enabled for a multi-value parent or item whose value the provider lets be edited and
		 * whose definition is multiple; run checks it again before adding.
		 */
		protected boolean calcEnabled() {
			AbstractDataNodeObject nodeObject = getSelectedDataNodeObject();
			if (nodeObject != null && (nodeObject instanceof MultipleDataNodeParentObject || nodeObject instanceof MultipleDataNodeObject)
				&& getDataViewProvider().canValueBeEdited(nodeObject)) {
				DataNode node = getSelectedDataNode();
				if (node == null) {
					return false;
				}
				AbstractDataNodeDef definition = node.getDefinition();
				boolean multiple = definition.isMultiple();
				if (multiple) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Only collects; activation happens in activateHandlers, so a handler registered while active
	 * takes effect at the next activation.
	 */
	protected void registerHandler(ActionHandler handler) {
		mHandlers.add(handler);
	}

	protected void unregisterHandler(ActionHandler handler) {
		mHandlers.remove(handler);
	}

	/**
	 * Each handler with a definition id is activated under the focus expression, so its command
	 * applies only while the tree has keyboard focus.
	 */
	protected void activateHandlers() {
		IHandlerService handlerService = (IHandlerService) getService(IHandlerService.class);
		if (handlerService != null) {
			for (ActionHandler handler : mHandlers) {
				String actionDefinitionId = handler.getAction().getActionDefinitionId();
				if (actionDefinitionId != null) {
					IHandlerActivation handlerActivation = handlerService
							.activateHandler(actionDefinitionId, handler, getTreeViewerExpression(), true);
					mHandlerActivations.add(handlerActivation);
				}
			}			
		}
	}

	protected void deactivateHandlers() {
		for (IHandlerActivation handlerActivation : mHandlerActivations) {
			handlerActivation.getHandlerService().deactivateHandler(handlerActivation);
		}
		mHandlerActivations.clear();
	}

	/**
	 * Evaluates TRUE only when the tree has keyboard focus. Declaring access to the selection
	 * variable makes the handler service evaluate it again when the selection changes.
	 */
	private Expression getTreeViewerExpression() {
		if (mTreeViewerFocusedExpression == null) {
			mTreeViewerFocusedExpression = new Expression() {

				public EvaluationResult evaluate(IEvaluationContext context) throws CoreException {
					return mDataTree != null && mDataTree.getTree().isFocusControl() ? EvaluationResult.TRUE : EvaluationResult.FALSE;
				}

				@Override
				public void collectExpressionInfo(ExpressionInfo info) {
					super.collectExpressionInfo(info);
					info.addVariableNameAccess("selection"); //$NON-NLS-1$
				}
			};
		}
		return mTreeViewerFocusedExpression;
	}

	/**
	 * Looks the service up on the part site and casts it to IServiceWithSources.
	 */
	public IServiceWithSources getService(@SuppressWarnings("rawtypes") final Class service) {
		return (IServiceWithSources) getSite().getService(service);
	}

	private TreeState getTreeState() {
		return new TreeState(mDataTree);
	}

	private void applyTreeState(TreeState state) {
		state.applyState(mDataTree);
	}

	/**
	 * Captures only when no state is pending and returns whether it did; the caller that gets true
	 * is the one to restore.
	 */
	private boolean storeTreeState() {
		if (mTreeState != null) {
			return false;
		}
		mTreeState = getTreeState();
		if (mTreeState != null) {
			return true;
		}
		return false;
	}

	/**
	 * Applies the stored state and clears it; it relies on a state having been stored before.
	 */
	private void restoreTreeState() {
		applyTreeState(mTreeState);
		mTreeState = null;
	}

	/**
	 * Text of the name column for the item, taken from the name label provider.
	 */
	public String getItemLabel(Object item) {
		return mNameLabelProvider.getText(item);
	}

	/**
	 * Created on the first request inside the tree's parent composite and only refocused on later
	 * calls. Nothing happens without a provider, whose site the composite needs.
	 */
	@Override
	public void showTreeSearchComposite() {
		if (mProvider != null) {
			if (mDataViewSearchComposite == null) {
				mDataViewSearchComposite = new DataViewTreeSearchComposite(
						mDataTreeParentComposite, new FormToolkit(Display.getCurrent()),
						mProvider.getSite(), mDataTree, mNameColumn,
						mNameLabelProvider, this);
				mDataViewSearchComposite
						.setLabelProvider(new SearchableDataNodeNameLabelProvider(this,
								mDataViewSearchComposite));
				mDataViewSearchComposite.getParent().layout(true, true);
			}
			mDataViewSearchComposite.setFocus();
		}
	}

	/**
	 * Re-enables the show action and forgets the composite, so the next request creates a new one
	 * and language changes skip it meanwhile.
	 */
	@Override
	public void compositeSearchTreeClosed() {
		mShowDataTreeSearchAction.setEnabled(true);
		mDataViewSearchComposite = null;
	}

}
