package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandler;
import de.dorrevia.mtext.tonic.data.script.DocumentAttachmentHandlerJVM;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.InstantiateListener;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AffectingTemporaryRegionsOperation;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.DeleteTargetOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertTargetOperation;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.common.operation.OperationUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.ConstantsEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase.TestCaseManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyOperation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerInformationPresenter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
		ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {

	private SashFormKW mContentDesignerSashForm;
	private SashForm mUIContributionContentSashForm;

	private ContentDesignerEditor mContentDesignerEditor;

	private AbstractElementObject mRootObject;
	private DataViewProvider mDataViewProvider;

	private UIContributionEditor mUIContributionEditorInput;
	private UIContributionEditor mUIContributionEditorGuide;

	private IPreferenceStore mPreferenceStore;

	protected boolean mDesignModeEnabled;

	private ContentDesignerInformationPresenter mInformationControlManager;

	private ImageHyperlink mPageTypeHyperlink;
	/**
	 * Keyed by page number; read by getForcedPageType.
	 */
	private Map<Integer, PageType> mPageTypes = new HashMap<Integer, PageType>();
	private StyleViewManager mStyleViewManager;

	private ContentDesignerEditorStateFlags mEditorStateFlags = null;
	private DocumentAttachmentHandler mDocumentAttachmentHandler;

	protected boolean isSwitchContainerOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "SwitchContainerOperation.Name");
	}

	/**
	 * Union of extract-model, element, parameter and insert operations.
	 */
	protected boolean isReselectElementAfterFinishOperation(Operation operation) {
		return isExtractModelOperation(operation) || isElementOperation(operation)
				|| isParamOperation(operation) || isInsertOperation(operation);
	}

	/**
	 * Unwraps to the base operation, so wrapped operations are matched too.
	 * isChangePropertyOperation below does not unwrap.
	 */
	protected boolean isSetTargetPropertyOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof Target.SetTargetPropertyOperation;
	}

	protected boolean isChangePropertyOperation(Operation operation) {
		return operation instanceof PropertyOperation;
	}

	protected boolean isChangeSelectorChildDefaultProperty(Operation operation) {
		return OperationUtils.isOperationType(operation, "PartSelectorChild.SelectorDefault");
	}

	protected boolean isChangeSelectorConstraintProperty(Operation operation) {
		return OperationUtils.isOperationType(operation, "PartSelector.Constraint");
	}

	public InstantiateListener createInstantiateListener() {
		return new InstantiateListener() {

			// Lookup order: the active test case's force map for the current mode, then the root
			// object's forced value, then the part object's own visibility. A null result means no
			// override is known, including when no root object is set.
			public Boolean getForceVisible(AbstractPart part) {
				TestCase testCase = getTestCaseManager().getActiveTestCase();
				if (testCase != null) {
					// The test case is initialized for this part before its map is read.
					getTestCaseManager().initForceVisibility(part);
					Boolean mapResult = testCase.getForceVisibilityMap(isDesigModeEnabled())
							.get(part);
					if (mapResult != null) {
						return mapResult;
					}
				}

				if (mRootObject == null) {
					return null;
				}

				// Without an explicit setting from the test case, the force setting
				// provided by the model is used.
				RootObject root = mRootObject.getRoot();
				if (root != null) {
					return root.getForcedVisible(part);
				}
				AbstractObject partObject = mRootObject.findByElement(part);
				if (partObject instanceof AbstractPartObject) {
					return ((AbstractPartObject) partObject).isVisible();
				}
				return null;
			}

			public boolean isDesigModeEnabled() {
				return mDesignModeEnabled;
			}
		};
	}

	public DataViewProvider getDataViewProvider() {
		return mDataViewProvider;
	}

	public StyleViewManager getStyleViewManager() {
		return mStyleViewManager;
	}

	/**
	 * Runs the operation with two contexts pushed: an exception handler and a design-mode context
	 * built from createInstantiateListener(). They are popped in reverse order in nested finally
	 * blocks, so each pop runs even if executeOperation or the inner pop throws.
	 */
	public void executeOperation(final Operation operation) {
		ContextRegistry.getInstance().push(ContextExceptionHandler.class,
				new ContextExceptionHandler() {

					// Data, serialization and resource loading errors are swallowed so the
					// operation continues. Any other exception is rethrown wrapped in an unchecked
					// RuntimeException.
					@Override
					public void handleUncategorizedException(Exception e) {
						// Data, serialization and resource loading errors are ignored here.
						if (!(e instanceof DataException) && !(e instanceof SerializationException)
								&& !(e instanceof ResourceLoaderException)) {
							throw new RuntimeException(e);
						}
					}
				});
		try {
			ContextRegistry.getInstance().push(DesignModeContext.class, createInstantiateListener());
			try {
				ContentDesignerController controller = getController();
				controller.executeOperation(operation);
			} finally {
				ContextRegistry.getInstance().pop(DesignModeContext.class);
			}
		} finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
	}

	public TestCaseManager getTestCaseManager() {
		return getContentDesigner().getTestCaseManager();
	}

	public void changeTestCase(final TestCase testCase, final boolean returnInstance,
			final boolean setDirty) {
		// The caret position is saved before the test case is switched and restored afterwards.
		// The data view's current instance is cleared before the manager switches test cases.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

			public void run() {
				if (mRootObject != null) {
					boolean caretPositionStored = getController().storeCaretPositionInfo();

					TestCaseManager manager = getTestCaseManager();
					AbstractElement element = mRootObject.getElement();
					Root root = element.getRoot();
					mDataViewProvider.changeCurrentInstance(null);
					manager.changeTestCase(root, testCase, returnInstance);

					afterChangeTestCase(testCase, setDirty, manager, root);

					if (caretPositionStored) {
						// The caret is restored with CaretFocusContext pushed, and the pop sits in
						// finally so the context never leaks.
						ContextRegistry.getInstance().push(CaretFocusContext.class,
								CaretFocusContext.INSTANCE);
						try {
							getController().applyCaretPositionInfo();
						}
						finally {
							ContextRegistry.getInstance().pop(CaretFocusContext.class);
						}
						// The data view's current instance is only resynced when no data operation
						// is in progress. mEditorStateFlags is only dereferenced on this path.
						if (!mEditorStateFlags.isDataOperationInProgress()) {
							changeDataViewCurrentInstance(false);
						}
					}
					else {
						// Without a stored caret position, the selection is reset instead.
						editorSelectionChanged(null);
					}
				}
			}

		});
	}

	/**
	 * Steps run in this order: mark dirty, push force visibility into the model objects, swap
	 * embedded objects, rebuild the attachment handler and clear the formatter caches. Only then
	 * does refreshAndRevalidate run. A null test case skips the force-visibility update but still
	 * clears embedded objects through setEmbeddedObjects(null).
	 */
	private void afterChangeTestCase(final TestCase testCase, final boolean setDirty,
			TestCaseManager manager, Root root) {
		if (setDirty) {
			manager.setDirty(true);
		}
		if (testCase != null)  {
			if (mRootObject != null) {
				updateForceVisibility(mRootObject, testCase.getForceVisibilityMap(mDesignModeEnabled));
			}
		}

		getContentDesigner().setEmbeddedObjects(testCase);

		updateDocumentAttachmentHandlerContext();
		cleanResourceCaches();

		refreshAndRevalidate(root);
	}

	/**
	 * Only acts when the resource provider is a ResourceProviderDecorator wrapping an
	 * EmbeddedObjectsResourceProvider. Otherwise the previously registered handler stays in the
	 * context registry.
	 */
	private void updateDocumentAttachmentHandlerContext() {
		IResourceProvider resourceProvider = getContentDesigner().getResourceProvider();
		if (resourceProvider instanceof ResourceProviderDecorator && ((ResourceProviderDecorator)resourceProvider).getDecorated() instanceof EmbeddedObjectsResourceProvider) {
			EmbeddedObjects embeddedObjects = ((EmbeddedObjectsResourceProvider) ((ResourceProviderDecorator)resourceProvider).getDecorated()).getEmbeddedObjects();
			mDocumentAttachmentHandler = new DocumentAttachmentHandlerJVM(embeddedObjects);
			ContextRegistry.getInstance().remove(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
			ContextRegistry.getInstance().push(DocumentAttachmentHandler.class, mDocumentAttachmentHandler);
		}
	}

	/**
	 * The data view tree state is restored in finally, so it comes back even if the refresh
	 * throws. It is only restored when storing it succeeded.
	 */
	public void contentUpdated() {
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

			public void run() {
				if (mRootObject != null) {
					boolean storeTreeState = getDataViewProvider().storeTreeState();
					try {
						TestCaseManager manager = getTestCaseManager();
						TestCase testCase = manager.getActiveTestCase();
						AbstractElement element = mRootObject.getElement();
						manager.contentUpdated(element.getRoot());

						getContentDesigner().setEmbeddedObjects(testCase);
						updateDocumentAttachmentHandlerContext();
						cleanResourceCaches();

						refresh(null);
					}
					finally {
						if (storeTreeState) {
							getDataViewProvider().restoreTreeState();
						}
					}
				}
			}

		});
	}

	/**
	 * Depth-first walk: descendants are updated before the part itself. Recursion continues only
	 * through AbstractElementObject children.
	 */
	private void updateForceVisibility(AbstractElementObject rootObject,
			Map<AbstractPart, Boolean> map) {
		for (AbstractObject object : rootObject.getChildren()) {
			if (object instanceof AbstractElementObject) {
				updateForceVisibility((AbstractElementObject) object, map);
				if (object instanceof AbstractPartObject) {
					AbstractPartObject target = (AbstractPartObject) object;
					changeForceVisibility(target, map);
				}
			}
		}
	}

	/**
	 * A map entry sets the override. Without an entry, an existing override is cleared, and
	 * setForceVisible is skipped when none is set.
	 */
	private void changeForceVisibility(AbstractPartObject target, Map<AbstractPart, Boolean> map) {
		Boolean visible = map.get(target.getElement());
		if (visible != null) {
			target.setForceVisible(visible);
		}
		else if (target.isVisible() != null) {
			target.setForceVisible(null);
		}
	}

	/**
	 * Returns "" when the instance has no output settings reference, or when its model object is
	 * not an OutputSettingsRefObject.
	 */
	private String getOutputSettingsResourceName(OutputSettingsInstance currentInstance) {
		OutputSettingsRef osReference = currentInstance.getOutputSettingsRef();
		if (osReference != null) {
			AbstractObject osRefObj = mRootObject.findByElement(osReference);
			if (osRefObj != null && osRefObj instanceof OutputSettingsRefObject) {
				return ((OutputSettingsRefObject)osRefObj).getReferencedFileNameWithExtension();
			}
		}
		return "";
	}

	/**
	 * Output settings instances are resolved first. For other instances the referenced document's
	 * name wins, with the current template file as fallback. Returns "" for a null instance, a
	 * null part, or no root object.
	 */
	public String getCurrentResourceName(DataInstance currentInstance) {
		if (currentInstance instanceof OutputSettingsInstance) {
			return getOutputSettingsResourceName((OutputSettingsInstance) currentInstance);
		}

		if (currentInstance != null && currentInstance.getPart() != null && mRootObject != null) {
			AbstractPart part = currentInstance.getPart();
			AbstractObject obj = mRootObject.findByElement(part);
			IReferenceObject referencedRoot = obj == null ? null : obj.getReferencedRoot();
			if (referencedRoot != null) {
				DocumentName referencedDocumentName = referencedRoot.getReferencedDocumentName();
				if (referencedDocumentName != null) {
					return referencedDocumentName.getName();
				}
			}
			return getCurrentTemplateFile().getName();
		}

		return "";
	}

	/**
	 * For parameters, obj must be non-null. The result is the referenced root element if there is
	 * one, else the part's own element. Otherwise the nearest PartObject, starting at the part
	 * itself, is used, with the instance root's root part as fallback. Returns null when the
	 * instance, its part or the root object is missing.
	 */
	public Part getDataDefParent(DataInstance currentInstance, boolean isParam) {
		if (currentInstance != null && currentInstance.getPart() != null && mRootObject != null) {
			AbstractPart part = currentInstance.getPart();
			AbstractObject obj = mRootObject.findByElement(part);
			if (isParam) {
				IReferenceObject referencedRoot = obj.getReferencedRoot();
				if (referencedRoot != null) {
					return referencedRoot.getReferencedRootElement();
				}
				return (Part)obj.getElement();
			}
			else {
				while (obj != null) {
					if (obj instanceof PartObject) {
						return ((PartObject) obj).getElement();
					}
					obj = obj.getParent();
				}
				return currentInstance.getRoot().getRootPart();
			}
		}
		return null;
	}

	public ResourceLoaderContext getResourceLoaderContext() {
		return getContentDesigner().getResourceLoaderContext();
	}

	public TreePosition getCaretPosition() {
		return getController().getCaretPosition();
	}

	/**
	 * The input editor is searched first, then the guide editor. Returns null if neither holds the
	 * element.
	 */
	public de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart findUIContributionEditPart(BasicModel element) {
		de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart part = null;
		part = mUIContributionEditorInput.findByElement(element);
		if (part == null) {
			part = mUIContributionEditorGuide.findByElement(element);
		}
		return part;
	}

	/**
	 * Index 0 and 1 are the first and second child of each sash form, so both forms must hold at
	 * least two weighted children.
	 */
	public void storeSashesWeights() {
		mPreferenceStore.setValue(
				"STRUCTURE_TREE_SECTION_WEIGHT", mContentDesignerSashForm.getWeights()[0]);
		mPreferenceStore.setValue(
				"UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT", mContentDesignerSashForm.getWeights()[1]);
		mPreferenceStore.setValue(
				"UI_CONTRIBUTION_SECTION_WEIGHT", mUIContributionContentSashForm.getWeights()[0]);
		mPreferenceStore.setValue(
				"CONTENT_SECTION_WEIGHT", mUIContributionContentSashForm.getWeights()[1]);
	}

	/**
	 * A ComplexOperation decides for itself. A style view operation is judged by the style
	 * operation it wraps. Any other operation counts only if it implements
	 * AffectingTemporaryRegionsOperation.
	 */
	public boolean needRecreateTemporaryRegions(Operation operation) {
		if (operation instanceof ComplexOperation) {
			return ((ComplexOperation) operation).needRecteateTemporaryRegions();
		}
		else if (isStyleViewStyleOperation(operation)) {
			StyleViewManager.StyleViewStyleOperation styleViewOperation = (StyleViewManager.StyleViewStyleOperation) operation;
			AbstractStyleOperation abstractStyleOperation = styleViewOperation.getOperation();
			return isAffectingTemporaryRegions(abstractStyleOperation);
		}
		else {
			return isAffectingTemporaryRegions(operation);
		}
	}

	private boolean isAffectingTemporaryRegions(Operation operation) {
		if (operation instanceof AffectingTemporaryRegionsOperation) {
			return ((AffectingTemporaryRegionsOperation) operation).isAffectingTemporaryRegions();
		} else {
			return false;
		}
	}

	/**
	 * True only for insert operations whose element is a section or a container.
	 */
	public static boolean isInsertSectionContainer(Operation operation) {
		if (operation instanceof AbstractElement.InsertOperation) {
			AbstractElement element = ((AbstractElement.InsertOperation) operation).getElement();
			if ((Object) element instanceof SectionElement || element instanceof ContainerElement) {
				return true;
			}
		}
		return false;
	}

	void cleanResourceCaches() {
		FormatterFactory formatterFactory = getController().getFormatterFactory();
		formatterFactory.getAttachmentService().cleanup();
		formatterFactory.getImageService().cleanup();
	}

	/**
	 * The field is set first; listeners from createInstantiateListener read it at call time, not
	 * when created. The new mode is also persisted to the preference store.
	 */
	public void setDesignModeEnabled(boolean designModeEnabled) {
		mDesignModeEnabled = designModeEnabled;

		ContentDesignerPlugin.getDefault().getDesignerSupport().setDesignModeEnabled(this,
				designModeEnabled);

		mPreferenceStore.setValue("DESIGN_MODE_SECTION_VISIBILITY",
				mDesignModeEnabled);

		if (mRootObject != null) {
			AbstractElement element = mRootObject.getElement();
			refreshAndRevalidate(element.getRoot());
		}

		updatePageHyperlinkVisibility();
	}

	public boolean isDesignModeEnabled() {
		return mDesignModeEnabled;
	}

	/**
	 * Returns null when no page type is stored for that page number; the int is boxed to match the
	 * map's Integer keys.
	 */
	public PageType getForcedPageType(int pageNumber) {
		return mPageTypes.get(pageNumber);
	}

	public UIContributionEditor getUIContributionEditorInput() {
		return mUIContributionEditorInput;
	}

	public UIContributionEditor getUIContributionEditorGuide() {
		return mUIContributionEditorGuide;
	}

	public void showDataInsertionDialog() {
		if (mInformationControlManager != null) {
			mInformationControlManager.showInformation();
		}
	}

	/**
	 * Null when no root object is set.
	 */
	public Root getRoot() {
		if (mRootObject == null) {
			return null;
		}
		return mRootObject.getElement().getRoot();
	}

	public AbstractElementObject getRootObject() {
		return mRootObject;
	}

	/**
	 * True only when a root object exists and its element is not a Root.
	 */
	public boolean isModel() {
		if (mRootObject == null || mRootObject.getElement() instanceof Root) {
			return false;
		}
		return true;
	}

	public ContentDesignerEditor getContentDesignerEditor() {
		return mContentDesignerEditor;
	}

	/**
	 * Must be paired with endUpdate(). setRedraw(false) suspends painting of the control until
	 * redraw is turned back on.
	 */
	public void beginUpdate() {
		mContentDesignerEditor.getControl().setRedraw(false);
	}

	public void endUpdate() {
		mContentDesignerEditor.getControl().setRedraw(true);
	}

	public void pageTypeChanged(PageType type, boolean overriden) {
		updatePageTypeHyperlinkText(type, overriden);
		// layout(true, true) on the hyperlink's grandparent recomputes the sizes of all its
		// descendants, since the hyperlink text may have changed length.
		mPageTypeHyperlink.getParent().getParent().layout(true, true);
		refresh(null);
	}

	protected boolean isInsertUIContributionOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "InsertUIContributionOperation.Name");
	}

	protected boolean isElementOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "Element.Insert")
				|| OperationUtils.isOperationType(operation, "Element.Delete")
				|| OperationUtils.isOperationType(operation, "Element.Move")
				|| OperationUtils.isOperationType(operation, "Element.Replace");
	}

	protected boolean isCreateNewConstantOperation(Operation operation) {
		return operation instanceof ConstantsEditor.CreateNewConstantOperation;
	}

	protected boolean isSpanItemOperation(Operation operation) {
		return operation instanceof Span.AbstractSpanItemOperation;
	}

	protected boolean isSetOutputSettingsRefUriPropertyOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof OutputSettingsRef.SetOutputSettingsRefUriPropertyOperation;
	}

	protected boolean isInsertOutputSettingsOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return operation instanceof InsertOutputSettingsOperation;
	}

	protected boolean isInsertTargetOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return operation instanceof InsertTargetOperation;
	}

	protected boolean isDeleteTargetOperation(Operation operation) {
		operation = getBaseOperation(operation);
		return operation instanceof DeleteTargetOperation;
	}

}
