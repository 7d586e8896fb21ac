package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.PartResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.CharacterMatcher;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import java.util.Collections;
import java.util.List;

/**
 * Editor controller tying the document model, its view, the caret, the text selection and the undo
 * history together, including temporary model previews.
 */
public class Controller
implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider
{
	private String[] mUserRoles = UserRolesContext.EMPTY;

	// The rendered part of the document
	protected Document mDocument;

	// The visual representation of the document
	private DocumentView mDocumentView;

	/**
	 * Set when a preview starts, and cleared once it is restored or the preview fails; null means
	 * nothing to restore.
	 */
	private TreePosition mCaretPositionBeforePreview = null;

	// the SpellCheckManager also knows the current word selection
	private SpellCheckManager mSpellCheckManager;

	protected final UndoManager mUndoManager;

	private final Caret mCaret = new Caret();

	// stores the current view under the caret
	private ContentView mCurrentView;

	// selection between two positions, can be null
	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	// stores the part resolve operation when editing is active
	protected Operation mPartResolveOperation;

	// Asynchronous execution of inserting model/content preview
	private AsyncResourceLoadingExecutor mAsynchExecutor;

	// flag used to show preview positions of model during model insertion
	protected boolean mShowingModelPreview;

	/**
	 * Only used when isModelPreviewPopup() is true.
	 */
	private AbstractModelPreviewManager mModelPreview;

	/**
	 * Handle deletion of image or attachment section.
	 * Do nothing if none of them are selected at the moment.
	 */
	void handleImageDeletion()
	{
		TreePosition position= mCaret.getPosition();
		Element element= position.resolve(mDocument);
		try {
			if (element instanceof AbstractImage) {
				AbstractPartInstance instance= getPartInstance(mCaret.getViewPosition().resolve(mDocumentView));
				Operation operation= getElementOperator().deleteImage(position, (AbstractImage)element, instance);
				executeOperation(operation);
			}
			else if (element instanceof AttachmentSection) {
				// At most one view means the section is deleted as a whole. With more views the
				// element stays and only its page range is replaced by one built from the views
				// and the current view.
				List<ParentedView> views= (List<ParentedView>)getElementViews(element);
				Operation operation= null;
				if (views.size() <= 1) {
					operation= getElementOperator().delete(position, element, true, getCurrentInstance());
				} else {
					ParentedView current= mCaret.getViewPosition().resolve(mDocumentView);
					String range= ViewFinder.buildPageRange(views, current);
					if (!Utils.isEmpty(range)) {
						final ComplexOperation op = new ComplexOperation(false);
						// Both the page range and the resolved page range change in one operation,
						// so undo restores them together.
						op.addOperation(((AttachmentSection)element).setPageRange(range, mUserRoles));
						op.addOperation(((AttachmentSection)element).setResolvedPageRange(range, mUserRoles));
						operation= op;
					}
				}
				executeOperation(operation);
			}
		} catch (OperationFailedException e) {
			actionPerformanceFailed(ActionCode.DELETE, null, e);
		}
	}

	/**
	 * Action handler for Spell Checker
	 */
	void handleWordCorrection(String correction)
	{
		ViewTextSelection toReplace= mSpellCheckManager.getCurrentWordSelection();
		if (toReplace != null) {
			// The word under the spell checker becomes the text selection, so the insertion
			// replaces it with the correction.
			mTextSelectionHandler.setTextSelection(calculateTextSelection(toReplace));
			handleInsertion(correction);
		}
	}

	/**
	 * Marks a word as correctly spelled
	 */
	void disableWordSpellChecking() throws OperationFailedException
	{
		ViewTreePosition position= mCaret.getViewPosition();
		WordFinder finder= new WordFinder();
		// The word search is limited to the paragraph holding the caret, and word boundaries are
		// whitespace only.
		ViewTextSelection selection= finder.getWordAt(position, Collections.<ParView>singletonList((ParView)ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class)), CharacterMatcher.NON_WHITESPACE_MATCHER);
		
		if (selection != null) {
			changeSpanStyleOnTextSelection(calculateTextSelection(selection), ActionCode.WORD_SPELL_CHECKING, null);
			// Marking only changes the span style; the selection used for it is removed
			// afterwards.
			mTextSelectionHandler.clearTextSelection();					
		}
	}

	/**
	 * Handle the move operation of a model or an element up or down.
	 */
	protected boolean handleModelMove(AbstractElement element, boolean down) throws OperationFailedException
	{
		boolean model= element instanceof AbstractPart;
		AbstractOperation operation;
		// The detour through Object lets the instanceof test and the cast compile however the two
		// types are related.
		if ((Object)element instanceof DocumentChild) {
			operation= (AbstractOperation)getElementOperator().moveDocumentChild((DocumentChild)(Object)element, down);
		} else {
			operation= (AbstractOperation)getElementOperator().moveElement(element, down);
		}
		// A null operation means the element could not be moved; false is returned and nothing
		// changes.
		if (operation != null) {
			operation.setInstantiate(model);
			// An operation that has already run only needs recording in the undo history.
			if (operation.isExecuted()) {
				// no other manipulation will take place, so add operation directly
				addExecutedOperation(operation, new TreePosition(element));
			} else {
				executeOperation(operation);
			}
			// Moved document part references jump to the page of the current view; moves of
			// non-model elements go to the attachment.
			if (model) {
				if ((Object)element instanceof DocumentPartRef) {
					PageView page= ViewFinder.getParentView(mCurrentView, PageView.class);
					fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
				}
			} else {
				goToAttachment();
			}
			return true;
		}
		return false;
	}

	/**
	 * Handle deletion of a model.
	 */
	protected void handleModelDeletion(AbstractElement element) throws OperationFailedException
	{
		if (isResolvingEnabled()) {
			TreePosition position= new TreePosition(element);
			AbstractPart part= ElementFinder.getParentAbstractPart(element);
			TreePosition partPosition= new TreePosition(part);
			// Always the first instance of the part.
			AbstractPartInstance instance= mDocument.getPartInstanceIndex().getPartInstance(part, 0);
			// Resolving can rebuild the part tree and detach the given element. The part and the
			// relative position are captured beforehand so the element can be found again in the
			// new tree.
			mPartResolveOperation= new PartResolveOperator().resolveParts(mDocument, new TreePosition(element.getParent()), null); 
			if (!element.isAttached()) {
				if (element == part) {
					element= instance.getPart();
				} else {
					TreePosition updated= TreePosition.fromPartPosition(partPosition, position, instance);
					element= (AbstractElement)updated.resolve(mDocument);
				}
			}
		}
		// part references delete themselves, other elements go through the element operator
		Operation operation= element instanceof PartRef ? element.delete() : getElementOperator().delete(mCaret.getPosition(), element, true, getCurrentInstance());
		executeOperation(operation);
	}

	/**
	 * Handle insertion of a document part.
	 * @param data the {@link TreePosition} or the {@link InsertDocumentPartParameter}
	 */
	private void handleDocumentPartInsertion(Object data) throws OperationFailedException
	{
		// A call with a position only opens the dialog; a call with an InsertDocumentPartParameter
		// performs the insertion.
		if (data instanceof TreePosition) {
			showDialog(DialogCode.INSERT_DOCUMENT_PART, new InsertDocumentPartParameter(mDocument, (TreePosition)data));
		} else {
			InsertDocumentPartParameter parameter= (InsertDocumentPartParameter)data;
			AbstractOperation operation= (AbstractOperation)getElementOperator().insertElementWithResolving(mCaret.getPosition(), parameter.getPosition(), getCurrentInstance(), parameter.getModel());
			operation.setInstantiate(true);
			executeOperation(operation);
			PageView page= null;
			// A model without any span is taken to show an attachment section; the page of that
			// section's first view is shown.
			if (ElementFinder.findFirstSpan(parameter.getModel().getPart()) == null) {
				AttachmentSection attachment= (AttachmentSection)ElementFinder.findFirstDomElement(parameter.getModel().getPart(), AttachmentSection.class);
				List<ParentedView> views= (List<ParentedView>)getElementViews(attachment);
				if (!Utils.isEmpty(views)) {
					page= ViewFinder.getParentView(views.get(0), PageView.class);
				}
			} else {
				page= ViewFinder.getParentView(mCurrentView, PageView.class);
			}
			if (page != null) {
				fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
			}
		}
	}

	/**
	 * Handles the insertion of a model, either permanently or as a temporary preview.
	 * An error passed as data is shown in the error dialog.
	 *
	 * @param data the {@link InsertModelParameter} or a {@link Throwable}
	 */
	protected void handleModelInsertion(final Object data) throws OperationFailedException
	{
		// Null data is ignored.
		if (data != null) {
			
			if (data instanceof Throwable) {
				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable)data));
				
			} else {
				final InsertModelParameter param= (InsertModelParameter)data;
				
				final PartRef.Builder builder= param.getBuilder();
	
				if (param.isPermanent()) {

					// makePermanent turns a pending preview into a regular undo step; a null
					// result means no preview exists, so the promise below builds and inserts the
					// model itself.
					final UndoManager.OperationInfo info= mUndoManager.makePermanent();

					if (info != null && info.getOperation() instanceof AbstractElement.InsertOperation) {
						Element insertedElement= ((AbstractElement.InsertOperation)info.getOperation()).getElement();
						if (insertedElement instanceof PartRef) {
							getInsertModelHighlightInfo().setInsertedPart((Part)insertedElement.getChildren().get(0));
						}
					}
					mCaret.setShow(true);
					mCaret.setAutoScroll(false);

					// The builder is only checked after the preview has been made permanent, so a
					// missing builder fails while the preview stays in the document.
					if (builder == null) {
						throw new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed());
					}

					// add the execution to a queue
					mAsynchExecutor.addPromise(() -> {
							pushBaseContext();
							if (info == null) {
								if (param.getParent() == null) {
									final PartRef ref= builder.build(getCurrentInstance());
									// For container references, a temporary empty paragraph at the
									// caret is deleted as part of the same insertion.
									ComplexOperation deleteTemporaryParagraph= (Object)ref instanceof ContainerPartRef ? deleteTemporaryElement() : null;
									handleInsertion(ref, deleteTemporaryParagraph, true);
								} else {
									PartInstanceIndex index= mDocument.getPartInstanceIndex();
									AbstractPart part= ElementFinder.getParentAbstractPart(param.getParent());
									List<AbstractPartInstance> instances= index.getPartInstanceList(part);
									// Built for the first instance of the parent's part, or for
									// the current instance when that part has none.
									Element element= builder.build(instances.isEmpty() ? getCurrentInstance() : instances.get(0));
									// an index of -1 means no index was given
									if (param.getIndex() == -1) {
										insertElement(element, param.getParent(), null, true);
									} else {
										insertElement(element, param.getParent(), null, param.getIndex());
									}
								}
							}
						})
					.then(() -> {
							hideModelPreview();
							TreePosition position;
							if (info == null) {
								// An insertion that left the reference detached counts as failed,
								// even though no exception was thrown.
								if (!((PartRef)builder.getBuiltInstance()).isAttached()) {
									onModelInsertionFailed(data);
									return;
								}
								position= new TreePosition((Element)builder.getBuiltInstance());
							} else {
								Operation operation= info.getOperation();
								// In popup mode, an unexecuted preview operation means nothing
								// ended up in the document.
								if (isModelPreviewPopup() && !operation.isExecuted()) {
									onModelInsertionFailed(data);
									return;
								}
								position= operation instanceof ComplexOperation ? ((ComplexOperation)operation).getAfterPosition() : operation.getPosition();
								setCaretPosition(position, false);
							}
							Element element= position.resolve(mDocument);
							final Span span;
							final boolean top;
							// Document part references scroll to their first span at the top;
							// other elements are widened to a part reference and scroll to its
							// last span.
							if (element instanceof DocumentPartRef) {
								span= ElementFinder.findFirstSpan(element);
								top= true;
							} else {
								if (!(element instanceof PartRef)) {
									element= (Element)ElementFinder.getParts(element, false, true).get(0);
								}
								span= ElementFinder.findLastSpan(element);
								top= false;
							}
							scrollToModel((PartRef)element, span, top);

							// report the inserted element
							fireEditorAction(ActionCode.INSERT_MODEL, element);
						})
					.doFinally(() -> ContextRegistry.getInstance().pop(BaseContext.class))
					.onException((e, state) -> {
							handleModelInsertionFailure(e, data);
							return true; // true -> exception is handled. No need to propagate exception
						});
				} else {

					// insert the model as a temporary preview
					mAsynchExecutor.addPromise(() -> {
							pushBaseContext();
							handleModelPreviewInsertion(param);
						})
					.doFinally(() -> ContextRegistry.getInstance().pop(BaseContext.class))
					.onException((e, state) -> {
							if (e instanceof OperationFailedException) {
								actionPerformanceFailed(ActionCode.INSERT_MODEL, data, (OperationFailedException)e);
								return true; // true -> exception is handled. No need to propagate exception
							}
							// false -> exception should be propagated to the catcher 
							return false; 
						});
				}
			}
		}
	}

	/**
	 * Called when a model insertion has failed
	 * 
	 * @param data original callback data: model insertion
	 */
	private void onModelInsertionFailed(final Object data)
	{
		// The UI is refreshed from the document before the failure is reported.
		updateUIContribution(mDocument);
		OperationFailedException e= new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed());
		actionPerformanceFailed(ActionCode.INSERT_MODEL, data, e);
	}

	/**
	 * Handles the error while inserting the model.
	 * 
	 * @param data model insertion parameters
	 */
	protected void handleModelInsertionFailure(Exception exception, final Object data)
	{
		// Other exceptions are wrapped with the generic insertion message, keeping the original as
		// cause.
		if (!(exception instanceof OperationFailedException)) {
			actionPerformanceFailed(ActionCode.INSERT_MODEL, data, new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed(), exception));
		} else {
			actionPerformanceFailed(ActionCode.INSERT_MODEL, data, (OperationFailedException)exception);
		}
	}

	/**
	 * Prepare the base FolderName as the local storage class
	 */
	public void pushBaseContext()
	{
		// The base folder is read from the current document on every call, not when the context is
		// pushed, and is null without a document. Each push must be matched by a pop of
		// BaseContext.
		ContextRegistry.getInstance().push(BaseContext.class, new BaseContext() {

			@Override
			protected FolderName getBase()
			{
					return Controller.this.mDocument == null ? null : Controller.this.mDocument.getRoot().getBase();
			}}
		);
	}
	
	/**
	 * Delete the temporary element under the current position (if any). This is for the case if the caret is placed in an
	 * empty paragraph and insert operation is started.
	 * 
	 * @return the deletion operation to be executed together with the possible model insertion. Is null if no deletion
	 *         was performed.
	 */
	private ComplexOperation deleteTemporaryElement()
	{
		// With an active text selection nothing is deleted and null is returned.
		if (getTextSelectionHandler().getTextSelection() != null) {
			return null;
		}
		TreePosition caretPosition= getCaretPosition();

		Element element= caretPosition.resolve(getDocument(), true);
		if (element instanceof AbstractElement && ((AbstractElement)element).isTemporary()) {
			ElementOperator elementOperator= new ElementOperator(getDocument());
			try {
				Element parent= element.getParent();
				Operation deletion;

				// A temporary parent is deleted instead of the element, so no empty temporary
				// container is left behind.
				if (parent instanceof AbstractElement && ((AbstractElement)parent).isTemporary()) {
					deletion= elementOperator.delete(new TreePosition(parent), parent, true, getCurrentInstance());
				} else {
					deletion= elementOperator.delete(new TreePosition(element), element, true, getCurrentInstance());
				}
				ComplexOperation op;
				// Wrapped so the caller always gets a ComplexOperation to run together with the
				// insertion.
				if (deletion instanceof ComplexOperation) {
					op= (ComplexOperation)deletion;
				} else {
					op= new ComplexOperation(false);
					op.addOperation(deletion);
				}
				// Runs the deletion at once; the caret moves to the position the deletion returns.
				TreePosition executeOperationQuietly= executeOperationQuietly(deletion);
				getCaret().setPosition(executeOperationQuietly);

				return op;
			} catch (OperationFailedException e) {
				// no deletion is performed then
			}
		}
		return null;
	}

	public TreePosition getCaretPosition()
	{
		return getCaret().getPosition();
	}
	
	/**
	 * As the preview supports only inserting, the preview consists of three steps: <br/>
	 * 1) Insert the model in the document <br/>
	 * 2) Preview the model at the original source: popup or highlighting (selection) <br/>
	 * 3) Go either to the model in document or just remove the temporary model
	 * 
	 * @param param InsertModelParameter
	 */
	private void handleModelPreviewInsertion(final InsertModelParameter param) throws OperationFailedException
	{
		final PartRef.Builder builder= param.getBuilder();
		if (builder == null) {
			return;
		}
		// Remove previous temporary model
		final UndoManager.OperationInfo info= mUndoManager.clearTemporary();

		TreePosition position= null;
		if (info != null) {
			position= info.getOperation().undo(mDocument);
			setCaretPosition(position, false, false);
		} else if (mCurrentView == null) {
			setCaretPosition(mCaret.getPosition(), false, false);
		}
		mCaret.setShow(false);
		
		// remember the caret position to restore it after the preview
		mCaretPositionBeforePreview= mCaret.getPosition();

		final RegionView region= findCurrentRegion();
		
		AbstractPartInstance instance= getCurrentInstance();
		
		// if the insertion point is child's part, then getting instance of 
		// the insertion parent position 
		if (param.getParent() != null) {
			PartInstanceIndex index= mDocument.getPartInstanceIndex();
			AbstractPart part= ElementFinder.getParentAbstractPart(param.getParent());
			List<AbstractPartInstance> instances= index.getPartInstanceList(part);
			if (!instances.isEmpty()) {
				instance= instances.get(0);
			}
		}

		final PartRef ref;
		try {
			ref= builder.build(instance);
			mShowingModelPreview= true;
		} catch (OperationFailedException e) {
			handleModelPreviewInsertionFailure(position, info, e);
			return;
		}

		if (isModelPreviewPopup()) {
			// Display the preview title and description in the dialog
			mModelPreview.prepareTitles(region, param.getTitle(), param.getDescription());
		}

		final ComplexOperation deleteTemporaryParagraph= (Object)ref instanceof ContainerPartRef ? deleteTemporaryElement() : null;
		// Taken again because deleteTemporaryElement can move the caret.
		mCaretPositionBeforePreview= mCaret.getPosition();
		
		// Effectively final copy for use inside the lambdas.
		final TreePosition positionParam= position;

		mAsynchExecutor.addPromise(() -> {
			if (param.getParent() == null) {
				handleInsertion(ref, deleteTemporaryParagraph, true);
			}
			else {
				// an index of -1 means no index was given
				if (param.getIndex() == -1) {
					insertElement(ref, param.getParent(), deleteTemporaryParagraph, true);
				} else {
					insertElement(ref, param.getParent(), null, param.getIndex());
				}
			}
		}).then(() -> {
				boolean attached=  ((PartRef)builder.getBuiltInstance()).isAttached();
				if (attached) {
					// Marks the latest undo entry as the preview, so the next clearTemporary or
					// makePermanent finds it.
					mUndoManager.setLastTemporary();
					if (isModelPreviewPopup()) {
						mModelPreview.showModelPreview(mDocument.getRoot(), region, ref, getCurrentInstance());
					} else {
						mCaret.setShow(false); // hide caret
						Span span= ElementFinder.findFirstSpan((Element)builder.getBuiltInstance());
						scrollToModel(ref, span, true);
					}
				} else {
					handleModelPreviewInsertionFailure(positionParam, info, 
							new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed()));
				}
			})
		.onException((e, state) -> {
				mCaretPositionBeforePreview= null;
				// the model may already be inserted, so keep it as the last temporary operation
				boolean attached= ((PartRef)builder.getBuiltInstance()).isAttached();
				if (attached) {
					mUndoManager.setLastTemporary();
				}
				fireEditorAction(ActionCode.INSERT_MODEL, new OperationFailedException(DOMMessagesService.Instance.get().modelInsertion_Failed()));
				return true; // true -> exception is handled. No need to propagate exception
			});
	}

	private RegionView findCurrentRegion()
	{
		ContentView currentView= mCurrentView;
		if (currentView == null) {
			try {
				currentView= mCaret.getViewPosition().resolveContentView(mDocumentView);
			} catch (Exception e) {
				// handle possible null pointer exceptions
				currentView= null;
			}
		}
		// Without a view under the caret, the first region of the document is used.
		RegionView region= currentView == null ? ViewFinder.findFirstView(mDocumentView, RegionView.class) : ViewFinder.getParentView(
				currentView, RegionView.class);
		return region;
	}

	private void scrollToModel(final PartRef model, final Span span, boolean top)
	{
		// A document part reference whose first child is shown as a page jumps to that page
		// instead of scrolling.
		if ((Object)model instanceof DocumentPartRef && model.getPart().getChildCount() > 0) {
			List<ParentedView> views= (List<ParentedView>)getElementViews((Element)model.getPart().getChildren().get(0));
			if (!Utils.isEmpty(views) && views.get(0) instanceof PageView) {
				fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex((PageView)views.get(0)));
				return;
			}
		}
		List<ParentedView> views= getSpanViews(span);
		if (!views.isEmpty()) {
			// Scrolls to the last view of the span, since one span can be split across several
			// views.
			fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter(
					(ContentView)views.get(views.size() - 1), top));
		}
	}

	protected void handleModelPreviewInsertionFailure(TreePosition position, final UndoManager.OperationInfo info, Exception e)
	{
		if (isModelPreviewPopup()) {
			mModelPreview.hide();
		}
			

		mCaret.setShow(false);
		// A non-null info means an earlier preview was undone, so the caret position taken before
		// it may be invalid.
		if (info != null) {
			// re-format the document instead of restoring the caret position,
			// which could be invalid
			reformatDocument(false);
			finishOperation(info.getOperation(), position);
		} else {
			restoreCaretPositionBeforeModelPreview();
		}
		fireEditorAction(ActionCode.INSERT_MODEL, e);
		mCaretPositionBeforePreview= null;
	}
	
	protected void handleFavouritePreviewInsertionFailure(TreePosition position, final UndoManager.OperationInfo info, Exception e)
	{
		mCaret.setShow(false);
		if (info != null) {
			// re-format the document instead of restoring the caret position,
			// which could be invalid
			reformatDocument(false);
			finishOperation(info.getOperation(), position);
		} else {
			restoreCaretPositionBeforeModelPreview();
		}
		fireEditorAction(ActionCode.INSERT_FAVOURITE, e);
		mCaretPositionBeforePreview= null;
	}

	private void removePreview(Object data)
	{
		final UndoManager.OperationInfo info= mUndoManager.clearTemporary();
		if (info != null && mDocument != null) {
			executeUndoRedo(info, true);
			restoreCaretPositionBeforeModelPreview();
		}
		
		if (isModelPreviewPopup()) {
			// A following preview keeps the popup open and only replaces its titles.
			if (data instanceof InsertModelParameter) {
				InsertModelParameter next= (InsertModelParameter)data;
				RegionView region= findCurrentRegion();
				mModelPreview.prepareTitles(region, next.getTitle(), next.getDescription());
			} else {
				mModelPreview.hide();
			}
		}
	}
	
	/**
	 * Assumes that the model has been undone previously.
	 */
	private void restoreCaretPositionBeforeModelPreview()
	{
		if (mCaretPositionBeforePreview != null) {
			// The hidden flag is saved and restored around the caret move, so the move does not
			// change it.
			final boolean prevCaretHidden= mCaret.isHidden();
			setCaretPosition(mCaretPositionBeforePreview, false, false);
			mCaretPositionBeforePreview= null;
			mCaret.setHidden(prevCaretHidden);
		}
	}
	
	/**
	 * Inserts the given object at the current position.
	 * 
	 * @return false if no document is available or the insertion failed
	 */
	protected boolean handleInsertion(Object toInsert)	
	{
		if (!isDocumentAvailable()) {
			return false;
		}

		try {
			return handleInsertion(toInsert, null, false);
		} catch (OperationFailedException e) {
			// insertion failed
		}
		return false;
	}
}
