package de.dorrevia.mtext.editor.model.graf;

/**
 * This abstract class represents a rectangular graf object
 */
public abstract class Rectangle extends AttributedGrafObject {

    /**
     * The integer coordinates of the rectangle
     */

    private final Geometry.Rect mRect;

    /**
     * Constructs a rectangle object with the given attributes
     * @param x1 the first x coordinate
     * @param y1 the first y coordinate
     * @param x2 the second x coordinate
     * @param y2 the second y coordinate
     * @param attrs the graf object's attributes
     */
    Rectangle(final int x1
            , final int y1
            , final int x2
            , final int y2
            , final PaintAttributes attrs) {
        // The bounding box and mRect start from the same four coordinates. Subclasses may later
        // enlarge mBoundingBox, as Symbol does, while mRect keeps the given corners.
        super(new BoundingBox(x1, y1, x2, y2), attrs);
        // mRect is final, so the coordinates never change. Transformations and attribute changes
        // build new objects instead.
        mRect = new Geometry.Rect(x1, y1, x2, y2);
    }

    /**
     * Returns the first x coordinate
     * @return the first x coordinate
     */
    public int x1() {
        return mRect.x1();
    }

    /**
     * Returns the first y coordinate
     * @return the first y coordinate
     */
    public int y1() {
        return mRect.y1();
    }

    /**
     * Returns the second x coordinate
     * @return the second x coordinate
     */
    public int x2() {
        return mRect.x2();
    }

    /**
     * Returns the second y coordinate
     * @return the second y coordinate
     */
    public int y2() {
        return mRect.y2();
    }

    /**
     * Returns the rectangle's width.
     * @return the rectangle's width
     */
    public int width() {
        return mRect.width();
    }

    /**
     * Returns the rectangle's height.
     * @return the rectangle's height
     */
    public int height() {
        return mRect.height();
    }

    /**
     * Returns the rect's min vector
     * @return the rect's min vector
     */
    public Geometry.Vector2Dint getMin() {
        return mRect.getMin();
    }

    /**
     * Returns the rect's max vector
     * @return the rect's max vector
     */
    public Geometry.Vector2Dint getMax() {
        return mRect.getMax();
    }

}
