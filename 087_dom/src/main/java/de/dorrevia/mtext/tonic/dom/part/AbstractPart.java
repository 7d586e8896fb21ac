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
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex.PartInstanceInfo;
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
 * A part.
 */
public abstract class AbstractPart<P extends Element, C extends Element, E extends AbstractPart> extends AbstractElement<P, C, E> {
    protected Script                    mVisibleIf;
    protected String                    mScriptResource;
    protected ForEach                   mForEach;
    /**
     * Tri-state: null means resolve on edit, the same as true; see isResolveLoopOnEdit.
     */
    protected Boolean                   mResolveLoopOnEdit;
    protected ForEachMarker             mForEachMarker;
    protected VisibleIfMarker           mVisibleIfMarker;
    protected ResolvedForEach           mResolvedForEach;
    protected Script                    mValidation;
    protected boolean                   mShareUserInput;
    private AbstractPartInstance        mSharedUserInputLastChangedInstance;

    /**
     * Creates a new instance.
     * 
     * @param parent the parent
     * @param children the children
     */
    protected AbstractPart(P parent, DefaultElementList<C> children) {
        super(parent, children);
    }

    /**
     * Returns the definition from the backend data model.
     * 
     * @return the definition
     */
    public abstract ItemList<AbstractDataNodeDef> getDataDefinition();

    /**
     * Returns the definition from the backend data model.
     * 
     * @param datasetIndex the dataset index
     * @return the definition
     */
    public abstract ItemList<AbstractDataNodeDef> getDataDefinition(int datasetIndex);

    /**
     * Returns the definition from the backend data model including the metadata definitions.
     * 
     * @return the definition including metadata
     */
    public ItemList<AbstractDataNodeDef> getDataDefinitionWithMetadata() {
        return ItemLists.union(getDataDefinition(), getRoot().getRootPart().getMetadataNodeDef());
    }

    /**
     * Returns the visibility script of this part.
     * 
     * @return the visibility script
     */
    @Attribute(name = "visibleIf")
    public Script getVisibleIfScript() {
        return mVisibleIf;
    }

    /**
     * Returns the visibility body of this part.
     * 
     * @return the visibility
     */
    public String getVisibleIf() {
        return mVisibleIf == null ? null : mVisibleIf.getScript();
    }

    /**
     * Returns the script resource of this part if it is available.
     * 
     * @return the script resource
     */
    @Attribute
    public String getScriptResource() {
        return mScriptResource;
    }

    /**
     * Gets the repeating loop information for this part.
     *
     * @return the repeating loop information
     */
    public ForEach getForEach() {
        return mForEach;
    }

    /**
     * Tells if this part has a for-each script.
     *
     * @return true for a for-each part
     */
    public boolean hasForEach() {
        return mForEach != null && mForEach.getScript() != null && !mForEach.getScript().isEmpty();
    }

    /**
     * Returns the resolved for-each information.
     *
     * @return the resolved for-each
     */
    public ResolvedForEach getResolvedForEach() {
        return mResolvedForEach;
    }

    /**
     * Gets the resolve loop on edit flag for this part.
     *
     * @return the resolve loop on edit flag
     */
    @Attribute
    public Boolean getResolveLoopOnEdit() {
        return mResolveLoopOnEdit;
    }

    /**
     * Sets the resolve loop on edit flag.
     *
     * @param resolveLoopOnEdit the new value for the resolve loop on edit flag
     * @return the operation
     */
    public Operation setResolveLoopOnEdit(Boolean resolveLoopOnEdit) {
        return setProperty(mResolveLoopOnEdit, resolveLoopOnEdit, RESOLVE_LOOP_ON_EDIT_SETTER);
    }

    /**
     * Gets the for-each marker for this part.
     *
     * @return the for-each marker
     */
    public ForEachMarker getForEachMarker() {
        return mForEachMarker;
    }

    /**
     * Returns the validation of this part.
     * 
     * @return the validation
     */
    public String getValidation() {
        return mValidation == null ? null : mValidation.getScript();
    }

    /**
     * Returns the validation of this part.
     * 
     * @return the script
     */
    public Script getValidationScript() {
        return mValidation;
    }

    /**
     * Gets the visible if marker for this part.
     *
     * @return the visible if marker
     */
    public VisibleIfMarker getVisibleIfMarker() {
        return mVisibleIfMarker;
    }

    /**
     * Tells if the part is accessible.
     * 
     * @param groups the groups
     * @param op the operation
     * @return <code>true</code> if it is
     */
    public final boolean isAllowed(String[] groups, PartOperation op) {
        return isAllowed(groups, op, null);
    }

    /**
     * Tells if the part is accessible.
     * 
     * @param groups the groups
     * @param op the operation
     * @param output the optional output
     * @return <code>true</code> if it is
     */
    public abstract boolean isAllowed(String[] groups, PartOperation op, Holder output);

    /**
     * Tells if freetext insertion is enabled.
     *
     * @return <code>true</code> if so
     */
    public abstract boolean isFreetextInsertionEnabled();

    /**
     * @return the freetext insertion boolean value for the marker
     */
    public abstract Boolean getFreetextInsertionBooleanValue();

    /**
     * Carries the possible freetext insertion switch
     * of the enclosing marker of the part
     * 
     */
    public static class Holder {
        private AbstractPart mPart;

        /**
         * Sets the current part to the holder.
         * 
         * @param part the part
         */
        protected void setPart(AbstractPart part) {
            mPart = part;
        }

        /**
         * Gets the current part
         * 
         * @return the current part
         */
        public AbstractPart getPart() {
            return mPart;
        }

        /**
         * Tells if freetext insertion is enabled for the marker
         * of this part
         * 
         * @return whether the part has freetext insertion enabled; <code>true</code> without a part
         */
        public boolean isFreetextInsertionEnabled() {
            // Without a part the holder allows freetext insertion.
            return this.mPart == null ? true : this.mPart.isFreetextInsertionEnabled();
        }

    }

    @Override
    protected boolean isInstantiateOnInsert() {
        return true;
    }

    /**
     * Instance info is read before the instances and the part are removed, because removal would
     * leave nothing to read.
     */
    @Override
    public void aboutToRemove() {
        PartInstanceIndex partIndex = getPartInstanceIndex();
        if (partIndex != null) {
            List<PartInstanceInfo> infos = PartInstanceIndex.keepInstances(this);
            PartInstanceIndex.removeInstances(this, infos);
            partIndex.removePart(this);
        }
    }

    @Override
    protected Operation moveElement(TreePosition newPosition) {
        return new MovePartOperation(newPosition, this);
    }

    @Override
    protected Operation moveElement(TreePosition newPosition, TreePosition originalPosition) {
        return new MovePartOperation(newPosition, originalPosition, this);
    }

    /**
     * Moving requires edit permission on the nearest enclosing part, not on this part.
     */
    public boolean canBeMoved(String[] groups) {
        return ElementFinder.getParentPart(getParent()).isAllowed(groups, PartOperation.EDIT);
    }

    /**
     * Sets the visibility script.
     * 
     * @param visibleIf the visibility script
     * @return the operation
     */
    public Operation setVisibleIf(String visibleIf) {
        // A missing script compares as "". Any returned operation is flagged to re-instantiate,
        // because visibility affects which instances exist.
        Operation result = setProperty(mVisibleIf != null ? mVisibleIf.getScript() : "", visibleIf, VISIBLE_IF_SETTER);
        if (result != null) {
            ((AbstractOperation) result).setInstantiate(true);
        }
        return result;
    }

    /**
     * Sets the script resource.
     *
     * @param scriptResource the script resource
     * @return the operation
     */
    public Operation setScriptResource(String scriptResource) {
        Operation result = setProperty(mScriptResource, scriptResource, SCRIPT_SETTER);
        if (result != null) {
            ((AbstractOperation) result).setInstantiate(true);
        }
        return result;
    }

    /**
     * Sets the for-each information.
     *
     * @param forEach the for-each information
     * @return the operation
     */
    public Operation setForEach(String forEach) {
        // Changes to the for-each script, alias and markers re-instantiate, since they change how
        // many instances the part has.
        Operation result = setProperty(mForEach != null ? mForEach.getScript() : "", forEach, FOR_EACH_SETTER);
        if (result != null) {
            ((AbstractOperation) result).setInstantiate(true);
        }
        return result;
    }

    /**
     * Sets the for-each alias.
     *
     * @param alias the for-each alias
     * @return the operation
     */
    public Operation setForEachAlias(String alias) {
        Operation result = setProperty(mForEach != null ? mForEach.getAlias() : "", alias, FOR_EACH_ALIAS_SETTER);
        if (result != null) {
            ((AbstractOperation) result).setInstantiate(true);
        }
        return result;
    }

    /**
     * Sets the validation.
     * 
     * @param validation the validation
     * @return the operation
     */
    public Operation setValidation(String validation) {
        return setProperty(getValidation(), validation, VALIDATION_SETTER);
    }

    /**
     * Resolves the for-each loop of this part.
     *
     * @param originalPart the part which caused the resolving
     * @param force if <code>true</code>, a resolve loop is forced (e.g. by a user)
     * @return the operation that resolved the for-each part or null if the part is not a for-each part or if resolve on loop is not allowed
     * @throws OperationFailedException the operation failed exception
     */
    public Operation resolveForEach(AbstractPart originalPart, boolean force) throws OperationFailedException {
        // Resolving runs only if it is forced, this part resolves on edit, or the originating part
        // asks for it. Even then, neither this part nor any ancestor may carry a for-each marker.
        // After that, a missing or empty for-each script still yields null.
        if ((force || isResolveLoopOnEdit() || checkResolveOnEditOnOriginalPart(originalPart)) && checkForEachMarkerParent(this)) {
            if (mForEach == null || mForEach.getScript() == null || mForEach.getScript().isEmpty()) {
                return null;
            }
        } else {
            return null;
        }
        // Assumes a part instance index exists once the checks above have passed. Unlike
        // aboutToRemove, nothing here guards against a null index.
        PartInstanceIndex partIndex = getPartInstanceIndex();
        List<AbstractPartInstance> instances = partIndex.getPartInstanceList(this);
        // Without instances there is nothing to copy, so the method returns null and leaves the
        // for-each script in place.
        if (!instances.isEmpty()) {
            // The complex operation is executed against the root while still empty. Each step
            // below is then added with addOperationAndExecute, so it runs immediately and is also
            // recorded for undo.
            ComplexOperation complexOperation = new ComplexOperation(false);
            complexOperation.execute(getRoot());
            // The position of this part, taken before any copies are inserted. Copies go after it,
            // so this position stays valid for the resolve and the dynamic-ref operations.
            TreePosition pos = new TreePosition(this);
            // filter: only instances with a script set - or 'visible' - i.e. not explicitly set to invisible
            instances = instances.stream().filter(p -> p.getPart().getVisibleIf() != null || p.isVisible()).collect(Collectors.toList());

            // The count comes from the filtered list, so instances explicitly hidden without a
            // script produce no copies.
            int resolvedInstancesCount = countResolvedInstances(instances);
            // This operation resets the for-each script to null and re-indexes the instances. It
            // must run before buildParts, because the copies read its instance list through
            // getInstanceList.
            ResolveForEachPartOperation resolveForEachPartOperation = new ResolveForEachPartOperation(pos, mForEach, resolvedInstancesCount);
            Root element = getRoot();
            complexOperation.addOperationAndExecute(resolveForEachPartOperation, element);
            // A count of zero means no visible iteration remains, so the part itself is deleted
            // rather than left as an empty loop.
            if (resolvedInstancesCount == 0) {
                // nothing to resolve: delete the part
                complexOperation.addOperationAndExecute(delete(), element);
            } else {

                // Created before the copies exist but executed after them. It resolves the dynamic
                // part refs of this part, which remains copy 0, always using child index 0.
                ResolveDynamicPartRefsOperation resolveDynamicPartRefsOperation = new ResolveDynamicPartRefsOperation(pos, 0);
                // add cloned elements
                buildParts(complexOperation, instances, resolveForEachPartOperation, resolvedInstancesCount);
                // add resolved dynamic part refs if any
                complexOperation.addOperationAndExecute(resolveDynamicPartRefsOperation, element);
                // update instances
                updateInstanceIndex(complexOperation, instances);
            }

            return complexOperation;
        }
        return null;
    }

    /**
     * Tells if the loop of this part is resolved on edit; this holds unless the flag is explicitly set to false.
     *
     * @return the resolve loop on edit flag
     */
    public boolean isResolveLoopOnEdit() {
        // True unless the flag is explicitly false.
        return mResolveLoopOnEdit == null || mResolveLoopOnEdit;
    }

    /**
     * Returns if the given part has a for-each marker parent or a for-each marker. If any of the two checks is true, the method returns false.
     *
     * @param abstractPart the part to check
     * @return false if the for-each parent or the marker is true
     */
    private boolean checkForEachMarkerParent(AbstractPart abstractPart) {
        // True only when neither this part nor any ancestor carries a for-each marker.
        AbstractPart parent = ElementFinder.getParentAbstractPartWithForEachMarker(abstractPart);
        return abstractPart.getForEachMarker() == null && parent == null;
    }

    private static class ResolveDynamicPartRefsOperation extends AbstractOperation {
        private ComplexOperation mResolveOperation;
        private final int mDynamicPartIndex;

        ResolveDynamicPartRefsOperation(TreePosition position, int dynamicPartIndex) {
            super(false, position);
            mDynamicPartIndex = dynamicPartIndex;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            if (mResolveOperation != null) {
                mResolveOperation.undo(dom);
                mResolveOperation = null;
            }
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            // Creates a new complex operation on each redo, so no resolve from an earlier run is
            // reused.
            Element part = getPosition().resolve(dom);
            mResolveOperation = new ComplexOperation(false);
            mResolveOperation.execute(dom);
            try {
                part.accept(new ResolveDynamicPartRefsVisitor(part, mResolveOperation, mDynamicPartIndex), null);
            } catch (DOMVisitorException e) {
                throw new OperationFailedException("Error resolving dynamic parts", e);
            }

            return getPosition();
        }
    }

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
        protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
            // Returns ABORT on reaching another part with its own for-each script, so refs below
            // it are left alone. The start part itself is exempt.
            if (element != mPart && element.getForEach() != null && !Utils.isEmpty(element.getForEach().getScript())) {
                return DOMVisitorResult.ABORT;
            }
            return super.abstractPartStart(visitor, element, userData);
        }

        @Override
        protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {
            // Only refs with a data URI set are dynamic. They are handled here when
            // mDynamicPartIndex points at an existing child.
            if (DataUri.hasUriSet(element.getDataUri())) {
                ElementList<? extends Part> dynamicParts = element.getChildren();
                if (dynamicParts != null && dynamicParts.size() > 0 && mDynamicPartIndex < dynamicParts.size()) {
                    Part part = dynamicParts.get(mDynamicPartIndex);
                    // we resolve the referenced part:
                    try {
                        // The resolve operation is recorded in mOperation, so undoing
                        // ResolveDynamicPartRefsOperation reverts it.
                        Operation resolve = element.resolve(mDynamicPartIndex);
                        mOperation.addOperation(resolve);
                    } catch (OperationFailedException e) {
                        throw new DOMVisitorException(e);
                    }
                    // and we also visit the child part:
                    part.accept(visitor, userData);

                    // finally we skip our children:
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }
            return super.partRefStart(visitor, element, userData);
        }
    }

    /**
     * Resolves the for-each loop of this part.
     *
     * @param force if <code>true</code>, a resolve loop is forced (e.g. by a user)
     * @return the operation that resolved the for-each part
     * @throws OperationFailedException the operation failed exception
     */
    public Operation resolveForEach(boolean force) throws OperationFailedException {
        return resolveForEach(null, force);
    }

    /**
     * Checks if the original part on edit is resolving on edit. If true, the current part has to be resolved on edit as well. Without a flag on the original part it returns true.
     *
     * @param originalPart the original part which generated the resolved action
     * @return true if the current part was marked as resolve on edit by the original part
     */
    private boolean checkResolveOnEditOnOriginalPart(AbstractPart originalPart) {
        // With no originating part it returns false; with one, an unset flag counts as true.
        if (originalPart != null) {
            if (originalPart.getResolveLoopOnEdit() != null) {
                return originalPart.getResolveLoopOnEdit();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the loop iterations of this part, measured within the first instance met of every
     * enclosing for-each part. An instance counts only if each enclosing for-each ancestor
     * instance is the first one recorded for that part. Example: outer loop instances O1 and O2,
     * with inner instances I1 and I2 under O1 and I3 and I4 under O2. O1 is recorded first, so
     * only I1 and I2 count and the result is 2.
     */
    private int countResolvedInstances(List<AbstractPartInstance> instances) {
        int result = 0;
        Map<AbstractPart, AbstractPartInstance> forEachParts = new HashMap<>();
        for (AbstractPartInstance instance : instances) {
            AbstractPartInstanceParent parent = instance.getParent();
            boolean count = true;
            // Walks up through every enclosing instance. The walk ends at the first parent that is
            // not an AbstractPartInstance.
            while (parent instanceof AbstractPartInstance) {
                AbstractPartInstance parentInstance = (AbstractPartInstance) parent;
                // Any non-null ForEach counts here, even one with an empty script, unlike
                // hasForEach.
                if (parentInstance.getPart().getForEach() != null) {
                    AbstractPartInstance forEachPartInstance = forEachParts.get(parentInstance.getPart());
                    if (forEachPartInstance != null) {
                        if (forEachPartInstance != parentInstance) {
                            count = false;
                            break;
                        }
                    } else {
                        forEachParts.put(parentInstance.getPart(), parentInstance);
                    }
                }
                parent = parentInstance.getParent();
            }
            if (count) {
                result++;
            }
        }
        return result;
    }

    /**
     * Inserts resolvedInstancesCount - 1 copies directly after this part, because this part stays
     * as iteration 0. Example: a count of 3 at child index 4 inserts copies at 5 and 6.
     */
    private void buildParts(ComplexOperation operation, List<AbstractPartInstance> instances, ResolveForEachPartOperation resolveForEachOperation,
                            int resolvedInstancesCount) throws OperationFailedException {
        ElementBuilderVisitor builderVisitor = new ElementBuilderVisitor();
        TreePosition parentPosition = new TreePosition(getParent());
        int childIndex = getIndex();
        Operation op;
        // Starting at 1 keeps the existing element as the first iteration. A count of 1 inserts
        // nothing.
        for (int i = 1; i < resolvedInstancesCount; i++) {
            BuilderOperation.BuilderTree tree;
            try {
                // The builder tree is built from this part for iteration i. Its for-each is
                // cleared so the copies are plain parts and are not resolved as loops again.
                tree = builderVisitor.getBuilderTree(this, i);
                ((Builder) tree.getBuilder()).setForEach(null);
            } catch (DOMVisitorException e) {
                throw new OperationFailedException("Failed to create builder tree.", e);
            }
            // Both the insert position and the caret point at the new sibling slot, childIndex +
            // i, under the original parent.
            TreePosition position = new TreePosition(parentPosition, childIndex + i);
            // Each builder operation is executed at once and then recorded. A later copy's
            // position is therefore computed with the earlier copies already in the tree.
            op = new PartBuilderOperation(position, position, tree, resolveForEachOperation, i, resolvedInstancesCount);
            op.execute(getRoot());
            operation.addOperation(op);

            // resolve the dynamic part refs of the new copy:
            op = new ResolveDynamicPartRefsOperation(position, 0);
            // Every copy resolves its own dynamic part refs at child index 0, just like the
            // original.
            op.execute(getRoot());
            operation.addOperation(op);
        }
    }

    /**
     * Renumbers the part index of instances under the parent of the first instance. The matched
     * instances get consecutive numbers in child order, and every other instance with a higher
     * index is shifted by size - 1. Example: three matched instances at index 2 and a sibling at 3
     * become 2, 3, 4, and the sibling moves to 3 + 3 - 1 = 5. Only called with a non-empty list,
     * since an empty list gives a count of 0 and the delete path.
     */
    private void updateInstanceIndex(ComplexOperation operation, List<AbstractPartInstance> instances) throws OperationFailedException {
        AbstractElement instanceParent = (AbstractElement) instances.get(0).getParent();
        Operation modifyPartIndexOperation;
        int instancesSize = instances.size();
        // Only the parent of the first instance is renumbered. Matched instances under other
        // parents keep their index.
        if (instanceParent != null) {
            // Instances whose index is at or below this limit are never shifted.
            int limit = instances.get(0).getPartIndex();
            int i, inc = 0;
            // Every child of the instance parent is cast to AbstractPartInstance, so such a parent
            // must hold only part instances.
            for (i = 0; i < instanceParent.getChildCount(); i++) {
                AbstractPartInstance instance = (AbstractPartInstance) instanceParent.getChildren().get(i);
                if (instances.contains(instance)) {
                    // inc counts matches seen so far, so the first match keeps its index and each
                    // later one adds 1, 2, and so on.
                    modifyPartIndexOperation = instance.modifyPartIndex(instance.getPartIndex() + inc++);
                    modifyPartIndexOperation.execute(getRoot());
                    operation.addOperation(modifyPartIndexOperation);
                } else {
                    // we change parts with index above the first changed part's
                    if (instance.getPartIndex() > limit) {
                        modifyPartIndexOperation = instance.modifyPartIndex(instance.getPartIndex() + instancesSize - 1);
                        modifyPartIndexOperation.execute(getRoot());
                        operation.addOperation(modifyPartIndexOperation);
                    }
                }
            }
        }
    }

    /**
     * Replace operation for the for-each part.
     *
     * @param replacement the part to replace this one
     * @return replace operation
     */
    protected Operation replace(AbstractPart replacement) {
        return new ReplacePartOperation(new TreePosition(this), replacement);
    }

    /**
     * Sets the for-each marker information.
     *
     * @param forEachMarker the for-each marker
     * @return the operation
     */
    public Operation setForEachMarker(ForEachMarker forEachMarker) {
        Operation result = setProperty(mForEachMarker, forEachMarker, FOR_EACH_MARKER_SETTER);
        if (result != null) {
            ((AbstractOperation) result).setInstantiate(true);
        }
        return result;
    }

    /**
     * Sets the visible if marker.
     *
     * @param visibleIfMarker the visible if marker
     * @return the operation
     */
    public Operation setVisibleIfMarker(VisibleIfMarker visibleIfMarker) {
        Operation result = setProperty(mVisibleIfMarker, visibleIfMarker, VISIBLE_IF_MARKER_SETTER);
        if (result != null) {
            ((AbstractOperation) result).setInstantiate(true);
        }
        return result;
    }

    /**
     * Gets the instance from which user input to parts of this abstract part was made the last time.
     *
     * @return the part instance
     */
    public AbstractPartInstance getSharedUserInputLastChangedInstance() {
        return mSharedUserInputLastChangedInstance;
    }

    /**
     * Sets the part instance from which user input was made the last time to parts of this abstract part.
     *
     * @param instance the part instance
     */
    public void setSharedUserInputLastChangedInstance(AbstractPartInstance instance) {
        mSharedUserInputLastChangedInstance = instance;
    }

    /**
     * Returns if user input (values) are shared to each instance of this part.
     *
     * @return the share user input flag
     */
    public boolean isShareUserInput() {
        return mShareUserInput;
    }

    /**
     * Sets the share user input flag.
     *
     * @param shareUserInput the new value for the share user input flag
     * @return the operation
     */
    public Operation setShareUserInput(boolean shareUserInput) {
        return setProperty(mShareUserInput, shareUserInput, SHARE_USER_INPUT_SETTER);
    }

    /**
     * Re-points the instance to the part and registers it in the index. The removal step runs only
     * when the instance was bound to a different part.
     */
    private static void setInstancePart(PartInstanceIndex partIndex, AbstractPartInstance instance, AbstractPart part) {
        AbstractPart oldPart = instance.getPart();
        if (oldPart != part && oldPart != null) {
            partIndex.removeInstance(instance, oldPart);
        }
        instance.setPart(part);
        partIndex.addInstance(instance, part);
    }

    /**
     * Returns a builder for instances of this part.
     * 
     * @param parent the parent
     * @return the builder
     */
    public abstract AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent);

    /**
     * Tells if the given instance may be associated with this part.
     * 
     * @param instance the instance
     * @return <code>true</code> if possible
     */
    public abstract boolean isValidInstanceType(AbstractPartInstance<?> instance);

    /**
     * ResolveForEachPartOperation.
     */
    protected static class ResolveForEachPartOperation extends AbstractElement.ModifyOperation<AbstractPart, ForEach> {
        /**
         * Maps the position of each visited part to its instance list as it was before the redo.
         * doUndo uses it to restore the index.
         */
        private final Map<TreePosition, List<AbstractPartInstance>>         mParts    = new HashMap<>();
        /**
         * Loop-flagged data refs of each instance that doRedo switched off. Kept so doUndo can
         * switch them back on and setResolvedForEach can take the alias name.
         */
        private final Map<AbstractPartInstance, List<DataNodeRef>>          mLoopNodes;
        /**
         * A snapshot of the resolved part's instances, refilled on every redo. Copies select from
         * it by stride, so its order must group instances of each iteration at the same offset.
         */
        private final List<AbstractPartInstance>                            mInstanceList;
        private final int                                                   mResolvedInstancesCount;

        /**
         * @param position the position
         * @param originalValue the original value
         * @param resolvedInstancesCount resolved instances count
         */
        protected ResolveForEachPartOperation(TreePosition position, ForEach originalValue, int resolvedInstancesCount) {
            // The new value is null, so a redo removes the for-each from the part and an undo
            // restores the original one.
            super(position, originalValue, null);
            mInstanceList = new ArrayList<>();
            mLoopNodes = new HashMap<>();
            mResolvedInstancesCount = resolvedInstancesCount;
        }

        /**
         * Copies the list instead of keeping it, because removePart during the visit changes the
         * index the original list came from.
         */
        private void buildInstanceList(AbstractPart part) throws OperationFailedException {
            List<AbstractPartInstance> originalInstances = part.getPartInstanceIndex().getPartInstanceList(part);
            mInstanceList.clear();
            mInstanceList.addAll(originalInstances);
        }

        /**
         * Tracks, per dynamic part ref (a PartRef with a data URI set), which direct child part is
         * being visited. Children after the first are treated as ignored.
         */
        private static class DynamicPartRefTracker {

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

            /**
             * One entry per open dynamic part ref. It starts at -1, and each direct child part
             * increments it, so the first child sees 0, the second sees 1, and so on.
             */
            private final Stack<Index> mDynamicPartIndexes;

            DynamicPartRefTracker() {
                mDynamicPartIndexes = new Stack<>();
            }

            /**
             * Returns the element as a PartRef only when it is one and its data URI is set;
             * otherwise null.
             */
            PartRef dynamicPartRef(Element element) {
                PartRef ref;
                if (element instanceof PartRef && DataUri.hasUriSet((ref = (PartRef) element).getDataUri())) {
                    return ref;
                }
                return null;
            }

            /**
             * Called for every part in the visit, including the PartRef itself.
             */
            void partStart(AbstractPart part) {
                PartRef ref = dynamicPartRef(part);
                // A dynamic ref opens a level of its own, and its direct children increment that
                // level. peek relies on the parent ref having pushed its level earlier in the same
                // walk.
                if (ref != null) {
                    // if this is the direct child we start a new level:
                    mDynamicPartIndexes.push(new Index(-1));
                } else {
                    // in case a deeper level we check our parent if this is a direct child:
                    if ((ref = dynamicPartRef(part.getParent())) != null) {
                        // if so we increase the index:
                        mDynamicPartIndexes.peek().inc();
                    }
                }
            }

            /**
             * Pops only for dynamic refs, which mirrors the push in partStart.
             */
            void partRefEnd(PartRef part) {
                PartRef ref;
                // in case we are the direct child we go one level up:
                if ((ref = dynamicPartRef(part)) != null) {
                    mDynamicPartIndexes.pop();
                }
            }

            /**
             * True inside the second or later child of the innermost dynamic ref. At the first
             * child the value is 0, which is not ignored.
             */
            boolean isInIgnoredDynamicPartRef() {
                return !mDynamicPartIndexes.isEmpty() && mDynamicPartIndexes.peek().valueOf() > 0;
            }
        }

        /**
         * Builds the resolved for-each from the first stored loop node's name as alias, the
         * original for-each script object and the given iteration index. Nothing is set when the
         * instance had no loop node. It has to run after resetLoopNodes has filled mLoopNodes.
         */
        protected void setResolvedForEach(AbstractPartInstance instance, AbstractPart part, int instanceIndex) {
            List<DataNodeRef> list = mLoopNodes.get(instance);
            if (list != null && !list.isEmpty()) {
                ForEach forEach = getOriginalValue();
                DataNodeRef dataNodeRef = list.get(0);
                part.mResolvedForEach = (ResolvedForEach) ResolvedForEach.builder().setAlias(dataNodeRef.getName()).setRef(forEach.getScriptObject()).setIndex(instanceIndex).build();
            }
        }

        /**
         * Order matters: take the snapshot, clear the loop flags and remember them, and set
         * iteration 0 on this part. Then re-index the subtree, and only last let super set the
         * for-each to null. doModify with null does not clear the resolved for-each set here.
         */
        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            AbstractPart part = (AbstractPart) position.resolve(dom);

            buildInstanceList(part);

            // Every instance, including ones the caller filtered out, has its loop flags cleared
            // here.
            for (AbstractPartInstance instance : mInstanceList) {
                resetLoopNodes(instance);
            }
            if (!mInstanceList.isEmpty()) {
                setResolvedForEach(mInstanceList.get(0), part, 0);
            }
            // With a count of 0 the part is about to be deleted, so its instances are not
            // re-indexed.
            if (mResolvedInstancesCount > 0) {
                PartInstanceIndex partIndex = part.getPartInstanceIndex();
                final DynamicPartRefTracker tracker = new DynamicPartRefTracker();
                try {
                    // Visits with PartRef support flag true, so parts inside part refs are reached
                    // as well.
                    part.accept(new DOMVisitorAdapter(false, null) {
                        @Override
                        protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
                            tracker.partStart(element);
                            // Instances currently indexed for the visited part. For the resolved
                            // part itself this is the same list as mInstanceList.
                            List<AbstractPartInstance> instances = partIndex.getPartInstanceList(element);
                            // Parts without instances are left alone and not recorded for undo.
                            if (!instances.isEmpty()) {
                                mParts.put(new TreePosition(element), instances);
                                List<AbstractPartInstance> instanceList = new ArrayList<>();
                                // Only iteration 0 stays on the original subtree, so the stride
                                // over mInstanceList is resolvedInstancesCount. Example: 6
                                // instances and a count of 3 keep the entries at 0 and 3. Copies 1
                                // and 2 later take 1, 4 and 2, 5 in PartBuilderOperation.
                                for (int index = 0; index < mInstanceList.size(); index += mResolvedInstancesCount) {
                                    // For nested parts, the kept instances are those whose
                                    // ancestor chain contains the kept instance of the resolved
                                    // part.
                                    if (element == part) {
                                        instanceList.add(instances.get(index));
                                    } else {
                                        getInstancesFor(instances, index, instanceList);
                                    }
                                }

                                // The part is removed from the index first, so any instance not
                                // re-added below is dropped from this part.
                                partIndex.removePart(element);

                                // Inside a later child of a dynamic ref nothing is re-added, and
                                // those instances remain unindexed for this part.
                                if (!tracker.isInIgnoredDynamicPartRef()) {
                                    for (AbstractPartInstance instance : instanceList) {
                                        setInstancePart(partIndex, instance, element);
                                    }
                                }
                            }
                            return super.abstractPartStart(visitor, element, userData);
                        }

                        @Override
                        protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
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
            return super.doRedo(dom);
        }

        /**
         * True if parent appears anywhere in the instance's ancestor chain, not only as its direct
         * parent.
         */
        private boolean hasInParents(AbstractPartInstance instance, Element parent) {
            for (Element instanceParent = instance.getParent(); instanceParent != null; instanceParent = instanceParent.getParent()) {
                if (instanceParent == parent) {
                    return true;
                }
            }
            return false;
        }

        private void getInstancesFor(List<AbstractPartInstance> instances, int index, List<AbstractPartInstance> targetInstanceList) {
            Element parent = mInstanceList.get(index);
            for (AbstractPartInstance instance : instances) {
                if (hasInParents(instance, parent)) {
                    targetInstanceList.add(instance);
                }
            }

        }

        /**
         * Restores every recorded part to its pre-redo instance list and turns the saved loop
         * flags back on. A recorded position that no longer resolves to an element is skipped.
         */
        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            PartInstanceIndex partIndex = dom.getRoot().getPartInstanceIndex();
            for (Map.Entry<TreePosition, List<AbstractPartInstance>> e : mParts.entrySet()) {
                TreePosition position = e.getKey();
                AbstractPart part;
                try {
                    // position.resolve may throw IndexOutOfBoundsException when the tree has fewer
                    // elements than the recorded position. That entry is then skipped.
                    part = (AbstractPart) position.resolve(dom);
                } catch (IndexOutOfBoundsException g) {
                    continue;
                }
                partIndex.removePart(part);
                List<AbstractPartInstance> instances = e.getValue();
                for (AbstractPartInstance instance : instances) {
                    setInstancePart(partIndex, instance, part);
                    setLoopNodes(instance);
                }
            }
            return super.doUndo(dom);
        }

        /**
         * Replaces any list recorded for this instance by a previous redo.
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

        /**
         * On redo the value is null, so the for-each is removed and the resolved for-each set in
         * doRedo is kept. On undo the original value returns and the resolved for-each is cleared.
         */
        @Override
        protected void doModify(AbstractPart element, ForEach value) {
            TreePosition position = getPosition();
            AbstractPart part = (AbstractPart) position.resolve(element);
            part.mForEach = value;
            if (value != null) {
                part.mResolvedForEach = null;
            }
        }

        List<AbstractPartInstance> getInstanceList() {
            return mInstanceList;
        }
    }

    /**
     * BuilderOperation for Parts.
     */
    private static class PartBuilderOperation extends BuilderOperation<AbstractPart> {
        private final int                           mInstanceIndex;
        private final int                           mResolvedInstancesCount;
        private final ResolveForEachPartOperation   mResolveForEachOperation;

        /**
         * Creates a new instance.
         * 
         * @param insertPosition the position of the parent for inserting
         * @param caretPosition the position of the child to select
         * @param builder the builder tree to execute
         * @param resolveForEachOperation the operation which resolved the for-each part
         * @param instanceIndex instance index
         * @param resolvedInstancesCount resolved instances count
         */
        public PartBuilderOperation(TreePosition insertPosition, TreePosition caretPosition, BuilderTree builder, ResolveForEachPartOperation resolveForEachOperation, int instanceIndex,
                int resolvedInstancesCount) {
            super(insertPosition, caretPosition, builder);
            mInstanceIndex = instanceIndex;
            mResolvedInstancesCount = resolvedInstancesCount;
            mResolveForEachOperation = resolveForEachOperation;
        }

        /**
         * The instance list for this copy is taken from the resolve operation before the copy is
         * built. The instances are then assigned to the newly built part.
         */
        @Override
        protected TreePosition doExecute(Element dom) throws OperationFailedException {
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
         * Picks the instances of iteration mInstanceIndex using the same stride as the resolve
         * operation. Example: with 6 instances and a count of 3, copy 1 takes entries 1 and 4, and
         * copy 2 takes 2 and 5.
         */
        private List<AbstractPartInstance> prepareInstanceList() {
            List<AbstractPartInstance> instanceList = new ArrayList<>();
            for (int index = mInstanceIndex; index < mResolveForEachOperation.getInstanceList().size(); index += mResolvedInstancesCount) {
                instanceList.add((mResolveForEachOperation.getInstanceList().get(index)));
            }
            return instanceList;
        }

        private void assignInstanceList(List<AbstractPartInstance> instanceList) throws OperationFailedException {
            for (AbstractPartInstance instance : instanceList) {
                assignInstances(instance);
            }

        }

        /**
         * Maps one instance tree onto one part tree. The root part takes the instance itself. Each
         * child part in visit order takes the next run of instance children that share a part
         * index, and is recursed into.
         */
        private static final class AssignInstancesVisitor extends DOMVisitorAdapter {
            private final AbstractPart mRoot;
            private final int mInstanceIndex;
            private final ResolveForEachPartOperation mResolveForEachOperation;
            private final AbstractPartInstance<? extends AbstractPartInstance> mInstance;
            private final List<AbstractPartInstance> mInstanceChildren;
            private int mIndex = 0;

            private AssignInstancesVisitor(AbstractPart root, int instanceIndex, AbstractPartInstance<? extends AbstractPartInstance> instance, ResolveForEachPartOperation resolveForEachOperation) {
                super(false, null);
                mRoot = root;
                mResolveForEachOperation = resolveForEachOperation;
                mInstanceIndex = instanceIndex;
                mInstance = instance;
                mInstanceChildren = new ArrayList<>();
                for (int i = 0; i < mInstance.getChildCount(); i++) {
                    mInstanceChildren.add((AbstractPartInstance) mInstance.getChildren().get(i));
                }

                // Children are processed in ascending part index, so the order in which child
                // parts are visited must match this numbering. A run of equal indices is the set
                // of instances belonging to one child part.
                Collections.sort(mInstanceChildren, (instance1, instance2) -> instance1.getPartIndex() - instance2.getPartIndex());
            }

            @Override
            protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
                boolean isRoot = element == mRoot;
                if (!isRoot) {
                    int partIndex = -1;
                    // Takes consecutive children while their part index equals the first one
                    // taken. The next part starts where this one stopped.
                    while (mIndex < mInstanceChildren.size()) {
                        AbstractPartInstance child = mInstanceChildren.get(mIndex);
                        if (partIndex >= 0 && partIndex != child.getPartIndex()) {
                            break;
                        }
                        mIndex++;

                        partIndex = child.getPartIndex();

                        // Nested calls pass -1, so only the top level of a copy sets a resolved
                        // for-each or overrides dynamic part ref indexes.
                        assignInstances(element, child, -1, mResolveForEachOperation);
                    }

                } else {
                    setInstancePart(element.getPartInstanceIndex(), mInstance, element);
                    // A negative index, used for nested levels and by ReplacePartOperation, leaves
                    // the resolved for-each untouched.
                    if (mInstanceIndex >= 0) {
                        mResolveForEachOperation.setResolvedForEach(mInstance, element, mInstanceIndex);
                    }
                }
                // Child parts are handled by the recursive call in the loop above, so the walk
                // skips into them only at the root.
                return isRoot ? DOMVisitorResult.CONTINUE : DOMVisitorResult.SKIP_CHILDREN;
            }

            @Override
            protected PartRef.VisitorSupport createPartRefVisitorSupport() {
                return new PartRef.VisitorSupport() {
                    @Override
                    public int getNextDynamicPartIndex(PartRef partRef) {
                        // Inside a copy, every dynamic part ref yields the copy's iteration index
                        // instead of the default next index.
                        return mInstanceIndex < 0 ? super.getNextDynamicPartIndex(partRef) : mInstanceIndex;
                    }
                };
            }

            public static void assignInstances(AbstractPart part, AbstractPartInstance instance, int instanceIndex, ResolveForEachPartOperation resolveForEachPartOperation) throws DOMVisitorException {
                part.accept(new AssignInstancesVisitor(part, instanceIndex, instance, resolveForEachPartOperation), null);
            }
        }

        private void assignInstances(AbstractPartInstance instance) throws OperationFailedException {
            AbstractPart part = (AbstractPart) getBuilderTree().getBuilder().getBuiltInstance();
            try {
                AssignInstancesVisitor.assignInstances(part, instance, mInstanceIndex, mResolveForEachOperation);
            } catch (DOMVisitorException e) {
                throw new OperationFailedException("Failed to index part instances.", e);
            }
        }

        /**
         * Removes every part of the copy, including parts reached through part refs, from the
         * index. super then removes the copy itself.
         */
        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            AbstractPart part = (AbstractPart) getPosition().resolve(dom);
            try {
                part.accept(new DOMVisitorAdapter(false, null) {
                    @Override
                    protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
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
     * Base undelete implementation for parts.
     * 
     * @param <T> the type of the part
     * @param <B> the type of the builder
     */
    protected static abstract class AbstractPartUndeleteImpl<T extends AbstractPart, B extends Builder> extends AbstractElement.AbstractElementUndeleteImpl<T, B> {
        private List<PartInstanceInfo> mPartInstances;

        /**
         * Creates a new instance.
         * 
         * @param element the element to undelete
         * @param parent the parent
         */
        protected AbstractPartUndeleteImpl(T element, Element parent) {
            super(element, parent);

            // Instance info is captured when this object is constructed, so it reflects the part
            // before deletion. create re-adds it.
            mPartInstances = PartInstanceIndex.keepInstances(element);
        }

        @Override
        public T create(Element dom) {
            T result = super.create(dom);
            PartInstanceIndex.addInstances(result, mPartInstances);

            return result;
        }

        @Override
        protected void initializeBuilder(T element, B builder) {
            super.initializeBuilder(element, builder);

            builder.setVisibleIfScript(element.getVisibleIfScript());
            builder.setForEach(element.getForEach());
            builder.setResolvedForEach(element.getResolvedForEach());
            builder.setShareUserInput(element.isShareUserInput());
            builder.setVisibleIfMarker(element.getVisibleIfMarker());
        }

        /**
         * Sets the parent of the undeleted part to the given parent.
         *
         * @param part the part to handle
         * @param parent the new parent
         */
        protected void setPartParent(AbstractPart part, Element parent) {
            part.setParent(parent);
        }

    }

    /**
     * ReplacePartOperation.
     */
    protected static class ReplacePartOperation extends ReplaceOperation {
        private DefaultItemList<AbstractDataNodeDef> mDefinitions;

        /**
         * Creates a new instance.
         * 
         * @param position the position of the replaced part
         * @param replacement the replacement
         */
        protected ReplacePartOperation(TreePosition position, AbstractPart replacement) {
            super(position, replacement);
        }

        /**
         * A non-negative mChildIndex selects that dynamic child of the ref; otherwise the ref's
         * own part is used.
         */
        private Part getPart(PartRef ref) {
            if (mChildIndex >= 0) {
                return ref.getChildren().get(mChildIndex);
            } else {
                return ref.getPart();
            }
        }

        /**
         * Moves the referenced part's data definitions to the front of the replacement's own, and
         * keeps them in mDefinitions so redo and undo can remove and re-add them. Nothing is
         * copied unless both lists are DefaultItemList. In that case mDefinitions stays empty but
         * is non-null.
         */
        private void copyDefinitions(PartRef ref) {
            mDefinitions = new DefaultItemList<>();
            // top level part ref?
            Part replacement = (Part) getReplacement();
            Part referencedPart = getPart(ref);
            if (replacement.mDataDefs instanceof DefaultItemList && referencedPart.mDataDefs instanceof DefaultItemList) {
                // then add all data definitions of the part
                mDefinitions.addAll(referencedPart.mDataDefs);
                ((DefaultItemList) replacement.mDataDefs).addAll(0, mDefinitions.getList());
            }
        }

        /**
         * The instances of the element currently at the position are collected before the swap and
         * handed to getReplacement() afterwards. For a PartRef replacement, the copied definitions
         * go back to the referenced part, which is marked hidden again.
         */
        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            AbstractPart part = (AbstractPart) position.resolve(dom);
            AbstractPart replacement = (AbstractPart) getReplacement();
            // Collected before super.doUndo, because after the swap this position refers to a
            // different element.
            List<PartInstanceInfo> instances = PartInstanceIndex.keepInstances(part);

            super.doUndo(dom);

            PartInstanceIndex.addInstances(replacement, instances);
            if (replacement instanceof PartRef) {
                Part referencedPart = getPart((PartRef) replacement);
                if (mDefinitions != null) {
                    // add the copied data definitions back
                    ItemList<AbstractDataNodeDef> originalDefs = referencedPart.mDataDefs;
                    mDefinitions.forEach(def -> ((DefaultItemList) originalDefs).add(def));
                }

                // restore original state
                referencedPart.mDataDefsHidden = true;
            }
            return position;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            AbstractPart part = (AbstractPart) position.resolve(dom);
            // Applies only when the element being replaced is a PartRef.
            if (part instanceof PartRef) {
                PartRef partRef = (PartRef) part;
                Part referencedPart = getPart(partRef);

                // top level part ref (which is being replaced) that is not resolved (yet)?
                if (mDefinitions == null && DataUri.hasUriNotSet(partRef.getDataUri())) {
                    // Definitions are copied only on the first redo, and only while the ref has no
                    // data URI. Later redos reuse the same mDefinitions.
                    copyDefinitions(partRef);
                }
                // remove all previously added data definitions first
                if (mDefinitions != null) {
                    ItemList<AbstractDataNodeDef> originalDefs = referencedPart.mDataDefs;
                    mDefinitions.forEach(def -> ((DefaultItemList) originalDefs).remove(def));
                }
                // restore 'hidden' state
                referencedPart.mDataDefsHidden = false;
            }
            AbstractPart replacement = (AbstractPart) getReplacement();
            // Collected before super.doRedo swaps the elements, because afterwards this part is no
            // longer at the position.
            List<PartInstanceInfo> instances = PartInstanceIndex.keepInstances(part);

            super.doRedo(dom);

            PartInstanceIndex.addInstances(replacement, instances);

            // Only a replacement of a dynamic child needs its nested instances reassigned.
            reassignChildInstances(replacement, instances);

            return position;
        }

        /**
         * Each kept instance is mapped onto the replacement's subtree with index -1. No resolved
         * for-each is set and no resolve operation is involved.
         */
        private void reassignChildInstances(AbstractPart part, List<PartInstanceInfo> instances) throws OperationFailedException {
            if (mChildIndex >= 0) {
                // similar to visiting if a dynamic part ref was resolved
                // assign the instances
                // only handling the first level in a dynamic part ref
                for (PartInstanceInfo info : instances) {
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
     * Specialized move operation for parts.
     */
    public static class MovePartOperation extends MoveOperation {

        /**
         * Creates a new instance.
         * 
         * @param newPosition the new position
         * @param element the element to move
         */
        protected MovePartOperation(TreePosition newPosition, AbstractPart element) {
            super(newPosition, element);
        }

        /**
         * Creates a new instance.
         * 
         * @param newPosition the new position
         * @param originalPosition the original position
         * @param element the element
         */
        protected MovePartOperation(TreePosition newPosition, TreePosition originalPosition, AbstractPart element) {
            super(newPosition, originalPosition, element);
        }

        /**
         * Instance data is captured before the move because keepInstances reads the part while it
         * is still at its old place. The data is adjusted and re-added afterwards.
         */
        @Override
        protected void doMove(AbstractElement currentParent, AbstractElement newParent, TreePosition position) {
            MoveInstancesData moveInstancesData = getMoveInstancesData(newParent);
            super.doMove(currentParent, newParent, position);
            recalculateMoveInstancesData(moveInstancesData);
            if (moveInstancesData.newParentInstance != null) {
                PartInstanceIndex.addInstances((AbstractPart) mElement, moveInstancesData.infos);
            }
            // Without an enclosing part instance at the target, the instances are not carried over
            // and the operation is marked to instantiate instead.
            setInstantiate(moveInstancesData.newParentInstance == null);
        }

        private MoveInstancesData getMoveInstancesData(AbstractElement newParent) {
            MoveInstancesData result = new MoveInstancesData();
            List<PartInstanceInfo> instances = PartInstanceIndex.keepInstances((AbstractPart) mElement);
            // The new parent instance is looked up only when the part has instances. A null
            // newParentInstance therefore also covers the case with nothing to move.
            if (!Utils.isEmpty(instances)) {
                AbstractPartInstance newParentInstance = getNewParentInstance(newParent);
                result.newParentInstance = newParentInstance;
            }
            result.infos = instances;
            return result;
        }

        private void recalculateMoveInstancesData(MoveInstancesData instancesData) {
            AbstractPartInstance newParentInstance = instancesData.newParentInstance;
            List<PartInstanceInfo> instances = instancesData.infos;
            if (newParentInstance != null) {
                TreePosition newParentPosition = new TreePosition(newParentInstance);
                // Uses instances.get(0), which is safe because newParentInstance is only set for a
                // non-empty list. When the parent changes, the infos are first appended after the
                // existing children.
                if (!newParentPosition.equalElement(instances.get(0).getParentPosition())) {
                    int index = newParentInstance.getChildCount();
                    for (PartInstanceInfo instance : instances) {
                        instance.setParentPosition(newParentPosition);
                        instance.setChildIndex(index + instances.indexOf(instance));
                    }
                }

                // The child index is recomputed as the number of instances under the new parent
                // instance that belong to sibling parts ordered before this one. Example: two
                // instances of part A and one of part B come first, so the index is 3. All moved
                // infos get this same child index.
                if (Utils.isNotEmpty(instances)) {
                    int childIndex = 0;
                    AbstractPart newParentPart = newParentInstance.getPart();
                    PartInstanceIndex partInstanceIndex = newParentPart.getPartInstanceIndex();
                    List<AbstractPart> newParentPartChildren = partInstanceIndex.getPartChildren(newParentPart);
                    // Stops at this part, so only parts ordered before it are counted.
                    for (AbstractPart childAbstractPart : newParentPartChildren) {
                        if (childAbstractPart == mElement) {
                            break;
                        }
                        List<AbstractPartInstance> partInstances = partInstanceIndex.getPartInstanceList(childAbstractPart);
                        for (AbstractPartInstance partInstance : partInstances) {
                            if (partInstance.getParent().equals(newParentInstance)) {
                                childIndex++;
                            }
                        }
                    }
                    // Falls back to 0 when this part is not among the new parent part's children.
                    int partIndex = newParentPartChildren.indexOf(mElement) != -1 ? newParentPartChildren.indexOf(mElement) : 0;
                    for (PartInstanceInfo instance : instances) {
                        instance.setInstancePartIndex(partIndex);
                        instance.setChildIndex(childIndex);
                    }
                }
            }
        }

        private static class MoveInstancesData {
            public List<PartInstanceInfo> infos;
            public AbstractPartInstance newParentInstance;
        }

        /**
         * Returns instance 0 of the nearest Part or PartSelector at or above newParent. It returns
         * null when there is none or newParent is null.
         */
        private AbstractPartInstance getNewParentInstance(AbstractElement newParent) {
            // find the instance of the nearest parent part on the new tree position
            if (newParent == null) {
                return null;
            }
            Element element = newParent;
            // newParent itself is checked first, so moving directly into a part uses that part.
            while (!(element instanceof Part) && !(element instanceof PartSelector)) {
                // find the nearest parent part
                element = element.getParent();
                if (element == null) {
                    return null;
                }
            }
            AbstractPart newParentAbstractPart = (AbstractPart) element;
            return newParent.getPartInstanceIndex().getPartInstance(newParentAbstractPart, 0);
        }
    }

    /**
     * Resolves all for-each parts in the given list and calculates nested parts of for-each operation.
     *
     * @param modified list of modified parts
     * @param operation the complex operation to add every resolve loop operation to
     * @param force if <code>true</code>, a resolve loop is forced (e.g. by a user)
     * @return calculated list with nested parts removed
     * @throws OperationFailedException the operation failed exception
     */
    public static List<AbstractPart> resolveNestedForEachParts(List<AbstractPart> modified, ComplexOperation operation, boolean force)
            throws OperationFailedException {
        // Mutates modified in place and returns it. Each pass resolves at most one enclosing loop
        // and then restarts with a fresh sort, and passes continue until one resolves nothing.
        boolean resolving = !modified.isEmpty();
        while (resolving) {
            resolving = false;
            // Reverse tree order, so parts that come later in the tree are examined first.
            Collections.sort(modified, new TreePosition.ReverseOrderElementPositionComparator());
            int i = 0;
            while (i < modified.size()) {
                final AbstractPart part = modified.get(i);
                i++;
                AbstractPart parent = part;
                AbstractPart toResolve = null;
                DataNode partLoopNode = getLoopNode(part);
                // Climbs all ancestor parts. Every ancestor found in modified is removed, whether
                // or not it is chosen.
                while (parent != null) {
                    parent = ElementFinder.getParentPart(parent.getParent());
                    if (modified.contains(parent)) {
                        DataNode parentLoopNode = getLoopNode(parent);
                        // An ancestor is chosen if its loop node is a data ancestor of this part's
                        // loop node, or if it resolves on edit. Later matches overwrite earlier
                        // ones, so the outermost qualifying ancestor wins.
                        if (isParentNode(parentLoopNode, partLoopNode) || parent.isResolveLoopOnEdit()) {
                            toResolve = parent;
                        }
                        modified.remove(parent);
                    }
                }
                if (toResolve != null) {
                    final TreePosition partPosition = new TreePosition(part);
                    modified.remove(part);
                    resolving = true;
                    // Taken before resolving, because the resolve re-indexes these instances.
                    List<AbstractPartInstance> instances = toResolve.getPartInstanceIndex().getPartInstanceList(toResolve);
                    // This part is passed as the originating part, so its resolve-on-edit flag can
                    // force the ancestor to resolve.
                    Operation subOperation = toResolve.resolveForEach(part, force);
                    if (subOperation != null) {
                        operation.addOperation(subOperation);
                        for (AbstractPartInstance instance : instances) {
                            try {
                                // Collects the parts of the resolved subtree down to this part's
                                // depth. Deeper branches are skipped, and parts at the same depth
                                // are added as siblings without going further.
                                instance.getPart().accept(new DOMVisitorAdapter(false, null) {
                                    @Override
                                    protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
                                        TreePosition elementPosition = new TreePosition(element);

                                        // Position length is the depth, so anything deeper than
                                        // this part lies in another branch.
                                        if (elementPosition.length() > partPosition.length()) {
                                            // in that case, we are in the wrong branch:
                                            return DOMVisitorResult.SKIP_CHILDREN;
                                        }
                                        modified.add(element);
                                        if (elementPosition.length() == partPosition.length()) {
                                            // stop here, because these are siblings:
                                            return DOMVisitorResult.SKIP_CHILDREN;
                                        }
                                        return super.abstractPartStart(visitor, element, userData);
                                    }
                                }, null);
                            } catch (DOMVisitorException e) {
                                throw new OperationFailedException("Failed to compute part resolving operation.", e);
                            }
                        }
                        // Keeps only parts that still have a for-each script, including the ones
                        // just added.
                        forEachOnly(modified);
                    }
                    // Leaves the inner loop after a resolve, even one that returned null. The list
                    // has changed, so the outer loop must re-sort.
                    break;
                }
            }
        }
        return modified;
    }

    /**
     * Walks from the part's loop node up its data parents, resolving refs at each step. It is true
     * as soon as a node shares its definition with the resolved parent loop node.
     */
    private static boolean isParentNode(DataNode parentLoopNode, DataNode partLoopNode) {
        parentLoopNode = resolveRef(parentLoopNode);
        if (parentLoopNode == null) {
            return false;
        }
        DataNode node = partLoopNode;
        while (node != null) {
            node = resolveRef(node);
            if (node == null) {
                break;
            } else if (node.getDefinition() == parentLoopNode.getDefinition()) {
                return true;
            }
            node = node.getParentNode();
        }
        return false;
    }

    private static DataNode resolveRef(DataNode node) {
        if (node instanceof DataNodeRef) {
            return ((DataNodeRef) node).getResolvedReference();
        } else {
            return node;
        }
    }

    /**
     * Returns the first loop-flagged data ref of the part's first instance. It returns null when
     * the part has no instances or none is flagged.
     */
    private static DataNode getLoopNode(AbstractPart part) {
        List<AbstractPartInstance> instances = part.getPartInstanceIndex().getPartInstanceList(part);
        if (!instances.isEmpty()) {
            AbstractPartInstance<?> partInstance = instances.get(0);
            for (DataNode node : partInstance.getData()) {
                if (node instanceof DataNodeRef) {
                    DataNodeRef ref = (DataNodeRef) node;
                    if (ref.isLoopNode()) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes all parts which don't have a for-each script.
     * 
     * @param parts the part list to be adjusted
     * @return the cleaned up parts
     */
    public static List<AbstractPart> forEachOnly(List<AbstractPart> parts) {
        Iterator<AbstractPart> it = parts.iterator();
        while (it.hasNext()) {
            AbstractPart next = it.next();
            if (!next.hasForEach()) {
                it.remove();
            }
        }
        return parts;
    }

    /**
     * Tells if the given element may be added as a child to this part.
     * 
     * @param child the child to add
     * @return <code>true</code> if it can be added
     */
    public abstract boolean canAcceptChild(Element child);

    protected boolean isDataDefinitionLoaded() {
        return true;
    }

    /**
     * Returns the part where the visibility of the 'this' part depends from.
     *
     * @return the related part or null if 'this' part does not depend on another part
     */
    public AbstractPart getRelatedVisibleIfPart() {
        // A part whose visibility is "else" (case-insensitive) links to the sibling found by
        // getSiblingElementIndex(this, true), if that sibling has a non-empty visibility. Any
        // other part links to the sibling from getSiblingElementIndex(this, false), if that
        // sibling is an "else" part. Otherwise it returns null.
        if (mVisibleIf == null || mVisibleIf.isNull()) {
            return null;
        } else if ("else".equalsIgnoreCase(getVisibleIf())) {
            int index = getParent().getSiblingElementIndex(this, true);
            if (index != -1) {
                Element sibling = getParent().resolveChildElement(index);
                if (sibling instanceof AbstractPart && !Utils.isEmpty(((AbstractPart) sibling).getVisibleIf())) {
                    return (AbstractPart) sibling;
                }
            }
        } else {
            int index = getParent().getSiblingElementIndex(this, false);
            if (index != -1) {
                Element sibling = getParent().resolveChildElement(index);
                if (sibling instanceof AbstractPart && "else".equalsIgnoreCase(((AbstractPart) sibling).getVisibleIf())) {
                    return (AbstractPart) sibling;
                }
            }
        }
        return null;
    }

    /**
     * AbstractPart.Builder.
     * 
     * 
     * @param <T> the type of the instances to build
     * @param <B> the type of the instance of this builder
     * @param <P> the type of the parent of the instance to build
     */
    public abstract static class Builder<T extends AbstractPart, B extends Builder, P extends Element> extends AbstractElement.Builder<T, B, P> {
        /**
         * Creates a new instance.
         * 
         * @param parent the parent
         */
        protected Builder(P parent) {
            super(parent);
        }

        /**
         * @see de.dorrevia.mtext.tonic.dom.element.AbstractElement.Builder#setElement(de.dorrevia.mtext.tonic.dom.element.AbstractElement)
         */
        @Override
        public B setElement(T element) {
            // Copies all script, loop, marker and flag fields from the element onto the new
            // instance.
            return (B) ((B) super.setElement(element))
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

        /**
         * Sets the visibility script.
         * 
         * @param visibleIf the script
         * @return this instance
         */
        public B setVisibleIfScript(Script visibleIf) {
            return setVisibleIf(visibleIf);
        }

        /**
         * Sets the visibility script.
         * 
         * @param visibleIf the visibility
         * @return this instance
         */
        public B setVisibleIfScript(String visibleIf) {
            return setVisibleIf(visibleIf);
        }

        /**
         * Sets the visibility script.
         * 
         * @param visibleIf the visibility
         * @return this instance
         */
        public B setVisibleIf(String visibleIf) {
            // A null string keeps the current script; the Script overload below does set null.
            if (visibleIf != null) {
                getBuiltInstance().mVisibleIf = Script.fromString(visibleIf);
            }
            return (B) this;
        }

        /**
         * Sets the visibility script.
         * 
         * @param visibleIf the visibility
         * @return this instance
         */
        public B setVisibleIf(Script visibleIf) {
            getBuiltInstance().mVisibleIf = visibleIf;
            return (B) this;
        }

        /**
         * Sets the for-each information.
         *
         * @param forEach the for-each information
         * @return this instance
         */
        public B setForEach(ForEach forEach) {
            getBuiltInstance().mForEach = forEach;
            return (B) this;
        }

        /**
         * Sets the for-each marker.
         *
         * @param forEachMarker the for-each marker
         * @return this instance
         */
        public B setForEachMarker(ForEachMarker forEachMarker) {
            getBuiltInstance().mForEachMarker = forEachMarker;
            return (B) this;
        }

        /**
         * Sets the validation script.
         * 
         * @param validation the validation
         * @return this instance
         */
        public B setValidation(String validation) {
            getBuiltInstance().mValidation = Script.fromString(validation);
            return (B) this;
        }

        /**
         * Sets the validation script.
         * 
         * @param validation the validation
         * @return this instance
         */
        public B setValidationScript(Script validation) {
            getBuiltInstance().mValidation = validation;
            return (B) this;
        }

        /**
         * Sets the resolve loop on edit flag.
         *
         * @param resolveLoopOnEdit the resolve loop on edit flag
         * @return this instance
         */
        public B setResolveLoopOnEdit(Boolean resolveLoopOnEdit) {
            getBuiltInstance().mResolveLoopOnEdit = resolveLoopOnEdit;
            return (B) this;
        }

        /**
         * Sets the script resource.
         *
         * @param scriptResource the script resource
         * @return this instance
         */
        public B setScriptResource(String scriptResource) {
            getBuiltInstance().mScriptResource = scriptResource;
            return (B) this;
        }

        /**
         * Sets the visible if marker.
         *
         * @param visibleIfMarker the marker
         * @return this instance
         */
        public B setVisibleIfMarker(VisibleIfMarker visibleIfMarker) {
            getBuiltInstance().mVisibleIfMarker = visibleIfMarker;
            return (B) this;
        }

        /**
         * Sets the resolved for-each information.
         *
         * @param resolvedForEach the resolved for-each information
         * @return this instance
         */
        public B setResolvedForEach(ResolvedForEach resolvedForEach) {
            getBuiltInstance().mResolvedForEach = resolvedForEach;
            return (B) this;
        }

        /**
         * Sets the share user input flag.
         *
         * @param shareUserInput the share user input flag
         * @return this instance
         */
        public Builder setShareUserInput(Boolean shareUserInput) {
            // A null value keeps the current flag.
            if (shareUserInput != null) {
                getBuiltInstance().mShareUserInput = shareUserInput;
            }
            return this;
        }
    }

    /**
     * Changing the script keeps any existing alias. A fresh ForEach is built instead of modifying
     * the old one.
     */
    private static final PropertySetter                                 FOR_EACH_SETTER                 = new PropertySetter<AbstractPart, String>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return FOR_EACH_PROPERTY;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, String value) {
                                                                                                                if (element.mForEach == null) {
                                                                                                                    element.mForEach = (ForEach) ForEach.builder().setScript(value).build();
                                                                                                                } else {
                                                                                                                    element.mForEach = (ForEach) ForEach.builder().setScript(value).setAlias(element.mForEach.getAlias()).build();
                                                                                                                }
                                                                                                            }
                                                                                                        };
    public static final String                                          FOR_EACH_PROPERTY               = "AbstractPart.ForEach";
    public static final String                                          FOR_EACH_ALIAS_PROPERTY         = "AbstractPart.ForEachAlias";
    /**
     * Changing the alias keeps any existing script. Without a ForEach, one is created with only
     * the alias.
     */
    private static final PropertySetter                                 FOR_EACH_ALIAS_SETTER           = new PropertySetter<AbstractPart, String>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return FOR_EACH_ALIAS_PROPERTY;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, String value) {
                                                                                                                if (element.mForEach == null) {
                                                                                                                    element.mForEach = (ForEach) ForEach.builder().setAlias(value).build();
                                                                                                                } else {
                                                                                                                    element.mForEach = (ForEach) ForEach.builder().setScript(element.mForEach.getScript()).setAlias(value).build();
                                                                                                                }
                                                                                                            }
                                                                                                        };
    public static final String                                          VISIBLE_IF_PROPERTY             = "AbstractPart.VisibleIf";
    private static final PropertySetter                                 VISIBLE_IF_SETTER               = new PropertySetter<AbstractPart, String>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return VISIBLE_IF_PROPERTY;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, String value) {
                                                                                                                element.mVisibleIf = Script.fromString(value);
                                                                                                            }
                                                                                                        };

    public static final String                                          SCRIPT_RESOURCE_PROPERTY        = "AbstractPart.ScriptResource";
    private static final PropertySetter                                 SCRIPT_SETTER                   = new PropertySetter<AbstractPart, String>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return SCRIPT_RESOURCE_PROPERTY;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, String value) {
                                                                                                                element.mScriptResource = value;
                                                                                                            }
                                                                                                        };

    public static final String                                          VALIDATION_PROPERTY             = "AbstractPart.Validation";
    private static final PropertySetter                                 VALIDATION_SETTER               = new PropertySetter<AbstractPart, String>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return VALIDATION_PROPERTY;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, String value) {
                                                                                                                element.mValidation = Script.fromString(value);
                                                                                                            }
                                                                                                        };

    public static final String                                          RESOLVE_LOOP_ON_EDIT_PROPERTY   = "AbstractPart.ResolveLoopOnEdit";
    private static final PropertySetter                                 RESOLVE_LOOP_ON_EDIT_SETTER     = new PropertySetter<AbstractPart, Boolean>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return RESOLVE_LOOP_ON_EDIT_PROPERTY;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, Boolean value) {
                                                                                                                element.mResolveLoopOnEdit = value;
                                                                                                            }

                                                                                                        };

    public static final String                                          FOR_EACH_MARKER                 = "AbstractPart.ForEachMarker";
    private static final PropertySetter                                 FOR_EACH_MARKER_SETTER          = new PropertySetter<AbstractPart, ForEachMarker>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return FOR_EACH_MARKER;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, ForEachMarker value) {
                                                                                                                element.mForEachMarker = value;
                                                                                                            }
                                                                                                        };

    public static final String                                          VISIBLE_IF_MARKER               = "AbstractPart.VisibleIfMarker";
    private static final PropertySetter                                 VISIBLE_IF_MARKER_SETTER        = new PropertySetter<AbstractPart, VisibleIfMarker>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return VISIBLE_IF_MARKER;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, VisibleIfMarker value) {
                                                                                                                element.mVisibleIfMarker = value;
                                                                                                            }
                                                                                                        };

    public static final String                                          SHARE_USER_INPUT_PROPERTY       = "AbstractPart.ShareUserInput";
    private static final PropertySetter                                 SHARE_USER_INPUT_SETTER         = new PropertySetter<AbstractPart, Boolean>() {
                                                                                                            @Override
                                                                                                            public String getPropertyName() {
                                                                                                                return SHARE_USER_INPUT_PROPERTY;
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void setProperty(AbstractPart element, Boolean value) {
                                                                                                                element.mShareUserInput = value;
                                                                                                            }
                                                                                                        };
}
