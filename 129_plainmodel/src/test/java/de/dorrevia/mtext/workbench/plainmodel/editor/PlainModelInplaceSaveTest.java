/*
 * Runs edited in-place text through PlainModelContentDecorator.processResult and reads the
 * returned Reader back into a string. For a normal model the test passes the model file's text as
 * the original and saves twice, feeding each result in as the next original. The plain-model cases
 * pass no original. The assertions count or look for command lines in the resulting text.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.plainmodel.editor.PlainModelContentDecorator.ProcessedContentType;

import java.io.Reader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * Save in the in-place editor writes a normal model back through processResult, with the
 * model file's text as the original (PlainModelInplaceEditingSupport.saveResult). Saving again
 * keeps one font definition and the typed word.
 */
class PlainModelInplaceSaveTest {

    /**
     * This line brackets the editable content in the edited text, and the same string is given to
     * each decorator.
     */
    private static final String MARKER = ".DSC ===== Inplace Plain Model Content ===";

    @Test
    void savingANormalModelTwiceKeepsOneFontDefinition() throws Exception {
        // The edited text is an inline of the normal model with a font definition before it and
        // its body between two marker lines. Its editable part was changed to contain WALRUS.
        String edited = ".FON COURIER,12,INLINE,77,100,F9\r\n.INLINE START name='\\library\\Classic\\#Normal'\r\n"
                + MARKER + "\r\n.PAR\r\nFixed text.\r\n.PLAINTEXT START\r\n.PRO OFF\r\nEditable WALRUS text.\r\n"
                + ".PRO ON\r\n.PLAINTEXT END\r\n.PAR\r\nClosing text.\r\n" + MARKER + "\r\n.INLINE END\r\n";
        String model = ".PAR\r\nFixed text.\r\n.PLAINTEXT START\r\nEditable text.\r\n.PLAINTEXT END\r\n.PAR\r\nClosing text.\r\n";
        PlainModelContentDecorator decorator = new PlainModelContentDecorator(MARKER);
        DocumentName name = DocumentName.fromPath("\\library\\Classic\\#Normal");
        // The second pass uses the first pass's output as the original model, so a font line added
        // on every save would be counted twice.
        for (int save = 0; save < 2; save++) {
            Reader result = decorator.processResult(new StringReader(edited), new StringReader(model), name, null,
                    ProcessedContentType.normalModel);
            CharArrayReaderWriter rw = new CharArrayReaderWriter();
            rw.loadFrom(result);
            model = rw.toString();
        }
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of ".FON " occurrences. For example, "x.FON y" splits into 2 pieces, giving 1.
        assertEquals(1, model.split("\\.FON ", -1).length - 1, model);
        assertTrue(model.contains("Editable WALRUS text."), model);
        assertTrue(model.contains("Closing text."), model);
    }

    @Test
    void savingAPlainModelWithClosedColumnsAddsNoColumnStop() throws Exception {
        // A column block is opened by .CLM and closed by .SYN, and the output must still contain
        // exactly one .SYN.
        String edited = MARKER + "\r\n.CLM 1 10 50\r\nText.\r\n.SYN\r\n" + MARKER + "\r\n";
        String model = process(edited);
        assertEquals(1, model.split("\\.SYN", -1).length - 1, model);
    }

    @Test
    void savingAPlainModelWithAnInvalidStyleBesideAnUnusedOneKeepsTheInvalidStyle() throws Exception {
        // The two styles differ only in the align value: AutomaticStyle2 has an invalid one, and
        // neither style name appears in the text.
        String edited = MARKER + "\r\n.STYLE AutomaticStyle1 align=left\r\n.STYLE AutomaticStyle2 align=xyz\r\nText.\r\n"
                + MARKER + "\r\n";
        assertTrue(process(edited).contains(".STYLE AutomaticStyle2 align=xyz"));
    }

    /**
     * Plain-model path: the original model is null, and the document name points at the plain
     * model.
     */
    private static String process(String edited) throws Exception {
        Reader result = new PlainModelContentDecorator(MARKER).processResult(new StringReader(edited), null,
                DocumentName.fromPath("\\library\\Classic\\#Plain"), null, ProcessedContentType.plainModel);
        CharArrayReaderWriter rw = new CharArrayReaderWriter();
        rw.loadFrom(result);
        return rw.toString();
    }
}
