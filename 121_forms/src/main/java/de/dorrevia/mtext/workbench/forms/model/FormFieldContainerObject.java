/*
 * Models a form field container whose designer bounds are kept in a local rectangle rather than in
 * the syntax element. The location comes from the element's view position, and the size comes from
 * an image measured in pixels. The constructor and setElement both refresh the location.
 * setPosition writes a new coordinate back to the element and then refreshes the location again.
 * setBounds discards its input, so the bounds change only through setPosition, updatePosition and
 * updateBoundsFromImage. Anchor and interactivity accessors read and write the element directly.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * Model object that represents a FOCoS form field container
 * 
 */
public class FormFieldContainerObject extends SimpleObject {

	
    /**
     * Shared by updatePosition, updateBoundsFromImage and getOriginalBounds; stays empty until a
     * view position or an image is applied.
     */
    private Rectangle mBounds = new Rectangle(0, 0, 0, 0);

    public FormFieldContainerObject(ISyntaxElement data) {
    	super(data);
    	updatePosition();
    }

	public FormFieldContainerObject() {
		this(null);
	}

	/**
	 * Update the position of the form field container from its view position
	 */
    public void updatePosition() {
		FormFieldContainerSyntax element = (FormFieldContainerSyntax) getElement();
    	Point position = element.getViewPosition();
		// Without a view position the previous location is kept; this method never touches the
		// size.
		if (position != null) {
			mBounds.x = position.getX();
			mBounds.y = position.getY();
		}
		
    }
    
	@Override
	void setElement(ISyntaxElement data) {
		super.setElement(data);
    	updatePosition();
	}

	@Override
	ISyntaxElement createDefaultData() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("FormFieldContainerObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

	/**
	 * Ignore the bounds
	 * 
	 * @param value ignored
	 */
	@Override
	public void setBounds(Rectangle value) {
		// noop, ignore
	}
	
	/**
	 * Returns the position and size of the form field container object
	 * 
	 * @return rectangle that contains the actual bounds of the model object
	 */
	@Override
	public Rectangle getOriginalBounds() {
		// Returns the field itself, so a caller that modifies the rectangle changes this object's
		// bounds.
		return mBounds;
	}
	
	/**
	 * Update the size of Form Field Container to the size of Image
	 * it contains.
	 *
	 * @param image
	 */
   public void updateBoundsFromImage(Image image){
	   if(image != null){
    	final org.eclipse.swt.graphics.Rectangle bounds = image.getBounds();
    	// Pixels divided by DPI give inches, which Constants.inchToTwipsI turns into twips; only
    	// the size changes, and a null image leaves it as it was.
    	final int width = Constants.inchToTwipsI( (double) bounds.width / AbstractFormFieldObject.DPI);
		final int height = Constants.inchToTwipsI( (double) bounds.height / AbstractFormFieldObject.DPI);
		mBounds.setSize(width, height) ;	   
	   }
    	
    	
    }
   
   public void setPosition(int newPosition, final boolean horizontal) {
	   	final FormFieldContainerSyntax element = (FormFieldContainerSyntax) getElement();
	   	if( element != null ){
		   	final Point viewPosition = element.getViewPosition();
		   	Point refPoint0 = null;
		   	final Point refPoint1 = element.getPosition();
		   	if( horizontal ){
		   		// A horizontal move keeps the view's y. With a relative anchor, the stored
		   		// position shifts by the same amount as the view: view x 1000, position x 200 and
		   		// newPosition 1500 give position x 1500 - 1000 + 200 = 700. Without one,
		   		// newPosition is stored as it is.
		   		refPoint0 = new Point(newPosition,viewPosition.getY());
	   			final Anchor.Horizontal anchor = getAnchorX();
	   			if( anchor != null && anchor.isRelative() ){
	   				element.setPosition(refPoint0.getX() - viewPosition.getX() + refPoint1.getX(), refPoint1.getY());
	   			} else {
		   			element.setPosition(new Point(newPosition,refPoint1.getY()));
	   			}
		   	} else {
		   		// The vertical case mirrors the horizontal one on the y axis.
		   		refPoint0 = new Point(viewPosition.getX(),newPosition);
	   			final Anchor.Vertical anchor = getAnchorY();
	   			if( anchor != null && anchor.isRelative()){
	   				element.setPosition(refPoint1.getX(), refPoint0.getY() - viewPosition.getY() + refPoint1.getY());
	   			} else {
		   			element.setPosition(new Point(refPoint1.getX(),newPosition));
	   			}
		   	}
		   	// The new view position is stored and then copied into mBounds through updatePosition.
		   	element.setViewPosition(refPoint0);
		   	updatePosition();
	   	} 
   }

	public void setAnchorX(Anchor.Horizontal anchorX) {
		FormFieldContainerSyntax element = (FormFieldContainerSyntax) getElement();
	   	element.setAnchorX(anchorX);
	}

	public void setAnchorY(Anchor.Vertical anchorY) {
		FormFieldContainerSyntax element = (FormFieldContainerSyntax) getElement();
	   	element.setAnchorY(anchorY);
	}
	
	public Anchor.Vertical getAnchorY(){
		FormFieldContainerSyntax element = (FormFieldContainerSyntax) getElement();
	   	return element.getAnchorY();
	}

	public Anchor.Horizontal getAnchorX(){
		FormFieldContainerSyntax element = (FormFieldContainerSyntax) getElement();
	   	return element.getAnchorX();
	}

	public Boolean isInteractiveInOutputFormat() {
		FormFieldContainerSyntax element = (FormFieldContainerSyntax) getElement();
	   	return element.isInteractiveInOutputFormat();
	}

	public void setInteractiveInOutputFormat(Boolean value) {
		FormFieldContainerSyntax element = (FormFieldContainerSyntax) getElement();
	   	element.setInteractiveInOutputFormat(value);
	}

}
