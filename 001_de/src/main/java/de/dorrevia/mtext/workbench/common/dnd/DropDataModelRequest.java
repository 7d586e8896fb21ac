/*
 * Carries one data model drop through GEF. The drop listener writes the dragged node data and
 * location, and the edit policy reads them to build commands. Policies recognise it only by
 * REQUEST_TYPE.
 */
package de.dorrevia.mtext.workbench.common.dnd;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;

public class DropDataModelRequest extends Request
{
    private Point mLocation;

    private DataModelDragSourceData mTransferObject;

    /**
     * Stays null until setDataModelResourceName is called.
     */
    private String mDataModelResourceName;

    public static final String REQUEST_TYPE = "DropDataModelRequest"; //$NON-NLS-1$

    public DropDataModelRequest()
    {
        super(REQUEST_TYPE);
        // The location starts at the origin instead of null, so readers get a point until
        // setLocation replaces it.
        this.mLocation = new Point(0, 0);
        // No transfer object exists until the listener sees an event that carries data.
        this.mTransferObject = null;
    }

    /**
     * @return Returns the location.
     */
    public Point getLocation()
    {
        return this.mLocation;
    }

    /**
     * Drop location
     * 
     * @param location The location to set.
     */
    public void setLocation(Point location)
    {
        this.mLocation = location;
    }

    /**
     * @return Returns the transfer object.
     */
    public DataModelDragSourceData getTransferObject()
    {
        return this.mTransferObject;
    }

    /**
     * @param transferObject The transfer object to set.
     */
    public void setTransferObject(DataModelDragSourceData transferObject)
    {
        this.mTransferObject = transferObject;
    }

    public String getDataModelResourceName()
    {
        return this.mDataModelResourceName;
    }

    public void setDataModelResourceName(String dataModelResourceName)
    {
        this.mDataModelResourceName = dataModelResourceName;
    }
}
