package org.apache.fop.render.intermediate;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface IFContentHidingPainter extends IFPainter {

    /** Content painted from now on until endHiddenContent is not shown. */
    void startHiddenContent() throws IFException;

    /** Ends the hidden content. */
    void endHiddenContent() throws IFException;
}
