/*
 * Checks how an adaptive HPGLStroke builds its AWT stroke for each path. For a path with length,
 * the dash array must match makeDashPattern for that same path. For a zero-length path, the stroke
 * has no dash array.
 */
package de.dorrevia.mtext.pclbox.paint.hpgl.stroke;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.BasicStroke;
import java.awt.geom.Line2D;

import org.junit.jupiter.api.Test;

class HPGLStrokeTest
{
    @Test
    void anAdaptiveStrokeFitsItsDashesToEachPath()
    {
        HPGLStroke stroke = new HPGLStroke(1f, HPGLStroke.HPGLLineEnd.BUTT, HPGLStroke.HPGLLineJoin.MITERED, 5f, 0, 10f,
            new float[] {1f, 1f}, 0f);
        Line2D shortLine = new Line2D.Double(0, 0, 33, 0);
        // Asking first for a 100 long line means a pattern for a different length was already made
        // before the 33 long line is requested.
        stroke.getAWTStroke(new Line2D.Double(0, 0, 100, 0), 1.0, null);

        BasicStroke awtStroke = (BasicStroke) stroke.getAWTStroke(shortLine, 1.0, null);

        // makeDashPattern is called with the short line, so the expected dashes are those fitted
        // to 33 units.
        assertArrayEquals(stroke.makeDashPattern(shortLine), awtStroke.getDashArray());
    }

    @Test
    void anAdaptiveStrokeDrawsAPathWithoutLengthSolid()
    {
        HPGLStroke stroke = new HPGLStroke(1f, HPGLStroke.HPGLLineEnd.ROUND, HPGLStroke.HPGLLineJoin.MITERED, 5f, 0, 10f,
            new float[] {1f, 1f}, 0f);

        // Start and end are both 5,5, so the path has length zero. The returned BasicStroke must
        // then have a null dash array, as a solid line does.
        BasicStroke awtStroke = (BasicStroke) stroke.getAWTStroke(new Line2D.Double(5, 5, 5, 5), 1.0, null);

        assertNull(awtStroke.getDashArray());
    }
}
