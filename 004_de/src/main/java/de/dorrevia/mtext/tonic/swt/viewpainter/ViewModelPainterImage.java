/*
 * Renders an area into memory and keeps the resulting ImageData instead of drawing it anywhere.
 * getResult returns null until finishImage has run.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.awt.Color;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Implementierung, die das Image liefert.
 */
public class ViewModelPainterImage extends AbstractViewModelPainter {
    private ImageData mResult;

    public ViewModelPainterImage(Rectangle clipRectPx, Color backgroundColor) {
        // Passes -1 as the content width and null for the resource provider, image cache and
        // visitor factory. The part-instance provider answers null for every view.
        super(clipRectPx, -1, backgroundColor, null, null
                , new PartInstanceProvider() {
                    public AbstractPartInstance getPartInstance(ParentedView view) {
                        return null;
                    }

                    public Controller.ElementInfo getElementInfo(ParentedView view) {
                        return null;
                    }
                }, null
        );
    }

    /**
     * @see de.dorrevia.mtext.tonic.swt.viewpainter.AbstractViewModelPainter#finishImage(org.eclipse.swt.graphics.ImageData)
     */
    protected void finishImage(ImageData imageData) {
        // Stores the reference; a later call replaces the earlier result.
        mResult = imageData;
    }

    /**
     * @return Returns the result.
     */
    public ImageData getResult() {
        // Null until finishImage has been called.
        return mResult;
    }
}
