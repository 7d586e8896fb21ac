/*
 * Builds undoable operations for replacing or ignoring selected text, as a spell checker uses
 * them. If a selection starts in a Data item bound to a TEXT data node, a replace becomes a change
 * of that node's value. Otherwise a ReplaceOperation computes, only when executed, a compound of
 * delete, insert and an optional language change. An ignore splits the selected text into its own
 * span and switches spellchecking off there; data nodes give null. The "All" variants combine the
 * per-selection operations into one ComplexOperation, working from the last selection to the
 * first.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.PartResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.ui.IgnoreDataExceptionHandler;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.List;

public class ReplaceIgnoreResolveOperator {

	/**
	 * Get an operation that replaces the selected text with a replacement.
	 */
	public Operation getReplaceOperation(Document document, TextSelection selection, String replacement, Language language) {
		// A null node means the selection is plain span text, so it is edited in place.
		DataNode dataNode = getTextDataNode(selection, document);
		if (dataNode == null) {
			// no data node
			return new ReplaceOperation(document, selection, replacement, language);
		}

		// The new node value is computed now, and the current value is passed along as the old
		// value.
		String replaceNodeValue =
				getDataTextReplacement((String)dataNode.getValue(), replacement, selection, document);
		return new ReplaceDataOperation(dataNode, replaceNodeValue, dataNode.getValue(),
				new TreePosition(selection.getStartPosition()));
	}

	private DataNode getTextDataNode(TextSelection selection, Document document) {
		TreePosition startPosition = selection.getStartPosition();
		AbstractPartInstance startPositionInstance = selection.getStartPositionInstance();
		// The start position is resolved to its span and character position to find which span
		// item the selection begins in.
		Span span = (Span)startPosition.resolve(document);
		Span.CharPosition startCharPos  = span.getCharPosition(startPosition.getOffset(),
				startPosition.isInclusive(), startPositionInstance, startPosition.getSpanItemId());
		SpanItem spanItem = (SpanItem)span.getItems().get(startCharPos.getItemIndex());
		if (spanItem instanceof Data) {
			// we have an data node
			ContextRegistry.getInstance().push(PartInstancePath.class,
					new PartInstancePath(startPositionInstance));
			IgnoreDataExceptionHandler.push();
			try {
				// The expression is resolved with the start part instance pushed as
				// PartInstancePath and with data exceptions suppressed. Only nodes whose
				// definition has data type TEXT are returned; anything else falls through to null.
				DataNode dataNode = startPositionInstance.getDataContainer().resolveDataNodeReference(
						((Data)spanItem).getExpression(), span, null, ScriptType.DATANODEREF);
				if (dataNode != null && dataNode.getDefinition() != null &&
						DataType.TEXT == dataNode.getDefinition().getDataType()) {
					return dataNode;
				}
			} finally {
				// The pops sit in finally, so both context stacks are restored whether resolution
				// returns, falls through or throws.
				ContextRegistry.getInstance().pop(PartInstancePath.class);
				IgnoreDataExceptionHandler.pop();
			}
		}
		return null;
	}

	private String getDataTextReplacement(String dataNodeValue,
			String correction, TextSelection selection, Document document) {
		TreePosition startPosition = selection.getStartPosition();
		AbstractPartInstance startPositionInstance = selection.getStartPositionInstance();
		Span span = (Span)startPosition.resolve(document);
		Span.CharPosition startCharPos  = span.getCharPosition(startPosition.getOffset(),
				startPosition.isInclusive(), startPositionInstance, startPosition.getSpanItemId());
		// The selected length is the end offset minus the start offset, and the splice uses the
		// offset within the Data item. Example: value "abcdefgh", item offset 2, start 5, end 8
		// and correction "xy" give "ab" + "xy" + "fgh" = "abxyfgh".
		int selectedLetters = selection.getEndPosition().getOffset() - startPosition.getOffset();
		String replaceNodeValue = dataNodeValue.substring(0, startCharPos.getItemOffset()) + correction +
				dataNodeValue.substring(startCharPos.getItemOffset() + selectedLetters);
		return replaceNodeValue;
	}

	/**
	 * Defers the real edit to execution time and keeps the resulting compound in mDelegate. Undo
	 * and redo forward to it.
	 */
	private static class ReplaceOperation extends AbstractOperation {
		private final Document mDocument;
		private final String mCorrection;
		private final Language mLanguage;

		Operation mDelegate;

		public ReplaceOperation(Document document, TextSelection textSelection,
				String correction, Language language) {
			super(false, textSelection, null);
			mDocument = document;
			mCorrection = correction;
			mLanguage = language;
		}

		@Override
		protected TreePosition doUndo(Element root) throws OperationFailedException {
			return mDelegate == null ? null : mDelegate.undo(root);
		}

		@Override
		protected TreePosition doRedo(Element root) throws OperationFailedException {
			return mDelegate == null ? null : mDelegate.redo(root);
		}

		@Override
		protected TreePosition doExecute(Element root) throws OperationFailedException {
			try {
				// Built from the initial selection against the document as it is at execution. A
				// failure is logged, not rethrown, so execution still returns normally.
				mDelegate = computeReplaceOperation(mDocument, getInitialTextSelection(),
						mCorrection, mLanguage);
			} catch (OperationFailedException e) {
				// without a delegate, undo and redo do nothing
				StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			}
			return getPosition();
		}

		public TextSelection getAfterTextSelection() {
			// Falls back to the initial selection when no delegate was built.
			return mDelegate == null ? getInitialTextSelection() : mDelegate.getTextSelection();
		}
	}

	/**
	 * Writes the value into the data node found under the given root. It reports that
	 * instantiation is required, that formatting is not partial and that undo and redo are
	 * allowed.
	 */
	private static class ReplaceDataOperation extends DataNodeValueChangeOperation {

		ReplaceDataOperation(DataNode dataNode, Object newVal, Object oldVal,
				TreePosition treePosition) {
			super(dataNode, newVal, oldVal, treePosition);
		}

		@Override
		protected void changeValue(Element root, Object value) {
			getDataNode(root).setValue(value);
		}

		@Override
		public boolean isFormattedPartially() {
			return false;
		}

		@Override
		public boolean isInstantiationRequired() {
			return true;
		}

		@Override
		public boolean isUndoRedoAllowed() {
			return true;
		}

	}

	private static Operation computeReplaceOperation(Document document, TextSelection selection, String replacement, Language language)
			throws OperationFailedException {
		PropertyValues values = new PropertyValues();
		values.put(HyphenationSpellcheckingProperties.LANGUAGE, language);
		Span span = (Span)selection.getStartPosition().resolve(document);
		AbstractPartInstance spanInstance = selection.getStartPositionInstance();
		// The compound is executed while still empty. Each step below is executed on its own
		// before it is added, and every failure path calls undo on the compound to roll back the
		// steps added so far.
		ComplexOperation operation = new ComplexOperation(false);
		operation.execute(document);
		ElementOperator elementOperator = new ElementOperator(document);
		Operation deleteOperation = elementOperator.delete(selection);
		// If the selection cannot be deleted, no operation is returned.
		if (deleteOperation == null) {
			operation.undo(document);
			return null;
		}
		deleteOperation.execute(document);
		operation.addOperation(deleteOperation);
		try {
			String[] currentUserRole = UserRolesContext.getUserRolesFromContext();
			// The insert is made at the selection start, with the user roles taken from the
			// current context.
			Operation textOperation = span.modifyText(selection.getStartPosition(), replacement,
					spanInstance, currentUserRole);
			textOperation.execute(document);
			operation.addOperation(textOperation);
			// replacement is stored in span
			selection = new TextSelection(selection.getStartPosition(), new TreePosition(span,
					selection.getStartPosition().getOffset() + replacement.length()), true,
					selection.getStartPositionInstance(), selection.getEndPositionInstance());
			// The after-selection covers exactly the inserted text. Example: start offset 4 and
			// "colour" (6 letters) give offsets 4 to 10 in the same span.
			operation.setTextSelectionAfter(selection);
			// The language is only set when one is given and it differs from the span's own.
			// Splitting first isolates the replacement, so the style change affects only the new
			// text.
			if (language != null && !((SpanStyle)span.getStyle()).getLanguage().equals(language)) {
				// language of span does not match takeover language, now we have to set the language
				ElementOperator operator = new ElementOperator(document);
				Operation splitOperation = operator.splitText(selection);
				if (splitOperation == null) {
					operation.undo(document);
					return null;
				}
				operation.addOperation(splitOperation);
				operation.setTextSelectionAfter(splitOperation.getTextSelection());
				// The span is resolved again because the split moved the replacement into a
				// different span.
				span = (Span)splitOperation.getTextSelection().getStartPosition().resolve(document);
				Operation spanStyleOperation = span.getStyleChangeOperation(values);
				if (spanStyleOperation == null) {
					operation.undo(document);
					return null;
				}
				spanStyleOperation.execute(document);
				operation.addOperation(spanStyleOperation);
			}
		} catch (OperationFailedException e) {
			// Steps already applied are rolled back before the failure is passed to the caller.
			operation.undo(document);
			throw e;
		}
		return operation;
	}

	/** For a list of text selections compute one complex operation that performs all
	 * replace actions. The selections are processed from the last one to the first one.
	 */
	public ComplexOperation getReplaceAllOperation(Document document,
			List<TextSelection> selections, String replacement, Language language) {
		ComplexOperation operation = new ComplexOperation(false);
		for (int i = selections.size() - 1; i >= 0; i--) {
			Operation replaceOperation = getReplaceOperation(document, selections.get(i),
					replacement, language);
			operation.addOperation(replaceOperation);
		}
		return operation;
	}

	public ComplexOperation getIgnoreOperation(Document document, TextSelection selection) {
		// Ignoring is not supported inside data nodes, so null is returned.
		DataNode dataNode = getTextDataNode(selection, document);
		if (dataNode != null) {
			// not supported for data nodes
			return null;
		}
		PropertyValues values = new PropertyValues();
		values.put(HyphenationSpellcheckingProperties.SPELLCHECKING, false);
		ComplexOperation operation = new ComplexOperation(false);
		try {
			operation.execute(document);
			// Parts at the selection start are resolved first, and that operation becomes the
			// first step of the compound.
			operation.addOperation(new PartResolveOperator().resolveParts(document, selection.getStartPosition(), selection));
			// spell checking is performed per span, so we have to create a new span here
			ElementOperator elementOperator = new ElementOperator(document);
			Operation deleteOperation = elementOperator.splitText(selection);
			if (deleteOperation == null) {
				operation.undo(document);
				return null;
			}
			operation.addOperation(deleteOperation);
			// The span to restyle is the one created by the split, found through the split's
			// resulting selection.
			Span span = (Span)deleteOperation.getTextSelection().getStartPosition().resolve(document);
			Operation spanStyleOperation = span.getStyleChangeOperation(values);
			spanStyleOperation.execute(document);
			operation.addOperation(spanStyleOperation);
			operation.setTextSelectionAfter(deleteOperation.getTextSelection());
			return operation;
		} catch (OperationFailedException e) {
			StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			try {
				operation.undo(document);
			} catch (OperationFailedException e1) {
				StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			}
			return null;
		}
	}

	public ComplexOperation getIgnoreAllOperation(Document document, List<TextSelection> selections) {
		ComplexOperation operation = new ComplexOperation(false);
		try {
			operation.execute(document);
			// Selections are handled from last to first, so later positions are changed before
			// earlier ones. Each result, including null, is added to the compound as returned.
			for (int i = selections.size() - 1; i >= 0; i--) {
				Operation complexOp = getIgnoreOperation(document, selections.get(i));
				operation.addOperation(complexOp);
			}
		} catch (OperationFailedException e) {
			StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			return null;
		}
		return operation;
	}

}
