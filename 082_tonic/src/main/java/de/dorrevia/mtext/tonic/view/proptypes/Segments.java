/*
 * Abstract indexed container of view line segments; subclasses supply the storage behind add, size
 * and get.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.border.LineSegment;
import de.dorrevia.mtext.tonic.format.border.ViewLineSegment;

public abstract class Segments<T extends ViewLineSegment> {
    public abstract void add(T item);

    public abstract int size();

    public boolean isEmpty() {
        return size() == 0;
    }

    public abstract T get(int i);

    public static Segments prepareViewSegments(BoundaryCommand boundary) {
        // Translates the boundary's own segments in place to coordinates relative to its left and
        // top, then returns that same object.
        Segments<LineSegment> segments = boundary.getLineSegments();
        for (int i=0; i < segments.size(); i++) {
            LineSegment segment = segments.get(i);
            segment.translateAbsoluteToRelative(boundary.getLeft(), boundary.getTop());
        }
        return segments;
    }
}
