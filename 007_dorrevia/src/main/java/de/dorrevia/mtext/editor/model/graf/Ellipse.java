package de.dorrevia.mtext.editor.model.graf;

/**
 * Represents an ellipse, or an arc of one, given by its bounding rectangle.
 */
public class Ellipse extends Rectangle {

    /**
     * The angle the arc starts at, in degrees
     */
    private final int mStartAngle;

    /**
     * The angle the arc spans, in degrees; 0 means the full ellipse
     */
    private final int mArcAngle;

    /**
     * Constructs a new ellipse
     * @param x1 the first x coordinate of the bounding rectangle
     * @param y1 the first y coordinate of the bounding rectangle
     * @param x2 the second x coordinate of the bounding rectangle
     * @param y2 the second y coordinate of the bounding rectangle
     * @param startAngle the angle the arc starts at, in degrees
     * @param arcAngle the angle the arc spans, in degrees; 0 for the full ellipse
     * @param attr the graf object's attributes
     */
    public Ellipse(final int x1
            , final int y1
            , final int x2
            , final int y2
            , final int startAngle
            , final int arcAngle
            , final PaintAttributes attr) {
        super(x1, y1, x2, y2, attr);
        mStartAngle = startAngle;
        mArcAngle = arcAngle;
    }

    public int getStartAngle() {
        return mStartAngle;
    }

    public int getArcAngle() {
        return mArcAngle;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getType()
     */
    public GrafObjectType getType() {
        return GrafObjectType.ELLIPSE;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getTransformed(Geometry.Matrix2DHfloat)
     */
    public GrafObject getTransformed(final Geometry.Matrix2DHfloat matrix) {
        if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix)) {
            return this;
        }
        final Geometry.Vector2Dint newMin = Geometry.vectorTransform(getMin(), matrix);
        final Geometry.Vector2Dint newMax = Geometry.vectorTransform(getMax(), matrix);
        return new Ellipse(newMin.x(), newMin.y(), newMax.x(), newMax.y(), mStartAngle, mArcAngle,
                getPaintAttributes());
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObject#getModifiedAttributes(PaintAttributes)
     */
    public AttributedGrafObject getModifiedAttributes(PaintAttributes attributes) {
        return new Ellipse(x1(), y1(), x2(), y2(), mStartAngle, mArcAngle, attributes);
    }
}
