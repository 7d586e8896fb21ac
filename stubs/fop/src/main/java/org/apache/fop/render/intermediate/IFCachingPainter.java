package org.apache.fop.render.intermediate;

import java.awt.Point;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface IFCachingPainter {

    /**
     * Starts a segment of painting that the painter may keep under the key and repeat.
     *
     * @param location the position of the segment
     * @param key the key of the segment
     * @return true if the segment is already cached and was repeated, so its content can be
     *         skipped
     */
    boolean startCachedSegment(Point location, String key) throws IFException;

    /** Ends the current cached segment. */
    void endCachedSegment() throws IFException;
}
