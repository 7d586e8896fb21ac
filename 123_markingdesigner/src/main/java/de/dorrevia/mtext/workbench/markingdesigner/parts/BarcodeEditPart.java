/*
 * Shows a barcode by stretching the model's rendered image to fill the figure bounds with
 * antialiasing turned off. This keeps bar edges hard instead of blurred.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class BarcodeEditPart extends MarkingFormatEditPart {

	public BarcodeEditPart(AbstractDesignerObject model) {
	  super(model);
	}
	
	@Override
	protected IFigure createFigure() {
		ImageFigure result = new ImageFigure() {
			@Override
			protected void paintFigure(Graphics graphics) {
					    
				Image image = getImage();
				Rectangle frameRect = getBounds();
				
				if(getImage() != null) {
					org.eclipse.swt.graphics.Rectangle size = image.getBounds();
					
					int	antialias = graphics.getAntialias();
					// The previous antialias mode is restored in finally, so figures painted later
					// with the same Graphics are unaffected even if drawing throws.
					try {
						graphics.setAntialias(SWT.OFF);
						// The whole source image is mapped onto the frame; for example, a 100x40
						// image in a 200x80 frame is scaled by 2 on each axis. With no image,
						// nothing is painted.
						graphics.drawImage(image, 0, 0, size.width, size.height,
								frameRect.x, frameRect.y,frameRect.width, frameRect.height);
					} finally {
						graphics.setAntialias(antialias);
					}
				}
			}
		};
		result.setAlignment(PositionConstants.CENTER);
		setFigureImage(result);
		return result;
	}
	
}
