package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Point;

/**
 * Beschreibt die Position einer Toolbar.
 */
public class ToolbarLocation
{
    private final Point mFloatingLocation;    
    private final Point mDockedLocation;
    private final boolean mFloating;
    
    /**
     * Erzeugt einen neues ToolbarLocation.
     * @param floatingLocation Position des frei-fliegenden Rahmens
     * @param dockedLocation Position des angedockten Rahmens
     * @param floating True, wenn der Toolbar-Rahmen frei-fliegend ist.
     */
    public ToolbarLocation(Point floatingLocation, Point dockedLocation, boolean floating)
    {
        // Either location may be null; toString leaves that field empty.
        mFloatingLocation = floatingLocation;
        mDockedLocation = dockedLocation;
        mFloating = floating;
    }
    
    public Point getFloatingLocation()
    {
        return mFloatingLocation;
    }

    public Point getDockedLocation()
    {
        return mDockedLocation;
    }

    public boolean isFloating()
    {
        return mFloating;
    }
    
    /**
     * Yields "floating;floatingLocation;dockedLocation" using Point's own text form, e.g.
     * "false;;" when both locations are null.
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(Boolean.toString(mFloating));
        result.append(";");
        if (mFloatingLocation != null)
            result.append(mFloatingLocation);
        result.append(";");
        if (mDockedLocation != null)
            result.append(mDockedLocation);
        
        return result.toString();
    }
}
