/*
 * Turns the deletion of an element and its subtree into one ComplexOperation. compute runs the
 * inner ElementDeletion visitor over the root. The visitor first checks the user's roles, then has
 * each visited element's parent produce a deleteChild operation; table headers and footers go
 * through the table's removeTableElement instead. The collected operations are sorted with the
 * reverse-order comparator, and the root's operation is dropped when the root itself is kept.
 * compute then picks the "after" position, marks the result for instantiation when a part, part
 * reference or selector was deleted, and returns null when nothing is left to do.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Splits given tree and creates operation to delete the sub-tree on one side.
 */
class ElementDeleteOperator {
	/**
	 * Built with new TreePosition(position) rather than kept as the caller's object. It becomes
	 * the start position of the returned ComplexOperation and is compared against the root and the
	 * last operation when the after position has to be derived.
	 */
	private final TreePosition mPosition;
	private final Element mRoot;
	/**
	 * A null list selects plain ElementDeletion; a non-null list selects SkipableElementDeletion.
	 * Elements in the list are still deleted, but their children are not visited. Membership is
	 * tested with List.contains, so equals decides.
	 */
	private final List<? extends Element> mSkipElements;
	
	/**
	 * Uses no skip list, so compute always runs the plain ElementDeletion visitor.
	 */
	public ElementDeleteOperator(TreePosition position, Element root) {
		this(position, root, null);
	}
	
	public ElementDeleteOperator(TreePosition position, Element root, List<? extends Element> skipElements) {
		mPosition = new TreePosition(position);
		mRoot = root;
		mSkipElements = skipElements;
	}

	/**
	 * Passes the position of the root's parent as after. A constructor never yields null, so the
	 * branch that derives after in the overload never runs on this path, and a null instance is
	 * never used to measure a span here.
	 */
	Operation compute(boolean deleteRoot) throws OperationFailedException {
		return compute(deleteRoot, new TreePosition(mRoot.getParent()), null);
	}
	
	/**
	 * Returns null when the visitor leaves no operations. For example, deleteRoot false on a root
	 * whose visit records only its own deletion gives one operation, which getOperations removes,
	 * so nothing is wrapped. Access denial and visitor failures arrive as OperationFailedException
	 * from getOperations.
	 */
	Operation compute(boolean deleteRoot, TreePosition after, AbstractPartInstance instance) throws OperationFailedException {
		// The choice depends only on whether a skip list was supplied; an empty list still selects
		// the skipping variant.
		ElementDeletion deletion = mSkipElements == null ? new ElementDeletion(deleteRoot) : new SkipableElementDeletion(deleteRoot);
		List<Operation> operations = deletion.getOperations();
		
		if (!operations.isEmpty()) {
			if (after == null) {
				// mPosition is before root in tree => spans will be combined before root => After = mPosition
				TreePosition elementPosition = new TreePosition(mRoot);
				// compareTo below zero means the operator's position lies before the root in
				// document order, so it can serve directly as the after position.
				if (mPosition.compareTo(elementPosition) < 0) {
					after = mPosition;
				} else {
					// After the reverse-order sort, the last operation is the one the comparator
					// puts last. Its position is combined with mPosition to find where the
					// document continues.
					TreePosition lastPosition = operations.get(operations.size() - 1).getPosition();
					TreePosition common = TreePosition.getClosestCommonParent(lastPosition, mPosition);
					// This is mPosition's index at the deepest level of the common parent, minus
					// one. An index of 0 gives -1, which means there is no earlier sibling and the
					// else branch climbs instead.
					int prevChild = mPosition.getPosition(common.length() - 1) - 1;
					if (prevChild >= 0) {
						// Moves the common position one sibling back. The text end of that
						// sibling's subtree becomes the after point.
						common.prevSibling();
						after = new TreePosition(common);
						Element element = after.resolve(mRoot);
						// Searches the earlier sibling's subtree for its final span. If none is
						// found, after stays on the sibling element itself.
						Span span = ElementFinder.findLastSpan(element, true);
						if (span != null) {
							// Places after at the end of the span. The length is measured for the
							// given part instance, so the offset depends on which instance the
							// caller passed.
							after = new TreePosition(span, span.length(instance));
						}
					} else {
						// If the common position names the same element as the last operation,
						// that element is being deleted. In that case after moves to its parent so
						// that it never refers to a removed node.
						if (common.equalElement(lastPosition)) {
							common.parent();    // close common parent
						}
						after = new TreePosition(common);
					}
				}			
			}

			// The operator's position is the start and the derived or given position is the after
			// point. The operations are added after the instantiate flag is set.
			ComplexOperation operation = new ComplexOperation(false, mPosition, after);
			// Set to true whenever the visitor deleted a part, a part reference or a part selector
			// during this run.
			operation.setInstantiate(deletion.isPartDeleted());
			operation.addOperations(operations);
			return operation;
		}
		return null;
	}
	
	/**
	 * Static helper that works on the supplied root instead of mRoot. It has three cases. With a
	 * later sibling after the common branch, the result is the end of that sibling's last span.
	 * With only an earlier sibling, the result is the end of that sibling's last span. With
	 * neither, the result is the common position itself, or its parent when that position is the
	 * last operation's element.
	 */
	public static TreePosition resolveAfterPosition(TreePosition position, TreePosition lastPosition, 
			Element root, AbstractPartInstance instance) {
		TreePosition commonParentPosition = TreePosition.getClosestCommonParent(lastPosition, position);
		// The common parent's last index is the slot of position's branch inside parentPosition.
		// Comparing it with the parent's child count tells whether a later sibling exists.
		int lastPositionIndex = position.getPosition(commonParentPosition.length() - 1);
		TreePosition parentPosition = commonParentPosition.getParent();
		Element parent = parentPosition.resolve(root);
		TreePosition after;
		// Example: with 5 children and the branch at index 2, 5 > 3 holds, so the sibling at index
		// 3 is used.
		if (parent.getChildren().size() > lastPositionIndex + 1) {
			after = new TreePosition(commonParentPosition);
			after.nextSibling();
			Element element = after.resolve(root);
			Span span = ElementFinder.findLastSpan(element);
			if (span != null) {
				after = new TreePosition(span, span.length(instance));
			}
			int index = commonParentPosition.length() - 1;
			// Resets the index at the common depth to the common branch's own index. The path
			// still follows the later sibling's subtree below that depth. In the example above,
			// the path descends through child 3 and then has its index at that depth set back to
			// 2.
			after.setPosition(index, commonParentPosition.getPosition(index));
		} else {
			// Reached when the common branch is the parent's last child. An index of 0 leaves no
			// earlier sibling, so the fallback in the else branch applies.
			int prevChildIndex = lastPositionIndex - 1;
			if (prevChildIndex >= 0) {
				commonParentPosition.prevSibling();
				after = new TreePosition(commonParentPosition);
				Element element = after.resolve(root);
				Span span = ElementFinder.findLastSpan(element);
				if (span != null) {
					after = new TreePosition(span, span.length(instance));
				}
			} else {
				// Same rule as in compute: never end on the element the last operation names; use
				// its parent instead.
				if (commonParentPosition.equalElement(lastPosition)) {
					commonParentPosition.parent();
				}
				after = new TreePosition(commonParentPosition);
			}
		}
		return after;
	}

	/**
	 * Mirrors resolveAfterPosition in the same three cases but returns the element, either the
	 * found last span or the sibling element itself. It never adjusts an index, because no path is
	 * produced.
	 */
	public static Element resolveAfterElement(TreePosition position, TreePosition lastPosition, 
			Element root, AbstractPartInstance instance) {
		TreePosition commonParentPosition = TreePosition.getClosestCommonParent(lastPosition, position);
		int lastPositionIndex = position.getPosition(commonParentPosition.length() - 1);
		TreePosition parentPosition = commonParentPosition.getParent();
		Element parent = parentPosition.resolve(root);
		Element result;
		if (parent.getChildren().size() > lastPositionIndex + 1) {
			TreePosition after = new TreePosition(commonParentPosition);
			after.nextSibling();
			Element element = after.resolve(root);
			Span span = ElementFinder.findLastSpan(element);
			result = span != null ? span : element;
		} else {
			int prevChildIndex = lastPositionIndex - 1;
			if (prevChildIndex >= 0) {
				commonParentPosition.prevSibling();
				TreePosition after = new TreePosition(commonParentPosition);
				Element element = after.resolve(root);
				Span span = ElementFinder.findLastSpan(element);
				result = span != null ? span : element;
			} else {
				if (commonParentPosition.equalElement(lastPosition)) {
					commonParentPosition.parent();
				}
				// Resolves the common position, or its parent when that position is the last
				// operation's element, against the supplied root.
				result = commonParentPosition.resolve(root);
			}
		}
		return result;
	}

	/**
	 * Visitor that records one operation per deleted node in mOperations and notes whether any
	 * part-related node was removed. Its Start methods decide per node type whether to record a
	 * deletion and whether to descend into the node's children.
	 */
	private class ElementDeletion extends DOMVisitorAdapter {
		private final boolean mDeleteRoot;
		/**
		 * Roles are read once from the context when the visitor is built. The same roles serve the
		 * up-front check and the per-part rights checks during the visit.
		 */
		private final String[] mUserRoles;
		/**
		 * Filled in visiting order, then sorted and possibly trimmed in getOperations before being
		 * returned to compute.
		 */
		private final List<Operation> mOperations = new ArrayList<Operation>();
		/**
		 * Reset at the start of each getOperations call and set by deletePartElement and
		 * deletePartSelectorElement. compute reads it to decide whether the ComplexOperation must
		 * instantiate.
		 */
		private boolean mPartDeleted;
		
		ElementDeletion(boolean deleteRoot) {
			super(false, null);
			mDeleteRoot = deleteRoot;
			mUserRoles = UserRolesContext.getUserRolesFromContext();
		}

		@Override
		public boolean visitTranslationsDisabled() {
			// Translations are deleted explicitly in visitParStart
			return true;
		}
		
		@Override
		protected boolean isSelectedInSelector(AbstractPartInstance instance) {
			// Selectors are removed also, when they are in selected part or in selector...
			return true;
		}

		@Override
		public int getChildrenStartIndex(Element current) {
			// Visit children of a translation starting with the last one
			if (current instanceof Translation) {
				// Together with getChildrenEndIndex and getChildrenVisitingIncrement, this walks a
				// translation's children from last to first. For 3 children the indices are 2, 1
				// and 0. The three overrides must be changed together, or the walk breaks.
				return ((Translation) current).getChildCount() - 1;
			} else {
				return super.getChildrenStartIndex(current);
			}
		}

		@Override
		public int getChildrenEndIndex(Element current) {
			if (current instanceof Translation) {
				return -1;
			} else {
				return super.getChildrenEndIndex(current);
			}
		}

		@Override
		public int getChildrenVisitingIncrement(Element current) {
			// Visit children of a translation backwards
			if (current instanceof Translation) {
				return -1;
			} else {
				return super.getChildrenVisitingIncrement(current);
			}
		}
		
		/**
		 * Follows a fixed order: check roles, mark a model deletion, visit the root, always clear
		 * the flag, sort, then drop the root's operation if the root is kept.
		 */
		List<Operation> getOperations() throws OperationFailedException {
			// The check runs before the visit, so a denied deletion collects no operations and
			// leaves the thread-local flag untouched.
			if (!checkUserRoles()) {
				throw new DeleteOperator.ElementDeletionAccesDeniedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
			}
			try {
				mPartDeleted = false;
				// The flag is only raised for model deletions, so checks that run during the visit
				// see a model deletion as their starting value.
				if (isModelDeletion()) {
					setInModelDeletion(true);
				}
				try {
					mRoot.accept(this, null);
				} finally {
					// Cleared to false in finally, so the flag is reset even when the visit
					// throws.
					setInModelDeletion(false);
				}
			} catch (DOMVisitorException e) {
				// Every visitor failure, including a wrapped OperationFailedException from a
				// table, is reported with the access-denied message. The original exception is
				// kept as the cause.
				throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied(), e);
			}
			Collections.sort(mOperations, new AbstractOperation.ReverseOrderOperationComparator());

			// delete last operation if we do not delete root...
			if (!mDeleteRoot) {
				// Requires at least one collected operation. On an empty list, remove(size() - 1)
				// throws IndexOutOfBoundsException.
				mOperations.remove(mOperations.size() - 1);
			}
			
			return mOperations;
		}
		
		private boolean isModelDeletion() {
			// A model deletion means the root itself is being deleted and is either a part
			// reference or a part with a non-empty editor-resolved URI.
			if (mDeleteRoot && (mRoot instanceof PartRef || mRoot instanceof Part && !Utils.isEmpty(((Part) mRoot).getEditorResolvedUri()))) {
				return true;
			}
			return false;
		}
		
		private void setInModelDeletion(boolean value) {
			// Writes the per-thread flag shared by all operators. checkUserRoles reads it back as
			// its starting value.
			mInModelDeletion.set(Boolean.valueOf(value));
		}
		
		boolean isPartDeleted() {
			return mPartDeleted;
		}
		
		private boolean checkUserRoles() {
			// Check whether roles of user allow deletion
			boolean modelDeletion = Boolean.TRUE.equals(mInModelDeletion.get());
			if (mDeleteRoot && mRoot instanceof AbstractElement) {
				// Deleting a temporary root is allowed outright, before any part rights are
				// consulted.
				if (((AbstractElement) mRoot).isTemporary()) {
					return true;
				}
				if (isModelDeletion()) {
					modelDeletion = true;
				}
			}
			
			Part toCheck = ElementFinder.getParentPart(mRoot);
			if (toCheck != null && toCheck == mRoot && mDeleteRoot) {
				// When the nearest part is the root itself and the root is being deleted, the
				// rights of the part enclosing the root's parent decide instead.
				toCheck = ElementFinder.getParentPart(toCheck.getParent());
			}
			if (toCheck == null) {
				// Elements outside any part have no rights to check, so deletion is allowed.
				return true;
			}

			// isAllowed fills this holder with the part whose insertion-point rules apply, and its
			// freetext flag is read below.
			AbstractPart.Holder partWithInsertionPointRules = new AbstractPart.Holder();  
			boolean isEditAllowed = toCheck.isAllowed(mUserRoles, PartOperation.EDIT, partWithInsertionPointRules);
			// EDIT is always required. Outside a model deletion, freetext insertion must also be
			// enabled. For example, EDIT allowed with freetext disabled is denied for an ordinary
			// deletion but allowed for a model deletion.
			if (!isEditAllowed || !modelDeletion && !partWithInsertionPointRules.isFreetextInsertionEnabled()) {
				return false;
			}
			return true;
		}
		
		/**
		 * The base version never returns SKIP_CHILDREN, so the SKIP_CHILDREN checks in the Start
		 * methods only take effect in SkipableElementDeletion. ABORT is returned for a parentless
		 * element. Methods that test only for SKIP_CHILDREN still go on to the adapter's visit in
		 * that case.
		 */
		protected DOMVisitorResult deleteElement(Element element) {
			AbstractElement parent = (AbstractElement) element.getParent();
			if (parent != null) {
				// The ignore flag is set for every element except the root element
				boolean ignore = !element.equals(mRoot); 
				Operation operation = parent.deleteChild(element, ignore);
				mOperations.add(operation);
				return DOMVisitorResult.CONTINUE;
			}
			return DOMVisitorResult.ABORT; 
		}
		
		private DOMVisitorResult deletePartElement(Part part, PartRef reference) throws DOMVisitorException {
	    	// Check the rights on the part...
			if (part != null && !part.canBeEdited(mUserRoles) && !part.canBeRemoved(mUserRoles, getCurrentInstance())) {
				// A part is spared only when it can be neither edited nor removed in the current
				// instance. Nothing is recorded, mPartDeleted is unchanged, and its children are
				// not visited. A null part, such as a reference with no resolved part, passes
				// through, and the reference is deleted.
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			mPartDeleted = true;
			// For references, the rights come from the referenced part, but the reference node is
			// what gets removed.
			if (reference == null) {
				return deleteElement(part);
			} else {
				return deleteElement(reference);
			}
		}
		
		private DOMVisitorResult deletePartSelectorElement(PartSelector element) {
			// Selectors are removed without any rights check and count as a part deletion for
			// instantiation.
			mPartDeleted = true;
			return deleteElement(element);
		}

		@Override
		public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException {
			// The same pattern applies to the Start methods below: record the deletion, stop
			// descending only on SKIP_CHILDREN, and otherwise let the adapter continue into the
			// children.
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitRootStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element, null)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitRootPartStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException {
			// A root part instance is neither deleted nor descended into, so it contributes no
			// operations.
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		
		@Override
		public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitDocumentStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitSectionStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitAttachmentSectionStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitContainerStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitInlineLabelContainerStart(InlineLabelContainer element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitInlineLabelContainerStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitOptionalContainerStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitStaticContainerStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
			// When SkipableElementDeletion skips this paragraph, the method returns here, so its
			// translations are not deleted either.
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			DOMVisitorResult visitParStart = super.visitParStart(element, userData);
			// Delete also translations...
			ItemList<Translation> translations = element.getTranslations();
			for (Translation translation : translations) {
				// The result of deleteElement is ignored. accept then walks the translation's
				// children last to first, using the index overrides above, so their contents are
				// deleted as well.
				deleteElement(translation);
				translation.accept(this, userData);
			}
			return visitParStart;
		}
		
		@Override
		public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitSpanStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitImageStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTableStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
			// The header's parent is passed as its table. Headers and footers bypass deleteElement
			// unless they are the kept root.
			return deleteTableElement(element, element.getParent());
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
			return deleteTableElement(element, element.getParent());
		}

		protected DOMVisitorResult deleteTableElement(TableElement element, Table table) throws DOMVisitorException {
			// Without a table, nothing is recorded and the visit aborts.
			if (table == null) {
				return DOMVisitorResult.ABORT;
			}
			// Every header or footer is removed through its table, except the root when the root
			// is being kept. In that case the root goes through deleteElement, and getOperations
			// later drops the operation it records.
			if (element != mRoot || mDeleteRoot) {
				try {
					// One removeTableElement operation covers the whole header or footer, so its
					// children are not visited and get no operations of their own.
					mOperations.add(table.removeTableElement(new TreePosition(element), element));
				} catch (OperationFailedException e) {
					// Wrapped so it can leave the visitor. getOperations turns it back into an
					// OperationFailedException.
					throw new DOMVisitorException(e);
				}
				return DOMVisitorResult.SKIP_CHILDREN;
			} else {
				return deleteElement(element);
			}
		}
		
		@Override
		public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitRowStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitColumnStart(Column element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitColumnStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitCellStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitNumberingStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element, null)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitDocumentPartStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitSectionPartStart(SectionPart element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element, null)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitSectionPartStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element, null)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitContainerPartStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitParPartStart(ParPart element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element, null)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitParPartStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitTablePartStart(TablePart element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element, null)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTablePartStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitRowPartStart(RowPart element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element, null)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitRowPartStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitContainerPartRefStart(ContainerPartRef element, Map userData) throws DOMVisitorException {
			// The Ref variants check rights on the referenced part but delete the reference node
			// itself.
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element.getPart(), element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitContainerPartRefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitDocumentPartRefStart(DocumentPartRef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element.getPart(), element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitDocumentPartRefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitParPartRefStart(ParPartRef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element.getPart(), element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitParPartRefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitRootPartRefStart(RootPartRef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element.getPart(), element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitRootPartRefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitRowPartRefStart(RowPartRef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element.getPart(), element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitRowPartRefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitSectionPartRefStart(SectionPartRef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element.getPart(), element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitSectionPartRefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitTablePartRefStart(TablePartRef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartElement(element.getPart(), element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTablePartRefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitParExtensionDefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitContainerExtensionDefStart(ContainerExtensionDef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitContainerExtensionDefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitDocumentExtensionDefStart(DocumentExtensionDef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitDocumentExtensionDefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitRowExtensionDefStart(RowExtensionDef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitRowExtensionDefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitSectionExtensionDefStart(SectionExtensionDef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitSectionExtensionDefStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitTableExtensionDefStart(TableExtensionDef element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deleteElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTableExtensionDefStart(element, userData);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitExternalObjectStart(
		 * de.dorrevia.mtext.tonic.dom.AbstractExternalObject, java.util.Map)
		 */
		@Override
		public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject element, Map userData) throws DOMVisitorException {
			// Returns deleteElement's result directly, so an ABORT for a parentless object reaches
			// the adapter, unlike the Start methods that only test for SKIP_CHILDREN.
			return deleteElement(element);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitDocumentPartSelectorStart(
		 * de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector, java.util.Map)
		 */
		@Override
		public DOMVisitorResult visitDocumentPartSelectorStart(DocumentPartSelector element, Map userData) throws DOMVisitorException {
			// The selector variants all delete the selector and mark a part deletion before
			// optionally descending.
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartSelectorElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitDocumentPartSelectorStart(element, userData);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitSectionPartSelectorStart(
		 * de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector, java.util.Map)
		 */
		@Override
		public DOMVisitorResult visitSectionPartSelectorStart(SectionPartSelector element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartSelectorElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitSectionPartSelectorStart(element, userData);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitContainerPartSelectorStart(
		 * de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector, java.util.Map)
		 */
		@Override
		public DOMVisitorResult visitContainerPartSelectorStart(ContainerPartSelector element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartSelectorElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitContainerPartSelectorStart(element, userData);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitParPartSelectorStart(
		 * de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector, java.util.Map)
		 */
		@Override
		public DOMVisitorResult visitParPartSelectorStart(ParPartSelector element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartSelectorElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitParPartSelectorStart(element, userData);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitTablePartSelectorStart(
		 * de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector, java.util.Map)
		 */
		@Override
		public DOMVisitorResult visitTablePartSelectorStart(TablePartSelector element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartSelectorElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitTablePartSelectorStart(element, userData);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitRowPartSelectorStart(
		 * de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector, java.util.Map)
		 */
		@Override
		public DOMVisitorResult visitRowPartSelectorStart(RowPartSelector element, Map userData) throws DOMVisitorException {
			if (DOMVisitorResult.SKIP_CHILDREN == deletePartSelectorElement(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.visitRowPartSelectorStart(element, userData);
		}
	}
	
	/**
	 * Variant used when a skip list is given. It records the deletion of every visited node but
	 * stops at nodes in the list.
	 */
	private class SkipableElementDeletion extends ElementDeletion {
		SkipableElementDeletion(boolean deleteRoot) {
			super(deleteRoot);
		}
		
		@Override
		protected DOMVisitorResult deleteElement(Element element) {
			// super runs first, so a skip-list element's own deletion is recorded before its
			// children are excluded from the visit.
			DOMVisitorResult result = super.deleteElement(element);
			if (mSkipElements.contains(element)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return result;
		}
	}
	
	/**
	 * Static, so it is shared by every operator, but kept per thread, so that each thread only
	 * sees its own model deletion. It is true only while a model deletion visit runs, and
	 * checkUserRoles uses it as its starting value.
	 */
	private static final ThreadLocal<Boolean> mInModelDeletion = new ThreadLocal<Boolean>();
}
