/*
 * Builds the combined edit for deleting a text selection that runs from inside a span to a table,
 * removing the part of the span's text inside the selection, every element lying between the span
 * and the table, and the table itself or the chain of single-child ancestors it fills. compute
 * resolves the span, asks getStartTextDeleteOperation for the text cut and getTableParentToDelete
 * for the element to remove. It then lets the nested visitor collect element deletions by walking
 * outward from the span one ancestor level at a time, visiting siblings in the selection's
 * direction until the level of the common ancestor reaches the target. The deletions are sorted to
 * run from the back of the tree to the front, and the text cut is placed so the whole edit keeps
 * that order. getPositionAfterOperation supplies the tree position handed to the combined
 * operation, and any part instance met during the walk stops it.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorStartAdapter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class TableEndDeleteOperator
{
	/**
	 * Used only to resolve selection positions to their spans; the walk itself works on the
	 * resolved elements.
	 */
	private final Document mDocument;

	TableEndDeleteOperator(Document document)
	{
		mDocument = document;
	}

	/**
	 * Returns null when the walk yields no element deletions or fails without an
	 * OperationFailedException, even if the span still had text to cut; OperationFailedException
	 * from any step propagates to the caller.
	 */
	Operation compute(TextSelection selection, String[] userRoles, Table startTable, Table endTable)
		throws OperationFailedException {
		// Forward selections use the start position and backward ones the end position, so this is
		// the same span that getStartTextDeleteOperation trims, and the outward walk starts from
		// it.
		Span endSpan = (Span) (selection.isForwardDirection() ? selection.getStartPosition() :
			selection.getEndPosition()).resolve(mDocument);
		Operation textDeletion = getStartTextDeleteOperation(selection, userRoles);
		Element toDelete = getTableParentToDelete(selection, startTable, endTable);
		// Passing whether a text cut exists lets deleteElement decide whether a failing deletion
		// of an empty element may still be ignored.
		List<Operation> operations = new TableEndDeletionVisitor().getDeleteOperations(endSpan, toDelete,
			selection.isForwardDirection(), textDeletion != null);
		if (Utils.isEmpty(operations)) { return null; }
		TreePosition position = getPositionAfterOperation(selection, operations);
		ComplexOperation complexOperation = new ComplexOperation(false, selection, position);
		complexOperation.addOperations(operations);
		// Element deletions are already sorted back to front; forward, the text cut lies before
		// all of them and goes last, while backward it lies after them and goes first, so the
		// combined edit still runs from the back of the tree to the front.
		if (selection.isForwardDirection())
			complexOperation.addOperation(textDeletion);
		else
			complexOperation.addOperation(0, textDeletion);
		return complexOperation;
	}

	/**
	 * Yields the operation trimming the span at the selection's near edge, or null when that span
	 * contributes no characters to the selection.
	 */
	private Operation getStartTextDeleteOperation(TextSelection selection, String[] userRoles)
		throws OperationFailedException {
		if (selection.isForwardDirection()) {
			TreePosition startPosition = selection.getStartPosition();
			Span startSpan = (Span) startPosition.resolve(mDocument);
			// Forward, only the characters after the offset are removed, so an offset equal to the
			// span length (for example 7 in a 7-character span) leaves nothing to delete and falls
			// through to null.
			if (startPosition.getOffset() < startSpan.length(selection.getStartPositionInstance()))
				return startSpan.deleteEnd(startPosition, selection.getStartPositionInstance(), userRoles);
		} else {
			TreePosition endPosition = selection.getEndPosition();
			Span endSpan = (Span) endPosition.resolve(mDocument);
			// Backward, characters 0 up to the offset are removed; offset 0 means the selection
			// begins at the span start and nothing is cut.
			if (endPosition.getOffset() > 0)
				return endSpan.deleteText(0, endPosition.getOffset(), false, selection.getEndPositionInstance(),
					userRoles);
		}
		return null;
	}

	/**
	 * Picks the table at the far end of the selection, then widens it to ancestors that contain
	 * nothing else, so removing the table does not leave empty wrappers; returns null when both
	 * tables are null.
	 */
	private Element getTableParentToDelete(TextSelection selection, Table startTable, Table endTable)
	{
		Element toDelete;
		// With both tables known, the one away from the span is removed: forward the end table,
		// backward the start table.
		if (startTable != null && endTable != null)
			toDelete = (selection.isForwardDirection() ? endTable : startTable);
		else
			toDelete = (startTable == null) ? endTable : startTable;
		// Example: a table that is the only child of a container, which is one of three children
		// of a section, widens to the container and stops there because the section has other
		// children.
		while (toDelete != null && toDelete.getParent().getChildren().size() == 1)
		{
			Element parent = toDelete.getParent();
			// A part that carries insertion point rules is never taken over, so the climb stops
			// below it and the child is removed instead.
			if (parent instanceof Part && ((Part) parent).getInsertionPointRules() != null)
				break;
			toDelete = parent;
		}
		return toDelete;
	}

	/**
	 * Forward, the removed elements all lie after the start position, so it is returned unchanged.
	 */
	private TreePosition getPositionAfterOperation(TextSelection selection, List<Operation> deletions)
	{
		if (selection.isForwardDirection())
			return selection.getStartPosition();
		else
		{
			// The depth of the common ancestor of both selection ends marks the level below which
			// deletions can still shift the end position's indexes.
			TreePosition startingPoint = TreePosition.getClosestCommonParent(selection.getStartPosition(), selection
				.getEndPosition());
			int rootChildIndex = startingPoint.length();
			// Starts from the end position's index path with offset 0, keeping its inclusive flag,
			// and lowers indexes for each earlier sibling removed.
			TreePosition position = new TreePosition(selection.getEndPosition(), 0, selection.getEndPosition()
				.isInclusive());
			for (Operation operation : deletions)
			{
				TreePosition deletionPosition = operation.getPosition();
				TreePosition commonParent = TreePosition.getClosestCommonParent(deletionPosition, selection
					.getStartPosition());
				// A deletion counts when it is not on the start position's ancestor path or lies
				// at most one level below the common ancestor.
				if (!commonParent.isInParentTreeOf(selection.getStartPosition()) ||
					(deletionPosition.length() <= rootChildIndex + 1))
				{
					// The deleted element's own level is the last entry of its path; for a
					// deletion at depth 3 the entry at index 2 drops by one, for example from 5 to
					// 4.
					int index = deletionPosition.length() - 1;
					position.setPosition(index, position.getPosition(index) - 1);
				}
			}
			return position;
		}
	}

	/**
	 * Collects deletions for every element strictly between the span and the target element,
	 * walking up from the span and, at each ancestor, visiting only the siblings beyond the
	 * previous level's child in the walking direction.
	 */
	private static final class TableEndDeletionVisitor extends DOMVisitorStartAdapter
	{
		/**
		 * Tree positions of the span and of the element to remove; checkElement compares visited
		 * elements against their ancestor paths.
		 */
		private TreePosition mStartPosition;
		private TreePosition mEndPosition;
		/**
		 * Once the walk reaches this ancestor level, descent switches from removing siblings to
		 * seeking and removing the target element.
		 */
		private TreePosition mCommonParent;
		/**
		 * The element whose deletion ends the walk with ABORT.
		 */
		private Element mEnd;
		/**
		 * True when the span text is cut, which counts as content already deleted.
		 */
		private boolean mTextDeleted;
		private List<Operation> mOperations;
		/**
		 * Current ancestor level of the walk, moved up one step by each getParent call.
		 */
		private TreePosition mPosition;
		/**
		 * Child index at mPosition of the level just left; children of mParent are visited
		 * starting next to it.
		 */
		private int mLastIndex;
		/**
		 * Ancestor currently being visited; getChildrenStartIndex recognises it to skip
		 * already-handled children.
		 */
		private Element mParent;
		private boolean mForward;
		/**
		 * Set once mPosition equals the common ancestor; after that getParent returns null, ending
		 * the walk at that level.
		 */
		private boolean mCommonParentVisited;

		/**
		 * All walk state is reset here, so the visitor can be reused, but calls must not overlap.
		 */
		List<Operation> getDeleteOperations(Element start, Element end, boolean forward, boolean textDeleted)
			throws OperationFailedException {
			mStartPosition = new TreePosition(start);
			mEndPosition = new TreePosition(end);
			mCommonParent = TreePosition.getClosestCommonParent(mStartPosition, mEndPosition);
			mEnd = end;
			mOperations = new ArrayList<Operation>();
			mPosition = new TreePosition(mStartPosition);
			mCommonParentVisited = false;
			// The first getParent call records the span's index in its parent and moves mPosition
			// up to that parent.
			mParent = getParent(start);
			mForward = forward;
			mTextDeleted = textDeleted;
			do
			{
				if (mParent == null)
					return null;
				try
				{
					// ABORT comes either from reaching the target element or from a part instance,
					// and in both cases the deletions gathered so far are returned.
					DOMVisitorResult result = mParent.accept(this, null);
					if (DOMVisitorResult.ABORT == result)
						return computeResult();
				}
				catch (DOMVisitorException e)
				{
					// Only an OperationFailedException wrapped by deleteElement is rethrown; any
					// other visitor failure makes the whole walk yield null.
					Throwable cause = e.getCause();
					if (cause instanceof OperationFailedException)
						throw (OperationFailedException) cause;
					return null;
				}
				mParent = getParent(mParent);
			}
			while (mParent != null);
			return computeResult();
		}

		private Element getParent(Element current)
		{
			if (mCommonParentVisited)
				return null;
			// Must run before moving up, since the last index of the current path is the child
			// position to continue from at the parent level.
			mLastIndex = mPosition.getLastChildIndex();
			mPosition = mPosition.getParent();
			mCommonParentVisited = mCommonParent.equalElement(mPosition);
			return current.getParent();
		}

		/**
		 * Applying deletions from later positions first keeps the index path of every operation
		 * still waiting valid.
		 */
		private List<Operation> computeResult() throws OperationFailedException {
			// sort in reverse order
			Collections.sort(mOperations, new AbstractOperation.ReverseOrderOperationComparator());
			return mOperations;
		}

		/**
		 * Before the common ancestor level, ancestors of the span are descended into and every
		 * other visited element is deleted whole; at that level, ancestors of the target are
		 * descended into, the target is deleted and stops the walk, and every other element is
		 * deleted whole.
		 */
		private DOMVisitorResult checkElement(AbstractElement element) throws DOMVisitorException
		{
			TreePosition position = new TreePosition(element);
			if (mCommonParentVisited)
			{
				if (position.equalElement(mCommonParent))
					return DOMVisitorResult.CONTINUE;
				else if (element == mEnd)
				{
					deleteElement(position, element);
					return DOMVisitorResult.ABORT;
				}
				else if (position.isInParentTreeOf(mEndPosition))
					return DOMVisitorResult.CONTINUE;
				else
				{
					deleteElement(position, element);
					return DOMVisitorResult.SKIP_CHILDREN;
				}
			}
			else if (!position.isInParentTreeOf(mStartPosition))
			{
				deleteElement(position, element);
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			else
				return DOMVisitorResult.CONTINUE;
		}

		/**
		 * Failures are wrapped in DOMVisitorException because the visitor methods may only throw
		 * that type; getDeleteOperations unwraps them.
		 */
		private void deleteElement(TreePosition position, AbstractElement element) throws DOMVisitorException {
			try
			{
				mOperations.add(new ElementDeleteOperator(position, element).compute(true));
			}
			catch (OperationFailedException e)
			{
				// an empty element that cannot be deleted is skipped while nothing has been deleted yet
				if (hasDeletedContent() || (element.getChildCount() != 0))
					throw new DOMVisitorException(e);
			}
		}

		private boolean hasDeletedContent() {
			return (mTextDeleted || !mOperations.isEmpty());
		}

		/**
		 * At the ancestor being visited, children start next to the one the walk came from, for
		 * example at 3 forward or 1 backward when the span's branch is child 2; deeper elements
		 * are visited from their first or last child.
		 */
		@Override
		public int getChildrenStartIndex(Element current)
		{
			if (current == mParent)
				return mForward ? mLastIndex + 1 : mLastIndex - 1;
			else
				return mForward ? 0 : current.getChildren().size() - 1;
		}

		/**
		 * Exclusive bounds: forward stops at the child count, backward stops below index 0.
		 */
		@Override
		public int getChildrenEndIndex(Element current)
		{
			return mForward ? current.getChildren().size() : -1;
		}

		@Override
		public int getChildrenVisitingIncrement(Element current)
		{
			return mForward ? 1 : -1;
		}

		@Override
		public boolean isVisitingForward() {
			return mForward;
		}

		/**
		 * Every structural element goes through checkElement, which decides between descending,
		 * deleting whole, or stopping at the target.
		 */
		@Override
		public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		/**
		 * Meeting a part instance stops the whole walk, so content beyond it in the walking
		 * direction is never deleted.
		 */
		@Override
		public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData)
			throws DOMVisitorException {
			// no deletion allowed
			return DOMVisitorResult.ABORT;
		}

		@Override
		public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitColumnStart(Column element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		/**
		 * Numbering is never deleted itself, but its children are still visited and checked.
		 */
		@Override
		public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
			return DOMVisitorResult.CONTINUE;
		}

		@Override
		public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		/**
		 * Parts, part references and part selectors follow the same rules as plain elements; only
		 * part instances stop the walk.
		 */
		@Override
		public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitSectionPartStart(SectionPart element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitParPartStart(ParPart element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitTablePartStart(TablePart element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitRowPartStart(RowPart element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance element, Map userData)
			throws DOMVisitorException {
			// no deletion allowed
			return DOMVisitorResult.ABORT;
		}

		@Override
		public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance element, Map userData)
			throws DOMVisitorException {
			// no deletion allowed
			return DOMVisitorResult.ABORT;
		}

		@Override
		public DOMVisitorResult visitContainerPartInstanceStart(ContainerPartInstance element, Map userData)
			throws DOMVisitorException {
			// no deletion allowed
			return DOMVisitorResult.ABORT;
		}

		@Override
		public DOMVisitorResult visitParPartInstanceStart(ParPartInstance element, Map userData)
			throws DOMVisitorException {
			// no deletion allowed
			return DOMVisitorResult.ABORT;
		}

		@Override
		public DOMVisitorResult visitTablePartInstanceStart(TablePartInstance element, Map userData)
			throws DOMVisitorException {
			// no deletion allowed
			return DOMVisitorResult.ABORT;
		}

		@Override
		public DOMVisitorResult visitRowPartInstanceStart(RowPartInstance element, Map userData)
			throws DOMVisitorException {
			// no deletion allowed
			return DOMVisitorResult.ABORT;
		}

		@Override
		public DOMVisitorResult visitDocumentPartRefStart(DocumentPartRef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitSectionPartRefStart(SectionPartRef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitContainerPartRefStart(ContainerPartRef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitParPartRefStart(ParPartRef element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitTablePartRefStart(TablePartRef element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitRowPartRefStart(RowPartRef element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitRootPartRefStart(RootPartRef element, Map userData) throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitDocumentPartSelectorStart(DocumentPartSelector element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitSectionPartSelectorStart(SectionPartSelector element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitContainerPartSelectorStart(ContainerPartSelector element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitParPartSelectorStart(ParPartSelector element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitTablePartSelectorStart(TablePartSelector element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitRowPartSelectorStart(RowPartSelector element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		/**
		 * External objects and extension definitions are checked like any other structural element
		 * and can be deleted whole.
		 */
		@Override
		public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitDocumentExtensionDefStart(DocumentExtensionDef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitRowExtensionDefStart(RowExtensionDef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitSectionExtensionDefStart(SectionExtensionDef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		@Override
		public DOMVisitorResult visitTableExtensionDefStart(TableExtensionDef element, Map userData)
			throws DOMVisitorException {
			return checkElement(element);
		}

		/**
		 * Inline fields, buttons, signatures, label containers and images are never deleted by
		 * this walk, and their children are still visited.
		 */
		@Override
		public DOMVisitorResult visitInlineFieldStart(InlineField element, Map userData) throws DOMVisitorException {
			// ignore
			return DOMVisitorResult.CONTINUE;
		}

		@Override
		public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton element, Map userData)
			throws DOMVisitorException {
			// ignore
			return DOMVisitorResult.CONTINUE;
		}

		@Override
		public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton element, Map userData)
			throws DOMVisitorException {
			// ignore
			return DOMVisitorResult.CONTINUE;
		}

		@Override
		public DOMVisitorResult visitInlineSignatureStart(InlineSignature element, Map userData)
			throws DOMVisitorException {
			// ignore
			return DOMVisitorResult.CONTINUE;
		}

		@Override
		public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData)
			throws DOMVisitorException {
			// ignore
			return DOMVisitorResult.CONTINUE;
		}

		@Override
		public DOMVisitorResult visitInlineImageStart(InlineImage element, Map userData)
			throws DOMVisitorException {
			// ignore
			return DOMVisitorResult.CONTINUE;
		}
	}
}
