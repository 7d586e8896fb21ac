/*
 * Holds two page-position settings, one for the document and one for the group, on top of the
 * grouping configuration, and gives fixed answers about how the extension is scheduled. inherit
 * fills whichever of the two settings is still null from a parent, so a child keeps what it set
 * and takes the rest; the parent's objects are assigned by reference, not copied.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;

import java.io.Serializable;

public class DocumentAndGroupPagePositionConfiguration extends GroupingExtensionConfiguration implements Serializable {
  	private static final long serialVersionUID = 1L;

	// General Position image Configuration
	private PagePositionConfiguration pagePositionConfiguration;
	private PagePositionConfiguration groupPagePositionConfiguration;
	

	/**
	 * A null parent leaves this object unchanged. Each field is checked on its own, so a child
	 * that set only the group position still gets the parent's document position.
	 */
	public void inherit(DocumentAndGroupPagePositionConfiguration parent) {
		if (parent == null) return;
		if (pagePositionConfiguration == null) pagePositionConfiguration = parent.pagePositionConfiguration;
		if (groupPagePositionConfiguration == null) groupPagePositionConfiguration = parent.groupPagePositionConfiguration;
	}	

	@Override
	public String toString() {
		return super.toString() +
				", DocumentAndGroupPagePositionConfiguration: " +
				", pagePositionConfiguration: " + pagePositionConfiguration +  
				", groupName: " + groupName + 
				", groupPagePositionConfiguration: " + groupPagePositionConfiguration ;
	}

	public PagePositionConfiguration getPagePositionConfiguration() {
		return pagePositionConfiguration;
	}

	public void setPagePositionConfiguration(
			PagePositionConfiguration pagePositionConfiguration) {
		this.pagePositionConfiguration = pagePositionConfiguration;
	}

	public PagePositionConfiguration getGroupPagePositionConfiguration() {
		return groupPagePositionConfiguration;
	}

	public void setGroupPagePositionConfiguration(
			PagePositionConfiguration groupPagePositionConfiguration) {
		this.groupPagePositionConfiguration = groupPagePositionConfiguration;
	}

	public boolean canRunParallel() {
		return true;
	}

	public boolean executeInNewPass() {
		return false;
	}

	public boolean executeNextExtensionInNewPass() {
		return false;
	}

    /**
     * A new one-element array is built on each call, so a caller that changes it does not affect
     * later calls.
     */
    public int[] getEventsToCall() {
        return new int[] { 2 };        
    }
}
