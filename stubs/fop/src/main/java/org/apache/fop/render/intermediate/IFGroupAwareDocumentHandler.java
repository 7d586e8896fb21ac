package org.apache.fop.render.intermediate;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface IFGroupAwareDocumentHandler {

    /** Starts a group of page sequences (for example one document of a print job). */
    void startPageSequenceGroup() throws IFException;

    /** Ends the current group of page sequences. */
    void endPageSequenceGroup() throws IFException;
}
