package org.apache.fop.render.intermediate;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface IFFlushBordersPainter {

    /** Paints the borders collected so far. */
    void flushBorders() throws IFException;
}
