/*
 * Records, per key compared by identity, the dependencies seen while that key was computed, and
 * answers whether data changes interfere with them. startCollecting opens or clears a key's entry,
 * and add appends to it. A check walks the direct dependencies and then, breadth-first, the
 * transitive ones, memoizing results in the DataChangeContext and optionally resetting the chain
 * that led to a hit. Checks against a DataChangesRecord examine only changes the entry has not yet
 * seen.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class Dependencies {
	
	/**
	 * mLastSeenChange is the id of the newest record entry this key was checked against; 0 means
	 * none.
	 */
	private static class Entry {
		private int mLastSeenChange;
		private Set<Dependency> mDependencies;
		
		public Entry() {
			this(null);
		}
	
		/**
		 * Carries over the previous last-seen id, so clearing dependencies for recollection does
		 * not replay changes already checked.
		 */
		public Entry(Entry previous) {
			mDependencies = Collections.emptySet();
			if (previous != null) {
				mLastSeenChange = previous.mLastSeenChange;
			}
		}

		public static Entry copyFrom(Entry original) {
			Entry result = new Entry(original);
			// Copies into a new set, so later additions to either entry do not affect the other.
			if (!original.mDependencies.isEmpty()) {
				result.mDependencies = new HashSet<>();
				result.mDependencies.addAll(original.mDependencies);
			}
			return result;
		}

		public void add(Dependency dependency) {
			// The shared empty set is a sentinel checked by reference and cannot be added to, so
			// the first add swaps it for a HashSet.
			if (mDependencies == Collections.<Dependency>emptySet()) {
				mDependencies = new HashSet<>();
			}
			mDependencies.add(dependency);
		}
	
		public Set<Dependency> getDependencies() {
			return mDependencies;
		}
	
		public boolean interferes(DataChangeContext change, boolean reset) {
	
			final Map<Dependency, Boolean> explored = change.getExploredDependencies();
	
			if (!mDependencies.isEmpty()) {
				// The root holds the direct dependencies and has no parent. The queue is FIFO, so
				// transitive sets are visited breadth-first.
				DependenciesToExplore current =  new DependenciesToExplore(null, null, mDependencies);
				Queue<DependenciesToExplore> toExplore = new LinkedList<>();
				do {
					if (exploreDependencies(current, change.getChanges(), reset, explored, toExplore)) {
						return true;
					}
					current = toExplore.poll();
				} while (current != null);
			}
			
			return false;
		}
	
		public boolean interferes(DataChangesRecord changes, boolean reset) {
			final boolean result = changes.interferes(mLastSeenChange, change -> interferes(change, reset));
			// The last-seen id advances even when interference was found, so the next call
			// examines only changes added after this one.
			mLastSeenChange = changes.getLastChangeId();
			return result;
		}

	}

	private Map<ObjectIdentity, Entry> mDependencies;

	public void add(Object key, Dependency dependency) {
		if (mDependencies == null) {
			mDependencies = new HashMap<>();
		}
		final ObjectIdentity objIdentity = ObjectIdentity.of(key);
		Entry entry = mDependencies.get(objIdentity);
		if (entry == null) {
			entry = new Entry();
			mDependencies.put(objIdentity, entry);
		}
		entry.add(dependency);
	}
	
	public Set<Dependency> get(Object key) {
		if (mDependencies == null) {
			return Collections.emptySet();
		}
		final Entry entry = mDependencies.get(ObjectIdentity.of(key));
		// Returns the entry's own set, not a copy. An unknown key gives an empty set.
		return entry == null ? Collections.emptySet() : entry.getDependencies();
	}
	
	public void copy(Object newKey, Object originalKey) {
		final Entry entry = getEntry(originalKey);
		if (entry != null) {
			mDependencies.put(ObjectIdentity.of(newKey), Entry.copyFrom(entry));
		}
	}

	/**
	 * One step of the exploration: the transitive dependencies of mParentDependency, which came
	 * from mParent's set. This lets a hit walk back along the path to the root.
	 */
	private static class DependenciesToExplore {
		private final DependenciesToExplore mParent;
		private final Dependency mParentDependency;
		private final Set<Dependency> mDependencies;

		DependenciesToExplore(DependenciesToExplore parent, Dependency parentDependency,
							  Set<Dependency> dependencies)
		{
			mParent = parent;
			mParentDependency = parentDependency;
			mDependencies = dependencies;
		}

		public Set<Dependency> getDependencies() {
			return mDependencies;
		}

		public void reset() {
			if (mParentDependency != null) {
				mParentDependency.reset();
			}
			if (mParent != null) {
				mParent.reset();
			}
		}

		/**
		 * Stores true for every dependency on the path to this set, so later checks with the same
		 * context answer from the memo. For example, if A's transitive set {B} hits, A is stored
		 * as true.
		 */
		public void setExplored(Map<Dependency, Boolean> explored) {
			if (mParentDependency != null) {
				explored.put(mParentDependency, true);
			}
			if (mParent != null) {
				mParent.setExplored(explored);
			}
		}

	}

	public boolean interferes(Object key, DataChange change) {
		return interferes(key, change, false);
	}

	public boolean interferes(Object key, DataChange change, boolean reset) {
		// Each call gets a fresh context, so nothing is memoized across calls.
		return interferes(key, new DataChangeContext(Collections.singletonList(change)), reset);
	}

	private Entry getEntry(Object key) {
		if (mDependencies == null) {
			return null;
		}
		return mDependencies.get(ObjectIdentity.of(key));
	}

	public boolean interferes(Object key, DataChangeContext change, boolean reset) {
		final Entry entry = getEntry(key);
		// A key with no entry was never collected and is treated as affected.
		if (entry == null) {
			return true;
		}
		return entry.interferes(change, reset);
	}

	public boolean interferes(Object key, DataChangesRecord changes, boolean reset) {
		final Entry entry = getEntry(key);
		if (entry == null) {
			return true;
		}
		return entry.interferes(changes, reset);
	}

	private static boolean exploreDependencies(DependenciesToExplore current,
			List<DataChange> changes, boolean reset, Map<Dependency, Boolean> explored,
			Queue<DependenciesToExplore> toExplore)
	{
		for (Dependency dependency : current.getDependencies()) {
			// A memoized result is reused. A memoized false is not expanded again, which also ends
			// cycles among transitive dependencies.
			Boolean result = explored.get(dependency);
			if (result == null) {

				result = dependencyInterferes(dependency, current, changes, explored, reset);
				// The result is stored before expanding, so a cycle that leads back to this
				// dependency finds it in the memo.
				explored.put(dependency, result);

				if (!result) {
					final Set<Dependency> transitiveDependencies = dependency.getTransitiveDependencies();
					if (isNotEmpty(transitiveDependencies)) {
						toExplore.offer(new DependenciesToExplore(current, dependency, transitiveDependencies));
					}
				}
			}

			if (result) {
				return true;
			}
		}
		return false;
	}

	private static boolean dependencyInterferes(Dependency dependency,
			DependenciesToExplore current, List<DataChange> changes, Map<Dependency, Boolean> explored,
			boolean reset)
	{
		// Stops at the first interfering change. With reset, the hit dependency and every
		// dependency on the path above it are reset.
		for (DataChange change : changes) {
			if (dependency.interferesWith(change)) {
				current.setExplored(explored);
				if (reset) {
					dependency.reset();
					current.reset();
				}
				return true;
			}
		}
		return false;
	}
	
	private static boolean isNotEmpty(Set<Dependency> set) {
		return set != null && !set.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Dependencies ").append(mDependencies);
		return builder.toString();
	}

	public void startCollecting(Object key, boolean clearPreviousDependencies) {
		final ObjectIdentity keyIdentity = ObjectIdentity.of(key);
		if (mDependencies == null) {
			mDependencies = new HashMap<>();
		}
		if (clearPreviousDependencies) {
			// Replaces any existing entry with an empty one that keeps the last-seen id. A missing
			// previous entry starts at 0.
			mDependencies.put(keyIdentity, new Entry(mDependencies.get(keyIdentity)));
		} else {
			// Without clearing, existing dependencies are kept and further adds extend them.
			mDependencies.computeIfAbsent(keyIdentity, k -> new Entry());
		}
	}

}
