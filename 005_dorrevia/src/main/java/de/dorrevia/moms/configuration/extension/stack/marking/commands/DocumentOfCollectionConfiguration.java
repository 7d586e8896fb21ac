package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

/**
 * Currently this class only carries the start value of the document number.
 */
public class DocumentOfCollectionConfiguration extends ConfigurablePositionCommandConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Numbering starts at 1 by default; zero or negative values are not rejected.
     */
    private int firstDocumentNo=1;

    public int getFirstDocumentNo() {
        return firstDocumentNo;
    }


    public void setFirstDocumentNo(int firstDocumentNo) {
        this.firstDocumentNo = firstDocumentNo;
    }

}
