/*
 * Overrides where a zoom places the view so that it centres on the current selection.
 * setViewLocation builds the union of the figure bounds of the selected graphical parts, ignoring
 * the content part. It scales the centre of that union by the current zoom and subtracts half the
 * viewport size. When no such parts are selected, the requested point is used unchanged.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import java.util.Iterator;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

class SelectionZoomManager extends ZoomManager {
    /**
     * Supplies the viewer whose selection is read on every view move.
     */
    final PatternHelper.ScalableRoot scalableRoot;

    SelectionZoomManager(PatternHelper.ScalableRoot scalableRoot, ScalableFigure paneToZoom, Viewport vp) {
        super(paneToZoom, vp);
        this.scalableRoot = scalableRoot;
    }

    @Override
    public void setViewLocation(Point p) {

        ISelection selection = scalableRoot.getViewer().getSelection();
        
        Rectangle selelectionRectangle = getSelectionRectangle(selection);
        
        if ( selelectionRectangle != null) {
            
            // Example: a centre of (200,100) at scale 2 in an 800x600 viewport gives (400,200)
            // minus (400,300), which is (0,-100).
            Point p1 = selelectionRectangle.getCenter();
            p1.scale( getScalableFigure().getScale());
            p1.x -= getViewport().getSize().width /2;
            p1.y -= getViewport().getSize().height /2;
        
            super.setViewLocation(p1);
        }
        else {
        
            super.setViewLocation(p);
        }
    }

    private Rectangle getSelectionRectangle( ISelection selection) {
        Rectangle boundingBox = null;
        
        // Any selection that is not a StructuredSelection yields null, so the requested location
        // is used.
        if ( selection instanceof StructuredSelection) {
            
            Iterator<?> iterator = ((StructuredSelection) selection).toList().iterator();
            while (iterator.hasNext()) {
                
                Object selObj = iterator.next();
                // The content part is skipped, so selecting only it does not centre the view.
                if ( selObj instanceof DesignerContentEditorPart) {
                    continue;
                }
                
                GraphicalEditPart editPart = (GraphicalEditPart) selObj;
                
                IFigure fig = editPart.getFigure();
                
                Rectangle bounds = fig.getBounds();

                if ( boundingBox == null) {
                    // The first bounds are copied because union modifies its receiver and would
                    // otherwise change the figure's own bounds.
                    boundingBox = new Rectangle(bounds);
                }
                else {
                    boundingBox.union(bounds);
                }

            }
        } 
        
        return boundingBox;
        
    }
}
