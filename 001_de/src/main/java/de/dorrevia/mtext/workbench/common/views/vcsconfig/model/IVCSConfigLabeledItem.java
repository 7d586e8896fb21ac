/*
 * Declares a display label and an item id; VCSConfigTreeLeaf and VCSConfigListTreeItem implement
 * it.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

public interface IVCSConfigLabeledItem {

	String getLabel();
	String getItemId();

}
