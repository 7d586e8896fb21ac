/*
 * Round-trips content through XMLContentStorage: main content alone, named entries encoded twice
 * by the same instance, and hand-written XML whose entry is a CDATA section.
 */
package de.dorrevia.mtext.docstore.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The main content survives an encode and decode, also when the storage encodes again.
 */
class XMLContentStorageTest
{
    @Test
    void theMainContentIsDecodedAsItWasEncoded() throws Exception
    {
        byte[] main = "main text".getBytes(StandardCharsets.UTF_8);
        XMLContentStorage storage = new XMLContentStorage();
        // An empty entry map with main content given; the main content is what decode returns.
        BinaryContentData encoded = storage.endode(new HashMap<String, AbstractContentData>(), new BinaryContentData(main));

        AbstractContentData decoded = storage.decode(new HashMap<String, AbstractContentData>(), encoded);

        assertArrayEquals(main, decoded.getContent());
    }

    @Test
    void aSecondEncodeOnTheSameStorageSucceeds() throws Exception
    {
        HashMap<String, AbstractContentData> entries = new HashMap<String, AbstractContentData>();
        entries.put("entry", new BinaryContentData("entry text".getBytes(StandardCharsets.UTF_8)));
        XMLContentStorage storage = new XMLContentStorage();
        // The first result is discarded. The test checks only that a second encode on the same
        // instance still gives data that decodes.
        storage.endode(entries, null);

        BinaryContentData encoded = storage.endode(entries, null);

        HashMap<String, AbstractContentData> decoded = new HashMap<String, AbstractContentData>();
        // decode fills the given map with the named entries it finds.
        storage.decode(decoded, encoded);
        assertArrayEquals(entries.get("entry").getContent(), decoded.get("entry").getContent());
    }

    @Test
    void aTextEntryIsDecodedAsItsBytes() throws Exception
    {
        // An entry named DEFAULT_ENTRY is decoded as the main content, and its CDATA text comes
        // back as its UTF-8 bytes.
        byte[] xml = "<content><entry name=\"DEFAULT_ENTRY\"><![CDATA[main text]]></entry></content>"
            .getBytes(StandardCharsets.UTF_8);

        AbstractContentData decoded = new XMLContentStorage().decode(new HashMap<String, AbstractContentData>(),
            new BinaryContentData(xml));

        assertArrayEquals("main text".getBytes(StandardCharsets.UTF_8), decoded.getContent());
    }
}
