/*
 * Draws an image on a layered pane according to an ImagePosition: at the origin, tiled, scaled to
 * the component size or centered, with the child components painted on top. The image comes from a
 * resource path resolved through a BitmapImageResolver, or from a URL with the resolver as
 * fallback when direct loading does not complete. A resolved image is copied into a BufferedImage
 * and kept as an icon plus the unscaled original. Setting a path clears the URL and vice versa,
 * and load failures are only logged.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.ResolvedImageData;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

class SwingImageComponent extends SwingLayeredPane
{
	/**
	 * The serial version UID. 
	 */
    private static final long serialVersionUID = 3471263559645816645L;

	/**
	 * The icon that is painted; in scaled mode its image is replaced by a scaled copy of
	 * mOriginal, so its size follows the component.
	 */
	private ImageIcon mImage;

	/** The original image. */
	private Image mOriginal;

	private ImagePosition mImagePosition = ImagePosition.TOPLEFT;

	private URL mUrl;

	private String mImagePath;
	
	/**
	 * Paints the component.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		if (mImage!=null) {
			int h = this.getHeight();
			int w = this.getWidth();
			switch (mImagePosition.getIdent()) {
				case 0: // top left
					mImage.paintIcon(this, g, 0,0);
					break;
				case 1: // tiled
					// Guards against a zero icon size, which would keep the loop step from
					// advancing.
					if ( mImage.getIconWidth() > 0 && mImage.getIconHeight() > 0 ) {
						for (int y = 0; y < h; y += mImage.getIconHeight()) {
							for (int x = 0; x < w; x += mImage.getIconWidth()) {
								mImage.paintIcon(this, g, x, y);
							}
						}
					}
					break;
				case 2: // scaled to full size
					// Rescales from mOriginal only when the icon size differs from the component
					// size, so repeated paints at the same size reuse the scaled image.
					if (mImage.getIconHeight() != h || mImage.getIconWidth() != w) {
						final Image scaled = mOriginal.getScaledInstance(w, h, Image.SCALE_DEFAULT);
						mImage.setImage(scaled);
					}					
					mImage.paintIcon(this, g, 0, 0);					
					break;
				case 3: // centered
					// The offsets go negative when the image is larger than the component, e.g. a
					// 300-pixel-wide image in a 200-pixel-wide component is drawn at x = -50.
					mImage.paintIcon(this, g, (w-mImage.getIconWidth())/2, (h-mImage.getIconHeight())/2);
					break;
			}
		}

		paintChildren(g);
	}

	private void setImage(ImageIcon icon)
	{
		mImage = icon;
		mOriginal = icon.getImage();
		repaint();
	}

	public String getImagePath() {
		return mUrl == null ? mImagePath : mUrl.toString();
	}

	public void setImagePath(BitmapImageResolver resolver, FolderName base,
			final String value) {
		mImagePath = value;
		mUrl = null;
		if (resolver != null && value != null) {
		    ResolvedImageData image;
		    try {
                image = resolver.resolveImage(base, DocumentName.fromResourceName(value));
                RenderedImage renderedImage = image == null ? null : image.getRenderedImage();
                if (renderedImage == null)
                    throw new RuntimeException("Image "+value+" not found.");

                // copyData(null) creates a new raster holding the whole image, so a BufferedImage
                // can be built from any RenderedImage.
                WritableRaster raster = renderedImage.copyData(null);
                ColorModel cm = renderedImage.getColorModel();
                BufferedImage img = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
                ImageIcon icon = new ImageIcon(img);
                setImage(icon);
            }
		    catch (InvalidFolderNameException e) {
		        Debug.message("Cannot load image "+value+". ("+e+")", 3);
		    }
		    catch (RuntimeException e) {
                Debug.message("Cannot load image "+value+". ("+e+")", 3);
		    }
		}
	}

	public URL getImageUrl() {
		try {
			return mUrl == null ? new URL(mImagePath) : mUrl;
		}
		catch (MalformedURLException e) {
			return null;
		}
	}

	public void setImageUrl(BitmapImageResolver resolver, URL value) {
		mUrl = value;
		mImagePath = null;
		// ImageIcon waits for the URL image to load, so its load status can be checked right after
		// construction.
		ImageIcon icon = new ImageIcon(value);
		// if the icon could not be loaded directly, use the resolver
		if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
            try {
                // A null resolver makes this call throw; the exception is caught below and logged,
                // and the directly loaded icon is kept.
                ResolvedImageData resolved = resolver.resolveImage(value.toString());
                RenderedImage image = resolved == null ? null : resolved.getRenderedImage();
                if (image == null)
                    throw new RuntimeException("Image "+value+" not found.");

                WritableRaster raster = image.copyData(null);
                ColorModel cm = image.getColorModel();
                BufferedImage imf = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
                icon = new ImageIcon(imf);
            }
            catch (RuntimeException e) {
                Debug.message(e.getClass().getName()+": Cannot load image "+value+". "+e.getMessage(), 3);
            }
		}		
		// The icon is set even when both attempts failed, so mOriginal then holds the incompletely
		// loaded image rather than the previous one.
		setImage(icon);		
	}

	public ImagePosition getImagePosition() {
		return mImagePosition;
	}

	public void setImagePosition(ImagePosition value) {
		mImagePosition = value;
		this.repaint();		
	}

    Point getImageSize(ImageObserver observer) {
        // Uses -1 for unknown, matching what Image width and height report while the image is
        // still loading.
        if (mOriginal == null) {
            return new Point(-1, -1);
        }
        return new Point(mOriginal.getWidth(observer), mOriginal.getHeight(observer));
    }
}
