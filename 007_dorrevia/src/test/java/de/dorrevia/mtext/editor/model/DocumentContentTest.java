/*
 * Checks that DocumentContent returns whole lines even when the reader delivers the text in
 * pieces. readLine strips the newline and returns null once the text is used up.
 */
package de.dorrevia.mtext.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Loading of document text.
 */
class DocumentContentTest {

    /**
     * SequenceInputStream reads from only one of its streams at a time, so no single read spans
     * both lines.
     */
    @Test
    void readsTextDeliveredInSeveralReads() throws Exception {
        // The reader hands out each part in its own read, fewer characters than requested.
        InputStreamReader data = new InputStreamReader(new SequenceInputStream(
                new ByteArrayInputStream("first\n".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("second\n".getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);

        DocumentContent content = new DocumentContent("doc", data);

        assertEquals("first", content.readLine());
        assertEquals("second", content.readLine());
        // The end of input shows as null, not as an empty string.
        assertNull(content.readLine());
    }
}
