package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationType;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessage;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessageEditParameter;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.favourite.FavouriteData;
import de.dorrevia.mtext.tonic.editor.favourite.FavouritesManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.ModelPreviewType;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Central controller for one editor document that ties together the document model, its view,
 * caret, undo history, formatter and asynchronous resource loading. Its fields stay null until a
 * document is set, and clear() resets them.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {

	private Logger mLogger;

	protected Document mDocument;
	
	private DocumentView mDocumentView;
	
	private final FormatterFactory mFormatterFactory;

	private final List<CaretListener> mCaretListeners = new ArrayList<>();
	
	private TreePosition mCaretPositionBeforePreview = null;
	
	private SpellCheckManager mSpellCheckManager;

	protected final UndoManager mUndoManager;

	private final Caret mCaret = new Caret();

	private ContentView mCurrentView;

	private Part mCurrentPart;

	private Part mCurrentExtensionParentPart;

	private Formatter mFormatter;

	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	protected final ActionStateManager mActionManager;

	private ElementOperator mElementOperator;
	
	private final DocumentSelectionManager mDocumentSelection;

	protected AbstractValidationManager mValidationManager;

	protected Operation mPartResolveOperation;

	private Language mDocumentLanguage;
	
	private Language mDefaultDocumentLanguage;

	private AsyncResourceLoadingExecutor mAsynchExecutor;
	
	protected boolean mShowingModelPreview;
	
	protected ISettingsConsumer mSettingConsumer;
	
	private FavouritesManager mFavouritesManager;

	protected TextInsertionChecker mTextInsertionChecker;
	
	private AbstractModelPreviewManager mModelPreview;

	private ModelPreviewType mModelPreviewType = ModelPreviewType.INLINE;

	protected InsertModelHighlightInfo mInsertModelHighlightInfo;

	public SupportModelHighlight mSupportModelHighlight;
	
	private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;

	protected void createAnnotation(String aText, TreePosition aTreePosition, TextSelection aTextSelection) throws OperationFailedException {
		Operation operation = getElementOperator().createAnnotation(aTreePosition, aTextSelection, aText, AnnotationType.DOCUMENT);
		// The element operator may return an operation it has already executed. That one is only
		// registered as executed, so it is not run a second time.
		if (operation.isExecuted()) {
			addExecutedOperation(operation, null);
		} else {
			executeOperation(operation);
		}
		
		// Only reached when no exception was thrown, so a failed creation leaves the action
		// parameter untouched.
		mActionManager.setActionParameter(ActionCode.CREATE_ANNOTATION, true);
	}
	
	protected void showAnnotations(Object aData) {
		fireEditorAction(ActionCode.CREATE_ANNOTATION, aData);
	}
	
	private void handleCreateAnnotationReply(Object aData) throws OperationFailedException {
		// An edit parameter carries the reply text and is applied directly. Any other data is
		// passed on as an editor action.
		if (aData instanceof AnnotationMessageEditParameter) {
			createAnnotationReply((AnnotationMessageEditParameter) aData);
		} else {
			fireEditorAction(ActionCode.CREATE_ANNOTATION_REPLY, aData);
		}
	}
	
	/**
	 * Create another reply message at an existing annotation
	 * 
	 * @param aParameter
	 *        the parameter with the message to reply to and the text of the reply.
	 */
	protected void createAnnotationReply(AnnotationMessageEditParameter aParameter) throws OperationFailedException {

		TreePosition position = new TreePosition(aParameter.getMessage().getElement());
		Operation operation = getElementOperator().createAnnotationReply(position
												 , aParameter.getMessage().getAnnotation()
												 , aParameter.getMessage().getMessage()
												 , aParameter.getText());
		
		executeOperation(operation);
		
		mActionManager.setActionParameter(ActionCode.CREATE_ANNOTATION_REPLY, true);
	}

	protected void deleteAnnotationMessage(AnnotationMessage aAnnotationMessage) throws OperationFailedException {
		
		Operation operation = getElementOperator().deleteAnnotationMessage(new TreePosition(aAnnotationMessage.getElement())
																   , aAnnotationMessage.getAnnotation()
																   , aAnnotationMessage.getMessage());
		
		executeOperation(operation);
		
		mActionManager.setActionParameter(ActionCode.DELETE_ANNOTATION, true);
	}
	
	private void handleEditAnnotationMessage(Object aData) {
		if (aData instanceof AnnotationMessageEditParameter) {
			editAnnotationMessage((AnnotationMessageEditParameter) aData);
		} else {
			fireEditorAction(ActionCode.EDIT_ANNOTATION_MESSAGE, aData);
		}
	}

	protected void editAnnotationMessage(AnnotationMessageEditParameter aParamter) {

		TreePosition position = new TreePosition(aParamter.getMessage().getElement());
		Operation operation = getElementOperator().editAnnotationMessage(position
																 , aParamter.getMessage().getAnnotation()
																 , aParamter.getMessage().getMessage()
																 , aParamter.getText());
		
		executeOperation(operation);
		
		mActionManager.setActionParameter(ActionCode.EDIT_ANNOTATION_MESSAGE, true);
	}

	protected void completeAnnotationMessage(AnnotationMessage aAnnotationMessage) throws OperationFailedException {
		Operation operation = getElementOperator().completeAnnotationMessage(new TreePosition(aAnnotationMessage.getElement())
																 , aAnnotationMessage.getAnnotation()
																 , aAnnotationMessage.getMessage());
		
		executeOperation(operation);
	}
	
	protected void reopenAnnotationMessage(AnnotationMessage aAnnotationMessage) {
		Operation operation = getElementOperator().reopenAnnotationMessage(new TreePosition(aAnnotationMessage.getElement())
																   , aAnnotationMessage.getAnnotation()
																   , aAnnotationMessage.getMessage());
		
		executeOperation(operation);
	}
	

	/**
	 * Drops the formatter output first, while the document and view references are still set. The
	 * caret is then moved to EMPTY and hidden, so no stale position survives into the next
	 * document.
	 */
	public void clear() {
		clearFormatterOutput();

		mDocument = null;
		mDocumentView = null;
		clearUndoManager();
		clearLastSave();
		clearCurrentPart();
		mDocumentLanguage = null;
		mDefaultDocumentLanguage = null;
		mElementOperator = null;

		mDocumentSelection.clear();

		if (mSpellCheckManager != null) {
			mSpellCheckManager.clear();
		}

		mCaret.setPosition(TreePosition.EMPTY);
		mCaret.setViewPosition(null);
		mCaret.setHidden(true);
		
		mShowingModelPreview = false;
	}

	protected void clearCurrentPart() {
		mCurrentPart = null;
		clearCurrentExtensionParentPart();
	}
	
	
	protected void clearCurrentExtensionParentPart() {
		mCurrentExtensionParentPart = null;
	}
	
	/**
	 * Reset model preview mode by hiding any open model preview and removing the current part
	 */
	public void resetModelPreviewMode() {
		clearCurrentPart();
		hideModelPreview();
	}
	
	/**
	 * Hide model preview
	 */
	protected void hideModelPreview() {
		mShowingModelPreview = false;
		
		if (isModelPreviewPopup()) {
			// hide() reports whether the previewed model was inserted into the document. The
			// document is reformatted either way, but formatting errors are only checked after an
			// insertion.
			boolean modelInserted = mModelPreview.hide();
		
			
			reformatDocument(false);
			
			if (modelInserted) {
				checkModelPreviewInsertionSuccessful();
			}
		}
	}
	
	
	private void checkModelPreviewInsertionSuccessful() {
		if (mValidationManager != null) {
			if (!Utils.isEmpty(mValidationManager.getFormattingErrors())) {
				
				// The last operation must be marked temporary before the formatting errors are
				// handled, so the handling can act on that insertion.
				if (!mUndoManager.hasTemporary()) {
					mUndoManager.setLastTemporary();
				}
				ContextExceptionCollector collector = new ContextExceptionCollector(mValidationManager.getFormattingErrors());
				UndoManager.OperationInfo info = handleUnsuccessfulFormatting(collector, true);
				// No operation info back from the handling means the insertion is kept, so the
				// temporary state is turned permanent.
				if (info == null) {
					mUndoManager.makePermanent();
				}
			}
		}
	}
	
	
	public boolean isShowingModelPreview() {
		return mShowingModelPreview;
	}

	public void fireInsertModel() {

		for (CaretListener l : mCaretListeners) {
			l.insertModel();
		}
	}

	/**
	 * Returns the attachment service of the formatter factory.
	 *
	 * @return service to be supplied to the corresponding data attachments.
	 */
	public ResourceLoadingService.AttachmentService getAttachmentService() {
		return mFormatterFactory.getAttachmentService();
	}

	
	public ResponsiveReformatHandler createResponsiveReformatHandler() {
		return new ResponsiveReformatHandler() {

			
			@Override
			public boolean needReformat(int avaiableContentWidth) {
				// Only in responsive page mode and when the page width differs from the available width
				if (getFormatterConfiguration().isResponsivePageMode()) {
					// Only the first page view is compared. Without any page view no reformat is
					// requested.
					PageView pageView = ViewFinder.findFirstView(getDocumentView(), PageView.class);
					if (pageView != null && pageView.getSize().getX() != avaiableContentWidth) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void handleReformat() {
				// When the executor is idle it is initialised and run here. When it is busy,
				// reformatDocumentAsynch is called without init or execute, so the run already in
				// progress is not reset.
				boolean busy = mAsynchExecutor.isBusy();

				if (!busy) {
					mAsynchExecutor.init();
					reformatDocumentAsynch(true);
					try {
						mAsynchExecutor.execute();
					} catch (Exception e) {
						mLogger.warn(e.getMessage(), e);
						showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
					}
				} else {
					reformatDocumentAsynch(true);
				}
			}
			
		};
	}

	public void checkNeedReinstantiateAfterSave() {
		RootPartInstance rootPartInstance = mDocument.getRoot().getRootPartInstance();
		SystemScriptableDocumentNameContext docNameContext = ContextRegistry.getInstance().get(SystemScriptableDocumentNameContext.class);
		// Reinstantiation only happens when the context is registered and both names are non-null
		// and differ. A null on either side leaves the document as is.
		if (docNameContext != null) { //Check if it is active in the application
			String currentDocName = docNameContext.getDocumentName();
			if (currentDocName != null && rootPartInstance.getDocumentName()!=null) {
				if  (!currentDocName.equals(rootPartInstance.getDocumentName())){
					reinstantiateAndReformat();
				}
			}
		}
	}

	public void reinstantiateAndReformat() {
		// The operation carries no data change. Its instantiate flag alone makes
		// executeDataChangeOperation reinstantiate and reformat the document.
		AbstractDataChangeOperation docSaveOperation = new DummyDataChangeOperation(false, null);
		docSaveOperation.setInstantiate(true);
		executeDataChangeOperation(docSaveOperation, null);
	}

	public void hideCaret() {
		mCaret.setHidden(true);
	}

	public void clearFormatterResponsiveContext() {
		mFormatter.clearResponsiveContext();
	}
	
	public boolean isStillMatchingResponsiveContext() {
		return mFormatter.isStillMatchingResponsiveContext();
	}

	public TextInsertionChecker getTextInsertionChecker() {
		return mTextInsertionChecker;
	}

	public void setSettingConsumer(ISettingsConsumer aSettingConsumer) {
		this.mSettingConsumer = aSettingConsumer;
	}
	
	public void setFavouritesManager(FavouritesManager aManager) {
		this.mFavouritesManager = aManager;
	}
	
	public FavouritesManager getFavouritesManager() {
		return mFavouritesManager;
	}

	private void handleFavouriteInsertionAsync(Object data) {
		
			// init() only on an idle executor, so while busy the promises are appended to the
			// running chain instead of restarting it.
			boolean busy = mAsynchExecutor.isBusy();
			
			if (!busy) {
				mAsynchExecutor.init();
			}

			mAsynchExecutor
				.addPromise(()->{
					if (isResolvingEnabled()) {
						mPartResolveOperation = resolveParts(ActionCode.INSERT_FAVOURITE, data);
					}
					handleFavouriteInsertion(data);
				}).doFinally(()->{
					checkPartResolveOperation();
				});
	}

	private void handleFavouriteInsertion(Object data) {
		if (data != null) {
			if (data instanceof Throwable) {
				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) data));
			} else if (data instanceof InsertFavouriteParameter) {
				InsertFavouriteParameter param = (InsertFavouriteParameter) data;
				if (param.isPermanent()) {

					// Make a pending temporary insertion permanent before inserting the favourite
					UndoManager.OperationInfo info = mUndoManager.makePermanent();

					mCaret.setShow(true);
					mCaret.setAutoScroll(false);

					Part favouritePart = mFavouritesManager.getElementsFromFavourite(param.getFavouriteData());

					mAsynchExecutor
							.addPromise(()->{
								// With a pending temporary insertion, makePermanent returns its
								// info and that insertion becomes the favourite. The part is not
								// inserted again.
								if (info == null) {
									handleInsertion(favouritePart);
								}
							})
							.then(()->{
								mShowingModelPreview = false;

								TreePosition position;
								if (info == null) {
									// A part that is still detached after insertion means the
									// insertion failed. The failure is reported and the return
									// skips scrolling and the success action.
									if (!favouritePart.isAttached()) {
										updateUIContribution(mDocument);
										OperationFailedException e = new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed());
										actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, e);
										return;
									}
									position = new TreePosition(favouritePart);
								} else {
									Operation operation = info.getOperation();
									// For a complex operation the position after it is used, for
									// any other operation its own position.
									position = (operation instanceof ComplexOperation) ? ((ComplexOperation)operation).getAfterPosition() : operation.getPosition();
									setCaretPosition(position, false);
								}

								Element element = position.resolve(mDocument);
								Span span = ElementFinder.findFirstSpan(favouritePart);
								List<ParentedView> views = getSpanViews(span);
								if (!views.isEmpty()) {
									// A span can be shown by several views. Scrolling targets the
									// last one so the end of the inserted content is visible.
									fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter((ContentView)views.get(views.size()-1), false));
								}

								fireEditorAction(ActionCode.INSERT_FAVOURITE, element);
							}).onException((e, state)-> {
						handleFavouriteInsertionFailure(e, data);
						return true;
					});
				} else {
					// Insert the favourite as a temporary preview
					mAsynchExecutor.addPromise(()->{
						Part favouritePart = mFavouritesManager.getElementsFromFavourite(param.getFavouriteData());
						handleFavouritePreviewInsertion(favouritePart);
					}).doFinally(()-> {
						// Runs after success and failure alike, so the BaseContext entry is popped
						// on every preview attempt.
						ContextRegistry.getInstance().pop(BaseContext.class);
					}).onException((e, state) -> {
						// Only OperationFailedException is reported as a failed action. Other
						// exceptions get false.
						if (e instanceof OperationFailedException) {
							actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, (OperationFailedException)e);
							return true;
						}
						return false;
					});
				}
			}
		}
	}
	
	private void handleFavouritePreviewInsertion(Part favouritePart) throws OperationFailedException {
		if (favouritePart == null) {
			return;
		}

		TreePosition position = null;
		// Removes a previous preview. When there was one, undoing it yields the position where the
		// caret must return.
		UndoManager.OperationInfo info = mUndoManager.clearTemporary();

		// If we have a last temporary we have to set caret to correct position
		if (info != null) {
			position = info.getOperation().undo(mDocument);
			setCaretPosition(position, false, false);
		} else if (mCurrentView == null) {
			setCaretPosition(mCaret.getPosition(), false, false);
		}

		mCaret.setShow(false);
		
		// Remembered so the caret can return to where it was before the preview. It is reset to
		// null when the preview insertion throws.
		mCaretPositionBeforePreview = mCaret.getPosition();
		// position is reassigned above and so cannot be captured by the lambda. This effectively
		// final copy can.
		TreePosition positionParam = position;

		mAsynchExecutor
				.addPromise(()->{
					handleInsertion(favouritePart, null, true);
				})
				.then(()->{
						if (favouritePart.isAttached()) {
							// Marked temporary so the next preview or a permanent insertion can
							// clear the preview or make it permanent through the undo manager.
							mUndoManager.setLastTemporary();

							mCaret.setShow(false);

							Span span = ElementFinder.findFirstSpan(favouritePart);
							List<ParentedView> views = getSpanViews(span);

							if (!views.isEmpty()) {
								fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter((ContentView) views.get(views.size() - 1), false));
							}
						} else {
							handleFavouritePreviewInsertionFailure(positionParam, info, new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed()));
						}
				})
				.onException((e, state)->{
					mCaretPositionBeforePreview = null;

					// A part that got attached before the exception is still marked temporary, so
					// the next clearTemporary removes it.
					if (favouritePart.isAttached()) {
						mUndoManager.setLastTemporary();
					}

					fireEditorAction(ActionCode.INSERT_FAVOURITE, new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed()));
					return true;
				});
	}

	protected void handleFavouriteInsertionFailure(Exception aException, Object aData) {
		// Other exceptions are wrapped with the generic insertion-failed message, keeping the
		// original as cause.
		if (!(aException instanceof OperationFailedException)) {
			actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, aData, new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed(), aException));
		} else {
			actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, aData, (OperationFailedException) aException);
		}
	}
	
	private void storeFavourite() {
		FavouriteData favouriteData = getFavouritesManager().extractFavouriteFromSelection();
		
		if (favouriteData != null) {
			fireEditorAction(ActionCode.STORE_FAVOURITE, favouriteData);
		}
	}
	
	public void updateFavouriteActions(boolean aUseFavourites, boolean aModifyFavourites) {
		mActionManager.updateFavouriteActions(aUseFavourites, aModifyFavourites);
	}
	
	public void updateStoreFavouriteAction(boolean aCanStore) {
		mActionManager.updateStoreFavouriteAction(aCanStore);
	}
	
	public void dispose() {
		setContentRenderer(null);
		setClipboardManager(null);
		setSpellCheckManager(null);
	}
	
	public void clearImageCache() {
		if (mFormatter != null && mFormatter instanceof TonicFormatter) {
			((TonicFormatter)mFormatter).getImageManager().cleanup();
		}
	}

	/**
	 * Return View position for current caret location 
	 * 
	 * @return view position
	 */
	public ViewTreePosition getCaretViewPosition() {
		return mCaret.getViewPosition();
	}
	
	/**
	 * Return model preview manager in use.
	 *  
	 * @return model preview.
	 */
	public AbstractModelPreviewManager getModelPreview() {
		return mModelPreview;
	}
	
	public void setModelPreview(AbstractModelPreviewManager modelPreviewable) {
		this.mModelPreview = modelPreviewable;
	}
	
	
	/**
	 * @return true if the model preview is shown as a popup
	 */
	private boolean isModelPreviewPopup() {
		// The default type is INLINE, so a popup requires both a manager and an explicit POPUP
		// type.
		if (mModelPreview != null && mModelPreviewType == ModelPreviewType.POPUP) {
			return true;
		}
		return false;
	}

	public void setCaretPosition(ViewTreePosition viewTreePosition) {
		setCaretPosition(viewTreePosition, false);
	}

	public void setCaretPosition(ViewTreePosition viewTreePosition, boolean selection) {
		setCaretPosition(calculateCaretPosition(viewTreePosition), selection);
	}

	public void scrollTo(ViewTreePosition viewTreePosition, boolean showCaret) {
	}

	protected void setPositionBeforeFormat(Element rootElement, AbstractPartInstance instance, int offset) {
	}

	protected ViewTreePosition findNewCursorPosition() {
		return null;
	}

	public void setCaretPositionOfDocumentEnd() {
		// Moving to EMPTY first gives the caret a view position, from which getContentEnd finds
		// the end of the content. An active selection is extended to that end.
		setCaretPosition(TreePosition.EMPTY, false);
		ViewTreePosition viewPosition = mCaret.getViewPosition();
		ViewTreePosition contentEnd = getContentEnd(viewPosition, false);
		setCaretPosition(calculateCaretPosition(contentEnd), mTextSelectionHandler.isSelected());
	}

	protected void runBeforeDataProvisioning() {
	}

	public InsertModelHighlightInfo getInsertModelHighlightInfo() {
		return mInsertModelHighlightInfo;
	}

	public void setSupportModelHighlight(SupportModelHighlight supportModelHighlight) {
		this.mSupportModelHighlight = supportModelHighlight;
	}

	private void insertCharacter(Object aData) throws OperationFailedException {
		Operation finalOperation = new ComplexOperation(false);

		// An empty complex operation is executed quietly first, so the selected styles and the
		// character can be added to one operation.
		executeOperationQuietly(finalOperation);

		try {
			finalOperation = applySelectedStyles(finalOperation);
		} catch (Exception e) {
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
		}

		handleInsertion(aData, (ComplexOperation) finalOperation, false);
	}

	public boolean isEndUsersController() {
		return false;
	}

	public InsertionContextProvider getInsertionContextProvider() {
		// The provider reads the current instance and the caret position on each call, not when it
		// is created.
		return new InsertionContextProvider() {

			@Override
			public AbstractPartInstance getInstance() {
				return getCurrentInstance();
			}

			@Override
			public TreePosition getCaretPosition() {
				return getCaret().getPosition();
			}

		};
		
	}

	public void setUIModificationsValidationStateAccessHandler(AbstractDocumentEditorUI.ValidationStateAccessHandler handler) {
		this.mUIModificationsValidationStateAccessHandler = handler;
	}
}
