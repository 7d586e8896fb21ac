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
 * Holds an efficient index structure to find all instances to a given part.
 */
public class PartInstanceIndex {
	
	/**
	 * Collects only the nearest parts below a part, so entry n lines up with the child instance
	 * whose part index is n.
	 */
	private static class CollectPartChildrenVisitor extends DOMVisitorAdapter {
		
		private final List<AbstractPart> mResult;
		
		private final boolean mAutoDynamicParts;

		/**
		 * @param autoDynamicParts specifies whether dynamic parts should be automatically be evaluated, e.g.
		 * when deciding. Important for dynamic part list counting that we don't use this mechanism.
		 */
		public CollectPartChildrenVisitor(boolean autoDynamicParts) {
			super(false, new PartInstancePath());
			
			mResult = new ArrayList<AbstractPart>();
			
			mAutoDynamicParts = autoDynamicParts;
		}
		
		/**
		 * Moves the results into result and empties the buffer so the same visitor can serve the
		 * next getPartChildren call.
		 */
		public void fetchResult(List<AbstractPart> result) {
			result.addAll(mResult);
			mResult.clear();
		}


		@Override
		protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData)
				throws DOMVisitorException {
			mResult.add(element);

			// Nested parts belong to the child instances, not to this level.
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		@Override
		protected CountingVisitorSupport createPartRefVisitorSupport() {
			return new CollectPartChildrenVisitorSupport(mAutoDynamicParts);
		}
	}
	
	/**
	 * Snapshot of where an instance sat (parent position and child index) so it can be put back;
	 * ordered by parent position, then by child index.
	 */
	public static class PartInstanceInfo implements Comparable {
		
		private TreePosition mParentPosition;
		
		private Integer mChildIndex;
		
		private AbstractPartInstance mInstance;
		
		// Part index of the instance, taken when the info is created.
		private Integer mInstancePartIndex;
		
		public PartInstanceInfo(TreePosition parentPosition, Integer childIndex, AbstractPartInstance instance ) {
			this.mParentPosition = parentPosition;
			this.mChildIndex = childIndex;
			this.mInstance = instance;
			// Copied now so later index shifts on the live instance do not change the index it is
			// restored with.
			this.mInstancePartIndex = instance.getPartIndex();
		}
		
		TreePosition getParentPosition() {
			return mParentPosition;
		}
		
		public Integer getInstancePartIndex() {
			return mInstancePartIndex;
		}
		
		public void setInstancePartIndex(int index) {
			mInstancePartIndex = index;
		}
		
		void setParentPosition(TreePosition parentPosition) {
			this.mParentPosition = parentPosition;
		}
		
		void setChildIndex(int index) {
			this.mChildIndex = index;
		}

		Integer getChildIndex() {
			return mChildIndex;
		}

		/**
		 * Different parents decide alone; the child index only breaks ties under the same parent.
		 */
		public int compareTo(Object o) {
			PartInstanceInfo other = (PartInstanceInfo) o;
			// First compare for father
			int result = mParentPosition.compareTo(other.mParentPosition);
			if (result == 0) {
				// If father same, compare for child index.
				result = mChildIndex.compareTo(other.mChildIndex);
			}
			return result;
		}
		
		public AbstractPartInstance<?> getInstance() {
			return mInstance;
		}
	}
	
	private final static Logger LOGGER = StaticLoggerFactory.getLogger(PartInstanceIndex.class);

	private final Map<AbstractPart, List<AbstractPartInstance>> mPartInstances = new HashMap<AbstractPart, List<AbstractPartInstance>>();

	/**
	 * Returns the part of a part instance
	 * 
	 * @param instance
	 *            the part instance
	 * @return the part
	 */
	public AbstractPart getPartByInstance(AbstractPartInstance instance) {
		if (instance == null) {
			return null;
		}

		return instance.getPart();
	}

	/**
	 * Returns all part instances referencing this part.
	 * 
	 * @param part
	 *            the part to search for
	 * @return the part instances
	 */
	public List<AbstractPartInstance> getPartInstanceList(AbstractPart part) {

		List<AbstractPartInstance> result = mPartInstances.get(part);

		// This shared empty list must not be modified; callers check for it by identity, as
		// addInstance does.
		return result != null ? result : Collections.EMPTY_LIST;
	}

	/**
	 * Returns all part instances referencing this part.
	 * 
	 * @param part
	 *            the part to search for
	 * @return the part instances
	 */
	public AbstractPartInstance[] getPartInstances(AbstractPart part) {
		if(part == null) {
			return null;
		}
		
		List<AbstractPartInstance> instances = getPartInstanceList(part);
		return instances.toArray(new AbstractPartInstance[instances.size()]);
	}

	/**
	 * Returns one specific occurrence of a part. One part may be contained
	 * multiple times in the syntax tree if it is referenced by several part
	 * refs.
	 * 
	 * @param part
	 *            the part
	 * @param index
	 *            the occurrence index
	 * @return the occurrence, the last one if index is too large, or null if
	 *         the part has no occurrences
	 */
	public AbstractPartInstance getPartInstance(AbstractPart part, int index) {
		List<AbstractPartInstance> instances = mPartInstances.get(part);

		// An index past the end yields the last occurrence, e.g. with 3 occurrences index 7
		// returns the one at 2.
		return Utils.isEmpty(instances) ? null : instances.get(Math.min(instances.size() - 1, index));
	}

	/**
	 * Finds and sets the part that belongs to a part instance by following up
	 * the path to the root.
	 * 
	 * @param instance
	 *            the instance
	 */
	public void findInstancePart(AbstractPartInstance instance) {
		// Instances that already have a part are left alone, which is why buildIndex clears the
		// part first.
		if (instance == null || instance.getPart() != null) {
			return;
		}

		Element parent = instance.getParent();

		if (parent instanceof Root) {
			AbstractPart part = ((Root) parent).getRootPart();

			setInstancePart(instance, part);
		} else if (parent instanceof AbstractPartInstance) {
			AbstractPartInstance parentInstance = (AbstractPartInstance) parent;
			AbstractPart part = parentInstance.getPart();

			List<AbstractPart> partChildren = getPartChildren(part);

			try {
				// A null part index fails while unboxing in the size comparison; that is caught
				// and logged, leaving the instance without a part. An index past the child count
				// also leaves it unset.
				Integer partIndex = (Integer) instance.getPartIndex();
				if (partChildren != null && partChildren.size() > partIndex) {
					AbstractPart instancePart = partChildren.get(instance.getPartIndex());

					setInstancePart(instance, instancePart);
				}
			} catch (NullPointerException e) {
				LOGGER.debug("Error setting instance part for " + instance.toString() + ".", e);
			}
		} else {
			// Only the root or another part instance may be the parent.
			throw new IllegalStateException("Invalid DOM structure.");
		}
	}

	/**
	 * With autoDynamicParts off, the next index is taken as the current one plus one instead of
	 * coming from the base counter.
	 */
	private static final class CollectPartChildrenVisitorSupport extends CountingVisitorSupport {
		
		private final boolean mAutoDynamicParts;
		
		CollectPartChildrenVisitorSupport(boolean autoDynamicParts) {
			mAutoDynamicParts = autoDynamicParts;
		}

		@Override
		public int getNextDynamicPartIndex(PartRef partRef) {
			if(mAutoDynamicParts) {
				return super.getNextDynamicPartIndex(partRef);
			}
			else {
				return getCurrentIndex(partRef) + 1;
			}
		}
		
		/**
		 * Calls the base method only for its effect; the returned index is ignored. References
		 * whose dynamic data index is -1 are skipped.
		 */
		public void incNextDynamicPartIndex(PartRef partRef) {
			if(partRef.computeDynamicDataIndex() != -1) {
				super.getNextDynamicPartIndex(partRef);
			}
		}
	}
	
	/**
	 * Shared by every getPartChildren call; reset replaces it together with its part-ref visitor
	 * support.
	 */
	private CollectPartChildrenVisitor mCollectPartChildrenVisitor = new CollectPartChildrenVisitor(true);

	protected List<AbstractPart> getPartChildren(AbstractPart part) {
		List<AbstractPart> children = new ArrayList<AbstractPart>();

		if (part != null) {
			// If necessary, this might be optimized by creating a subclass of
			// AbstractPart
			// that contains an instance of this class and the set of children
			// would be
			// calculated above.
			try {
				part.visitChildren(mCollectPartChildrenVisitor, null);
				mCollectPartChildrenVisitor.fetchResult(children);
			} catch (DOMVisitorException e) {
				// Visitor errors surface as unchecked exceptions.
				throw new IllegalStateException(e);
			}
		}

		return children;
	}
	
	/**
	 * Advances the dynamic part counter only when the instance's part is a PartRef with a dynamic
	 * reference.
	 */
	public void incDynamicPartVisitorIndex(AbstractPartInstance result) {
		PartRef partRef = null;
		if(result != null && result.getPart() != null && result.getPart() instanceof PartRef) {
			partRef = (PartRef) result.getPart();
		}
		
		if(partRef != null && partRef.hasDynamicReference()) {
			mCollectPartChildrenVisitor.getPartRefVisitorSupport().getNextDynamicPartIndex(partRef);
		}
	}

	/**
	 * Sets (or replaces) the part that this occurrence referees to.
	 * 
	 * @param instance
	 *            the part instance
	 * @param part
	 *            the part to go along with the instance
	 */
	private void setInstancePart(AbstractPartInstance instance, AbstractPart part) {

		AbstractPart oldPart = instance.getPart();

		// Setting the same part again leaves the index untouched.
		if (oldPart != part) {
			if (oldPart != null) {
				removeInstance(instance, part);
			}

			// If the part doesn't allow this instance then setting its part
			// to the instance would lead to problems with the index lookup
			if (!part.isValidInstanceType(instance)) {
				return;
			}

			instance.setPart(part);

			addInstance(instance, part);
		}
	}

	/**
	 * Adds a part instance to the index
	 * 
	 * @param instance
	 *            the instance
	 * @param part
	 *            the part corresponding to the instance
	 */
	public void addInstance(AbstractPartInstance instance, AbstractPart part) {
		if(part == null) {
			return;
		}
		
		List<AbstractPartInstance> instances = getPartInstanceList(part);
		// The shared empty list must never be added to, so a real list is stored first.
		if(instances == null || instances == Collections.EMPTY_LIST) {
			instances = new ArrayList<AbstractPartInstance>();
			mPartInstances.put(part, instances);
		}
		
		// Keeps each instance listed once per part; the check is linear in the list size.
		if(!instances.contains(instance)) {
			instances.add(instance);
		}
	}
	
	/**
	 * Recursively adds all child instances of the AbstractPartInstance
	 * <code>instance</code> to the index, each under its own part.
	 * 
	 * @param instance parent instance to recursively check it children 
	 */
	public void addInstanceChildren(AbstractPartInstance instance) {
		// Re-registers a whole subtree, each child under its current part; children without a part
		// are ignored by addInstance.
		ElementList<AbstractPartInstance> children = instance.getChildren();
		if (children != null) {
			for (AbstractPartInstance child : children) {
				addInstance(child, child.getPart());
				addInstanceChildren(child);
			}
		}
	}

	/**
	 * Removes an occurrence of a part in the index.
	 * 
	 * @param instance
	 *            the instance to remove
	 * @param part
	 *            the part corresponding to the instance
	 */
	public void removeInstance(AbstractPartInstance instance, AbstractPart part) {
		List<AbstractPartInstance> instances = getPartInstanceList(part);
		if(instances != null && instances != Collections.EMPTY_LIST) {
			instances.remove(instance);
		}
	}

	/**
	 * Removes a part from the index. All instances referring to this part will
	 * have their part set to null.
	 * 
	 * @param part
	 *            the part to remove
	 * @return the list of part instances with their part removed, null if no
	 *         part with this id is registered
	 */
	public List<AbstractPartInstance> removePart(AbstractPart part) {
		// The list itself is returned, now detached from the index.
		List<AbstractPartInstance> instances = mPartInstances.remove(part);
		if (instances != null) {
			for (AbstractPartInstance instance : instances) {
				instance.setPart(null);
			}
			return instances;
		}
		return instances;
	}

	/**
	 * Returns info objects for all instances of <code>part</code>
	 * within the current syntax tree.
	 * @param part	The part in which all instances info objects must be returned
	 * @return	A sorted list of PartInstanceInfo, or null if part is null or has no instance index
	 * @see #addInstances(AbstractPart, List)
	 * @see #removeInstances(AbstractPart, List)
	 */
	public static List<PartInstanceInfo> keepInstances(AbstractPart part) {
		List<PartInstanceInfo> result = null;

		if (part != null) {
			PartInstanceIndex index = part.getPartInstanceIndex();
			if (index != null) {

				List<AbstractPartInstance> instances = index.getPartInstanceList(part);
				// getPartInstanceList never returns null, so a part without instances yields an
				// empty list here, not null.
				if (instances != null) {
					result = new ArrayList<PartInstanceInfo>();
					for (AbstractPartInstance instance : instances) {
						Element parent = instance.getParent();
						TreePosition instanceParentPosition = new TreePosition(parent);
						result.add(new PartInstanceInfo(instanceParentPosition, Integer.valueOf(parent.getChildElementIndex(instance)), instance));
					}
					// Sorting groups instances by parent, which addInstances and removeInstances
					// rely on to shift sibling indexes once per parent.
					Collections.sort(result);
				}
			}
		}

		return result;
	}

	/**
	 * Inserts the given <code>instances</code> of <code>part</code> into the current syntax tree
	 * and adds them to the index.
	 * 
	 * @param part
	 * @param instances
	 */
	public static void addInstances(AbstractPart part, List<PartInstanceInfo> instances) {

		if (part != null) {
			PartInstanceIndex index = part.getPartInstanceIndex();
			if (index != null) {

				if (instances != null && !instances.isEmpty()) {
					AbstractPartInstance currentInstanceParent = null;
					for (PartInstanceInfo info: instances) {
						// The parent is looked up again from the stored tree position, not taken
						// from the instance.
						AbstractPartInstance parent = (AbstractPartInstance) info.mParentPosition.resolve(part);
						AbstractPartInstance instance = info.mInstance;
						Integer partIndex = info.getInstancePartIndex();
						// Check whether instance is already child of its future parent;
						// an added instance might also be a parent of another one.
						boolean alreadyChild = parent.getChildren().contains(instance);
						// Shifting runs only for the first info of each run with the same parent;
						// e.g. inserting at part index 2 turns sibling indexes 2 and 3 into 3 and
						// 4.
						if (!parent.equals(currentInstanceParent)) {
							if(!alreadyChild) {
								// Shift the child instances of <code>parent</code> at part index
								// greater or equals to <code>partIndex</code> to create space for the new instance
								if (partIndex != null) {
									for (Object child: parent.getChildren()) {
										if (child instanceof AbstractPartInstance) {
											AbstractPartInstance childInstance = (AbstractPartInstance) child;
											Integer idx = childInstance.getPartIndex();
											if (idx != null && idx.intValue() >= partIndex.intValue()) {
												childInstance.setPartIndex(idx.intValue() + 1, false);
											}
										}
									}
								}
							}
							currentInstanceParent = parent;
							
						}
						if(!alreadyChild) {
							if (partIndex != null) {
								instance.setPartIndex(partIndex, false);
							}
							// The child index is clamped to 0..childCount, so a parent that has
							// fewer children now gets the instance appended.
							parent.addChild(instance, Math.max(0, Math.min(parent.getChildCount(), info.mChildIndex)));
							instance.reparent(parent);
						}
						// Done even for instances already in place, so their part link and index
						// entry are restored along with their subtree.
						instance.setPart(part);
						index.addInstance(instance, part);
						// Consider children
						index.addInstanceChildren(instance);
					}
				}
			}			
		}
	}

	/**
	 * Removes from the syntax tree the instances given in the list <code>instances</code>,
	 * usually included in the present syntax tree.
	 * @param part
	 * @param instances
	 */
	public static void removeInstances(AbstractPart part, List<PartInstanceInfo> instances) {
		if (part != null) {
			PartInstanceIndex index = part.getPartInstanceIndex();
			if (index != null) {

				if (instances != null && !instances.isEmpty()) {
					AbstractPartInstance currentInstanceParent = null;
					for (PartInstanceInfo info: instances) {
						// Read before remove() below detaches the instance from its parent.
						AbstractPartInstance parent = (AbstractPartInstance) info.mInstance.getParent(); 
						// Closes the gap once per parent run; e.g. removing part index 1 turns
						// sibling indexes 2 and 3 into 1 and 2.
						if (!parent.equals(currentInstanceParent)) {
						// Close the gap in the part indexes of the following siblings
							Integer partIndex = info.mInstance.getPartIndex();
							if (partIndex != null) {
								for (Object child: parent.getChildren()) {
									if (child instanceof AbstractPartInstance) {
										AbstractPartInstance instance = (AbstractPartInstance) child;
										Integer idx = instance.getPartIndex();
										if(idx != null && idx.intValue() > partIndex) {
											instance.setPartIndex(idx.intValue() - 1, false);
										}
									}
	
								}
							}
							
							currentInstanceParent = parent;
						}
						info.mInstance.remove();
						index.removeInstance(info.mInstance, part);
					}
				}
			}
		}
	}

	/**
	 * Clears the part instances index and rebuilds it from the information in the
	 * given syntax tree.
	 * @param instance 
	 */
	public void rebuildIndex(AbstractPartInstance instance) {
		// Clears all entries and starts a fresh collecting visitor with automatic dynamic parts
		// before walking down from the given instance.
		mPartInstances.clear();		
		reset(true);
		buildIndex(instance);
	}

	private void buildIndex(AbstractPartInstance instance) {
		// This will also add the instance to the index
		instance.setPart(null);
		findInstancePart(instance);

		// Children come after their parent because findInstancePart reads the parent's part to
		// find theirs.
		ElementList<AbstractPartInstance> children = instance.getChildren();
		if (children != null) {
			for (AbstractPartInstance child : children) {
				buildIndex(child);
			}
		}
	}

	/**
	 * Passing false keeps dynamic parts from being evaluated automatically, as needed for dynamic
	 * part list counting.
	 */
	public void reset(boolean autoDynamicParts) {
		mCollectPartChildrenVisitor = new CollectPartChildrenVisitor(autoDynamicParts);				
	}

	/**
	 * The cast relies on createPartRefVisitorSupport always producing a
	 * CollectPartChildrenVisitorSupport.
	 */
	public void checkDynamicPartRefEnd(AbstractPart part) {
		if(part instanceof PartRef && ((PartRef) part).hasDynamicReference()) {
			((CollectPartChildrenVisitorSupport)mCollectPartChildrenVisitor.getPartRefVisitorSupport()).incNextDynamicPartIndex((PartRef) part);
		}
	}
}
