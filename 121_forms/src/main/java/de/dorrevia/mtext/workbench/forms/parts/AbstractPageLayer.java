package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.java2d.RendererGraphics2DDevice;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.workbench.common.device.SWTDevice;
import de.dorrevia.mtext.workbench.common.device.ScaledGraphics;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.apache.fop.image.FontInfoContainer;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.services.IDisposable;

/**
 * The 2 background layers are implemented in this class because both need 
 * paint and layer constraints on a Draw2D layer.
 */
public abstract class AbstractPageLayer extends FreeformLayer implements IDisposable
{
	
    /**
     * Each layer owns its device; the constructor registers the listener that does all painting
     * for it.
     */
    protected final SWTDevice             mDevice = new SWTDevice();    

    private FormsDesignerPageInfo         mPageInfo;	
    private boolean                       mZoomSet;
    protected BufferedImage                mBufferedImage;
    /**
     * Graphics of the paintFigure call in progress; it is set before firePaintEvent so the paint
     * listener draws onto it.
     */
    private Graphics mGraphics;    

	/**
	 * create an instance.
	 */
	public AbstractPageLayer()
	{
		mDevice.addPaintListener(createPaintListener());
	}

    /**
     * Renders only the layers from getVisibleLayers into a new transparent ARGB image. The image
     * is sized from rect converted to device pixels at zoomFactor. Without page info, page
     * boundaries or a document view, the image stays empty.
     */
    public void renderBufferredImage(Graphics g, Rectangle rect, double zoomFactor)
    {
		RendererGraphics2DDevice    device = new RendererGraphics2DDevice(zoomFactor, zoomFactor);
		FontInfoContainer       fic = UI.getInstance().getDestinationPreviewFonts(null);

		// Preview fonts are applied only when available.
		if (fic != null)
		{
			device.setFontInfoContainer(fic);
		}

		int width = device.twipsToDeviceXDifInt(rect.getWidth());
		int height = device.twipsToDeviceYDifInt(rect.getHeight());

		// A new image is allocated on every call and replaces the previous one.
		mBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		// create a Graphics2D instance using the BufferedImage

		Graphics2D g2 = mBufferedImage.createGraphics();

		// we don't want to render direct but into the renderer image
		device.setGraphics(g2);
		device.setForceAntiAliasing(true);

		if (mPageInfo != null)
		{
			Rectangle pageBoundaries = mPageInfo.getPageBoundaries();

			if (pageBoundaries != null)
			{
				DocumentView documentView = mPageInfo.getDocumentView();
	
				if (documentView != null)
				{				
					final Rectangle originalClipRect = rect;
					
					// Only the bottom is trimmed to the page height; left, top and width stay
					// unchanged.
					if (originalClipRect.getBottom() > pageBoundaries.getHeight())
					{
						// there are cases when the bottom of the Draw2D clipping 
						// rectangle is just 1/1000th of an inch or so bigger than
						// the page height - avoid rendering artefacts on that "outer" part if any
						rect = new Rectangle(originalClipRect.getLeft(), originalClipRect.getTop(), originalClipRect.getWidth(), 
												pageBoundaries.getHeight() - originalClipRect.getTop());
					}

		            // we'll draw these layers - other layers will paint onto the Image
		            // this layer can't do anyway - it has to paint in the figure's paint() method
			        documentView.setVisibleLayers(getVisibleLayers());        

					// The blending flag is saved so the finally block can restore it even if
					// rendering fails.
					boolean         blendingImages = device.isBlendingImages();
	
					try
					{
						// renderer and plugIt! images support alpha values - so blend images
						// on top of each other instead of substitute
						device.setBlendingImages(true);
	 
						// this page layer will only render this layer (background or
						// the layers not containing the background)
						if (canRenderBackground())
						{
		                    // when we have to render straight from the device rendering model, i.e. with 
		                    // layers joined differently compared to the normal grouping
		                    // then we have to treat a grouped background as a separate layer
		                    // and render that before everything else
		                    documentView.renderBackground(device, pageBoundaries, -rect.getLeft(), 
	                                    -mPageInfo.getPageTop() - rect.getTop(),
	                                    false,
	                                    true); 	                    
						}					
		
		                // The offsets move the rect's top-left corner, relative to the page top,
		                // to the image origin.
		                documentView.render(device, pageBoundaries, -rect.getLeft(), 
		                                        -mPageInfo.getPageTop() - rect.getTop(),
		                                        false);
					}
					finally
					{
						device.setBlendingImages(blendingImages);
					}
					
	
	                // remove this again to make sure that other layers will paint fully again
	                documentView.setVisibleLayers(null);
				}
			}
		}

		g2.dispose();
        
    }
    
    /**
     * draw the SWT-content of the SWTDevice.
     */
	protected void paintFigure(Graphics graphics)
	{
		// The zoom is taken only once, from the first ScaledGraphics seen; mDevice gets the
		// inverse scale, so scale 0.5 gives zoom 2.
		if (!mZoomSet && graphics instanceof ScaledGraphics)
		{
			mDevice.setZoom(1/ ((ScaledGraphics)graphics).getAbsoluteScale());
			mZoomSet = true;
		}
        
        // Must be set before firePaintEvent, because the listener draws on mGraphics.
        mGraphics = graphics;

		mDevice.firePaintEvent(graphics);
	}

    
    /**
     * based on it being a page background or a normal layer background
     * (i.e. the background contains the image layer content too)
     *
     * @return true to fill in a background before the page content is painted
     */
    protected abstract boolean fillBackground();

    /**
     * based on it being a page background layer or a layer background
     * (i.e. the background contains the image layer content too)
     *
     * @return paint listener painting the page content of this layer
     */
	protected PaintListener createPaintListener()
	{
		// The listener fills the control-coloured area and the white page only when fillBackground
		// is true. It then renders the visible layers and draws them half transparent over the
		// clip area.
		return new PaintListener()
		{
			public void paint(Device device, Rectangle rect)
			{
				if (mPageInfo != null)
				{
					Rectangle pageBoundaries = mPageInfo.getPageBoundaries();
	
					if (pageBoundaries != null)
					{
						boolean				fillBackground = fillBackground();

						if (fillBackground)
						{
	                        // paint a background rectangle - for scrolling of the background
                            // using the right color in the area where the page is not shown
                            if (rect != null)
                            {
    	                        // The control colour goes first, so the white page rectangle
    	                        // painted next covers it wherever the page lies.
    	                        device.fillRectangleSolid(Color.CONTROL, rect.getLeft(), rect.getTop(), 
                                        rect.getWidth(), rect.getHeight());
                            }
	                        
							// now paint the page background
							device.fillRectangleSolid(Color.WHITE, pageBoundaries.getLeft(), pageBoundaries.getTop(), 
																   pageBoundaries.getWidth(), pageBoundaries.getHeight());
						}
						
	                    if (rect != null)
	                    {
	                        double  zoomFactor = 1 / 1000.0; // MULTIPLY to convert between 1/1000 inch model coordinates and current zoom

	                        if (mGraphics instanceof ScaledGraphics)
	                        {
	                            zoomFactor = ((ScaledGraphics)mGraphics).getAbsoluteScale();
	                        }

	                        // drawImage undoes this conversion with screenToModel before
	                        // positioning the image.
	                        zoomFactor = DesignerXYLayoutPolicy.modelToScreen(zoomFactor);
	                     
	                        // render the visible layers into mBufferedImage
	                        renderBufferredImage(mGraphics, rect, zoomFactor);
	                        
	                        // copy the rendered image to SWT
	    		            ImageData imageData = CommonFigureHelper.convertImageToSWT(mBufferedImage);
	    		            // A new SWT image is made per paint and disposed in the finally block,
	    		            // even if drawing fails.
	    		            Image     swtImage = new Image(Display.getDefault(), imageData);

	                        try
	                        {
	                            // 128 of 255 draws the rendered layers at about half opacity.
	                            mGraphics.setAlpha(128);
	                            drawImage(zoomFactor, swtImage, rect);                            	                            
	                        }
	                        finally
	                        {
	                            swtImage.dispose();
	                        }
	                    }
					}
	            }

                }

                // Snaps x and y to steps of 1/zoomFactor and scales the image back by zoomFactor.
                // Example with zoomFactor 0.5: x 101 gives round(50.5) = 51, which becomes 102,
                // and a 200-pixel-wide image is drawn 400 wide.
                protected void drawImage(double zoomFactor, Image swtImage, Rectangle clipRect)
                {
                    // what is the image bound?
                    org.eclipse.swt.graphics.Rectangle size = swtImage.getBounds();
                    org.eclipse.draw2d.geometry.Rectangle frameRect = new org.eclipse.draw2d.geometry.Rectangle(clipRect.getLeft(),
                            clipRect.getTop(), clipRect.getWidth(), clipRect.getHeight());
                    
                    // the clipping rectangle is scaled - scale also the image
                    DesignerXYLayoutPolicy.modelToScreen(frameRect);

                    zoomFactor = DesignerXYLayoutPolicy.screenToModel(zoomFactor);

                    // paint only in the clipping rectangle area - but we paint
                    // always from top,left
                    int x = (int)Math.round(Math.round(frameRect.x * zoomFactor) / zoomFactor);
                    int y = (int)Math.round(Math.round(frameRect.y * zoomFactor) / zoomFactor);

                    int width = (int)Math.round(size.width / zoomFactor);
                    int height = (int)Math.round(size.height / zoomFactor);

                    mGraphics.drawImage(swtImage, 0, 0, size.width, size.height, x, y, width, height);
                }
	        };
	}
	
    /**
     * @return true to render not only foreground layers
     */
    protected boolean canRenderBackground()
    {
        // Subclasses that also render the document background return true; BackgroundLayer does.
        return false;
    }
    
    /**
     * @return the list of Layer objects which might be painted on this layer
     */
    protected abstract List<Layer> getVisibleLayers();

    
	/**
	 * set the page information. 
	 *
	 */
	public void setPageInfo(FormsDesignerPageInfo pageInfo)
	{
		// The layer repaints at once so the new page is shown.
		mPageInfo = pageInfo;		
        repaint();
	}


    /**
     * SWT images are disposed after each paint, so only the device and the buffered image remain
     * to release.
     */
    public void dispose()
    {
        mDevice.dispose();
        mBufferedImage = null;
    }    
    
}
