/*
 * Lays out a watermark instance at the position stored in the model rather than where the parent
 * would place it. setPosition turns the instance's left and top into offsets relative to the
 * parent, with the top measured from pageTop. After a reformat, bitmap images below its children
 * are shifted by the instance origin on each axis that is not relative. The view always reports
 * itself as overlaid, sends visits to the watermark-specific visitor hooks, and maps the
 * definition's layer type onto a drawing layer.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.WatermarkInstance;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;

public class WatermarkInstanceView extends AbstractHeaderInstanceView {
    /**
     * Holds the same instance passed to super, kept with its WatermarkInstance type for access to
     * position and layer definition.
     */
    WatermarkInstance mInstance;

    public WatermarkInstanceView(FormattedView parent, WatermarkInstance instance) {
        super(parent, instance);
        mInstance = instance;
    }

    @Override
    public void setPosition(FormattedState state, int left, int top, int pageTop) {
        // Ignores the incoming left value. For example, an instance left of 500 with a parent
        // absolute left of 200 gives 300.
        int newLeft = mInstance.getLeft() - mParent.getAbsLeft();
        // For example, pageTop 1000 plus instance top 50, minus a parent absolute top of 900,
        // gives 150.
        int newTop = pageTop + mInstance.getTop() - mParent.getAbsTop();
        super.setPosition(state, newLeft, newTop, pageTop);
    }

    @Override
    public boolean isOverlayed() {
        return true;
    }

    @Override
    void finishReformat(FormattedState state, ReformatData reformatData) {
        super.finishReformat(state, reformatData);

        // Only the descendants below each direct child are examined; a direct child is not itself
        // tested as an image.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChild(i);
            moveBitmapImageView(v);
        }
    }

    private void moveBitmapImageView(View view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChild(i);
            if (v instanceof ImageView) {
                ImageView iv = ((ImageView)v);
                if (iv.getContentView() instanceof BitmapImageContentView) {
                    Point imagePos = iv.getImagePosition();
                    // On a non-relative axis the instance origin is added; for example, image x 20
                    // with instance left 500 becomes 520.
                    int left = iv.isRelativeX() ? imagePos.getX() : mInstance.getLeft() + imagePos.getX();
                    int top = iv.isRelativeY() ? imagePos.getY() : mInstance.getTop() + imagePos.getY();
                    iv.setImagePosition(new Point(left, top));
                }
            }
            else if (v.getChildCount() > 0) {
                moveBitmapImageView(v);
            }
        }
    }

    ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException {
        return handler.handleWatermarkViewStart(this);
    }

    ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws ViewVisitorException {
        return handler.handleWatermarkViewEnd(this, currentResult);
    }

    @Override
    public Layer getLayer() {
        // Falls back to BACKGROUND when the definition has no layer type or one not listed here;
        // BEHIND_TEXT maps to TEXT and ABOVE_TEXT maps to BARCODES.
        Layer layer = Layer.BACKGROUND;
        if (mInstance.getDefinition().getLayer() != null) {
            if (WatermarkLayerType.BACKGROUND == mInstance.getDefinition().getLayer()) {
                layer = Layer.BACKGROUND;
            }
            else if (WatermarkLayerType.BEHIND_TEXT == mInstance.getDefinition().getLayer()) {
                layer = Layer.TEXT;
            }
            else if (WatermarkLayerType.ABOVE_TEXT == mInstance.getDefinition().getLayer()) {
                layer = Layer.BARCODES;
            }
        }
        return layer;
    }

}
