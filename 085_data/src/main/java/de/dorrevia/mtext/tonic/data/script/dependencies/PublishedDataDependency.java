/*
 * Shared dependency that reports interference only for the PublishedDataChange marker, whatever
 * node is involved.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

public class PublishedDataDependency implements Dependency {
	public static final PublishedDataDependency INSTANCE = new PublishedDataDependency();

	private PublishedDataDependency() {
	}

	@Override
	public boolean interferesWith(DataChange change) {
		return change instanceof PublishedDataChange;
	}

}
