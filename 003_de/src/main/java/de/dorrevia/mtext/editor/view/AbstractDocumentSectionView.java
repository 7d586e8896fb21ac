/*
 * Lays out and paints a document section as a container of child views, and tracks an overlay box:
 * the area that children drawn outside the section's own bounds reach. initReformat resets the
 * four overlay fields, afterViewFormatted widens them by each overlaid child, and finishReformat
 * merges in the section's own size and position, so these run in that order during a reformat.
 * Rendering walks children grouped by the z value of their layer, from 0 to 3, and background
 * painting does the same per layer. Page insets are passed down the tree so that floated images
 * which are not relative move with the page.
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

/** View for an AbstractDocumentSection or a Document as root.
 */
public abstract class AbstractDocumentSectionView extends FormattedView
{
    /**
     * The model section this view shows. Element, part id and widow state are all read from it.
     */
    AbstractDocumentSection mSection;

    /**
     * Bounding box of the section plus its overlaid children. Top and left are in the parent's
     * coordinates, while height and width are bottom and right edges. Between initReformat and
     * finishReformat, top and left hold Integer.MAX_VALUE so that the first Math.min takes the
     * real value.
     */
    protected int mOverlayedTop;
    protected int mOverlayedLeft;
    protected int mOverlayedHeight;
    protected int mOverlayedWidth;

    public AbstractDocumentSectionView( FormattedView parent, AbstractDocumentSection section) {
        super( parent);
        this.mSection = section;
    }

    /**
     * Base value of 0, so the frame rectangle starts at the section's own top.
     */
    public int getAlignShift() {
        return 0;
    }

    @Override
    public void render( Device device, Rectangle clipRect, int x, int y, boolean selected) {
        // Positions arrive relative to the parent. Adding this view's offsets gives the origin
        // that is passed on to the children.
        x += this.mLeft;
        y += this.mTop;

        // Overlaid sections draw their frame borders before any child, so the children paint above
        // the frame. The casts require the section to be a DocumentSection.
        if( this.isOverlayed()) {
            final BorderFrameHandler.BorderPainter borderPainter = ParagraphView.createBorderPainter( device);
            BorderFrameHandler frameHandler = new BorderFrameHandler( borderPainter);
            try {
                frameHandler.handleFrameBorders( new java.awt.Rectangle( x, y - getAlignShift(), getWidth(), getHeight()),
                                                 ((DocumentSection)this.mSection).getFrameTop(),
                                                 ((DocumentSection)this.mSection).getFrameBottom(),
                                                 ((DocumentSection)this.mSection).getFrameLeft(),
                                                 ((DocumentSection)this.mSection).getFrameRight());
            } catch ( IFException e1) {
            }
        }

        // render childs which are overlayed on us - otherwise the section background
        // would be rendered over these childs
        int layerCount = 4;
        // One bucket per z value, 0 to 3. Children are drawn bucket by bucket, so a z 0 child is
        // painted before any z 1 child whatever the child order. Children with a negative z value
        // are not painted.
        ArrayList[] buffers = new ArrayList[layerCount];
        for(int k=0; k<layerCount; k++)
            buffers[k] = new ArrayList();
        int cnt = this.getChildCount();
        for( int i=0; i<cnt; i++) {
            View v = this.getChild( i);
            int bufIdx = v.getLayer().getZValue();

            if( bufIdx >= 0)
                buffers[bufIdx].add( v);
        }

        // the visible layers are queried from the document view at render time
        List<Layer> visibleLayers = this.getDocumentView().getVisibleLayers();
        // When BACKGROUND is among the visible layers, background views are drawn even if their
        // own layer is hidden.
        boolean isRenderingBackground = visibleLayers != null
                && visibleLayers.contains( Layer.BACKGROUND);

        for(int k=0; k<layerCount; k++) {
            cnt = buffers[k].size();
            for( int i=0; i<cnt; i++) {
                View v = (View)buffers[k].get(i);
                // A null list means no layer filter, so every bucketed child is drawn.
                if( visibleLayers == null
                        || visibleLayers.contains(v.getLayer())
                        || (isRenderingBackground && v.isBackgroundView()))
                    v.render( device, clipRect, x, y, selected);
            }
        }
    }

	/**
	 * Draws only the direct children whose layer z value equals layer. There is no frame and no
	 * visibility filter, so the caller chooses the layer order.
	 */
	public void render(Device device, Rectangle clipRect, int x, int y, boolean selected, int layer) {
        x += this.mLeft;
        y += this.mTop;

        int cnt = this.getChildCount();
        for( int i=0; i<cnt; i++) {
            View v = this.getChild( i);
            int bufIdx = v.getLayer().getZValue();

            if( bufIdx == layer)
                v.render( device, clipRect, x, y, selected);
        }
	}

	/**
	 * Uses the same per-layer selection as the layer-aware render, but keyed on each child's
	 * background layer. A phantom section passes selectable as false to all its children.
	 */
	public void renderBackground(Device device, Rectangle clipRect, int xori, int yori, boolean selected, boolean selectable, int layer) {
        int x = xori + this.mLeft;
        int y = yori + this.mTop;

        int cnt = this.getChildCount();
        for( int i=0; i<cnt; i++) {
            View v = this.getChild( i);
            int bufIdx = v.getBackgroundLayer().getZValue();

            if( bufIdx == layer)
                v.renderBackground( device, clipRect, x, y, selected, selectable && ! isPhantom());
        }
	}

    @Override
    public void renderBackground(Device device, Rectangle clipRect, int xori, int yori, boolean selected, boolean selectable) {
        // Skips the whole subtree when the overlay box misses the clip. The width is the larger of
        // the overlay and own widths: for example, own 300 and overlay 250 tests 300 wide.
        if (! clipRect.checkIntersection(this.getOverlayedLeft() + xori, this.getOverlayedTop() + yori, Math.max(this.getOverlayedWidth(), this.getWidth()), this.getOverlayedHeight())) {
        	return;
        }	

        // Four passes, one per z value, so every child's layer 0 background comes before any layer
        // 1 background.
        for(int layer=0; layer<4; layer++) {
        	this.renderBackground(device, clipRect, xori, yori, selected, selectable, layer);
        }
    }
	
    @Override
    public DocumentView getDocumentView() {
        // Resolved through the parent chain, so the view must have a parent.
        return this.mParent.getDocumentView();
    }

    @Override
    public Element getElement() {
        return this.mSection;
    }

    public AbstractDocumentSection getSection() {
        return this.mSection;
    }

    @Override
    public int getPartId() {
        return this.mSection.getPartId();
    }

    @Override
    ReformatData initReformat( FormattedState state) {
        // A zero size keeps hasOverlay false until a formatted child or finishReformat sets a
        // positive size.
        this.mOverlayedHeight = 0;
        this.mOverlayedWidth = 0;
        this.mOverlayedTop = Integer.MAX_VALUE;
        this.mOverlayedLeft = Integer.MAX_VALUE;

        return super.initReformat( state);
    }

    @Override
    public void reformat( FormattedState formattedState) {
        // Offsets are refreshed from the model first, so formatting uses the section's current
        // range.
        this.updateOffsets( this.mSection.getStartOffset(), this.mSection.getEndOffset());
        super.reformat( formattedState);
    }

    @Override
    void finishReformat( FormattedState state, ReformatData reformatData) {
        super.finishReformat( state, reformatData);
        // Merges the section's own box with what the children contributed. For example, own height
        // 200 and children reaching 260 gives 260.
        this.mOverlayedHeight = Math.max( this.mHeight, this.mOverlayedHeight);
        this.mOverlayedWidth = Math.max( this.mWidth, this.mOverlayedWidth);
        this.mOverlayedTop = Math.min( this.mTop, this.mOverlayedTop);
        this.mOverlayedLeft = Math.min( this.mLeft, this.mOverlayedLeft);
    }

    @Override
    public void setPosition(int newLeft, int newTop) {
        // The overlay box is moved by the same delta as the view only when an overlay exists. For
        // example, moving left from 10 to 30 moves an overlay left of 5 to 25.
        if( this.hasOverlay()) {
            this.mOverlayedLeft += newLeft - this.mLeft;
            this.mOverlayedTop += newTop - this.mTop;
        }

        super.setPosition(newLeft, newTop);
    }

    @Override
    protected void afterViewFormatted( FormattedView v) {
        super.afterViewFormatted( v);
        // Runs after each child is formatted, so the overlay box grows as the layout proceeds.
        this.updateOverlayedSize(v);
    }

    protected void updateOverlayedSize( FormattedView v) {
        if( v.isOverlayed() || v.hasOverlay()) {
            // Height and width use the child's bottom and right edges, relative to this view.
            // Left and top are moved into the parent's coordinates: with mTop 100 and a child
            // overlayed top of -20, the result is 80.
            this.mOverlayedHeight = Math.max( this.mOverlayedHeight, v.getOverlayedBottom());
            this.mOverlayedWidth = Math.max( this.mOverlayedWidth, v.getOverlayedRight());
            this.mOverlayedLeft = Math.min( this.mOverlayedLeft, this.mLeft + v.getOverlayedLeft());
            this.mOverlayedTop = Math.min( this.mOverlayedTop, this.mTop + v.getOverlayedTop());
        }
    }

    /**
     * Sections count as text for the layer filter in render.
     */
    @Override
    public Layer getLayer() {
        return Layer.TEXT;
    }

    int getOverlayedHeight() {
        // Never smaller than the view's own height, even before finishReformat.
        return Math.max( this.getHeight(), this.mOverlayedHeight);
    }

    int getOverlayedWidth() {
        return Math.max( this.getWidth(), this.mOverlayedWidth);
    }

    @Override
    int getOverlayedBottom() {
        // Bottom edge in the parent's coordinates. For example, overlay top 80 plus height 260
        // gives 340, unless the inherited bottom is larger.
        return Math.max( super.getOverlayedBottom(), this.getOverlayedHeight() + this.getOverlayedTop());
    }

    @Override
    int getOverlayedRight() {
        return Math.max( super.getOverlayedRight(), this.getOverlayedWidth() + this.getOverlayedLeft());
    }

    @Override
    int getOverlayedLeft() {
        // Without an overlay, mOverlayedLeft may still hold MAX_VALUE from initReformat, so the
        // plain relative position is used instead.
        return this.hasOverlay()? Math.min( this.getRelLeft(), this.mOverlayedLeft): this.getRelLeft();
    }

    @Override
    int getOverlayedTop() {
        return this.hasOverlay()? Math.min( this.getRelTop(), this.mOverlayedTop): this.getRelTop();
    }

    @Override
    public boolean hasOverlay() {
        // finishReformat sets both sizes to at least the view's own size, so any section with a
        // nonzero size counts as having an overlay after formatting.
        if( this.mOverlayedHeight > 0 || this.mOverlayedWidth > 0)
            return true;
        else
            return false;
    }

    @Override
    public boolean hasPrevWidows() {
        return this.mSection.hasPrevWidows();
    }

    @Override
    void addPageLeftInset( int leftInset) {
        // Shifts this view first, then the floated images below it.
        super.addPageLeftInset( leftInset);
        this.addChildrenLeftInset( leftInset);
    }

    /**
     * Extends method {@link #addPageLeftInset(int)} by recursively looking for
     * floated images and notifing them by method {@link ImageView#addPageLeftInset(int)}.
     */
    private void addChildrenLeftInset( int leftInset) {
        int cnt = this.getChildCount();
        for( int i=0; i<cnt; i++) {
            View child = this.getChild( i);

            // if add page left inset the floated images also have to be shifted
            // because the page border which is "0" is at -1*page left border on the canvas
            // until the image is shifted only once in the paragraph where it is located -
            // even if it's moved to the next pages.
            if( child instanceof ImageView) {
                ImageView image = (ImageView) child;
                // Images marked relative in x are left unshifted. Nested sections are searched
                // recursively, and other child views are skipped.
                if( ! image.isRelativeX())
                    image.addPageLeftInset( leftInset);
            }
            else if( child instanceof AbstractDocumentSectionView)
                ((AbstractDocumentSectionView)child).addChildrenLeftInset( leftInset);
        }
    }

    @Override
    void addPageTopInset( int topInset) {
        super.addPageTopInset( topInset);
        this.addChildrenTopInset( topInset);
    }

    /**
     * Same recursive walk as addChildrenLeftInset, but for the vertical inset, skipping images
     * that are relative in y.
     */
    private void addChildrenTopInset( int topInset) {
        int cnt = this.getChildCount();
        for( int i=0; i<cnt; i++) {
            View child = this.getChild( i);

            // if add page top inset the floated images also have to be shifted
            // because the page border which is "0" is at -1*page top border on the canvas
            // until the image is shifted only once in the paragraph where it is located -
            // even if it's moved to the next pages.
            if( child instanceof ImageView) {
                ImageView image = (ImageView) child;
                if( ! image.isRelativeY())
                    image.addPageTopInset( topInset);
            }
            else if( child instanceof AbstractDocumentSectionView)
                ((AbstractDocumentSectionView)child).addChildrenTopInset( topInset);
        }
    }
}
