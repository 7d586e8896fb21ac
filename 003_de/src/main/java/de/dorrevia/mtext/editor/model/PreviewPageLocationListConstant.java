package de.dorrevia.mtext.editor.model;

/**
 * This list contains a constant location and consequently consists only of one location.
 */
public class PreviewPageLocationListConstant extends PreviewPageLocationList
{
    /**
     * The constant location of this list 
     */
    private final PreviewPageLocation mLocation; 

    /**
     * List containing only {@link PreviewPageLocation#NOT_SET_LOCATION}
     */
    public static final PreviewPageLocationList NOT_SET_LOCATION = new PreviewPageLocationListConstant(PreviewPageLocation.NOT_SET_LOCATION);

    /**
     * List containing only the not set vertical location
     */
    public static final PreviewPageLocationList NOT_SET_VERTICAL_LOCATION = new PreviewPageLocationListConstant(PreviewPageLocation.NOT_SET_VERTICAL_LOCATION);
    

    /**
     * Create list with single location.
     * @param location the single location
     */
    public PreviewPageLocationListConstant(PreviewPageLocation location)
    {
        // No null check; a null location is returned for every index.
        mLocation = location;
    }
    
    /**
     * @see PreviewPageLocationList#getCount()
     */
    public int getCount()
    {
        // Always exactly one entry.
        return 1;
    }
    
    /**
     * @see PreviewPageLocationList#get(int)
     */
    public PreviewPageLocation get(int index)
    {
        // The index is ignored, so any value, even a negative one, returns the same location.
        return mLocation;
    }

}
