package de.dorrevia.mtext.editor.model.graf;

/**
 * Represents a round rectangle grafik object.
 */
public class RoundRectangle extends Rectangle {

    /**
     * The radius of the graphical object
     */
    private final int mRadius;

    /**
     * Constructs a new round rectangle
     * @param x1 the first x coordinate
     * @param y1 the first y coordinate
     * @param x2 the second x coordinate
     * @param y2 the second y coordinate
     * @param l the radius of the rectangle. Note that the diameter of the rectangle
     * is 2 times l, just like M3Text works.
     * @param attr the graf object's attributes
     */
    public RoundRectangle(final int x1
            , final int y1
            , final int x2
            , final int y2
            , final int l
            , final PaintAttributes attr) {
        super(x1, y1, x2, y2, attr);
        // The radius is stored as given. The serializer writes twice this value as the diameter.
        mRadius = l;
    }

    /**
     * Returns the rectangle's radius
     * @return the rectangle's radius
     */
    public int getRadius() {
        return mRadius;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getType()
     */
    public GrafObjectType getType() {
        return GrafObjectType.ROUND_RECTANGLE;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getTransformed(Geometry.Matrix2DHfloat)
     */
    public GrafObject getTransformed(final Geometry.Matrix2DHfloat matrix) {
        if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix)) {
            return this;
        }
        // Only the two corners are transformed and a new rectangle is built from them. The radius
        // is carried over without being scaled by the matrix.
        final Geometry.Vector2Dint newMin = Geometry.vectorTransform(getMin(), matrix);
        final Geometry.Vector2Dint newMax = Geometry.vectorTransform(getMax(), matrix);
        final RoundRectangle result = new RoundRectangle(
                newMin.x()
                , newMin.y()
                , newMax.x()
                , newMax.y()
                , mRadius
                , getPaintAttributes());
        return result;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObject#getModifiedAttributes(de.dorrevia.mtext.editor.model.graf.PaintAttributes)
     */
    public AttributedGrafObject getModifiedAttributes(PaintAttributes attributes) {
        // Corners and radius are copied unchanged; only the attributes differ.
        return new RoundRectangle(
                x1()
                , y1()
                , x2()
                , y2()
                , getRadius()
                , attributes);
    }


}
