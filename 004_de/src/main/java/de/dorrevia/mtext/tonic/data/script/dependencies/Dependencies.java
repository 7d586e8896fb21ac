package de.dorrevia.mtext.tonic.data.script.dependencies;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Maps objects, keyed by identity, to the dependencies collected for them. Changes are checked
 * against the transitive closure of those dependencies.
 */
public class Dependencies
{
  /**
   * The dependencies entry for a specific object
   */
  private static class Entry
  {
    /**
     * Id of the last change this entry was checked against. It is carried over when the entry is
     * rebuilt, so older changes are not checked again.
     */
    private int mLastSeenChange;
    /**
     * This stays the shared empty set until the first add. The identity test in add relies on
     * that.
     */
    private Set<Dependency> mDependencies = Collections.emptySet();

    public Entry() {
      this(null);
    }

    public Entry(Entry previous) {
      if (previous != null) {
        mLastSeenChange = previous.mLastSeenChange;
      }
    }

    public static Entry copyFrom(Entry original)
    {
      Entry result = new Entry(original);
      // An empty source keeps the shared empty set. Otherwise the copy gets its own set, so later
      // adds under one key never affect the other.
      if (!original.mDependencies.isEmpty()) {
        result.mDependencies = new HashSet<>();
        result.mDependencies.addAll(original.mDependencies);
      }
      return result;
    }

    public void add(Dependency dependencyToBeAdded)
    {
      if (mDependencies == Collections.<Dependency>emptySet()) {
        mDependencies = new HashSet<>();
      }
      mDependencies.add(dependencyToBeAdded);
    }

    public Set<Dependency> getDependencies() {
      return mDependencies;
    }

    public boolean interferes(DataChangeContext change, boolean reset) {
      Map<Dependency, Boolean> explored = change.getExploredDependencies();
      if (!mDependencies.isEmpty()) {
        // Breadth-first walk: direct dependencies first, then the transitive ones queued by
        // exploreDependencies. The explored map belongs to the context, so results are reused
        // across every entry checked with it.
        DependenciesToExplore current = new DependenciesToExplore(null, null, mDependencies);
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
      // Only changes after mLastSeenChange are checked. The marker moves forward even when a
      // conflict is found.
      boolean result = changes.interferes(mLastSeenChange, (c) -> interferes(c, reset));
      mLastSeenChange = changes.getLastChangeId();
      return result;
    }
  }

  private Map<ObjectIdentity, Entry> mDependencies;

  public void add(Object key, Dependency dependencyToBeAdded)
  {
    // The map is created lazily, so an unused instance allocates nothing.
    if (mDependencies == null) { mDependencies = new HashMap<>(); }
    ObjectIdentity objIdentity = ObjectIdentity.of(key);
    Entry entry = mDependencies.get(objIdentity);
    if (entry == null) { 
      entry = new Entry();
      mDependencies.put(objIdentity, entry); 
    }
    entry.add(dependencyToBeAdded);
  }

  public Set<Dependency> get(Object key)
  {
    if (mDependencies == null) { return Collections.emptySet(); }
    Entry entry = mDependencies.get(ObjectIdentity.of(key));
    // This is the entry's live set, not a copy.
    return entry == null ? Collections.<Dependency>emptySet() : entry.getDependencies(); 
  }

  public void copy(Object newKey, Object originalKey)
  {
    Entry entry = getEntry(originalKey);
    if (entry != null) {
      // Does nothing when originalKey has no entry.
      mDependencies.put(ObjectIdentity.of(newKey), Entry.copyFrom(entry));
    }
  }

  /**
   * One level of the walk. It records the level and the dependency it was reached from, so a hit
   * can walk the path back to the root.
   */
  private static class DependenciesToExplore
  {
    private final DependenciesToExplore mParent;
    private final Dependency mParentDependency;
    private final Set<Dependency> mDependencies;

    DependenciesToExplore(DependenciesToExplore parent, Dependency parentDependency, Set<Dependency> dependencies) {
      mParent = parent;
      mParentDependency = parentDependency;
      mDependencies = dependencies;
    }

    public Set<Dependency> getDependencies() { return mDependencies; }

    /**
     * Resets every dependency on the path from this level up to the root.
     */
    public void reset() {
      if (mParentDependency != null) { mParentDependency.reset(); }
      if (mParent != null) { mParent.reset(); }
    }

    public void setExplored(Map<Dependency, Boolean> explored) {
      if (mParentDependency != null) { explored.put(mParentDependency, true); }
      if (mParent != null) { mParent.setExplored(explored); }
    }
  }

  public boolean interferes(Object key, DataChange change) { return interferes(key, change, false); }

  /**
   * Determines whether the given change interferes with the dependencies of the objects defined by the given key
   * @param key The key that denotes the objects whose dependencies should be checked.
   * @param change The change that should be checked on conflicts with dependencies.
   * @param reset If @c true, the dependency is reseted if the change is conflicting.
   * @return Whether a conflict exists. Returns @c true if a conflict exists, or the change interferes with the 
   * dependencies of a transitively dependent object, i.e. an object the objects defined by the given key depends on.
   */
  public boolean interferes(Object key, DataChange change, boolean reset)
  {
    return interferes(key, new DataChangeContext(Collections.singletonList(change)), reset);
  }

  private Entry getEntry(Object key) {
    if (mDependencies == null) { return null; }
    return mDependencies.get(ObjectIdentity.of(key));
  }

  /**
   * Determines whether the given changes interfere with the dependencies of the objects defined by the given key
   * @param key The key that denotes the objects whose dependencies should be checked.
   * @param change The changes that should be checked on conflicts with dependencies.
   * @param reset If @c true, the dependencies are reseted if a dependency conflict is found and it is part
   * of the transitive closure that is walked through in order to determine whether the changes interfere.
   * @return Whether a conflict exists. Returns @c true if a conflict exists, or the change interferes with the 
   * dependencies of a transitively dependent object, i.e. an object the objects defined by the given key depends on.
   */
  public boolean interferes(Object key, DataChangeContext change, boolean reset)
  {
    Entry entry = getEntry(key);
    // A key with no entry, including one never collected, always counts as interfering.
    if (entry == null) { return true; }
    return entry.interferes(change, reset);
  }

  /**
   * Determines whether the given changes interfere with the dependencies of the objects defined by the given key
   * @param key The key that denotes the objects whose dependencies should be checked.
   * @param changes The changes that should be checked on conflicts with dependencies.
   * @param reset If @c true, the dependencies are reseted if a dependency conflict is found and it is part
   * of the transitive closure that is walked through in order to determine whether the changes interfere.
   * @return Whether a conflict exists. Returns @c true if a conflict exists, or the change interferes with the 
   * dependencies of a transitively dependent object, i.e. an object the objects defined by the given key depends on.
   */
  public boolean interferes(Object key, DataChangesRecord changes, boolean reset) {
    Entry entry = getEntry(key);
    if (entry == null) { return true; }
    return entry.interferes(changes, reset);
  }

  /**
   * Explores all dependencies of a given node
   */
  private static boolean exploreDependencies(
      DependenciesToExplore   current,
      List<DataChange>        changes, 
      boolean                 reset,
      Map<Dependency, Boolean> explored,
      Queue<DependenciesToExplore> toExplore)
  {
    // Iterate all dependencies for the current parent...
    Iterator<Dependency> iter = current.getDependencies().iterator();
    while (iter.hasNext()) {
      Dependency dependency = iter.next();
      // In order to handle diamond dependency graphs, 
      // we remember definitely explored dependencies...
      Boolean result = explored.get(dependency);
      // Each dependency is evaluated at most once per explored map. A cached true still ends the
      // walk. The transitive dependencies of a dependency are queued only when it does not
      // interfere itself.
      if (result == null) {
        result = dependencyInterferes(dependency, current, changes, explored, reset);
        explored.put(dependency, result);
        if (!result) {
          Set<Dependency> transitiveDependencies = dependency.getTransitiveDependencies();
          if (isNotEmpty(transitiveDependencies)) {
            toExplore.offer(new DependenciesToExplore(current, dependency, transitiveDependencies));
          }
        }
      }
      if (result) { return true; }
    }
    return false;
  }

  private static boolean dependencyInterferes(Dependency dependency, DependenciesToExplore current,
      List<DataChange> changes, Map<Dependency, Boolean> explored, boolean reset) {
    Iterator<DataChange> iter = changes.iterator();
    while (iter.hasNext()) {
      DataChange change = iter.next();
      if (dependency.interferesWith(change)) { 
        // All exploring levels between this dependency and the root dependency are definitely explored...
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

  private static boolean isNotEmpty(Set<Dependency> set) { return set != null && !set.isEmpty(); }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Dependencies ").append(mDependencies);
    return builder.toString();
  }

  public void startCollecting(Object key, boolean clearPreviousDependencies) {
    ObjectIdentity keyIdentity = ObjectIdentity.of(key);
    if (mDependencies == null) { mDependencies = new HashMap<>(); }
    // Clearing replaces the entry with an empty one but keeps its last-seen change id. Without
    // clearing, new dependencies are added to the existing entry.
    if (clearPreviousDependencies) {
      mDependencies.put(keyIdentity, new Entry(mDependencies.get(keyIdentity)));
    }
    else {
      mDependencies.computeIfAbsent(keyIdentity, (k) -> new Entry());
    }
  }
}
