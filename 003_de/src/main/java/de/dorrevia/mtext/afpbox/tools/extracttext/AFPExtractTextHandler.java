/*
 * Defines the callbacks that receive extracted text and an implementation that writes it as XML.
 * The worker calls them nested: optional named page group begin/end pairs around pages, and for
 * each page beginPage, text, endPage, with close last. WriteToXML opens a document element when
 * built, turns each group, page and line into nested elements as calls arrive, and ends the
 * document in close. Unmatched begin and end calls would leave the XML badly nested.
 */
package de.dorrevia.mtext.afpbox.tools.extracttext;

import de.dorrevia.mtext.afpbox.common.SimpleXMLFormatter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

//
// Receives the text extracted by the AFPExtractTextWorker.
//

public interface AFPExtractTextHandler
    {
    void beginNamedPageGroup(String groupName) throws IOException;

    void endNamedPageGroup() throws IOException;

    void beginPage(String pageName) throws IOException;

    void endPage() throws IOException;

    /**
     * Receives all non-empty lines collected for one page; AFPExtractTextWorker calls it just
     * before endPage.
     */
    void text(List<String> lines) throws IOException;

    void close() throws IOException;

    // ------------------------------------------------------------------------

    /**
     * Implementation of {@link AFPExtractTextHandler} that writes the results to XML.
     */
    static final class WriteToXML implements AFPExtractTextHandler
        {
        private final Writer mWriter;

        private final SimpleXMLFormatter mFormatter;

        /**
         * Counts pages across the whole document, not per group; starting at zero, the first page
         * is numbered 1.
         */
        private int pageNumber = 0;

        // ------------------------------------------------------------------------

        public WriteToXML(Writer writer) throws IOException
            {
            mWriter = writer;

            mFormatter = new SimpleXMLFormatter(mWriter);
            // The root element stays open until close(), so the output is complete only once close
            // has been called.
            mFormatter.beginElement("document", null);
            mFormatter.newLine();
            }

        // ------------------------------------------------------------------------
        //

        @Override
        public void beginNamedPageGroup(String groupName) throws IOException
            {
            Map<String, String> attributes = SimpleXMLFormatter.makeAttributes("name", groupName);

            mFormatter.beginElement("namedPageGroup", attributes);
            mFormatter.newLine();
            }

        @Override
        public void endNamedPageGroup() throws IOException
            {
            mFormatter.endElement("namedPageGroup");
            mFormatter.newLine();
            }

        @Override
        public void beginPage(String pageName) throws IOException
            {
            pageNumber++;

            Map<String, String> attributes = SimpleXMLFormatter.makeAttributes("pageNumber",
                    Integer.toString(pageNumber));

            // A null page name leaves out the name attribute, while pageNumber is always written.
            if(pageName != null)
                attributes.put("name", pageName);

            mFormatter.beginElement("page", attributes);
            mFormatter.newLine();
            }

        @Override
        public void endPage() throws IOException
            {
            mFormatter.endElement("page");
            mFormatter.newLine();
            }

        @Override
        public void text(List<String> lines) throws IOException
            {
            // Written even for an empty list, which yields an empty text element for a page
            // without lines.
            mFormatter.beginElement("text", Collections.EMPTY_MAP);
            mFormatter.newLine();

            for(String line : lines)
                {
                mFormatter.beginElement("line", Collections.EMPTY_MAP);
                mFormatter.writeText(line);
                mFormatter.endElement("line");
                mFormatter.newLine();
                }

            mFormatter.endElement("text");
            mFormatter.newLine();
            }

        @Override
        public void close() throws IOException
            {
            // Ends the root element opened in the constructor before the formatter is closed; no
            // handler call should follow.
            mFormatter.endElement("document");
            mFormatter.newLine();
            mFormatter.close();
            }
        }
    }
