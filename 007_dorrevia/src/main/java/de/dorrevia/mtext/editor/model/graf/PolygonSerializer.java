/*
 * Writes a polygon. The point lines come from PolySerializer, which emits the first point with the
 * .GRF .SDA prefix and each later point as a .GRF .DTV line.
 */
package de.dorrevia.mtext.editor.model.graf;

public class PolygonSerializer extends PolySerializer {

    /**
     * @see de.dorrevia.mtext.editor.model.graf.PolySerializer#startPointLinePrefix()
     */
    protected String startPointLinePrefix() {
        return ".GRF .SDA ";
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObjectSerializer#serialize(MGrafSerializer, GrafObject)
     */
    public void serialize(MGrafSerializer mgrafSerializer, GrafObject element)
            throws MGrafSerializationFailedException {
        // Only delegates, so the output is exactly what PolySerializer produces.
        super.serialize(mgrafSerializer, element);
    }

    
    /**
     * @see de.dorrevia.mtext.editor.model.graf.PolySerializer#checkFillAttributes()
     */
    protected boolean checkFillAttributes() {
        // Answers true, so a polygon has its fill attributes checked, like a rectangle.
        return true;
    }

}
