/*
 * Holds four flags choosing which group values to save: id, position, document count and sheet
 * count. It inherits the grouping settings and appends the flags to the parent's `toString` text.
 * The scheduling answers are fixed whatever the flags are: one event code, 2, parallel runs
 * allowed, and no new pass for this extension or the next.
 */
package de.dorrevia.moms.configuration.extension.stack;

import java.io.Serializable;

public class GroupValuesSaverConfiguration extends GroupingExtensionConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean setGroupId;
    private boolean setGroupPosition;
    private boolean setGroupDocumentCount;
    private boolean setGroupSheetCount;

    public String toString() {
        return super.toString() + ", setGroupId: " + setGroupId + ", setGroupPosition: "
                + setGroupPosition + ", setGroupDocumentCount: " + setGroupDocumentCount + ", setGroupSheetCount: " + setGroupSheetCount;
    }

    public boolean isSetGroupId() {
        return setGroupId;
    }

    public void setSetGroupId(boolean setGroupId) {
        this.setGroupId = setGroupId;
    }

    public boolean isSetGroupPosition() {
        return setGroupPosition;
    }

    public void setSetGroupPosition(boolean setGroupPosition) {
        this.setGroupPosition = setGroupPosition;
    }

    public boolean isSetGroupDocumentCount() {
        return setGroupDocumentCount;
    }

    public void setSetGroupDocumentCount(boolean setGroupDocumentCount) {
        this.setGroupDocumentCount = setGroupDocumentCount;
    }

    public boolean isSetGroupSheetCount() {
        return setGroupSheetCount;
    }

    public void setSetGroupSheetCount(boolean setGroupSheetCount) {
        this.setGroupSheetCount = setGroupSheetCount;
    }

    /**
     * Builds a fresh array on each call, so a caller that changes it does not affect other
     * callers.
     */
    public int[] getEventsToCall() {
        return new int[] { 2 };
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
}
