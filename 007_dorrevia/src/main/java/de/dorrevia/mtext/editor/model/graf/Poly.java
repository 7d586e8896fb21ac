/*
 * Base for shapes described by an ordered list of integer points. The bounding box starts at the
 * first point and grows with each added point, so it always covers them. The coordinate arrays
 * give offset copies for drawing, and getPoints gives a read-only view for package code.
 */
package de.dorrevia.mtext.editor.model.graf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Poly extends AttributedGrafObject {
    private final ArrayList mPoints = new ArrayList();

    protected Poly(Geometry.Vector2Dint point, PaintAttributes attr) {
        this(point.x(), point.y(), attr);
    }

    public Poly(int x1, int y1, PaintAttributes attr) {
        // A degenerate box at the first point, which addPoint then widens.
        super(new BoundingBox(x1, y1, x1, y1), attr);
        this.addPoint(x1, y1);
    }

    /**
     * The box is taken as given and not recomputed, so the caller must pass one that already
     * covers the copied points.
     */
    Poly(BoundingBox box, List points, PaintAttributes attr) {
        super(box, attr);
        mPoints.addAll(points);
    }

    public void addPoint(int x1, int y1) {
        Geometry.Vector2Dint point = new Geometry.Vector2Dint(x1, y1);
        this.addPoint(point);
    }

    public void addPoint(Geometry.Vector2Dint point) {
        mPoints.add(point);
        // Union keeps the box covering every point added so far.
        mBoundingBox = mBoundingBox.getUnion(point);
    }


    public int getPointCount() {
        return mPoints.size();
    }

    public Geometry.Vector2Dint getPoint(int index) {
        return (Geometry.Vector2Dint) mPoints.get(index);
    }

    /**
     * Stellt ein int-Array mit X-Koordinaten zur Verfügung.
     * 
     * @param x
     *            Verschiebung in x-Richtung
     * @return das int-Array
     */
    public int[] getXArray(int x) {
        // For example, points (10,5) and (20,7) with getXArray(3) give [13,23].
        int[] mpx = new int[mPoints.size()];
        for (int i = 0; i < mPoints.size(); i++) {
            mpx[i] = ((Geometry.Vector2Dint) mPoints.get(i)).x() + x;
        }
        return mpx;
    }

    /**
     * Stellt ein int-Array mit Y-Koordinaten zur Verfügung.
     * 
     * @param y
     *            Verschiebung in y-Richtung
     * @return das int-Array
     */
    public int[] getYArray(int y) {
        int[] mpy = new int[mPoints.size()];
        for (int i = 0; i < mPoints.size(); i++) {
            mpy[i] = ((Geometry.Vector2Dint) mPoints.get(i)).y() + y;
        }
        return mpy;
    }

    /**
     * The public constructors always add one point, so this works for them. An empty list passed
     * to the package constructor makes get(-1) throw.
     */
    public Geometry.Vector2Dint getLastPoint() {
        return (Geometry.Vector2Dint) mPoints.get(mPoints.size() - 1);
    }

    /**
     * Stellt eine unveränderliche Sicht auf die Punkte bereit.
     * 
     * @return the list
     */
    List getPoints() {
        // The view shows later addPoint calls, but callers cannot change the list through it.
        return Collections.unmodifiableList(mPoints);
    }
    
}
