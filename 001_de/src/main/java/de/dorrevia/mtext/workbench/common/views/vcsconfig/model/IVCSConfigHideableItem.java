/*
 * Declares one boolean query, isChildModified, for config tree items.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

public interface IVCSConfigHideableItem {
	
	boolean isChildModified();

}
