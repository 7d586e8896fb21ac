package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

/**
 * This immutable class is used to describe a location which shall be set for
 * the preview within a preview page.
 *
 */
public class PreviewPageLocation
{
    /* The location to use */
    private final Point mLocation;

    /* The type of location */
    private final PreviewPageLocationType mType;
    
    /* true if the used position shall be stored after setting to this location or
     * just be forgotten
     */
    private final boolean mStorePrevious;
    
    /**
     * Location of type current location at (Integer.MIN_VALUE, Integer.MIN_VALUE)
     * marking that no location has been set
     */
    public static final PreviewPageLocation NOT_SET_LOCATION = new PreviewPageLocation();

    /**
     * Location of type current vertical location at (0, 0)
     */
    static final PreviewPageLocation NOT_SET_VERTICAL_LOCATION = new PreviewPageLocation(
        PreviewPageLocationType.CURRENT_VERTICAL_LOCATION, new Point(0,0));


    /**
     * Create new instance of class which does not store the previous location.
     * @param type type of location
     * @param location the location
     */
    PreviewPageLocation(PreviewPageLocationType type, Point location)
    {
        // Equivalent to passing store false.
        this(type, location, false);
    }

    /**
     * Create new instance of class.
     * @param type type of location
     * @param location the location
     * @param store true if the current location from which this location has been called shall be stored
     */
    PreviewPageLocation(PreviewPageLocationType type, Point location, boolean store)
    {
        // The Point is stored as given, and no argument is checked for null.
        mLocation = location;
        mType = type;
        mStorePrevious = store;
    }
    
    /**
     * Default constructor used for the not set location
     */
    private PreviewPageLocation()
    {
        // Minimum int coordinates mark "not set"; there is no equals override, so compare with
        // NOT_SET_LOCATION by identity.
        mLocation = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
        mType = PreviewPageLocationType.CURRENT_LOCATION;
        mStorePrevious = false;
    }
    
    /**
     * Returns the location to use
     * @return The location
     */
    public Point getLocation()
    {
        return mLocation;
    }
    
    /**
     * Get the type 
     * @return The type
     */
    public PreviewPageLocationType getType()
    {
        return mType;
    }
    
    /**
     * Returns true if previous position shall be stored.
     * @return true if store flag is set.
     */
    public boolean isStorePrevious()
    {
        return mStorePrevious;
    }
    
    /**
     * Returns String representation of this object.
     * @return The String representation
     */
    public String toString()
    {
        // Throws if the type or location is null, since neither is checked in the constructors.
        return "Location " + mType.toString() + " at " + mLocation.toString()
            + (mStorePrevious?"(store)":"");
    }
}
