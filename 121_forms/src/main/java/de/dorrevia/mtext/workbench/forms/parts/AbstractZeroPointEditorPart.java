/*
 * Edit part that paints a marker icon centred in its model bounds. It starts hidden, so it has
 * zero size and no image until setHidden(false) calls refreshFigureImage. That call picks the icon
 * from getFigureImage, stores the drawing size and hands the parent a constraint one pixel larger
 * each way. Moving the marker also refreshes the bounds of related parts, which a subclass finds
 * under the content root.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

/**
 * Base class for edit parts showing a zero point marker icon.
 */
public abstract class AbstractZeroPointEditorPart extends SimpleObjectEditorPart
{
    protected final static String ZERO_POINT_ICON_RED = "icons/zero_point_red.gif";
    protected final static String ZERO_POINT_ICON_BLUE = "icons/zero_point_blue.gif";
    
    /*
     * The SWT image used to paint in the figure
     */
    private Image       mImage;
    /**
     * Drawing size of the icon, copied before the layout rectangle is enlarged; paintFigure reads
     * it.
     */
    private Rectangle       mImageBounds;    
    /**
     * Starts true, so a new marker has zero width and height and no image.
     */
    protected boolean   mHidden = true;
    
    public AbstractZeroPointEditorPart(SimpleObject model)
    {
        super(model);
    }
    
    
    @Override
    protected IFigure createFigure()
    {
        // create the figure
        ImageFigure result = new ImageFigure()
        {
            protected void paintFigure(Graphics graphics)
            {
                Image image = getImage();

                Rectangle frameRect = getBounds();

                if (image != null)
                {
                    org.eclipse.swt.graphics.Rectangle size = image.getBounds();

                    // Moves the origin to the figure centre. The icon is then drawn from minus
                    // half its size, e.g. bounds (100,50,20,10) give origin (110,55) and an icon
                    // drawn at (-10,-5) sized 20x10.
                    graphics.translate(frameRect.x + frameRect.width / 2, frameRect.y + frameRect.height / 2);

                    graphics.drawImage(image, 0, 0, size.width, size.height, -mImageBounds.width / 2, -mImageBounds.height / 2, mImageBounds.width, mImageBounds.height);
                }
            }
        };

        return result;
    }

    
    protected void refreshFigureImage(ImageFigure figureImage)
    {
        // Cleared first so a hidden marker ends up with no image.
        mImage = null;
        
        if (!mHidden)
        {
            mImage = getFigureImage();
        }
        
        figureImage.setImage(mImage);
        
        // set the bounds
        Rectangle bounds = getBounds();

        mImageBounds = new Rectangle(bounds);
        // The constraint given to the parent is one pixel wider and taller than the icon size kept
        // in mImageBounds.
        bounds.width++;
        bounds.height++;

        GraphicalEditPart parent = (GraphicalEditPart)getParent();

        // A part not yet attached has no parent, so no constraint is set.
        if (parent != null)
        {
            parent.setLayoutConstraint(this, figureImage, bounds);
        }
    }

    protected abstract Image getFigureImage();


    public boolean isSelectable()
    {
        return false;
    }
    
    public void setHidden(boolean hidden)
    {
        mHidden = hidden;
        // update
        refreshFigureImage((ImageFigure)getFigure());
    }
    
    /**
     * While hidden, width and height are forced to zero, which collapses the marker in layout.
     */
    Rectangle getBounds()
    {
        Rectangle result = super.getBounds();        
        
        if (mHidden)
        {
            // no size - no zero!
            result.height = 0; 
            result.width = 0;
        }
        
        return result;
    }
    
    protected void refreshVisualProperties()
    {
        refreshFigureImage((ImageFigure)getFigure());
    }

    public List<DesignerEditorPart> findRelatedParts()
    {
        List<DesignerEditorPart> result = new ArrayList<DesignerEditorPart>();
        // The search starts at the parent, or at the root's first child if that is a
        // DesignerContentEditorPart.
        DesignerEditorPart       root = (DesignerEditorPart)getParent();

        if ((getRoot().getChildren().size() > 0) && (getRoot().getChildren().get(0) instanceof DesignerContentEditorPart))
        {
            root = (DesignerContentEditorPart)getRoot().getChildren().get(0);
        }
        
        findRelatedParts(root, getModel().getElement(), result);

        return result;
    }

    protected abstract void findRelatedParts(DesignerEditorPart rootPart, ISyntaxElement element, List<DesignerEditorPart> result);

    /**
     * Refreshes this part first, then the bounds of every related part that findRelatedParts
     * returns.
     */
    protected void refreshBounds()
    {
        super.refreshBounds();

        // refresh all related objects, too
        List<DesignerEditorPart> related = findRelatedParts();

        for (DesignerEditorPart current : related)
        {
            current.refreshBounds();
        }        
    }
}
