/*
 * Contract for pluggable document importers. A caller checks a format through getSupportedFormats
 * or isFormatSupported, then reads the stream with convert, which returns a SourceContent, or with
 * convertCompress, which returns a Content. Both conversions take the same media folder, user
 * information, font data, global settings and string map of filter-specific properties.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Interface to be implemented by external libraries for importing documents.
 *
 */
public interface ImportFilterProvider
{
    String[] getSupportedFormats();
    boolean isFormatSupported(String format);

    SourceContent convert(InputStream in, String format, FolderName mediaFolder, DocumentUserInformationProvider userInformationProvider, FontData fontData, GlobalSettings globalSettings, Map<String, String> filterProperties) throws IOException;
    Content convertCompress(InputStream in, String format, FolderName mediaFolder, DocumentUserInformationProvider userInformationProvider, FontData fontData, GlobalSettings globalSettings, Map<String, String> filterProperties) throws IOException;
}
