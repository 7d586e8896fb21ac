package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.internal.Workbench;

/**
 * Contains basic image handling for the StampEditorPart and
 * PictureEditorPart.
 */
public abstract class AbstractImageEditorPart extends SimpleObjectEditorPart
{

    // this constants are used in case of invalid sizes
    private static final int DEFAULT_HEIGHT = 100 * 1000;
    /**
     * createEmptyBufferedImage divides bounds by 1000, so either default gives 100 pixels on that
     * side.
     */
    private static final int DEFAULT_WIDTH = 100 * 1000;

    /*
     * The SWT image used to paint in the figure
     */
    protected Image	mImage;

    public AbstractImageEditorPart(SimpleObject model)
    {
        super(model);
    }
    
    
    @Override
    protected IFigure createFigure()
    {
        // create the figure
        ImageFigure figureImage = new ImageFigure() 
        {
            protected void paintFigure(Graphics graphics)
            {
                Image              image = getImage();                
                org.eclipse.draw2d.geometry.Rectangle frameRect = getBounds();
                // The alpha returned here is restored in the finally block, so a failing draw does
                // not leave the graphics transparency changed.
                int                alpha = setTransparency(graphics);
  
                try
                {
                    if (getImage() != null)
                    {
                        org.eclipse.swt.graphics.Rectangle size = image.getBounds();
                        
                        // The whole source image is stretched into the figure bounds;
                        // adjustImageBoundsToAspectRatio has already fitted those bounds to the
                        // image proportions.
                        graphics.drawImage(image, 0, 0, size.width, size.height, frameRect.x, frameRect.y, frameRect.width, frameRect.height);
                    }
                    
                    if ((getModel() != null) && (drawFrame()))
                    {
                            // Width and height minus 1 keep the right and bottom frame lines
                            // inside the figure bounds.
                            graphics.drawRectangle(frameRect.x, frameRect.y, frameRect.width - 1, frameRect.height - 1);                                                
                    }
                }
                finally
                {
                    restoreTransparency(graphics, alpha);
                }
            }

            // paintFigure draws into these bounds, so inside a virtual group it follows the
            // current screen rectangle rather than the stored figure bounds.
            public Rectangle getBounds()
            {
                Rectangle result = null;

                if (VGUtils.isVirtualGroupFigure(getParent()))
                {
                    // make sure that the current (screen) figure size will
                    // be used instead of the static model rectangle used
                    // so far
                    result = VGUtils.createUpdatedScreenRectangle(getModel().getBounds());
                }
                else
                {
                    result = super.getBounds();
                }

                return result;
            }

            public void setBounds(Rectangle rect)
            {
                super.setBounds(rect);                
            }
        };


        // set image and bounds
        refreshFigureImage(figureImage);

        return figureImage;
    }

    /**
     * Returns whether a frame is drawn around the image.
     *
     * @return true to draw a frame
     */
    protected abstract boolean drawFrame();

    /**
     * Builds a placeholder with a black cross. Its pixel size is the part bounds divided by 1000,
     * truncated: a width of 50000 gives 50 pixels. Non-positive sizes use the 100-pixel defaults,
     * and sizes under 1000 truncate to 0 and are then raised to 1.
     */
    protected BufferedImage createEmptyBufferedImage()
    {
        // no buffered image available - when editing, show at least a cross ("no edit")
        int width, height;
        Rectangle bounds = getBounds();

        width = bounds.getSize().width;
        height = bounds.getSize().height;

        if (width <= 0)
        {
            width = DEFAULT_WIDTH;
        }

        if (height <= 0)
        {
            height = DEFAULT_HEIGHT;
        }

        height = (int)(height / 1000.0);
        width = (int)(width / 1000.0);

        // at least 1:1 - image sizes must be positive
        height = Math.max(1, height);
        width = Math.max(1, width);

        BufferedImage  buffImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D     g2 = buffImage.createGraphics();

        g2.setColor(Color.black);

        // The two diagonals form the cross.
        g2.drawLine(0, 0, buffImage.getWidth(), buffImage.getHeight());
        g2.drawLine(buffImage.getWidth(), 0, 0, buffImage.getHeight());

        // Graphics2D from createGraphics holds resources until disposed; the image itself stays
        // usable.
        g2.dispose();

        return buffImage;
    }

    
    /**
     * Rebuilds the SWT image and figure bounds from getBufferedImage, or from the cross
     * placeholder when that returns null. The bounds are fitted to the image ratio before they are
     * applied to the figure and its parent constraint.
     */
    protected void refreshFigureImage(ImageFigure figureImage)
    {        
        BufferedImage bufferedImage = getBufferedImage();

        if (bufferedImage == null)
        {
            // no buffered image available - when editing, show at least a cross ("no edit")
            bufferedImage = createEmptyBufferedImage();
        }

        // check if we have to adjust
        ImageData imageData = CommonFigureHelper.convertImageToSWT(bufferedImage);
        Rectangle bounds = getBounds();

        // Changes bounds in place, so it must run before setBounds and setConstraint below use
        // them.
        adjustImageBoundsToAspectRatio(bounds, imageData);

        // dispose old image - or we'll keep the bytes on gc heap
        if (mImage != null)
        {
            mImage.dispose();
        }

        // create the image
        mImage = new Image(Workbench.getInstance().getDisplay(), imageData);

        figureImage.setImage(mImage);

        // set the bounds
        figureImage.setBounds(bounds);

        if (figureImage.getParent() != null)
        {
            // Setting the parent constraint too keeps the parent layout from putting back the
            // unadjusted size.
            figureImage.getParent().setConstraint(figureImage, bounds);
        }
    }

    /**
     * Shrinks one side of bounds to match the image ratio and centres it on that axis; it never
     * enlarges. Example: bounds 200x100 and image 100x100 give wr 2, hr 1, so width becomes 100
     * and x moves by 50. Bounds with a zero or negative side are left unchanged.
     */
    protected void adjustImageBoundsToAspectRatio(Rectangle bounds, ImageData imageData)
    {
        double width = bounds.preciseWidth();
        double height = bounds.preciseHeight();

        if ((width > 0) && (height > 0))
        {
            double oriW = imageData.width;
            double oriH = imageData.height;
            // how to scale?
            double wr = width / oriW;
            double hr = height / oriH;

            // A larger width ratio means height limits the scale, so width is reduced.
            if (wr > hr)
            {
                // adjust width, that's the minor scale
                double newWidth = hr * oriW;
    
                // x: center based on new image width
                bounds.x = (int)(bounds.x + (width - newWidth) / 2.0);
                bounds.width =  (int)newWidth;
            }
            else
            {
                // adjust height, that's the minor scale
                double newHeight = wr * oriH;
    
                // Centres the reduced height vertically, truncating like the x case.
                bounds.y = (int)(bounds.y + (height - newHeight) / 2.0);
                bounds.height =  (int)newHeight;
            }
        }
    }

    /**
     * Creates a BufferedImage containing the image this figure has to show -
     * the size is not important, it is used only as source data for the
     * SWT image painted in the figure.
     * @return the BufferedImage to paint
     */
    protected abstract BufferedImage getBufferedImage();


    protected void refreshVisualProperties()
    {
        refreshFigureImage((ImageFigure)getFigure());
    }
    
    public void deactivate()
    {
        super.deactivate();
        // Nulling after dispose keeps a later refreshFigureImage from disposing the same image
        // twice.
        if (mImage != null)
        {
            mImage.dispose();
            mImage = null;
        }
    }

    
}
