package de.dorrevia.mtext.editor.view;

/**
 * Holds the offset between two points together with a priority. Subclasses decide how two
 * distances compare.
 */
abstract class Distance
{

    static final int PRIORITY_LOWEST = 0;
    static final int PRIORITY_TABLECELL = 1;
    static final int PRIORITY_IMAGE = 2;

    double mDistance;
    protected int mDx;
    protected int mDy;
    protected int mPriority;

    /**
     * Creates a new distance instance.
     */
    public Distance()
    {
        // Everything starts at the maximum, so any real measured distance counts as closer.
        mDistance = Double.MAX_VALUE;
        mDx = Integer.MAX_VALUE;
        mDy = Integer.MAX_VALUE;
        mPriority = PRIORITY_LOWEST;
    }

    /**
     * Creates a new distance instance with the given distance.
     */
    public Distance(Distance distance)
    {
        this();
        setDistance(distance);
    }

    /**
     * Creates a new distance instance with the given distance.
     * 
     * @param dx
     *            x offset
     * @param dy
     *            y offset
     */
    public Distance(int dx, int dy)
    {
        this();
        setDistance(dx, dy);
    }
    
    public Distance(int dx, int dy, int priority)
    {
        this();
        setDistance(dx, dy);
        setPriority(priority);
    }

    /**
     * Returns the ABSOLUTE distance.
     * 
     * @return the distance result.
     */
    protected double getAbsDistance()
    {
        // This is the squared value from calcAbsDistance, not the Euclidean length.
        return mDistance;
    }

    public void setDistance(Distance distance)
    {
        // The priority is copied along with the offsets.
        setDistance(distance.mDx, distance.mDy);
        setPriority(distance.mPriority);
    }
    
    public void setDistance(int dx, int dy, int priority)
    {
        setDistance(dx,dy);
        setPriority(priority);
    }

    public void setDistance(int dx, int dy)
    {
        // Only the magnitudes are kept, so the direction of the offset is lost.
        mDx = Math.abs(dx);
        mDy = Math.abs(dy);

        mDistance = calcAbsDistance(dx, dy);
    }
    
    public void setPriority(int priority)
    {
        mPriority = priority;
    }

    /**
     * Return true when this distance is closer than the given one.
     */
    public abstract boolean isCloser(Distance distanceResult);

    /**
     * Return true when this distance is closer or equal to the given one.
     */
    public abstract boolean isCloserOrEqual(Distance distanceResult);

    /**
     * Return true when this distance is closer or equal to the given one.
     */
    public abstract boolean isCloserOrEqual(int dx, int dy, int priority);

    /**
     * Return true when this distance is closer than the given one.
     */
    public abstract boolean isCloser(int dx, int dy);

    /**
     * Return true when this is bigger (= have a farther distance) than the
     * given distance.
     */
    public abstract boolean isBigger(Distance distanceResult);

    /**
     * Return true when this is bigger (= have a farther distance) than the
     * given distance.
     */
    public abstract boolean isBigger(int dx, int dy);

    static double calcAbsDistance(int dx, int dy)
    {
        // The value is squared and no root is taken, which keeps the ordering the same: dx 3 and
        // dy 4 give 25. Casting to double before multiplying avoids int overflow; 50000 * 50000
        // would overflow an int.
        return dx * (double) dx + dy * (double) dy;
    }
}
