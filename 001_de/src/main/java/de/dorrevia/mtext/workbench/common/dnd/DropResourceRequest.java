package de.dorrevia.mtext.workbench.common.dnd;

import org.eclipse.core.resources.IResource;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;

/**
 * The request for the {@link DropResourceEditPolicy}.
 */
public class DropResourceRequest extends Request {
	private Point mLocation;
	private IResource[] mResources;

	/**
	 * Must equal the literal DropResourceEditPolicy compares against, or that policy ignores the
	 * request.
	 */
	public final static String REQUEST_TYPE = "DropResourceRequest";
	
	public final static String VARIABLE_REQUEST_DATA_KEY = "variable_data_key";

	public DropResourceRequest() {
		super(REQUEST_TYPE);

		// These defaults give a request read before its first update a location and an empty,
		// non-null resource array.
		mLocation = new Point(0, 0);
		mResources = new IResource[0];
	}

	/**
	 * Gets the drop location.
	 * 
	 * @return The point
	 */
	public Point getLocation() {
		return mLocation;
	}

	/**
	 * Sets the location.
	 * 
	 * @param location
	 *            the point
	 */
	public void setLocation(Point location) {
		mLocation = location;
	}

	/**
	 * Gets the list of dropped resources.
	 * 
	 * @return array of resources
	 */
	public IResource[] getResources() {
		return mResources;
	}

	/**
	 * Sets the list of dropped resources.
	 * 
	 * @param resources
	 *            array of resources
	 */
	public void setResources(IResource[] resources) {
		// Keeps a copy so later changes to the caller's array don't reach the request. Null stays
		// null, and the policy checks for it.
		mResources = resources == null ? null : resources.clone();
	}
}
