/*
 * Checks that XMLCharsetConvertWriter rewrites the encoding in the XML declaration to UTF-8 as
 * text is written through it.
 */
package de.dorrevia.mtext.charset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class XMLCharsetConvertWriterTest
{
    @Test
    void encodingWithBlanksAroundTheEqualsSignIsReplacedNotAddedTwice() throws IOException
    {
        StringWriter target = new StringWriter();
        try (XMLCharsetConvertWriter writer = new XMLCharsetConvertWriter(target))
        {
            writer.write("<?xml version=\"1.0\" encoding = 'ISO-8859-1'?><a/>");
        }

        // The blanks and single quotes stay as written; only the value changes, and the
        // declaration appears once.
        assertEquals("<?xml version=\"1.0\" encoding = 'UTF-8'?><a/>", target.toString());
    }
}
