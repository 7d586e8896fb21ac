/*
 * Checks that BinaryContentData reads back an empty string that was written as the last element.
 */
package de.dorrevia.mtext.docstore.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Values are read back in the order they were written.
 */
class BinaryContentDataReaderTest
{
    @Test
    void anEmptyStringAtTheEndIsReadBack() throws Exception
    {
        BinaryContentData data = new BinaryContentData();
        ContentDataWriter writer = data.createWriter("root");
        writer.writeElement("a", "", false);
        writer.close();

        ContentDataReader reader = data.createReader();

        // The reader must return the empty string itself; null would fail the check.
        assertEquals("", reader.readElement("a", false));
    }
}
