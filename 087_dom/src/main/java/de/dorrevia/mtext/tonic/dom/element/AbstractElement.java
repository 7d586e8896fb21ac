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
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex.PartInstanceInfo;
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
import de.dorrevia.mtext.tonic.serialize.SourceTrack.CommentsPosition;
import de.dorrevia.mtext.tonic.serialize.SourceTrack.Info;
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
import java.util.Map.Entry;

/**
 * Abstract element.
 */
public abstract class AbstractElement<P extends Element,
                C extends Element,
                E extends AbstractElement>
                extends AbstractVisitableParent<P, C>
                implements Element<P, C>, Undeletable<E> {
    /** Element id. */
    protected String mId;

    /** Element comments. */
    protected DefaultItemList<Comment> mComments;

    /** Object identifier generated for new elements. */
    protected transient long mGeneratedId;

    /**
     * Temporary flag.
     */
    protected transient boolean mTemporary;

    /** Operation name. */
    public static final String INSERT_OPERATION_NAME = "Element.Insert";

    /** Operation name. */
    public static final String DELETE_OPERATION_NAME = "Element.Delete";

    /** Operation name. */
    public static final String MOVE_OPERATION_NAME = "Element.Move";

    /** Operation name. */
    public static final String REPLACE_OPERATION_NAME = "Element.Replace";

    /** Property name. */
    public static final String ID_PROPERTY = "AbstractElement.Id";

    /**
     * Constructor.
     *
     * @param parent parent element, must not be null
     */
    protected AbstractElement(P parent) {
        this(parent, null);
    }

    /**
     * Constructor.
     *
     * @param parent parent element, must not be null
     * @param children list of children (may be null)
     */
    protected AbstractElement(P parent, DefaultElementList<C> children) {
        super(parent, children);
    }

    /**
     * Get element id.
     *
     * @return element id
     */
    public String getId() {
        return mId;
    }

    /**
     * Get element comments.
     *
     * @return element comments
     */
    public ItemList<Comment> getComments() {
        // mComments is null whenever the element has no comments. Callers get a shared empty list
        // instead of null and must not add to it.
        return mComments == null ? DefaultItemList.NULLABLE_EMPTY_LIST : mComments;
    }

    /**
     * Get generated id, an object identifier generated for new elements.
     *
     * @return generated id
     */
    public long getGeneratedId() {
        return mGeneratedId;
    }

    /**
     * Get id for this element that can be used in log entries.
     * <p>
     * If element id is not null, it is used to generate the log id, otherwise the position of the element in the
     * DOM is used.
     *
     * @return log id for this element
     */
    public String getLogId() {
        // Elements without an id are logged by their position in the DOM.
        return getId() != null ? this.getClass().getSimpleName() + "@" + getId()
                : TreePosition.getIdentifiablePosition(this, true);
    }

    public boolean isTemporary() {
        return mTemporary;
    }

    /**
     * Set temporary flag.
     *
     * @param temporary temporary flag
     */
    public void setTemporary(boolean temporary) {
        mTemporary = temporary;
    }

    /**
     * Get all extension definitions.
     * <p>
     * This traverses the element hierarchy recursively. Part refs contribute the extension definitions of their
     * extensions.
     *
     * @param includePartRefs if true iterates the whole tree, otherwise stops at child part refs
     * @return extensions
     */
    public List<ExtensionDef> getExtensionDefinitions(boolean includePartRefs) {
        // recursively traverse element hierarchy
        List<ExtensionDef> result = new ArrayList<ExtensionDef>();
        // Extension definitions are collected but not searched further. Part references are
        // skipped entirely unless includePartRefs is set. Other abstract elements are searched
        // recursively, and other child types are ignored.
        for (Element child : getChildren()) {
            if ( child instanceof ExtensionDef ) {
                result.add((ExtensionDef) child);
            } else if ( child instanceof PartRef ) {
                if ( includePartRefs ) {
                    result.addAll(getExtensionDefinitionsFromExtensions((PartRef) child));
                }
            } else if ( child instanceof AbstractElement ) {
                result.addAll(((AbstractElement) child).getExtensionDefinitions(includePartRefs));
            }
        }
        return result;
    }

    /**
     * Get all extension definitions, including those of part refs.
     *
     * @return extensions
     */
    public List<ExtensionDef> getExtensionDefinitions() {
        return getExtensionDefinitions(true);
    }

    private List<ExtensionDef> getExtensionDefinitionsFromExtensions(PartRef ref) {
        List<ExtensionDef> result = new ArrayList<ExtensionDef>();
        if ( ref != null ) {
            // Only entries that are extensions contribute definitions.
            for (Object o : ref.getExtensions()) {
                if ( o instanceof Extension ) {
                    Extension t = (Extension) o;
                    result.addAll(t.getExtensionDefinitions());
                }
            }
        }
        return result;
    }

    /**
     * Method to generate insert operations.
     *
     * @param index   insertion index
     * @param element child to insert
     * @return insertion operation
     */
    protected Operation insertChild(int index, C element) {
        TreePosition position = new TreePosition(this);
        position.addChild(index);
        return insertChild(position, element);
    }

    /**
     * Method to generate insert operations.
     *
     * @param position insertion position
     * @param element  child to insert
     * @return insertion operation
     */
    protected Operation insertChild(TreePosition position, C element) {
        return insertChild(position, new TreePosition(this), element);
    }

    protected Operation insertChild(TreePosition position, TreePosition initialPosition, C element) {
        // Section part references get a dedicated insert operation that locates the element by
        // identity on undo.
        if ( element instanceof SectionPartRef ) {
            return new InsertSectionPartRefOperation(position, initialPosition, (AbstractElement) element);
        }
        return new InsertOperation(position, initialPosition, (AbstractElement) element);
    }

    /**
     * Method to generate delete operations.
     *
     * @param element child to delete
     * @return delete operation
     */
    protected Operation deleteChild(C element) {
        return deleteChild(element, false);
    }

    protected Operation deleteChild(C element, boolean disableFireElementChanged) {
        return deleteChild(new TreePosition(element), element, disableFireElementChanged);
    }

    /**
     * Method to generate delete operations.
     *
     * @param position position element to delete
     * @param element  child to delete
     * @return delete operation
     */
    protected Operation deleteChild(TreePosition position, C element) {
        return deleteChild(position, element, false);
    }

    protected Operation deleteChild(TreePosition position, C element, boolean disableFireElementChanged) {
        DeleteOperation deleteOperation;
        // An element can supply its own delete operation. The notification flag is applied in both
        // cases.
        if ( element instanceof DeleteOperationFactory ) {
            deleteOperation =
                    ((DeleteOperationFactory) element).createDeleteOperation(position, (AbstractElement) element);
        }
        else {
            deleteOperation = new DeleteOperation(position, (AbstractElement) element);
        }
        deleteOperation.setDisableFireElementChanged(disableFireElementChanged);
        return deleteOperation;
    }

    /**
     * Method to generate move operations.
     *
     * @param newPosition new position to move the element to
     * @return move operation
     */
    protected Operation moveElement(TreePosition newPosition) {
        return new MoveOperation(newPosition, this);
    }

    /**
     * Method to generate move operations.
     * <p>
     * This is similar to moveElement(newPosition) but here the original position is specified explicitly. This should
     * only be used in special cases if the 'original' position is something else than the elements position beneath
     * it's parent.
     *
     * @param newPosition      new position to move the element to
     * @param originalPosition an explicitly defined element position behaving like the elements
     *                         original position
     * @return move operation
     */
    protected Operation moveElement(TreePosition newPosition, TreePosition originalPosition) {
        return new MoveOperation(newPosition, originalPosition, this);
    }

    protected Operation moveElementToDom(Element newDom) {
        return new MoveToDomOperation(newDom, this);
    }

    /**
     * Method to generate move operations for elements that might be non existing.
     * <p>
     * In case the original element no longer exists, the element will be added at the new position.
     *
     * @param newPosition new position to move the element to
     * @return move operation
     */
    public Operation moveElementOrAdd(TreePosition newPosition) {
        return new MoveToPositionOrAddOperation(new TreePosition(this), newPosition);
    }

    /**
     * Method to generate delete operations.
     *
     * @return delete operation
     */
    public Operation delete() {
        // Requires a parent. The parent builds the delete operation.
        return ((AbstractElement) getParent()).deleteChild(this);
    }

    /**
     * Method to generate replace operations.
     *
     * @param replacement replacement element
     * @return replacement operation
     */
    protected Operation replace(AbstractElement replacement) {
        return new ReplaceOperation(new TreePosition(this), replacement);
    }

    /**
     * Whether or not this element can be edited.
     * <p>
     * This is not the case if the element is read only, locked, inside a model editing template, inside a data
     * content part ref or if editing is not allowed by its part.
     *
     * @param userRoles required user roles
     * @return true if this element can be edited, otherwise false
     */
    public boolean canBeEdited(String[] userRoles) {
        // The read-only, lock and template checks only apply when a designer context is
        // registered.
        DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
        if ( designerContext != null ) {
            // check for read only flag
            if ( designerContext.isReadOnly(this) ) {
                return false;
            }
            // check if element is part of a locked element
            if ( getParent() != null ) {
                if ( designerContext.isElementLocked(this) ) {
                    return false;
                }
            }

            // check if the element is inside a model editing template
            if ( designerContext.isInsideModelEditingTemplate(this) ) {
                return false;
            }
        }
        // perform part related checks
        Part part = ElementFinder.getParentPart(this);
        // Elements outside any part are editable once the designer checks pass.
        if ( part == null ) {
            return true;
        }

        if ( designerContext != null ) {
            // check if the part belongs to a data content part ref
            if ( part.getParent() instanceof IsDataContentPartRef
                    && (((IsDataContentPartRef)part.getParent()).isDataContentPartRef()) ) {
                return false;
            }
        }
        if (userRoles == null) {
            // Null roles are treated as an empty role set.
            userRoles = UserRolesContext.EMPTY;
        }

        boolean modelInsertion = false;
        ElementInsertionContext elementInsertionContext =
                ContextRegistry.getInstance().get(ElementInsertionContext.class);
        if ( elementInsertionContext != null ) {
            modelInsertion = elementInsertionContext.performingModelInsertion();
        }
        AbstractPart.Holder partWithInsertionPointRules = new AbstractPart.Holder();
        boolean isAllowed = part.isAllowed(userRoles, PartOperation.EDIT, partWithInsertionPointRules);
        // editing requires either a model insertion or enabled freetext insertion, in addition to the part's rules
        return (modelInsertion || partWithInsertionPointRules.isFreetextInsertionEnabled()) && isAllowed;
    }

    /**
     * Method to reparent this element.
     *
     * @param parent new parent
     */
    protected void reparent(P parent) {
        setParent(parent);
    }

    /**
     * Cleanup or update style attributes.
     * <p>
     * This method is invoked for the top level element being inserted and recursively for all
     * any children after the top level element has been inserted into the DOM.
     */
    protected void cleanupStyle() {
    }

    /**
     * Get element index relative to other siblings.
     *
     * @return element index or -1 if this element has no parent
     */
    public int getIndex() {
        if ( getParent() != null ) {
            ElementList<? extends Element> children = getParent().getChildren();
            return findInParent(children);
        }
        return -1;
    }

    /**
     * Returns the computed child index of this element.
     * <p>
     * This currently returns the same value as {@link #getIndex()}.
     *
     * @return computed child index of this element or -1 if this element has no parent
     */
    public int getComputedIndex() {
        return getIndex();
    }

    /**
     * Whether or not this element is the last child of its parent.
     *
     * @return true if this element is the last child of it's parent
     */
    public boolean isLastChild() {
        if ( getParent() != null ) {
            ElementList parentChildren = getParent().getChildren();
            // Compared by identity. With a parent set, the list holds at least this element.
            return parentChildren.get(parentChildren.size()-1) == this;
        }
        return false;
    }

    /**
     * Method to find a given element inside an element list.
     * <p>
     * dummy implementation to have the ability to find an element index without requiring to know a list type
     *
     * @param children children
     * @return index
     */
    @SuppressWarnings("cast")
    protected int findInParent(ElementList<? extends Element> children) {
        // Searches by identity. Not finding the element breaks the invariant that a child is
        // listed by its parent, and an exception is thrown.
        for (int idx=0;idx<children.size();idx++) {
            Element element = children.get(idx);
            if ( element == this ) {
                return idx;
            }
        }
        throw new IllegalStateException("Child "+this+" not found in the list of it's parent children.");
    }

    @Override
    public String toString() {
        return ToStringHelper.toString(this);
    }

    /**
     * Whether or not this element is attached to the document.
     *
     * @return true if this element is attached to the document
     */
    public boolean isAttached() {
        return getRoot() != null;
    }

    /**
     * Temporary element removal.
     * <p>
     * Removes a temporary child directly, without recording an operation, and detaches it from this element.
     * <p>
     * This must be used with great care.
     *
     * @param element element to remove
     * @return true if the element could be removed and was removed(!), false if the element cannot be removed
     */
    public boolean removeTemporaryChild(C element) {
        // Only temporary elements are removed. No operation is recorded, so this removal cannot be
        // undone.
        if ((/* see whether the element is temporary */((AbstractElement) element).isTemporary())) {
            /* ok - allow removal here directly without registering this as modification */
            removeChild(element);
            /* detach the element from this structure completely */
            ((AbstractElement) element).reparent(null);
            return true;
        }
        return false;
    }

    /**
     * Generate an operation to set the element id.
     * <p>
     * The default implementation will just set the element id.
     *
     * @param id element id
     * @return modification operation
     */
    public Operation setId(String id) {
        return setId(id, true);
    }

    public Operation setId(String id, boolean fireElementChange) {
        // Returns null when the id does not change.
        return setProperty(mId, id, ID_SETTER, fireElementChange);
    }

    /**
     * Operation to set an element's comment.
     *
     * @param commentIndex index of the comment
     * @param comment      element comment
     * @return modification operation
     */
    public Operation setComment(int commentIndex, Comment comment) {
        // This reads the existing list directly, so the element must already have a comment at
        // commentIndex.
        return new SetCommentOperation(new TreePosition(this), commentIndex, mComments.get(commentIndex), comment);
    }

    /**
     * Operation to add an element's comment.
     *
     * @param comment element comment
     * @return modification operation
     */
    public Operation addComment(Comment comment) {
        // The new comment goes at index size, which appends it. With no comments yet the index is
        // 0.
        return new SetCommentOperation(new TreePosition(this), mComments == null ? 0 : mComments.size(), null, comment);
    }

    /**
     * Operation to remove an element's comment.
     *
     * @param commentIndex index of the comment
     * @return modification operation
     */
    public Operation removeComment(int commentIndex) {
        // As with setComment, this requires an existing comment at commentIndex.
        return new SetCommentOperation(new TreePosition(this), commentIndex, mComments.get(commentIndex), null);
    }

    /**
     * Operation to remove an element's comment.
     *
     * @param comment element comment
     * @return modification operation
     */
    public Operation removeComment(Comment comment) {
        int index = mComments.indexOf(comment);
        if ( index < 0 ) {
            // The comment is located with indexOf, so it must already be in this element's list.
            throw new IllegalArgumentException("Cannot remove comment that is not contained in this element.");
        }
        return new SetCommentOperation(new TreePosition(this), index, comment, null);
    }

    /**
     * Operation to move an element's comment from one position to another.
     *
     * @param newParent target new parent
     * @param oldIndex  index of the old position
     * @param newIndex  index of the new position
     * @return modification operation
     */
    public Operation moveComment(AbstractElement newParent, int oldIndex, int newIndex) {
        return new MoveCommentOperation(new TreePosition(this), new TreePosition(newParent), oldIndex, newIndex);
    }

    /**
     * Generate this element's id.
     * <p>
     * This method generates a new id for this element and all children.
     */
    public void generateElementId() {
        // Every element in the subtree gets a fresh generated id.
        mGeneratedId = ElementIdGenerator.getInstance().getGeneratedId();
        for (C child : getChildren()) {
            ((AbstractElement) child).generateElementId();
        }
    }

    public abstract Builder getBuilder(P parent);

    public interface DeleteOperationFactory {
        public DeleteOperation createDeleteOperation(TreePosition position, AbstractElement itemToBeDeleted);
    }

    /**
     * Element builder.
     *
     * @param <T> element type for which this builder constructs instances for
     * @param <B> builder instance type
     */
    @SuppressWarnings("deprecation")
    public static abstract class Builder<T extends AbstractElement, B extends Builder, P extends Element>
            extends AbstractVisitableParent.Builder<T, B, P> {
        /**
         * Element id. May be null.
         */
        private String mId;

        /**
         * Generated id.
         * <p>
         * If the generated id was not set explicitly, the builder assigns a newly generated id.
         *
         * @see ElementIdGenerator
         */
        private long mGeneratedId = Long.MIN_VALUE;

        /**
         * Temporary flag.
         */
        private boolean mTemporary;

        /**
         * Element comments. May be null.
         */
        private DefaultItemList<Comment> mComments;

        /**
         * Constructor.
         *
         * @param parent parent element
         */
        protected Builder(P parent) {
            super(parent);
        }

        /**
         * Set element to be used as class instance.
         *
         * @param element element used as class instance
         * @return builder
         */
        public B setElement(T element) {
            setTemporary(element.isTemporary());
            setId(element.getId());
            setComments(element.getComments());
            return (B) this;
        }

        /**
         * Configure element id.
         *
         * @param id element id
         * @return builder
         */
        public B setId(String id) {
            mId = id;
            return (B) this;
        }

        /**
         * Set a generated element id.
         *
         * @param generatedId element id
         * @return builder
         */
        public B setGeneratedId(long generatedId) {
            mGeneratedId = generatedId;
            return (B) this;
        }

        public B setTemporary(boolean temporary) {
            mTemporary = temporary;
            return (B) this;
        }

        public B setComments(ItemList<Comment> comments) {
            // Comments are appended to any already added. Earlier ones are not cleared.
            comments.asList().forEach(this::addComment);
            return (B) this;
        }

        public B addComment(Comment comment) {
            if ( mComments == null ) {
                mComments = new DefaultItemList<>();
            }
            mComments.add(comment);
            return (B) this;
        }

        @Override
        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);
            mId = instanceToCopy.mId;
            // setElement also copies the temporary flag and appends the instance's comments.
            setElement(instanceToCopy);
            return (B) this;
        }

        @Override
        protected void initialize(T builtInstance) {
            builtInstance.mId = mId;
            // Long.MIN_VALUE means no id was set, and a new one is generated. That value itself
            // can never be kept as a generated id.
            builtInstance.mGeneratedId =
                    mGeneratedId == Long.MIN_VALUE ? ElementIdGenerator.getInstance().getGeneratedId() : mGeneratedId;
            builtInstance.mTemporary = mTemporary;
            // The built element gets the builder's own list, not a copy.
            builtInstance.mComments = mComments;
            super.initialize(builtInstance);
        }

        protected void reparentChild(AbstractElement child) {
            child.setParent((Element) getBuiltInstance());
        }
    }

    /**
     * Abstract undelete class.
     *
     * @param <T> element type
     * @param <B> element builder
     */
    protected static abstract class AbstractElementUndeleteImpl<
                        T extends AbstractElement,
                        B extends AbstractElement.Builder>
                    extends AbstractVisitableParent.UndeleteImpl<T, B>
                    implements Undelete<T> {

        /**
         * Constructor.
         *
         * @param element element to be restored
         * @param parent   parent reference
         */
        protected AbstractElementUndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        /**
         * Create builder instance.
         *
         * @return builder
         */
        @Override
        protected abstract B createBuilder();

        @Override
        protected void initializeBuilder(T element, B builder) {
            builder.setId(element.getId());
            builder.setGeneratedId(element.getGeneratedId());
            builder.setTemporary(element.isTemporary());
        }

        @Override
        public void update(T current) {
            // The builder is only reinitialized when the current element is not the one it built.
            if ( current != mBuilder.getBuiltInstance() ) {
                reinitializeBuilder(current, mBuilder);
            }
        }
    }

    /**
     * Element insert operation.
     */
    public static class InsertOperation extends AbstractOperation implements TrackedOperation,
            IEditorMetadataModifyingOperation, EmptyPartsAffectingOperation {
        /** Child index where to insert the child relative to the targets position. */
        public final int mChildIndex;

        /** Element to insert. */
        public AbstractElement mElement;

        /** Position returned after undoing the insertion. */
        public final TreePosition mInitialPosition;

        private List<DataNodeValueChangeOperation> mMetadataModifyingOperations = new ArrayList<>();

        private boolean mAffectsEmptyParts;

        /**
         * Constructor.
         *
         * @param childPosition   position of the target element to insert into. A child index of -1 indicates that the
         *                        element should be added to the end of the target element's children
         * @param initialPosition start position of the text selection before the operation will be executed
         * @param element         element to insert
         */
        protected InsertOperation(TreePosition childPosition, TreePosition initialPosition, AbstractElement element) {
            super(false, childPosition);
            // A last child index of -1 means append at the end of the target's children.
            mChildIndex = childPosition.getLastChildIndex();
            mInitialPosition = initialPosition;
            mElement = element;
            initMetadataValueOperationIfNeeded();
        }

        @Override
        public AbstractOperationData getTrackingData() {
            return new ElementInsert(isInverted(), getPosition(), null, mChildIndex, mElement);
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            AbstractElement parent = (AbstractElement) position.resolveParent(dom);
            mElement = (AbstractElement) parent.removeChild(mChildIndex);
            mElement.reparent(null);
            // Undo reverses executed metadata operations. Any not yet executed are executed now.
            if ( !mMetadataModifyingOperations.isEmpty() ) {
                for (DataNodeValueChangeOperation dataNodeValueChangeOperation : mMetadataModifyingOperations) {
                    if ( dataNodeValueChangeOperation.isExecuted() ) {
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
            // Inserting into a part that had no children marks this operation as affecting empty
            // parts. The flag is set during redo and is not cleared afterwards.
            if ( parent instanceof Part && parent.getChildCount() == 0 ) {
                mAffectsEmptyParts = true;
            }

            // This runs before the element is added to the parent.
            modifyTemporarySpanChildren(parent);

            parent.addChild(mElement, mChildIndex);
            mElement.reparent(parent);
            // Style cleanup runs only after reparenting, for the inserted element and every
            // descendant, so it sees the final position in the tree.
            mElement.traverse(element -> ((AbstractElement) element).cleanupStyle());

            if ( !mMetadataModifyingOperations.isEmpty() ) {
                for (DataNodeValueChangeOperation dataNodeValueChangeOperation : mMetadataModifyingOperations) {
                    // Redo replays metadata operations undone earlier. On the first run they are
                    // executed.
                    if ( dataNodeValueChangeOperation.isUndone() ) {
                        dataNodeValueChangeOperation.redo(dom);
                    }
                    else {
                        dataNodeValueChangeOperation.execute(dom);
                    }
                }
            }

            // result position at the inserted element, keeping the original offset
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
            // Any metadata change, or an element that asks for it, forces instantiation on top of
            // the base rule.
            return super.isInstantiationRequired()
                    // if the element requires instantiation
                    || mElement.isInstantiateOnInsert()
                    || !mMetadataModifyingOperations.isEmpty();
        }

        public static boolean isModelInsertion(Operation operation) {
            if ( operation instanceof InsertOperation ) {
                // Only the insertion of a part reference counts as a model insertion. Complex
                // operations count if any contained operation does, checked recursively.
                return ((InsertOperation) operation).getElement() instanceof PartRef;
            }
            if ( operation instanceof ComplexOperation) {
                return ((ComplexOperation) operation).getOperationList().stream()
                        .anyMatch(InsertOperation::isModelInsertion);
            }
            return false;
        }

        @Override
        public void initMetadataValueOperationIfNeeded() {
            // A model insertion takes precedence. At most one metadata operation is recorded,
            // either models inserted or freetext modified.
            if ( isModelInsertion(this) ) {
                addMedatadaModifyingOperation(Metadata.MODELS_INSERTED);
            }
            else if (isSpanInsertion()){
                addMedatadaModifyingOperation(Metadata.FREETEXT_MODIFIED);
            }
        }

        private void addMedatadaModifyingOperation(Metadata metadata) {
            DataNodeValueChangeOperation metadataOperation =
                    IEditorMetadataModifyingOperation.getMetadataOperation(metadata);
            // Nothing is recorded when no metadata operation is available.
            if ( metadataOperation != null ) {
                mMetadataModifyingOperations.add(metadataOperation);
            }
        }

        private boolean isSpanInsertion() {
            Span span = ElementFinder.findFirstSpan(mElement);
            return span != null;
        }

        @Override
        public List<DataNode> getChangedDataNodes(Element dom) {
            List<DataNode> nodes = new ArrayList<>();
            for (DataNodeValueChangeOperation dataNodeValueChangeOperation : mMetadataModifyingOperations) {
                DataNode changedNode = dataNodeValueChangeOperation.getDataNode(dom);
                if ( changedNode != null ) {
                    nodes.add(changedNode);
                }
            }
            // Returns null rather than an empty list when no data node changed.
            return nodes.isEmpty() ? null : nodes;
        }

        @Override
        public boolean affectsEmptyParts() {
            // Inserting a paragraph or image always counts, in addition to inserting into a
            // previously empty part.
            return mAffectsEmptyParts
                    || mElement instanceof Par
                    || mElement instanceof Image;
        }
    }

    /**
     * Insert for section part reference elements.
     * <p>
     * If a designer context exists, undo removes the inserted element found by identity rather than by the stored
     * child index.
     */
    public static class InsertSectionPartRefOperation extends InsertOperation implements AffectingTemporaryRegionsOperation {
        /**
         * Constructor.
         *
         * @param childPosition   position of the target element to insert into. A child index of -1 indicates that the
         *                        element should be added to the end of the target element's children
         * @param initialPosition start position of the text selection before the operation will be executed
         * @param element         element to insert
         */
        protected InsertSectionPartRefOperation(TreePosition childPosition, TreePosition initialPosition,
                AbstractElement element) {
            super(childPosition, initialPosition, element);
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
            if ( designerContext == null ) {
                return super.doUndo(dom);
            }
            // in the designer, the inserted element is located by identity and removed
            TreePosition position = getPosition();
            AbstractElement parent = (AbstractElement) position.resolveParent(dom);
            // The element is looked up by identity in the parent's current children instead of by
            // mChildIndex.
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
     * Element delete operation.
     */
    public static class DeleteOperation extends AbstractOperation implements TrackedOperation,
            IEditorMetadataModifyingOperation, EmptyPartsAffectingOperation {
        /** Undelete for the element to be deleted. */
        private final Undelete<AbstractElement> mUndelete;

        /** Position of the parent element. */
        private TreePosition mParentPosition;

        /** Position of the child to delete. */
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
         * @param position target position to delete the element from - a child index of -1 indicates the last child
         * @param toDelete element to delete
         */
        protected DeleteOperation(TreePosition position, AbstractElement toDelete) {
            super(false, position);
            mUndelete = ((Undeletable) toDelete).createUndelete();
            mChildPosition = position;
            mPartRefDelete = toDelete instanceof PartRef;
            // The user roles are captured when the operation is created and used in every later
            // redo.
            mUserRoles = UserRolesContext.getUserRolesFromContext();
            initMetadataValueOperationIfNeeded();
            // Instantiation is needed when deleting a part, a generated span, marked content in a
            // document with for-each markers, an attachment section with a data uri, or a section
            // with output settings.
            setInstantiate(instantiateRequired(toDelete));
        }

        private boolean instantiateRequired(AbstractElement toDelete) {
            if ( toDelete instanceof AbstractPart ) {
                return true;
            }
            if ( toDelete instanceof Span && ((Span) toDelete).getGeneratedMarker() != null ) {
                return true;
            }
            Document document = ElementFinder.getParentElement(toDelete, Document.class);
            if ( document != null
                    && document.containsForEachMarker()
                    && ElementFinder.containsMarker(toDelete) ) {
                return true;
            }
            if ( toDelete instanceof AttachmentSection ) {
                if ( ((AttachmentSection) toDelete).getDataUri() != null ) {
                    return true;
                }
            }
            if ( toDelete instanceof AbstractSection ) {
                if ( ((AbstractSection) toDelete).getOutputSettings() != null ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // mParentPosition is only set by doRedo, so undo requires that redo ran first. The
            // parent is resolved even when the delete was prevented.
            AbstractElement parent = (AbstractElement) mParentPosition.resolve(dom);

            // The delete was blocked by the user roles during redo. Nothing was removed, so there
            // is nothing to restore.
            if ( mRemovePrevented ) {
                return mChildPosition;
            }

            // The undelete must know the parent's current position before create() builds the
            // element again.
            if ( mUndelete instanceof UndeleteImpl ) {
                // update the parents position before the undelete is applied
                ((UndeleteImpl) mUndelete).setParent(mParentPosition);
            }

            AbstractElement child = mUndelete.create(dom);

            // check for table header or footer which should be added to the reserved indices, not as standard child
            if ( parent instanceof Table && mChildPosition.getLastChildIndex() < 0 ) {
                Table parentTable = (Table) parent;
                if ( child instanceof TableHeader ) {
                    parentTable.addHeader((TableHeader) child, Table.resolveHFIndex(mChildPosition.getLastChildIndex()));
                }
                else {
                    parentTable.addFooter((TableFooter) child, Table.resolveHFIndex(mChildPosition.getLastChildIndex()));
                }
            }
            else {
                parent.addChild(child, mChildPosition.getLastChildIndex());
            }
            child.reparent(parent);
            if ( mMetadataModifyingOperation != null ) {
                mMetadataModifyingOperation.undo(dom);
            }
            // Record the restored child's actual position so the next redo deletes the same
            // element.
            mChildPosition = new TreePosition(child);
            return mChildPosition;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            AbstractElement parent = (AbstractElement) mChildPosition.resolveParent(dom);
            mParentPosition = new TreePosition(parent);
            Element removed = null;
            int index = mChildPosition.getLastChildIndex();

            TreePosition result;
            if ( parent instanceof Table && index < 0 ) { // check for table header/footer, see doUndo()
                Table parentTable = (Table) parent;
                Element childElement = parentTable.resolveChildElement(index);
                if ( childElement instanceof TableHeader ) {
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
                // The result is stored so a later undo knows nothing was removed.
                mRemovePrevented = checkRemovePrevented(element);
                if ( mRemovePrevented ) {
                    return mChildPosition;
                }

                RootPartInstance instance = dom.getRoot().getRootPartInstance();
                // The follow-up position is resolved while the element is still in place, because
                // removal shifts the indices of later siblings.
                Element afterElement = ElementDeleteOperator.resolveAfterElement(mChildPosition, mChildPosition,
                        element, instance);
                AbstractElement sourceTrackElem = null;
                if ( parent instanceof Par ) {
                    // Inside a paragraph the child is resolved through the Par rather than through
                    // the plain child list.
                    sourceTrackElem = (AbstractElement) ((Par) parent).resolveChildElement(index);
                }
                else {
                    sourceTrackElem = (AbstractElement) parent.getChildren().get(index);
                }
                // This must run before removeChild. Moving the source-track comments uses the
                // element's parent and its sibling indices, and both are only valid while the
                // element is still attached.
                removeSourceTrackInfo(sourceTrackElem);

                removed = parent.removeChild(index);
                result = new TreePosition(afterElement);
            }
            // The undelete is refreshed from the element as it was at removal, so a later undo
            // rebuilds that state.
            mUndelete.update((AbstractElement) removed);
            ((AbstractElement) removed).reparent(null);
            if ( mMetadataModifyingOperation != null ) {
                if ( mMetadataModifyingOperation.isUndone() ) {
                    mMetadataModifyingOperation.redo(dom);
                }
                else {
                    mMetadataModifyingOperation.execute(dom);
                }
            }
            return result;
        }

        private boolean checkRemovePrevented(Element<?,?> element) {
            // A null role set means no restriction, so nothing is ever blocked.
            if ( mUserRoles == null ) {
                // no user roles - user has unrestricted access in this context
                return false;
            }
            if ( element instanceof Part ) {
                if ( !((Part)element).canBeRemoved(mUserRoles,null) ) {
                    return true;
                }
            }
            // Any part anywhere in the subtree that these roles cannot remove blocks the whole
            // delete.
            for (Object child : element.getChildren()) {
                if ( checkRemovePrevented((Element<?,?>)child) ) {
                    return true;
                }
            }
            return false;
        }

        private void removeSourceTrackInfo(AbstractElement removed) {
            DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
            if ( designerContext != null ) {
                SourceTrack sourceTrack = designerContext.getSourceTrack(removed);
                if ( sourceTrack != null ) {
                    Info info = sourceTrack.remove(removed);
                    if ( info != null ) {
                        moveComments(removed, sourceTrack, info, true);
                        moveComments(removed, sourceTrack, info, false);
                    }
                }
            }
        }

        private void moveComments(AbstractElement removed, SourceTrack sourceTrack, Info info, boolean up) {
            // Comments before the start tag are re-attached upward, and comments after the end tag
            // are re-attached downward. Both are re-attached so they are kept when the element is
            // removed.
            CommentsPosition sourcePosition = up ? CommentsPosition.BEFORE_START_ELEMENT : CommentsPosition.AFTER_END_ELEMENT;
            List<XMLComment> sourceComments = info.getCommentsForPosition(sourcePosition);
            if ( !sourceComments.isEmpty() ) {
                Element parent = removed.getParent();
                int siblingIndex = parent.getSiblingElementIndex(removed, up);
                // If there is a sibling on that side, the comments attach to the sibling's facing
                // edge. Otherwise they go just inside the parent's start or end tag.
                if ( siblingIndex >= 0 && siblingIndex < parent.getChildren().size() ) {
                    Element sibling = (Element) parent.getChildren().get(siblingIndex);
                    moveCommentsToElement(sourceTrack, sourceComments, sibling,
                            up ? CommentsPosition.AFTER_END_ELEMENT : CommentsPosition.BEFORE_START_ELEMENT);
                }
                else {
                    moveCommentsToElement(sourceTrack, sourceComments, parent,
                            up ? CommentsPosition.AFTER_START_ELEMENT : CommentsPosition.BEFORE_END_ELEMENT);
                }
            }
        }

        private void moveCommentsToElement(SourceTrack sourceTrack, List<XMLComment> sourceComments, Element element,
                CommentsPosition targetPosition) {
            Info targetInfo = sourceTrack.get(element);
            if ( targetInfo == null ) {
                targetInfo = new Info();
                sourceTrack.put(element, targetInfo);
            }
            List<XMLComment> targetComments = targetInfo.getCommentsForPosition(targetPosition);
            // Comments placed after an element are appended. Comments placed before an element are
            // inserted in front in their original order. Example: existing [x] plus moved [a,b]
            // gives [a,b,x] before the element, or [x,a,b] after it.
            if ( targetPosition.isAfterElement() ) {
                targetComments.addAll(sourceComments);
            }
            else {
                for (int i = 0; i < sourceComments.size(); i++) {
                    targetComments.add(i, sourceComments.get(i));
                }
            }
        }

        @Override
        public String name() {
            return DELETE_OPERATION_NAME;
        }

        @Override
        protected ElementChangedManagementType getElementChangedManagementType() {
            // Callers that turn off notifications fire them themselves.
            return mDisableFireElementChanged ? ElementChangedManagementType.MANUAL
                    : ElementChangedManagementType.PARENT;
        }

        @Override
        public void initMetadataValueOperationIfNeeded() {
            if ( mPartRefDelete ) {
                // Only deleting a part reference records a models-deleted metadata change.
                mMetadataModifyingOperation =
                        IEditorMetadataModifyingOperation.getMetadataOperation(Metadata.MODELS_DELETED);
            }
        }

        @Override
        public List<DataNode> getChangedDataNodes(Element dom) {
            DataNode node = null;
            if ( mMetadataModifyingOperation != null ) {
                node = mMetadataModifyingOperation.getDataNode(dom);
            }
            // Returns null when no metadata changed.
            return node == null ? null : Collections.singletonList(node);
        }

        public void setDisableFireElementChanged(boolean disableFireElementChanged) {
            mDisableFireElementChanged = disableFireElementChanged;
        }

        @Override
        public boolean affectsEmptyParts() {
            // Decided from the element the operation reports as changed, not from the constructor
            // argument.
            return getChangedElement() instanceof Par
                    || getChangedElement() instanceof Image;
        }
    }

    /**
     * Delete operation for section part references.
     */
    public static class DeleteSectionPartRefOperation extends DeleteOperation implements AffectingTemporaryRegionsOperation {
        /**
         * Constructor.
         *
         * @param position target position to delete the element from - a child index of -1 indicates the last child
         * @param toDelete element to delete
         */
        public DeleteSectionPartRefOperation(TreePosition position, AbstractElement toDelete) {
            super(position, toDelete);
        }

        @Override
        public boolean isAffectingTemporaryRegions() {
            // Deleting a section part reference always affects temporary regions.
            return true;
        }
    }

    /**
     * Element move operation.
     */
    public static class MoveOperation extends AbstractOperation implements TrackedOperation {
        /** New position of the moved element. */
        public final TreePosition mNewPosition;

        /** Original position of the moved element. */
        protected final TreePosition mOriginalPosition;

        /** Element to move. */
        protected AbstractElement mElement;

        private boolean mIgnoreParentPositionAfterMove;

        /**
         * Position of the element's previous parent after doMove().
         */
        protected TreePosition mParentPositionAfterMove;

        private int mTargetChildIndexAdjustment;

        /**
         * Constructor.
         *
         * @param newPosition target position to move the element to - a child index of -1 (see
         *                    {@link TreePosition}) indicates the last child
         * @param element     element to move
         */
        protected MoveOperation(TreePosition newPosition, AbstractElement element) {
            this(newPosition, new TreePosition(element), element);
            // The three-argument constructor always sets the flag to true, so this reset must
            // follow it. Here undo returns the element to the parent position recorded after redo.
            // With an explicit original position, it returns the element to mOriginalPosition's
            // parent.
            mIgnoreParentPositionAfterMove = false;
        }

        @Override
        public AbstractOperationData getTrackingData() {
            return new ElementMove(isInverted(), getPosition(), null, mNewPosition);
        }

        /**
         * Constructor.
         * <p>
         * This is similar to the constructor above, but in this case the original position is specified
         * explicitly. This should only be used in special cases if the 'original' position is something
         * else than the elements position beneath it's parent.
         *
         * @param newPosition      target position to move the element to - a child index of -1 (see
         *                         {@link TreePosition}) indicates the last child
         * @param originalPosition an explicitly defined element position simulating the elements
         *                         original position
         * @param element          element to move
         */
        protected MoveOperation(TreePosition newPosition, TreePosition originalPosition, AbstractElement element) {
            super(false, originalPosition);
            mElement = element;
            mNewPosition = newPosition;
            mOriginalPosition = originalPosition;
            mIgnoreParentPositionAfterMove = true;
            // Moving a non-part element that contains parts needs instantiation. Moving a part
            // itself does not.
            setInstantiate(!(element instanceof AbstractPart) && ElementFinder.hasParts(element));
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            AbstractElement newParent = (AbstractElement) (mIgnoreParentPositionAfterMove ?
                    mOriginalPosition.resolveParent(dom) : mParentPositionAfterMove.resolve(dom));
            AbstractElement currentParent = (AbstractElement) mElement.getParent();

            // the element has been detached meanwhile, resolve it again at its new position
            if ( mElement.getRoot() == null ) {
                if ( currentParent instanceof Translation
                        || newParent instanceof Translation ) {

                    // For a translation, the paragraph two levels above the target position is
                    // resolved. The translation is then looked up again by language, because the
                    // old translation instance may have been detached.
                    TreePosition parPosition = mNewPosition.getParent().getParent();
                    Par par = (Par) parPosition.resolve(dom);
                    Translation translation = (Translation)
                            (currentParent == null ? newParent : currentParent);
                    Language language = translation.getLanguage();
                    translation = par.getTranslation(language);
                    currentParent = translation;
                    mElement = (AbstractElement) currentParent.resolveChildElement(
                            mNewPosition.getLastChildIndex() + mTargetChildIndexAdjustment);

                } else {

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
            AbstractElement newParent = (AbstractElement) mNewPosition.resolveParent(dom);
            doMove(currentParent, newParent, mNewPosition);
            setUsedExtensionDefinition(newParent);
            if ( currentParent != newParent ) {
                // keep track of the extension definition of the previous parent as well
                setUsedExtensionDefinition(currentParent);
            }
            // The previous parent's position is recorded after the move, so it reflects the tree
            // as it is now. A non-ignoring undo resolves this position.
            mParentPositionAfterMove = new TreePosition(currentParent);
            return new TreePosition(mElement);
        }

        /**
         * Perform the move operation.
         * <p>
         * This method removes the element to be moved from its current parent and adds it
         * at the desired new position.
         *
         * @param currentParent current parent
         * @param newParent     new parent
         * @param position      new position
         */
        protected void doMove(AbstractElement currentParent, AbstractElement newParent, TreePosition position) {
            // The element is removed before it is added, so within one parent the target index
            // refers to the list without the moved element.
            currentParent.removeChild(mElement);
            newParent.addChild(mElement, position.getLastChildIndex());
            mElement.reparent(newParent);
            fireElementChanged(currentParent);
            // A single notification is sent when source and target parent are the same.
            if ( newParent != currentParent ) {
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
            // The adjustment is only used when a detached element must be resolved again during
            // undo.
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
     * Element replacement operation.
     * <p>
     * The element at the operation's position is replaced by the replacement element, taking over its children.
     */
    protected static class ReplaceOperation extends AbstractOperation {
        /** Replacement for the original instance. */
        protected AbstractElement mReplacement;

        /**
         * -1 means all children are moved. A value of 0 or more moves only the child at that
         * index.
         */
        public int mChildIndex = -1;

        /**
         * Constructor.
         *
         * @param position    position of the element to replace
         * @param replacement replacement element
         */
        protected ReplaceOperation(TreePosition position, AbstractElement replacement) {
            super(false, position);
            mReplacement = replacement;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            AbstractElement original = (AbstractElement) position.resolve(dom);
            replace(original, mReplacement, true);
            // The operation keeps whichever element is currently detached. After redo mReplacement
            // holds the displaced original, and after undo it holds the former replacement, so
            // each run swaps the two roles.
            mReplacement = original;
            return position;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            AbstractElement original = (AbstractElement) position.resolve(dom);
            replace(original, mReplacement, false);
            // Same swap as in doUndo. The element just removed from the tree becomes the
            // replacement for the next undo.
            mReplacement = original;
            return position;
        }

        protected AbstractElement getReplacement() {
            return mReplacement;
        }

        /**
         * Replace original element by a replacement element.
         *
         * @param original    original element
         * @param replacement replacement element
         */
        private void replace(AbstractElement original, AbstractElement replacement, boolean undo) {
            copyChildren(original, replacement, undo);
            replaceElement(original, replacement);
        }

        protected static void replaceElement(AbstractElement original, AbstractElement replacement) {
            AbstractElement parent = (AbstractElement) original.getParent();
            // The index is read before removal so the replacement takes the same slot.
            int index = original.getIndex();
            parent.removeChild(original);
            parent.addChild(replacement, index);
            replacement.reparent(parent);
            // The original is detached after the replacement is in place.
            original.reparent(null);
        }

        /**
         * Copy the replaced element's children to the replacement element.
         *
         * @param original    original element
         * @param replacement replacement element
         */
        private void copyChildren(AbstractElement original, AbstractElement replacement, boolean undo) {
            ElementList<AbstractElement> children = original.getChildren();
            if ( mChildIndex >= 0 ) {
                // only a single child is moved, source and target index are swapped between undo and redo
                int sourceIndex = undo ? 0 : mChildIndex;
                int targetIndex = undo ? mChildIndex : 0;

                moveChild(original, replacement, children, sourceIndex, targetIndex);
            }
            else {
                // move all children in reverse order, each inserted at index 0, so their order is preserved
                for ( int i = children.size() - 1; i >= 0; i-- ) {
                    // Example: children A,B,C. Moving C to 0 gives [C], then B gives [B,C], then A
                    // gives [A,B,C]. Going forward instead would reverse the order.
                    moveChild(original, replacement, children, i, 0);
                }
            }
        }

        private void moveChild(AbstractElement original, AbstractElement replacement,
                ElementList<AbstractElement> children, int sourceIndex, int targetIndex) {
            AbstractElement child = children.get(sourceIndex);
            List<PartInstanceInfo> instances = null;
            if ( child instanceof AbstractPart ) {
                // A part's instance registrations are captured before removal and re-registered
                // before the child is added to the replacement. This keeps them across the detach.
                instances = PartInstanceIndex.keepInstances((AbstractPart) child);
            }

            original.removeChild(sourceIndex);

            if ( instances != null ) {
                PartInstanceIndex.addInstances((AbstractPart) child, instances);
            }
            replacement.addChild(child, targetIndex);
            child.reparent(replacement);
        }
    }

    /**
     * Operation for moving an element to a new position or add the element there if it has already been deleted.
     */

    public static class MoveToPositionOrAddOperation extends AbstractOperation implements TrackedOperation  {

        /** Original position of the moved element. */
        public final TreePosition mOriginalPosition;

        /** New position of the moved element. */
        public final TreePosition mNewPosition;

        /**
         * Constructor.
         *
         * @param originalPosition current position of the element
         * @param newPosition target position to move the element to - a child index of -1 (see
         *                    {@link TreePosition}) indicates the last child
         */
        protected MoveToPositionOrAddOperation(TreePosition originalPosition, TreePosition newPosition) {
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
            Element originalParent = mOriginalPosition.resolveParent(dom);
            Element element = mNewPosition.resolve(dom);
            // keep the part instances of moved parts and restore them after moving
            Map<AbstractPart, List<PartInstanceInfo>> instances = keepInstances(element);
            if ( originalParent instanceof AbstractElement) {
                // An index beyond the current child count appends the element at the end.
                if ( mOriginalPosition.getLastChildIndex() > originalParent.getChildren().size() ) {
                    ((AbstractElement) originalParent).addChild(element);
                } else {
                ((AbstractElement) originalParent).addChild(element, mOriginalPosition.getLastChildIndex());
                }
            }
            AbstractElement targetElement = (AbstractElement) mNewPosition.resolveParent(dom);
            targetElement.removeChild(element);

            if ( element instanceof AbstractElement) {
                ((AbstractElement) element).reparent(originalParent);
            }
            restoreInstances(instances);
            return mOriginalPosition;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            Element originalParent = mOriginalPosition.resolveParent(dom);
            Element element = mOriginalPosition.resolve(dom);
            // see above
            Map<AbstractPart, List<PartInstanceInfo>> instances = keepInstances(element);
            if ( originalParent instanceof AbstractElement) {
                Element removed = ((AbstractElement) originalParent).removeChild(mOriginalPosition.getLastChildIndex());
                ((AbstractElement) removed).reparent(null);
            }
            AbstractElement targetElement = (AbstractElement) mNewPosition.resolveParent(dom);
            // Same rule as in undo: an index past the child count appends.
            if (mNewPosition.getLastChildIndex() > targetElement.getChildCount()) {
                targetElement.addChild(element);
            } else {
                targetElement.addChild(element, mNewPosition.getLastChildIndex());
            }
            if ( element instanceof AbstractElement) {
                ((AbstractElement) element).reparent(targetElement);
            }
            restoreInstances(instances);
            return mNewPosition;
        }

        /**
         * Keep the part instances of the given element or of all parts embedded in it.
         *
         * @param element element to keep instances for
         * @return instance info
         */
        private Map<AbstractPart, List<PartInstanceInfo>> keepInstances(Element<?, ?> element) {
            // Insertion order is kept, so instances are restored in traversal order.
            Map<AbstractPart, List<PartInstanceInfo>> result = new LinkedHashMap<>();
            keepInstances(element, result);
            return result;
        }

        private void keepInstances(Element<?, ?> element, Map<AbstractPart, List<PartInstanceInfo>> instances) {
            // The walk does not descend below a part. The part's own entry stands for its whole
            // subtree.
            if ( element instanceof AbstractPart) {
                instances.put((AbstractPart) element, PartInstanceIndex.keepInstances((AbstractPart) element));
            }
            else {
                for (Element child : element.getChildren()) {
                    keepInstances(child, instances);
                }
            }
        }

        private void restoreInstances(Map<AbstractPart, List<PartInstanceInfo>> instances) {
            for (Entry<AbstractPart, List<PartInstanceInfo>> entry : instances.entrySet()) {
                PartInstanceIndex.addInstances(entry.getKey(), entry.getValue());
            }
        }

        @Override
        protected ElementChangedManagementType getElementChangedManagementType() {
            return ElementChangedManagementType.CHANGED_POSITION;
        }

    }

    /**
     * Operation moving an element into another DOM.
     */
    private static class MoveToDomOperation extends AbstractOperation {

        private final TreePosition mOriginalPosition;

        private final AbstractElement<Element, Element, AbstractElement> mElement;

        private List<PartInstanceInfo> mPartInstances;

        private Element mTargetDom;

        private int mChildIndex;

        private boolean mTemporary;


        /**
         * Constructor.
         *
         * @param targetDom target parent element
         * @param element     element to move
         */
        protected MoveToDomOperation(Element targetDom, AbstractElement element) {
            this(targetDom, new TreePosition(element), element);
        }

        /**
         * Constructor.
         * <p>
         * This is similar to the constructor above, but in this case the original position is specified
         * explicitly. This should only be used in special cases if the 'original' position is something
         * else than the elements position beneath it's parent.
         *
         * @param targetDom   target parent element
         * @param originalPosition an explicitly defined element position simulating the elements
         *                         original position
         * @param element          element to move
         */
        protected MoveToDomOperation(Element targetDom, TreePosition originalPosition, AbstractElement element) {
            super(false, originalPosition);
            mElement = element;
            mTargetDom = targetDom;
            mOriginalPosition = originalPosition;
            // The instances are captured once at construction and re-registered on every undo.
            if ( element instanceof AbstractPart ) {
                mPartInstances = PartInstanceIndex.keepInstances(
                        (AbstractPart) element);
            }
            // The temporary state is captured before any move. Redo clears the temporary flag on
            // all content elements, and undo sets it again, but only for elements that started out
            // temporary.
            mTemporary = element.isTemporary();
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // Undo removes the element from whatever parent holds it now, not from a resolved
            // position.
            Element currentParent = mElement.getParent();
            ((AbstractElement) currentParent).removeChild(mElement);
            AbstractElement parent = (AbstractElement) mOriginalPosition.resolveParent(dom);
            adjustTemporaryFlag(true);
            parent.addChild(mElement, mChildIndex);
            mElement.reparent(parent);
            if (mElement instanceof AbstractPart) {
                PartInstanceIndex.addInstances((AbstractPart) mElement, mPartInstances);
            }
            fireElementChanged(currentParent);
            fireElementChanged(parent);
            return mOriginalPosition;
        }

        private void adjustTemporaryFlag(final boolean value) {
            if ( mTemporary ) {
                // set the temporary flag of all content elements
                DOMVisitorAdapter v = new DOMVisitorAdapter(false, null) {
                    @Override
                    @SuppressWarnings("removal")
                    protected DOMVisitorResult contentElementStart(DOMVisitor visitor,
                                    ContentElement element, Map userData) throws DOMVisitorException
                    {
                        // Applied to every content element in the moved subtree.
                        element.setTemporary(value);
                        return DOMVisitorResult.CONTINUE;
                    }
                };

                try {
                    mElement.accept(v, null);
                } catch (DOMVisitorException e) {
                }
            }
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            AbstractElement parent = (AbstractElement) mOriginalPosition.resolveParent(dom);
            // The current slot is recorded so undo puts the element back at exactly this index.
            mChildIndex = parent.getChildElementIndex(mElement);
            Element removed = parent.removeChild(mChildIndex);
            ((AbstractElement) removed).reparent(null);
            adjustTemporaryFlag(false);
            AbstractElement targetElement = (AbstractElement) mTargetDom;
            // The element is always appended after the target's existing children.
            targetElement.addChild(mElement, mTargetDom.getChildren().size());
            mElement.reparent(targetElement);
            fireElementChanged(parent);
            fireElementChanged(targetElement);
            return mOriginalPosition;
        }

        @Override
        protected ElementChangedManagementType getElementChangedManagementType() {
            return ElementChangedManagementType.MANUAL;
        }
    }

    /**
     * Variant of the move-to-DOM operation that does not fire element changed notifications.
     */
    public static class SilentMoveToDomOperation extends MoveToDomOperation {
        public SilentMoveToDomOperation(Element targetDom, AbstractElement element) {
            super(targetDom, element);
        }

        @Override
        protected void fireElementChanged(Element element) {
            // don't notify by event here
        }
    }

    /**
     * Operation to modify a value inside an element.
     *
     * @param <T> element type
     * @param <V> value type
     */
    public static abstract class ModifyOperation<T, V> extends AbstractOperation {
        /** Original value stored inside the modified element. */
        private final V mOriginalValue;

        /** Value being set by the modify operation. */
        public final V mValue;

        /**
         * Flag whether or not we're currently processing undo.
         * <p>
         * This is used to distinguish whether the original value must be applied (true) or the new value (false).
         */
        private Boolean mUndoProcess;

        /**
         * Constructor.
         *
         * @param position      element position
         * @param originalValue original value
         * @param value         new value
         */
        protected ModifyOperation(TreePosition position, V originalValue, V value) {
            super(false, position);
            mOriginalValue = originalValue;
            mValue = value;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // The flag is cleared in finally, so isUndoProcess() returns null outside an undo or
            // redo, even after an exception.
            mUndoProcess = Boolean.TRUE;
            try {
                TreePosition position = getPosition();
                doModify(resolveObject(dom, position), mOriginalValue);
                return position;
            }
            finally {
                mUndoProcess = null;
            }
        }

        protected T resolveObject(Element dom, TreePosition position) {
            // The unchecked cast assumes the position resolves to a T. Subclasses may resolve
            // differently.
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
         * Modify the underlying element instance.
         *
         * @param element element. May be null if this operation is used in importing operations
         *                for which an existing document does not exist
         * @param value   value to set
         * @throws OperationFailedException if the modification could not be performed correctly
         */
        protected abstract void doModify(T element, V value) throws OperationFailedException;

        public V getOriginalValue() {
            return mOriginalValue;
        }

        /**
         * Get the new value.
         *
         * @return new value
         */
        public V getValue() {
            return mValue;
        }

        /**
         * Whether or not we're currently processing undo.
         *
         * @return null if neither undo nor redo processing, otherwise true if undo processing
         */
        protected Boolean isUndoProcess() {
            return mUndoProcess;
        }
    }

    /**
     * Setter for an elements property.
     *
     * @param <T> element type
     * @param <V> property value type
     */
    public interface PropertySetter<T, V> {
        /**
         * Set a property.
         *
         * @param element element to set property for
         * @param value   value to set
         */
        void setProperty(T element, V value);

        /**
         * Name of the property to be set, used as the operation name.
         *
         * @return property name
         */
        String getPropertyName();
    }

    /**
     * Property setter operation.
     *
     * @param <T> element type
     * @param <V> property value type
     */
    public static class SetPropertyOperation<T,V> extends ModifyOperation<T,V>
            implements TrackedOperation {
        /** Property setter. */
        protected final PropertySetter<T, V> mPropertySetter;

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
            // An id change on an extension definition also notifies the definition's parent.
            if ( changedElement instanceof ExtensionDef && mPropertySetter == ID_SETTER ) {
                super.fireElementChanged(changedElement.getParent());
            }
        }

        /**
         * Operation name, taken from the property setter's property name.
         *
         * @return operation name
         */
        @Override
        public String name() {
            return mPropertySetter.getPropertyName();
        }

    }

    /**
     * Set element comment.
     */
    public static class SetCommentOperation extends ModifyOperation<AbstractElement, Comment> {
        private final int mCommentIndex;

        /**
         * Constructor.
         *
         * @param position      position
         * @param commentIndex  index of the comment
         * @param originalValue original value
         * @param newValue      new value
         */
        public SetCommentOperation(TreePosition position, int commentIndex, Comment originalValue, Comment newValue) {
            super(position, originalValue, newValue);
            mCommentIndex = commentIndex;
        }

        @Override
        protected void doModify(AbstractElement element, Comment value) throws OperationFailedException {
            if ( value != null ) {
                if ( element.mComments == null ) {
                    element.mComments = new DefaultItemList<>();
                }
                // Replacement only happens when both the operation's original and new comments are
                // set. Undoing an add passes null, which takes the removal branch. Undoing a
                // remove passes the original comment, which is inserted back at the same index
                // without removing anything.
                if ( getOriginalValue() != null && getValue() != null ) {
                    element.mComments.remove(mCommentIndex);
                }
                element.mComments.add(mCommentIndex, value);
            }
            else {
                element.mComments.remove(mCommentIndex);
                // A comment list that becomes empty is dropped, so an element without comments
                // always has a null list. getComments() then returns the shared empty list.
                if ( element.mComments.isEmpty() ) {
                    element.mComments = null;
                }
            }
        }

        /**
         * Get the current comment value.
         *
         * @return current comment value
         */
        public Comment getCurrentValue() {
            // Reports the comment in effect for the operation's current state.
            return mState == OperationState.EXECUTED ? getValue() : getOriginalValue();
        }

        @Override
        public String name() {
            return "AbstractElement.Comment";
        }
    }

    /**
     * Move an element's comment from one position to another.
     */
    public static class MoveCommentOperation extends AbstractOperation {
        private TreePosition mOriginalParentPosition;

        private TreePosition mNewParentPosition;

        private final int mOriginalIndex;

        private final int mNewIndex;

        /**
         * Constructor.
         *
         * @param originalPosition original position of the element with a moved comment
         * @param newPosition      new position of the element with a moved comment
         * @param originalIndex    original index of the comment
         * @param newIndex         new index of the comment
         */
        public MoveCommentOperation (TreePosition originalPosition, TreePosition newPosition, int originalIndex, int newIndex) {
            // No selection is given; positions come from the stored parent positions.
            super(false, null, null);
            mOriginalParentPosition = originalPosition;
            mNewParentPosition = newPosition;
            mOriginalIndex = originalIndex;
            mNewIndex = newIndex;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            AbstractElement originalParent = (AbstractElement) mOriginalParentPosition.resolve(dom);
            AbstractElement newParent = (AbstractElement) mNewParentPosition.resolve(dom);
            // nothing to be done
            if ( mNewIndex == mOriginalIndex && newParent.equals(originalParent) ) {
                return new TreePosition(newParent);
            }
            moveComment(originalParent, mOriginalIndex, newParent, mNewIndex);
            return new TreePosition(newParent);
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            AbstractElement originalParent = (AbstractElement) mOriginalParentPosition.resolve(dom);
            AbstractElement newParent = (AbstractElement) mNewParentPosition.resolve(dom);
            // nothing to be done
            if ( mNewIndex == mOriginalIndex && newParent.equals(originalParent) ) {
                return new TreePosition(newParent);
            }
            moveComment(newParent, mNewIndex, originalParent, mOriginalIndex);
            return new TreePosition(originalParent);
        }

        @SuppressWarnings("unchecked")
        private void moveComment( AbstractElement originalParent, int originalIndex,
                                  AbstractElement newParent, int newIndex ) {
            DefaultItemList<Comment> originalParentComments =
                     (DefaultItemList<Comment>) originalParent.getComments();
            Comment comment = originalParentComments.get(originalIndex);

            // same comment parent
            if ( newParent.equals(originalParent)) {
                originalParentComments.remove(originalIndex);
                originalParentComments.add(newIndex, comment);
            }
            else {
                // The target gets a list created on demand, because elements without comments hold
                // null.
                if (newParent.mComments == null) {
                    newParent.mComments = new DefaultItemList<>();
                }
                newParent.mComments.add(newIndex, comment);
                originalParentComments.remove(originalIndex);
            }
            fireElementChanged(originalParent);
            if (!originalParent.equals(newParent)) {
                fireElementChanged(newParent);
            }
        }

        @Override
        public String name() {
            return "AbstractElement.MoveComment";
        }

        public int getCommentIndex() {
            // Reports the index valid for the current state: new after execution, otherwise
            // original.
            return mState == OperationState.EXECUTED ? mNewIndex : mOriginalIndex;
        }

        @Override
        public boolean isReformatRequired() {
            return false;
        }
    }
    /**
     * Property setter operation that may modify a second property as well.
     * <p>
     * On redo, the other property is cleared if the new value is neither null nor an empty string.
     * On undo, the other property is set to the given value of the other property.
     *
     * @param <T> element type
     * @param <V> property value type
     * @param <V2> other property value type
     */
    public static class SetPropertyOperationCleanAnotherProperty<T,V,V2>
            extends SetPropertyOperation<T, V> {
        /** Value of the other property. Value to be set upon redo or value to be cleared upon undo. */
        private V2 mAnotherPropertyValue;

        /** Setter of the other property. */
        protected final PropertySetter<T,V2> mAnotherPropertySetter;

        public SetPropertyOperationCleanAnotherProperty(TreePosition childPosition,
                V originalValue, V value, PropertySetter<T, V> propertySetter,
                V2 anotherPropertyValue, PropertySetter<T,V2> anotherPropertySetter) {
            super(childPosition, originalValue, value, propertySetter);
            mAnotherPropertySetter = anotherPropertySetter;
            mAnotherPropertyValue = anotherPropertyValue;
        }

        @Override
        protected void doModify(T element, V value) throws OperationFailedException {
            super.doModify(element, value);
            Boolean undoProcess = isUndoProcess();
            if ( undoProcess != null ) {
                if ( undoProcess ) {
                    // Undo restores the other property to the value given at construction.
                    mAnotherPropertySetter.setProperty(element, mAnotherPropertyValue);
                }
                else {
                    // The other property is cleared only for a non-null value that is not an empty
                    // string. An empty value keeps it unchanged.
                    if ( value != null && (!(value instanceof String) || !Utils.isEmpty((String)value)) ) {
                        // only clear the other property if not dealing with empty values
                        mAnotherPropertySetter.setProperty(element, null);
                    }
                }
            }
        }
    }

    /**
     * Property setter operation that handles 'uri' and 'dataUri' properties defining a data uri.
     * <p>
     * String values are trimmed; empty strings are treated as null.
     *
     * @param <T> element type
     * @param <V> property value type
     * @param <V2> second property value type
     */
    public static class SetUriOrDataUriPropertyOperation<T,V, V2>
            extends SetPropertyOperationCleanAnotherProperty<T, V, V2> {

        public SetUriOrDataUriPropertyOperation(TreePosition childPosition,
                V originalValue, V value, PropertySetter<T, V> propertySetter,
                V2 anotherPropertyValue, PropertySetter<T,V2> anotherPropertySetter) {
            // Normalizing before the super call stores the trimmed value as mValue. Examples: "  a
            // " becomes "a", and "   " becomes null. The original value is stored as passed.
            super(childPosition, originalValue, (V) normalizeValue(value), propertySetter, anotherPropertyValue,
                    anotherPropertySetter);
        }

        @SuppressWarnings("unchecked")
        private static Object normalizeValue(Object value) {
            if ( value != null && value instanceof String) {
                value = ((String)value).trim();
                if (Utils.isEmpty((String)value)) {
                    value = null;
                }
            }
            return value;
        }

        /**
         * Instantiation is always required for this operation.
         *
         * @return always true
         */
        @Override
        public boolean isInstantiationRequired() {
            // This overrides any other rule, so these operations always require instantiation.
            return true;
        }
    }

    /**
     * Primitive helper method to generate set property operations.
     *
     * @param originalValue original value
     * @param value new property value
     * @param setter property setter
     * @param <V> property value type
     * @return set property operation
     */
    protected <V> SetPropertyOperation<E,V> setProperty(V originalValue, V value, PropertySetter<E,V> setter) {
        return setProperty(originalValue, value, setter, true);
    }

    /**
     * Primitive helper method to generate set property operations.
     *
     * @param originalValue original value
     * @param value new value
     * @param setter setter for the moified property
     * @param fireElementChange flag whether or not elements changed events should be fired after that operation or not
     * @param <V> property value type
     * @return set property operation
     */
    protected <V> SetPropertyOperation<E,V> setProperty(
            V originalValue, V value, PropertySetter<E,V> setter, boolean fireElementChange) {

        // No operation is created when nothing changes, and callers must handle a null result.
        // Examples: null to null gives null, and "a" to "a" gives null. "a" to null still yields
        // an operation, because only a non-null new value is compared with equals.
        if ( (originalValue == null && value == null) || (value != null && value.equals(originalValue)) ) {
            return null;
        }
        // With fireElementChange false, an anonymous subclass switches element-changed handling to
        // MANUAL. The caller then sends notifications itself.
        return fireElementChange
                ? new SetPropertyOperation<E,V>(new TreePosition(this), originalValue, value, setter)
                : new SetPropertyOperation<E,V>(new TreePosition(this), originalValue, value, setter) {
                    @Override
                    protected ElementChangedManagementType getElementChangedManagementType() {
                        return ElementChangedManagementType.MANUAL;
                    }
        };
    }

    /** Setter for element id property. */
    private static final PropertySetter ID_SETTER = new PropertySetter<AbstractElement, String>() {
        public void setProperty(AbstractElement element, String value) {
            // Setting an extension definition's id also sets the id of its extension when one
            // exists. It then resets the element's child style properties.
            element.mId = value;
            if ( element instanceof ExtensionDef ) {
                Extension extension = ((ExtensionDef) element).getExtension();
                if ( extension != null ) {
                    extension.mId = value;
                }
            }
            element.doResetChildElementStyleProperties();
        }
        public String getPropertyName() {
            return ID_PROPERTY;
        }
    };

    private boolean mNeedResetChildElementStyleProperties;

    public static class MoveOutOperation extends AbstractOperation implements TrackedOperation {
        /** Original position of the moved element. */
        private final TreePosition mOriginalPosition;

        /** Element to move. */
        private final AbstractElement mElement;

        private AbstractElement mTargetParent;

        private int mChildIndex;

        private int mTargetIndex;

        /**
         * Constructor.
         *
         * @param element     element to move
         * @param target      move out target
         */
        protected MoveOutOperation(AbstractElement element, MoveOutTarget target) {
            this(target, new TreePosition(element), element);
        }

        @Override
        public AbstractOperationData getTrackingData() {
            return new ElementMoveOut(isInverted(), getPosition(), null);
        }

        private MoveOutOperation(MoveOutTarget target, TreePosition originalPosition, AbstractElement element) {
            super(false, originalPosition);
            mElement = element;
            mTargetParent = target.getTargetParent();
            mTargetIndex = target.getTargetIndex();
            mOriginalPosition = originalPosition;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            AbstractElement parent = (AbstractElement) mOriginalPosition.resolveParent(dom);
            ((AbstractElement) mElement.getParent()).removeChild(mElement);
            parent.addChild(mElement, mChildIndex);
            mElement.reparent(parent);
            return mOriginalPosition;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            AbstractElement parent = (AbstractElement) mOriginalPosition.resolveParent(dom);
            mChildIndex = parent.getChildElementIndex(mElement);
            Element removed = parent.removeChild(mChildIndex);
            ((AbstractElement) removed).reparent(null);
            // The target parent and index come from the constructor and are not recomputed at redo
            // time.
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
            // Moving out always requires instantiation.
            return true;
        }
    }

    private static class MoveOutTarget {
        private final AbstractElement mTargetParent;
        private final int mTargetIndex;
        private final PartRef mPartRef;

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

    private static MoveOutTarget getMoveOutTarget(AbstractElement element) {
        Element parent = element.getParent();
        // Walk up to the nearest enclosing part. Elements outside any part cannot be moved out.
        while ( parent != null && !(parent instanceof Part) ) {
            parent = parent.getParent();
        }

        if ( parent != null ) {
            Element insertBehind = parent;
            parent = parent.getParent();
            PartRef partRef = null;
            // If the part hangs below a part reference, the element is inserted behind that
            // reference, in the reference's parent.
            if ( parent instanceof PartRef ) {
                partRef = (PartRef) parent;
                insertBehind = partRef;
                parent = parent.getParent();
            }

            if ( parent instanceof AbstractElement && isCompatible(parent, element) ) {
                // The +1 inserts right after the part or reference. Example: a reference at index
                // 3 gives target index 4.
                return new MoveOutTarget((AbstractElement) parent, parent.getChildElementIndex(insertBehind) + 1, partRef);
            }
        }
        return null;
    }

    private static boolean isCompatible(Element parent, AbstractElement element) {
        // The first marker interface the element implements decides which parent type is accepted.
        // An element matching none of them cannot be moved out.
        if ( element instanceof DocumentChild ) {
            return parent instanceof DocumentElement;
        }
        if ( element instanceof ContainerChild ) {
            return parent instanceof ContainerElement;
        }
        if ( element instanceof SectionChild ) {
            return parent instanceof SectionElement;
        }
        if ( element instanceof ParChild ) {
            return parent instanceof ParElement;
        }
        if ( element instanceof TableChild ) {
            return parent instanceof TableElement;
        }
        if (element instanceof RowChild ) {
            return parent instanceof RowElement;
        }
        return false;
    }

    public boolean canMoveOut() {
        // This is true exactly when moveOut() returns an operation rather than null.
        return getMoveOutTarget(this) != null;
    }

    public Operation moveOut() {
        MoveOutTarget moveOutTarget = getMoveOutTarget(this);
        if ( moveOutTarget != null) {
            return new MoveOutOperation(this, moveOutTarget);
        }
        return null;
    }

    public PartRef getMoveOutPartRef() {
        MoveOutTarget moveOutTarget = getMoveOutTarget(this);
        // Null when the element cannot be moved out or the enclosing part is not below a part
        // reference.
        return moveOutTarget != null ? moveOutTarget.getPartRef() : null;
    }

    /**
     * Get parent style element.
     *
     * @return parent element representing the root of a style element hierarchy
     */
    public AbstractElement getParentStyleElement() {
        // The search starts at the parent and returns the nearest ancestor that is a content
        // element or a part.
        for (Element parent = getParent(); parent != null; parent = parent.getParent()) {
            if ( parent instanceof ContentElement) {
                return (AbstractElement) parent;
            }
            if ( parent instanceof Part) {
                return (AbstractElement) parent;
            }
        }
        return null;
    }

    /**
     * Reset cached child element style properties.
     * <p>
     * The cache is reset only if a reset has been requested (see
     * {@link #setNeedResetChildElementStyleProperties()}).
     */
    public final void resetChildElementStyleProperties() {
        // Resets only when requested, then clears the request.
        if ( mNeedResetChildElementStyleProperties ) {
            doResetChildElementStyleProperties();
            mNeedResetChildElementStyleProperties = false;
        }
    }

    /**
     * Reset cached media query properties of all child elements recursively.
     */
    public void resetCachedMediaQueryProperties() {
        for (Object child : getChildren()) {
            if ( child instanceof AbstractElement ) {
                ((AbstractElement) child).resetCachedMediaQueryProperties();
            }
        }
    }

    /**
     * Reset the child elements style properties.
     * <p>
     * Does nothing by default.
     */
    protected void doResetChildElementStyleProperties() {
    }

    /**
     * Inform this element and all of its ancestors that child element style properties need to be
     * reset.
     * <p>
     * See {@link AbstractElement#resetChildElementStyleProperties()}
     */
    public void setNeedResetChildElementStyleProperties() {
        // Propagation relies on the rule that a flagged element's ancestors are flagged too, which
        // allows the early break below.
        mNeedResetChildElementStyleProperties = true;
        // notify all ancestors - if an ancestor already has the flag set, all of its
        // ancestors have it set as well
        for (Element parent = getParent(); parent != null; parent = parent.getParent()) {
            if ( parent instanceof AbstractElement ) {
                if ( ((AbstractElement) parent).mNeedResetChildElementStyleProperties ) {
                    // break as all ancestors have been modified (see above)
                    break;
                }
                ((AbstractElement) parent).mNeedResetChildElementStyleProperties = true;
            }
            // a cell also belongs to the column's style hierarchy, so the column
            // must be flagged as well
            if ( parent instanceof Cell ) {
                AbstractElement column = AbstractCellStyle.getColumn((Cell) parent);
                column.mNeedResetChildElementStyleProperties = true;
            }
        }
    }

    /**
     * Whether or not child element style properties need to be reset.
     *
     * @return true if child element style properties need to be reset
     */
    public boolean needResetChildElementStyleProperties() {
        return mNeedResetChildElementStyleProperties;
    }

    /**
     * Get parent element definition.
     * <p>
     * This method will traverse the element hierarchy upwards, starting with this element. It will stop if the root
     * element is reached or, if requested, if a part reference is found. If an extension definition is found
     * before, it is returned.
     *
     * @param stopOnPartRef whether or not to stop at part references
     * @return parent extension definition or null if none exists
     */
    public ExtensionDef getExtensionDefParent(boolean stopOnPartRef) {
        // The search starts with this element. A part reference is checked for being an extension
        // definition before the stop.
        for (Element parent = this; parent != null; parent = parent.getParent()) {
            if ( parent instanceof ExtensionDef ) {
                return (ExtensionDef) parent;
            }
            if ( stopOnPartRef && parent instanceof PartRef) {
                break;
            }
        }
        return null;
    }

    /**
     * Get parent element definition.
     * <p>
     * Operation equivalent to getExtensionDefParent(true).
     *
     * @see #getExtensionDefParent(boolean)
     * @return parent element definition
     */
    public ExtensionDef getExtensionDefParent() {
        return getExtensionDefParent(true);
    }

    /**
     * Whether or not any ancestor of this element is an extension.
     *
     * @return true if this element is defined inside an extension
     */
    public boolean isFromExtension() {
        // The search starts at the parent, so an extension counts only when nested in another
        // extension.
        for (Element parent = getParent(); parent != null; parent = parent.getParent()) {
            if ( parent instanceof Extension) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the first original extension this element belongs to.
     *
     * @return first original extension or null if this element is not defined as part of an extension
     */
    public Extension getFirstOriginalExtension() {
        for (Element parent = this; parent != null; parent = parent.getParent()) {
            if ( parent instanceof Extension) {
                Extension parentFirstOriginal = (Extension) parent;
                parentFirstOriginal = parentFirstOriginal.getFirstOriginal();
                // The first original is returned only if it is not itself inside an extension.
                // Otherwise the walk goes on above it.
                if ( !parentFirstOriginal.isFromExtension() ) {
                    return parentFirstOriginal;
                }
                parent = parentFirstOriginal;
            } else if ( parent instanceof ExtensionDef) {
                // The walk continues from the extension's parent, because the loop step follows. A
                // definition without an extension ends the search.
                parent = ((ExtensionDef) parent).getExtension();
            }
            if ( parent == null ) {
                break;
            }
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
        // Children from the insertion index onward changed position, so their index caches are
        // reset.
        super.addChild(child, index);
        resetChildIndexCaches(index, getChildren());
        resetChildElementStyleProperties();
    }

    @Override
    protected void removeChild(C child) {
        // The index is taken before removal, because the later children shift down from there. A
        // child not found gives -1, which resets all children.
        int childIndex = getChildren().indexOf(child);
        super.removeChild(child);
        resetChildIndexCaches(childIndex, getChildren());
        resetChildElementStyleProperties();
    }

    @Override
    protected C removeChild(int childIndex) {
        // After removal the later children start at childIndex, so that is where the reset begins.
        C result = super.removeChild(childIndex);
        resetChildIndexCaches(childIndex, getChildren());
        resetChildElementStyleProperties();
        return result;
    }

    @Override
    protected void setParent(P parent) {
        super.setParent(parent);
        // Style properties are only reset when the element is attached to a parent. Detaching with
        // null skips this.
        if ( getParent() != null ) {
            resetChildElementStyleProperties();
        }
    }

    /**
     * Generate a unique script id for a given element.
     *
     * @param element MText element, defined in tonic
     * @return generated script id
     */
    public static String generateScriptID( Element element ) {
        return generateScriptID( element, null, null );
    }

    /**
     * Generates a unique script id for a given element.
     * <p>
     * This allows passing an arbitrary prefix and postfix that will be put before and after the regular elements
     * path.
     *
     * @param element      element to generate a script id for
     * @param pathPrefix   optional path, see {@link ScriptIdGenerator#genScriptId(String, String, String, String, String)}
     *                     for details
     * @param pathPostfix  optional path, see {@link ScriptIdGenerator#genScriptId(String, String, String, String, String)}
     *                     for details
     * @return generated script id
     */
    public static String generateScriptID( Element element, String pathPrefix, String pathPostfix ) {
        return generateScriptID( element, pathPrefix, pathPostfix, ScriptIdPostfix.SCRIPT );
    }

    /**
     * Generates the base script id path for a given element.
     * <p>
     * Unlike {@link #generateScriptID(Element, String, String)} this does not add a script id postfix nor generates
     * the id relative to a document name.
     *
     * @param element     element to generate a script id for
     * @param pathPrefix  optional path, see
     *                    {@link ScriptIdGenerator#genScriptId(String, String, String, String, String)}
     *                    for details
     * @param pathPostfix optional path, see
     *                    {@link ScriptIdGenerator#genScriptId(String, String, String, String, String)}
     *                    for details
     * @return base script id path or null if the element is no AbstractElement
     */
    public static String generateScriptIDPath(Element element, String pathPrefix, String pathPostfix) {
        // Returns null for elements that are not abstract elements.
        if (!(element instanceof AbstractElement)) {
            return null;
        }
        AbstractElement aElement = (AbstractElement) element;

        // consider the part ref owning the element, otherwise the element's path is not accurate
        TonicDOMUtils.ElementOwner elementOwner = TonicDOMUtils.getElementOwner(element);
        // The path is built relative to the owning part reference.
        String id = TreePosition.getIdentifiablePosition(aElement, elementOwner.mPartRef, true);

        // Empty or null prefixes and postfixes are ignored.
        if ( !Utils.isEmpty(pathPrefix) ) {
            id = pathPrefix + id;
        }
        if ( !Utils.isEmpty(pathPostfix) ) {
            id += pathPostfix;
        }
        String uriOwner = elementOwner.mResolvedUri;
        id = ScriptIdGenerator.genScriptId(id, null, null, null, uriOwner);
        return id;
    }

    /**
     * Generates the script id for a given element for a given script id postfix.
     * <p>
     * The document name is taken from the document name context, if available.
     *
     * @param element       element to generate a script id for
     * @param pathPrefix    optional path, see
     *                      {@link ScriptIdGenerator#genScriptId(String, String, String, String, String)} for
     *                      details
     * @param pathPostfix   optional path, see
     *                      {@link ScriptIdGenerator#genScriptId(String, String, String, String, String)} for
     *                      details
     * @param scriptIdPostfix generated script id postfix
     * @return generated script id
     */
    public static String generateScriptID(Element element, String pathPrefix, String pathPostfix,
                                          ScriptIdPostfix scriptIdPostfix) {
        DocumentNameContextDOM documentNameContext =
                (DocumentNameContextDOM) ContextRegistry.getInstance().get(DocumentNameContext.class);
        DocumentName documentName = null;
        if ( documentNameContext != null ) {
            documentName = documentNameContext.getDocumentName(element);
        }
        return generateScriptID(documentName, element, pathPrefix, pathPostfix, scriptIdPostfix);
    }

    /**
     * Generates the script id for a given element within a given document for a given
     * script id postfix.
     * <p>
     * The document name may be null. If the script id postfix is null, {@link ScriptIdPostfix#SCRIPT} is used.
     *
     * @param documentName  optional document name
     * @param element       element to generate a script id for
     * @param pathPrefix    optional path, see
     *                      {@link ScriptIdGenerator#genScriptId(String, String, String, String, String)} for
     *                      details
     * @param pathPostfix   optional path, see
     *                      {@link ScriptIdGenerator#genScriptId(String, String, String, String, String)} for
     *                      details
     * @param scriptIdPostfix generated script id postfix
     * @return generated script id
     */
    public static String generateScriptID(DocumentName documentName, Element element, String pathPrefix, String pathPostfix,
                                          ScriptIdPostfix scriptIdPostfix) {
        String path = generateScriptIDPath(element, pathPrefix, pathPostfix);

        // A null postfix defaults to SCRIPT.
        if (scriptIdPostfix==null)
            scriptIdPostfix=ScriptIdPostfix.SCRIPT;
        ScriptIdGenerator scriptIdGenerator =
                ServiceRegistry.getInstance().getService(ScriptIdGenerator.class);
        // The postfix text is appended to the path before the registered generator builds the id.
        String scriptId = scriptIdGenerator.generateScriptId(documentName, path + scriptIdPostfix.getPostfix());
        return scriptId;
    }

    /**
     * Whether or not this element must be instantiated on insertion.
     * <p>
     * The default implementation returns false.
     *
     * @return true if this element must be instantiated
     */
    protected boolean isInstantiateOnInsert() {
        // Subclasses override this to force instantiation when they are inserted.
        return false;
    }

    @Override
    protected void aboutToRemove() {
        super.aboutToRemove();

        // Removal notice is passed on to every descendant that is a visitable parent.
        for (C child : getChildren()) {
            if ( child instanceof AbstractVisitableParent ) {
                ((AbstractVisitableParent) child).aboutToRemove();
            }
        }
    }

    /**
     * Only used internally.
     *
     * @param needResetChildElementStyleProperties flag to be set
     */
    public void setNeedResetChildElementStyleProperties(
            boolean needResetChildElementStyleProperties) {
        mNeedResetChildElementStyleProperties = needResetChildElementStyleProperties;
    }

    public <XE extends Element> void resetChildIndexCaches(ElementList<XE> children) {
        resetChildIndexCaches(-1, children);
    }

    public <XE extends Element> void resetChildIndexCaches(int startIndex, ElementList<XE> children) {
        IndexCachesResetHandler handler = new IndexCachesResetHandler();
        // A negative start resets every child.
        if ( startIndex < 0 ) {
            startIndex = 0;
        }
        for (int childIdx=startIndex; childIdx<children.size(); childIdx++) {
            XE child = children.get(childIdx);
            try {
                // A failure on one child goes to the global handler and the loop goes on with the
                // next child.
                child.accept(handler, null);
            }
            catch ( DOMVisitorException e ) {
                DOMVisitorException.globalHandler(e);
            }
        }
    }

    /**
     * DOM visitor implementation that resets the index cache of content elements.
     */
    private class IndexCachesResetHandler extends DOMVisitorAdapter {

        public IndexCachesResetHandler() {
            super ( false, new PartInstancePath ());
        }

        @Override
        protected DOMVisitorResult contentElementStart (DOMVisitor visitor,
                                                        ContentElement element, Map userData)
            throws DOMVisitorException {
            element.resetIndexCache();
            // Children are skipped, so only the outermost content elements of each subtree are
            // reset.
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    public static abstract class AbstractCommentOperation extends AbstractOperation {

        /**
         * Constructor.
         *
         * @param inverted        operation inverted flag
         * @param selection       text selection before operation execution
         * @param selectionAfter  text selection after operation execution
         */
         protected AbstractCommentOperation( boolean inverted, TextSelection selection,
                                             TextSelection selectionAfter ) {
            super ( inverted, selection, selectionAfter );
        }

        /**
         * Constructor.
         *
         * @param inverted        operation inverted flag
         * @param position        element position before operation execution
         */
        protected AbstractCommentOperation( boolean inverted, TreePosition position ) {
            super ( inverted, position );
        }

    }
}
