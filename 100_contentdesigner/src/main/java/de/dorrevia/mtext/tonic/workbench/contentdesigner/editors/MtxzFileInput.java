package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.util.MemoryBasedEditorInput;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;

/**
 * MTXZ file input to provide an MTXZ file based file input to open the ContentDesigner.
 */
public class MtxzFileInput extends MemoryBasedEditorInput implements IEditorInput {
    /**
     * Holds the already unpacked archive, so every content request is served from memory.
     */
    private ResourceContent mResourceContent;

    /**
     * Creates a new MtxzFileInput instance.
     */
    public MtxzFileInput(IFile file, ResourceContent resourceContent) {
        super(file.getName(), file.getName());
        this.mResourceContent = resourceContent;
    }

    /**
     * Only the tonic entry of the archive is returned, not the compressed file.
     */
    public InputStream getContents() {
        return getContent().getTonicContent();
    }

    /**
     * Get document content of the MtxzFileInput
     *
     * @return Get the content of the MTXZ as Content instance
     */
    public Content getContent() {
        return mResourceContent.getContent();
    }

    public boolean getReadOnly() {
        // Always editable.
        return false;
    }

    @Override
    public IPath getFullPath() {
        return super.getFullPath();
    }

    @Override
    public Object getAdapter(Class adapter) {
        // The IFile adapter yields the save-as file, which the factory sets to the opened archive,
        // so saving targets that archive.
        if (IFile.class.equals(adapter)) {
            return getSaveAsFile();
        }

        if (EmbeddedObjects.class.equals(adapter)) {
            // Null when the archive is stored as XML or has no entries besides the tonic content.
            return mResourceContent.getEmbeddedObjects();
        }

        return super.getAdapter(adapter);
    }

    /**
     * ResourceContent provide content of the resource, type of resource and embedded objects in the MTXZ
     */
    public static class ResourceContent {
        private final Content mContent;
        private final ResourceType mType;
        private final EmbeddedObjects mEmbeddedObjects;

        /**
         * Creates a new ResourceContent instance.
         *
         * @param content
         *            Main Information of resource
         * @param type
         *            Type of resource
         * @param embeddedObjects
         *            Embedded Objects in documentContainer
         */
        public ResourceContent(Content content, ResourceType type, EmbeddedObjects embeddedObjects) {
            mContent = content;
            mType = type;
            mEmbeddedObjects = embeddedObjects;
        }

        /**
         * Get the content of resource
         *
         * @return Get the content of the MTXZ as Content instance
         */
        public Content getContent() {
            return mContent;
        }

        /**
         * Get type of resource
         *
         * @return Get the type of resource the MTXZ as ResourceType instance
         */
        public ResourceType getType() {
            return mType;
        }

        /**
         * Get Embedded objects in document container resource
         *
         * @return Get the embedded objects of the MTXZ as EmbeddedObjects instance
         */
        public EmbeddedObjects getEmbeddedObjects() {
            return mEmbeddedObjects;
        }

    }

    /**
     * Provides a Factory to create a MtxzFileInput from an MTXZ file
     */
    public static class MTXZFactory {

        /**
         * Creates a new MtxzFileInput instance for the given MTXZ file
         *
         * @param file
         *            IFile path
         * @return MtxzFileInput instance including name of MTXZ, path of resource and MTXZ content.
         * @throws ProviderException
         * @throws IOException
         * @throws CoreException
         */
        public static MtxzFileInput create(IFile file) throws CoreException, IOException, ProviderException {
            ResourceContent resourceContent = getResourceContents(file);
            MtxzFileInput editorInput = new MtxzFileInput(file, resourceContent);
            editorInput.setSaveAsFile(file);
            return editorInput;

        }

        /**
         * A null file yields null.
         */
        private static ResourceContent getResourceContents(IFile file) throws IOException, CoreException {

            if (file != null) {

                ResourceType contentType;

                // The type is the document container in every branch, so it does not tell whether
                // embedded objects exist.
                contentType = ResourceType.TONIC_DOCUMENT_CONTAINER;
                // The workspace file is read as a ZIP archive.
                Content content = new Content(file.getContents(), Compression.ZIP);
                EmbeddedObjects embeddedObjects = null;
                if (content.hasTonicContent()) {
                    try {
                        // Embedded objects are loaded only for non-XML archives that carry entries
                        // beyond the tonic content; otherwise they stay null.
                        if (!content.getSaveAsXML() && content.hasAdditionalEntries()) {
                            contentType = ResourceType.TONIC_DOCUMENT_CONTAINER;
                            embeddedObjects = new EmbeddedObjects();
                            embeddedObjects.loadFromContent(content, null);
                        }
                    } catch (Content.ContentCompressionException e) {
                        // Compression failures surface as IOException, so create declares no extra
                        // exception type.
                        throw new IOException(e);
                    } catch (IOException e) {
                        throw new IOException(e);
                    }

                }

                return new ResourceContent(content, contentType, embeddedObjects);

            } else {
                return null;
            }

        }

    }
}
