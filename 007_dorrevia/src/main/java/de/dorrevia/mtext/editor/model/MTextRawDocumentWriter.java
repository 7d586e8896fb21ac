/*
 * Declares saving a Document either to an OutputStream in a named encoding or to a Writer, and
 * writing a ParagraphStyle with a StringBuffer tail.
 */
package de.dorrevia.mtext.editor.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface MTextRawDocumentWriter {

    void writeParagraphStyle(ParagraphStyle style, StringBuffer tail, boolean noneIsDefault)
            throws IOException;

    void saveDocument(Document document, OutputStream out, String encoding) throws IOException;

    void saveDocument(Document document, Writer writer) throws IOException;

}
