package de.dorrevia.mtext.tonic.format.dimension;

/**
 * A class which can return the current main content size.
 */
public interface ContentSizeAware {
	/**
	 * Returns the current main content size, which extends in the main dimension (horizontal, vertical).
	 */
	int getContentSize();
}
