package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactoryRhino;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandler;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandlerJVM;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.UndoManager;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ExtractOutputSettingsOperation;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
		ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {

	private TreeViewer mStructureTree;
	private ContentDesignerEditor mContentDesignerEditor;

	private PagePanel mActivePagePanel;
	private AbstractElementObject mRootObject;

	/**
	 * Page type overrides keyed by document page number. A page without an entry uses the type
	 * from its page view.
	 */
	private Map<Integer, PageType> mPageTypes = new HashMap<Integer, PageType>();

	private ImageHyperlink mPageTypeHyperlink;
	private ImageHyperlink mResponsiveLayoutTypeHyperlink;

	private ContentDesignerEditorStateFlags mEditorStateFlags = null;

	private IResourceChangeListener mResourceChangeListener;

	private BaseContext mBaseContext;
	
	private ResourceLoaderContext mResourceLoaderContext;

	private DocumentAttachmentHandler mDocumentAttachmentHandler;

	private Set<String> mUndoAffectedResources;
	private UndoManager mUndoManager;

	private ValidationManagerContext mValidationManagerContext;

	protected boolean isInsertOutputSettingsRefOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return (operation instanceof InsertOutputSettingsRefOperation);
	}

	protected boolean isDeleteOutputSettingsRefOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return (operation instanceof DeleteOutputSettingsRefOperation);
	}

	protected boolean isDeleteOutputSettingsOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return (operation instanceof DeleteOutputSettingsOperation);
	}

	protected boolean isExtractOutputSettingsOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return (operation instanceof ExtractOutputSettingsOperation);
	}

	protected boolean isOutputSettingsSetPropertyOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof OutputSettings.SetOutputSettingsPropertyOperation;
	}

	protected boolean isOutputSettingsRelatedOperation(Operation operation) {
		// Each check unwraps the operation through getBaseOperation, so wrapped operations are
		// classified by their base operation.
		if (isInsertOutputSettingsRefOperation(operation) || isInsertOutputSettingsOperation(operation)
				|| isDeleteOutputSettingsRefOperation(operation) || isDeleteOutputSettingsOperation(operation)
				|| isExtractOutputSettingsOperation(operation) || isInsertTargetOperation(operation)
				|| isDeleteTargetOperation(operation) || isOutputSettingsSetPropertyOperation(operation)) {
			return true;
		}
		return false;
	}

	protected boolean isOnReferencedOutputSettingsOperation(Operation operation, Element rootElement) {
		// True only when the root holds an output settings reference and the operation changes a
		// property or a target.
		if (rootElement instanceof OutputSettingsHolder && ((OutputSettingsHolder) rootElement).getOutputSettingsRef() != null && (isOutputSettingsSetPropertyOperation(operation) ||
				isInsertTargetOperation(operation) || isDeleteTargetOperation(operation) || isSetTargetPropertyOperation(operation) )) {
			return true;
		}
		return false;
	}

	protected boolean isStyleViewStyleOperation(Operation operation) {
		// Unlike isStyleOperation, this tests the operation itself without unwrapping it.
		return operation instanceof StyleViewManager.StyleViewStyleOperation;
	}

	protected boolean isStyleOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return operation instanceof AbstractStyle.StyleOperation;
	}

	protected boolean isStyleViewStyleVariantOperation(Operation operation) {
		return operation instanceof StyleViewManager.StyleViewStyleVariantOperation;
	}

	protected void updatePageTypeHyperlinkText(PageType type, boolean overriden) {
		// Italic marks a page type that differs from the page's own. The label key is
		// "ChangePageTypeAction." plus the enum constant name.
		mPageTypeHyperlink.setFont(overriden ? JFaceResources.getFontRegistry().getItalic(
				JFaceResources.DEFAULT_FONT) : JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT));
		mPageTypeHyperlink.setText(Messages.getString("ChangePageTypeAction." + type.name()));
	}

	public void updateResponsiveLayoutTypeHyperlink() {

		double responsiveContentWidth = getController().getResponsiveContentSizeProvider().getContentWidth();
		try {
			// A content width of -1 means responsive mode, so no layout is matched and the width
			// is left unchanged.
			if (responsiveContentWidth == -1) {
				mResponsiveLayoutTypeHyperlink.setText(Messages.getString("ResponsiveLayoutType.RESPONSIVE"));
				return;
			}

			double minMinMediaWidth = Double.MAX_VALUE;
			boolean defaultFound = false;

			List<ResponsiveLayouts> responsiveLayoutsList = ElementFinder.getResponsiveLayouts(getController()
					.getDocument());

			for (ResponsiveLayouts responsiveLayouts : responsiveLayoutsList) {

				for (ResponsiveLayout responsiveLayout : responsiveLayouts.getLayouts()) {
					// A layout without a media query or without a min-width counts as the default
					// layout. It takes no part in the smallest-width search.
					if (responsiveLayout.getMediaQuery() == null || responsiveLayout.getMediaQuery().getMinMediaWidth() == null) {
						defaultFound = true;
						continue;
					}
					PixelValue minMediaWidth = responsiveLayout.getMediaQuery().getMinMediaWidth();
					double value = minMediaWidth.getValue();
					// A layout whose min-width equals the current content width wins at once, and
					// its width becomes the label.
					if (value == responsiveContentWidth) {
						mResponsiveLayoutTypeHyperlink.setText(createResponsiveLabel(minMediaWidth));
						return;
					}
					if (minMinMediaWidth > value) {
						minMinMediaWidth = value;
					}
				}
			}

			if (defaultFound) {
				mResponsiveLayoutTypeHyperlink.setText(createResponsiveLabel(null));
				
				// Setting the width one pixel below the smallest min-width puts the default layout
				// in effect, e.g. breakpoints 600 and 1024 give 599. With no min-width at all, the
				// value stays Double.MAX_VALUE, since subtracting 1 does not change it. The
				// document is reformatted only when the width actually changes.
				if (responsiveContentWidth != (minMinMediaWidth - 1)) {
					getController().getResponsiveContentSizeProvider().setContentWidth(minMinMediaWidth - 1);
					getController().reformatDocument(true);
				}
				
				return;
			}
			// With no exact match and no default layout, the view falls back to responsive mode
			// (-1) and is always reformatted.
			mResponsiveLayoutTypeHyperlink.setText(Messages.getString("ResponsiveLayoutType.RESPONSIVE"));
			getController().getResponsiveContentSizeProvider().setContentWidth(-1);
			getController().reformatDocument(true);
		} finally {
			// Runs on every return path so the parent composite is laid out again for the new
			// hyperlink text length.
			mResponsiveLayoutTypeHyperlink.getParent().getParent().layout(true,true);
		}
	}

	public void switchPageType(PageType type) {
		PageView currentPageView = getController().getCurrentPageView();
		if (currentPageView != null) {
			Integer pageNumber = ViewPropertiesHandler.getDocumentPageNumber(currentPageView);
			PageType originalPageType = (PageType) currentPageView.getProperty(FormatterStyleProperties.PAGE_TYPE);
			boolean overriden;
			// Choosing the page's own type removes the entry instead of storing it, so the map
			// holds only real overrides. The overridden flag then drives the italic font.
			if (type.equals(originalPageType)) {
				mPageTypes.remove(pageNumber);
				overriden = false;
			} else {
				mPageTypes.put(pageNumber, type);
				overriden = true;
			}
			pageTypeChanged(type, overriden);
		}
	}

	public PageType getPageType() {
		PageView currentPageView = getController().getCurrentPageView();
		if (currentPageView != null) {
			Integer pageNumber = ViewPropertiesHandler.getDocumentPageNumber(currentPageView);
			PageType originalPageType = (PageType) currentPageView.getProperty(FormatterStyleProperties.PAGE_TYPE);
			PageType pageType = mPageTypes.get(pageNumber);
			// Precedence: user override, then the page view's PAGE_TYPE property, then
			// PageType.DEFAULT. The default also applies when there is no current page view.
			if (pageType != null) {
				return pageType;
			}
			if (originalPageType != null) {
				return originalPageType;
			}
		}
		return PageType.DEFAULT;
	}

	public void showEditorInsertMenu() {
		Control control = mContentDesignerEditor.getControl();
		MenuManager popupMenu = new MenuManager();
		Element element = getCaretPosition().resolve((Element) getController().getCurrentInstance());
		createEditorInsertMenu(popupMenu, element);

		Menu menu = popupMenu.createContextMenu(control);
		de.dorrevia.mtext.tonic.view.proptypes.Point caretScreenPosition = mContentDesignerEditor.getContentRenderer()
				.getCaretScreenPosition();
		// The caret position is relative to the editor control and is converted to display
		// coordinates for the menu.
		menu.setLocation(control.toDisplay(caretScreenPosition.getX(), caretScreenPosition.getY()));
		menu.setVisible(true);
	}

	public void showEditorLogicMenu() {
		Control control = mContentDesignerEditor.getControl();
		MenuManager popupMenu = createLogicMenu(false);

		Menu menu = popupMenu.createContextMenu(control);
		de.dorrevia.mtext.tonic.view.proptypes.Point caretScreenPosition = mContentDesignerEditor.getContentRenderer()
				.getCaretScreenPosition();
		menu.setLocation(control.toDisplay(caretScreenPosition.getX(), caretScreenPosition.getY()));
		menu.setVisible(true);
	}

	public void showTreeInsertMenu() {
		Point position = getTreeMenuLocation();
		
		Control control = mStructureTree.getControl();
		AbstractObject selected = getMenuTreeSelection();  
		MenuManager popupMenu = createInsertMenu(selected,
				"de.dorrevia.mtext.tonic.workbench.contentdesigner.treeInsertMenu");
		
		Menu menu = popupMenu.createContextMenu(control);
		menu.setLocation(position);
		menu.setVisible(true);
	}

	public void showTreeLogicMenu() {
		Control control = mStructureTree.getControl();
		Point position = getTreeMenuLocation();
		MenuManager popupMenu = createLogicMenu(true);

		Menu menu = popupMenu.createContextMenu(control);
		menu.setLocation(position);
		menu.setVisible(true);
	}

	// Uses the cursor when it is over the selected row, otherwise a point inside that row.
	private Point getTreeMenuLocation() {
		Tree tree = (Tree) mStructureTree.getControl();
		TreeItem[] selectionItems = tree.getSelection();
		Point displayCursorLocation = tree.getDisplay().getCursorLocation();
		Point position;
		if (selectionItems != null && selectionItems.length > 0) {
			TreeItem treeItem = selectionItems[0];
			Rectangle itemBounds = treeItem.getBounds();
			Rectangle treeBounds = tree.getBounds();
			Point itemLocation = tree.toDisplay(itemBounds.x, itemBounds.y);
			Point treeLocation = tree.toDisplay(treeBounds.x, treeBounds.y);
			// The hit band spans the full tree width at the row's height, so the cursor counts as
			// on the row even left or right of the item's text.
			Rectangle displayItemBounds = new Rectangle(treeLocation.x, itemLocation.y, treeBounds.width,
					itemBounds.height);
			if (SWTUtils.isPointInside(displayCursorLocation, displayItemBounds)) {
				position = displayCursorLocation;
			} else {
				// Otherwise the menu opens 10 pixels into the row, at half its height.
				position = new Point(itemLocation.x + 10, itemLocation.y + itemBounds.height / 2);
			}
		} else {
			// With no selection the cursor position is used as is.
			position = displayCursorLocation;
		}
		return position;
	}

	public void updateDataBinding() {
		getContentDesigner().updateDataBinding();
	}

	public TreeViewer getStructureTree() {
		return mStructureTree;
	}

	public void updateEditorContexts() {
		// Popping first keeps repeated calls from stacking a second set of contexts on top of the
		// previous ones.
		disposeEditorContexts(false);
		ContextRegistry.getInstance().push(ModelEditingTemplateContext.class,
				getController().getModelEditingTemplatesManager().getModelEditingTemplateContext());

		DocumentNameContext documentNameContext = (DocumentNameContext) ContextRegistry.getInstance()
				.get(DocumentNameContext.class);
		// The document name context is pushed only when none exists and is then reused.
		// disposeEditorContexts never removes it.
		if (documentNameContext == null) {
			documentNameContext = new DocumentNameContextDOMImpl();
			ContextRegistry.getInstance().push(DocumentNameContext.class, (Context) documentNameContext);
		}
		documentNameContext.setActiveDocumentName(getContentDesigner().getCurrentDocumentName());

		mResourceLoaderContext = getResourceLoaderContext();
		ContextRegistry.getInstance().push(ResourceLoaderContext.class, mResourceLoaderContext);

		TestCases testCases = getTestCaseManager().getTestCases();
		// An attachment handler is pushed only when an active test case exists.
		if (testCases != null && testCases.getActiveTestCase() != null) {
			mDocumentAttachmentHandler = new DocumentAttachmentHandlerJVM(testCases.getActiveTestCase()
					.getEmbeddedObjects());
			ContextRegistry.getInstance().push(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
		}

		mBaseContext = new WorkspaceBaseContext(getContentDesigner().getCurrentTemplateFile());
		ContextRegistry.getInstance().push(BaseContext.class, mBaseContext);

		mValidationManagerContext = new ValidationManagerContext((ContentDesignerValidationManager) getController()
				.getValidationManager());
		ContextRegistry.getInstance().push(ValidationManagerContext.class, mValidationManagerContext);

		ExpressionExecutorFactory factory = (ExpressionExecutorFactory) ServiceRegistry.getInstance()
				.getService(ExpressionExecutorFactory.class);
		// Assumes the registered factory is the Rhino implementation; any other type throws
		// ClassCastException here. The listener is kept so disposeEditorContexts can unregister
		// it.
		mResourceChangeListener = ((ExpressionExecutorFactoryRhino) factory).getResourceChangeListener();
		ResourceChangeListenerUtil.addResourceChangeListener(CommonPlugin.getWorkbenchResourceProvider(),
				mResourceChangeListener);
	}

	void disposeEditorContexts(boolean checkEditorContexts) {
		ContextRegistry contextRegistry = ContextRegistry.getInstance();
		// With true, entries are removed by instance, so contexts pushed by others for the same
		// class stay. With false, the top of each stack is popped whoever pushed it.
		if (checkEditorContexts) {
			// remove only the instances pushed by this page
			contextRegistry.remove(ResourceLoaderContext.class, mResourceLoaderContext);
			contextRegistry.remove(BaseContext.class, mBaseContext);
			contextRegistry.remove(ValidationManagerContext.class, mValidationManagerContext);
			contextRegistry.remove(ModelEditingTemplateContext.class,
					getController().getModelEditingTemplatesManager().getModelEditingTemplateContext());
			contextRegistry.remove(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
		} else {
			contextRegistry.pop(ResourceLoaderContext.class);
			contextRegistry.pop(BaseContext.class);
			contextRegistry.pop(ValidationManagerContext.class);
			contextRegistry.pop(ModelEditingTemplateContext.class);
			contextRegistry.pop(DocumentAttachmentHandler.class);
		}
		if (mResourceChangeListener != null) {
			ResourceChangeListenerUtil.removeResourceChangeListener(CommonPlugin.getWorkbenchResourceProvider(),
					mResourceChangeListener);
			// Cleared so a second dispose does not unregister the same listener again.
			mResourceChangeListener = null;
		}
	}

	public void updateProperties() {
		getController().updateProperties();
	}

	private void refreshAndRevalidate(Root root) {
		// A missing validation state is treated as "OK"; only "ERROR" counts as errors.
		boolean hasErrors = "ERROR".equals(root.getMetadata(Metadata.VALIDATION_STATE, "OK"));
		ContentDesignerController controller = getController();
		refresh(null);
		// The second refresh happens only when the controller asks for revalidation given the
		// error state read before the first refresh.
		if (controller.shouldRevalidate(hasErrors)) {
			refresh(null);
		}
	}

	public boolean isInternalEditorSelection() {
		return mEditorStateFlags.isInternalEditorSelection();
	}

	StructureTreeUtils.StructureTreeState getStructureState() {
		return new StructureTreeUtils.StructureTreeState(mStructureTree);
	}

	void applyStructuredTreeState(StructureTreeUtils.StructureTreeState structureTreeState) {
		structureTreeState.apply(mStructureTree);
	}

	public AbstractObject getSelectedObject() {
		AbstractObject object = (AbstractObject) SWTUtils.getSelectionNode(mStructureTree);
		return object;
	}

	public PagePanel getLastActivePagePanel() {
		return mActivePagePanel;
	}

	public void inlineFieldFocused() {
		mActivePagePanel = PagePanel.INLINE_FIELD;
	}

	@Override
	public void lockStateChanged(ContentDesignerModelLockingManager.ModelsLockedState lockedState) {
		// A change in lock state changes what may be edited, so the tree is rebuilt and the edit
		// actions are re-enabled or disabled.
		reloadStructureTree(null);
		getController().getActionManager().updateEditActionsState();
	}

	public void reInputProcessStarted() {
		// Sets the flag directly without saving the previous value, so Finished always turns it
		// off.
		mEditorStateFlags.setIgnoreEditorSelection(true);
	}

	public void reInputProcessFinished() {
		mEditorStateFlags.setIgnoreEditorSelection(false);
	}

	public void setUndoAffectedResources(UndoManager.OperationInfo undo, UndoManager undoManager) {
		mUndoAffectedResources = undo.getAffectedResources();
		mUndoManager = undoManager;
	}

	public boolean checkOutputSettingsRefObject(AbstractObject object, OutputSettings outputSettings) {
		if (object instanceof OutputSettingsRefObject
				&& outputSettings.equals(((OutputSettingsRefObject) object).getReferencedOutputSettings())) {
			return true;
		}
		return false;
	}

	public OutputSettingsRefObject findOutputSettingsRefObject(OutputSettings outputSettings) {
		// A selected match is returned first, even if an earlier match exists in tree order.
		AbstractObject selectedObject = getSelectedObject();
		if (checkOutputSettingsRefObject(selectedObject, outputSettings)) {
			return (OutputSettingsRefObject) selectedObject;
		}
		OutputSettingsRefObject result = findOutputSettingsRefObject(mRootObject, outputSettings);
		return result;
	}

	/**
	 * Depth-first pre-order search that returns the first match, or null when nothing in the
	 * subtree matches.
	 */
	private OutputSettingsRefObject findOutputSettingsRefObject(AbstractObject object, OutputSettings outputSettings) {
		if (checkOutputSettingsRefObject(object, outputSettings)) {
			return (OutputSettingsRefObject) object;
		}
		List<AbstractObject> children = object.getChildren();
		for (AbstractObject child : children) {
			OutputSettingsRefObject outputSettingsRefObject = findOutputSettingsRefObject(child, outputSettings);
			if (outputSettingsRefObject != null) {
				return outputSettingsRefObject;
			}
		}
		return null;
	}

	protected void handleDelayedRefresh() {
		ContentDesignerDelayedRefreshContext delayedRefreshContext = (ContentDesignerDelayedRefreshContext) ContextRegistry
				.getInstance().get(ContentDesignerDelayedRefreshContext.class);
		if (delayedRefreshContext != null) {
			boolean pendingRefresh = delayedRefreshContext.isPendingRefresh();
			// The pending flag is read before the context is popped, because the lookup cannot be
			// repeated once the context is gone.
			ContextRegistry.getInstance().pop(ContentDesignerDelayedRefreshContext.class);
			try {
				ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
				if (pendingRefresh) {
					// keep the tree state and ignore editor selection events while the contents are rebuilt
					StructureTreeUtils.StructureTreeState structureState = getStructureState();
					// setIgnoreEditorSelection returns the previous value, and the finally block
					// restores it. A nested call therefore keeps the caller's state instead of
					// forcing it to false.
					boolean previousIgnoreEditorSelection = mEditorStateFlags.setIgnoreEditorSelection(true);
					try {
						getContentDesigner().updateContents();
					} finally {
						mEditorStateFlags.setIgnoreEditorSelection(previousIgnoreEditorSelection);
					}
					// Tree state is captured before updateContents and applied after it, so
					// expansion and selection survive the rebuild.
					applyStructuredTreeState(structureState);
				}
			} finally {
				// CaretFocusContext is popped even if the update throws, so the registry stack
				// stays balanced.
				ContextRegistry.getInstance().pop(CaretFocusContext.class);
			}
		}
	}

}
