package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Document;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface to be implemented by external libraries for exporting documents.
 *
 */
public interface ExportFilterProvider
{
    String[] getSupportedFormats();
    boolean isFormatSupported(String format);

    /**
     * Writes the document in the given format to result; failures surface as IOException.
     */
    void convert(String format, Document document, OutputStream result) throws IOException;
}
