/*
 * Defines how images are found and read: as rendered images, metadata, raw streams or resolved
 * properties, with most lookups offered both by folder base plus document name and by URI string.
 * It holds a mutable base URL that BitmapImageData sets around each load and then restores, and as
 * an IResourceChangeListener it also receives resource change events. getAbsoluteResolvedImageUri
 * turns a base and URI into the absolute form the URI-string lookups are given.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlgraphics.image.loader.ImageException;

public interface BitmapImageResolver extends IResourceChangeListener
{
    String resolveName(FolderName base, DocumentName documentName) throws ProviderException;

    ResolvedImageData resolveImage(FolderName base, DocumentName documentName);

    ResolvedImageData resolveImage(String imageUri);

    ResolvedImageData resolveImage(FolderName base, DocumentName documentName, int pixelSizeX, int pixelSizeY);

    ResolvedImageData resolveImage(String imageUri, int pixelSizeX, int pixelSizeY);

    BitmapImageMetadata getImageMetadata(FolderName base, DocumentName documentName) throws IOException, ProviderException;

        BitmapImageMetadata getImageMetadata(String imageUri) throws IOException, ProviderException;

    InputStream getImageData(FolderName base, DocumentName documentName);
    
    InputStream getImageData(String imageUri);

    IResourceProvider getResourceProvider();

    BitmapImageResolver setResourceProvider(String name, IResourceProvider resourceProvider);

    /**
     * An ImageException thrown here can carry a resolved URI, which BitmapImageData reads and
     * keeps.
     */
    ResolvedImageProperties getResolvedImageProperties(String imageName) throws ImageException, ProviderException;

    void clearEmbededImages();

    /**
     * @return the baseURL
     */
    public String getBaseURL();

    /**
     * @param baseURL the baseURL to set
     */
    public void setBaseURL(String baseURL);
    
    boolean resourceExists(String resolvedImageData);
    
    /**
     * BitmapImageData calls this before each URI-based lookup to make the image URI absolute
     * against the folder base.
     */
    String getAbsoluteResolvedImageUri(FolderName base, String imageURI);
}
