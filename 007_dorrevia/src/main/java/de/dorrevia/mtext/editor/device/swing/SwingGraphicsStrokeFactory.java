/*
 * Builds AWT strokes through FOPStrokeUtil. It works out the cap from the line end, or from the
 * pen style when no line end is given, then works out the join, and then picks the FOP border
 * style from the pen style id. The overloads that take a LineWidth use its point width, optionally
 * multiplied by a zoom factor.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;

import java.awt.BasicStroke;
import java.awt.Stroke;

import org.apache.fop.render.FOPStrokeUtil;

public class SwingGraphicsStrokeFactory {

	public static Stroke createStroke(PenStyle penStyle, float lwidth, LineEnd lineEnd, LineJoin lineJoin) {
        int cap;
        if (lineEnd != null) {
        	switch (lineEnd.getId()) {
        	case 0:
        		cap = BasicStroke.CAP_SQUARE;
        		break;
        	case 1:
        		cap = BasicStroke.CAP_ROUND;
        		break;
        	case 2:
        		cap = BasicStroke.CAP_BUTT;
        		break;
        	default:
        		cap = BasicStroke.CAP_SQUARE;
        		break;
        	}
        } else {
            // Without an explicit line end, pen style 0 gets square caps and every other pen style
            // gets round caps.
            cap = (penStyle.getId() == 0) ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_ROUND;
        }
        
        if (lineJoin == null) {
        	lineJoin = LineJoin.DEFAULT;
        }

        int join;
    	// Ids 0, 1 and 2 are passed on unchanged as BasicStroke join values (miter, round, bevel).
    	// Any other id falls back to miter.
    	switch (lineJoin.getId()) {
    	case 0:
    		join = 0;
    		break;
    	case 1:
    		join = 1;
    		break;
    	case 2:
    		join = 2;
    		break;
    	default:
    		join = 0;
    		break;
    	}
        
        // map the pen style to the FOP border style constant
        switch (penStyle.getId()) {
        case 1:
        	return FOPStrokeUtil.createStrokeFromStyle(36, lwidth, cap, join);
        case 2: 
        	return FOPStrokeUtil.createStrokeFromStyle(31, lwidth, cap, join);
        case 3: 
        	return FOPStrokeUtil.createStrokeFromStyle(201, lwidth, cap, join);
        default:
        	return FOPStrokeUtil.createStrokeFromStyle(133, lwidth, cap, join);
        }
	}
	
	public static Stroke createStroke(PenStyle penStyle, LineWidth lwidth) {
		// The line end is passed as null, so the cap is chosen from the pen style.
		return createStroke(penStyle, lwidth.getPointWidth(), null, LineJoin.DEFAULT);
	}

	public static Stroke createStroke(PenStyle penStyle, LineWidth lwidth, double zoom) {
		// The width is scaled before the cast, so a 0.5 pt line at zoom 2 becomes a 1.0f stroke.
		return createStroke(penStyle, (float)(lwidth.getPointWidth() * zoom), null, LineJoin.DEFAULT);
	}

	public static Stroke createStroke(PenStyle penStyle, LineWidth lwidth, LineEnd lineEnd, LineJoin lineJoin, double zoom) {
		return createStroke(penStyle, (float)(lwidth.getPointWidth() * zoom), lineEnd, lineJoin);
	}
}
