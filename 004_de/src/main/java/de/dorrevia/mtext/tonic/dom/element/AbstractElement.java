package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.DocumentNameContextDOM;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.EmptyPartsAffectingOperation;
import de.dorrevia.mtext.tonic.dom.operation.IEditorMetadataModifyingOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementDelete;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementInsert;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMove;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveOut;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveToPositionOrAdd;
import de.dorrevia.mtext.tonic.dom.operation.data.SetProperty;
import de.dorrevia.mtext.tonic.dom.operation.data.TrackedOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.IsDataContentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.style.AbstractCellStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.XMLComment;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for DOM elements. Comments are stored in a list that is null when empty. Each element
 * receives a generated id when built.
 */
public abstract class AbstractElement<P extends Element, C extends Element, E extends AbstractElement>
		extends AbstractVisitableParent<P, C> implements Element<P, C>, Undeletable<E> {

	/**
	 * Uniquely identifies the element within a document. May be <code>null</code>.
	 */
	protected String mId;
	/** Comments for the element. */
	protected DefaultItemList<Comment> mComments;
	/** Generated id to uniquely identify an element within a DOM. */
	protected transient long mGeneratedId;

    /**
     * Transient, so the flag is not serialized. The builder sets it explicitly.
     */
    protected transient boolean mTemporary;

	public static final String INSERT_OPERATION_NAME = "Element.Insert";
	public static final String DELETE_OPERATION_NAME = "Element.Delete";
	public static final String MOVE_OPERATION_NAME = "Element.Move";
	public static final String REPLACE_OPERATION_NAME = "Element.Replace";
	public static final String ID_PROPERTY = "AbstractElement.Id";

	/**
	 * Undoable insert, replace or remove of a single comment at a fixed index.
	 */
	public static class SetCommentOperation extends ModifyOperation<AbstractElement, Comment> {

		private final int mCommentIndex;

		public SetCommentOperation(TreePosition position, int commentIndex, Comment originalValue,
				Comment newValue) {
			super(position, originalValue, newValue);
			mCommentIndex = commentIndex;
		}

		@Override
		protected void doModify(AbstractElement element, Comment value) throws OperationFailedException {
			if (value != null) {
				if (element.mComments == null) {
					element.mComments = new DefaultItemList<>();
				}
				// This one branch serves all three uses. Adding is (original null, new c): redo
				// inserts c and undo takes the removal branch. Removing is (original c, new null):
				// undo re-inserts c at the same index. Replacing is (a, b): both directions swap
				// the entry in place.
				if (getOriginalValue() == null || getValue() == null) {
					// Set new comment
					element.mComments.add(mCommentIndex, value);
				}
				else {
					// Replace comment in list
					element.mComments.remove(mCommentIndex);
					element.mComments.add(mCommentIndex, value);
				}
			}
			else {
				element.mComments.remove(mCommentIndex);
				if (element.mComments.isEmpty()) {
					element.mComments = null;
				}
			}
		}

		@Override
		public String name() {
			return "AbstractElement.Comment";
		}

		/**
		 * Returns the new value while the operation is executed, otherwise the original value.
		 */
		public Comment getCurrentValue() {
			return mState == OperationState.EXECUTED ? getValue() : getOriginalValue();
		}
	}

	/**
	 * Builder for elements.
	 *
	 * @param <T> Type of the built instance.
	 * @param <B> Type of the builder for the instance.
	 */
	public static abstract class Builder<T extends AbstractElement, B extends Builder, P extends Element>
			extends AbstractVisitableParent.Builder<T, B, P> {
		private String mId;
		/**
		 * Long.MIN_VALUE marks "no generated id given". initialize then draws a fresh one.
		 */
		private long mGeneratedId = Long.MIN_VALUE;
		private boolean mTemporary;
		private DefaultItemList<Comment> mComments;

		/**
		 * Constructor.
		 *
		 * @param parent Parent instance for the element to create.
		 */
		protected Builder(P parent) {
			super(parent);
		}

		/**
		 * Sets the data of the given element in the builder.
		 *
		 * @param element Element whose data is to be set in the builder.
		 * @return <code>this</code> for method chaining.
		 */
		public B setElement(T element) {
			// The generated id is not taken over here. A builder filled through setElement or
			// copyFrom produces an element with a new generated id unless setGeneratedId is
			// called.
			setTemporary(element.isTemporary());
			setId(element.getId());
			setComments(element.getComments());
			return (B) this;
		}


		public B setId(String id) {
			mId = id;
			return (B) this;
		}

		public B setGeneratedId(long generatedId) {
			mGeneratedId = generatedId;
			return (B) this;
		}

		public B setTemporary(boolean temporary) {
			mTemporary = temporary;
			return (B) this;
		}

		public B setComments(ItemList<Comment> comments) {
			// The comments are appended to any already collected by this builder, not put in their
			// place.
			comments.asList().forEach(this::addComment);
			return (B) this;
		}

		public B addComment(Comment comment) {
			if (mComments == null) {
				mComments = new DefaultItemList<>();
			}
			mComments.add(comment);
			return (B) this;
		}

		@Override
		public B copyFrom(T instanceToCopy) {
			super.copyFrom(instanceToCopy);
			mId = instanceToCopy.mId;
			setElement(instanceToCopy);

			return (B) this;
		}

		@Override
		protected void initialize(T builtInstance) {
			builtInstance.mId = mId;
			builtInstance.mGeneratedId =
					(mGeneratedId == Long.MIN_VALUE) ? ElementIdGenerator.getInstance().getGeneratedId() : mGeneratedId;
			builtInstance.mTemporary = mTemporary;
			// The builder's list instance itself becomes the element's comment list. It is not
			// copied.
			builtInstance.mComments = mComments;
			super.initialize(builtInstance);
		}

		protected void reparentChild(AbstractElement child) {
			child.setParent((Element) getBuiltInstance());
		}
	}

	/**
	 * Undelete implementation. Normal sub elements are handled by the super class. Any deeper elements
	 * (e.g. {@link TableHeader} or {@link TableFooter}) have to be handled and saved by every subclass.
	 *
	 * @param <T> Type of the undelete element.
	 * @param <B> Type of the builder for the element.
	 */
	public static abstract class AbstractElementUndeleteImpl<T extends AbstractElement, B extends AbstractElement.Builder>
			extends AbstractVisitableParent.UndeleteImpl<T, B> implements Undelete<T> {

		protected AbstractElementUndeleteImpl(T element, Element parent) {
			super(element, parent);
		}

		@Override
		protected abstract B createBuilder();

		@Override
		protected void initializeBuilder(T element, B builder) {
			builder.setId(element.getId());
			// The generated id is kept, so the restored element has the same generated id as the
			// deleted one.
			builder.setGeneratedId(element.getGeneratedId());
			builder.setTemporary(element.isTemporary());
		}

		@Override
		public void update(T current) {
			// The builder is only reinitialized when it was given an instance other than the one
			// it built.
			if (current != mBuilder.getBuiltInstance()) {
				reinitializeBuilder(current, mBuilder);
			}
		}
	}

	/**
	 * Constructor.
	 *
	 * @param parent Parent element.
	 */
	protected AbstractElement(P parent) {
		this(parent, null);
	}

	/**
	 * Constructor.
	 *
	 * @param parent   Parent element.
	 * @param children Child elements. May be <code>null</code>.
	 */
	protected AbstractElement(P parent, DefaultElementList<C> children) {
		super(parent, children);
	}

	public String getId() {
		return mId;
	}

	public ItemList<Comment> getComments() {
		// A null mComments means no comments. Removing the last comment sets the field back to
		// null.
		return mComments == null ? DefaultItemList.NULLABLE_EMPTY_LIST : mComments;
	}

	public long getGeneratedId() {
		return mGeneratedId;
	}

	public String getLogId() {
		// With an id this gives the simple class name and the id, e.g. "Par@p1". Without one it
		// falls back to the identifiable tree position.
		return getId() != null
				? getClass().getSimpleName() + "@" + getId()
				: TreePosition.getIdentifiablePosition(this, true);
	}

	public boolean isTemporary() {
		return mTemporary;
	}

	public void setTemporary(boolean temporary) {
		mTemporary = temporary;
	}

	public List<ExtensionDef> getExtensionDefinitions(boolean includePartRefs) {
		List<ExtensionDef> result = new ArrayList<>();
		// This recursion does not descend into an ExtensionDef or a PartRef. Part references
		// contribute only the definitions of their extensions, and only when includePartRefs is
		// true.
		for (Element child : getChildren()) {
			if (child instanceof ExtensionDef) {
				result.add((ExtensionDef) child);
			}
			else if (child instanceof PartRef) {
				if (includePartRefs) {
					result.addAll(getExtensionDefinitionsFromExtensions((PartRef) child));
				}
			}
			else if (child instanceof AbstractElement) {
				result.addAll(((AbstractElement) child).getExtensionDefinitions(includePartRefs));
			}
		}
		return result;
	}

	public List<ExtensionDef> getExtensionDefinitions() {
		return getExtensionDefinitions(true);
	}

	/**
	 * Gets the extension definitions from the PartRef extensions.
	 *
	 * @param ref PartRef.
	 * @return The extension definitions.
	 */
	private List<ExtensionDef> getExtensionDefinitionsFromExtensions(PartRef ref) {
		List<ExtensionDef> result = new ArrayList<>();
		// A null ref yields an empty list.
		if (ref != null) {
			for (Object extension : ref.getExtensions()) {
				if (extension instanceof Extension) {
					result.addAll(((Extension) extension).getExtensionDefinitions());
				}
			}
			return result;
		}
		else {
			return result;
		}
	}

	/**
	 * Inserts a child into this element.
	 *
	 * @param index Index to insert the child at.
	 * @param child Child to insert.
	 * @return Operation for the insert.
	 */
	protected Operation insertChild(int index, C child) {
		TreePosition position = new TreePosition(this);
		position.addChild(index);
		return insertChild(position, child);
	}

	/**
	 * Inserts a child at a specific position. This is the normal insert.
	 *
	 * @param position Position to insert the child to.
	 * @param child    Child to insert.
	 * @return Insert operation.
	 */
	protected Operation insertChild(TreePosition position, C child) {
		return insertChild(position, new TreePosition(this), child);
	}

	/**
	 * Insert a child.
	 *
	 * @param position        Position for the insert.
	 * @param initialPosition Initial position.
	 * @param child           Child to insert.
	 * @return Insert operation.
	 */
	protected Operation insertChild(TreePosition position, TreePosition initialPosition, C child) {
		// Section part references get their own insert operation, which is marked as affecting
		// temporary regions.
		if (child instanceof SectionPartRef) {
			return new InsertSectionPartRefOperation(position, initialPosition,
					(AbstractElement) child);
		}
		return new InsertOperation(position, initialPosition, (AbstractElement) child);
	}

	/**
	 * Deletes a child element.
	 *
	 * @param child Child to delete.
	 * @return Delete operation.
	 */
	protected Operation deleteChild(C child) {
        return deleteChild(child, false);
	}

	protected Operation deleteChild(C child, boolean disableFireElementChanged) {
        return deleteChild(new TreePosition(child), child, disableFireElementChanged);
	}

	/**
	 * Delete the child element at the given position. Position is the child DOMs position.
	 *
	 * @param position Position to delete.
	 * @param child    Child to delete.
	 * @return Delete operation.
	 */
	protected Operation deleteChild(TreePosition position, C child) {
		return deleteChild(position, child, false);
    }

	protected Operation deleteChild(TreePosition position, C child, boolean disableFireElementChanged) {
		DeleteOperation deleteOperation;
		// A child can provide its own delete operation by implementing DeleteOperationFactory.
		if (child instanceof DeleteOperationFactory) {
			deleteOperation = ((DeleteOperationFactory) child).createDeleteOperation(position,
					(AbstractElement) child);
		}
		else {
			deleteOperation = new DeleteOperation(position, (AbstractElement) child);
        }
		deleteOperation.setDisableFireElementChanged(disableFireElementChanged);
		return deleteOperation;
	}

	/**
	 * Move the element to a new position.
	 *
	 * @param newPosition New position of the element.
	 * @return Operation for the move.
	 */
	protected Operation moveElement(TreePosition newPosition) {
        return new MoveOperation(newPosition, this);
	}

	/**
	 * Move an element to a new position. Specifies an original position.
	 *
	 * @param newPosition      New position of the element.
	 * @param originalPosition Original position of the element.
	 * @return Operation for the move.
	 */
	protected Operation moveElement(TreePosition newPosition, TreePosition originalPosition) {
		return new MoveOperation(newPosition, originalPosition, this);
	}

	/**
	 * Move the element to a new position in a new dom.
	 *
	 * @param targetDom Dom node to move the element into.
	 * @return Operation for the move.
	 */
	protected Operation moveElementToDom(Element targetDom) {
		return new MoveToDomOperation(targetDom, this);
	}

	/**
	 * Moves an element to a given position. If the element does not exist at the position, it is added.
	 *
	 * @param newPosition New position of the element.
	 * @return Operation for the move.
	 */
	public Operation moveElementOrAdd(TreePosition newPosition) {
        // The element's current position is taken when the operation is created, not when it runs.
        return new MoveToPositionOrAddOperation(new TreePosition(this), newPosition);
	}

	/**
	 * Deletes the element.
	 *
	 * @return Operation for the deletion.
	 */
	public Operation delete() {
        return ((AbstractElement) getParent()).deleteChild(this);
	}

	/**
	 * Replaces the element with the given one. First moves all child elements of <code>this</code> to
	 * the <code>replacement</code> and then replaces <code>this</code> with <code>replacement</code>.
	 *
	 * @param replacement Element to replace <code>this</code> with. Must be instantiated and must not
	 *                    have a parent.
	 * @return Operation performing the replacement.
	 */
	protected Operation replace(AbstractElement replacement) {
        return new ReplaceOperation(new TreePosition(this), replacement);
	}

	public boolean canBeEdited(String[] userRoles) {
		DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
		// Designer restrictions apply first: read-only, locked (except for the root), and inside a
		// model-editing template.
		if (designerContext != null) {
			if (designerContext.isReadOnly(this)) {
				return false;
			}
			if ((getParent() != null) && designerContext.isElementLocked(this)) {
				return false;
			}
			if (designerContext.isInsideModelEditingTemplate(this)) {
				return false;
			}
		}
		// With no enclosing part, the element is editable once the designer checks have passed.
		Part part = ElementFinder.getParentPart(this);
		if (part == null) {
			return true; // In the document there are no parts
		}
		// Pars, sections, spans, ... of data content part refs may not be edited
		if (designerContext != null) {
		    // Content of data-content part references is only blocked when a designer context is
		    // present.
		    if (part.getParent() instanceof IsDataContentPartRef) {
		        if (((IsDataContentPartRef) part.getParent()).isDataContentPartRef()) {
		            return false;
                }
            }
        }
		// Null roles are treated as an empty role set.
		if (userRoles == null) {
			userRoles = UserRolesContext.EMPTY;
		}
		ElementInsertionContext elementInsertionContext = ContextRegistry.getInstance().get(ElementInsertionContext.class);
		boolean modelInsertion = (elementInsertionContext != null) && elementInsertionContext.performingModelInsertion();
		AbstractPart.Holder partWithInsertionPointRules = new AbstractPart.Holder();
		boolean isAllowed = part.isAllowed(userRoles, PartOperation.EDIT, partWithInsertionPointRules);
		// Both conditions must hold: the part allows editing, and either a model insertion is
		// running or free-text insertion is enabled.
		if (modelInsertion || partWithInsertionPointRules.isFreetextInsertionEnabled()) {
			if (isAllowed) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reparents the element. Sub classes may use this to handle reparenting in a proper way.
	 *
	 * @param parent New parent for the element.
	 */
	protected void reparent(P parent) {
		setParent(parent);
	}

	protected void cleanupStyle() {
	}

	/**
	 * Computes the index of the element in it's parent.
	 *
	 * @return Computed index.
	 */
	public int getIndex() {
		// Returns -1 for an element without a parent.
		if (getParent() != null) {
			ElementList<? extends Element> children = getParent().getChildren();
			return findInParent(children);
		}
		return -1;
	}

	public int getComputedIndex() {
		return getIndex();
	}

	public boolean isLastChild() {
		if (getParent() != null) {
			ElementList parentChildren = getParent().getChildren();
			if (parentChildren.get(parentChildren.size() - 1) == this) {
				return true;
			}
			return false;
		}
		return false;
	}


	/**
	 * Finds the element in the given list and returns its index.
	 *
	 * @param children List to search in.
	 * @return Index within the list.
	 */
	protected int findInParent(ElementList<? extends Element> children) {
		// Elements are compared by identity. If the element is missing from its parent's list, an
		// IllegalStateException is thrown.
		for (int idx = 0; idx < children.size(); idx++) {
			Element element = children.get(idx);

			if (element == this) {
				return idx;
			}
		}
		throw new IllegalStateException(
				"Child " + this + " not found in the list of it's parent children.");
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	public boolean isAttached() {
		if (getRoot() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Removes a temporary child.
	 *
	 * @param child Child to remove.
	 * @return <code>true</code>, if the child has been removed. <code>false</code>
	 * otherwise.
	 */
	public boolean removeTemporaryChild(C child) {
		// Only temporary children are removed and detached. For any other child this returns false
		// and changes nothing.
		if (((AbstractElement) child).isTemporary()) {
			removeChild(child);
			((AbstractElement) child).reparent(null);
			return true;
		}
		return false;
	}

	/**
	 * Sets the id of this element.
	 *
	 * @param id Id to set.
	 * @return Operation for setting the id.
	 */
	public Operation setId(String id) {
		return setId(id, true);
	}

    public Operation setId(String id, boolean fireElementChange) {
        // May return null when the id does not change.
        return setProperty(mId, id, ID_SETTER, fireElementChange);
	}

	/**
	 * Sets a comment for the element.
	 *
	 * @param index   Index of the comment.
	 * @param comment Comment to set.
	 * @return Operation for setting the comment.
	 */
	public Operation setComment(int index, Comment comment) {
        // The index must address an existing comment. That comment is stored as the original value
        // for undo.
        return new SetCommentOperation(new TreePosition(this), index, mComments.get(index), comment);
	}

	/**
	 * Adds a comment to the element.
	 *
	 * @param comment Comment to add.
	 * @return Operation for adding the comment.
	 */
	public Operation addComment(Comment comment) {
        // The new comment is appended after the existing ones. The null original value makes
        // doModify insert it.
        return new SetCommentOperation(new TreePosition(this),
				mComments == null ? 0 : mComments.size(), null, comment);
	}

	/**
	 * Removes a comment from the element.
	 *
	 * @param index Index of the comment to remove.
	 * @return Operation for removing the comment.
	 */
	public Operation removeComment(int index) {
        return new SetCommentOperation(new TreePosition(this), index, mComments.get(index), null);
	}

	/**
	 * Removes a comment from the element.
	 *
	 * @param comment Comment to remove.
	 * @return Operation for removing the comment.
	 */
	public Operation removeComment(Comment comment) {
		// Lookup goes through indexOf. A comment not found in the list is rejected with an
		// IllegalArgumentException.
		int index = mComments == null ? -1 : mComments.indexOf(comment);
		if (index < 0) {
			throw new IllegalArgumentException(
					"Cannot remove comment that is not contained in this element.");
		}
        return new SetCommentOperation(new TreePosition(this), index, comment, null);
	}

	/**
	 * Moves a comment.
	 *
	 * @param newParent   Element to add comment to.
	 * @param currentIndex Index within the elements comment list to remove comment from.
	 * @param newIndex    Index to moving the comment to.
	 * @return Operation for moving the comment.
	 */
	public Operation moveComment(AbstractElement newParent, int currentIndex, int newIndex) {
        return new MoveCommentOperation(new TreePosition(this),
                new TreePosition(newParent), currentIndex, newIndex);
	}

	public void generateElementId() {
		// Gives this element and its entire subtree fresh generated ids.
		mGeneratedId = ElementIdGenerator.getInstance().getGeneratedId();
		for (C child : getChildren()) {
			((AbstractElement) child).generateElementId();
		}
	}

	public abstract Builder getBuilder(P parent);

	/**
	 * Operation performing an insert.
	 */
	public static class InsertOperation extends AbstractOperation implements
			TrackedOperation, IEditorMetadataModifyingOperation, EmptyPartsAffectingOperation {

		public final int mChildIndex;
		public AbstractElement mElement;
		public final TreePosition mInitialPosition;

		private List<DataNodeValueChangeOperation> mMetadataModifyingOperations =
				new ArrayList<>();

		private boolean mAffectsEmptyParts;

		/**
		 * Constructor.
		 *
		 * @param childPosition Position where the element was inserted.
		 * @param element       Inserted element in case it needs to be restored by the delete operation.
		 */
		protected InsertOperation(TreePosition childPosition, TreePosition initialPosition,
				AbstractElement element) {
			super(false, childPosition);
			// The child index is fixed when the operation is constructed. Undo removes whatever
			// child sits at this index.
			mChildIndex = childPosition.getLastChildIndex();
			mInitialPosition = initialPosition;
			mElement = element;
			// This must run after mElement is set, because the model-insertion check reads the
			// element.
			initMetadataValueOperationIfNeeded();
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new ElementInsert(isInverted(), getPosition(), null, mChildIndex,
					mElement);
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Remove the element and restore the instance
			TreePosition position = getPosition();
			AbstractElement parent = (AbstractElement) position.resolveParent(dom);
			mElement = (AbstractElement) parent.removeChild(mChildIndex);
			// The removed instance is detached but kept, so redo can insert the same object again.
			mElement.reparent(null); // Undo reparenting from super class
			
            // Each metadata change that was executed is undone. One that was never executed is
            // executed instead.
            if (!mMetadataModifyingOperations.isEmpty()) {
                for (DataNodeValueChangeOperation dataNodeValueChangeOperation :
						mMetadataModifyingOperations) {
					if (dataNodeValueChangeOperation.isExecuted()) {
						dataNodeValueChangeOperation.undo(dom);
					}
					else {
						dataNodeValueChangeOperation.execute(dom);
                    }
                }
            }
			return mInitialPosition;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			TreePosition position = getPosition();
			AbstractElement parent = (AbstractElement) position.resolveParent(dom);
			// Inserting into a part without children counts as affecting empty parts. The flag is
			// recorded before the add.
			if ((parent instanceof Part) && (parent.getChildCount() == 0)) {
				mAffectsEmptyParts = true;
			}
			modifyTemporarySpanChildren(parent);
			parent.addChild(mElement, mChildIndex);
			// The element is reparented after it is added. cleanupStyle then runs over the whole
			// inserted subtree with the parent already set.
			mElement.reparent(parent); // Redo reparenting from super class

			mElement.traverse(e -> ((AbstractElement) e).cleanupStyle());

			if (!mMetadataModifyingOperations.isEmpty()) {
				for (DataNodeValueChangeOperation dataNodeValueChangeOperation :
						mMetadataModifyingOperations) {
					if (dataNodeValueChangeOperation.isUndone()) {
						dataNodeValueChangeOperation.redo(dom);
					}
					else {
						dataNodeValueChangeOperation.execute(dom);
					}
				}
			}
			// The result points at the inserted element and keeps the text offset of the insert
			// position.
			TreePosition resultPosition = new TreePosition(mElement, position.getOffset());
			return resultPosition;
		}

		@Override
		public String name() {
			return INSERT_OPERATION_NAME;
		}

		public AbstractElement getElement() {
			return mElement;
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType() {
			return ElementChangedManagementType.PARENT;
		}

		@Override
		public boolean isInstantiationRequired() {
			// Instantiation is required when the superclass requires it, when the element asks for
			// it on insert, or when metadata is changed.
			if (super.isInstantiationRequired() || mElement.isInstantiateOnInsert()
					|| !mMetadataModifyingOperations.isEmpty()) {
				return true;
			}
			else {
				return false;
			}
		}

		public static boolean isModelInsertion(Operation operation) {
            // This descends into complex operations. A single part reference insert anywhere in
            // the tree is enough to count.
            if (operation instanceof InsertOperation) {
                return ((InsertOperation) operation).getElement() instanceof PartRef;
			}
			else if (operation instanceof ComplexOperation) {
				return ((ComplexOperation) operation).getOperationList().stream()
						.anyMatch(InsertOperation::isModelInsertion);
			}
			return false;
		}

		@Override
		public void initMetadataValueOperationIfNeeded() {
			// A model insertion takes priority. The free-text metadata is only considered when the
			// inserted element is not a part reference.
			if (isModelInsertion(this)) {
				addMedatadaModifyingOperation(Metadata.MODELS_INSERTED);
            }
            else if (isSpanInsertion()) {
				addMedatadaModifyingOperation(Metadata.FREETEXT_MODIFIED);
			}
		}

		private void addMedatadaModifyingOperation(Metadata metadata) {
			DataNodeValueChangeOperation metadataOperation =
					IEditorMetadataModifyingOperation.getMetadataOperation(metadata);
			if (metadataOperation != null) {
				mMetadataModifyingOperations.add(metadataOperation);
			}
		}

		private boolean isSpanInsertion() {
			Span span = ElementFinder.findFirstSpan(mElement);
			if (span != null) {
				return true;
			}
			return false;
		}

		@Override
		public List<DataNode> getChangedDataNodes(Element dom) {
			List<DataNode> nodes = new ArrayList<>();
			for (DataNodeValueChangeOperation dataNodeValueChangeOperation :
					mMetadataModifyingOperations) {
				DataNode changedNode = dataNodeValueChangeOperation.getDataNode(dom);
				if (changedNode != null) {
					nodes.add(changedNode);
				}
			}
			// The result is null rather than an empty list when no metadata node changed.
			return nodes.isEmpty() ? null : nodes;
		}

		@Override
		public boolean affectsEmptyParts() {
			// Inserting a Par or an Image always counts as affecting empty parts.
			if (mAffectsEmptyParts || mElement instanceof Par || mElement instanceof Image) {
				return true;
			}
			return false;
		}
	}

	public static class InsertSectionPartRefOperation extends InsertOperation implements
			AffectingTemporaryRegionsOperation {

		protected InsertSectionPartRefOperation(TreePosition childPosition,
				TreePosition initialPosition, AbstractElement element) {
			super(childPosition, initialPosition, element);
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);

			if (designerContext == null) {
				// Use normal undo
				return super.doUndo(dom);
			}
			TreePosition position = getPosition();
			AbstractElement parent = (AbstractElement) position.resolveParent(dom);
			// With a designer context, the inserted element is found by identity rather than by
			// the stored index.
			int childIndex = parent.getChildren().indexOf(mElement);
			parent.removeChild(childIndex);
			mElement.reparent(null);
			return mInitialPosition;
		}

		@Override
		public boolean isAffectingTemporaryRegions() {
			return true;
		}
	}

	/**
	 * Operation deleting children.
	 */
	public static class DeleteOperation extends AbstractOperation implements
			TrackedOperation, IEditorMetadataModifyingOperation, EmptyPartsAffectingOperation {

		// Undelete implementation for the child element
		private final Undelete<AbstractElement> mUndelete;

		// Original parent position. Used for undoing delete since we need to create a new instance and
		// add that new instance to the old parent.
		private TreePosition mParentPosition;

		// Original child position. Used for undoing delete since we need to create a new instance and
		// add that new instance to the old parent.
		private TreePosition mChildPosition;

		private final boolean mPartRefDelete;

		private DataNodeValueChangeOperation mMetadataModifyingOperation;

		protected boolean mDisableFireElementChanged;

		private boolean mRemovePrevented;

		private final String[] mUserRoles;

		@Override
		public AbstractOperationData getTrackingData() {
			return new ElementDelete(isInverted(), getPosition(), null);
		}

		public boolean isPartRefDelete() {
			return mPartRefDelete;
		}

		/**
		 * Constructor.
		 *
		 * @param position  Position to delete at.
		 * @param toDelete Element to delete (all element within the DOM having the same parent).
		 */
		protected DeleteOperation(TreePosition position, AbstractElement toDelete) {
			super(false, position);
			// The undelete data and the user roles are taken when the operation is created. Role
			// changes made afterwards do not affect later redo calls.
			mUndelete = toDelete.createUndelete();
			mChildPosition = position;
			mPartRefDelete = toDelete instanceof PartRef;
			// Roles come from the context at construction time and are used in every redo.
			mUserRoles = UserRolesContext.getUserRolesFromContext();
			initMetadataValueOperationIfNeeded();
			// Whether instantiation is needed is decided from the element as it is at
			// construction.
			setInstantiate(instantiateRequired(toDelete));
		}

		private boolean instantiateRequired(AbstractElement toDelete) {
			// Instantiation is required when any of these holds: the deleted element is a part; it
			// is a Span with a generated marker; the document has for-each markers and the element
			// contains a marker; it is an attachment section with a data URI; or it is a section
			// with output settings.
			if (toDelete instanceof AbstractPart) {
				return true;
			}
			if (toDelete instanceof Span) {
				if (((Span) toDelete).getGeneratedMarker() != null) {
					return true;
				}
			}
			Document document = ElementFinder.getParentElement(toDelete, Document.class);
			if ((document != null) && document.containsForEachMarker()) {
				if (ElementFinder.containsMarker(toDelete)) {
					return true;
				}
			}
			if (toDelete instanceof AttachmentSection) {
				if (((AttachmentSection) toDelete).getDataUri() != null) {
					return true;
				}
			}
			if (toDelete instanceof AbstractSection) {
				if (((AbstractSection) toDelete).getOutputSettings() != null) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Undo the delete: Add element back to parent
			AbstractElement parent = (AbstractElement) mParentPosition.resolve(dom);
			if (mRemovePrevented) {
				return mChildPosition;
			}
			if (mUndelete instanceof AbstractVisitableParent.UndeleteImpl) {
				((AbstractVisitableParent.UndeleteImpl) mUndelete).setParent(mParentPosition);
			}

			AbstractElement child = mUndelete.create(dom);
			// A negative last child index addresses a table header or footer rather than a normal
			// child. Table.resolveHFIndex maps it to the position in the header or footer list.
			if ((parent instanceof Table) && (mChildPosition.getLastChildIndex() < 0)) {

				// Headers and footers are managed by the parent Table
				Table parentTable = (Table) parent;
				if (child instanceof TableHeader) {
					parentTable.addHeader((TableHeader) child,
							Table.resolveHFIndex(mChildPosition.getLastChildIndex()));
				}
				else {
					parentTable.addFooter((TableFooter) child,
							Table.resolveHFIndex(mChildPosition.getLastChildIndex()));
				}
			}
			else {
				// The element is not a header/footer. Use normal insert.
				parent.addChild(child, mChildPosition.getLastChildIndex());
			}
			// The child is given its parent explicitly after the add.
			child.reparent(parent); // Undo reparenting from super class

			if (mMetadataModifyingOperation != null) {
				mMetadataModifyingOperation.undo(dom);
			}
			// The recreated child is a new instance, so the stored position is refreshed to point
			// at it.
			mChildPosition = new TreePosition(child);
			return mChildPosition;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			Element removed = null;

			// Delete the child of the parent
			AbstractElement parent = (AbstractElement) mChildPosition.resolveParent(dom);
			mParentPosition = new TreePosition(parent);

			TreePosition result;
			int index = mChildPosition.getLastChildIndex();
			// A negative index means a table header or footer. These are removed through the Table
			// and not through the child list.
			if ((parent instanceof Table) && (index < 0)) {

				// Headers and footers are managed by the parent Table
				Table parentTable = (Table) parent;
				Element childElement = parentTable.resolveChildElement(index);
				if (childElement instanceof TableHeader) {
					parentTable.removeHeader((TableHeader) childElement);
				}
				else {
					parentTable.removeFooter((TableFooter) childElement);
				}
				removed = childElement;
				result = new TreePosition(parent);
			}
			else {
				Element element = mChildPosition.resolve(dom);
				// This check comes before any change. When removal is prevented, nothing is
				// modified, and the later undo returns early without restoring anything.
				mRemovePrevented = checkRemovePrevented(element);
				if (mRemovePrevented) {
					return mChildPosition;
				}

				RootPartInstance instance = dom.getRoot().getRootPartInstance();
				// The element to return after the delete is resolved while the child is still in
				// the tree.
				Element afterElement = ElementDeleteOperator.resolveAfterElement(mChildPosition,
						mChildPosition, element, instance);

				// The element is not a header/footer. Use normal removal.
				AbstractElement sourceTrackElem = null;
				// Inside a Par the index is resolved through resolveChildElement. Elsewhere it is
				// a plain child list index.
				if (parent instanceof Par) {
					sourceTrackElem = (AbstractElement) parent.resolveChildElement(index);
				}
				else {
					sourceTrackElem = (AbstractElement) parent.getChildren().get(index);
				}
				// This has to run before removeChild. Comments are handed to the parent or to a
				// sibling of the removed element, and that needs the element still in place.
				removeSourceTrackInfo(sourceTrackElem);
				removed = parent.removeChild(index);
				result = new TreePosition(afterElement);
			}
			// The undelete is refreshed from the instance actually removed. Undo therefore
			// rebuilds the latest state, not the state at construction.
			mUndelete.update((AbstractElement) removed);
			((AbstractElement) removed).reparent(null); // Undo reparenting from super class

			if (mMetadataModifyingOperation != null) {
				if (mMetadataModifyingOperation.isUndone()) {
					mMetadataModifyingOperation.redo(dom);
				}
				else {
					mMetadataModifyingOperation.execute(dom);
				}
			}
			return result;
		}

		private boolean checkRemovePrevented(Element<?, ?> element) {
			// Without user roles, removal is never prevented.
			if (mUserRoles == null) {
				return false;
			}
			// One part anywhere in the subtree that cannot be removed blocks the whole delete.
			if ((element instanceof Part) && !((Part) element)
					.canBeRemoved(mUserRoles, null)) {
				return true;
			}
			for (Element child : element.getChildren()) {
				if (checkRemovePrevented(child)) {
					return true;
				}
			}
			return false;
		}

		private void removeSourceTrackInfo(AbstractElement removed) {
			DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
			if (designerContext != null) {
				SourceTrack sourceTrack = designerContext.getSourceTrack(removed);
				if (sourceTrack != null) {
					SourceTrack.Info info = sourceTrack.remove(removed);
					if (info != null) {
						// Comments before the start element are handled first, then comments after
						// the end element.
						moveComments(removed, sourceTrack, info, true);
						moveComments(removed, sourceTrack, info, false);
					}
				}
			}
		}

		private void moveComments(AbstractElement removed, SourceTrack sourceTrack,
				SourceTrack.Info info, boolean top) {
			SourceTrack.CommentsPosition sourcePosition =
					top ? SourceTrack.CommentsPosition.BEFORE_START_ELEMENT
							: SourceTrack.CommentsPosition.AFTER_END_ELEMENT;
			List<XMLComment> sourceComments = info.getCommentsForPosition(sourcePosition);
			if (!sourceComments.isEmpty()) {
				Element parent = removed.getParent();
				// Comments from before the element go to the previous sibling, and comments from
				// after it go to the next sibling.
				int siblingIndex = parent.getSiblingElementIndex(removed, top);
				// When no such sibling exists, the comments stay inside the parent, just after its
				// start tag or just before its end tag.
				if ((siblingIndex < 0) || (siblingIndex >= parent.getChildren().size())) {
					// Sibling not available => store in parent
					moveCommentsToElement(sourceTrack, sourceComments, parent,
							top ? SourceTrack.CommentsPosition.AFTER_START_ELEMENT
									: SourceTrack.CommentsPosition.BEFORE_END_ELEMENT);
				}
				else {
					// Sibling available => store in sibling
					Element sibling = (Element) parent.getChildren().get(siblingIndex);
					moveCommentsToElement(sourceTrack, sourceComments, sibling,
							top ? SourceTrack.CommentsPosition.AFTER_END_ELEMENT
									: SourceTrack.CommentsPosition.BEFORE_START_ELEMENT);
				}
			}
		}

		/**
		 * Moves comments to an element.
		 *
		 * @param sourceTrack    SourceTrack to move comments within.
		 * @param sourceComments Comments to move.
		 * @param element        Element to move comments to.
		 * @param targetPosition Position to move comments to.
		 */
		private void moveCommentsToElement(SourceTrack sourceTrack,
				List<XMLComment> sourceComments, Element element,
				SourceTrack.CommentsPosition targetPosition) {
			// Current info for the element
			SourceTrack.Info targetInfo = sourceTrack.get(element);
			if (targetInfo == null) {
				targetInfo = new SourceTrack.Info();
				sourceTrack.put(element, targetInfo);
			}

			// Insert data into the target info and apply the source tracking
			List<XMLComment> targetComments = targetInfo.getCommentsForPosition(targetPosition);
			// Comments for a "before" position are put in front in their original order, and
			// comments for an "after" position are appended. Example: target [c] with source [a,b]
			// becomes [a,b,c] for before and [c,a,b] for after.
			if (!targetPosition.isAfterElement()) {
				for (int index = 0; index < sourceComments.size(); index++) {
					targetComments.add(index, sourceComments.get(index));
				}
			}
			else {
				targetComments.addAll(sourceComments);
			}
		}

		@Override
		public String name() {
			return DELETE_OPERATION_NAME;
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType() {
			// When firing is disabled, the caller is responsible for element-changed events.
			return mDisableFireElementChanged ? ElementChangedManagementType.MANUAL
					: ElementChangedManagementType.PARENT;
		}

		@Override
		public void initMetadataValueOperationIfNeeded() {
			if (mPartRefDelete) {
				mMetadataModifyingOperation =
						IEditorMetadataModifyingOperation.getMetadataOperation(Metadata.MODELS_DELETED);
			}
		}

		@Override
		public List<DataNode> getChangedDataNodes(Element dom) {
			DataNode node = null;
			if (mMetadataModifyingOperation != null) {
				node = mMetadataModifyingOperation.getDataNode(dom);
			}
			// The result is null when there is no metadata operation or it yields no node.
			return (node == null) ? null : Collections.singletonList(node);
		}

		public void setDisableFireElementChanged(boolean disableFireElementChanged) {
			mDisableFireElementChanged = disableFireElementChanged;
		}

		@Override
		public boolean affectsEmptyParts() {
			// The check is made against the element changed by the operation.
			if (getChangedElement() instanceof Par || getChangedElement() instanceof Image) {
				return true;
			}
			return false;
		}
	}

	public static class DeleteSectionPartRefOperation extends DeleteOperation implements
			AffectingTemporaryRegionsOperation {

		/**
		 * Constructor.
		 *
		 * @param position Position to delete at.
		 * @param toDelete Element to delete (all element within the DOM having the same parent).
		 */
		public DeleteSectionPartRefOperation(TreePosition position, AbstractElement toDelete) {
			super(position, toDelete);
		}

		@Override
		public boolean isAffectingTemporaryRegions() {
			return true;
		}
	}

	/**
	 * Operation moving an element.
	 */
	public static class MoveOperation extends AbstractOperation implements TrackedOperation {

		// Target position.
		public final TreePosition mNewPosition;
		// Original position
		protected final TreePosition mOriginalPosition;
		// Element being moved.
		protected AbstractElement mElement;

		private boolean mIgnoreParentPositionAfterMove;
		protected TreePosition mParentPositionAfterMove;
		private int mTargetChildIndexAdjustment;

		/**
		 * Constructor.
		 *
		 * @param newPosition New position of the element.
		 * @param element     Element being moved.
		 */
		protected MoveOperation(TreePosition newPosition, AbstractElement element) {
			this(newPosition, new TreePosition(element), element);

			// Undo resolves the new parent from the parent position stored after the move
			mIgnoreParentPositionAfterMove = false;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new ElementMove(isInverted(), getPosition(), null, mNewPosition);
		}

		/**
		 * Constructor.
		 *
		 * @param newPosition      New position of the element.
		 * @param originalPosition Original position of the element.
		 * @param element          Element being moved.
		 */
		protected MoveOperation(TreePosition newPosition, TreePosition originalPosition,
				AbstractElement element) {
			super(false, originalPosition);
			mElement = element;
			mNewPosition = newPosition;
			mOriginalPosition = originalPosition;
			// This default makes undo return to the parent of the given original position. The
			// two-argument constructor switches it off afterwards so the parent recorded during
			// redo is used instead.
			mIgnoreParentPositionAfterMove = true;
			// The expression reduces to "not a part and contains parts". Example: a section
			// holding a part gives true, a part itself gives false, and a paragraph without parts
			// gives false.
			setInstantiate(
					!((element instanceof AbstractPart) || !ElementFinder.hasParts(element)));
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			AbstractElement newParent =
					(AbstractElement) (mIgnoreParentPositionAfterMove ? mOriginalPosition.resolveParent(dom)
							: mParentPositionAfterMove.resolve(dom));
			AbstractElement currentParent = (AbstractElement) mElement.getParent();

			// A detached element has been replaced in the tree since the move. The live instance
			// is found again at the new position plus the adjustment.
			if (mElement.getRoot() == null) {
				// Element has been removed => Resolve again starting from document
				if ((currentParent instanceof Translation) || (newParent instanceof Translation)) {

					// Must be inside translation. Resolve new position element from language based translation
					TreePosition parPosition = mNewPosition.getParent().getParent();
					// For translations, the Par two levels above the new position is resolved, and
					// the translation with the same language is taken from it.
					Par par = (Par) parPosition.resolve(dom);
					Translation translation =
							(Translation) (currentParent == null ? newParent : currentParent);
					Language language = translation.getLanguage();
					translation = par.getTranslation(language);
					currentParent = translation;
					// mTargetChildIndexAdjustment corrects the stored target index when resolving
					// the element again. It is 0 unless a subclass sets it.
					mElement = (AbstractElement) currentParent.resolveChildElement(mNewPosition.getLastChildIndex()
							+ mTargetChildIndexAdjustment);
				}
				else {
					// Must be in Document context => Find element again based on the position with
					// offset of the parent
					currentParent = (AbstractElement) mNewPosition.resolveParent(dom);
					mElement = (AbstractElement) currentParent.resolveChildElement(
							mNewPosition.getLastChildIndex() + mTargetChildIndexAdjustment);
				}
			}
			doMove(currentParent, newParent, mOriginalPosition);
			undoUsedExtensionDefinition();
			return new TreePosition(mElement);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			AbstractElement currentParent = (AbstractElement) mElement.getParent();

			// Get new parent
			AbstractElement newParent = (AbstractElement) mNewPosition.resolveParent(dom);
			doMove(currentParent, newParent, mNewPosition);

			setUsedExtensionDefinition(newParent);
			if (currentParent != newParent) {
				setUsedExtensionDefinition(currentParent);
			}

			// The old parent is recorded so that undo can find it again by position.
			mParentPositionAfterMove = new TreePosition(currentParent);
			return new TreePosition(mElement);
		}

		/**
		 * Moves the element.
		 *
		 * @param currentParent Current parent of the element.
		 * @param newParent     New parent for the element.
		 * @param position      Position to move to.
		 */
		protected void doMove(AbstractElement currentParent, AbstractElement newParent,
				TreePosition position) {
			// The element is removed before it is inserted, so the target index counts positions
			// in the list without the element. Example: in [a,b,c,d,e], moving b to index 3 gives
			// [a,c,d] after removal and [a,c,d,b,e] after insertion.
			currentParent.removeChild(mElement);
			newParent.addChild(mElement, position.getLastChildIndex());
			mElement.reparent(newParent);

			// Element-changed events are fired here by hand because this operation uses MANUAL
			// management. The old parent always gets one. The new parent gets one only when it
			// differs.
			fireElementChanged(currentParent);
			if (newParent != currentParent) {
				fireElementChanged(newParent);
			}

		}

		protected AbstractElement getElement() {
			return mElement;
		}

		protected TreePosition getOriginalPosition() {
			return mOriginalPosition;
		}

		protected void setTargetChildIndexAdjustment(int adjustment) {
			mTargetChildIndexAdjustment = adjustment;
		}

		@Override
		public String name() {
			return MOVE_OPERATION_NAME;
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType() {
			return ElementChangedManagementType.MANUAL;
		}
	}

	/**
	 * Operation for replacing an element in a DOM. The replaced element is stored in the replacement,
	 * the replacement is stored in the element.<br>
	 * In case of undo/redo, the children of the element are moved to the replacement.
	 */
	public static class ReplaceOperation extends AbstractOperation {

		/** Element being replaced/restored and element removed for restoring/replacing. */
		protected AbstractElement mReplacement;
		/**
		 * In case of undo/redo, this stores where the child elements were moved too to perform the
		 * undo/redo.
		 */
		public int mChildIndex = -1;

		/**
		 * Constructor.
		 *
		 * @param position    Position to replace element at.
		 * @param replacement Replacement for the element.
		 */
		protected ReplaceOperation(TreePosition position, AbstractElement replacement) {
			super(false, position);
			mReplacement = replacement;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Restore the original element
			TreePosition position = getPosition();

			AbstractElement original = (AbstractElement) position.resolve(dom);

			// mReplacement swaps on every undo and redo. It always holds the element that is
			// currently detached, so the next step can put it back.
			replace(original, mReplacement, true);
			mReplacement = original; // Prepare for redo
			return position;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// Replace the element by the provided one
			TreePosition position = getPosition();

			AbstractElement original = (AbstractElement) position.resolve(dom);
			replace(original, mReplacement, false);
			mReplacement = original; // Prepare for undo

			return position;
		}

		protected AbstractElement getReplacement() {
			return mReplacement;
		}

		/**
		 * Replaces the original element using the given replacement.
		 *
		 * @param original    Original element.
		 * @param replacement Replacement for the original element.
		 * @param undo        <code>true</code> for undoing the operation, <code>false</code> for redoing
		 *                    the operation.
		 */
		private void replace(AbstractElement original, AbstractElement replacement, boolean undo) {
			copyChildren(original, replacement, undo);
			replaceElement(original, replacement);
		}

		/**
		 * Replaces the original by the replacement.
		 *
		 * @param original    Element that is being replaced.
		 * @param replacement Replacement for the original.
		 */
		protected static void replaceElement(AbstractElement original, AbstractElement replacement) {

			// Replace old element by the new one
			AbstractElement parent = (AbstractElement) original.getParent();
			// The index is read before the original is removed, so the replacement takes its exact
			// place.
			int index = original.getIndex();
			parent.removeChild(original);
			parent.addChild(replacement, index);
			// The replacement is reparented explicitly because the superclass does not know about
			// the replacement's parent.
			replacement.reparent(parent); // reparent explicitly since the super class can't know
			// about replacement parent
			original.reparent(null);
		}

		/**
		 * Moves over the children either from the original to the replacement or vice versa.
		 *
		 * @param original    Original element having the children.
		 * @param replacement Replacement to move the children to.
		 * @param undo        <tt>true</tt>, if the method is called from {@link #doUndo(Element)}.
		 *                    <tt>false</tt>, if the method is called from {@link #doRedo(Element)}.
		 */
		private void copyChildren(AbstractElement original, AbstractElement replacement, boolean undo) {

			ElementList<AbstractElement> children = original.getChildren();
			if (mChildIndex < 0) {
				// Move all children to the replacement
				for (int i = children.size() - 1; i >= 0; i--) {
					moveChild(original, replacement, children, i, 0);
				}
			}
			else {
				// Move a single child
				int sourceIndex = undo ? 0 : mChildIndex;
				int targetIndex = undo ? mChildIndex : 0;
				moveChild(original, replacement, children, sourceIndex, targetIndex);
			}
		}

		/**
		 * Moves a child to a replacement.
		 *
		 * @param original    Original element to move the child from.
		 * @param replacement Replacement to move the child to.
		 * @param children    Children of the original.
		 * @param sourceIndex Source index to move the child from.
		 * @param targetIndex Target index to move the child to.
		 */
		private void moveChild(AbstractElement original, AbstractElement replacement,
				ElementList<AbstractElement> children, int sourceIndex, int targetIndex) {
			AbstractElement child = children.get(sourceIndex);

			// Remember instances, because they will be moved with the part while
			// the replacement instances have the same ID's as the original
			List<PartInstanceIndex.PartInstanceInfo> instances = null;
			if (child instanceof AbstractPart) {
				// Part instances are taken before the child is removed and put back after it. The
				// replacement instances carry the same IDs as the originals.
				instances = PartInstanceIndex.keepInstances((AbstractPart) child);
			}
			original.removeChild(sourceIndex);

			// Restore remembered instances
			if (instances != null) {
				PartInstanceIndex.addInstances((AbstractPart) child, instances);
			}
			replacement.addChild(child, targetIndex);
			child.reparent(replacement); // Child is reparented by super class. Assign correct new parent.
		}
	}

	/**
	 * Moves an element to a position or adds it to the newPosition. If the element does not exist at the
	 * originalPosition, it is added to the newPosition.
	 */
	public static class MoveToPositionOrAddOperation extends AbstractOperation
			implements TrackedOperation {

		public final TreePosition mOriginalPosition;

		public final TreePosition mNewPosition;

		protected MoveToPositionOrAddOperation(TreePosition originalPosition,
				TreePosition newPosition) {
			super(false, originalPosition);
			mOriginalPosition = originalPosition;
			mNewPosition = newPosition;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new ElementMoveToPositionOrAdd(isInverted(), getPosition(), null, mNewPosition);
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Move the element back to the old position
			Element originalParent = mOriginalPosition.resolveParent(dom);
			Element element = mNewPosition.resolve(dom);

			// Remember instances, because they will be moved with the part
			Map<AbstractPart, List<PartInstanceIndex.PartInstanceInfo>> instances = keepInstances(element);

			// Add to original parent
			if (originalParent instanceof AbstractElement) {
				// An index beyond the current child count cannot be used for insertion, so the
				// element is appended instead.
				if (mOriginalPosition.getLastChildIndex() > originalParent.getChildren().size()) {
					((AbstractElement) originalParent).addChild(element);
				}
				else {
					((AbstractElement) originalParent).addChild(element, mOriginalPosition.getLastChildIndex());
				}
			}

			// Remove from current parent
			AbstractElement targetElement = (AbstractElement) mNewPosition.resolveParent(dom);
			targetElement.removeChild(element);
			if (element instanceof AbstractElement) {
				((AbstractElement) element).reparent(originalParent);
			}

			// Restore remembered instances
			restoreInstances(instances);

			return mOriginalPosition;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			Element originalParent = mOriginalPosition.resolveParent(dom);
			Element element = mOriginalPosition.resolve(dom);

			// Remember instances, because they will be moved with the part
			Map<AbstractPart, List<PartInstanceIndex.PartInstanceInfo>> instances = keepInstances(element);

			// Remove from current parent
			if (originalParent instanceof AbstractElement) {
				Element removed =
						((AbstractElement) originalParent).removeChild(mOriginalPosition.getLastChildIndex());
				((AbstractElement) removed).reparent(null);
			}

			// Add to new parent
			AbstractElement targetElement = (AbstractElement) mNewPosition.resolveParent(dom);
			// Same fallback as in undo: an index past the end appends the element.
			if (mNewPosition.getLastChildIndex() > targetElement.getChildCount()) {
				targetElement.addChild(element);
			}
			else {
				targetElement.addChild(element, mNewPosition.getLastChildIndex());
			}

			if (element instanceof AbstractElement) {
				((AbstractElement) element).reparent(targetElement);
			}

			// Restore remembered instances
			restoreInstances(instances);

			return mNewPosition;
		}

		/**
		 * Keeps the part instances of all parts within this element.
		 *
		 * @param element Element to keep part instances within.
		 * @return Kept part instances.
		 */
		private Map<AbstractPart, List<PartInstanceIndex.PartInstanceInfo>> keepInstances(Element<?, ?> element) {
			// A LinkedHashMap keeps the order in which parts were visited, and instances are
			// restored in that same order.
			Map<AbstractPart, List<PartInstanceIndex.PartInstanceInfo>> result = new LinkedHashMap<>();
			keepInstances(element, result);
			return result;
		}

		private void keepInstances(Element<?, ?> element, Map<AbstractPart, List<PartInstanceIndex.PartInstanceInfo>> instances) {
			// The search stops at the first part on each branch. That part's kept instances cover
			// everything beneath it.
			if (element instanceof AbstractPart) {
				instances.put((AbstractPart) element,
						PartInstanceIndex.keepInstances((AbstractPart) element));
			}
			else {
				for (Element child : element.getChildren()) {
					keepInstances(child, instances);
				}
			}
		}

		private void restoreInstances(Map<AbstractPart, List<PartInstanceIndex.PartInstanceInfo>> instances) {
			for (Map.Entry<AbstractPart, List<PartInstanceIndex.PartInstanceInfo>> entry : instances.entrySet()) {
				PartInstanceIndex.addInstances(entry.getKey(), entry.getValue());
			}
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType() {
			return ElementChangedManagementType.CHANGED_POSITION;
		}
	}

	/**
	 * Moves an element to another DOM.
	 */
	private static class MoveToDomOperation extends AbstractOperation {

		// Original position
		private final TreePosition mOriginalPosition;

		// Element being moved
		private final AbstractElement<Element, Element, AbstractElement> mElement;
		private List<PartInstanceIndex.PartInstanceInfo> mPartInstances;

		// Target DOM and child index restored during redo
		private Element mTargetDom;
		private int mChildIndex;

		private boolean mTemporary;

		/**
		 * Constructor.
		 *
		 * @param targetDom Target DOM to move element to.
		 * @param element   Element being moved.
		 */
		protected MoveToDomOperation(Element targetDom, AbstractElement element) {
			this(targetDom, new TreePosition(element), element);
		}

		/**
		 * Constructor.
		 *
		 * @param targetDom        Target DOM to move element to.
		 * @param originalPosition Original position of the element.
		 * @param element          Element being moved.
		 */
		protected MoveToDomOperation(Element targetDom, TreePosition originalPosition,
				AbstractElement element) {
			super(false, originalPosition);
			mElement = element;
			mTargetDom = targetDom;
			mOriginalPosition = originalPosition;
			if (element instanceof AbstractPart) {
				mPartInstances = PartInstanceIndex.keepInstances((AbstractPart) element);
			}
			// The temporary flag is read once at construction. Only an element that was temporary
			// then has its content elements toggled.
			mTemporary = element.isTemporary();
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			Element currentParent = mElement.getParent();
			((AbstractElement) currentParent).removeChild(mElement);
			AbstractElement parent = (AbstractElement) mOriginalPosition.resolveParent(dom);
			// While the element sits in the target DOM, its content elements are not temporary.
			// Undo restores the flag before the element is re-added.
			adjustTemporaryFlag(true);
			// mChildIndex comes from the last redo, so undo expects a redo to have run first.
			parent.addChild(mElement, mChildIndex);
			mElement.reparent(parent);

			if (mElement instanceof AbstractPart) {
				PartInstanceIndex.addInstances((AbstractPart) mElement, mPartInstances);
			}

			fireElementChanged(currentParent);
			fireElementChanged(parent);
			return mOriginalPosition;
		}

		private void adjustTemporaryFlag(boolean value) {
			if (mTemporary) {
				DOMVisitorAdapter v = new DOMVisitorAdapter(false,
						null) {
					@Override
					protected DOMVisitorResult contentElementStart(DOMVisitor visitor,
							ContentElement element, Map userData) throws DOMVisitorException {
						element.setTemporary(value);
						return DOMVisitorResult.CONTINUE;
					}
				};
				try {
					mElement.accept(v, null);
				}
				catch (DOMVisitorException e) {

				}
			}
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// Delete the child of the old parent
			AbstractElement parent = (AbstractElement) mOriginalPosition.resolveParent(dom);
			// The index is looked up freshly on each redo and is reused by undo.
			mChildIndex = parent.getChildElementIndex(mElement);
			Element removed = parent.removeChild(mChildIndex);
			((AbstractElement) removed).reparent(null);
			adjustTemporaryFlag(false);

			// Move child to new parent
			AbstractElement targetElement = (AbstractElement) mTargetDom;
			// The element is always appended as the last child of the target DOM.
			targetElement.addChild(mElement, mTargetDom.getChildren().size());
			mElement.reparent(targetElement);

			fireElementChanged(parent);
			fireElementChanged(targetElement);
			// Redo returns the original position, not a position in the target DOM.
			return mOriginalPosition;
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType() {
			return ElementChangedManagementType.MANUAL;
		}
	}

	/**
	 * A move operation that will not fire an ElementChangedEvent.
	 */
	public static class SilentMoveToDomOperation extends MoveToDomOperation {
		public SilentMoveToDomOperation(Element targetDom, AbstractElement element) {
			super(targetDom, element);
		}

		@Override
		protected void fireElementChanged(Element changedElement) {
			// Do nothing
		}
	}

	/**
	 * Modifies an element.
	 *
	 * @param <T> Type of the element to modify.
	 * @param <V> Type of the value to set.
	 */
	public static abstract class ModifyOperation<T, V> extends AbstractOperation {

		// Original and new value.
		private final V mOriginalValue;
		public final V mValue;
		private Boolean mUndoProcess;

		/**
		 * Constructor.
		 *
		 * @param position      Position to modify the element at.
		 * @param originalValue Original value of the element.
		 * @param value         New value to set.
		 */
		protected ModifyOperation(TreePosition position, V originalValue, V value) {
			super(false, position);
			mOriginalValue = originalValue;
			mValue = value;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// mUndoProcess is TRUE during undo, FALSE during redo, and null otherwise. Subclasses
			// read it through isUndoProcess.
			mUndoProcess = Boolean.TRUE;
			try {
				TreePosition position = getPosition();
				doModify(resolveObject(dom, position), mOriginalValue);
				return position;
			}
			finally {
				// The flag is reset even when doModify throws, so a later call never sees a stale
				// direction.
				mUndoProcess = null;
			}
		}

		/**
		 * Resolves the object to modify.
		 *
		 * @param dom      Dom to resolve element at.
		 * @param position Position to resolve at.
		 * @return Resolved object.
		 */
		protected T resolveObject(Element dom, TreePosition position) {
			return (T) position.resolve(dom);
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			mUndoProcess = Boolean.FALSE;
			try {
				TreePosition position = getPosition();
				doModify(resolveObject(dom, position), mValue);
				return position;
			}
			finally {
				mUndoProcess = null;
			}
		}

		/**
		 * Performs modification for doUndo and doRedo.
		 *
		 * @param element Element to modify.
		 * @param value   Value to set to modify the element.
		 * @throws OperationFailedException If the modification fails.
		 */
		protected abstract void doModify(T element, V value) throws OperationFailedException;

		public V getOriginalValue() {
			return mOriginalValue;
		}

		public V getValue() {
			return mValue;
		}

		protected Boolean isUndoProcess() {
			return mUndoProcess;
		}
	}

	/**
	 * Sets a property.
	 *
	 * @param <T> Type of the element whose property is to be set.
	 * @param <V> Type of the value to set for the property.
	 */
	public static class SetPropertyOperation<T, V> extends ModifyOperation<T, V>
			implements TrackedOperation {

		/** Property setter to set the property. */
		protected final PropertySetter<T, V> mPropertySetter;

		/**
		 * Constructor.
		 *
		 * @param position       Position to set property at.
		 * @param originalValue  Original value of the property.
		 * @param value          Value for the property.
		 * @param propertySetter Property setter to set the property.
		 */
		public SetPropertyOperation(TreePosition position, V originalValue, V value,
				PropertySetter<T, V> propertySetter) {
			super(position, originalValue, value);
			mPropertySetter = propertySetter;
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new SetProperty(isInverted(), getPosition(), null, name(), getValue());
		}

		@Override
		protected void doModify(T element, V value) throws OperationFailedException {
			mPropertySetter.setProperty(element, value);
		}

		@Override
		protected void fireElementChanged(Element changedElement) {
			super.fireElementChanged(changedElement);

			// If the id of an extension definition is modified, the event is fired for the parent, too.
            if (changedElement instanceof ExtensionDef) {
                // Comparing the setters by identity makes only id changes on an ExtensionDef
                // notify the parent as well.
                if (mPropertySetter == ID_SETTER) {
                    super.fireElementChanged(changedElement.getParent());
                }
            }
		}

		@Override
		public String name() {
			return mPropertySetter.getPropertyName();
		}
	}

	/**
	 * Move a comment from one elements comment list to another.
	 */
	public static class MoveCommentOperation extends AbstractOperation {

		private TreePosition mOriginalParentPosition;
		private TreePosition mNewParentPosition;
		private final int mOriginalIndex;
		private final int mNewIndex;

		public MoveCommentOperation(TreePosition originalPosition, TreePosition newPosition,
				int originalIndex, int newIndex) {
			super(false, (TextSelection) null, null);
			mOriginalParentPosition = originalPosition;
			mNewParentPosition = newPosition;
			mOriginalIndex = originalIndex;
			mNewIndex = newIndex;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			AbstractElement originalParent = (AbstractElement) mOriginalParentPosition.resolve(dom);
			AbstractElement newParent = (AbstractElement) mNewParentPosition.resolve(dom);
			// A move to the same index in the same element changes nothing.
			if (mNewIndex == mOriginalIndex && newParent.equals(originalParent)) {
				return new TreePosition(newParent);
			}
			moveComment(originalParent, mOriginalIndex, newParent, mNewIndex);
			return new TreePosition(newParent);
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			AbstractElement originalParent = (AbstractElement) mOriginalParentPosition.resolve(dom);
			AbstractElement newParent = (AbstractElement) mNewParentPosition.resolve(dom);
			if (mNewIndex == mOriginalIndex && newParent.equals(originalParent)) {
				return new TreePosition(newParent);
			}
			moveComment(newParent, mNewIndex, originalParent, mOriginalIndex);
			return new TreePosition(originalParent);
		}

		/**
		 * Removes a comment from it's original parent and add it to the new parent.
		 *
		 * @param originalParent Element to remove comment from.
		 * @param currentIndex    Index to remove comment at.
		 * @param newParent      Element to add comment to.
		 * @param newIndex       Index to insert comment at.
		 */
		private void moveComment(AbstractElement originalParent, int currentIndex,
								 AbstractElement newParent, int newIndex) {

			DefaultItemList<Comment> originalParentComments = (DefaultItemList<Comment>) originalParent.getComments();
			Comment comment = originalParentComments.get(currentIndex);
			// Within one list the comment is removed before it is re-inserted, so newIndex refers
			// to the shortened list. Example: moving index 0 to 2 in [a,b,c] gives [b,c] and then
			// [b,c,a].
			if (newParent.equals(originalParent)) {
				originalParentComments.remove(currentIndex);
				originalParentComments.add(newIndex, comment);
			}
			else {
				// With two different lists, adding first and removing second leaves both indices
				// unaffected by each other.
				if (newParent.mComments == null) {
					newParent.mComments = new DefaultItemList<>();
				}
				newParent.mComments.add(newIndex, comment);
				originalParentComments.remove(currentIndex);
			}

			// Fire the element changed event
			fireElementChanged(originalParent);
			if (!originalParent.equals(newParent)) {
				fireElementChanged(newParent);
			}
		}

		@Override
		public String name() {
			return "AbstractElement.MoveComment";
		}

		/**
		 * Returns the current comment index.
		 *
		 * @return Current comment index.
		 */
		public int getCommentIndex() {
			// Returns the new index while the operation is executed, otherwise the original index.
			return mState == OperationState.EXECUTED ? mNewIndex : mOriginalIndex;
		}

		@Override
		public boolean isReformatRequired() {
			return false;
		}
	}


	/**
	 * Sets property operation that is cleaning also another property.
	 * Simple using of two SetPOropertyOperations with undo/redo
	 * would be problematic (the second set operation doesn't have)
	 * correct propertyValue when it is undone.
	 *
	 * @param <T>  Type of the element to modify.
	 * @param <V>  Type of the value to set to property.
	 * @param <V2> Type of the another value to clean.
	 */
	public static class SetPropertyOperationCleanAnotherProperty<T, V, V2>
			extends SetPropertyOperation<T, V> {
		private V2 mAnotherPropertyValue;
		protected final PropertySetter<T, V2> mAnotherPropertySetter;

		/**
		 * Constructor.
		 *
		 * @param position              Position to set property at.
		 * @param originalValue         Original value of the property.
		 * @param value                 Value for the property.
		 * @param propertySetter        Property setter to set the property.
		 * @param anotherPropertyValue  Another property value.
		 * @param anotherPropertySetter Property setter for another property.
		 */
		public SetPropertyOperationCleanAnotherProperty(TreePosition position,
				V originalValue, V value, PropertySetter<T, V> propertySetter,
				V2 anotherPropertyValue, PropertySetter<T, V2> anotherPropertySetter) {
			super(position, originalValue, value, propertySetter);
			mAnotherPropertySetter = anotherPropertySetter;
			mAnotherPropertyValue = anotherPropertyValue;
		}

		@Override
		protected void doModify(T element, V value) throws OperationFailedException {
			super.doModify(element, value);
			// A null value means doModify was called outside doUndo or doRedo. In that case the
			// other property is left alone.
			Boolean undoProcess = isUndoProcess();
			if (undoProcess != null) {
				// Undo restores the other property to the value given at construction. Redo clears
				// it only when the new value is neither null nor an empty string.
				if (undoProcess) {
					// doUndo
					mAnotherPropertySetter.setProperty(element, mAnotherPropertyValue);
				}
				else if (value == null || (value instanceof String && Utils.isEmpty((String) value))) {
					// Do noting. Setting null, null doesn't make sense!!!
				}
				else {
					// doRedo
					mAnotherPropertySetter.setProperty(element, null);
				}
			}
		}
	}

	/**
	 * Sets property operation that is cleaning also another property.
	 * Simple using of two SetPOropertyOperations with undo/redo
	 * would be problematic (the second set operation doesn't have)
	 * correct propertyValue when it is undone.
	 *
	 * @param <T>  Type of the element to modify.
	 * @param <V>  Type of the value to set to property.
	 * @param <V2> Type of the another value to clean.
	 */
	public static class SetUriOrDataUriPropertyOperation<T, V, V2>
			extends SetPropertyOperationCleanAnotherProperty<T, V, V2> {

		/**
		 * Constructor.
		 *
		 * @param position              Position to set property at.
		 * @param originalValue         Original value of the property.
		 * @param value                 Value for the property.
		 * @param propertySetter        Property setter to set the property.
		 * @param anotherPropertyValue  Another property value.
		 * @param anotherPropertySetter Property setter for another property.
		 */
		public SetUriOrDataUriPropertyOperation(TreePosition position,
				V originalValue, V value, PropertySetter<T, V> propertySetter,
				V2 anotherPropertyValue, PropertySetter<T, V2> anotherPropertySetter) {
			// The value is normalized before it reaches the superclass. A blank input therefore
			// becomes null, and redo then leaves the other property untouched.
			super(position, originalValue, (V) normalizeValue(value), propertySetter, anotherPropertyValue,
					anotherPropertySetter);
		}

		private static Object normalizeValue(Object value) {
			// Strings are trimmed, and an empty result becomes null. Example: "  a.png " becomes
			// "a.png", and "   " becomes null.
			if (value != null && value instanceof String) {
				value = ((String) value).trim();
				if (Utils.isEmpty((String) value)) {
					value = null;
				}
			}
			return value;
		}

		@Override
		public boolean isInstantiationRequired() {
			// This operation always requires instantiation.
			return true;
		}
	}

	/**
	 * Sets a property.
	 *
	 * @param originalValue  Original value of the property.
	 * @param value          Value for the property.
	 * @param setter Property setter to set the property.
	 */
	protected <V> SetPropertyOperation<E, V> setProperty(V originalValue, V value,
			PropertySetter<E, V> setter) {
		return setProperty(originalValue, value, setter, true);
	}

	protected <V> SetPropertyOperation<E, V> setProperty(V originalValue, V value,
			PropertySetter<E, V> setter, boolean fireElementChange) {
		// Returns null when nothing would change: both values are null, or the new value equals
		// the original. Callers must allow for a null operation.
		if ((originalValue == null && value == null) || ((value != null) && value.equals(originalValue))) {
			return null;
		}
		// The variant that does not fire events uses MANUAL element-changed management instead of
		// the default.
		return fireElementChange ? new SetPropertyOperation<>(new TreePosition(this), originalValue, value, setter)
				: new SetPropertyOperation<E, V>(new TreePosition(this), originalValue,
						value, setter) {
					@Override
					protected ElementChangedManagementType getElementChangedManagementType() {
						return ElementChangedManagementType.MANUAL;
					}
				};
	}

	/**
	 * Interface to set properties of elements.
	 *
	 * @param <T> Type of the element to set a property for.
	 * @param <V> Type of the value to set to the property.
	 */
	public interface PropertySetter<T, V> {

		/**
		 * Sets a property for an element.
		 *
		 * @param element Element to set property for.
		 * @param value   Value for the property.
		 */
		void setProperty(T element, V value);

		/**
		 * Gets the name of the property.
		 *
		 * @return Name of the property.
		 */
		String getPropertyName();
	}

	/**
	 * Lets an element create the delete operation used when it is removed as a child.
	 */
	public interface DeleteOperationFactory {
		DeleteOperation createDeleteOperation(TreePosition position, AbstractElement element);
	}

	/**
	 * Property setter for setting the id.
	 */
	private static final PropertySetter ID_SETTER = new PropertySetter<AbstractElement, String>() {
        @Override
		public void setProperty(AbstractElement element, String value) {
			// For an ExtensionDef, the id is also written to its Extension, which keeps its own
			// copy.
			element.mId = value;

			// ExtensionDef contains own field for id
			if (element instanceof ExtensionDef) {
				Extension extension = ((ExtensionDef) element).getExtension();
                if (extension != null) {
                    extension.mId = value;
                }
            }
            // Child style properties are reset directly here, independent of the pending-reset
            // flag.
            element.doResetChildElementStyleProperties();
        }

        @Override
        public String getPropertyName() {
            return ID_PROPERTY;
        }
    };

	// Set when the style properties of child elements have to be reset.
    private boolean mNeedResetChildElementStyleProperties;

    /**
     * Operation to move elements out of their parents.
     */
	public static class MoveOutOperation extends AbstractOperation implements TrackedOperation {
		/** Original position. */
		private final TreePosition mOriginalPosition;

		/** Element being moved. */
		private final AbstractElement mElement;

		/** Target parent, target index and child index restored during redo. */
		private AbstractElement mTargetParent;
		private int mChildIndex;
		private int mTargetIndex;

		/**
		 * Constructor.
		 *
		 * @param element      Element to move.
		 * @param target Target for the move out.
		 */
		protected MoveOutOperation(AbstractElement element, MoveOutTarget target) {
			this(target, new TreePosition(element), element);
		}

		@Override
		public AbstractOperationData getTrackingData() {
			return new ElementMoveOut(isInverted(), getPosition(), null);
		}

		/**
		 * Constructor.
		 *
		 * @param target        Target for the move out.
		 * @param originalPosition Original position.
		 * @param element          Element to move out.
		 */
		private MoveOutOperation(MoveOutTarget target, TreePosition originalPosition,
								AbstractElement element) {
			super(false, originalPosition);
			mElement = element;
			mTargetParent = target.getTargetParent();
			mTargetIndex = target.getTargetIndex();
			mOriginalPosition = originalPosition;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Move the element back to the old position
			AbstractElement parent = (AbstractElement) mOriginalPosition.resolveParent(dom);

			// Remove from current parent
			((AbstractElement) mElement.getParent()).removeChild(mElement);
			parent.addChild(mElement, mChildIndex);
			mElement.reparent(parent);
			return mOriginalPosition;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// Delete the element from its original parent
			AbstractElement parent = (AbstractElement) mOriginalPosition.resolveParent(dom);
			// The index is looked up freshly on each redo and is reused by undo.
			mChildIndex = parent.getChildElementIndex(mElement);
			Element removed = parent.removeChild(mChildIndex);
			((AbstractElement) removed).reparent(null);

			// Move the element to the new parent
			mTargetParent.addChild(mElement, mTargetIndex);
			mElement.reparent(mTargetParent);
			return new TreePosition(mElement);
		}

		@Override
		protected ElementChangedManagementType getElementChangedManagementType() {
			return ElementChangedManagementType.PARENT;
		}

		@Override
		public boolean isInstantiationRequired() {
			// This operation always requires instantiation.
			return true;
		}
	}

	/**
	 * The target of a move out operation.
	 */
	private static class MoveOutTarget {

		/** Target parent. */
		private final AbstractElement mTargetParent;
		/** Childindex of the target. */
		private final int mTargetIndex;
		/** PartRef that the element is moved out off. */
		private final PartRef mPartRef;

		/**
		 * Constructor.
		 *
		 * @param targetParent Target parent.
		 * @param targetIndex  Child index of the target.
		 * @param partRef      PartRef that the element is moved out off.
		 */
		MoveOutTarget(AbstractElement targetParent, int targetIndex, PartRef partRef) {
			mTargetParent = targetParent;
			mTargetIndex = targetIndex;
			mPartRef = partRef;
		}

		AbstractElement getTargetParent() {
			return mTargetParent;
		}

		int getTargetIndex() {
			return mTargetIndex;
		}

		public PartRef getPartRef() {
			return mPartRef;
		}
	}

	/**
	 * Returns null when there is no enclosing part or when the target parent cannot hold this kind
	 * of element.
	 */
	private static MoveOutTarget getMoveOutTarget(AbstractElement element) {
		Element parent = element.getParent();

		// Find the first part
		while ((parent != null) && !(parent instanceof Part)) {
			parent = parent.getParent();
		}
		if (parent != null) {
			Element insertBehind = parent;

			// The part parent is defined by a PartRef
			parent = parent.getParent();
			PartRef partRef = null;
			// When the part is held by a PartRef, the target is the PartRef's parent, and the
			// element is placed right behind the PartRef.
			if (parent instanceof PartRef) {
				partRef = (PartRef) parent;
				parent = parent.getParent();
				insertBehind = partRef;
			}

			// Must be the same type of element.
			if ((parent instanceof AbstractElement) && isCompatible(parent, element)) {
				// The element goes directly after the part or PartRef. Example: with parent
				// children [x, ref, y] and ref at index 1, the target index is 2.
				return new MoveOutTarget((AbstractElement) parent,
						parent.getChildElementIndex(insertBehind) + 1, partRef);
			}
		}
		return null;
	}

	private static boolean isCompatible(Element parent, AbstractElement element) {
		// The first matching child interface decides. An element implementing several of them is
		// checked against the earliest one only.
		if (element instanceof DocumentChild) {
			return (parent instanceof DocumentElement);
		}
		else if (element instanceof ContainerChild) {
			return (parent instanceof ContainerElement);
		}
		else if (element instanceof SectionChild) {
			return (parent instanceof SectionElement);
		}
		else if (element instanceof ParChild) {
			return (parent instanceof ParElement);
		}
		else if (element instanceof TableChild) {
			return (parent instanceof TableElement);
		}
		else if (element instanceof RowChild) {
			return (parent instanceof RowElement);
		}
		else {
			return false;
		}
	}

	/**
	 * Determines, if the element can bve moved out of a surrounding PartRef.
	 *
	 * @return <tt>true</tt>, if the element can be moved out.
	 * 		<tt>false</tt> otherwise.
	 */
	public boolean canMoveOut() {
		// Uses the same target search as moveOut.
		if (getMoveOutTarget(this) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a move-out operation.
	 *
	 * @return Created move-out operation. <tt>null</tt>, if no move-out is possible.
	 */
	public Operation moveOut() {
		// Returns null when no move-out target exists.
		MoveOutTarget moveOutTarget = getMoveOutTarget(this);
		if (moveOutTarget != null) {
			return new MoveOutOperation(this, moveOutTarget);
		}
		return null;
	}

	/**
	 * Determines the PartRef that will be moved out when {@link #moveOut()} is called.
	 *
	 * @return PartRef to move out. May be <tt>null</tt>, if no moveOut is possible.
	 */
	public PartRef getMoveOutPartRef() {
		MoveOutTarget moveOutTarget = getMoveOutTarget(this);
		return (moveOutTarget != null) ? moveOutTarget.getPartRef() : null;
	}

	/**
	 * Gets the elements style parent.
	 *
	 * @return Style parent for the element. <code>null</code>, if no content element exists as a parent.
	 */
	public AbstractElement getParentStyleElement() {
		Element parent = getParent();

		// Find first parent content element
		while (parent != null) {
			// A Part also serves as a style parent, besides content elements.
			if (parent instanceof ContentElement || parent instanceof Part) {
				return (AbstractElement) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public final void resetChildElementStyleProperties() {
        // Work is done only when a reset is pending, and the flag is cleared afterwards.
        if (mNeedResetChildElementStyleProperties) {
            doResetChildElementStyleProperties();
            mNeedResetChildElementStyleProperties = false;
        }
    }

	/**
	 * Resets all cached queries values of the children.
	 */
	public void resetCachedMediaQueryProperties() {
		for (C child : getChildren()) {
			if (child instanceof AbstractElement) {
				((AbstractElement) child).resetCachedMediaQueryProperties();
			}
		}
	}

	/**
	 * Resets properties of child elements.
	 */
	protected void doResetChildElementStyleProperties() {
	}

    public void setNeedResetChildElementStyleProperties() {
        mNeedResetChildElementStyleProperties = true;

        // Reset value to all parents
        Element parent = getParent();
        while (parent != null) {
            if (parent instanceof AbstractElement) {
                // Climbing stops at the first ancestor that is already flagged.
                if (((AbstractElement) parent).mNeedResetChildElementStyleProperties) {
                    break;
                }
                ((AbstractElement) parent).mNeedResetChildElementStyleProperties = true;
            }
            // A cell also flags its column, so column styles are reset together with the cell
            // content.
            if (parent instanceof Cell) {

                // Above cell -> apply style flag to the column
                AbstractElement column = AbstractCellStyle.getColumn((Cell) parent);
                column.mNeedResetChildElementStyleProperties = true;
            }
            parent = parent.getParent();
        }
	}

    public boolean needResetChildElementStyleProperties() {
        return mNeedResetChildElementStyleProperties;
    }

	/**
	 * Gets the extension definition that has been used to create the element.
	 *
	 * @param stopOnPartRef If <code>true</code>, then only an {@link ExtensionDef} between this
	 *                      element and the first parent part ref is returned.
	 * @return Extension definition. <code>null</code> if the element has not been created from an
	 * extension definition.
	 */
	public ExtensionDef getExtensionDefParent(boolean stopOnPartRef) {
		Element parent = this;

		while (parent != null) {

			// Return at any ExtensionDef elements
			if (parent instanceof ExtensionDef) {
				return (ExtensionDef) parent;
			}

			// Stop when we are behind the boundaries of the part ref
			if (stopOnPartRef && (parent instanceof PartRef)) {
				break;
			}
			parent = parent.getParent();
		}
		// No extension definition found
		return null;
	}

	/**
	 * Gets the extension definition that has been used to create the element.
	 *
	 * @return Extension definition. <code>null</code> if the element has not been created from an
	 * extension definition.
	 */
	public ExtensionDef getExtensionDefParent() {
		return getExtensionDefParent(true);
	}

	/**
	 * Determines if the element is created from an extension.
	 *
	 * @return <code>true</code>, if the element has been created from an extension or one of its
	 * parents has been created from an extension. <code>false</code>, if the element is a normal
	 * element of the document.
	 */
	public boolean isFromExtension() {
		Element parent = getParent();
		while (parent != null) {
			if (parent instanceof Extension) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

    /**
     * Gets the first parent {@link Extension} of <code>this</code> element.
     * Extensions of an extensions are resolved to the extension at the origin of the extension instance.
     *
     * @return Parent {@link Extension} or <code>null</code>, if no extension is in the parents of this element.
     */
    public Extension getFirstOriginalExtension() {
        Element parent = this;
        while (parent != null) {
            if (parent instanceof Extension) {
                // Extensions created from extensions are followed back to their first original.
                // Only one that is not itself inside an extension is returned.
                Extension parentFirstOriginal = ((Extension) parent).getFirstOriginal();
                if (!parentFirstOriginal.isFromExtension()) {
                    return parentFirstOriginal;
                }
                parent = parentFirstOriginal;
            }
            else if (parent instanceof ExtensionDef) {
                // From an ExtensionDef, the walk continues at the parent of its extension.
                parent = ((ExtensionDef) parent).getExtension();
            }
            if (parent == null) {
                break;
            }
            parent = parent.getParent();
        }
        return null;
    }

	@Override
	protected void addChild(C child) {
		super.addChild(child);

		resetChildElementStyleProperties();
	}

	@Override
	protected void addChild(C child, int index) {
		super.addChild(child, index);
		// Adding at an index shifts every later sibling, so cached indices from that index onward
		// are reset.
		resetChildIndexCaches(index, getChildren());
		resetChildElementStyleProperties();
	}

	@Override
	protected void removeChild(C child) {
		// The index is taken before removal. Afterwards the child is no longer in the list.
		int childIndex = getChildren().indexOf(child);
		super.removeChild(child);
		resetChildIndexCaches(childIndex, getChildren());
		resetChildElementStyleProperties();
	}

	@Override
	protected C removeChild(int childIndex) {
		C result = super.removeChild(childIndex);
		// Siblings from the removed index onward have moved down by one and need fresh index
		// caches.
		resetChildIndexCaches(childIndex, getChildren());
		resetChildElementStyleProperties();
		return result;
	}

    @Override
    protected void setParent(P parent) {
        super.setParent(parent);
        // The pending style reset only runs once the element is attached to a parent, not when it
        // is detached.
        if (getParent() != null) {

            // Parent was set by the insert of the element => reset pending style properties
            resetChildElementStyleProperties();
        }
    }

	/**
	 * Generates a script ID for the element.
	 *
	 * @param element Element to generate ID for. Must be an {@link AbstractElement}.
	 * @return Generated ID.
	 */
    public static String generateScriptID(Element element) {
        return generateScriptID(element, null, null);
    }

	/**
	 * Generates a script ID for the element with path prefix and path postfix.
	 *
	 * @param element    Element to generate ID for. Must be an {@link AbstractElement}.
	 * @param pathPrefix  Path prefix. May be <code>null</code>.
	 * @param pathPostfix Path postfix. May be <code>null</code>.
	 * @return Generated ID.
	 */
	public static String generateScriptID(Element element, String pathPrefix, String pathPostfix) {
		return generateScriptID(element, pathPrefix, pathPostfix, ScriptIdPostfix.SCRIPT);
	}

	public static String generateScriptIDPath(Element element, String pathPrefix,
			String pathPostfix) {
		// Returns null for elements that are not AbstractElement.
		if (!(element instanceof AbstractElement)) {
			return null;
		}
		AbstractElement aElement = (AbstractElement) element;
		TonicDOMUtils.ElementOwner elementOwner = TonicDOMUtils.getElementOwner(element);
		String id = TreePosition.getIdentifiablePosition(aElement, elementOwner.mPartRef, true);
		// The prefix and postfix are only applied when they are non-empty.
		if (!Utils.isEmpty(pathPrefix)) {
			id = pathPrefix + id;
		}
		if (!Utils.isEmpty(pathPostfix)) {
			id = id + pathPostfix;
		}
		String uriOwner = elementOwner.mResolvedUri;
		id = ScriptIdGenerator.genScriptId(id, null, null, null, uriOwner);
		return id;
	}

	/**
	 * Generates a script ID for the element with path prefix and path postfix.
	 *
	 * @param element    Element to generate ID for. Must be an {@link AbstractElement}.
	 * @param pathPrefix  Path prefix. May be <code>null</code>.
	 * @param pathPostfix Path postfix. May be <code>null</code>.
	 * @return Generated ID.
	 */
	public static String generateScriptID(Element element, String pathPrefix, String pathPostfix,
			ScriptIdPostfix scriptIdPostfix) {
        DocumentNameContextDOM documentNameContext =
                (DocumentNameContextDOM) ContextRegistry.getInstance().get(DocumentNameContext.class);
        DocumentName documentName = null;
        // Without a document name context, the document name passed on is null.
        if (documentNameContext != null) {
            documentName = documentNameContext.getDocumentName(element);
        }
        return generateScriptID(documentName, element, pathPrefix, pathPostfix, scriptIdPostfix);
	}

	/**
	 * Generates a script ID for the element with path prefix and path postfix.
	 *
	 * @param documentName Document name for the script id.
	 * @param element    Element to generate ID for. Must be an {@link AbstractElement}.
	 * @param pathPrefix  Path prefix. May be <code>null</code>.
	 * @param pathPostfix Path postfix. May be <code>null</code>.
	 * @return Generated ID.
	 */
	public static String generateScriptID(DocumentName documentName, Element element, String pathPrefix, String pathPostfix,
			ScriptIdPostfix scriptIdPostfix) {

		String path = generateScriptIDPath(element, pathPrefix, pathPostfix);
		// A null postfix falls back to SCRIPT.
		if (scriptIdPostfix == null) {
			scriptIdPostfix = ScriptIdPostfix.SCRIPT;
		}
		ScriptIdGenerator scriptIdGenerator =
				ServiceRegistry.getInstance().getService(ScriptIdGenerator.class);
		String scriptId = scriptIdGenerator.generateScriptId(documentName, path + scriptIdPostfix.getPostfix());

		return scriptId;
	}

    /**
     * Determines, if the element should be instantiated before insertion.
     * This might be needed, when the element instance is removed from it's parent and
     * needs to be re-inserted in an undo.
     *
     * @return <tt>true</tt>, if the element is to be instantiated.
     *      <tt>false</tt>, otherwise.
     */
    protected boolean isInstantiateOnInsert() {
        return false;
    }

	@Override
	protected void aboutToRemove() {
		super.aboutToRemove();
		// Every child subtree that can hold children is notified before removal as well.
		for (C child : getChildren()) {
			if (child instanceof AbstractVisitableParent) {
				((AbstractVisitableParent) child).aboutToRemove();
			}
		}
	}

	/**
	 * For internal use only
	 * @param enabled Whether the style properties of child elements have to be reset.
	 */
	public void setNeedResetChildElementStyleProperties(boolean enabled) {
		// Sets the flag on this element only, without marking the parents.
		mNeedResetChildElementStyleProperties = enabled;
	}

	public <XE extends Element> void resetChildIndexCaches(ElementList<XE> children) {
		resetChildIndexCaches(-1, children);
	}

	public <XE extends Element> void resetChildIndexCaches(int startIndex, ElementList<XE> children) {
		DOMVisitorAdapter handler = new IndexCachesResetHandler();
		// A negative start index means all children.
		if (startIndex < 0) {
			startIndex = 0;
		}
		for (int childIdx = startIndex; childIdx < children.size(); childIdx++) {
			XE child = children.get(childIdx);
			try {
				child.accept(handler, null);
			}
			catch (DOMVisitorException e) {
				// Global error handler
				DOMVisitorException.globalHandler(e);
			}
		}
	}

	private class IndexCachesResetHandler extends DOMVisitorAdapter {

		public IndexCachesResetHandler() {
			super(false, new PartInstancePath());
		}

		@Override
		protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException {
			element.resetIndexCache();
			// Children are skipped because each content element resets its own cache.
			return DOMVisitorResult.SKIP_CHILDREN;
		}
	}

	public static abstract class AbstractCommentOperation extends AbstractOperation {

		protected AbstractCommentOperation(boolean inverted, TextSelection selection, TextSelection selectionAfter) {
			super(inverted, selection, selectionAfter);
		}

		protected AbstractCommentOperation(boolean inverted, TreePosition position) {
			super(inverted, position);
		}
	}
}
