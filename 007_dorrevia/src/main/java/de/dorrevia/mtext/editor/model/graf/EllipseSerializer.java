package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.Constants;

public class EllipseSerializer extends RectangleSerializer {

    /**
     * Writes the centre, the radii and, for an arc, the start and arc angle, each pair y before x
     * (the form the .ELL command is read in).
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObjectSerializer#serialize(MGrafSerializer, GrafObject)
     */
    public void serialize(final MGrafSerializer mgrafSerializer, final GrafObject element)
            throws MGrafSerializationFailedException {
        super.serialize(mgrafSerializer, element);
        final Ellipse ellipse = (Ellipse) element;
        String line = ".GRF .ELL " + centerPositionToMTextString(ellipse);
        line += " " + Constants.twipsToMGraf(ellipse.height() / 2) + "/" + Constants.twipsToMGraf(ellipse.width() / 2);
        if (ellipse.getStartAngle() != 0 || ellipse.getArcAngle() != 0) {
            line += " " + ellipse.getStartAngle() + "/" + ellipse.getArcAngle();
        }
        mgrafSerializer.addLine(line);
    }
}
