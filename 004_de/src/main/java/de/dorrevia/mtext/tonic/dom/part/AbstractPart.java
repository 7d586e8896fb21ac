/*
 * Base DOM element for document parts that can carry a visibility script, a loop (ForEach) script,
 * a validation script and several flags; each is changed after construction through an Operation
 * built from the static PropertySetter constants. Its central job is turning a looped part into
 * plain parts: resolveForEach clears the loop with ResolveForEachPartOperation, inserts one
 * builder-made copy per counted instance right after the original, resolves dynamic part refs per
 * copy and renumbers instance part indexes, all inside one ComplexOperation. The PartInstanceIndex
 * that maps parts to their instances is kept in step throughout: undelete, move, replace and loop
 * resolution capture instance infos before changing the tree and re-attach them afterwards, while
 * removal drops them. resolveNestedForEachParts drives this for a set of edited parts, resolving
 * enclosing loops until no further enclosing loop qualifies.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.BuilderOperation;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementBuilderVisitor;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemLists;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * P, C and E are passed through to AbstractElement. All loop and visibility state lives in the
 * fields below and is written either by the Builder, before the part joins a DOM, or by the
 * Operation-returning setters afterwards.
 */
public abstract class AbstractPart<P extends Element, C extends Element, E extends AbstractPart>
		extends AbstractElement<P, C, E> {
	/**
	 * Visibility script; getVisibleIf returns its text, and the text "else" pairs this part with a
	 * sibling in getRelatedVisibleIfPart.
	 */
	protected Script mVisibleIf;

	/**
	 * Stored as plain text with no parsing; changed through SCRIPT_SETTER.
	 */
	protected String mScriptResource;

	/**
	 * Loop definition; a part counts as looped only when its script is non-empty (hasForEach).
	 * ResolveForEachPartOperation sets it to null when the loop is resolved and restores it on
	 * undo.
	 */
	protected ForEach mForEach;

	/**
	 * Tri-state: null and TRUE both make isResolveLoopOnEdit return true; only an explicit FALSE
	 * turns it off.
	 */
	protected Boolean mResolveLoopOnEdit;

	/**
	 * When this part has a marker, or the ElementFinder marker lookup finds a part, resolveForEach
	 * does nothing (see checkForEachMarkerParent).
	 */
	protected ForEachMarker mForEachMarker;

	protected VisibleIfMarker mVisibleIfMarker;

	/**
	 * Describes which loop iteration a resolved copy came from (alias, loop script object, index);
	 * written by ResolveForEachPartOperation.setResolvedForEach and cleared when doModify sets a
	 * non-null ForEach back.
	 */
	protected ResolvedForEach mResolvedForEach;

	/**
	 * Set from text through VALIDATION_SETTER without the instantiate flag that the script and
	 * loop setters add.
	 */
	protected Script mValidation;

	/**
	 * Primitive, so it defaults to false; the Builder leaves it unchanged when given null.
	 */
	protected boolean mShareUserInput;

	/**
	 * Not copied by the Builder and changed by a plain setter rather than an Operation, so
	 * property undo does not touch it.
	 */
	private AbstractPartInstance mSharedUserInputLastChangedInstance = null;

	/**
	 * Fills the part returned by getBuiltInstance; each setter writes one field directly and
	 * returns the builder for chaining.
	 */
	public abstract static class Builder<T extends AbstractPart, B extends Builder, P extends Element>
			extends AbstractElement.Builder<T, B, P> {
		protected Builder(P parent) {
			super(parent);
		}

		@Override
		public B setElement(T element) {
			// Copies the script, loop, marker, resolved-loop and flag fields of element, but not
			// the last-changed shared-input instance, so a builder seeded from an existing part
			// reproduces its loop state.
			return (B) super.setElement(element)
					.setVisibleIf(element.mVisibleIf)
					.setForEach(element.mForEach)
					.setValidationScript(element.mValidation)
					.setResolveLoopOnEdit(element.mResolveLoopOnEdit)
					.setForEachMarker(element.getForEachMarker())
					.setVisibleIfMarker(element.getVisibleIfMarker())
					.setResolvedForEach(element.getResolvedForEach())
					.setShareUserInput(element.mShareUserInput)
					.setScriptResource(element.mScriptResource)
					.setValidationScript(element.mValidation);
		}

		public B setVisibleIfScript(Script visibleIf) {
			return setVisibleIf(visibleIf);
		}

		public B setVisibleIfScript(String visibleIf) {
			return setVisibleIf(visibleIf);
		}

		/**
		 * A null string leaves any existing script in place, unlike the Script overload, which
		 * stores null.
		 */
		public B setVisibleIf(String visibleIf) {
			if (visibleIf != null) {
				getBuiltInstance(). mVisibleIf = Script.fromString(visibleIf);
			}
			return (B) this;
		}

		public B setVisibleIf(Script visibleIf) {
			getBuiltInstance(). mVisibleIf = visibleIf;
			return (B) this;
		}

		public B setForEach(ForEach forEach) {
			getBuiltInstance().mForEach = forEach;
			return (B) this;
		}

		public B setForEachMarker(ForEachMarker forEachMarker) {
			getBuiltInstance().mForEachMarker = forEachMarker;
			return (B) this;
		}


		/**
		 * Converts the text through Script.fromString with no null check, unlike
		 * setVisibleIf(String).
		 */
		public B setValidation(String validation) {
			getBuiltInstance().mValidation = Script.fromString(validation);
			return (B) this;
		}

		public B setValidationScript(Script validation) {
			getBuiltInstance().mValidation = validation;
			return (B) this;
		}

		public B setResolveLoopOnEdit(Boolean resolveLoopOnEdit) {
			getBuiltInstance().mResolveLoopOnEdit = resolveLoopOnEdit;
			return (B) this;
		}

		public B setScriptResource(String scriptResource) {
			getBuiltInstance().mScriptResource = scriptResource;
			return (B) this;
		}

		public B setVisibleIfMarker(VisibleIfMarker visibleIfMarker) {
			getBuiltInstance().mVisibleIfMarker = visibleIfMarker;
			return (B) this;
		}

		public B setResolvedForEach(ResolvedForEach  resolvedForEach) {
			getBuiltInstance().mResolvedForEach = resolvedForEach;
			return (B) this;
		}

		/**
		 * Returns the raw AbstractPart.Builder rather than B, so chained calls after it lose the
		 * subclass type; null keeps the current value.
		 */
		public AbstractPart.Builder setShareUserInput(Boolean shareUserInput) {
			if (shareUserInput!=null) {
				getBuiltInstance().mShareUserInput = shareUserInput;
			}
			return this;
		}


	}

	/**
	 * Undelete support that also brings back the part's entries in the PartInstanceIndex.
	 */
	public abstract static class AbstractPartUndeleteImpl
			<T extends AbstractPart, B extends Builder>
			extends AbstractElement.AbstractElementUndeleteImpl<T, B> {
		/** The instances of this part. */
		private List<PartInstanceIndex.PartInstanceInfo> mPartInstances;

		protected AbstractPartUndeleteImpl(T element, Element parent) {
			super(element, parent);

			// Captured at construction, while the element is still in its index, so create can
			// re-attach them to the rebuilt element.
			mPartInstances = PartInstanceIndex.keepInstances(element);
		}

		@Override
		public T create(Element dom) {
			T result = super.create(dom);

			// super.create rebuilds the element first; the saved infos are then attached to that
			// new object.
			PartInstanceIndex.addInstances(result, mPartInstances);

			return result;
		}

		@Override
		protected void initializeBuilder(T element, B builder) {
			// Only five part fields are copied here: visibility script, loop, resolved loop,
			// shared-input flag and visibility marker.
			super.initializeBuilder(element, builder);

			builder.setVisibleIfScript(element.getVisibleIfScript());
			builder.setForEach(element.getForEach());
			builder.setResolvedForEach(element.getResolvedForEach());
			builder.setShareUserInput(element.isShareUserInput());
			builder.setVisibleIfMarker(element.getVisibleIfMarker());
		}

		protected void setPartParent(AbstractPart part, Element parent) {
			part.setParent(parent);
		}
	}

	protected AbstractPart(P parent, DefaultElementList<C> children) {
		super (parent, children);
	}

	/**
	 * Gets the data definitions for this part.
	 */
	public abstract ItemList<AbstractDataNodeDef> getDataDefinition();

	/**
	 * Gets the data definitions for this part.
	 * @param index the index to generate the data definition for.
	 */
	public abstract ItemList<AbstractDataNodeDef> getDataDefinition(int index);

	/**
	 * Gets the data definitions including metadata. This is a convenience method to easily supply metadata together with
	 * the normal data definitions.
	 */
	public ItemList<AbstractDataNodeDef> getDataDefinitionWithMetadata() {
		// Combines the part's own definitions with the root part's metadata definitions; getRoot
		// is dereferenced, so the part has to be attached to a DOM.
		return ItemLists.union(getDataDefinition(), getRoot().getRootPart().getMetadataNodeDef());
	}

	@Attribute(name = "visibleIf")
	public Script getVisibleIfScript() {
		return mVisibleIf;
	}

	public String getVisibleIf() {
		return mVisibleIf == null ? null : mVisibleIf.getScript();
	}

	@Attribute
	public String getScriptResource() {
		return mScriptResource;
	}

	public ForEach getForEach() {
		return mForEach;
	}

	public boolean hasForEach() {
		// A null ForEach, a null script and an empty script all count as no loop.
		if (mForEach == null || mForEach.getScript() == null || mForEach.getScript().isEmpty()) {
			return false;
		}
		return true;
	}

	public ResolvedForEach getResolvedForEach() {
		return mResolvedForEach;
	}

	/** Gets a flag to resolve loops on edit. */
	@Attribute
	public Boolean getResolveLoopOnEdit() {
		return mResolveLoopOnEdit;
	}

	/** Sets a flag to resolve loops on edit. */
	public Operation setResolveLoopOnEdit(Boolean resolveLoopOnEdit) {
		// Goes through setProperty and is returned as an Operation; unlike the script setters it
		// is not flagged to instantiate.
		return setProperty(mResolveLoopOnEdit, resolveLoopOnEdit, RESOLVE_LOOP_ON_EDIT_SETTER);
	}

	public ForEachMarker getForEachMarker() {
		return mForEachMarker;
	}

	public String getValidation() {
		return mValidation == null ? null : mValidation.getScript();
	}

	public Script getValidationScript() {
		return mValidation;
	}

	public VisibleIfMarker getVisibleIfMarker() {
		return mVisibleIfMarker;
	}

	/**
	 * Optional carrier passed to isAllowed; its part is set only through the protected setter.
	 */
	public static class Holder {
		private AbstractPart mPart;

		protected void setPart(AbstractPart part) {
			mPart = part;
		}

		public AbstractPart getPart() {
			return mPart;
		}

		/**
		 * Reports true when no part is held; otherwise mirrors the held part's
		 * isFreetextInsertionEnabled.
		 */
		public boolean isFreetextInsertionEnabled() {
			if (mPart != null) {
				if (!mPart.isFreetextInsertionEnabled()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Convenience form that passes no Holder.
	 */
	public final boolean isAllowed(String[] roles, PartOperation operation) {
		return isAllowed(roles, operation, null);
	}

	public abstract boolean isAllowed(String[] roles, PartOperation operation, Holder holder);

	/**
	 * Returns whether or not freetext insertion is allowed for this part or the DOM part(s) itself.
	 */
	public abstract boolean isFreetextInsertionEnabled();

	public abstract Boolean getFreetextInsertionBooleanValue();

	@Override
	public void aboutToRemove() {
		PartInstanceIndex index = getPartInstanceIndex();
		if (index != null) {
			// The instance infos are taken first because removeInstances needs them; the part's
			// own entry is dropped last. With no index there is nothing to clean up.
			List<PartInstanceIndex.PartInstanceInfo> instances = PartInstanceIndex.keepInstances(this);
			PartInstanceIndex.removeInstances(this, instances);
			index.removePart(this);
		}
	}

	@Override
	protected Operation moveElement(TreePosition newPosition) {
		// MovePartOperation also carries the part's instance infos to the new position.
		return new MovePartOperation(newPosition, this);
	}

	@Override
	protected Operation moveElement(TreePosition newPosition, TreePosition originalPosition) {
		return new MovePartOperation(newPosition, originalPosition, this);
	}

	public boolean canBeMoved(String[] roles) {
		// Permission comes from the nearest enclosing part found by ElementFinder, checked for
		// EDIT, not from this part.
		return ElementFinder.getParentPart(getParent()).isAllowed(roles, PartOperation.EDIT);
	}

	public Operation setVisibleIf(String visibleIf) {
		// A missing script is compared as the empty string. When setProperty yields an operation
		// it is flagged to instantiate, as in the script-resource, loop, alias and marker setters.
		Operation setPropertyOperation = setProperty(mVisibleIf != null ? mVisibleIf.getScript() : "", visibleIf, VISIBLE_IF_SETTER);
		if (setPropertyOperation != null)
			((AbstractOperation) setPropertyOperation).setInstantiate(true);
		return setPropertyOperation;
	}

	public Operation setScriptResource(String scriptResource) {
		Operation setPropertyOperation = setProperty(mScriptResource, scriptResource, SCRIPT_SETTER);
		if (setPropertyOperation != null)
			((AbstractOperation) setPropertyOperation).setInstantiate(true);
		return setPropertyOperation;
	}

	public Operation setForEach(String forEach) {
		Operation setPropertyOperation = setProperty(mForEach != null ? mForEach.getScript() : "", forEach, FOR_EACH_SETTER);
		if (setPropertyOperation != null)
			((AbstractOperation) setPropertyOperation).setInstantiate(true);
		return setPropertyOperation;
	}

	public Operation setForEachAlias(String alias) {
		// Only the alias changes; FOR_EACH_ALIAS_SETTER keeps the existing loop script.
		Operation setPropertyOperation = setProperty(mForEach != null ? mForEach.getAlias() : "", alias, FOR_EACH_ALIAS_SETTER);
		if (setPropertyOperation != null)
			((AbstractOperation) setPropertyOperation).setInstantiate(true);
		return setPropertyOperation;
	}

	public Operation setValidation(String validation) {
		return setProperty(getValidation(), validation, VALIDATION_SETTER);
	}

	/**
	 * Resolution happens when force is set, this part's own flag allows it (null counts as
	 * allowed), or originalPart's flag does; in every case neither this part nor an enclosing
	 * marked part may carry a ForEachMarker.
	 */
	public Operation resolveForEach(AbstractPart originalPart, boolean force) throws OperationFailedException {
		boolean resolveLoopOnEdit = (force || isResolveLoopOnEdit() || checkResolveOnEditOnOriginalPart(originalPart)) &&
							checkForEachMarkerParent(this);
		if (resolveLoopOnEdit) {
			// No loop script means nothing to resolve and no operation.
			if (mForEach == null || mForEach.getScript() == null || mForEach.getScript().isEmpty()) {
				return null;
			}

				// The index is dereferenced directly, so the part must be indexed when resolving.
				PartInstanceIndex index = getPartInstanceIndex();
				List<AbstractPartInstance> instances = index.getPartInstanceList(this);

				// Without instances there is nothing to copy and null is returned.
				if (!instances.isEmpty()) {
					// The complex operation is executed on the root while still empty; the
					// sub-operations are then added and executed one by one through
					// addOperationAndExecute.
					ComplexOperation operation = new ComplexOperation(false);
					operation.execute(getRoot());

					// Position of the original part, taken before copies are inserted after it;
					// the original keeps the iteration with index 0.
					TreePosition position2 = new TreePosition(this);

					// keep only visible instances
					instances = instances.stream().filter(i -> i.getPart().getVisibleIf() != null || i.isVisible())
							.collect(Collectors.toList());

					// The filter above keeps instances whose part has a visibleIf script, whatever
					// their visibility, plus all visible ones. The count is the number of copies
					// needed for one iteration of the enclosing loops (see
					// countResolvedInstances); for example three visible instances under no
					// enclosing loop give 3.
					int resolvedInstancesCount = countResolvedInstances(instances);

					// Clears the loop script on the original part and rebinds instances; the
					// copies built later read their instances from this operation's list.
					ResolveForEachPartOperation resolveForEachOperation =
							new ResolveForEachPartOperation(position2, mForEach, resolvedInstancesCount);

					Root root = getRoot();
					operation.addOperationAndExecute(resolveForEachOperation, root);

					// If no instance survives the count, the loop produced nothing and the part
					// itself is deleted.
					if (resolvedInstancesCount == 0) {
						operation.addOperationAndExecute(delete(), root);
					} else {
						// Created here but executed only after the copies exist; index 0 makes
						// each dynamic PartRef in the original resolve to its first child.
						ResolveDynamicPartRefsOperation resolveDynamicPartRefsOperation =
								new ResolveDynamicPartRefsOperation(position2, 0);

						// Copies for iterations 1 to count-1 are inserted right after the
						// original: with the original at child index 4 and a count of 3 they land
						// at 5 and 6.
						buildParts(operation, instances, resolveForEachOperation, resolvedInstancesCount);

						operation.addOperationAndExecute(resolveDynamicPartRefsOperation, root);

						// Part indexes are renumbered last, once all copies are in the tree.
						updateInstanceIndex(operation, instances);
					}
					return operation;

				}
		}

		return null;
	}

	public boolean isResolveLoopOnEdit() {
		return mResolveLoopOnEdit != null && !mResolveLoopOnEdit ? false : true;
	}

	private boolean checkForEachMarkerParent(AbstractPart abstractPart) {
		AbstractPart part = null;

		// True only when this part has no marker and the ElementFinder lookup starting at it
		// returns null.
		part = ElementFinder.getParentAbstractPartWithForEachMarker(abstractPart);

		return (abstractPart.getForEachMarker() == null && part == null);
	}

	/**
	 * Resolves every dynamic PartRef below a part to its child at mDynamicPartIndex, gathering the
	 * resolve operations in its own ComplexOperation so undo can revert them together.
	 */
	private static class ResolveDynamicPartRefsOperation extends AbstractOperation {

		private ComplexOperation mResolveOperation;

		private final int mDynamicPartIndex;

		ResolveDynamicPartRefsOperation(TreePosition position, int dynamicPartIndex) {
			super(false, position);

			mDynamicPartIndex = dynamicPartIndex;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Undo reverts the gathered resolves and drops them; the next redo gathers a fresh set
			// from the current tree.
			if (mResolveOperation != null) {
				mResolveOperation.undo(dom);
				mResolveOperation = null;
			}

			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			Element part = getPosition().resolve(dom);

			mResolveOperation = new ComplexOperation(false);
			// Executed on the DOM while still empty, as in resolveForEach, before the visitor adds
			// the resolve steps.
			mResolveOperation.execute(dom);

			try {
				// Visitor errors are rethrown as OperationFailedException so the operation reports
				// a failure.
				part.accept(new ResolveDynamicPartRefsVisitor(part, mResolveOperation, mDynamicPartIndex), null);
			} catch (DOMVisitorException e) {
				throw new OperationFailedException("Error resolving dynamic parts", e);
			}

			return getPosition();
		}
	}

	/**
	 * Visitor behind ResolveDynamicPartRefsOperation; it hands each resolve operation to
	 * mOperation.
	 */
	private static class ResolveDynamicPartRefsVisitor extends DOMVisitorAdapter {
		private final ComplexOperation mOperation;
		private final int mDynamicPartIndex;
		private final Element mPart;

		ResolveDynamicPartRefsVisitor(Element part, ComplexOperation operation, int dynamicPartIndex) {
			super(false, null);

			mPart = part;
			mOperation = operation;
			mDynamicPartIndex = dynamicPartIndex;
		}

		@Override
		protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData)
				throws DOMVisitorException {
			// A nested part other than the start part that still has a non-empty loop script
			// returns ABORT, so this visitor does not resolve the dynamic refs inside it.
			if (element != mPart && element.getForEach() != null && !Utils.isEmpty(element.getForEach().getScript())) {
				return DOMVisitorResult.ABORT;
			}
			return super.abstractPartStart(visitor, element, userData);
		}

		@Override
		protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData)
				throws DOMVisitorException {
			// Only refs with a data URI set are dynamic. When the ref has a child at
			// mDynamicPartIndex, that child is resolved and visited and the others are skipped;
			// for example index 0 with three children resolves and visits only the first.
			if (DataUri.hasUriSet(element.getDataUri())) {
				ElementList<? extends Part> dynamicParts = element.getChildren();
				if (dynamicParts != null) {
					if ((dynamicParts.size() > 0) && (mDynamicPartIndex < dynamicParts.size())) {
						Part part = dynamicParts.get(mDynamicPartIndex);
						try {
							Operation resolve = element.resolve(mDynamicPartIndex);
							mOperation.addOperation(resolve);
						} catch (OperationFailedException e) {
							throw new DOMVisitorException(e);
						}
						part.accept(visitor, userData);
						return DOMVisitorResult.SKIP_CHILDREN;
					}
				}
			}
			// Refs without a data URI, or without a child at that index, are visited normally.
			return super.partRefStart(visitor, element, userData);
		}
	}

	public Operation resolveForEach(boolean force) throws OperationFailedException {
		// Without an original part, only force or this part's own flag can enable resolution.
		return resolveForEach(null, force);
	}

	/**
	 * A null original part gives false; an original part with no flag set gives true; otherwise
	 * its flag decides.
	 */
	private boolean checkResolveOnEditOnOriginalPart(AbstractPart originalPart) {
		if (originalPart != null) {
			if (originalPart.getResolveLoopOnEdit() != null) {
				return originalPart.getResolveLoopOnEdit();
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Counts how many instances belong to one iteration of each enclosing loop. For every ancestor
	 * instance whose part has a ForEach, the first instance seen for that part is remembered, and
	 * an instance under a different instance of the same looped part is not counted. Example: loop
	 * part L with instances A and B, each holding two instances of this part, gives [a1, a2, b1,
	 * b2]; a1 registers L to A, a2 matches A, b1 and b2 meet B and are skipped, so the result is
	 * 2.
	 */
	private int countResolvedInstances(List<AbstractPartInstance> instances) {
		int result = 0;
		Map<AbstractPart, AbstractPartInstance> forEachParts = new HashMap<>();

		for (AbstractPartInstance<?> instance : instances) {
			boolean count = true;

			// Walks up the instance parents while they are part instances.
			for (AbstractPartInstanceParent parent = instance.getParent();
					parent instanceof AbstractPartInstance<?>;
					parent = ((AbstractPartInstance<?>) parent).getParent()) {
				// Tests getForEach() != null, not hasForEach, so a ForEach with an empty script
				// still counts as a loop here.
				if (((AbstractPartInstance<?>)parent).getPart().getForEach() != null) {
					AbstractPartInstance forEachPartInstance = forEachParts.get(((AbstractPartInstance<?>) parent).getPart());

					if (forEachPartInstance != null) {
						if (forEachPartInstance != parent) {
							count = false;
							break;
						}
					} else {
						forEachParts.put(((AbstractPartInstance<?>) parent).getPart(), (AbstractPartInstance) parent);
					}
				}
			}

			if (count) {
				++result;
			}
		}

		return result;
	}

	/**
	 * Each copy is a builder tree taken from this part for index i with its loop removed, so the
	 * copy is a plain part. Each insert and its dynamic-ref resolution are executed at once and
	 * then added to the complex operation.
	 */
	private void buildParts(ComplexOperation operation, List<AbstractPartInstance> instances,
			ResolveForEachPartOperation resolveForEachOperation,
			int resolvedInstancesCount) throws OperationFailedException {

		ElementBuilderVisitor builderVisitor = new ElementBuilderVisitor();

		// Parent position and child index are read once, before any insert; copy i goes to
		// childIndex + i, so the copies follow the original in iteration order.
		TreePosition parentPosition = new TreePosition(getParent());
		int childIndex = getIndex();

		for (int i = 1; i < resolvedInstancesCount; ++i) {
			BuilderOperation.BuilderTree tree;
			try {
				tree = builderVisitor.getBuilderTree(this, i);

				((AbstractPart.Builder) tree.getBuilder()).setForEach(null);
			} catch (DOMVisitorException e) {
				throw new OperationFailedException("Failed to create builder tree.", e);
			}

			TreePosition position = new TreePosition(parentPosition, childIndex + i);


			Operation op;
			op = new PartBuilderOperation(position, position, tree, resolveForEachOperation, i, resolvedInstancesCount);

			op.execute(getRoot());
			operation.addOperation(op);

			// Index 0: each copy's dynamic PartRefs also resolve to their first child.
			op = new ResolveDynamicPartRefsOperation(position, 0);
			op.execute(getRoot());
			operation.addOperation(op);
		}
	}

	/**
	 * Increment the index of the loop and all instances after the root for each added loop.
	 */
	private void updateInstanceIndex(ComplexOperation operation, List<AbstractPartInstance> instances)
			throws OperationFailedException {
		// Reached only with a positive resolved count, so instances is non-empty. Only the parent
		// instance of the first instance is walked: listed instances get consecutive part indexes
		// counted up from their own, and other children whose part index is above the first
		// instance's are shifted by instances.size() - 1. Example: listed x, y, z all at part
		// index 2 and sibling w at 3 give x 2, y 3, z 4 and w 5.
		AbstractElement instanceParent = (AbstractElement) instances.get(0).getParent();
		int instancesSize = instances.size();

		if (instanceParent != null) {
			int limit = instances.get(0).getPartIndex();

			int inc = 0;
			for (int i = 0; i < instanceParent.getChildCount(); ++i) {
				// Every child of the parent instance is cast to AbstractPartInstance.
				AbstractPartInstance instance = (AbstractPartInstance) instanceParent.getChildren().get(i);

				if (instances.contains(instance)) {
					// Each change is executed right away and then recorded in the complex
					// operation, so it belongs to the same change as the copies.
					Operation modifyPartIndexOperation = instance.modifyPartIndex(instance.getPartIndex() + inc++);
					modifyPartIndexOperation.execute(getRoot());
					operation.addOperation(modifyPartIndexOperation);
				} else {
					if (instance.getPartIndex() > limit) {
						Operation modifyPartIndex = instance.modifyPartIndex(instance.getPartIndex() + instancesSize - 1);
						modifyPartIndex.execute(getRoot());
						operation.addOperation(modifyPartIndex);
					}
				}
			}
		}
	}

	protected Operation replace(AbstractPart replacement) {
		// Wraps the replacement in a ReplacePartOperation at this part's position, which also
		// carries instance infos and PartRef data definitions.
		return new ReplacePartOperation(new TreePosition(this), replacement);
	}

	/**
	 * Inserts a <code>forEachMarker</code> into part.
	 * @param forEachMarker can be null to remove marker.
	 */
	public Operation setForEachMarker(ForEachMarker forEachMarker) {
		Operation setForEachMarkerOperation = setProperty(mForEachMarker, forEachMarker, FOR_EACH_MARKER_SETTER);

		if (setForEachMarkerOperation != null) {
			((AbstractOperation) setForEachMarkerOperation).setInstantiate(true);
		}

		return setForEachMarkerOperation;
	}

	/**
	 * Inserts a <code>visibleIfMarker</code> into part.
	 * @param visibleIfMarker can be null to remove marker.
	 */
	public Operation setVisibleIfMarker(VisibleIfMarker visibleIfMarker) {
		Operation setForEachMarkerOperation = setProperty(mVisibleIfMarker, visibleIfMarker, VISIBLE_IF_MARKER_SETTER);

		if (setForEachMarkerOperation != null) {
			((AbstractOperation) setForEachMarkerOperation).setInstantiate(true);
		}

		return setForEachMarkerOperation;
	}

	public AbstractPartInstance getSharedUserInputLastChangedInstance() {
		return mSharedUserInputLastChangedInstance;
	}

	public void setSharedUserInputLastChangedInstance(AbstractPartInstance sharedUserInputLastChangedInstance) {
		this.mSharedUserInputLastChangedInstance = sharedUserInputLastChangedInstance;
	}

	public boolean isShareUserInput() {
		return mShareUserInput;
	}

	public Operation setShareUserInput(boolean shareUserInput) {
		return setProperty(mShareUserInput, shareUserInput, SHARE_USER_INPUT_SETTER);
	}

	/**
	 * Builds a new ForEach with the given script and keeps any existing alias, so script and alias
	 * can be changed independently.
	 */
	private static final PropertySetter FOR_EACH_SETTER = new PropertySetter<AbstractPart, String>() {
		@Override
		public void setProperty(AbstractPart element, String value) {
			if (element.mForEach == null) {
				element.mForEach = ForEach.builder().setScript(value).build();
			} else {
				element.mForEach = ForEach.builder().setScript(value).setAlias(element.mForEach.getAlias()).build();
			}
		}

		@Override
		public String getPropertyName() {
			return FOR_EACH_PROPERTY;
		}
	};

	public static final String FOR_EACH_PROPERTY = "AbstractPart.ForEach";

	public static final String FOR_EACH_ALIAS_PROPERTY = "AbstractPart.ForEachAlias";

	/**
	 * Mirror of FOR_EACH_SETTER: sets the alias and keeps the existing script; with no ForEach
	 * yet, the new one has only an alias.
	 */
	private static final PropertySetter FOR_EACH_ALIAS_SETTER = new PropertySetter<AbstractPart, String>() {
		@Override
		public void setProperty(AbstractPart element, String value) {
			if (element.mForEach == null) {
				element.mForEach = ForEach.builder().setAlias(value).build();
			} else {
				element.mForEach = ForEach.builder().setScript(element.mForEach.getScript()).setAlias(value).build();
			}
		}

		@Override
		public String getPropertyName() {
			return FOR_EACH_ALIAS_PROPERTY;
		}
	};

	public static final String VISIBLE_IF_PROPERTY = "AbstractPart.VisibleIf";

	private static final PropertySetter VISIBLE_IF_SETTER = new AbstractElement.PropertySetter<AbstractPart, String>() {
		@Override
		public void setProperty(AbstractPart element, String value) {
			// Stores the text as a Script, the same conversion the Builder's string setter uses.
			element.mVisibleIf = Script.fromString(value);
		}

		@Override
		public String getPropertyName() {
			return VISIBLE_IF_PROPERTY;
		}
	};

	public static final String SCRIPT_RESOURCE_PROPERTY = "AbstractPart.ScriptResource";

	private static final AbstractElement.PropertySetter SCRIPT_SETTER = new AbstractElement.PropertySetter<AbstractPart, String>() {
		@Override
		public void setProperty(AbstractPart element, String value) {
			element.mScriptResource = value;
		}

		@Override
		public String getPropertyName() {
			return SCRIPT_RESOURCE_PROPERTY;
		}
	};

	/** The validation property. */
	public static final String VALIDATION_PROPERTY = "AbstractPart.Validation";

	/** The validation property setter. */
	private static final AbstractElement.PropertySetter VALIDATION_SETTER =
			new AbstractElement.PropertySetter<AbstractPart, String>() {
		@Override
		public void setProperty(AbstractPart element, String value) {
			element.mValidation = Script.fromString(value);
		}

		@Override
		public String getPropertyName() {
			return VALIDATION_PROPERTY;
		}
	};

	/** The resolve loop on edit property. */
	public static final String RESOLVE_LOOP_ON_EDIT_PROPERTY = "AbstractPart.ResolveLoopOnEdit";

	private static final PropertySetter RESOLVE_LOOP_ON_EDIT_SETTER = new AbstractElement.PropertySetter<AbstractPart, Boolean>() {
		@Override
		public void setProperty(AbstractPart element, Boolean value) {
			element.mResolveLoopOnEdit = value;
		}

		@Override
		public String getPropertyName() {
			return RESOLVE_LOOP_ON_EDIT_PROPERTY;
		}
	};

	public static final String FOR_EACH_MARKER = "AbstractPart.ForEachMarker";

	/**
	 * Stores the marker as given; null removes it.
	 */
	private static final PropertySetter FOR_EACH_MARKER_SETTER = new AbstractElement.PropertySetter<AbstractPart, ForEachMarker>() {
		@Override
		public void setProperty(AbstractPart element, ForEachMarker value) {
			element.mForEachMarker = value;
		}

		@Override
		public String getPropertyName() {
			return FOR_EACH_MARKER;
		}
	};

	public static final String VISIBLE_IF_MARKER = "AbstractPart.VisibleIfMarker";

	private static final PropertySetter VISIBLE_IF_MARKER_SETTER = new AbstractElement.PropertySetter<AbstractPart, VisibleIfMarker>() {
		@Override
		public void setProperty(AbstractPart element, VisibleIfMarker value) {
			element.mVisibleIfMarker = value;
		}

		@Override
		public String getPropertyName() {
			return VISIBLE_IF_MARKER;
		}
	};

	/** The shared user input property. */
	public static final String SHARE_USER_INPUT_PROPERTY = "AbstractPart.ShareUserInput";

	/** The shared user input property setter. */
	private static final AbstractElement.PropertySetter SHARE_USER_INPUT_SETTER =
			new AbstractElement.PropertySetter<AbstractPart, Boolean>() {
		@Override
		public void setProperty(AbstractPart element, Boolean value) {
			element.mShareUserInput = value;
		}

		@Override
		public String getPropertyName() {
			return SHARE_USER_INPUT_PROPERTY;
		}
	};

	/**
	 * Replacement that also keeps the PartInstanceIndex and PartRef data definitions in step. On
	 * redo over a PartRef without a data URI, the referenced part's definitions are copied to the
	 * front of the replacement's own and removed from the referenced part; undo adds them back and
	 * marks them hidden again.
	 */
	public static class ReplacePartOperation extends ReplaceOperation {
		/**
		 * Set on the first redo that finds a PartRef without a data URI, possibly empty, and
		 * reused on later redos.
		 */
		private DefaultItemList<AbstractDataNodeDef> mDefinitions;

		/**
		 * Replaces an element at the given position with the given replacement.
		 * @param position The position to replace the element.
		 * @param replacement the replacement.
		 */
		protected ReplacePartOperation(TreePosition position, AbstractPart replacement) {
			super(position, replacement);
		}

		private Part getPart(PartRef ref) {
			// mChildIndex, inherited from ReplaceOperation, selects one of the ref's children when
			// non-negative; otherwise the ref's referenced part is used.
			return mChildIndex >= 0 ?
					(Part) ref.getChildren().get(mChildIndex) : ref.getPart();
		}

		private void copyDefinitions(PartRef ref) {
			mDefinitions = new DefaultItemList<AbstractDataNodeDef>();
			Part replacement = (Part) getReplacement();
			Part part = getPart(ref);
			// Copying happens only when both definition lists are DefaultItemList; otherwise
			// mDefinitions stays empty. The copied definitions are inserted at index 0, ahead of
			// the replacement's own.
			if (replacement.mDataDefs instanceof DefaultItemList &&
					part.mDataDefs instanceof DefaultItemList) {
				mDefinitions.addAll(part.mDataDefs);
				DefaultItemList replacementDefs = (DefaultItemList) replacement.mDataDefs;
				replacementDefs.addAll(0, mDefinitions.getList());
			}
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();

			AbstractPart part = (AbstractPart) position.resolve(dom);
			AbstractPart replacement = (AbstractPart) getReplacement();

			// Infos are read from the element currently at the position before the superclass undo
			// changes the tree.
			List<PartInstanceIndex.PartInstanceInfo> instances = PartInstanceIndex.keepInstances(part);

			super.doUndo(dom);

			// replace
			PartInstanceIndex.addInstances(replacement, instances);

			// Undo of the definition move: the definitions removed on redo are appended to the
			// referenced part again.
			if (replacement instanceof PartRef) {
				Part part2 = getPart((PartRef) replacement);

				if (mDefinitions != null) {
					ItemList<AbstractDataNodeDef> originalDefs = part2.mDataDefs;

					mDefinitions.forEach((def) -> ((DefaultItemList)originalDefs).add(def));
				}

				part2.mDataDefsHidden = true;
			}

			return position;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();

			AbstractPart part = (AbstractPart) position.resolve(dom);

			if (part instanceof PartRef) {
				PartRef partRef = (PartRef) part;
				Part part2 = getPart(partRef);

				// The definitions are computed only once, on the first redo with no data URI set;
				// later redos reuse them so the same objects are removed again.
				if (mDefinitions == null) {
					if (DataUri.hasUriNotSet(partRef.getDataUri())) {
						copyDefinitions(partRef);
					}
				}

				if (mDefinitions != null) {
					ItemList<AbstractDataNodeDef> originalDefs = part2.mDataDefs;

					mDefinitions.forEach((def) -> ((DefaultItemList) originalDefs).remove(def));
				}

				part2.mDataDefsHidden = false;
			}

			// replace
			AbstractPart replacement = (AbstractPart) getReplacement();

			// Captured before super.doRedo, while the replaced part is still at the position.
			List<PartInstanceIndex.PartInstanceInfo> instances = PartInstanceIndex.keepInstances(part);

			super.doRedo(dom);

			PartInstanceIndex.addInstances(replacement, instances);

			// reassign child instances to replacement
			reassignChildInstances(replacement, instances);

			return position;
		}

		private void reassignChildInstances(AbstractPart part, List<PartInstanceIndex.PartInstanceInfo> instances)
				throws OperationFailedException {
			// Only when a specific child of a ref was replaced: each kept instance is walked again
			// with AssignInstancesVisitor, index -1 and no loop operation, so the replacement's
			// nested parts take over that instance's children.
			if (mChildIndex >= 0) {
				for (PartInstanceIndex.PartInstanceInfo info : instances) {
					try {
						PartBuilderOperation.AssignInstancesVisitor.assignInstances(part, info.getInstance(), -1, null);
					} catch (DOMVisitorException e) {
						throw new OperationFailedException("Failed to index part instances.", e);
					}
				}
			}
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType() {
			return ElementChangedManagementType.PARENT;
		}
	}

	/**
	 * Move that carries the part's instance infos along and recomputes their parent, part index
	 * and child index for the destination.
	 */
	public static class MovePartOperation extends AbstractElement.MoveOperation {

		protected MovePartOperation(TreePosition newPosition, AbstractPart element) {
			super(newPosition, element);
		}

		protected MovePartOperation(TreePosition newPosition, TreePosition originalPosition, AbstractPart element) {
			super(newPosition, originalPosition, element);
		}

		@Override
		protected void doMove(AbstractElement currentParent, AbstractElement newParent, TreePosition position) {
			// The instance infos are taken before super.doMove changes the tree.
			MoveInstancesData moveInstancesData = getMoveInstancesData(newParent);

			super.doMove(currentParent, newParent, position);

			recalculateMoveInstancesData(moveInstancesData);

			if (moveInstancesData.newParentInstance != null) {
				PartInstanceIndex.addInstances(((AbstractPart) mElement), moveInstancesData.infos);
			}
			// Instantiation is requested only when no enclosing instance was found at the
			// destination.
			setInstantiate(moveInstancesData.newParentInstance == null ? true : false);
		}

		private MoveInstancesData getMoveInstancesData(AbstractElement newParent) {
			MoveInstancesData result = new MoveInstancesData();

			List<PartInstanceIndex.PartInstanceInfo> instances = PartInstanceIndex.keepInstances(((AbstractPart) mElement));
			// The destination instance is only looked up when there are infos, so a non-null
			// newParentInstance implies a non-empty list.
			if (!Utils.isEmpty(instances)) {
				AbstractPartInstance newParentInstance = getNewParentInstance(newParent);
				result.newParentInstance = newParentInstance;
			}
			result.infos = instances;

			return result;
		}

		private void recalculateMoveInstancesData(MoveInstancesData instancesData) {
			AbstractPartInstance newParentInstance = instancesData.newParentInstance;
			List<PartInstanceIndex.PartInstanceInfo> instances = instancesData.infos;
			if (newParentInstance != null) {
				TreePosition newParentPosition = new TreePosition(newParentInstance);

				// If the infos point at another parent, each is re-pointed to the new parent
				// instance with child indexes appended after its current children, in list order.
				if (!newParentPosition.equalElement(instances.get(0).getParentPosition())) {
					int index = newParentInstance.getChildCount();

					for (PartInstanceIndex.PartInstanceInfo instance : instances) {
						instance.setParentPosition(newParentPosition);

						instance.setChildIndex(index + instances.indexOf(instance));
					}
				}
				// Then every info gets the same part index, this part's position among the new
				// parent part's children (0 if absent), and the same child index, the count of the
				// parent instance's children that belong to preceding sibling parts. Example:
				// sibling parts A, B, this with one A instance and two B instances under the
				// parent instance give part index 2 and child index 3.
				if (Utils.isNotEmpty(instances)) {
					int childIndex = 0;

					AbstractPart newParentPart = newParentInstance.getPart();
					PartInstanceIndex partInstanceIndex = newParentPart.getPartInstanceIndex();
					List<AbstractPart> newParentPartChildren = partInstanceIndex.getPartChildren(newParentPart);

					for (AbstractPart childAbstractPart : newParentPartChildren) {
						if (childAbstractPart == mElement)
							break;

						List<AbstractPartInstance> partInstances = partInstanceIndex.getPartInstanceList(childAbstractPart);
						for (AbstractPartInstance partInstance : partInstances) {
							if (partInstance.getParent().equals(newParentInstance))
								++childIndex;
						}
					}
					int partIndex = newParentPartChildren.indexOf(mElement) != -1 ?
							newParentPartChildren.indexOf(mElement) : 0;
					for (PartInstanceIndex.PartInstanceInfo instance : instances) {
						instance.setInstancePartIndex(partIndex);
						instance.setChildIndex(childIndex);
					}
				}
			}
		}
		private static class MoveInstancesData {
			public List<PartInstanceIndex.PartInstanceInfo> infos;
			public AbstractPartInstance newParentInstance;
		}

		/**
		 * Walks up from the destination to the nearest Part or PartSelector and returns its
		 * instance 0 from the index; null when no such element exists.
		 */
		private AbstractPartInstance getNewParentInstance(AbstractElement newParent) {

			if (newParent==null)
				return null;

			// first step: go to the nearest parent that is a part or a part selector
			Element element = newParent;
			while (true) {
				if (element instanceof Part
				|| element instanceof PartSelector) {
					break;
				}
				else if (element == null) {
					return null;
				}
				element = element.getParent();
			}


			// second step go to their first instance if exist
			AbstractPart newParentAbstractPart = (AbstractPart) element;
			PartInstanceIndex index = newParent.getPartInstanceIndex();
			return index.getPartInstance(newParentAbstractPart,0);


		}
	}

	/**
	 * Resolves enclosing loops for a set of edited parts and returns the parts left unresolved.
	 * The list is changed in place: enclosing parts are removed as they are examined, parts inside
	 * resolved copies are added, and after each resolution only looped parts are kept. An empty
	 * list returns at once.
	 */
	public static List<AbstractPart> resolveNestedForEachParts(List<AbstractPart> modified,
			ComplexOperation operation, boolean force) throws OperationFailedException {
		boolean resolving = !modified.isEmpty();

		resolveLoop:
		while (resolving) {
			resolving = false;

			// Sorted with ReverseOrderElementPositionComparator before each pass, so positions
			// reflect the last resolution.
			Collections.sort(modified, new TreePosition.ReverseOrderElementPositionComparator());

			for (int i = 0; i < modified.size(); ) {
				AbstractPart part = modified.get(i++);

				AbstractPart parent = part;

				AbstractPart toResolve = null;

				DataNode partLoopNode = getLoopNode(part);

				// Walks up the enclosing parts of part. Any enclosing part that is also in the
				// list is removed from it and becomes the candidate when its loop node is an
				// ancestor of part's loop node or its own resolve flag is on; a higher candidate
				// replaces a lower one, so the outermost qualifying part wins.
				while (true) {
					if (parent == null) {
						if (toResolve != null) {
							TreePosition partPosition = new TreePosition(part);

							modified.remove(part);

							resolving = true;

							List<AbstractPartInstance> instances =
									toResolve.getPartInstanceIndex().getPartInstanceList(toResolve);

							// part is passed as the original part, so its resolve flag can enable
							// resolution of toResolve. The instance list was read before this
							// call.
							Operation subOperation = toResolve.resolveForEach(part, force);

							if (subOperation != null) {
								operation.addOperation(subOperation);

								// For each former instance, the part it reports after resolution
								// is visited and every part no deeper than part is queued as
								// modified; at part's depth children are skipped. The restart
								// below then re-sorts and reprocesses the grown list.
								for (AbstractPartInstance instance : instances) {
									try {
										instance.getPart().accept(new DOMVisitorAdapter(false, null) {
											@Override
											protected DOMVisitorResult abstractPartStart(
													DOMVisitor visitor, AbstractPart element, Map userData)
													throws DOMVisitorException {
												TreePosition elementPosition = new TreePosition(element);

												if (elementPosition.length() > partPosition.length()) {
													return DOMVisitorResult.SKIP_CHILDREN;
												}

												modified.add(element);

												if (elementPosition.length() == partPosition.length()) {
													return DOMVisitorResult.SKIP_CHILDREN;
												}

												return super.abstractPartStart(visitor, element, userData);
											}
										}, null);
									} catch (DOMVisitorException e) {
										throw new OperationFailedException("Failed to compute part resolving operation.",
												e);
									}
								}

								forEachOnly(modified);
							}

							// The outer loop restarts even when resolveForEach returned null; part
							// was already removed, so the list still shrinks.
							continue resolveLoop;
						}

						// No candidate: this part stays in the list and the next one is examined.
						break;
					}

					// The walk ends when the enclosing-part lookup yields null.
					parent = ElementFinder.getParentPart(parent.getParent());

					if (modified.contains(parent)) {
						DataNode parentLoopNode = getLoopNode(parent);

						if (isParentNode(parentLoopNode, partLoopNode) || parent.isResolveLoopOnEdit()) {
							toResolve = parent;
						}

						modified.remove(parent);
					}
				}
			}
		}

		return modified;
	}

	/**
	 * True when any node on the chain from partLoopNode upward, with refs resolved, has the same
	 * definition object as the resolved parentLoopNode. A null parent node or a null part node
	 * gives false.
	 */
	private static boolean isParentNode(DataNode parentLoopNode, DataNode partLoopNode) {
		parentLoopNode = resolveRef(parentLoopNode);
		if (parentLoopNode == null) {
			return false;
		}

		for (DataNode node = partLoopNode; node !=null; node = node.getParentNode()) {
			// Each step resolves the ref before reading its parent, so the walk follows the
			// referenced nodes' parents.
			node = resolveRef(node);
			if (node == null)
				break;
			if (node.getDefinition() == parentLoopNode.getDefinition()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Non-ref nodes are returned unchanged; a ref yields its resolved target.
	 */
	private static DataNode resolveRef(DataNode node) {
		if (node instanceof DataNodeRef) {
			node = ((DataNodeRef) node).getResolvedReference();
		}

		return node;
	}

	/**
	 * Looks only at the first instance and returns the first DataNodeRef flagged as a loop node in
	 * its data; null when there are no instances or no such ref.
	 */
	private static DataNode getLoopNode(AbstractPart part) {
		List<AbstractPartInstance> instances = part.getPartInstanceIndex().getPartInstanceList(part);

		// we just take one instance
		if (!instances.isEmpty()) {
			AbstractPartInstance<?> partInstance = instances.get(0);

			for (DataNode node : partInstance.getData()) {
				if (node instanceof DataNodeRef) {
					DataNodeRef nodeRef = (DataNodeRef) node;

					if (nodeRef.isLoopNode()) {
						return node;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Filters in place with the iterator and returns the same list, dropping parts whose loop
	 * script is absent or empty.
	 */
	public static List<AbstractPart> forEachOnly(List<AbstractPart> parts) {
		Iterator<AbstractPart> it = parts.iterator();

		while (it.hasNext()) {
			AbstractPart next = it.next();

			if (!next.hasForEach())
				it.remove();
		}

		return parts;
	}

	public abstract boolean canAcceptChild(Element child);

	protected boolean isDataDefinitionLoaded() {
		return true;
	}

	@Override
	protected boolean isInstantiateOnInsert() {
		return true;
	}

	/**
	 * Returns the PartSelector or a Part that is related to current part
	 * in'else mode'
	 * @return  PartSelector or Part that is related as 'else'
	 */
	public AbstractPart getRelatedVisibleIfPart() {
		// A null or null-valued script has no related part.
		if (mVisibleIf != null && !mVisibleIf.isNull()) {
			// An "else" part (case-insensitive) links to the sibling found by
			// getSiblingElementIndex with true, if that sibling is a part with a non-empty
			// visibleIf.
			if ("else".equalsIgnoreCase(getVisibleIf())) {
				int index = getParent().getSiblingElementIndex(this, true);
				if (index != -1 ) {
					Element sibling = getParent().resolveChildElement(index);
					if (sibling instanceof AbstractPart && !Utils.isEmpty(((AbstractPart) sibling).getVisibleIf())	) {
						return (AbstractPart) sibling;
					}
				}
			} else {
				// Any other script links to the sibling found with false, if that sibling's
				// visibleIf is "else".
				int index = getParent().getSiblingElementIndex(this, false);
				if (index != -1 ) {
					Element sibling = getParent().resolveChildElement(index);
					if (sibling instanceof AbstractPart && "else".equalsIgnoreCase(((AbstractPart) sibling).getVisibleIf())	) {
						return (AbstractPart) sibling;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Helper method to insert part instances matching the changed part.
	 */
	static void setInstancePart(PartInstanceIndex partIndex, AbstractPartInstance instance, AbstractPart part) {
		// Moves instance from its old part's entry to part's. Removal is skipped when the instance
		// had no part or already belongs to part; the add runs in every case.
		AbstractPart oldPart = instance.getPart();
		if (oldPart != part && oldPart != null) {
			partIndex.removeInstance(instance, oldPart);
		}
		instance.setPart(part);
		partIndex.addInstance(instance, part);
	}

	public abstract AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder>
		getInstanceBuilder(AbstractPartInstanceParent parent);

	public abstract boolean isValidInstanceType(AbstractPartInstance<?> instance);

	/**
	 * Inserts one loop copy built by buildParts and attaches to it the instances of its iteration
	 * from the shared ResolveForEachPartOperation.
	 */
	private static class PartBuilderOperation extends BuilderOperation<AbstractPart> {
		private final int mInstanceIndex;
		private final int mResolvedInstancesCount;

		private final ResolveForEachPartOperation mResolveForEachOperation;

		public PartBuilderOperation(TreePosition insertPosition,
				TreePosition caretPosition, BuilderOperation.BuilderTree builder, ResolveForEachPartOperation resolveForEachOperation,
						int instanceIndex, int resolvedInstancesCount) {
			super(insertPosition, caretPosition, builder);

			mInstanceIndex = instanceIndex;

			this.mResolvedInstancesCount = resolvedInstancesCount;

			mResolveForEachOperation = resolveForEachOperation;
		}

		@Override
		protected TreePosition doExecute(Element dom) throws OperationFailedException {
			// The instances are chosen before the insert and assigned after it, on execute and
			// redo alike.
			List<AbstractPartInstance> instanceList = prepareInstanceList();

			TreePosition position = super.doExecute(dom);

			assignInstanceList(instanceList);

			return position;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			List<AbstractPartInstance> instanceList = prepareInstanceList();

			TreePosition position = super.doRedo(dom);

			assignInstanceList(instanceList);

			return position;
		}

		/**
		 * Picks every mResolvedInstancesCount-th instance starting at mInstanceIndex. Example: 6
		 * instances, a count of 3 and copy index 1 take positions 1 and 4, one per enclosing
		 * iteration.
		 */
		private List<AbstractPartInstance> prepareInstanceList() {
			List<AbstractPartInstance> instanceList = new ArrayList<>();

			// just take the ones for this index
			for (int index = mInstanceIndex; index < mResolveForEachOperation.getInstanceList().size();
					index += mResolvedInstancesCount) {
				instanceList.add(mResolveForEachOperation.getInstanceList().get(index));
			}

			return instanceList;
		}

		private void assignInstanceList(List<AbstractPartInstance> instanceList) throws OperationFailedException {
			for (AbstractPartInstance instance : instanceList) {
				assignInstances(instance);
			}
		}

		/**
		 * Walks a built part tree and binds it to an instance subtree: the root part takes the
		 * instance itself, and each directly nested part takes the next run of instance children
		 * sharing one part index, recursing with its own visitor.
		 */
		final static class AssignInstancesVisitor extends DOMVisitorAdapter {
			private final AbstractPart mRoot;
			final int mInstanceIndex;
			private final ResolveForEachPartOperation mResolveForEachOperation;
			private final AbstractPartInstance<? extends AbstractPartInstance> mInstance;
			private final List<AbstractPartInstance> mInstanceChildren;

			private int mIndex = 0;

			private AssignInstancesVisitor(AbstractPart root,
					int instanceIndex, AbstractPartInstance<? extends AbstractPartInstance> instance,
					ResolveForEachPartOperation resolveForEachOperation) {
				super(false, null);

				mRoot = root;
				mResolveForEachOperation = resolveForEachOperation;
				mInstanceIndex = instanceIndex;
				mInstance = instance;

				mInstanceChildren = new ArrayList<AbstractPartInstance>();

				// Children are copied and sorted by ascending part index so runs of equal index
				// are contiguous.
				for (int i = 0; i < mInstance.getChildCount(); ++i) {
					mInstanceChildren.add(mInstance.getChildren().get(i));
				}

				Collections.sort(mInstanceChildren,
						(instance1, instance2) -> instance1.getPartIndex().intValue() -
						instance2.getPartIndex().intValue());
			}

			@Override
			protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData)
					throws DOMVisitorException {
				boolean isRoot = element == mRoot;

				if (!isRoot) {
					int partIndex = -1;

					// Consumes children until the part index changes. Example: children with part
					// indexes 0, 0, 1 give the first nested part both 0s and the next nested part
					// the 1. Nested parts must be visited in part-index order for this to line up.
					while (mIndex < mInstanceChildren.size()) {
						AbstractPartInstance child = mInstanceChildren.get(mIndex);

						if (partIndex >= 0 && partIndex != child.getPartIndex().intValue()) {
							break;
						}

						++mIndex;

						partIndex = child.getPartIndex();

						assignInstances(element, child, -1, mResolveForEachOperation);
					}
				} else {
					AbstractPart.setInstancePart(element.getPartInstanceIndex(), mInstance, element);

					// With a non-negative loop index, the root part also records its resolved-loop
					// description for that iteration.
					if (mInstanceIndex >= 0) {
						mResolveForEachOperation.setResolvedForEach(mInstance, element, mInstanceIndex);
					}
				}

				// Only the root continues into children; nested parts are handled by the recursive
				// visitor, so their children are skipped here.
				return isRoot ? DOMVisitorResult.CONTINUE : DOMVisitorResult.SKIP_CHILDREN;
			}

			@Override
			protected PartRef.VisitorSupport createPartRefVisitorSupport() {
				return new PartRef.VisitorSupport() {
					@Override
					public int getNextDynamicPartIndex(PartRef partRef) {
						// With a loop index, dynamic PartRefs use that index as the next dynamic
						// part index; otherwise the default support decides.
						return mInstanceIndex < 0 ? super.getNextDynamicPartIndex(partRef) : mInstanceIndex;
					}
				};
			}

			public static void assignInstances(AbstractPart part,
					AbstractPartInstance instance, int instanceIndex,
					ResolveForEachPartOperation resolveForEachPartOperation) throws DOMVisitorException {
				part.accept(new AssignInstancesVisitor(part, instanceIndex, instance, resolveForEachPartOperation), null);
			}
		}

		private void assignInstances(AbstractPartInstance instance) throws OperationFailedException {
			// Instances are bound to the part object this builder produced.
			AbstractPart part = getBuilderTree().getBuilder().getBuiltInstance();

			try {
				AssignInstancesVisitor.assignInstances(part, instance, mInstanceIndex, mResolveForEachOperation);
			} catch (DOMVisitorException e) {
				throw new OperationFailedException("Failed to index part instances.", e);
			}
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Before the superclass removes the copy, every part in it is dropped from the
			// instance index.
			AbstractPart part = (AbstractPart) getPosition().resolve(dom);

			try {
				part.accept(new DOMVisitorAdapter(false, null) {

					@Override
					protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData)
							throws DOMVisitorException {
						// remove the instances from the index before the part is removed
						element.getPartInstanceIndex().removePart(element);

						return super.abstractPartStart(visitor, element, userData);
					}

					@Override
					protected PartRef.VisitorSupport createPartRefVisitorSupport() {
						return new PartRef.VisitorSupport(true);
					}
				}, null);
			} catch (DOMVisitorException e) {
				throw new OperationFailedException("Failed to remove part instances from index.", e);
			}

			return super.doUndo(dom);
		}
	}

	/**
	 * Clears the loop of the part at its position (new value null, original ForEach kept for undo)
	 * and rebinds instances: only the instances of iteration 0 stay with the original part,
	 * loop-node flags on instance data are cleared, and everything changed is recorded for undo.
	 */
	protected static class ResolveForEachPartOperation extends AbstractElement.ModifyOperation<AbstractPart, ForEach> {
		/**
		 * Original instance lists per part position, captured on redo for undo.
		 */
		final Map<TreePosition, List<AbstractPartInstance>> mParts = new HashMap<>();

		/**
		 * Loop refs whose flag was cleared, per instance, so undo can set them again.
		 */
		private final Map<AbstractPartInstance, List<DataNodeRef>> mLoopNodes;

		/**
		 * All instances of the resolved part at redo time; copies pick theirs from it by stride.
		 */
		final List<AbstractPartInstance> mInstanceList = new ArrayList<AbstractPartInstance>();

		final int mResolvedInstancesCount;

		protected ResolveForEachPartOperation(TreePosition position,
				ForEach originalValue, int resolvedInstancesCount) {
			super(position, originalValue, null);

			mLoopNodes = new HashMap<AbstractPartInstance, List<DataNodeRef>>();

			mResolvedInstancesCount = resolvedInstancesCount;
		}


		private void buildInstanceList(AbstractPart part) throws OperationFailedException {
			List<AbstractPartInstance> originalInstances = part.getPartInstanceIndex().getPartInstanceList(part);

			mInstanceList.clear();

			mInstanceList.addAll(originalInstances);
		}

		/**
		 * Tracks dynamic PartRefs during a visit: each such ref pushes a counter at -1 and every
		 * part directly under it increments the counter, so its first child sees 0 and later
		 * children see 1 or more. Parts under a later child are ignored too, since the counter
		 * stays raised until the ref ends.
		 */
		static class DynamicPartRefTracker {
			private DynamicPartRefTracker() {
			}

			private static class Index {
				int mValue;

				Index(int value) {
					mValue = value;
				}

				void inc() {
					++mValue;
				}

				int valueOf() {
					return mValue;
				}
			}

			private final Stack<Index> mDynamicPartIndexes = new Stack<>();

			PartRef dynamicPartRef(Element element) {
				if (element instanceof PartRef && DataUri.hasUriSet(((PartRef) element).getDataUri())) {
					return (PartRef) element;
				}
				return null;
			}

			void partStart(AbstractPart part) {
				PartRef ref = dynamicPartRef(part);
				if (ref != null) {
					mDynamicPartIndexes.push(new Index(-1));
				} else {
					ref = dynamicPartRef(part.getParent());
					if (ref != null) {
						mDynamicPartIndexes.peek().inc();
					}
				}
			}

			void partRefEnd(PartRef part) {
				PartRef ref = dynamicPartRef(part);
				if (ref != null) {
					mDynamicPartIndexes.pop();
				}
			}

			boolean isInIgnoredDynamicPartRef() {
				return !mDynamicPartIndexes.isEmpty() && mDynamicPartIndexes.peek().valueOf() > 0;
			}
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();

			AbstractPart part = (AbstractPart) position.resolve(dom);

			// The instances are collected fresh on every redo.
			buildInstanceList(part);

			for (AbstractPartInstance instance : mInstanceList) {
				resetLoopNodes(instance);
			}

			// the currently modified part will get this loop
			if (!mInstanceList.isEmpty()) {
				// The original part gets iteration index 0 from its first instance.
				setResolvedForEach(mInstanceList.get(0), part, 0);
			}

			// With a positive count, each part in the subtree has its index entry rebuilt.
			if (mResolvedInstancesCount > 0) {
				// we remove all instances from the index
				PartInstanceIndex partIndex = part.getPartInstanceIndex();

				DynamicPartRefTracker tracker = new DynamicPartRefTracker();

				try {
					part.accept(new DOMVisitorAdapter(false, null) {
						@Override
						protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData)
								throws DOMVisitorException {
							tracker.partStart(element);

							List<AbstractPartInstance> instances = partIndex.getPartInstanceList(element);

							if (!instances.isEmpty()) {
								mParts.put(new TreePosition(element), instances);

								// ignore other instances
								List<AbstractPartInstance> instanceList = new ArrayList<AbstractPartInstance>();

								// Keeps iteration 0 of every enclosing block: for the resolved
								// part the instances at 0, count, 2·count and so on, for nested
								// parts those whose ancestors include those instances. Example: 6
								// instances with a count of 3 keep indexes 0 and 3.
								for (int index = 0; index < mInstanceList.size(); index += mResolvedInstancesCount) {
									if (element == part) {
										instanceList.add(instances.get(index));
									} else {
										getInstancesFor(instances, index, instanceList);
									}
								}

								// The part's entry is emptied and refilled only with the kept
								// instances; parts under a later child of a dynamic ref stay
								// empty.
								partIndex.removePart(element);

								if (!tracker.isInIgnoredDynamicPartRef()) {
									for (AbstractPartInstance instance : instanceList) {
										AbstractPart.setInstancePart(partIndex, instance, element);
									}
								}
							}

							return super.abstractPartStart(visitor, element, userData);
						}

						@Override
						protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef element,
								DOMVisitorResult currentResult) throws DOMVisitorException {
							tracker.partRefEnd(element);
							return super.partRefEnd(visitor, element, currentResult);
						}

						@Override
						protected PartRef.VisitorSupport createPartRefVisitorSupport() {
							return new PartRef.VisitorSupport(true);
						}
					}, null);
				} catch (DOMVisitorException e) {
					throw new OperationFailedException("Failed to index part instances.", e);
				}
			}

			// super.doRedo then applies the value change.
			return super.doRedo(dom);
		}

		private boolean hasInParents(AbstractPartInstance instance, Element parent) {
			for (Element instanceParent = instance.getParent(); instanceParent != null;
					instanceParent = instanceParent.getParent()) {
				if (instanceParent == parent) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Adds each entry of instances that has mInstanceList[index] among its ancestors.
		 */
		final void getInstancesFor(List<AbstractPartInstance> instances,
				int index, List<AbstractPartInstance> targetInstanceList) {
			Element parent = mInstanceList.get(index);

			for (AbstractPartInstance instance : instances) {
				if (hasInParents(instance, parent)) {
					targetInstanceList.add(instance);
				}
			}
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// parts that were collected from index
			PartInstanceIndex partIndex = dom.getRoot().getPartInstanceIndex();

			// Each recorded part's entry is replaced by its captured list and the instances' loop
			// flags are restored; a position that no longer resolves (IndexOutOfBoundsException)
			// is skipped.
			for (Map.Entry<TreePosition, List<AbstractPartInstance>> e : mParts.entrySet()) {
				TreePosition position = e.getKey();

				// the part might have been deleted in meantime
				AbstractPart part;

				try {
					part = (AbstractPart) position.resolve(dom);
				} catch (IndexOutOfBoundsException e1) {
					continue;
				}

				partIndex.removePart(part);

				List<AbstractPartInstance> instances = e.getValue();

				for (AbstractPartInstance instance : instances) {
					AbstractPart.setInstancePart(partIndex, instance, part);

					setLoopNodes(instance);
				}
			}

			// super.doUndo then restores the original ForEach.
			return super.doUndo(dom);
		}

		/**
		 * Clears the loop flag on every loop ref in the instance's data and remembers them; the
		 * list may be empty.
		 */
		private void resetLoopNodes(AbstractPartInstance instance) {
			List<DataNodeRef> loopNodes = new ArrayList<>();

			for (DataNode node : (Iterable<DataNode>) instance.getData()) {
				if (node instanceof DataNodeRef) {
					DataNodeRef dateNodeRef = (DataNodeRef) node;

					if (dateNodeRef.isLoopNode()) {
						dateNodeRef.setLoopNode(false);

						loopNodes.add(dateNodeRef);
					}
				}
			}

			mLoopNodes.put(instance, loopNodes);
		}

		private void setLoopNodes(AbstractPartInstance instance) {
			List<DataNodeRef> loopNodes = mLoopNodes.get(instance);

			if (loopNodes != null) {
				for (DataNodeRef node : loopNodes) {
					node.setLoopNode(true);
				}
			}
		}


		@Override
		protected void doModify(AbstractPart element, ForEach value) {
			TreePosition position = getPosition();

			// The position is resolved from the element passed in.
			AbstractPart part = (AbstractPart) position.resolve(element);

			part.mForEach = value;

			// Setting a loop back clears the resolved-loop description; setting null leaves it for
			// setResolvedForEach.
			if (value != null) {
				part.mResolvedForEach = null;
			}
		}

		List<AbstractPartInstance> getInstanceList() {
			return mInstanceList;
		}

		protected void setResolvedForEach(AbstractPartInstance instance, AbstractPart part,
				int instanceIndex) {
			// Only instances with at least one cleared loop ref yield a description: alias from
			// the first ref's name, ref from the original ForEach's script object, and the given
			// iteration index.
			List<DataNodeRef> list = mLoopNodes.get(instance);

			if (list != null) {
				if (!list.isEmpty()) {
					ForEach forEach = getOriginalValue();

					DataNodeRef dataNodeRef = list.get(0);

					part.mResolvedForEach = ResolvedForEach.builder().setAlias(dataNodeRef.getName())
						.setRef(forEach.getScriptObject()).setIndex(instanceIndex).build();
				}
			}
		}
	}
}
