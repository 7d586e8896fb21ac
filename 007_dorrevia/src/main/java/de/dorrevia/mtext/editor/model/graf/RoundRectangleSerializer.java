/*
 * Writes a round rectangle as one .GRF .DBR line after whatever the base attribute serializer
 * adds. The line holds both corners, each as y/x in converted units, followed by an optional
 * diameter.
 */
package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.Constants;

public class RoundRectangleSerializer extends RectangleSerializer {
    
    /**
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObjectSerializer#serialize(MGrafSerializer, GrafObject)
     */
    public void serialize(final MGrafSerializer mgrafSerializer, final GrafObject element)
            throws MGrafSerializationFailedException {
        super.serialize(mgrafSerializer, element);
        final RoundRectangle rect = (RoundRectangle) element;
        // Coordinates are written y before x, matching the order of the other graf serializers.
        String line = Constants.twipsToMGraf(rect.y1()) + "/" + Constants.twipsToMGraf(rect.x1());
        line += " " + Constants.twipsToMGraf(rect.y2()) + "/" + Constants.twipsToMGraf(rect.x2());
        line = ".GRF .DBR " + line;
        // A zero radius leaves the diameter out. A radius of 50 twips appends "/" plus
        // twipsToMGraf(100), because the stored value is half the diameter.
        if (rect.getRadius() != 0) {
            line += "/" + Constants.twipsToMGraf(rect.getRadius()*2);
        }
        mgrafSerializer.addLine(line);
    }

}
