package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.List;

/*
 * A class that manages dependencies collection activities
 * 
 * The model of collecting dependencies is based on a context approach, i.e. all
 * dependencies are added to the current DependenciesCollector instance.
 *
 */
public class DependenciesCollector implements Context
{
  private final Object mKey;
  private final Dependencies mDependencies;

  public DependenciesCollector(Object key, Dependencies dependencies) {
    mKey = key;
    mDependencies = dependencies;
  }

  public void add(Dependency dependency) {
    // With null Dependencies the collector is still pushed but records nothing.
    if (mDependencies != null) { mDependencies.add(mKey, dependency); }
  }

  /**
   * Clears the dependencies previously collected for the key before collecting again.
   */
  public void start() { 
    start(true);
  }

  public void start(boolean clearPreviousDependencies) { 
    if (mDependencies != null) { 
      mDependencies.startCollecting(mKey, clearPreviousDependencies);
    }
    // Pushed after the entry is prepared. finish pops the entry for this class again.
    ContextRegistry.getInstance().push(DependenciesCollector.class, this); 
  }

  public void finish() { ContextRegistry.getInstance().pop(DependenciesCollector.class); }

  public static DependenciesCollector get() {
    return ContextRegistry.getInstance().get(DependenciesCollector.class);
  }

  /**
   * Returns all active collectors
   */
  public static List<DependenciesCollector> getAll() {
    return ContextRegistry.getInstance().getAll(DependenciesCollector.class);
  }

  /**
   * Returns the active collectors keys
   */
  public static List<Object> getActiveScope() {
    List<Object> result = new ArrayList<>();
    List<DependenciesCollector> activeCollectors = getAll();
    for (DependenciesCollector dependenciesCollector : activeCollectors) {
      result.add(dependenciesCollector.mKey);
    }
    return result;
  }
}
