package de.dorrevia.mtext.tonic.data.script.dependencies;

import java.util.Collections;
import java.util.Set;

public interface Dependency {

	/**
	 * Returns true, when the given data change interferes with this dependency.
	 */
	boolean interferesWith(DataChange change);

	/**
	 * Returns transitive dependencies.
	 */
	default Set<Dependency> getTransitiveDependencies() {
		// With no transitive dependencies, exploration stops at this dependency.
		return Collections.emptySet();
	}

	/**
	 * Resets the dependency w.r.t. the current discovered changes.
	 */
	default void reset() {
	}

}
