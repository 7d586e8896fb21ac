package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.SyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfEllipseSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Model object that represents an ellipse in a FOCoS forms document fragment
 * 
 */
public class EllipseObject extends AbstractVectorGraphicChildObject {

	public EllipseObject() {
		this(null);
	}
	
    public EllipseObject(GrfEllipseSyntax data) {
    	super(data);
    }
    
	@Override
	SyntaxElement createDefaultData() {
		return new GrfEllipseSyntax();
	}

	/**
	 * Set a new bounding box for the ellipse
	 * 
	 * @param value value that contains the new ellipse bounds
	 */
	@Override
	public void setBounds(Rectangle value) {
		// The element must be a GrfEllipseSyntax.
		GrfEllipseSyntax ellipse = (GrfEllipseSyntax) getElement();
		Point pos = computeElementPosition(value.x, value.y);
		// Position and size are both converted from designer to element coordinates before the
		// device rectangle is built.
		Point size = computeElementSize(value.width, value.height);
		ellipse.setBounds(createDeviceRectangle(pos.x, pos.y, size.x, size.y));
		fireSetBounds();
	}

	/**
	 * Return an integer that represents the start angle for the ellipse
	 * 
	 * @return angle start angle
	 */
	public int getStartAngle() {
		GrfEllipseSyntax ellipse = (GrfEllipseSyntax) getElement();
		return ellipse.getStartAngle();
	}

	/**
	 * Set a new value for the start angle of the ellipse
	 * 
	 * @param value new start angle
	 */
	public void setStartAngle(int value) {
		GrfEllipseSyntax ellipse = (GrfEllipseSyntax) getElement();
		ellipse.setStartAngle(value);
		// Angle changes fire the same bounds notification as setBounds, so listeners for bounds
		// changes also see them.
		fireSetBounds();
	}

	/**
	 * Return an integer that represents the arc angle for the ellipse
	 * 
	 * @return angle arc angle
	 */
	public int getArcAngle() {
		GrfEllipseSyntax ellipse = (GrfEllipseSyntax) getElement();
		return ellipse.getArcAngle();
	}

	/**
	 * Set a new value for the arc angle of the ellipse
	 * 
	 * @param value new arc angle
	 */
	public void setArcAngle(int value)  {
		GrfEllipseSyntax ellipse = (GrfEllipseSyntax) getElement();
		ellipse.setArcAngle(value);
		// The arc angle is stored as given. No range is enforced here.
		fireSetBounds();
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("EllipseObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

}
