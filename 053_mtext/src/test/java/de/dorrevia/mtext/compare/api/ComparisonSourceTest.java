/*
 * Tests comparison sources in three ways. File and byte-array sources are read through the
 * resolver that ComparatorFactory returns for each of them. FileComparisonSource builds its name
 * under a work directory. The source type is derived from the file extension, and a
 * ComparisonRequest with two sides of different types is rejected. read is the helper the first
 * test shares.
 */
package de.dorrevia.mtext.compare.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.compare.impl.ComparatorFactory;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComparisonSourceTest {

    /**
     * Asks the factory singleton for the resolver that matches the source, opens that resolver's
     * data stream and reads it completely; try-with-resources closes the stream.
     */
    private static byte[] read(ComparisonSource source) throws Exception {
        try (InputStream in = ComparatorFactory.getInstance().getResolver(source).getData(source)) {
            return in.readAllBytes();
        }
    }

    @Test
    void fileAndByteArraySourcesAreReadThroughTheirRegisteredResolvers(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("reference.pdf"), new byte[] { 1, 2, 3 });
        // The file source gets the temporary file's absolute path, and its bytes must come back
        // unchanged.
        assertArrayEquals(new byte[] { 1, 2, 3 }, read(new FileComparisonSource(file.toString())));

        ByteArrayComparisonSource bytes = new ByteArrayComparisonSource();
        bytes.setData(new byte[] { 4, 5 });
        // The byte-array source has no file name to take a type from, so the test sets its type
        // directly.
        bytes.setType("pdf");
        assertArrayEquals(new byte[] { 4, 5 }, read(bytes));
    }

    @Test
    void aFileSourceStaysInsideTheWorkDirectory() {
        FileComparisonSource escaping = new FileComparisonSource("../../etc/candidate.pdf");
        // The setter's name is spelled exactly as the API declares it.
        escaping.setWorkDirecotry("/work");
        // Parent steps that would lead out of the work directory are dropped; only the file name
        // ends up under /work.
        assertEquals("/work/candidate.pdf", escaping.getName());

        FileComparisonSource absolute = new FileComparisonSource("C:\\jobs\\candidate.pdf");
        absolute.setWorkDirecotry("/work");
        // A Windows absolute path also keeps only its file name.
        assertEquals("/work/candidate.pdf", absolute.getName());

        FileComparisonSource relative = new FileComparisonSource("jobs/candidate.pdf");
        relative.setWorkDirecotry("/work");
        // A plain relative path keeps its folders below the work directory.
        assertEquals("/work/jobs/candidate.pdf", relative.getName());
    }

    @Test
    void theTypeComesFromTheExtensionAndBothSidesMustShareIt() throws Exception {
        // The extension is lower-cased and TIFF becomes tif.
        assertEquals("tif", new FileComparisonSource("a/Scan.TIFF").getType());
        // "PDF" and "pdf" count as the same type, so the request type is pdf.
        assertEquals("pdf", new ComparisonRequest(new FileComparisonSource("a.PDF"), new FileComparisonSource("b.pdf")).getType());
        // pdf against afp is a mismatch, which getType reports with a CompareException.
        assertThrows(CompareException.class,
                () -> new ComparisonRequest(new FileComparisonSource("a.pdf"), new FileComparisonSource("b.afp")).getType());
    }
}
