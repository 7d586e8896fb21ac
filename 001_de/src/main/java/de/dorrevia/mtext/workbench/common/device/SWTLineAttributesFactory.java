/*
 * Builds the SWT LineAttributes used to draw a line from an SWT line style, an mtext LineWidth and
 * a zoom factor. STANDARD widths come from a seven-entry table in steps of 0.426, and other units
 * are converted from twips to points. The width and any dash pattern are then scaled by the zoom.
 */
package de.dorrevia.mtext.workbench.common.device;

import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.model.Constants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.LineAttributes;

/**
 * This class holds line width informations.
 */
public class SWTLineAttributesFactory {

    // TODO move eventually all line width conversion in ceditor and set the line width in pixels
    
    static final float LINE_WIDTH = 0.426f;
    static final float LINE_WIDTH_TABLE[] = {0f, 0.426f, 0.852f, 1.278f, 1.704f, 2.13f, 2.556f};

    static final float PATTERN_DASH[]={10,10};
    static final float PATTERN_DASHDOT[]={7,5,3,5};
    static final float PATTERN_DOT[]={3,7};
    
    /**
     * STANDARD widths 0 to 6 index LINE_WIDTH_TABLE, and any other value falls back to entry 1.
     * For example, width 3 at zoom 2 gives 1.278 × 2 = 2.556.
     */
    public static LineAttributes createLineStyle(int lineStyle, LineWidth lwidth, double zoom) {

        int style=SWT.CAP_SQUARE;
        float width=0;
        LineAttributes attributes;

        if (lwidth.getWidthUnits()==LineWidth.LineWidthUnit.STANDARD) {
            
            //TODO move into LineWidth
            if ( lwidth.getLineWidth() < 0 ||  lwidth.getLineWidth() > 6)
            {
                width=LINE_WIDTH_TABLE[1];
            }
            else
            {
                width=LINE_WIDTH_TABLE[lwidth.getLineWidth()];
            }

        } else {
            width=(float) Constants.twipsToPoint(lwidth.getLineWidth());
        }
        
        width *= zoom;

        if (SWT.LINE_SOLID!=lineStyle)
        {
            // Each dash entry is scaled by the zoom, so LINE_DASH at zoom 1.5 becomes {15, 15}.
            // For any style other than dash, dot and dash-dot the pattern is null and the loop is
            // skipped.
            float pattern[]=getDashByPenStyle(lineStyle);
            for (int i=0; pattern!=null && i<pattern.length; i++)
            {    
               pattern[i] *= zoom;
            }
            // Arguments after the width: square caps, join value 1, the line style, the dash
            // array, dash offset 0 and miter limit 10.
            attributes = new LineAttributes(width, style, 1, lineStyle, pattern, 0, 10);
         
        } 
        else
        {
            attributes = new LineAttributes(width, style, 1);
        }
        return attributes;
    }

    /**
     * Copies are returned because createLineStyle scales the array in place; handing out the
     * static arrays would compound the zoom into them on every call.
     */
    static float[] getDashByPenStyle(int lineStyle) {
        switch (lineStyle){
            case SWT.LINE_DASH:
                return PATTERN_DASH.clone();
            case SWT.LINE_DASHDOT:
                return PATTERN_DASHDOT.clone();
            case SWT.LINE_DOT:
                return PATTERN_DOT.clone();
        }
        return null;
    }
    
}
