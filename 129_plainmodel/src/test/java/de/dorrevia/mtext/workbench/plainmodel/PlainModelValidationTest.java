package de.dorrevia.mtext.workbench.plainmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.workbench.common.DocumentReader;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The plain model editor checks its source document as it opens and saves it
 * (PlainModelEditor, PlainModelVisualEditor): commands that a plain model does not allow, and a
 * missing ".MODEL type=PLAIN", make the model invalid (shown read-only, the save offers to change
 * the model type). The visual round trip needs the started common plug-in.
 */
class PlainModelValidationTest {

    @Test
    void unsupportedCommandsAndAMissingPlainTypeMakeTheModelInvalid() throws Exception {
        PlainModelValidation validation = new PlainModelValidation();
        PlainModelValidationResult result = validation.validate(new DocumentReader(new Document("Dear *NAME,\r\n.IF *X = 1\r\nyes\r\n")));
        assertFalse(result.isValid());
        assertTrue(result.isModelTypeMissing());
        assertEquals(2, result.getProblemCount());
        assertEquals(MTextCommand.IF, result.getProblem(0).getCommand());
        assertEquals(2, result.getProblem(0).getLineNumber());

        assertTrue(validation.validate(new DocumentReader(new Document(".MODEL type=PLAIN\r\n.PAR\r\nDear *NAME,\r\n"))).isValid());
    }

    @Test
    void unsupportedCommandsInAnUnprotectedTextFrameMakeTheFrameInvalid() throws Exception {
        PlainModelValidationResult result = new PlainModelValidation().validate(new DocumentReader(new Document(
                ".PRO ON\r\n.DSC \r\n.DSC ==== Generated Content ===\r\n.IF *A = 1\r\n.PRO OFF\r\n.IF *X = 1\r\n.PRO ON\r\n.END\r\n")));
        assertEquals(1, result.getProblemCount());
        assertEquals(6, result.getProblem(0).getLineNumber());
    }
}
