package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each part to the instances bound to it and resolves an instance's part from its parent's
 * part and its part index.
 */
public class PartInstanceIndex {

    /**
     * Data class containing information about the location of the
     * passed part instance parent and the position in the list
     * of children of the parent.
     * 
     */
    public static class PartInstanceInfo implements Comparable {

        private TreePosition mParentPosition;

        private Integer mChildIndex;

        private AbstractPartInstance mInstance;

        private Integer mInstancePartIndex;

        /**
         * Creates a new instance with the given position information.
         * @param parentPosition the tree position of the parent of the instance
         * @param childIndex the index of the instance in the children of its parent
         * @param instance the instance
         */
        public PartInstanceInfo(final TreePosition parentPosition, final Integer childIndex, final AbstractPartInstance instance) {
            // The part index is captured now, so addInstances can restore it even if the
            // instance's own index changes later.
            super();
            mParentPosition = parentPosition;
            mChildIndex = childIndex;
            mInstance = instance;
            mInstancePartIndex = instance.getPartIndex();
        }

        /**
         * @return the parent position
         */
        TreePosition getParentPosition() {
            return mParentPosition;
        }

        public Integer getInstancePartIndex() {
            return mInstancePartIndex;
        }

        /**
         * Sets the part index property of the part instance.
         * @param index new part index of the part instance.
         */
        public void setInstancePartIndex(final int index) {
            mInstancePartIndex = index;
        }

        /**
         * @param parentPosition the parent position to set
         */
        void setParentPosition(final TreePosition parentPosition) {
            mParentPosition = parentPosition;
        }

        /**
         * @param childIndex the childIndex to set
         */
        void setChildIndex(final int childIndex) {
            mChildIndex = childIndex;
        }

        /**
         * @return the childIndex
         */
        Integer getChildIndex() {
            return mChildIndex;
        }

        @Override
        public int compareTo(final Object o) {
            PartInstanceInfo other = (PartInstanceInfo) o;
            // Orders by parent position first, then child index, which groups instances of the
            // same parent together in a sorted list.
            int result = mParentPosition.compareTo(other.mParentPosition);
            if (result == 0) {
                result = mChildIndex.compareTo(other.mChildIndex);
            }
            return result;

        }

        /**
         * @return the instance
         */
        public AbstractPartInstance<?> getInstance() {
            return mInstance;
        }

    }

    /**
     * The logger instance.
     */
    private static final Logger LOGGER = StaticLoggerFactory
            .getLogger(PartInstanceIndex.class);

    /** The instances per part, mapped in a <Map>. */
    private final Map<AbstractPart, List<AbstractPartInstance>> mPartInstances;

    /**
     * Creates a new, initially empty index.
     */
    public PartInstanceIndex() {
        mPartInstances = new HashMap<AbstractPart, List<AbstractPartInstance>>();
    }

    /**
     * Returns the part for <code>instance</code>.
     * @param instance the instance for which the part is retrieved.
     * @return the part for <code>instance</code> or <code>null</code>
     */
    public AbstractPart getPartByInstance(final AbstractPartInstance instance) {
        if (instance == null) {
            return null;
        }
        return instance.getPart();
    }

    /**
     * Returns the list of all part instances for the passed section part.
     * 
     * @param part the section part.
     * @return the list of instances for the passed section part, can be an empty list if no
     *         instances were found for the passed part.
     */
    public List<AbstractPartInstance> getPartInstanceList(final AbstractPart part) {
        List<AbstractPartInstance> result = mPartInstances.get(part);
        // The returned list is the live internal list; for an unknown part it is the shared
        // immutable empty list.
        return (result != null ? result : Collections.EMPTY_LIST);
    }

    /**
     * Returns all part instances for the passed section part.
     * 
     * @param part the section part.
     * @return the array of instances for the passed section part, can be an empty array if
     *         no instances were found for the passed part.
     */
    public AbstractPartInstance[] getPartInstances(final AbstractPart part) {
        // A null part yields null here, not an empty array.
        if (part == null) {
            return null;
        }
        List<AbstractPartInstance> instances = getPartInstanceList(part);
        return instances.toArray(new AbstractPartInstance[instances.size()]);
    }

    /**
     * @param part
     * @param index
     * @return the found part instance or <code>null</code>
     */
    public AbstractPartInstance getPartInstance(final AbstractPart part, final int index) {
        final List<AbstractPartInstance> instances = mPartInstances.get(part);
        // An index past the end is clamped to the last instance, e.g. index 5 with 3 instances
        // returns the third.
        return (Utils.isEmpty(instances) ? null : instances.get(Math.min(instances
                .size() - 1, index)));
    }

    /**
     * Computes the part for the passed <code>PartInstance</code> based on the index
     * computed in {@link #buildIndex(AbstractPartInstance)}
     * 
     * @param instance the part instance to find the associated part
     */
    public void findInstancePart(final AbstractPartInstance instance) {
        if (instance == null) {
            return;
        }

        final Element parent = instance.getParent();

        // if part not found in dynamic resolving of part for instance => retrieve
        // part by parent part children
        if (instance != null && instance.getPart() == null) {
            // A root instance always takes the document's root part; no index lookup is done.
            if (parent instanceof Root) {
                // on the root instance set the root part => skip search of further parts
                final Root root = (Root) parent;
                final AbstractPart part = root.getRootPart();
                setInstancePart(instance, part);
            } else if (parent instanceof AbstractPartInstance) {
                final AbstractPart part = getPartByInstance((AbstractPartInstance) parent);
                final List<AbstractPart> partChildren = getPartChildren(part);
                try {
                    final Integer partIndex = instance.getPartIndex();
                    // The part index selects among the direct child parts of the parent's part,
                    // e.g. index 2 picks the third child part; out of range leaves the instance
                    // without a part.
                    if (partChildren != null && partChildren.size() > partIndex) {
                        final AbstractPart instancePart = partChildren.get(instance
                                .getPartIndex());
                        setInstancePart(instance, instancePart);
                    }
                } 
                catch(final NullPointerException exc) {
                    // the instance has no part index
                    LOGGER.debug("Error setting instance part for " + instance.toString() + ".", exc);
                }
            }
            else {
                // Any parent other than the root or another part instance is rejected.
                throw new IllegalStateException("Invalid DOM structure.");
            }
        }

    }

    /**
     * Visit counter support class for collecting part references. This class enables the
     * correct re-building of the part index on dynamic part references.
     * 
     * 
     */
    private static final class CollectPartChildrenVisitorSupport extends CountingVisitorSupport {

        /**
         * <code>true</code> if dynamic part child resolving should be done handled in this
         * class.
         */
        private final boolean mAutoDynamicParts;

        /**
         * Creates a new instance 
         * @param autoDynamicParts <code>true</code> if dynamic part child resolving should be 
         * done handled in this
         *            class
         */
        CollectPartChildrenVisitorSupport(final boolean autoDynamicParts) {
            mAutoDynamicParts = autoDynamicParts;
        }

        @Override
        public int getNextDynamicPartIndex(final PartRef partRef) {
            // In auto mode the superclass advances the dynamic index; otherwise the next index is
            // only computed here, and advancing is left to incNextDynamicPartIndex.
            if (mAutoDynamicParts) {
                return super.getNextDynamicPartIndex(partRef);
            } else {
                return getCurrentIndex(partRef) + 1;
            }
        }

        /**
         * Uses local visitor part support to detect and increments the current dynamic part
         * index if a dynamic part reference ends.
         * @param partRef the part reference
         */
        public void incNextDynamicPartIndex(final PartRef partRef) {
            // The superclass call is made for its side effect of advancing the counter; its return
            // value is ignored.
            if (partRef.computeDynamicDataIndex() != -1) {
                super.getNextDynamicPartIndex(partRef);
            }

        }
    }

    /**
     * Class for adding all section parts to a list.
     * 
     * 
     */
    private static class CollectPartChildrenVisitor extends DOMVisitorAdapter {

        /** The part list collected as visit result. */
        private final List<AbstractPart> mResult;

        /**
         * <code>true</code> if dynamic part child resolving should be done handled in this
         * class.
         */
        private final boolean mAutoDynamicParts;

        /**
         * Creates one visitor. The visitor can be reused for multiple visits and holds the
         * result
         * @param autoDynamicParts <code>true</code> if dynamic part child resolving should be 
         * done handled in this
         *            class
         */
        public CollectPartChildrenVisitor(final boolean autoDynamicParts) {
            // One instance is shared across many getPartChildren calls, so the collected result
            // must be drained after each visit.
            super(false, new PartInstancePath());
            mResult = new ArrayList<AbstractPart>();
            mAutoDynamicParts = autoDynamicParts;
        }

        /**
         * @param result provided list get the fetched result.
         */
        public void fetchResult(final List<AbstractPart> result) {
            result.addAll(mResult);
            // Clearing after the copy keeps results of one visit from leaking into the next.
            mResult.clear();
        }

        @Override
        protected DOMVisitorResult abstractPartStart(final DOMVisitor visitor, final AbstractPart element, final Map userData) throws DOMVisitorException {
            // Skipping children restricts the result to direct child parts, which is what part
            // index lookup relies on.
            mResult.add(element);
            // skip children of abstract parts, only level 1 parts interesting
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected CountingVisitorSupport createPartRefVisitorSupport() {
            return new CollectPartChildrenVisitorSupport(mAutoDynamicParts);
        }
    }

    /**
     * Visitor implementation for collecting all part direct children of an
     * {@link AbstractPart}.
     */
    private CollectPartChildrenVisitor mCollectPartChildrenVisitor;

    {
        // Starts in auto dynamic mode; reset replaces this visitor and with it any dynamic index
        // state.
        mCollectPartChildrenVisitor = new CollectPartChildrenVisitor(true);
    }

    /**
     * Receiver visitor for list of direct children.
     */
    protected List<AbstractPart> getPartChildren(final AbstractPart part) {
        final List<AbstractPart> children = new ArrayList<AbstractPart>();
        if (part != null) {
            try {
                // A visitor failure is rethrown unchecked; a null part yields an empty list.
                part.visitChildren(mCollectPartChildrenVisitor, null);
                mCollectPartChildrenVisitor.fetchResult(children);
            } 
            catch(final DOMVisitorException e) {
                throw new IllegalStateException(e);
            }
        }
        return children;
    }

    /**
     * Increments the dynamic part reference data index for the given part instance result.
     * @param result the part instance for which dynamic data should be incremented
     */
    public void incDynamicPartVisitorIndex(final AbstractPartInstance result) {

        PartRef partRef = null;

        // Only a part reference with a dynamic reference advances the shared dynamic index.
        if (result != null && result.getPart() != null && result.getPart() instanceof PartRef) {
            partRef = (PartRef) result.getPart();
        }

        if (partRef != null && partRef.hasDynamicReference() == false) {
            partRef = null;
        }

        if (partRef != null) {
            mCollectPartChildrenVisitor.getPartRefVisitorSupport()
                    .getNextDynamicPartIndex(partRef);
        }
    }

    /**
     * Sets the part for an instance.
     * @param instance the instance to set the part for
     * @param part the part to set (not <code>null</code>)
     */
    private void setInstancePart(final AbstractPartInstance instance, final AbstractPart part) {
        final AbstractPart oldPart = instance.getPart();

        // Nothing is done when the instance already has this part.
        if (oldPart != part) {
            // remove from old part instances
            if (oldPart != null) {
                removeInstance(instance, part);
            }

            // An instance whose type the part rejects is neither assigned the part nor indexed.
            if (!part.isValidInstanceType(instance)) {
                return;
            }

            // set new part
            instance.setPart(part);
            // add to new part instances
            addInstance(instance, part);

        }
    }

    /**
     * Adds an instance for an part to the index of parts and instances
     * @param instance the instance to add (not <code>null</code>)
     * @param part the part to add the instance for
     */
    public void addInstance(final AbstractPartInstance instance, final AbstractPart part) {
        if (part == null) {
            return;
        }
        List<AbstractPartInstance> instances = getPartInstanceList(part);
        // The shared empty list is never mutated; a real list is created and stored instead.
        if (instances == null || instances == Collections.EMPTY_LIST) {
            instances = new ArrayList<AbstractPartInstance>();
            mPartInstances.put(part, instances);
        }
        // add the instance
        if (!instances.contains(instance)) {
            instances.add(instance);
        }
    }

    /**
     * Adds an children instances for an part to the index of parts and instances
     * @param instance the instance children to add (not <code>null</code>)
     */
    public void addInstanceChildren(final AbstractPartInstance instance) {
        final ElementList<AbstractPartInstance> children = instance.getChildren();
        if (children != null) {
            // Depth-first over the whole subtree; children whose part is null are skipped by
            // addInstance.
            for (final AbstractPartInstance child : children) {
                addInstance(child, child.getPart());
                addInstanceChildren(child);
            }
        }
    }

    /**
     * Removes an instance from the given part.
     * @param instance the instance to remove (not <code>null</code>)
     * @param part the part to remove the instance for
     */
    public void removeInstance(final AbstractPartInstance instance, final AbstractPart part) {
        final List<AbstractPartInstance> instances = getPartInstanceList(part);
        // The shared empty list must not be touched, so removal only happens on a stored list.
        if (instances != null && instances != Collections.EMPTY_LIST) {
            instances.remove(instance);
        }
    }

    /**
     * Removes a part from the index of parts and instances.
     * @param part the section part to remove.
     * @return the list of part instances associated with the removed part.
     */
    public List<AbstractPartInstance> removePart(final AbstractPart part) {

        // Every instance of the removed part is detached from it; null is returned when the part
        // had no entry.
        final List<AbstractPartInstance> instances = mPartInstances.remove(part);
        if (instances != null) {
            for (final AbstractPartInstance instance : instances) {
                instance.setPart(null);
            }
        }
        return instances;
    }

    /**
     * Collects the position information of all part instances for the given part.
     * @param part section part which instances should be recorded, the part should be
     *            attached to a TonicDocument.
     * @return list of part infos representing the path and index positions of the part
     *         instances.
     */
    public static List<PartInstanceInfo> keepInstances(final AbstractPart part) {
        // Null when the part is null or not attached to an index.
        List<PartInstanceInfo> result = null;

        if (part != null) {

            final PartInstanceIndex index = part.getPartInstanceIndex();

            if (index != null) {

                final List<AbstractPartInstance> instances = index
                        .getPartInstanceList(part);
                if (instances != null) {
                    result = new ArrayList<PartInstanceInfo>();
                    for (final AbstractPartInstance instance : instances) {

                        // create the part info pointer object
                        final Element parent = instance.getParent();

                        final TreePosition instanceParentPosition = new TreePosition(
                                parent);
                        result.add(new PartInstanceInfo(instanceParentPosition, parent
                                .getChildElementIndex(instance), instance));

                    }
                    // sort the result list by parent position, then by child index
                    Collections.sort(result);
                }

            }
        }

        return result;
    }

    /**
     * Add the part instances to the corresponding part and instance parents.
     * @param part the part for which the instances should be added
     * @param instances list of recursive instances to be added
     */
    public static void addInstances(final AbstractPart part, final List<PartInstanceInfo> instances) {
        if (part == null) {
            return;
        }
        final PartInstanceIndex index = part.getPartInstanceIndex();
        if (index == null || instances == null || instances.isEmpty()) {
            return;
        }

        AbstractPartInstance currentInstanceParent = null;
        for (final PartInstanceInfo info : instances) {

            @SuppressWarnings("unchecked")
            final AbstractPartInstance parent = (AbstractPartInstance) info.mParentPosition
                    .resolve(part);
            final AbstractPartInstance instance = info.mInstance;
            final Integer partIndex = info.getInstancePartIndex();
            // Instances still attached to their parent are only re-indexed, not re-inserted or
            // shifted.
            final boolean alreadyChild = parent.getChildren().contains(instance);

            // fix the part index
            if (!parent.equals(currentInstanceParent)) {

                // part index of instance
                if (!alreadyChild && partIndex != null) {

                    // iterate over the children, and increase the part index for all
                    // children with the same or an higher part index
                    for (final Object child : parent.getChildren()) {
                        if (child instanceof AbstractPartInstance) {
                            final AbstractPartInstance childInstance = (AbstractPartInstance) child;
                            Integer idx = childInstance.getPartIndex();
                            // Makes room for the restored index, e.g. siblings 0, 1, 2 with
                            // partIndex 1 become 0, 2, 3.
                            if (idx != null && idx >= partIndex) {
                                childInstance.setPartIndex(idx + 1, false);
                            }
                        }
                    }
                }
                currentInstanceParent = parent;
            }

            // add the instances
            if (!alreadyChild) {
                if (partIndex != null) {
                    instance.setPartIndex(partIndex, false);
                }
                // The stored child index is clamped to the range 0 to childCount, so a shrunken
                // parent still accepts the insert.
                parent.addChild(instance, Math.max(0, Math.min(parent.getChildCount(),
                        info.mChildIndex)));
                instance.reparent(parent);
            }

            // add the instance to the index
            instance.setPart(part);
            // The part is set directly before indexing, and the whole subtree is indexed
            // afterwards.
            index.addInstance(instance, part);

            // add all children instances to the index
            index.addInstanceChildren(instance);

        }

    }

    /**
     * Removes the part instances from the corresponding part and instance parents.
     * @param part the part for which the instances should be removed (should be associated
     *            with a TonicDocument)
     * @param instances list of recursive instances to be removed
     */
    public static void removeInstances(final AbstractPart part, final List<PartInstanceInfo> instances) {

        if (part == null) {
            return;
        }

        final PartInstanceIndex index = part.getPartInstanceIndex();
        if (index == null || instances == null || instances.isEmpty()) {
            return;
        }

        AbstractPartInstance currentInstanceParent = null;
        for (final PartInstanceInfo info : instances) {

            final AbstractPartInstance parent = (AbstractPartInstance) info.mInstance
                    .getParent();

            // fix the part index
            if (!parent.equals(currentInstanceParent)) {

                // part index of instance
                final Integer partIndex = info.mInstance.getPartIndex();
                if (partIndex != null) {

                    // iterate over the children, and decrease the part index for all
                    // children with higher part index
                    for (final Object child : parent.getChildren()) {
                        if (child instanceof AbstractPartInstance) {
                            final AbstractPartInstance instance = (AbstractPartInstance) child;
                            Integer idx = instance.getPartIndex();
                            // Closes the gap, e.g. removing index 1 from 0, 1, 2, 3 moves 2 to 1
                            // and 3 to 2.
                            if (idx != null && idx > partIndex) {
                                instance.setPartIndex(idx - 1, false);
                            }
                        }
                    }
                }
                currentInstanceParent = parent;
            }

            // remove the instance
            info.mInstance.remove();

            // remove the instance from the index
            index.removeInstance(info.mInstance, part);
        }
    }
    
    /**
     * Rebuilds the part instance index starting at absolute root of part instances.
     * @param instance the part instance index document 
     */
    public void rebuildIndex(final AbstractPartInstance instance) {
        // The map is cleared and the visitor reset before rebuilding, so no stale entries or
        // dynamic counters survive.
        mPartInstances.clear();
        reset(true);
        buildIndex(instance);
    }
    
    /**
     * Recursive building of the part instance index.
     * @param instance the part instance index document 
     */
    private void buildIndex(final AbstractPartInstance instance) {
        // search the part to the instance in the index, or create it
        instance.setPart(null);
        findInstancePart(instance);
        ElementList<AbstractPartInstance> children = instance.getChildren();
        if (children != null) { 
            // Parents are resolved before their children because a child's part is found through
            // its parent's part.
            for (final AbstractPartInstance child : children) {
                buildIndex(child);
            }
        }
    }
    
    /**
     * Replaces the shared visitor, discarding its dynamic part reference counters.
     */
    public void reset(final boolean autoDynamicParts) {
        mCollectPartChildrenVisitor = new CollectPartChildrenVisitor(autoDynamicParts);
    }
    
    public void checkDynamicPartRefEnd(final AbstractPart part) {
        // Only a part reference with a dynamic reference advances the counter when it ends; the
        // cast holds because the visitor always creates this support type.
        if (part instanceof PartRef) {
            final PartRef partRef = (PartRef) part;
            if (partRef.hasDynamicReference()) {
                ((CollectPartChildrenVisitorSupport) mCollectPartChildrenVisitor.getPartRefVisitorSupport())
                            .incNextDynamicPartIndex(partRef);
            }
        }
    }
}
