package de.dorrevia.mtext.workbench.markingdesigner.figures;

import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;

import java.awt.image.BufferedImage;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Panel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * This class is used to display an image in the editor background
 * 
 * 
 * 
 */
public class ModelContainerFigure extends Panel
{
	private BufferedImage mImage;
	private Image mSwtImage;

	/**
	 * Constructor
	 */
	public ModelContainerFigure()
	{
	}

	/**
	 * Return the BufferedImage from this figure
	 * 
	 * @return BufferedImage from this figure
	 */
	public BufferedImage getImage()
	{
		return mImage;
	}

	/**
	 * Sets the image of this figure and creates the SWTImage from it
	 * 
	 * @param image
	 *            the image to set, ignored if null
	 */
	public void setImage(BufferedImage image)
	{
		// A null image is ignored, and the previous BufferedImage and SWT image stay in place.
		if (image != null)
		{
			mImage = image;
			// The old SWT image holds a native resource, so it is disposed before the reference is
			// replaced.
			disposeImage();
			mSwtImage = new Image(Display.getDefault(), CommonFigureHelper
					.convertImageToSWT(mImage));
		}
	}

	/**
	 * This method is used to free allocated resources by creating the SWTImage
	 */
	public void disposeImage()
	{
		if (mSwtImage != null)
		{
			mSwtImage.dispose();
		}
	}

	/**
	 * Override of the paint method to paint the image
	 */
	@Override
	protected void paintFigure(final Graphics graphics)
	{
		super.paintFigure(graphics);
		if (mSwtImage != null)
		{
			// The image is drawn unscaled at the figure's own location.
			graphics.drawImage(mSwtImage, getLocation().x, getLocation().y);
		}
	}
}
