package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.swt.graphics.GC;

/** Added to draw2d's SWTGraphics: advanced graphics are switched on the GC. */
public class SWTGraphicsAdditions extends SWTGraphics {

    /** the served class's GC */
    private GC gc;

    SWTGraphicsAdditions(GC gc) {
        super(gc);
    }

    public void setAdvanced(boolean advanced) {
        gc.setAdvanced(advanced);
    }
}
