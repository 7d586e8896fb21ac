/*
 * Maps each layout designer model to its edit part and attaches a listener that keeps the part in
 * step with model changes. Structure changes refresh the whole part; visual property changes first
 * rescale the child regions when setPropertyValue has left a previous page size or orientation in
 * temporary model properties, then refresh the figure. Rescaling turns each region's anchors into
 * a rectangle within the parent's bounds, with anchor distances multiplied by width or height
 * ratios.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ParentRegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionAdditionalProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionProperties;

import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class LayoutDesignerPartFactory implements EditPartFactory
{
    @Override
    public EditPart createEditPart(EditPart context, Object model)
    {
        // get EditPart for model element
        AbstractPart result = null;
        // Types are tested in this order, so a model matching several types gets the first branch;
        // anything else throws before a listener is added.
        if(model instanceof PageLayoutModel)
        {
            result = new PageLayoutPart((PageLayoutModel)model);
        }
        else if(model instanceof ParentRegionModel)
        {
            result = new ParentRegionPart((ParentRegionModel)model);
        }
        else if(model instanceof RegionModel)
        {
            result = new RegionPart((RegionModel)model);
        }
        else
        {
            throw new IllegalArgumentException("Unexpected model element passed to part factory " + model);
        }
        ((BasicModel)model).addListener(new ModelChangeListener(result));
        return result;
    }

    /**
     * One listener per part; it holds that part so model events can reach it.
     */
    private static class ModelChangeListener implements ModelListener
    {
        private final AbstractPart mPart;

        ModelChangeListener(AbstractPart part)
        {
            mPart = part;
        }

        @Override
        public void structureChanged(BasicModel model)
        {
            mPart.refresh();
        }

        @Override
        public void propertiesChanged(BasicModel model, boolean visualChange)
        {
            // Non-visual changes are ignored; regions are resized before the refresh so the figure
            // uses the new bounds.
            if(visualChange)
            {
                this.resizeRegions((AbstractBoundsModel)model);
                mPart.refreshVisuals();
            }
        }

        /**
         * Both ratios stay 0 unless a temporary property is set, and each temporary value is
         * cleared after being read; e.g. an original height of 297000 mpt and a current one of
         * 420000 give heightRatio of about 1.414.
         */
        private void resizeRegions(AbstractBoundsModel parent)
        {
            // The current page size must be set whenever either temporary property is, since it is
            // dereferenced below.
            final PageSize currentPageSize = (PageSize)parent.get(PageLayoutProperties.PAGESIZE);
            final PageSize originalPageSize = (PageSize)parent.get(RegionAdditionalProperties.TEMP_ORIG_PAGE_SIZE);
            float heightRatio = 0;
            float widthRatio = 0;
            if(originalPageSize != null)
            {
                heightRatio = (float)currentPageSize.getHeight().getMpt() / originalPageSize.getHeight().getMpt();
                widthRatio = (float)currentPageSize.getWidth().getMpt() / originalPageSize.getWidth().getMpt();
                parent.set(RegionAdditionalProperties.TEMP_ORIG_PAGE_SIZE, null);
            }
            // Orientation replaces any ratios from a size change: with the stored flag true, a
            // 210000 x 297000 page gives widthRatio 297000/210000, about 1.414, and heightRatio
            // about 0.707; with false, the reverse.
            final Boolean landscape = (Boolean)parent.get(RegionAdditionalProperties.TEMP_ORIG_LANDSCAPE);
            if(landscape != null)
            {
                widthRatio = landscape ? (float)currentPageSize.getHeight().getMpt() / currentPageSize.getWidth().getMpt()
                    : (float)currentPageSize.getWidth().getMpt() / currentPageSize.getHeight().getMpt();
                heightRatio = landscape ? (float)currentPageSize.getWidth().getMpt() / currentPageSize.getHeight().getMpt()
                    : (float)currentPageSize.getHeight().getMpt() / currentPageSize.getWidth().getMpt();
                parent.set(RegionAdditionalProperties.TEMP_ORIG_LANDSCAPE, null);
            }
            if(heightRatio <= 0)
            {
                // no original page height or width set => no changes
                return;
            }
            // Update all regions which are children of the page layout(which is still the parent object
            // because of the model update)
            for(Object child : mPart.getChildren())
            {
                // Each child is cast to RegionPart, so the part may have only region children when
                // a rescale applies.
                final RegionPart region = (RegionPart)child;
                final RegionModel model = (RegionModel)region.getModel();
                final PrecisionRectangle precisionRectangle = getPrecisionRectangle(model, parent, widthRatio, heightRatio);
                model.setBounds(parent, precisionRectangle);
            }
        }

        /**
         * Rebuilds the region's rectangle in the parent's coordinates from its four anchors, each
         * scaled by the ratio of its axis.
         */
        private static PrecisionRectangle getPrecisionRectangle(RegionModel model, AbstractBoundsModel parent, float widthRatio, float heightRatio)
        {
            RegionAnchor left = (RegionAnchor)model.get(RegionProperties.LEFT);
            RegionAnchor top = (RegionAnchor)model.get(RegionProperties.TOP);
            RegionAnchor right = (RegionAnchor)model.get(RegionProperties.RIGHT);
            RegionAnchor bottom = (RegionAnchor)model.get(RegionProperties.BOTTOM);
            final PrecisionRectangle parentBounds = parent.getBounds(null);

            int l = getRelativePosition(left, parentBounds.width, false, widthRatio);
            int t = getRelativePosition(top, parentBounds.height, false, heightRatio);
            int r = getRelativePosition(right, parentBounds.width, true, widthRatio);
            int b = getRelativePosition(bottom, parentBounds.height, true, heightRatio);
            return new PrecisionRectangle(l, t, r - l, b - t);
        }

        /**
         * Returns an offset from the parent's left or top edge; a missing anchor puts the edge on
         * the parent's border. The distance is scaled and truncated to int; a normal anchor counts
         * from its own side, an OPPOSITE one from the other side. E.g. parent width 210000, right
         * anchor distance 20000, ratio 1: normal gives 190000, OPPOSITE gives 20000.
         */
        private static int getRelativePosition(RegionAnchor anchor, int parentWidthOrHeight, boolean isRightOrBottom, float ratio)
        {
            if(anchor == null)
            {
                return isRightOrBottom ? parentWidthOrHeight : 0;
            }
            int mpt = (int)(ratio*anchor.getDistance().getMpt());
            if(AnchorSide.OPPOSITE.equals(anchor.getAnchorSide()))
            {
                return isRightOrBottom ? mpt : parentWidthOrHeight - mpt;
            }
            return isRightOrBottom ? parentWidthOrHeight - mpt : mpt;
        }
    }
}
