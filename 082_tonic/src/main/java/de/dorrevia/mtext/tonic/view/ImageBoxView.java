/*
 * Represents a box that holds an image, recording whether the image is placed inline. Visitors are
 * sent to the image-box start and end callbacks. Child lookup maps an inline object view back to
 * the view it was built from. Vertical stretching re-fits each image child through its dimension
 * handler, and the leaf lookup picks the first child that is not a box.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImageBoxView extends BoxView<ParentedView>
{
    /**
     * Fixed at construction; it turns on the inline-object mapping in getChildIndex.
     */
    private boolean mInlineImage;


    ImageBoxView (ParentedView parent, boolean inline)
    {
        super(parent);
        mInlineImage = inline;
    }


    public ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitImageBoxStart (this, userData);
    }


    public ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitImageBoxEnd (this, currentResult);
    }


    public boolean isInlineImage ()
    {
        return mInlineImage;
    }

    
    /**
     * When inline, an InlineObjectView is looked up by the view it wraps, so passing the inline
     * object still finds the position of the view it was created from.
     */
    public int getChildIndex (ParentedView child)
    {
        if (mInlineImage && (child instanceof InlineObjectView))
        {
            return super.getChildIndex(((InlineObjectView) child).getOriginalView());
        }
        else
        {
            return super.getChildIndex(child);
        }
    }


    /**
     * Does nothing when images is null; stretchedViews and diff are not read. Each ImageView child
     * with a handler in images gets this box's height and a width equal to the parent width minus
     * this box's left. The handler then recomputes the image size and position. Example: parent
     * width 500 and left 40 give 460, and a narrower box is widened to 460.
     */
    @SuppressWarnings("unchecked")
    public void stretchChildrenVertically (Set stretchedViews, int diff, HashMap images)
    {
        if (images != null)
        {
            for (Object kid : getChildren())
            {
                if (kid instanceof ImageView)
                {
                    ImageView image = (ImageView) kid;
                    ImageDimensionHandler dimensions = (ImageDimensionHandler) images.get (image);
                    if (dimensions != null)
                    {
                        dimensions.setImageBoxHeight (getHeight());
                        int parentWidth = getParent().getWidth() - getLeft();
                        dimensions.setImageBoxWidth (parentWidth);
                        dimensions.setVerticalStretchUpdate (true);
                        dimensions.updateImageDimensions();
                        image.setSize (dimensions.getImageSize());
                        image.setPosition (dimensions.getImagePosition());
                        if (parentWidth > getWidth())
                        {
                            setSize (parentWidth, getHeight());
                        }
                    }
                }
            }
        }
    }


    /**
     * With exactly one child, that child is returned whatever its type. With several, it returns
     * the first non-BoxView child, or null when all are boxes.
     */
    public ParentedView getLeafChild ()
    {
        int count = getChildCount();
        if (count == 0)
        {
            return null;
        }
        else if (count == 1)
        {
            return getChild(0);
        }
        else
        {
            for (int i=0; i < count; i++)
            {
                ParentedView view = getChild(i);
                if (!(view instanceof BoxView))
                {
                    return view;
                }
            }
            return null;
        }
    }

}
