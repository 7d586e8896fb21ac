/*
 * Each test works in a JUnit temporary directory. The first writes an MFC with one corner staple,
 * loads it, edits the model, saves it, and reloads it. It then checks the scope and reads the
 * second triplet through a new FinishingOperationModel. The second test checks which position
 * strings positionsChanged accepts for a count of two. The third writes raw bytes and expects
 * loadFile to throw.
 */
package de.dorrevia.mtext.workbench.mfceditor.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.MFCBoundaryConditions;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.MFCScope;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractFinishingOperationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationOption;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationType;
import de.dorrevia.mtext.workbench.mfceditor.model.FinishingOperationModel;
import de.dorrevia.mtext.workbench.mfceditor.model.MFCModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An MFC file is loaded into the editor's model, a finishing operation is edited and added,
 * and the saved file reads back with the edits.
 */
class MFCFileManipulatorTest {

	@Test
	void editedOperationsSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("finishing.mfc");
		List<AbstractFinishingOperationTriplet> triplets = new ArrayList<>();
		triplets.add(new FinishingOperationTriplet(FinishingOperationType.CORNER_STAPLE,
				FinishingOperationOption.NO_FINISHING_OPTION,
				FinishingOperationReferenceCornerOrEdge.TOP_LEFT_CORNER_TOP_EDGE, null, null, null));
		MediumFinishingControl mfc = new MediumFinishingControl(MediumFinishingControl.MFCFlags.PROCESS_THIS_STRUCTURED_FIELD,
				MFCBoundaryConditions.BEGIN_SHEET_COLLECTION, MFCScope.PRINT_FILE_LEVEL, null, triplets);
		// This first save writes the file that the loads below start from.
		MFCFileManipulator.saveFile(file, new MFCModel(mfc));

		MFCModel model = MFCFileManipulator.loadFile(file);
		// A freshly loaded model is clean; it becomes dirty only after the edits below.
		assertFalse(model.isDirty());
		// The flag comes from PROCESS_THIS_STRUCTURED_FIELD, given when the control was built.
		assertTrue(model.getProcessAsSpecifiedFlag());
		// Triplet models are made before addDefaultOperation, so the loaded staple stays first and
		// the new operation becomes the second triplet.
		model.makeFinishingOperationTripletModels();
		FinishingOperationModel punch = model.addDefaultOperation();
		punch.setOperationType(FinishingOperationType.PUNCH);
		punch.setOperationCount(2);
		// The space after the comma is accepted; the positions read back as "100,200".
		punch.positionsChanged("100, 200");
		model.setScope(MFCScope.DOCUMENT_LEVEL_SELECTED_DOCUMENT);
		assertTrue(model.isDirty());
		MFCFileManipulator.saveFile(file, model);

		MFCModel reloaded = MFCFileManipulator.loadFile(file);
		assertEquals(MFCScope.DOCUMENT_LEVEL_SELECTED_DOCUMENT, reloaded.getScope());
		List<AbstractFinishingOperationTriplet> read = reloaded.getMFC().mFinishingOperationTriplets;
		// The loaded staple plus the added punch make two triplets.
		assertEquals(2, read.size());
		// A new model over the second triplet returns its values in the editor's form.
		FinishingOperationModel second = new FinishingOperationModel((FinishingOperationTriplet) read.get(1), reloaded);
		assertEquals(FinishingOperationType.PUNCH, second.getOperationType());
		assertEquals(2, second.getOperationCount());
		assertEquals("100,200", second.positionsAsString());
	}

	@Test
	void positionsThatDoNotMatchTheCountAreRejected(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("finishing.mfc");
		MFCModel model = new MFCModel(new MediumFinishingControl(0, MFCBoundaryConditions.NO_SHEET_COLLECTION,
				MFCScope.PRINT_FILE_LEVEL, null, new ArrayList<>(List.of(new FinishingOperationTriplet(
						FinishingOperationType.EDGE_STITCH, FinishingOperationOption.NO_FINISHING_OPTION,
						FinishingOperationReferenceCornerOrEdge.DEVICE_DEFAULT, null, null, null)))));
		FinishingOperationModel stitch = model.addDefaultOperation();
		stitch.setOperationCount(2);
		// Not a number, so it is rejected.
		stitch.positionsChanged("10,x");
		// Three positions for a count of two are rejected too; neither input was kept, so the
		// positions are still empty.
		stitch.positionsChanged("10,20,30");
		assertEquals("", stitch.positionsAsString());
		stitch.positionsChanged("10,20");
		// Exactly two numbers match the count and are kept.
		assertEquals("10,20", stitch.positionsAsString());
	}

	@Test
	void aFileWithAnotherStructuredFieldIsRefused(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("other.mfc");
		// an Invoke Medium Map (D3ABCC) naming a blank medium map
		Files.write(file, new byte[] { 0x5A, 0x00, 0x10, (byte) 0xD3, (byte) 0xAB, (byte) 0xCC, 0, 0, 0,
				0x40, 0x40, 0x40, 0x40, 0x40, 0x40, 0x40, 0x40 });
		// loadFile throws InvalidMFCFileException for this file.
		assertThrows(InvalidMFCFileException.class, () -> MFCFileManipulator.loadFile(file));
	}
}
