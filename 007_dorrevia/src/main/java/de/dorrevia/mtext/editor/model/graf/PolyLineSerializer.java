/*
 * Writes a poly line using the shared point loop in PolySerializer, which emits the first point
 * with the .GRF .SLN prefix returned here.
 */
package de.dorrevia.mtext.editor.model.graf;

public class PolyLineSerializer extends PolySerializer {

    /**
     * @see de.dorrevia.mtext.editor.model.graf.PolySerializer#startPointLinePrefix()
     */
    protected String startPointLinePrefix() {
        return ".GRF .SLN ";
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.PolySerializer#checkFillAttributes()
     */
    protected boolean checkFillAttributes() {
        // Answers false, unlike PolygonSerializer, which answers true for the same check.
        return false;
    }

}
