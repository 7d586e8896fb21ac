/*
 * Pairs one batch of changes with a memo that maps each dependency already examined to whether it
 * interferes. Dependencies fills this memo, so each dependency is evaluated at most once per
 * context.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataChangeContext {
	private final List<DataChange> mChanges;
	private final Map<Dependency, Boolean> mExploredDependencies;

	public DataChangeContext(List<DataChange> changes) {
		mChanges = changes;
		mExploredDependencies = new HashMap<>();
	}

	public List<DataChange> getChanges() {
		return mChanges;
	}

	public Map<Dependency, Boolean> getExploredDependencies() {
		return mExploredDependencies;
	}

}
