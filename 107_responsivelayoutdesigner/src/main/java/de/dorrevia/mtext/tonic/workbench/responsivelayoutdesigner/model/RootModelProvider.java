/*
 * Provides access to the top-level responsive layout model.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model;

public interface RootModelProvider {
	public ResponsiveLayoutModel getRoot();
}
