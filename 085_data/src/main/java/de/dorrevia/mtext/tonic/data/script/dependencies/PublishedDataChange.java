package de.dorrevia.mtext.tonic.data.script.dependencies;

/**
 * Singleton change that carries no node. PublishedDataDependency matches it by type.
 */
public class PublishedDataChange implements DataChange {
	/**
	 * Shared change signalling that the published data has changed.
	 */
	public static final PublishedDataChange INSTANCE = new PublishedDataChange();

	private PublishedDataChange() {
	}

}
