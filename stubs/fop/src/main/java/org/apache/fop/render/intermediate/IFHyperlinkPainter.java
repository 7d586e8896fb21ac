package org.apache.fop.render.intermediate;

import org.apache.fop.render.intermediate.extensions.Hyperlink;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface IFHyperlinkPainter {

    /** Content painted from now on until endHyperlinkContent links to the hyperlink's target. */
    void startHyperlinkContent(Hyperlink hyperlink) throws IFException;

    /** Ends the innermost hyperlink content. */
    void endHyperlinkContent() throws IFException;

    /** Places a named anchor (a link target) at the current position. */
    void renderNamedAnchor(String anchor) throws IFException;
}
