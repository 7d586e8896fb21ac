package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataSource;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.favourite.FavouriteData;
import de.dorrevia.mtext.tonic.editor.favourite.FavouritesManager;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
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

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
		RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {

	private Logger mLogger;

	/**
	 * The model.
	 */
	protected Document mDocument;

	/** Factory for formatters. */
	private final FormatterFactory mFormatterFactory;

	/** Caret listeners registered at this controller. */
	private final List<CaretListener> mCaretListeners = new ArrayList<>();
	
	/** Tree position of the caret before the preview text begins. */
	private TreePosition mCaretPositionBeforePreview = null;
	
	/** Manager which works with operations with undo support. */
	protected final UndoManager mUndoManager;

	/**
	 * The caret.
	 */
	private final Caret mCaret = new Caret();

	/** Current content view. */
	private ContentView mCurrentView;

	private Formatter mFormatter;

	/**
	 * Text selection manager.
	 */
	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	protected final ActionStateManager mActionManager;

	/** Manager for document validation. */
	protected AbstractValidationManager mValidationManager;

	/** Operation which is used to resolve part references. */
	protected Operation mPartResolveOperation;
	
	private AsyncResourceLoadingExecutor mAsynchExecutor;

	/**
	 * Flag which indicates whether the model preview is currently shown.  
	 */
	protected boolean mShowingModelPreview;

	/** Consumer for document settings. */
	protected ISettingsConsumer mSettingConsumer;

	/** Manager for favourites. */
	private FavouritesManager mFavouritesManager;
	
	/** Checker for inserted text. */
	protected TextInsertionChecker mTextInsertionChecker;

	/**
	 * Current model preview.
	 */
	private AbstractModelPreviewManager mModelPreview;

	private ModelPreviewType mModelPreviewType = ModelPreviewType.INLINE;  

	/** Preferences of the highlight text for the current inserted parts. */
	protected InsertModelHighlightInfo mInsertModelHighlightInfo;

	public SupportModelHighlight mSupportModelHighlight;

	/**
	 * Access handler for the validation state of UI modifications.
	 */
	private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;

	/**
	 * Checks if the inserted model preview is correct. If it isn't correct, the inserted model preview will be removed.
	 */
	private void checkModelPreviewInsertionSuccessful() {
		// The preview is kept as it is when there is no validation manager or the last format
		// reported no formatting errors.
		if(mValidationManager == null || Utils.isEmpty(mValidationManager.getFormattingErrors())) {
			return;
		}

		// handleUnsuccessfulFormatting works on the temporary operation, so when none is marked,
		// the most recent operation is marked as temporary first.
		if (!mUndoManager.hasTemporary()) {
			// Last operation is expectedly the temporary insertion
			mUndoManager.setLastTemporary();
		}

		UndoManager.OperationInfo info = handleUnsuccessfulFormatting(
				new ContextExceptionCollector(mValidationManager.getFormattingErrors()), true);

		// When the failure handler returns no operation info, the temporary operation is made
		// permanent instead of staying pending.
		if (info == null) {
			mUndoManager.makePermanent();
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

	public ResourceLoadingService.AttachmentService getAttachmentService() {
		return mFormatterFactory.getAttachmentService();
	}
	
	// Offer the editor UI logic to handle responsive reformat
	public ResponsiveReformatHandler createResponsiveReformatHandler() {
		return new ResponsiveReformatHandler() {
			
			@Override
			public boolean needReformat(int avaiableContentWidth) {
				// A reformat is needed only in responsive page mode and only when the first page's
				// width differs from the available width. With no page view it returns false.
				if(getFormatterConfiguration().isResponsivePageMode()) {
					PageView pageView = ViewFinder.findFirstView(getDocumentView(), PageView.class);
					if(pageView != null && pageView.getSize().getX() != avaiableContentWidth ) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			public void handleReformat() {
				// When the executor is idle, a new chain is started and run. When it is busy, the
				// reformat is only queued onto the running chain.
				boolean busy = mAsynchExecutor.isBusy();
				if(!busy) {
					mAsynchExecutor.init();
					reformatDocumentAsynch(true);
					try {
						mAsynchExecutor.execute();
					} catch (Exception e) {
						// A failing reformat is logged and shown as an error dialog and is not
						// rethrown.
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
		// check whether name of current document (if any) differs from document name associated with part/data
		RootPartInstance rootPartInstance = mDocument.getRoot().getRootPartInstance();
		SystemScriptableDocumentNameContext docNameContext = (SystemScriptableDocumentNameContext) ContextRegistry.getInstance()
				.get(SystemScriptableDocumentNameContext.class);
		// Reinstantiation happens only when both names are present and differ. A missing context
		// or a null name on either side does nothing.
		if (docNameContext != null) {
			String currentDocName = docNameContext.getDocumentName();
			if (currentDocName != null && rootPartInstance.getDocumentName() != null) {
				if (!currentDocName.equals(rootPartInstance.getDocumentName())) {
					reinstantiateAndReformat();
				}
			}
		}
	}

	public void reinstantiateAndReformat() {
		// A dummy data change with instantiation on runs re-instantiation and reformat through the
		// normal data change path.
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

	public void setSettingConsumer(ISettingsConsumer settingConsumer) {
		mSettingConsumer = settingConsumer;
	}

	// Favourites manager allows to store/retrieve a favorite for the editor
	public void setFavouritesManager(FavouritesManager manager) {
		mFavouritesManager = manager;
	}

	public FavouritesManager getFavouritesManager() {
		return mFavouritesManager;
	}
	// Favourite insertion routines
	private void handleFavouriteInsertionAsync(final Object data) {
		boolean busy = mAsynchExecutor.isBusy();
		// The executor is initialised only when idle, so this promise is appended to a running
		// chain rather than resetting it.
		if(!busy) {
			mAsynchExecutor.init();
		}

		mAsynchExecutor.addPromise(() -> {
			if(isResolvingEnabled()) {
				mPartResolveOperation = resolveParts(ActionCode.INSERT_FAVOURITE, data);
			}
			handleFavouriteInsertion(data);
		}).doFinally(() -> {
			// The part resolve operation is checked even when resolving or inserting throws.
			checkPartResolveOperation();
		});
	}	
	
	private void handleFavouriteInsertion(Object data) {
		// Null input is ignored, a Throwable is shown as an error dialog, and any other type
		// except InsertFavouriteParameter is ignored.
		if(data==null) {
			return;
		}
		
		if ( data instanceof Throwable) {
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) data));
			return;
		}
		
		if ( !(data instanceof InsertFavouriteParameter)) {
			return;
		}
		
		InsertFavouriteParameter inputParam = (InsertFavouriteParameter) data;
		if (inputParam.isPermanent()) {
			// Handle favorite permanent insertion
			final UndoManager.OperationInfo info = mUndoManager.makePermanent();
			mCaret.setShow(true);
			mCaret.setAutoScroll(false);

			// Try to retrieve favourite data and to get the part related to them.
			final Part favouritePart = mFavouritesManager.getElementsFromFavourite(inputParam.getFavouriteData());

			mAsynchExecutor.addPromise(() -> {
				if(info == null) {
					// No temporary preview was made permanent, so the favourite is inserted here
					handleInsertion(favouritePart);
				}
			}).then(() -> {
				mShowingModelPreview = false;
				TreePosition position;
				if (info == null) {
					// A part that is still detached after insertion means the insertion did not
					// happen. The UI is refreshed before the failure is reported.
					if( ! favouritePart.isAttached() ) {
						// Favourite could not be inserted
						updateUIContribution(mDocument);
						OperationFailedException e = new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed());
						actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, e);
						return;						
					}
					position = new TreePosition(favouritePart);
					
				} else {
					Operation operation = info.getOperation();
					// For a complex operation the caret goes after the whole change, not to its
					// start.
					position = operation instanceof ComplexOperation
							? ((ComplexOperation) operation).getAfterPosition()
							: operation.getPosition();
					setCaretPosition(position, false);
				}

				// Fire action after element insertion
				Element element = position.resolve(mDocument);
				// The last view of the first span is scrolled to, so the end of that span's layout
				// is visible.
				Span span = ElementFinder.findFirstSpan(favouritePart);
				List<ParentedView> views = getSpanViews(span);
				if (!views.isEmpty()) {
					fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter( (ContentView) views.get(views.size()-1), false));
				}


				fireEditorAction(ActionCode.INSERT_FAVOURITE, element);
			}).onException((e, state) -> {
				handleFavouriteInsertionFailure(e, data);
				// Every exception in permanent insertion is reported as a favourite failure and
				// counted as handled.
				return true;
			});

		} else {
			// Show preview of Favorite
			mAsynchExecutor.addPromise( ()-> {
				// Try to retrieve favourite data and to get the part related to them.
				final Part favouritePart = mFavouritesManager.getElementsFromFavourite(inputParam.getFavouriteData());

				handleFavouritePreviewInsertion(favouritePart);

			}).doFinally(() -> {			
				// BaseContext is popped whether the preview succeeds or fails.
				ContextRegistry.getInstance().pop(BaseContext.class);
			})
			.onException((e, state) ->{
				// Only OperationFailedException is reported here. Other exceptions return false
				// and are left to the executor.
				if (e instanceof OperationFailedException) {
					actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, (OperationFailedException) e);
					return true;
				}
				return false;
			});
		}
	}

	private void handleFavouritePreviewInsertion(final Part favouritePart) throws OperationFailedException {
		if (favouritePart == null) {
			return;
		}
		// temporary preview insertion
		final UndoManager.OperationInfo info = mUndoManager.clearTemporary();
		TreePosition position = null;
		if (info != null) {
			// Undo the previous preview and restore the caret without firing an event
			position = info.getOperation().undo(mDocument);

			setCaretPosition(position, false, false);
		} else if (mCurrentView == null) {
			setCaretPosition(mCaret.getPosition(), false, false);
		}

		mCaret.setShow(false);
		// The caret position is saved before the preview text goes in, so it can be restored
		// later.
		mCaretPositionBeforePreview = mCaret.getPosition();
		// position is assigned on more than one path, so the lambda below cannot capture it; this
		// copy gives it a value it can use.
		TreePosition positionParam = position;
		mAsynchExecutor.addPromise( ()-> {
			handleInsertion(favouritePart, null, true);
		}).then( ()-> {
			if ( favouritePart.isAttached()) {
				// Use last undoable operation over the document as temporary
				mUndoManager.setLastTemporary();

				mCaret.setShow(false);

				// Scroll to the inserted favourite preview
				Span span = ElementFinder.findFirstSpan(favouritePart);
				List<ParentedView> views = getSpanViews(span);
				if (!views.isEmpty()) {
					fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter( (ContentView) views.get(views.size()-1), false));
				}
			} else {
				// favourite part could not be inserted
				handleFavouritePreviewInsertionFailure(positionParam, info, 
						new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed()) );
			}
		}).onException( (e, state)->{
			// On failure the saved caret position is dropped. An attached part is still marked
			// temporary so that it can be cleared later.
			mCaretPositionBeforePreview = null;
			if ( favouritePart.isAttached()) {
				// Use last undoable operation over the document as temporary
				mUndoManager.setLastTemporary();
			}

			fireEditorAction(ActionCode.INSERT_FAVOURITE, new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed()));

			// Returning true marks the exception as handled; the failure has already been sent as
			// an INSERT_FAVOURITE action.
			return true;
		});
	}	

	protected void handleFavouriteInsertionFailure(Exception exception, Object data ) {
		// Other exceptions are wrapped with the generic failure message and kept as the cause.
		if (!(exception instanceof OperationFailedException)) {
			actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data,
					new OperationFailedException(DOMMessagesService.Instance.get().favouriteInsertion_Failed(), exception));
		} else {
			actionPerformanceFailed(ActionCode.INSERT_FAVOURITE, data, (OperationFailedException) exception );
		}	
	}

	// Favourite storing routines
	private void storeFavourite() {
		FavouriteData favouriteData = getFavouritesManager().extractFavouriteFromSelection();
		// Nothing is fired when the selection yields no favourite data.
		if (favouriteData != null) {
			fireEditorAction(ActionCode.STORE_FAVOURITE, favouriteData);
		}
	}	

	/** Updates the favourite actions. */
	public void updateFavouriteActions(boolean useFavourites, boolean modifyFavourites) {
		mActionManager.updateFavouriteActions(useFavourites, modifyFavourites);
	}

	/** Updates the enabled state of the "store favourite" action. */
	public void updateStoreFavouriteAction(boolean enabled) {
		mActionManager.updateStoreFavouriteAction(enabled);
	}

	public void dispose() {
		// Dispose clears the renderer, clipboard manager and spell check manager by setting each
		// to null.
		setContentRenderer(null);
		setClipboardManager(null);
		setSpellCheckManager(null);
	}
	
	public void clearImageCache() {
		// Only a TonicFormatter has an image manager to clean up. For other formatters this does
		// nothing.
		if (mFormatter != null  && mFormatter instanceof TonicFormatter) {
			((TonicFormatter)mFormatter).getImageManager().cleanup();
		}
	}

	public ViewTreePosition getCaretViewPosition() {
		return mCaret.getViewPosition();
	}

	public AbstractModelPreviewManager getModelPreview() {
		return mModelPreview;
	}

	public void setModelPreview(AbstractModelPreviewManager modelPreview) {
		mModelPreview = modelPreview;
	}

	private boolean isModelPreviewPopup() {
		// The popup is used only when a preview manager is set and the type is POPUP. The type
		// defaults to INLINE.
		return mModelPreview != null && 
				mModelPreviewType == ModelPreviewType.POPUP;
	}

	/** Class to measure duration of instantiate and format. */
	public static class DurationProvider {
		/**
		 * These fields are static, so every controller shares them and the latest measurement
		 * overwrites the previous one.
		 */
		private static long mLastInstantiateDuration = 0;
		private static long mLastFormatDuration = 0;

		/** instantiate and measure */
		public static void instantiate(Root root, boolean dataChanged) {
			long startingTime = System.currentTimeMillis();
			try {
				root.instantiate(dataChanged);
			} finally {
				// The duration is recorded in finally, so it is also stored when instantiation
				// throws.
				mLastInstantiateDuration = System.currentTimeMillis() - startingTime;
			}
		}

		/** instantiate and measure */
		private static void instantiate(Document document, InstantiateVisitor.Change change) {
			long startingTime = System.currentTimeMillis();
			try {
				document.getRoot().instantiate(change, false, false, false, new DataSource[0]);
			} finally {
				mLastInstantiateDuration = System.currentTimeMillis() - startingTime;
			}
		}

		/** format and measure */
		private static DocumentView format(Formatter formatter,
				Document document, FormatterEventListener eventListener,
				DocumentView previousResult, boolean partial) throws FormatterException {

			long startingTime = 0;
			// Partial formats are not timed, and mLastFormatDuration keeps the value from the last
			// full format.
			if (!partial) {
				startingTime = System.currentTimeMillis();
			}

			try {
				return formatter.format(document, eventListener, previousResult);
			} finally {
				if (!partial) {
					mLastFormatDuration = System.currentTimeMillis() - startingTime;
				}
			}
		}

		private static long getDuration() {
			// The total is the last instantiate time plus the last full format time, for example
			// 120 ms + 380 ms = 500 ms.
			return mLastFormatDuration + mLastInstantiateDuration;
		}
	}
	
	// helper to highlight an inserted model
	public interface SupportModelHighlight {

		void highlightModel(PartRef modelPartRef);

	}
	
	public interface HighlightingIdGenerator {
		void generateElementIds(Part part);
	}

	/**
	 * Sets a new position of the caret.
	 * 
	 * @param viewTreePosition
	 */
	public void setCaretPosition(ViewTreePosition viewTreePosition) {
		setCaretPosition(viewTreePosition, false);
	}

	/**
	 * Sets a new position of the caret.
	 * 
	 * @param viewTreePosition
	 * @param forward           whether the selection is extended
	 */
	public void setCaretPosition(ViewTreePosition viewTreePosition, boolean forward) {
		// Translate view position to caret position
		CaretPosition caretPosition = calculateCaretPosition(viewTreePosition);

		// Set the caret position
		setCaretPosition(caretPosition, forward);
	}
	
	public void scrollTo(ViewTreePosition viewTreePosition, boolean scrollViewport) {
	}
	
	/** Defines the element position which is changed by format(). */
	protected void setPositionBeforeFormat(Element article, AbstractPartInstance partInstance, int offsetInArticle) {
	}

	/** Calculates the view position of the new cursor position for restoring the cursor after format() or null. */
	protected ViewTreePosition findNewCursorPosition() {
		return null;
	}

	/**
	 * Sets the cursor position to the end of the document.
	 */
	public void setCaretPositionOfDocumentEnd() {
		// set the caret to the empty tree position first, then move it to the content end
		setCaretPosition(TreePosition.EMPTY, false);
		ViewTreePosition viewPos = mCaret.getViewPosition();
		viewPos = getContentEnd(viewPos, false);
		CaretPosition caretPos = calculateCaretPosition(viewPos);
		// The selection is extended to the end when text is currently selected.
		setCaretPosition(caretPos, mTextSelectionHandler.isSelected());
	}

	protected void runBeforeDataProvisioning() {
	}
	
	/**
	 * Gets information to highlight text in editor of the inserted model 
	 * @return preferences for inserting text highlighting
	 */
	public InsertModelHighlightInfo getInsertModelHighlightInfo() {
		return mInsertModelHighlightInfo;
	}

	public void setSupportModelHighlight(SupportModelHighlight supportModelHighlight) {
		this.mSupportModelHighlight = supportModelHighlight;
	}

	private void insertCharacter(Object data) throws OperationFailedException {
		// Create insert operation
		Operation finalOperation = new ComplexOperation(false);

		// With create operation => remove any current selection with same operation
		executeOperationQuietly(finalOperation);

		// Insert styles if selected in button toolbar
		try{
			// If applying styles throws, the error is shown and insertion goes on with the
			// ComplexOperation created above.
			finalOperation = applySelectedStyles(finalOperation);
		}catch(Exception e) {
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));	
		}				

		// Insert the model
		handleInsertion(data, (ComplexOperation) finalOperation, false);
	}

	public boolean isEndUsersController() {
		return false;
	}

	public InsertionContextProvider getInsertionContextProvider() {
		// Each call reads the current instance and caret again, so callers get the live values
		// rather than a snapshot.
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

	public void setUIModificationsValidationStateAccessHandler(AbstractDocumentEditorUI.ValidationStateAccessHandler accessHandler) {
		mUIModificationsValidationStateAccessHandler = accessHandler;
	}
}
