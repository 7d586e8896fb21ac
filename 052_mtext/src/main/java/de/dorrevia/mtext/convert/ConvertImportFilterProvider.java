/*
 * Imports DOCX by parsing it with XWPFReader into an editor Document and then writing that
 * document out again in the MText 6 raw format, with UTF-8 throughout. convert returns the raw
 * text as a reader-backed SourceContent with the document's embedded objects set on it.
 * convertCompress returns a byte-based Content and saves the embedded objects into that Content.
 * Both paths get their writer from createRawWriter, so they share the same writer configuration.
 */
package de.dorrevia.mtext.convert;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.convert.xwpf.XWPFReader;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.ui.ImportFilterProvider;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ConvertImportFilterProvider implements ImportFilterProvider
{
    private static final String APPLICATION_DOCX = "application/docx";

    public ConvertImportFilterProvider()
    {
    }

    public String[] getSupportedFormats()
    {
        return new String[]{ APPLICATION_DOCX };
    }

    public boolean isFormatSupported(String mime)
    {
        return APPLICATION_DOCX.equals(mime);
    }

    public SourceContent convert(InputStream input, String format,
        FolderName base,
        DocumentUserInformationProvider documentUserProvider,
        FontData defaultFont, 
        GlobalSettings globalSettings, 
        Map<String,String> fontNameAliases)
        throws IOException
    {
        // Read the docx document
        XWPFReader reader = new XWPFReader(documentUserProvider, defaultFont,
            globalSettings,
            "UTF-8", fontNameAliases, true);
        // The name "Conversion" is fixed, so every imported document gets the same name whatever
        // its source.
        Document document = reader.read(base, new DocumentName("Conversion"), "", input);
        // Write the document in the MText 6 raw format
        ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
        MTextRawDocumentWriter writer = createRawWriter(globalSettings);
        // Here the writer is given the raw stream and the charset name, whereas convertCompress
        // passes a UTF-8 Writer it has built itself.
        writer.saveDocument(document, output, "UTF-8");
        
        // The buffer is decoded as UTF-8, which must match the charset used when saving, or
        // non-ASCII characters would come back wrong.
        SourceContent content = new SourceContent(CharsetHelper.newInputStreamReader(
            output.toInputStream(), "UTF-8"));
        // The embedded objects of the parsed document are attached to the result alongside the
        // text.
        content.setEmbeddedObjects(document.getEmbeddedObjects());
        return content;
    }

    public Content convertCompress(InputStream data,
                                   String format,
                                   FolderName base,
                                   DocumentUserInformationProvider documentUserProvider,
                                   FontData defaultFont,
                                   GlobalSettings globalSettings,
                                   Map<String, String> fontNameAliases) 
        throws IOException
    {
        // Read the docx document
        XWPFReader reader = new XWPFReader(documentUserProvider, defaultFont,
            globalSettings,
            "UTF-8", fontNameAliases, true);
        Document document = reader.read(base, new DocumentName("Conversion"), "", data);
        
        ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
        MTextRawDocumentWriter writer = createRawWriter(globalSettings);
        // The raw text goes through a UTF-8 character writer over the in-memory buffer.
        writer.saveDocument(document, CharsetHelper.newOutputStreamWriter(output,
            "UTF-8"));
        
        Content content = new Content(output.toByteArray());
        // The embedded objects are written into the Content that was built from the text, so the
        // returned value holds both.
        document.getEmbeddedObjects().saveToContent(content);
        return content;
    }
    
    /**
     * Builds a new MText 6 writer on each call, configured with UTF-8, the given global settings
     * and the line separator from Constants.getSystemLineSeparator.
     */
    private MTextRawDocumentWriter createRawWriter(GlobalSettings globalSettings)
    {
        MTextDocumentWriter6Configuration writerConfiguration = 
            new MTextDocumentWriter6Configuration(
                "UTF-8",
                globalSettings,
                Constants.getSystemLineSeparator());
        MTextRawDocumentWriter writer =
            new MTextDocumentWriter6(writerConfiguration);
        return writer;
    }
}
