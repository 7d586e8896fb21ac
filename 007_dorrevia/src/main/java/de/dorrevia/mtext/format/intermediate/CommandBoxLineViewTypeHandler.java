/*
 * Paints command box line views on the intermediate-format painter by letting each view render
 * itself through an IFPainterDevice around the builder's painter; nothing is painted in the
 * background pass.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.view.CommandBoxLineView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.ViewVisitorException;

public class CommandBoxLineViewTypeHandler extends IFBuilder.PainterViewTypeHandler {
    private final Device mIFPainterDevice;
    
    CommandBoxLineViewTypeHandler(IFBuilderFacade builder) {
        super(builder);
        mIFPainterDevice = new IFPainterDevice( getPainter() );
    }
    
    @Override
    public void handleViewEnd(FormattedView view, boolean renderBackground, int renderLayer) throws ViewVisitorException {
        if( ! renderBackground ){
            CommandBoxLineView boxView = (CommandBoxLineView)view;
            // Renders the view's full bounds from the origin, offset by its relative left and by
            // its relative top negated.
            boxView.render(mIFPainterDevice, new Rectangle(0,0,boxView.getWidth(),boxView.getHeight()), boxView.getRelLeft(), -boxView.getRelTop(), true);
        }        
    }
    
    @Override
    public boolean hasContent(FormattedView view, boolean renderBackground, int renderLayer) {
        return ! renderBackground;
    }
}
