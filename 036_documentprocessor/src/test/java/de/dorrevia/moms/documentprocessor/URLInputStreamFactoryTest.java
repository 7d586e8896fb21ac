/*
 * Tests URLInputStreamFactory, which opens a location through a resolver called with an href and a
 * base. The first test shows that repeated openStream calls return one stream until close is
 * called, after which the resolver runs again. The second shows that a resolver result without a
 * stream, or a TransformerException thrown by the resolver, reaches the caller as an IOException
 * that keeps the thrown exception as its cause.
 */
package de.dorrevia.moms.documentprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class URLInputStreamFactoryTest
{
    @Test
    void opensTheResolvedStreamOnceUntilClosed() throws Exception
    {
        // A one-element array lets the lambda count resolver calls, since a plain local int can't
        // be changed from inside a lambda.
        int[] resolved = new int[1];
        URLInputStreamFactory factory = new URLInputStreamFactory("doc.pdf", (href, base) -> {
            resolved[0]++;
            // The stream's content is the href itself, so reading it back shows which location was
            // resolved.
            return new StreamSource(new ByteArrayInputStream(href.getBytes()));
        });

        InputStream first = factory.openStream();
        // A second call before close returns the same stream and does not resolve again.
        assertSame(first, factory.openStream());
        assertEquals("doc.pdf", new String(first.readAllBytes()));

        // Closing drops the held stream, so the next openStream has to resolve the location anew.
        factory.close();
        assertNotSame(first, factory.openStream());
        // Two resolutions in all: one before close, one after.
        assertEquals(2, resolved[0]);
    }

    @Test
    void unresolvableLocationsFailWithIOException() throws Exception
    {
        // An empty DOMSource carries no input stream, so openStream has nothing it could return.
        URLInputStreamFactory noStream = new URLInputStreamFactory("doc.pdf", (href, base) -> new DOMSource());
        assertThrows(IOException.class, noStream::openStream);

        TransformerException cause = new TransformerException("unknown");
        URLInputStreamFactory failing = new URLInputStreamFactory("doc.pdf", (href, base) -> {
            throw cause;
        });
        // The TransformerException is wrapped rather than rethrown, and the wrapper keeps the same
        // instance as its cause.
        IOException e = assertThrows(IOException.class, failing::openStream);
        assertSame(cause, e.getCause());
    }
}
