/*
 * Adds to the count sequence bounds a flag saying whether the sequence restarts when a document
 * collection starts.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

public class SequenceOfDocumentCollectionConfiguration extends SequenceConfiguration {

    private static final long serialVersionUID = 1L;
    /**
     * Stays false unless set.
     */
    private boolean resetAtDocumentCollectionStart;

    
    public boolean isResetAtDocumentCollectionStart() {
        return resetAtDocumentCollectionStart;
    }

    
    public void setResetAtDocumentCollectionStart(boolean resetAtDocumentCollectionStart) {
        this.resetAtDocumentCollectionStart = resetAtDocumentCollectionStart;
    }


}
