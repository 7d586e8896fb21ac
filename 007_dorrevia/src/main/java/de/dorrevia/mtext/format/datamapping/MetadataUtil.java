package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class that allows to save metadata nodes
 * to content data objects.
 */
public class MetadataUtil {
    private MetadataUtil() {
        
    }
    
    /**
     * Writes the instance data to an output stream.
     * @param root
     * @param outputStream
     * @param asResourceMetadata 
     * @throws IOException 
     */
    public static void saveMetadata(MetadataNodeInstance root, OutputStream outputStream, boolean asResourceMetadata)
            throws IOException {
        Content content = new Content();
        // XML mode is set before the content is filled, so the nested save writes XML.
        content.setSaveAsXML(true);
        saveMetadata(root, content, asResourceMetadata);
        try {
            outputStream.write(content.getCompressedDataBytes());
        } catch (Content.ContentCompressionException e) {
            // unwind() turns the compression failure into something this method may throw: the
            // declared IOException or an unchecked exception.
            throw e.unwind();
        }
    }

    /**
     * Writes the instance data to a content data object.
     * @param root
     * @param content
     * @param asResourceMetadata 
     * @throws IOException 
     */
    public static void saveMetadata(MetadataNodeInstance root, Content content, boolean asResourceMetadata)
            throws IOException {
        EmbeddedObjects embeddedObjects = new EmbeddedObjects();
        // Clears the resource name on the caller's root node itself, before it is added as
        // provider. The cast assumes that node is a DataModel.
        if (asResourceMetadata) {
            ((DataModel) root.getNode()).setResourceName("");
        }
        embeddedObjects.addDataProvider(root);
        // Only saves that are not resource metadata embed the data model definition, under
        // EMBEDDED_METADATA_DATAMODEL.
        if (!asResourceMetadata) {
            AbstractContentData createEmptyData = content.createEmptyData();
            DataModelLoader.saveDataModelToContentData(root.getNode(), createEmptyData);
            embeddedObjects.setEntry(MetadataBuilder.EMBEDDED_METADATA_DATAMODEL,
                    createEmptyData);
        }
        
        // Runs last, so the provider and any embedded model are both written.
        embeddedObjects.saveToContent(content);
    }
}
