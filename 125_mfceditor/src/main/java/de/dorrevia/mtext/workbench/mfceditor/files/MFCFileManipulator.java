/*
 * Reads a file of AFP structured fields into an MFCModel and writes the model back. loadFile
 * builds a DOM from the stream and accepts exactly one MFC field plus any number of NOP and TLE
 * fields, rejecting every other type. saveFile writes only the single MFC field, so any other
 * field in the loaded file is not written back.
 */
package de.dorrevia.mtext.workbench.mfceditor.files;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.workbench.mfceditor.model.MFCModel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public class MFCFileManipulator {
	public static MFCModel loadFile(Path filePath) throws IOException {
		MediumFinishingControl mfc = null;
		boolean readOnly = false;

		try (InputStream inputStream = new FileInputStream(filePath.toFile())) {
			AFPObjectNode objectNode = AFPBoxDOMLayer.buildDOM(inputStream);
			for (AFPNode child : objectNode.getChildren()) {
				// 0xD3A088 = MFC, 0xD3EEEE = NOP, 0xD3A090 = TLE
				if (child.getTypeID() == 13869192) {
					// A second MFC field fails the whole load instead of keeping either the first
					// or the last one.
					if (mfc != null)
						throw new InvalidMFCFileException("Expected single MFC structured field but another one found.");

					mfc = new MediumFinishingControl(((AFPLeafNode) child).accessor());

				} else if (child.getTypeID() == 13889262 || child.getTypeID() == 13869200) {
					readOnly = true;
				} else {
					throw new InvalidMFCFileException("Structured field " + SFTypeIDs.toString(child.getTypeID()) + " not allowed in MFC file.");
				}
			}

			// A file holding only NOP or TLE fields, or no fields at all, ends up here.
			if (mfc == null)
				throw new InvalidMFCFileException("MFC structured field not found.");

			MFCModel mfcModel = new MFCModel(mfc);
			mfcModel.setDirty(readOnly);
			return mfcModel;
		}
	}

	public static void saveFile(Path filePath, MFCModel mfcModel) throws IOException {
		// FileOutputStream replaces any existing content at the path with just the one MFC field.
		try (StructuredFieldWriter sfWriter = new StructuredFieldWriter(new FileOutputStream(filePath.toFile()))) {
			sfWriter.write(mfcModel.getMFC().toRawStructuredField(new TripletContext()));
		}
	}
}
