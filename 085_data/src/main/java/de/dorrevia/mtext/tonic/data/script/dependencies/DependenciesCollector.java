package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Context that, between start and finish, is registered in ContextRegistry under its class. Code
 * running meanwhile can find it with get and record dependencies for mKey through add. start
 * pushes it and finish pops it, so the two must be called in pairs. getActiveScope returns the
 * keys of all registered collectors, in the order getAll gives them.
 */
public class DependenciesCollector implements Context {
	private final Object mKey;
	private final Dependencies mDependencies;

	public DependenciesCollector(Object key, Dependencies dependencies) {
		mKey = key;
		mDependencies = dependencies;
	}

	public void add(Dependency dependency) {
		// With no Dependencies the collector is still registered, but additions are dropped.
		if (mDependencies != null) {
			mDependencies.add(mKey, dependency);
		}
	}

	public void start() {
		// Defaults to clearing the key's earlier dependencies.
		start(true);
	}

	public void start(boolean clearPreviousDependencies) {
		if (mDependencies != null) {
			mDependencies.startCollecting(mKey, clearPreviousDependencies);
		}
		ContextRegistry.getInstance().push(DependenciesCollector.class, this);
	}

	public void finish() {
		ContextRegistry.getInstance().pop(DependenciesCollector.class);
	}

	public static DependenciesCollector get() {
		return ContextRegistry.getInstance().get(DependenciesCollector.class);
	}

	public static List<DependenciesCollector> getAll() {
		return ContextRegistry.getInstance().getAll(DependenciesCollector.class);
	}

	public static List<Object> getActiveScope() {
		List<Object> result = new ArrayList<>();
		List<DependenciesCollector> activeCollectors = getAll();
		for (DependenciesCollector dependenciesCollector : activeCollectors) {
			result.add(dependenciesCollector.mKey);
		}
		return result;
	}

}
