/*
 * Writes a Group by handing each child to the serializer that MGrafSerializer picks for it. Nested
 * groups therefore recurse. When the group's transformation is not the identity, the children are
 * wrapped in a .BCF line carrying offset and scale and a closing .ECF line.
 */
package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.Constants;

/**
 * Serializer for writing out objects of type {@link Group} into MTXT file.
 *
 */
public class GroupSerializer implements GrafObjectSerializer {

	/**
	 * @see de.dorrevia.mtext.editor.model.graf.GrafObjectSerializer#serialize(de.dorrevia.mtext.editor.model.graf.MGrafSerializer, de.dorrevia.mtext.editor.model.graf.GrafObject)
	 */
	@Override
	public void serialize(MGrafSerializer mgrafSerializer, GrafObject element) throws MGrafSerializationFailedException {

		// The cast is unchecked, so a non-Group element throws ClassCastException.
		Group elem = (Group) element;
		
		Geometry.Matrix2DHfloat trans = elem.getTransformationMatrix();
		
		boolean writeGroupStartEnd = !Geometry.Matrix2DHfloat.IdentityMatrix.equals(trans);
		
		if (writeGroupStartEnd) {
			// Row 2 holds the translation. The column-1 value is written before the column-0
			// value, each rounded to twips and then converted by Constants.twipsToMGraf.
			String line = ".GRF .BCF " + Constants.twipsToMGraf(Math.round(trans.get(2, 1))) + "/" + Constants.twipsToMGraf(Math.round(trans.get(2, 0)));
			
			// Only the scale factors (in percent) are written; shear is dropped.
			line += " " + Math.round(trans.get(1, 1) * 100.0f) + "/" + Math.round(trans.get(0, 0) * 100.0f);
			
			mgrafSerializer.addLine(line);
		}
		
		for (int i = 0; i < elem.getComponentsCount(); i++) {
			GrafObject child = elem.getComponent(i);
			GrafObjectSerializer serializer = mgrafSerializer.createSerializer(child);
			serializer.serialize(mgrafSerializer, child);
		}
		
		// The closing .ECF line is written only if the opening .BCF line was written.
		if (writeGroupStartEnd) {
			String line = ".GRF .ECF";
			mgrafSerializer.addLine(line);
		}
	}
	
}
