package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.workbench.common.device.SWTDeviceUtil;
import de.dorrevia.mtext.workbench.common.device.ScaledGraphics;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.ScalableLayeredPane;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.swt.graphics.Pattern;

/**
 * Image, color, ... helpers.
 */
public class PatternHelper extends de.dorrevia.mtext.workbench.common.parts.PatternHelper {
    
    public static final String BACKGROUND_LAYER = "Background layer";
    
    public static final String FOREGROUND_LAYER = "Foreground layer";

    public static final String IMAGES_LAYER = "Images layer";

    /**
     * Gets a pattern for the supplied object's style and colour.
     * 
     * @param object the object to determine colour settings from
     * @param model the model
     * @param graphics the graphics the pattern is created for
     */
    public static Pattern getPattern(Shape object, DesignerObject model, Graphics graphics) {
        // Draws an empty rectangle before the pattern is created
        graphics.drawRectangle(0, 0, 0, 0);

        // The model must be a SimpleObject. As a side effect, this also sets whether the shape
        // fills.
        BrushStyle brushStyle = ((SimpleObject)model).getPaintAttributes().getFillAttributes().getFillStyle();

        int style = brushStyle.getStyle();

        // Don't fill if the style is 0.
        if (style == 0) {
            // Fill style 0 means the shape is drawn unfilled.
            object.setFill(false);
        } else {
            object.setFill(true);
        }
        
        // Plain Graphics use scale 1. ScaledGraphics use their absolute scale times 1000.
        double scale = 1;
        if (graphics instanceof ScaledGraphics) {
            scale = ((ScaledGraphics)graphics).getAbsoluteScale();
            scale = scale * 1000;
        }
        
        // get a new pattern (the caller must dispose it when finished with it!).
        return SWTDeviceUtil.createFillPattern(brushStyle, object.getBackgroundColor(), graphics, scale);
        
    }

    /**
     * Disposes the pattern created by calling <code>getPattern()</code>.
     * 
     * @param pattern the pattern to dispose
     * @param graphics the graphics (same as supplied to <code>getPattern</code>)
     */
    public static void disposePattern(Pattern pattern, Graphics graphics) {

        // Pass the same graphics that getPattern received.
        SWTDeviceUtil.disposePattern(pattern, graphics);

    }

    public static class ScalableRoot extends de.dorrevia.mtext.workbench.common.parts.PatternHelper.ScalableRoot {
    
        public ScalableRoot() {
        }
    
        public ScalableRoot(boolean changeLocationWhenZooming) {
            super(changeLocationWhenZooming);
        }

        
        
        /**
         * Layers added later lie above earlier ones, so the background is at the bottom and the
         * foreground lies above feedback.
         */
        @Override
        protected ScalableLayeredPane createScaledLayers() {
            ScalableLayeredPane layers = new ScalablePane();
            layers.add(createBackgroundLayer(), BACKGROUND_LAYER);
            layers.add(createImagesLayer(), IMAGES_LAYER);
            layers.add(createGridLayer(), GRID_LAYER);
            layers.add(getPrintableLayers(), PRINTABLE_LAYERS);
            layers.add(new FeedbackLayer(), SCALED_FEEDBACK_LAYER);
            layers.add(createForegroundLayer(), FOREGROUND_LAYER);
            
            return layers;
        }

        private IFigure createImagesLayer() {
            return new BackgroundImagesLayer();
        }

        protected Layer createBackgroundLayer() {
            return new BackgroundLayer();
        }
        
        protected Layer createForegroundLayer() {
            return new ForegroundLayer();
        }

        @Override
        public ZoomManager getZoomManager() {
            // Created once on first request and reused afterwards.
            if (mZoomManager == null){
                mZoomManager = new SelectionZoomManager(this,
                        (ScalableLayeredPane)getScaledLayers(),
                        (Viewport)getFigure());
              }
              return mZoomManager;
        }

    }
}
