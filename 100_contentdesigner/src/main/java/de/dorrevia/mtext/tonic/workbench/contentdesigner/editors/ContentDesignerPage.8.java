package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.style.IAffectingResponsiveContextOperation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.editor.controller.CaretListener;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.OperationListener;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionListener;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ChangePageTypeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ConstituteSpanAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerRedoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.DesignerUndoAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorCopyAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorPasteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorPasteTextAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorSelectAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertLogicAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyOperation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerInformationControlCreator;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerInformationPresenter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.navigator.CommonNavigatorMessages;
import org.eclipse.ui.internal.navigator.NavigatorSafeRunnable;
import org.eclipse.ui.progress.UIJob;

/**
 * Page of the content designer that keeps the structure tree, the editor actions and the page
 * hyperlinks in step with the controller's selection, caret and operation events.
 */
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
        ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider{

	private TreeViewer mStructureTree;

	private ContentDesignerEditor mContentDesignerEditor;

	private EditorCopyAction mEditorCutAction;

	private EditorCopyAction mEditorCopyAction;

	private EditorPasteAction mEditorPasteAction;

	private EditorPasteTextAction mEditorPasteTextAction;

	private EditorSelectAllAction mEditorSelectAllAction;

	private EditorDeleteAction mEditorDeleteAction;

	private DesignerRedoAction mRedoAction;

	private DesignerUndoAction mUndoAction;

	private ToolItem mTreeLogicButton;

	private TreeInsertLogicAction mTreeInsertForeachAction;

	private TreeInsertLogicAction mTreeInsertConditionAction;

	private TreeInsertLogicAction mTreeInsertElseAction;

	private TreeInsertLogicAction mTreeInsertSwitchAction;

	private TreeInsertLogicAction mTreeInsertCaseAction;

	private TreeInsertLogicAction mTreeInsertSwitchElseAction;

	private TreeInsertLogicAction mTreeInsertBlockAction;

	private TreeInsertLogicAction mTreeInsertForEachMarkerAction;

	private TreeInsertLogicAction mTreeInsertVisibleIfMarkerAction;

	private TreeInsertLogicAction mTreeInsertPartSelectorAction;

	private UIContributionEditor mUIContributionEditorInput;

	private UIContributionEditor mUIContributionEditorGuide;

	protected boolean mDesignModeEnabled;

	private ContentDesignerInformationPresenter mInformationControlManager;

	private ChangePageTypeAction mFirstPageAction;

	private ChangePageTypeAction mFrontPageAction;

	private ChangePageTypeAction mBackPageAction;

	private AbstractAction mDefaultPageAction;

	private ImageHyperlink mPageTypeHyperlink;

	private ImageHyperlink mResponsiveLayoutTypeHyperlink;

	private EditorInsertModelAction mEditorInsertModelAction;

	private ConstituteSpanAction mConstituteSpanAction;

	/**
	 * Starts as null but is dereferenced and cloned by the listeners, so it must be assigned
	 * before any controller event arrives.
	 */
	private ContentDesignerEditorStateFlags mEditorStateFlags = null;

	/**
	 * Element ids of the document's page views in page order; compared after operations to detect
	 * changed page sections.
	 */
	private ArrayList<String> mPageSectionIds;

	/**
	 * One context instance per page, pushed onto the ContextRegistry around every operation this
	 * controller executes.
	 */
	private OperationContext mOperationContext = new OperationContext();

	protected void installControllerListeners() {
		ContentDesignerController controller = getController();
		HandlerRegistration textSelectionHandlerRegistration = controller.getTextSelectionHandler().addTextSelectionListener(new TextSelectionListener() {
			public void textSelected(TextSelection textSelection, Document document) {
				editorSelectionChanged(textSelection);
			}

			public void textSelectionRemoved() {
				updateEditorActions();
				updateGlobalActions();
			}
		});

		HandlerRegistration caretListenerHandlerRegistration = controller.addCaretListener(new CaretListener() {

			class CaretPositionChangeUIJob extends UIJob {

				ContentDesignerEditorStateFlags mStoredEditorStateFlags = null;

				public CaretPositionChangeUIJob(String title) {
					super(title);
				}

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (!isDisposed()) {
						SafeRunner.run(new NavigatorSafeRunnable() {
							@Override
							public void run() throws Exception {
								// run the selection update with the flags stored when the job was scheduled
								ContentDesignerEditorStateFlags tempEditorStateFlags = mEditorStateFlags.clone();
								mEditorStateFlags = mStoredEditorStateFlags;
								try {
									editorSelectionChanged(null);
								}
								finally {
									mEditorStateFlags = tempEditorStateFlags;
								}
							}
						});
					}
					return Status.OK_STATUS;
				}

				public void scheduleJob() {
					// Each call overwrites the snapshot, so the run uses the flags from the latest
					// schedule, not the flags in force when the job finally runs.
					mStoredEditorStateFlags = mEditorStateFlags.clone();
					schedule(LINK_HELPER_DELAY);		
				}
			}
			
			// Delay in milliseconds between a caret or image change and the selection update it
			// causes.
			protected static final long LINK_HELPER_DELAY = 120L;
			
			private CaretPositionChangeUIJob mCaretPositionChangeJob = new CaretPositionChangeUIJob(CommonNavigatorMessages.Link_With_Editor_Job_);

			public void imageSelected(ImageView image, boolean isRepeated) {
				mCaretPositionChangeJob.scheduleJob();
			}

			public void caretPositionChanged(CaretPosition caretPosition, boolean isRepeated) {
				TextSelection selection = getController().getTextSelectionHandler().getTextSelection();
				// Only a bare caret move goes through the delayed job; a real text selection is
				// handled right away by the text selection listener.
				if (selection == null) {
					mCaretPositionChangeJob.scheduleJob();
				}
			}
		});

		HandlerRegistration operationListenerHandlerRegistration = controller.addOperationListener(new OperationListener() {

			private ContentDesignerTaskRunner mTaskRunner = null;

			public void beforeExecuteOperation() {
				ContextRegistry.getInstance().push(OperationContext.class, mOperationContext);
			}

			public void afterExecuteOperation() {
				OperationContext operationContext = (OperationContext)ContextRegistry.getInstance().get(OperationContext.class);
				// Pop only if the top entry is this page's context, so a context pushed by someone
				// else during the operation is not removed.
				if (operationContext == mOperationContext) {
					ContextRegistry.getInstance().pop(OperationContext.class);
				}
			}

			public void operationFinished(Enum actionCode, Object actionParameter, Operation operation, TreePosition position) {
				// The page ids are compared for every finished operation, even when the result is
				// only added to a pending runner.
				Runnable runnable = createOperationRunnable(operation, position, updatePageSectionIds());
				// Runnables are batched: while the current runner has not executed, new ones join
				// it; once it has run, a fresh runner is created and handed to the scheduler.
				if (mTaskRunner == null || mTaskRunner.isExecuted()) {
					mTaskRunner = new ContentDesignerTaskRunner();
					mTaskRunner.addRunnable(runnable);
					DelayedExecuteScheduler.getInstance().add(this, mTaskRunner);
				}
				else {
					mTaskRunner.addRunnable(runnable);
				}
			}

			public void operationExecuted(Operation operation, TreePosition position) {
				// Captures the page ids before the operation's effects are compared, but only the
				// first time; later calls keep the existing list.
				initPageSectionIds();
				Tree tree = mStructureTree.getTree();
				tree.setRedraw(false);
				// On success these flags stay set after this method returns; only the failure path
				// below clears them again.
				mEditorStateFlags.setIgnoreEditorSelection(true);
				try {
					if (operation instanceof PropertyOperation) {
						mUIContributionEditorInput.updateUICotributionsParts();
						mUIContributionEditorGuide.updateUICotributionsParts();
					}
					mEditorStateFlags.setDataOperationInProgress(isDataOperation(operation) || isDataDefOperation(operation));
					mEditorStateFlags.setOperationInProgress(true);
					if (isDataOperation(operation) || isElementOperation(operation)) {
						getTestCaseManager().setDirty(true); // Set dirty flag when doing operation on data or elements
					}
				}
				catch (Exception e) {
					tree.setRedraw(true);
					mEditorStateFlags.setIgnoreEditorSelection(false);
					mEditorStateFlags.setDataOperationInProgress(false);
					mEditorStateFlags.setOperationInProgress(false);
				}
				finally {
					tree.setRedraw(true);
				}

				// The property checks below only act when the element to select has the matching
				// type.
				Object elementToSelect = getElementToSelect(operation, position); // get element where to select next
				if ( isChangeSelectorChildDefaultProperty(operation) && elementToSelect instanceof PartSelectorChild) {
					handlePartSelectorChildrenVisibilities((PartSelectorChild)elementToSelect);
				}
				if ( isChangeSelectorConstraintProperty(operation) && elementToSelect instanceof PartSelector) {
					handlePartSelectorConstraintChanged ((PartSelector)elementToSelect);
				}

				if ( operation instanceof StyleViewManager.AbstractStyleViewOperation){
					StyleViewManager.AbstractStyleViewOperation styleViewOperation = (StyleViewManager.AbstractStyleViewOperation)operation;
					if (styleViewOperation.getOperation() instanceof IAffectingResponsiveContextOperation){
						// the formatter's responsive context has to be rebuilt after such operations
						getController().clearFormatterResponsiveContext();
					}
				}
			}
		});

		mInformationControlManager = new ContentDesignerInformationPresenter(new ContentDesignerInformationControlCreator(this) , mContentDesignerEditor);
		Control contentDesignerEditorControl = mContentDesignerEditor.getControl();
		mInformationControlManager.install(contentDesignerEditorControl);
		HandlerRegistration controllerEventHandlerRegistration = controller.addControllerEventListener(mInformationControlManager.getEditorActionListener());

		// Removes every registration made above when the page is disposed, so the controller keeps
		// no listeners pointing at a dead page.
		addDisposeListener(e -> {
			textSelectionHandlerRegistration.removeHandler();
			caretListenerHandlerRegistration.removeHandler();

			operationListenerHandlerRegistration.removeHandler();
			controllerEventHandlerRegistration.removeHandler();

			mInformationControlManager.dispose();
		});

		controller.addLockStateListener(this, 0);
	}

	/**
	 * Only acts on a PropertyOperation named "AbstractPart.ForEachAlias"; any other operation
	 * leaves the data untouched.
	 */
	protected void checkAndRemoveAliasDataNodes(AbstractPart part, Operation operation) {
		// remove the loop data nodes of all part instances when the for-each alias changes
		if ( operation instanceof PropertyOperation && operation.name().equals("AbstractPart.ForEachAlias") ) {
			AbstractPartInstance[] partInstances = part.getPartInstanceIndex().getPartInstances(part);
			for ( AbstractPartInstance partInstance : partInstances ) {
				DataContainer dataContainer = partInstance.getDataContainer();
				Iterable<DataNode> dataNodeList = dataContainer.getData();
				// Loop nodes are collected first and removed afterwards, so the container is not
				// changed while its data is being iterated.
				List<DataNode> listForRemoving = new ArrayList<DataNode>();
				for ( DataNode dataNode : dataNodeList ) {
					if ( dataNode instanceof DataNodeRef && ((DataNodeRef)dataNode).isLoopNode()) {
						listForRemoving.add(dataNode);
					}
				}
				for ( DataNode dataNode : listForRemoving ) {
					dataContainer.remove(dataNode);
				}
			}
		}
	}

	/**
	 * Filled only once; with no document view the list stays empty but non-null, so it is never
	 * filled later.
	 */
	private void initPageSectionIds() {
		if (mPageSectionIds == null) {
			mPageSectionIds = new ArrayList<String>();
			DocumentView documentView = getController().getDocumentView();
			if (documentView != null) {
				for (PageView pageView : documentView.getChildren()) {
					mPageSectionIds.add(pageView.getElementId());
				}
			}
		}
	}

	/**
	 * Syncs the cached ids with the current page views and reports whether an entry was changed or
	 * added. Example: cached [a, b, c] and pages [a, x] set index 1 to x (dirty) and drop c,
	 * returning true. Cached [a, b] and pages [a] only trim, so it returns false. Unlike
	 * initPageSectionIds, this needs a non-null document view.
	 */
	private boolean updatePageSectionIds() {
		int indexPage = 0;
		if (mPageSectionIds == null) {
			mPageSectionIds = new ArrayList<String>();
		}
		boolean dirty = false;
		DocumentView documentView = getController().getDocumentView();
		for (PageView pageView : documentView.getChildren()) {
			String sectionId = pageView.getElementId();
			if (indexPage < mPageSectionIds.size()) {
				if (!mPageSectionIds.get(indexPage).equals(sectionId)) {
					mPageSectionIds.set(indexPage, sectionId);
					dirty = true;
				}
			}
			else {
				mPageSectionIds.add(sectionId);
				dirty = true;
			}
			indexPage++;
		}
		while (mPageSectionIds.size() > indexPage) {
			mPageSectionIds.remove(mPageSectionIds.size()-1);
		}
		return dirty;
	}

	public ContentDesignerInformationPresenter getInformationControlManager() {
		return mInformationControlManager;
	}

	protected void updateGlobalActions() {
		// Skipped while an operation runs so that actions are not recomputed from an intermediate
		// document state.
		if (mEditorStateFlags.isOperationInProgress()) {
			return; // do not update the actions while an operation is in progress
		}
		ContentDesignerController controller = getController();

		mUndoAction.setController(controller);
		mUndoAction.setEnabled(controller.canUndo());

		mRedoAction.setController(controller);
		mRedoAction.setEnabled(controller.canRedo());

		mTreeInsertForeachAction.setController(controller);
		mTreeInsertForeachAction.updateAction();

		mTreeInsertConditionAction.setController(controller);
		mTreeInsertConditionAction.updateAction();

		mTreeInsertElseAction.setController(controller);
		mTreeInsertElseAction.updateAction();

		mTreeInsertSwitchAction.setController(controller);
		mTreeInsertSwitchAction.updateAction();

		mTreeInsertCaseAction.setController(controller);
		mTreeInsertCaseAction.updateAction();

		mTreeInsertSwitchElseAction.setController(controller);
		mTreeInsertSwitchElseAction.updateAction();

		mTreeInsertBlockAction.setController(controller);
		mTreeInsertBlockAction.updateAction();

		mTreeInsertForEachMarkerAction.setController(controller);
		mTreeInsertForEachMarkerAction.updateAction();

		mTreeInsertVisibleIfMarkerAction.setController(controller);
		mTreeInsertVisibleIfMarkerAction.updateAction();

		mTreeInsertPartSelectorAction.setController(controller);
		mTreeInsertPartSelectorAction.updateAction();

		mFirstPageAction.setController(controller);
		mFirstPageAction.setEnabled(mDesignModeEnabled);

		mFrontPageAction.setController(controller);
		mFrontPageAction.setEnabled(mDesignModeEnabled);

		mBackPageAction.setController(controller);
		mBackPageAction.setEnabled(mDesignModeEnabled);

		mDefaultPageAction.setController(controller);
		mDefaultPageAction.setEnabled(mDesignModeEnabled);

		updatePageHyperlinkVisibility();

		mConstituteSpanAction.updateAction();

		getContentDesigner().getEditorSite().getActionBars().updateActionBars();
	}

	protected void updatePageHyperlinkVisibility() {
		if (mPageTypeHyperlink != null) {
			ContentDesignerController controller = getController();
			// The page type link is shown only in design mode and never in responsive page mode.
			boolean hyperLinkVisible = mDesignModeEnabled && !controller.getFormatterConfiguration().isResponsivePageMode();
			// Layout and text work is done only when the visibility actually changes, so the text
			// is refreshed only when the link becomes visible.
			if (mPageTypeHyperlink.getVisible() != hyperLinkVisible) {
				mPageTypeHyperlink.setVisible(hyperLinkVisible);
				((GridData)mPageTypeHyperlink.getLayoutData()).exclude = !hyperLinkVisible;
				if ( hyperLinkVisible ) {
					PageView pageView = controller.getCurrentPageView();
					if ( pageView != null ) {
						Integer pageNumber = ViewPropertiesHandler.getDocumentPageNumber(pageView);
						PageType pageType = (PageType)pageView.getProperty(FormatterStyleProperties.PAGE_TYPE);
						PageType forcedPageType = getForcedPageType(pageNumber);
						// A forced page type for this page number takes priority over the page's
						// own PAGE_TYPE, and the second argument marks it as forced.
						updatePageTypeHyperlinkText( forcedPageType == null ? pageType : forcedPageType , forcedPageType != null );
					}
				}
				// The layout is redone two levels up so the toolbar area resizes after the link is
				// shown or hidden.
				mPageTypeHyperlink.getParent().getParent().layout(true, true);
			}
		}
	}

	protected void updateResponsiveLayoutTypeHyperlinkVisibility() {
		if (mResponsiveLayoutTypeHyperlink != null) {
			try {
				// Redraw is suspended on the same grandparent that gets laid out, and turned back
				// on in finally even if an update throws.
				mResponsiveLayoutTypeHyperlink.getParent().getParent().setRedraw(false);
				ContentDesignerController controller = getController();
				boolean hyperLinkVisible = controller.getFormatterConfiguration().isResponsivePageMode();
				mResponsiveLayoutTypeHyperlink.setVisible(hyperLinkVisible);
				((GridData) mResponsiveLayoutTypeHyperlink.getLayoutData()).exclude = !hyperLinkVisible;
				// update the page type hyperlink visibility as well
				if ( mDesignModeEnabled ) {
					updatePageHyperlinkVisibility();
				}
				if ( hyperLinkVisible ) {
					updateResponsiveLayoutTypeHyperlink();
				}
			}
			finally {
				mResponsiveLayoutTypeHyperlink.getParent().getParent().setRedraw(true);
			}
		}
	}
	
	protected IPropertyChangeListener createInsertLogicActionPropertyListener () {
		return new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// A null event forces the update; otherwise only changes to the "enabled" property
				// are handled.
				if (!isDisposed() && (event == null || "enabled".equals(event.getProperty())) ) {

					boolean enable = true;
					mTreeLogicButton.setEnabled(true);

					Menu contextMenu = mStructureTree.getControl().getMenu();
					// JFace stores the MenuManager in the SWT menu's data under this key; any
					// other value leaves the menu unchanged.
					Object menuManager = contextMenu.getData("org.eclipse.jface.action.MenuManager.managerKey");
					if (menuManager instanceof MenuManager) {
						IContributionItem item = ((MenuManager)menuManager).find("de.dorrevia.mtext.tonic.workbench.contentdesigner.logicMenu");
						item.setVisible(enable);
					}
				}
			}
		};
	}

	private void updateEditorActions() {
		if (mEditorStateFlags.isOperationInProgress()) {
			return; // do not update the actions while an operation is in progress
		}
		ContentDesignerController controller = getController();
		
		mEditorCopyAction.setController(controller);
		mEditorCopyAction.setEnabled(controller.canCopy());
		
		mEditorCutAction.setController(controller);
		mEditorCutAction.setEnabled(controller.canCut());
		
		// Paste and paste-as-text share the controller's canPaste state.
		mEditorPasteAction.setController(controller);
		mEditorPasteAction.setEnabled(controller.canPaste());
		
		mEditorPasteTextAction.setController(controller);
		mEditorPasteTextAction.setEnabled(controller.canPaste());
		
		mEditorDeleteAction.setController(controller);
		mEditorDeleteAction.setEnabled(controller.canDelete());
		
		// Select-all only gets the controller; its enabled state is not changed here.
		mEditorSelectAllAction.setController(controller);
		
		mEditorInsertModelAction.setController(controller);
		// The allowed model types are recomputed on every update because they depend on the
		// current selection context.
		mEditorInsertModelAction.setAllowedModels(getAllowedModelTypes());
	}
}
