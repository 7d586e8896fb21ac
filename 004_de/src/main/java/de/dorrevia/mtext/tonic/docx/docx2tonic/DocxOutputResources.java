/*
 * Collects generated XML documents keyed by output filename and writes each to a stream from the
 * shared factory: all document XMLs first, then all other XMLs.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic;

import de.dorrevia.mtext.tonic.migration.utils.OutputStreamFactory;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;

public final class DocxOutputResources {
    public final Map<String, Document> mDocumentXMLs;
    public final Map<String, Document> mOtherXMLs;
    
    public final String mProjectName;
    /**
     * Not final, so it can be replaced after construction; the layout generator reads it as the
     * start of its layout filenames.
     */
    public String mDependencyPrefix;
    
    public final OutputStreamFactory mOutputStreamFactory;

    public DocxOutputResources(String projectName, String dependencyPrefix, OutputStreamFactory outputStreamFactory) {
        // LinkedHashMap keeps insertion order, so files are written in the order they were put.
        mDocumentXMLs = new LinkedHashMap<>();
        mOtherXMLs = new LinkedHashMap<>();
        
        mProjectName = projectName;
        mDependencyPrefix = dependencyPrefix;
        mOutputStreamFactory = outputStreamFactory;
    }
    
    public void writeXMLs() throws IOException {
        doWriteXMLs(mDocumentXMLs);
        doWriteXMLs(mOtherXMLs);
    }

    private void doWriteXMLs(Map<String, Document> xmls) throws IOException {
        for (Map.Entry<String, Document> entry : xmls.entrySet()) {
            String filename = entry.getKey();
            Document xmlDocument = entry.getValue();
            // Each stream is closed before the next file opens; an IOException stops the loop and
            // leaves later entries unwritten.
            try (OutputStream out = mOutputStreamFactory.newOutputStream(filename)) {
                XMLUtils.writeToStream(xmlDocument, out);
            }
        }
    }
}
