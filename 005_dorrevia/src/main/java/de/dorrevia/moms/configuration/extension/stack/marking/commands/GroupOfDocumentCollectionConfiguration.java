package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

/**
 * Currently this class only carries the start value of the document group
 * number.
 */
public class GroupOfDocumentCollectionConfiguration extends ConfigurablePositionGroupCommandConfiguration implements
        Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Group numbering starts at 1 by default; any int is accepted.
     */
    private int firstGroupNo=1;

    public int getFirstGroupNo() {
        return firstGroupNo;
    }
    public void setFirstGroupNo(int firstGroupNo) {
        this.firstGroupNo = firstGroupNo;
    }
    /**
     * Appends the start number after the superclass text.
     */
    public String toString() {
        return super.toString()+", firstGroupNo: "+this.firstGroupNo;
    }
}
