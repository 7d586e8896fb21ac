/*
 * Presents page header instances and watermarks as phantom sections that visitors skip, that
 * report no selection or highlight, and that contain no text. During reformat it installs a height
 * counter that never reports missing space, so the content is laid out in full. finishReformat
 * passes any overlay height to the enclosing counter and then restores that counter. Its
 * background pass draws only the images, barcodes and text layers, recursing into nested sections
 * and drawing all other children as not selectable.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.WatermarkInstance;

/**
 * Base type of page header instances/watermarks
 */
public class AbstractHeaderInstanceView extends AbstractDocumentSectionView
{
    /**
     * Counter that was active when reformat began; set in initReformat and restored in
     * finishReformat, so the two calls must run as a pair.
     */
    private HeightCounter mParentSectionHeightCounter = null;
    
    public AbstractHeaderInstanceView(FormattedView parent, AbstractDocumentSection instance)
    {
        super(parent, instance);
    }

    @Override
    ViewVisitorResult endVisit(ViewVisitor callback, ViewVisitorResult result) throws ViewVisitorException
    {
        // header instances are skipped by visitors
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    ViewVisitorResult startVisit(ViewVisitor callback) throws ViewVisitorException 
    {
        // header instances are skipped by visitors
        return ViewVisitorResult.CONTINUE;
    }
    
    @Override
    public boolean isPhantom()
    {
        return true;
    }

    @Override
    public boolean isOverlayed()
    {
        return false;
    }

    @Override
    public int getAbsLeft()
    {
        return super.getAbsLeft();
    }

    @Override
    public Caret.RangeSelection getRangeHighlighted(int from, int to)
    {
        return Caret.RangeSelection.NONE;
    }

    @Override
    public Caret.RangeSelection getRangeSelection(int from, int to)
    {
        return Caret.RangeSelection.NONE;
    }

    @Override
    public boolean isPositionHighlighted(int position)
    {
        return false;
    }
    
    @Override
    public boolean isPositionSelected(int position)
    {
        return false;
    }

    @Override
    ReformatData initReformat(FormattedState state)
    {
        // Saved before it is replaced, so finishReformat can restore it and report the overlay
        // height to it.
        mParentSectionHeightCounter = state.sectionHeightCounter();
        
        // create a heightCounter that never reports a lack of space
        state.setSectionHeightCounter(new HeightCounter(mParentSectionHeightCounter)
        {
            @Override
            public boolean hasNoSpaceFor(int height, boolean checkEmptyPage)
            {
                return false;
            }
        });
        return super.initReformat(state);
    }

    @Override
    void reformat(FormattedState state, int startElement, int endElement, int startView, ReformatData reformatData)
    {
        super.reformat(state, startElement, endElement, startView, reformatData);
    }

    @Override
    void finishReformat(FormattedState state, ReformatData reformatData)
    {
        // The current counter may be absent; in that case the overlayed bottom stays 0 and nothing
        // is reported upward.
        HeightCounter hc = state.sectionHeightCounter();
        int overlayedBottom = 0;
        if (hc != null)
        {
            overlayedBottom = hc.overlayedBottom();
        }
        
        // A positive overlayed bottom becomes this view's overlay height and is added to the
        // parent counter, so the enclosing section makes room for it.
        if (overlayedBottom > 0)
        {
            mOverlayedHeight = overlayedBottom;
            mParentSectionHeightCounter.addOverlay(mOverlayedHeight);
        }
        
        // The base finish runs after mOverlayedHeight is set, so its max against mHeight still
        // sees the counter's value.
        super.finishReformat(state, reformatData);
        
        // reset the current heightCounter to the one which was the current on
        // reformat start
        state.setSectionHeightCounter(mParentSectionHeightCounter);
        
        if (getElement() instanceof WatermarkInstance ||
                getElement() instanceof AbstractPageHeaderInstance)
        {
            // clear containsText flag, as watermark or backgroundelements
            // should not be calculated as real content!
            state.setPageContainsText(false);
        }
    }

    @Override
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
    {
        super.render(device, clipRect, x, y, selected);
    }

    @Override
    public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable)
    {
        // Only these three layers are drawn, in this order; the other z-values, such as
        // background, are never drawn for header instances.
        renderBackground(device, clipRect, x, y, selected, selectable, Layer.IMAGES.getZValue());
        renderBackground(device, clipRect, x, y, selected, selectable, Layer.BARCODES.getZValue());
        renderBackground(device, clipRect, x, y, selected, selectable, Layer.TEXT.getZValue());
    }
    
    /**
     * Renders the background layer with the given index, descending into nested sections;
     * other children are rendered as not selectable.
     */
    @Override
    public void renderBackground(Device device, Rectangle clipRect, int xori, int yori, boolean selected, boolean selectable, int layer)
    {
        int x = xori + mLeft;
        int y = yori + mTop;
                
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++)
        {
            View v = getChild(i);
            // Nested sections get the same layer index and the caller's selectable flag; all other
            // children receive selectable as false.
            if (v instanceof AbstractDocumentSectionView)
            {
                // call recursively for all children and check whether they need to render the background layer
                ((AbstractDocumentSectionView) v).renderBackground(device, clipRect, x, y, selected, selectable, layer);
            }
            else
            {
                int bufIdx = v.getBackgroundLayer().getZValue();
                if (bufIdx == layer)
                {
                    v.renderBackground(device, clipRect, x, y, selected, false);
                }
            }
        }
    }

    @Override
    public int getDocumentEndOffset()
    {
        // Start and end offset are the same, so the instance covers no span of the document.
        return getDocumentStartOffset();
    }

    @Override
    public boolean containsText(boolean ignoreEmptyLines)
    {
        // Always false, matching finishReformat, which clears the page-contains-text flag for
        // watermarks and page header instances.
        return false;
    }
}
