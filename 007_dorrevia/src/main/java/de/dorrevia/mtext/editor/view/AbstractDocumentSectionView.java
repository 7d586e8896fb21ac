/*
 * Lays out and paints the child views of one document section. render draws the section's frame
 * borders if it is overlayed, then paints the children grouped by layer z-value, lowest first,
 * filtered by the document's visible layers. The background passes walk the children once per
 * background layer. During reformat the view tracks an overlay box that grows to cover children
 * reaching past the section: initReformat resets it, afterViewFormatted widens it per child, and
 * finishReformat folds in the section's own bounds. Page insets are passed down to image children
 * that are not positioned relative to the page, recursing into nested sections.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Element;

import java.util.ArrayList;
import java.util.List;

import org.apache.fop.render.intermediate.IFException;

public abstract class AbstractDocumentSectionView extends FormattedView
{
    /**
     * Model section shown by this view; when frame borders are drawn it is cast to
     * DocumentSection, so an overlayed section must hold that type.
     */
    AbstractDocumentSection mSection;
    /**
     * These four fields hold the bounding box of the section together with any overlaying
     * children, in the parent's coordinates.
     */
    protected int mOverlayedTop;
    protected int mOverlayedLeft;
    protected int mOverlayedHeight;
    protected int mOverlayedWidth;
    
    public AbstractDocumentSectionView(FormattedView parent, AbstractDocumentSection section)
    {
        super(parent);
        mSection = section;
    }

    /**
     * Vertical shift subtracted from y when the frame border rectangle is built; zero unless a
     * subclass overrides it.
     */
    public int getAlignShift()
    {
        return 0;
    }

    @Override
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
    {
        // Children are positioned relative to this section, so their origin is the incoming origin
        // plus this view's offset.
        x += mLeft;
        y += mTop;
        
        // Frame borders are drawn before the children so the children paint over them; an
        // IFException from the painter is ignored and the children are still rendered.
        if (isOverlayed())
        {
            BorderFrameHandler frameHandler =
                new BorderFrameHandler(ParagraphView.createBorderPainter(device));
            try
            {
                frameHandler.handleFrameBorders(
                    new java.awt.Rectangle(x, y - getAlignShift(), getWidth(), getHeight()),
                    ((DocumentSection) mSection).getFrameTop(),
                    ((DocumentSection) mSection).getFrameBottom(),
                    ((DocumentSection) mSection).getFrameLeft(),
                    ((DocumentSection) mSection).getFrameRight());
            }
            catch (IFException e)
            {
            }
        }

        // One bucket per z-value; child z-values must lie in 0..3, and children with a negative
        // z-value are left out of rendering.
        int layerCount = 4;
        ArrayList<View>[] buffers = new ArrayList[layerCount]; 
        for (int k = 0; k < layerCount; k++)
        {
            buffers[k] = new ArrayList<View>();            
        }
        
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++)
        {
            View v = getChild(i);
            int bufIdx = v.getLayer().getZValue();
            if (bufIdx >= 0)
            {
                buffers[bufIdx].add(v);
            }
        }
        
        List<Layer> visibleLayers = getDocumentView().getVisibleLayers();
        // When the background layer is visible, views flagged as background views are drawn even
        // if their own layer is not in the list.
        boolean isRenderingBackground = visibleLayers != null && visibleLayers.contains(Layer.BACKGROUND);
        
        for (int k = 0; k < layerCount; k++)
        {
            cnt = buffers[k].size();
            for (int i = 0; i < cnt; i++)
            {
                View v = buffers[k].get(i);
                // A null list means every layer is visible. For example, with visible layers
                // {TEXT, BACKGROUND} this draws the TEXT children plus any child whose
                // isBackgroundView is true.
                if (visibleLayers == null || visibleLayers.contains(v.getLayer()) ||
                    (isRenderingBackground && v.isBackgroundView()))
                {
                    v.render(device, clipRect, x, y, selected);
                }
            }
        }
    }

    /**
     * Render only the single layer (with the given index) of this view to the device.
     */
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected, int layer)
    {
        // Unlike the five-argument render, this draws no frame borders and does no visibility
        // check; it draws only the children whose z-value equals layer, in child order.
        x += mLeft;
        y += mTop;
        
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++)
        {
            View v = getChild(i);
            int bufIdx = v.getLayer().getZValue();
            if (bufIdx == layer)
            {
                v.render(device, clipRect, x, y, selected);
            }
        }
    }
    
    /**
     * Render only the background layer with the given index of this view to the device 
     */
    public void renderBackground(Device device, Rectangle clipRect, int xori, int yori, boolean selected, boolean selectable, int layer)
    {
        int x = xori + mLeft;
        int y = yori + mTop;
        
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++)
        {
            View v = getChild(i);
            int bufIdx = v.getBackgroundLayer().getZValue();
            if (bufIdx == layer)
            {
                // Children of a phantom section are always passed selectable as false.
                v.renderBackground(device, clipRect, x, y, selected, selectable && !isPhantom());
            }
        }
    }
    
    /**
     * Render all background layers of this view to the device 
     */
    @Override
    public void renderBackground(Device device, Rectangle clipRect, int xori, int yori, boolean selected, boolean selectable)
    {
        // Culls the whole section when the clip misses its overlayed area, so children drawn past
        // the section's own bounds still keep it from being skipped.
        if (!clipRect.checkIntersection(xori + getOverlayedLeft(),
                                        yori + getOverlayedTop(),
                                        Math.max(getOverlayedWidth(), getWidth()),
                                        getOverlayedHeight()))
        {
            return;
        }

        // Background layers are drawn from z-value 0 upward, each as a full pass over the
        // children.
        for (int layer = 0; layer < 4; layer++)
        {
            renderBackground(device, clipRect, xori, yori, selected, selectable, layer);
        }
    }

    @Override
    public DocumentView getDocumentView()
    {
        return mParent.getDocumentView();
    }

    @Override
    public Element getElement()
    {
        return mSection;
    }
    
    public AbstractDocumentSection getSection()
    {
        return mSection;
    }

    @Override
    public int getPartId()
    {
        return mSection.getPartId();
    }

    @Override
    ReformatData initReformat(FormattedState state)
    {
        // Reset before the children format: sizes start at 0, and top and left start at MAX_VALUE
        // so the first Math.min takes a child's real value.
        mOverlayedHeight = 0;
        mOverlayedWidth = 0;
        mOverlayedTop = Integer.MAX_VALUE;
        mOverlayedLeft = Integer.MAX_VALUE;
        
        return super.initReformat(state);
    }

    @Override
    public void reformat(FormattedState formattedState)
    {
        // The view's offsets are refreshed from the model section before the base reformat runs.
        updateOffsets(mSection.getStartOffset(), mSection.getEndOffset());
        
        super.reformat(formattedState);
    }
    
    @Override
    void finishReformat(FormattedState state, ReformatData reformatData)
    {
        super.finishReformat(state, reformatData);
        // Merges the section's own bounds into the overlay box. For example, an mHeight of 500 and
        // a child overlayed bottom of 700 keeps 700.
        mOverlayedHeight = Math.max(mHeight, mOverlayedHeight);
        mOverlayedWidth = Math.max(mWidth, mOverlayedWidth);
        mOverlayedTop = Math.min(mTop, mOverlayedTop);
        mOverlayedLeft = Math.min(mLeft, mOverlayedLeft);
    }

    @Override
    public void setPosition(int newLeft, int newTop)
    {
        // The overlay box moves by the same delta as the section. For example, moving from left
        // 100 to 150 with an overlay left of 80 gives 130.
        if (hasOverlay())
        {
            mOverlayedLeft = mOverlayedLeft + newLeft - mLeft;
            mOverlayedTop = mOverlayedTop + newTop - mTop;
        }
        super.setPosition(newLeft, newTop);
    }

    @Override
    protected void afterViewFormatted(FormattedView v)
    {
        super.afterViewFormatted(v);
        updateOverlayedSize(v);
    }

    protected void updateOverlayedSize(FormattedView v)
    {
        // Only children that overlay or carry an overlay widen the box. Their left and top are
        // relative, so mLeft and mTop are added to convert them; bottom and right are used as
        // returned.
        if (v.isOverlayed() || v.hasOverlay())
        {
            mOverlayedHeight = Math.max(mOverlayedHeight, v.getOverlayedBottom());
            mOverlayedWidth = Math.max(mOverlayedWidth, v.getOverlayedRight());
            mOverlayedLeft = Math.min(mOverlayedLeft, mLeft + v.getOverlayedLeft());
            mOverlayedTop = Math.min(mOverlayedTop, mTop + v.getOverlayedTop());
        }
    }
    
    @Override
    public Layer getLayer()
    {
        return Layer.TEXT;
    }

    int getOverlayedHeight()
    {
        return Math.max(getHeight(), mOverlayedHeight);
    }

    int getOverlayedWidth()
    {
        return Math.max(getWidth(), mOverlayedWidth);
    }

    @Override
    int getOverlayedBottom()
    {
        return Math.max(super.getOverlayedBottom(), getOverlayedHeight() + getOverlayedTop());
    }

    @Override
    int getOverlayedRight()
    {
        return Math.max(super.getOverlayedRight(), getOverlayedWidth() + getOverlayedLeft());
    }

    @Override
    int getOverlayedLeft()
    {
        // Without an overlay, mOverlayedLeft may still be MAX_VALUE from initReformat, so the
        // relative left is used alone.
        return hasOverlay() ? Math.min(getRelLeft(), mOverlayedLeft) : getRelLeft();
    }

    @Override
    int getOverlayedTop()
    {
        return hasOverlay() ? Math.min(getRelTop(), mOverlayedTop) : getRelTop();
    }

    @Override
    public boolean hasOverlay()
    {
        // An overlay exists as soon as either extent has grown above zero.
        return mOverlayedHeight > 0 || mOverlayedWidth > 0;
    }

    @Override
    public boolean hasPrevWidows()
    {
        return mSection.hasPrevWidows();
    }
    
    @Override
    void addPageLeftInset(int leftInset)
    {
        // The section takes the inset through the base class, then its non-relative image children
        // take it too.
        super.addPageLeftInset(leftInset);
        addChildrenLeftInset(leftInset);
    }

    private void addChildrenLeftInset(int leftInset)
    {
        // Images not positioned relative horizontally get the inset; nested sections forward it to
        // their own children, and other children are left unchanged.
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChild(i);
            if (child instanceof ImageView)
            {
                ImageView image = (ImageView) child;
                if (!image.isRelativeX())
                {
                    image.addPageLeftInset(leftInset);
                }
            }
            else if (child instanceof AbstractDocumentSectionView)
            {
                ((AbstractDocumentSectionView) child).addChildrenLeftInset(leftInset);
            }
        }
    }

    @Override
    void addPageTopInset(int topInset)
    {
        // Mirrors the left inset handling: the section first, then the images that are not
        // positioned relative vertically.
        super.addPageTopInset(topInset);
        addChildrenTopInset(topInset);
    }
    
    private void addChildrenTopInset(int topInset)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChild(i);
            if (child instanceof ImageView)
            {
                ImageView image = (ImageView) child;
                if (!image.isRelativeY())
                {
                    image.addPageTopInset(topInset);
                }
            }
            else if (child instanceof AbstractDocumentSectionView)
            {
                ((AbstractDocumentSectionView) child).addChildrenTopInset(topInset);
            }
        }
    }
}
