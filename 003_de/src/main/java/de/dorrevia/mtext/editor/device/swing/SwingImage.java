/*
 * Exposes an image control that forwards path, URL and position settings to a SwingImageComponent
 * and reads them back from it. Each of these setters then calls updateSize. For the TOPLEFT
 * position, updateSize resizes the control to the image's pixel size, either at once if that size
 * is already known or later through an ImageObserver callback once width and height arrive.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IImage;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.resource.FolderName;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

import javax.swing.JLayeredPane;

public class SwingImage extends SwingControl implements IImage
{
	private SwingImageComponent mImage;
	
	public SwingImage(IComposite parent)
	{
		super(null, parent);
	}
	
	public SwingImage(Object createForComponent, IComposite parent)
	{
		super(createForComponent, parent);
	}
	
	/**
	 * Wraps a passed SwingImageComponent as it is or creates a new one, then registers it through
	 * initialize; any other component type fails the cast.
	 */
	void initializeControls(Object createForComponent)
	{
	    if (createForComponent != null) {
	        mImage = (SwingImageComponent) createForComponent;
	    }
	    else {
	        mImage = new SwingImageComponent();
	    }
		initialize(mImage);		
	}
	
	Component getSwingComponent()
	{
		return mImage;
	}

	public String getImagePath() {
		return mImage.getImagePath();
	}
	
	public void setImagePath(BitmapImageResolver resolver, FolderName base, String name) {
		mImage.setImagePath(resolver, base, name);
		updateSize();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.device.IImage#getImageUrl()
	 */
	public URL getImageUrl()
	{
		return mImage.getImageUrl();
	}
	
	public void setImageUrl(BitmapImageResolver resolver, URL url)
	{
		mImage.setImageUrl(resolver, url);
		updateSize();
	}

	public ImagePosition getImagePosition()
	{
		return mImage.getImagePosition();
	}

	public void setImagePosition(ImagePosition value)
	{
		mImage.setImagePosition(value);
		updateSize();
	}

	Integer getControlLayer() {
		return JLayeredPane.PALETTE_LAYER;
	}

	/**
	 * If arrangement is TOPLEFT we have to resize the control according to
	 * the image size.
	 */
	private void updateSize() {
		// Only TOPLEFT sizes the control to the image; the other positions keep the control size
		// and tile, scale or center the image within it.
		if (ImagePosition.TOPLEFT.equals(getImagePosition())) {
            // The observer can fire after loading finishes, so it rechecks the position, which may
            // have changed since; it returns true to keep receiving further updates.
            Point size = mImage.getImageSize(new ImageObserver() {

                public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                    if (!ImagePosition.TOPLEFT.equals(getImagePosition())) {
                        return true;
                    }
                    if ((infoflags & WIDTH) != 0 && (infoflags & HEIGHT) != 0) {
                        setSize(width, height);
                    }
                    return true;
                }                
            });
            // Image width and height are -1 while still unknown, and both are -1 when no image is
            // loaded, so the control is resized now only when both are known.
            if (size.getX() > -1 && size.getY() > -1) {
                setSize(size.getX(), size.getY());
            }
		}
	}

    public Point getImageSize() {
        return mImage.getImageSize(null);
    }
}
