/*
 * Checks that XMLContentData returns its newest content after an earlier read, both when the
 * content is set directly and when it is written through a writer.
 */
package de.dorrevia.mtext.docstore.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.util.dom.DOMUtils;

import org.junit.jupiter.api.Test;

/**
 * A thread that has read the content reads the new content after it is replaced.
 */
class XMLContentDataTest
{
    @Test
    void contentSetAfterAReadIsReadBack()
    {
        XMLContentData data = new XMLContentData(DOMUtils.createNewDocument().createElement("old"));
        // This read before the change is what both tests rely on: nothing kept from it may be
        // returned afterwards.
        data.getXMLContent();

        data.setXMLContent(DOMUtils.createNewDocument().createElement("new"));

        assertEquals("new", data.getXMLContent().getTagName());
    }

    @Test
    void contentWrittenAfterAReadIsReadBack() throws Exception
    {
        XMLContentData data = new XMLContentData(DOMUtils.createNewDocument().createElement("old"));
        data.getXMLContent();

        // As the asserted "new" shows, the writer's argument becomes the tag name of the root
        // element.
        ContentDataWriter writer = data.createWriter("new");
        writer.writeAttribute("a", "1");
        writer.close();

        assertEquals("new", data.getXMLContent().getTagName());
        assertEquals("1", data.getXMLContent().getAttribute("a"));
    }
}
