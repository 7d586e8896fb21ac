/*
 * Provides DOCX export to the editor: it advertises one MIME type, and on convert it writes the
 * document through a new XWPFWriter into the caller's stream.
 */
package de.dorrevia.mtext.convert;

import de.dorrevia.mtext.convert.xwpf.XWPFWriter;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.ui.ExportFilterProvider;

import java.io.IOException;
import java.io.OutputStream;

public class ConvertExportFilterProvider implements ExportFilterProvider
{
    private static final String APPLICATION_DOCX = "application/docx";

    public ConvertExportFilterProvider()
    {
    }

    public String[] getSupportedFormats()
    {
        return new String[]{ APPLICATION_DOCX };
    }

    public boolean isFormatSupported(String mime)
    {
        // Matching is exact and case-sensitive, and null gives false.
        return APPLICATION_DOCX.equals(mime);
    }

    public void convert(String mime, Document document, OutputStream result) 
        throws IOException
    {
        // The mime argument is not inspected, so whatever value is passed, the output is DOCX.
        XWPFWriter writer = new XWPFWriter();
        writer.convert(document, result);
    }
}
