/*
 * Writes a group's MGraf lines. A non-identity transformation wraps the children between a .BCF
 * opening line and an .ECF closing line. Each child is written recursively by a serializer that
 * the shared MGrafSerializer creates.
 */
package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.Constants;

public class GroupSerializer implements GrafObjectSerializer {

    public void serialize(MGrafSerializer mgrafSerializer, GrafObject element)
            throws MGrafSerializationFailedException {
        Group elem = (Group)element;

        Geometry.Matrix2DHfloat trans = elem.getTransformationMatrix();
        // With the identity matrix the children are written bare, with no start or end pair.
        boolean writeGroupStartEnd = !Geometry.Matrix2DHfloat.IdentityMatrix.equals(trans);
        if (writeGroupStartEnd) {
            // Store position and scaling
            
            String line = ".GRF .BCF " +
                          Constants.twipsToMGraf(Math.round(trans.get(2, 1))) +
                          "/" +
                          Constants.twipsToMGraf(Math.round(trans.get(2, 0)));
            // Scales become whole percentages, so 0.5 gives 50. A group built with mX of 50 is
            // divided to 0.5 and comes back here as 50.
            line += " " + Math.round(trans.get(1, 1) * 100) + "/" + Math.round(trans.get(0, 0) * 100);
            mgrafSerializer.addLine(line);
        }

        for (int i=0; i<elem.getComponentsCount(); i++) {
            GrafObject child = elem.getComponent(i);
            GrafObjectSerializer serializer = mgrafSerializer.createSerializer(child);
            serializer.serialize(mgrafSerializer, child);
        }

        // This closes only if a matching .BCF line was written above.
        if (writeGroupStartEnd) {
            // Reset to origin position and scale 1
            String line = ".GRF .ECF";
            mgrafSerializer.addLine(line);
        }
    }
}
