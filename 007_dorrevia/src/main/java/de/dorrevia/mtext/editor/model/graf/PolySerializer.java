package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.Constants;

/**
 * Abstract base class for the polyline and polygon graf object serializers
 */
public abstract class PolySerializer extends AttributedGrafObjectSerializer {

    /**
     * @return the M3Text string of the line start point, i.e. ".GRF .SLN" for the poly line 
     * or ".GRF .SDA" for the polygon.
     */
    
    protected abstract String startPointLinePrefix();
    
    /**
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObjectSerializer#serialize(MGrafSerializer, GrafObject)
     */
    public void serialize(final MGrafSerializer mgrafSerializer, final GrafObject element)
            throws MGrafSerializationFailedException {
        // The base class writes its lines first, so the point lines always follow them.
        super.serialize(mgrafSerializer, element);
        final Poly elem = (Poly) element;
        String line = "";
        for (int i = 0; i < elem.getPointCount(); i++) {
            // Only the first point gets the subclass prefix; every later point becomes a
            // continuation line.
            if (i == 0) {
                line = startPointLinePrefix();
            } else {
                line = ".GRF .DTV ";
            }
            // Each point is written y before x, both converted from twips. A poly with no points
            // adds no point lines at all.
            line += Constants.twipsToMGraf(elem.getPoint(i).y())
                    + "/" + Constants.twipsToMGraf(elem.getPoint(i).x());
            mgrafSerializer.addLine(line);
        }
    }


}
