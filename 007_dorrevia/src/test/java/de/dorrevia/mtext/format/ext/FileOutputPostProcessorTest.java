/*
 * Checks that createOutputFile fills in ${documentName} from the context and ${ext} from the
 * destination's MIME type, here giving Letter.pdf. A pattern without a folder places the file in
 * the directory from getTempDir.
 */
package de.dorrevia.mtext.format.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dorrevia.mtext.format.config.FormatterDestination;

class FileOutputPostProcessorTest {

    @TempDir
    Path tempDir;

    @Test
    void fileWithoutDirectoryGoesToTheTempDir() {
        // getTempDir is overridden so the file lands in the JUnit temp folder.
        FileOutputPostProcessor processor = new FileOutputPostProcessor() {
            @Override
            protected String getTempDir() {
                return tempDir.toString();
            }
        };
        FormatterDestination destination = new FormatterDestination();
        destination.setRendererMimeType("application/pdf");
        FormatterExtensionContext context = new FormatterExtensionContext(null);
        context.setDocumentName("Letter");
        context.setDestination(destination);
        // The name and MIME type come from this context, so it has to be set before
        // createOutputFile.
        processor.setContext(context);

        File file = processor.createOutputFile("${documentName}.${ext}");

        assertEquals(new File(tempDir.toFile(), "Letter.pdf"), file);
    }
}
