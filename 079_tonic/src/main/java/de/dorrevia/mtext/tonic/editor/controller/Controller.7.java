package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChange;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.IEditorMetadataModifyingOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
		UndoManager.UndoAffectedRefResourcesProvider
{
	private Logger mLogger;

	private String[] mUserRoles = UserRolesContext.EMPTY;

	protected Document mDocument;

	protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

	/** Spellcheck support. */
	private SpellCheckManager mSpellCheckManager;

	protected final UndoManager mUndoManager;

	private final Caret mCaret = new Caret();

	private ContentView mCurrentView;

	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	protected Operation mPartResolveOperation;

	private AsyncResourceLoadingExecutor mAsynchExecutor;

	private final AutoCorrectionSupport mAutoCorrection;

	/**
	 * Checking input for the new value before actual insertion.
	 */
	protected TextInsertionChecker mTextInsertionChecker;

	protected boolean handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate)
			throws OperationFailedException
	{
		return handleInsertion(toInsert, operation, instantiate, false) != null;
	}

	protected Operation handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
			boolean quietly)
		throws OperationFailedException
	{
		Object original = toInsert;
		// The first callback reports missing input; the second reruns the whole insertion with the
		// unvalidated original once that input is complete, so validation runs again then. A
		// failure in that rerun is dropped.
		toInsert = mTextInsertionChecker.validateInput(toInsert,
				missing -> 
				{
					showDialog(DialogCode.INFO, missing);
				},
				() -> // action after input complete
				{
					try
					{
						handleInsertion(original, operation, instantiate, quietly);
					}
					catch (OperationFailedException e)
					{
					}
				});
		// A single-element list built from an Element is replaced by the element itself, so the
		// element branch below decides the update mode rather than the list branch.
		if (toInsert instanceof List && original instanceof Element && ((List) toInsert).size() == 1)
			toInsert = original;

		// Listeners get one before/after pair around the whole insertion, and the finally block
		// keeps the pair balanced when the insertion throws.
		fireBeforeOperationExecute();
		try
		{
			return handleInsertion(toInsert, operation, instantiate, null, quietly);
		} 
		finally
		{
			fireAfterOperationExecute();
		}
	}

	protected boolean handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
			TreePosition originalPartPosition)
		throws OperationFailedException
	{
		return handleInsertion(toInsert, operation, instantiate, originalPartPosition, false) != null;
	}

	protected Operation handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
			TreePosition originalPartPosition, boolean quietly)
		throws OperationFailedException
	{
		if (toInsert == null)
			return null;
		Operation
			insertOperation = null,
			deleteOperation = null;
		boolean checkAutoCorrection = false;

		TreePosition start = mCaret.getPosition();
		AbstractPartInstance currentInstance = getCurrentInstance();
		TextSelection selection = mTextSelectionHandler.getTextSelection();
		boolean partially = true;

		// With a caller operation, the single-paragraph test uses the selection that operation
		// will leave, not the current one. Without a selection, the update is always partial.
		if (selection != null && operation != null)
			partially = mTextSelectionHandler.isSingleParSelection(operation.getAfterTextSelection());
		else
			partially = selection == null || mTextSelectionHandler.isSingleParSelection();

		// Defaults to the part of the current instance, so later positions can be mapped back to
		// it.
		if (originalPartPosition == null)
			originalPartPosition = new TreePosition(currentInstance.getPart());

		// delete selection for insertion
		if (selection != null && (operation == null || operation.isEmpty()))
		{
			// Parts are resolved before a PartRef replaces a selection. The retry runs once,
			// because the field is then non-null. A resolve failure cancels the insertion.
			if (isResolvingEnabled() && mPartResolveOperation == null && toInsert instanceof PartRef)
			{
				try
				{
					mPartResolveOperation = resolveParts(null, null);
					if (mPartResolveOperation != null)
						return handleInsertion(toInsert, operation, instantiate, originalPartPosition, quietly);
				}
				catch (OperationFailedException e)
				{
					mLogger.warn(e.getMessage(), e);
					return null;
				}
			}

			deleteOperation = getTextSelectionDeleteOperation();
			if (deleteOperation != null)
			{
				// Computed before the deletion runs, while the selection still exists. It is the
				// fallback when the quiet execution returns null.
				TreePosition after =
						TreePosition.fromPartPosition(originalPartPosition, mTextSelectionHandler.getPositionAfterSelectionDeletion(null),
								currentInstance);
				start = executeOperationQuietly(deleteOperation);
				if (start == null)
					start = after;
				// The deletion becomes part of the caller's operation and inherits its
				// instantiation need, so undo reverts both together.
				if (operation != null)
				{
					operation.addOperation(deleteOperation);
					operation.setInstantiate(deleteOperation.isInstantiationRequired());
					mCaret.setPosition(start);
				}
			}
			else
				return null;
		}

		// insert text or elements
		if (toInsert instanceof String || toInsert instanceof Character)
		{
			String s = toInsert.toString();
			insertOperation = getTextInsertedOperation(s, start, currentInstance);
			if (partially) 
			{
				// Only single typed characters trigger auto-correction. Pasted strings never do.
				if (s.length() == 1 ) // single characters enable the auto correction check
					checkAutoCorrection = true;
			}
			if (partially && mSpellCheckManager != null)
			{
				// A space or word terminator ends a word, so the whole paragraph is spell-checked.
				// Any other input keeps the check narrower.
				if (s.length() == 1 && (Utils.isWhitespace(s.charAt(0)) || Utils.isWordTerminator(s.charAt(0))))
					mSpellCheckManager.setParagraphCheckEnabled(true);
				else 
					mSpellCheckManager.setParagraphCheckEnabled(false);
			}
		}
		else
		{
			if (toInsert instanceof List<?>)
			{
				List<?> list = (List<?>) toInsert;
				if (list.isEmpty())
					return null;
				Object first = list.get(0);
				// Only span content without note references can be updated partially. A note
				// reference anywhere forces a full update.
				partially = first instanceof Span && !containsNoteRef((Span) first) || first instanceof SpanItem;
			}
			else if (toInsert instanceof Element)
				partially = toInsert instanceof Span && !containsNoteRef((Element) toInsert);
			else if (toInsert instanceof SpanItem)
				partially = true;

			// operation to delete additional elements which will be overwritten by the inserted elements
			if (deleteOperation == null && !partially)
			{
				// Here the update is not partial, so the element, or the first list entry, is cast
				// to Element to find what it overwrites. Insertion then starts where that deletion
				// took place.
				deleteOperation = setupDeleteOperation((Element) (toInsert instanceof List ? ((List<?>) toInsert).get(0)
						: toInsert));
				if (deleteOperation != null)
					start = deleteOperation.getPosition();
			}

			try
			{
				insertOperation = getInsertElementsOperation(start, toInsert, currentInstance);
			}
			catch (Exception e)
			{
				mLogger.warn("Insertion failed.", e);
				return null;
			}
		}

		// Inserting at a formatting border always needs a full update.
		if (partially)
			partially = !checkFormattingBorders();
		if (insertOperation == null)
			return null;

		// Without a selection deletion, the caller's collected operations are unwound and treated
		// as the delete step.
		if (deleteOperation == null && operation != null)
			deleteOperation = operation.unwind();
		if (instantiate)
			((AbstractOperation) insertOperation).setInstantiate(true);
		setupInsertOperation((AbstractOperation) insertOperation);
		Operation result;
		try
		{
			result = handleInsertionExecution(deleteOperation, insertOperation, selection, partially && !fullReformatNeeded(insertOperation),
					quietly);
		}
		catch (Exception e)
		{
			// Any failure during execution reaches callers as an OperationFailedException.
			throw new OperationFailedException(null, e);
		}
		if (checkAutoCorrection && mCurrentView != null)
		{
			// auto correction required
			Operation autoCorrection =
					mAutoCorrection.provideAutoCorrection(mCaret.getPosition(), mDocument, getCurrentInstance(),
							(Language) mCurrentView.getProperty(HyphenationSpellcheckingProperties.LANGUAGE), false);
			if (autoCorrection != null)
				executeOperation(autoCorrection, partially);
		}

		return result;
	}

	/**
	 * Searches depth-first through span items and all child elements, and stops at the first
	 * NoteRef.
	 */
	private boolean containsNoteRef(Element element)
	{
		if (element instanceof Span)
		{
			Span span = (Span) element;
			ItemList<SpanItem> items = span.getItems();
			for (SpanItem spanItem : items)
			{
				if (spanItem instanceof NoteRef)
					return true;
			}
		}

		ElementList<Element> children = element.getChildren();
		for (Element child : children)
		{
			if (containsNoteRef(child))
				return true;
		}

		return false;
	}

	private boolean hasViewBorder(ContentView view)
	{
		ElementInfo elementInfo = mFormatterListener.getElementInfo(view);
		Element element = elementInfo.getElement();
		if (element instanceof Span)
		{
			SpanItem spanItem = ((Span) element).findSpanItemById(view.getSpanItemId(), false);	
			if (spanItem instanceof AbstractInlineField)
			{
				// The inline field's style is resolved in the context of the view's part instance.
				// The pop in finally keeps the registry stack balanced even when style lookup
				// throws.
				ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(elementInfo.getCurrentInstance()));
				try
				{
					Style style = ((AbstractInlineField) spanItem).getStyle();
					if (style.isPropertyGroupSupported(BackgroundBorderProperties.BORDER.getGroup()) && style.getPropertyValue(BackgroundBorderProperties.BORDER) != null)
						return true;
				}
				finally
				{
					ContextRegistry.getInstance().pop(PartInstancePath.class);
				}
			}
		}	
		return false;
	}

	/**
	 * Determines the delete operation which is required to delete elements which will be overwritten
	 * by inserted elements. Base implementation returns <code>null</code>.
	 *
	 * @param toInsert	object containing the elements which will be inserted
	 * @return	delete operation or <code>null</code>, if no deletion is required
	 */
	protected Operation setupDeleteOperation(Element toInsert)
	{
		return null;
	}

	/**
	 * Creates an operation to delete an additional element. The operation is already executed.
	 *
	 * @return	<code>null</code>, if nothing had to be deleted, otherwise a delete operation
	 */
	protected Operation createInsertElementDeletionOperation(Element element)
	{
		Operation deletion = null;
		// Only block-like elements replace a temporary paragraph at the caret. Inline content
		// keeps it.
		if (element instanceof Image || element instanceof Table || element instanceof Container
				|| element instanceof ContainerPart || element instanceof ContainerPartRef)
		{
			deletion = deleteTemporaryParagraph();
		}

		return deletion;
	}

	/**
	 * Checks, if an empty, temporary paragraph is located at caret position and deletes this paragraph when
	 * found.
	 *
	 * @return	complex operation with delete operation
	 */
	protected ComplexOperation deleteTemporaryParagraph()
	{
		// 	only if no text selection active!
		if (getTextSelectionHandler().getTextSelection() != null)
			return null;

		// try to find paragraph at caret
		TreePosition caretPosition = getCaretPosition();
		Element element = caretPosition.resolve(getDocument());
		if (!(element instanceof Span && ((Span) element).isTemporary()))
			return null;

		// delete temporary paragraph
		ElementOperator elementOperator = new ElementOperator(getDocument());
		try
		{
			// Deletes the parent of the temporary span, addressed by that parent's own parent. The
			// result is wrapped so callers always receive a ComplexOperation. The caret moves to
			// the position after the deletion.
			Operation deletion = elementOperator.delete(new TreePosition(element.getParent().getParent()),
					element.getParent(), true);

			ComplexOperation op;
			if (deletion instanceof ComplexOperation)
				op = (ComplexOperation) deletion;
			else
			{
				op = new ComplexOperation(false);
				op.addOperation(deletion);
			}
			getCaret().setPosition(executeOperationQuietly(deletion));
			return op;
		}
		catch (OperationFailedException e)
		{
			return null;
		}
	}

	protected Operation getInsertElementsOperation(TreePosition position, Object toInsert, AbstractPartInstance instance)
			throws OperationFailedException
	{
		return getElementOperator().insertElements(position, toInsert, instance);
	}

	protected void setupInsertOperation(AbstractOperation insertOperation)
	{
	}

	/**
	 * Handles the execution of the insertion.
	 * @param deleteOperation the delete operation
	 * @param insertOperation the insert operation
	 * @param selection the text selection
	 * @param partially	update partially?
	 * @return the executed operation
	 */
	private Operation handleInsertionExecution(Operation deleteOperation, Operation insertOperation,
			TextSelection selection, boolean partially)
	{
		return handleInsertionExecution(deleteOperation, insertOperation, selection, partially, false);
	}

	private Operation handleInsertionExecution(Operation deleteOperation, Operation insertOperation,
			TextSelection selection, boolean partially, boolean quietly)
	{
		TreePosition after = insertOperation instanceof ComplexOperation ?
					((ComplexOperation) insertOperation).getAfterPosition() : null;

		// no delete operation
		if (deleteOperation == null)
		{
			// An already executed insertion only needs an undo entry. A quiet insertion is
			// executed without one. A full update runs asynchronously, and a partial update runs
			// synchronously.
			if (((AbstractOperation) insertOperation).isExecuted() && !quietly)
				// already executed -> add to undo stack
				addExecutedOperationAsynch(insertOperation, after, true, true);
			else if (quietly)
				executeOperationQuietly(insertOperation);
			else if (!partially)
				executeOperationAsynch(insertOperation);
			else
				// partial update
				executeOperation(insertOperation, partially);
			return insertOperation;
		}

		// The empty wrapper is executed first, and then the already executed deletion and the
		// insertion are added. Undo therefore treats the selection deletion and the insertion as
		// one step.
		ComplexOperation operation = new ComplexOperation(false, selection, after);
		executeOperationQuietly(operation);
		operation.addOperation(deleteOperation);

		if (!((AbstractOperation) insertOperation).isExecuted())
		{
			TreePosition afterInsertion = executeOperationQuietly(insertOperation);
			// The after position from a complex insertion takes precedence over the one returned
			// by execution.
			after = after == null ? afterInsertion : after;
		}

		operation.addOperation(insertOperation);
		operation.setAfterPosition(after);
		if (!quietly)
			addExecutedOperationAsynch(operation, after, true, true);

		return operation;
	}

	protected Operation getTextInsertedOperation(String text, TreePosition position, AbstractPartInstance instance)
	{
		Element element = position.resolve(mDocument);
		// Text can only be inserted at a position inside a Span. Anywhere else no operation is
		// produced.
		if (!(element instanceof Span))
			return null;
		Span span = (Span) element;

		try
		{
			pushBaseContext();

			return span.modifyText(position, text, instance, mUserRoles);
		}
		catch (OperationFailedException e)
		{
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
			return null;
		}
		finally
		{
			// Popped in finally, so the BaseContext is also removed when the modification fails.
			ContextRegistry.getInstance().pop(BaseContext.class);
		}
	}

	/**
	 * Executes an operation on the document, enclosed by validation and the execute notifications.
	 * 
	 * @param operation	the operation to execute
	 * @return	the position after the executed operation or <code>null</code>, when the operation
	 * 		is <code>null</code> or failed
	 */
	public TreePosition executeOperationQuietly(Operation operation)
	{
		// A null operation fires no notifications. Validation is nested inside the notification
		// pair, and both are always closed.
		if (operation == null)
			return null;

		fireBeforeOperationExecute();
		try
		{
			beginValidation(operation);
			try
			{
				return operation.execute(mDocument);
			}
			catch (OperationFailedException e)
			{
				mLogger.warn(e.getMessage(), e);
				return null;
			}
			finally
			{
				endValidation(operation);
			}
		}
		finally
		{
			fireAfterOperationExecute();
		}
	}

	/**
	 * Executes the operation and schedules reinstantiation and reformatting asynchronously.
	 *
	 * @param operation	the operation to be executed
	 */
	protected void executeOperationAsynch(Operation operation)
	{
		// Captured before execution, so the reformat step compares against the state from before
		// this operation.
		final boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
		fireBeforeOperationExecute();
		beginValidation(operation);
		try
		{
			// execute the operation to change the DataModel
			final TreePosition position = operation.execute(mDocument);
			operation = addPartResolveOperation(operation);
			mUndoManager.setCurrentOperation(operation, false, true);
			operationExecuted(operation, position);
			final Operation operationParam = operation;

			// If the executor is already running, the promises join its chain and it must not be
			// restarted.
			boolean busy = mAsynchExecutor.isBusy();
			if (!busy)
				mAsynchExecutor.init();

			AbstractOperation abstractOperation = (AbstractOperation) operation;
			mAsynchExecutor.
					addPromise(() ->
							{
								// Reinstantiation runs only when needed. Reformatting and the undo
								// entry follow it, and the caret update comes last.
								if (abstractOperation.isInstantiationRequired())
									reinstantiateDocumentAsynch(getChangeFromOperation(abstractOperation));
							}).
					then(() ->
							mAsynchExecutor.
									addPromise(() -> reformatDocumentAndAddUndoAsynch(operationParam, hasErrors)).
									then(() -> 
											finishOperation(operationParam, position, true))).
					onException((e, state) ->
					{
						// on error, revert the current operation
						try
						{
							// Any asynchronous failure reverts the operation before the error is
							// shown.
							revertCurrentOperation(true);
						}
						catch (OperationFailedException | UnsupportedPartialFormattingException e1)
						{
							handleException(e1, null);
						}
						mLogger.warn(e.getMessage(), e);
						showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
						return true;
					}).
					doFinally(() ->
					{
						// no error handling is still pending
						if (!hasPendingFormatterRequests())
							mUndoManager.clearCurrentOperation();

						endValidation(operationParam);
						fireAfterOperationExecute();
					});

			if (!busy)
				mAsynchExecutor.execute();
		}
		catch (OperationFailedException e)
		{
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
			// After a failure that allows rollback, a complex operation may have changed part of
			// the document, so everything is reformatted.
			if (e.isRollBackEnabled() && operation instanceof ComplexOperation)
				reformatDocument(false);
			mUndoManager.clearCurrentOperation();
			endValidation(operation);
		}
		catch (Exception e)
		{
			mLogger.warn(e.getMessage(), e);
			showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
			mUndoManager.clearCurrentOperation();
			endValidation(operation);
		}
	}

	private InstantiateVisitor.Change getChangeFromOperation(Operation operation)
	{
		Set<AbstractPart> changedSelectedInSelector = new HashSet<>();
		List<DataChange> dataChanges = new ArrayList<>();
		// Selector changes take precedence over data changes. An unknown operation, or nothing
		// collected, leads to a generic data change.
		if (fillChangeFromOperation(operation, changedSelectedInSelector, dataChanges))
		{
			if (!changedSelectedInSelector.isEmpty())
				return InstantiateVisitor.Change.forChangedSelectedInSelector(changedSelectedInSelector);
			else if (!dataChanges.isEmpty())
				return InstantiateVisitor.Change.forDataChanged(dataChanges);
		}

		return InstantiateVisitor.Change.forDataChanged();
	}

	private boolean fillChangeFromOperation(Operation operation, Set<AbstractPart> changedSelectedInSelector,
			List<DataChange> dataChanges)
	{
		if (operation instanceof ComplexOperation)
		{
			ComplexOperation complex = (ComplexOperation) operation;
			for (Operation child : complex.getOperationList())
			{
				if (!fillChangeFromOperation(child, changedSelectedInSelector, dataChanges))
					return false;
			}

			// An empty complex operation counts as unknown.
			return !complex.isEmpty();
		}
		else if (operation instanceof AbstractPartInstance.ChangeSelectedInSelectorOperation)
		{
			AbstractPartInstance.ChangeSelectedInSelectorOperation ch =
					(AbstractPartInstance.ChangeSelectedInSelectorOperation) operation;
			if (ch.isChange())
				changedSelectedInSelector.add(ch.getPart());
			return true;
		}
		else if (operation instanceof DataNodeValueChangeOperation)
		{
			DataNodeValueChangeOperation ch = (DataNodeValueChangeOperation) operation;
			dataChanges.add(new DataNodeValueChange(ch.getDataNode(mDocument)));
			return true;
		}
		else if (operation instanceof AbstractMultiValueNodeItemOperation)
		{
			AbstractMultiValueNodeItemOperation ch = (AbstractMultiValueNodeItemOperation) operation;
			dataChanges.add(new DataNodeValueChange(ch.getChangedDataNode(mDocument)));
		}

		if (operation instanceof IEditorMetadataModifyingOperation)
		{
			List<DataNode> changedDataNodes = ((IEditorMetadataModifyingOperation) operation).getChangedDataNodes(mDocument);
			if (changedDataNodes != null)
			{
				for (DataNode changedDataNode : changedDataNodes)
				{
					dataChanges.add(new DataNodeValueChange(changedDataNode));
				}
			}
			return true;
		}

		// all other operations
		return false;
	}

}
