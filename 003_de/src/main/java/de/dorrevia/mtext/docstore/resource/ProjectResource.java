/*
 * Represents a project with a description, a list of referenced project names and optional stored
 * content. Content, if present, is read as the main content stream, which getSource decodes as
 * UTF-8. Without content, getSource returns null and getStream throws IOException.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IProjectResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class ProjectResource extends Resource implements IProjectResource {
    private String mDescription;
    private String[] mReferencedProjects;
    private final Content mContent;

    public ProjectResource(DocumentName name, long documentId, String description, long version, Date validSince, String contentHash) {
        // Builds a project with no content, so getSource returns null and getStream throws.
        this(name, documentId, description, null, version, validSince, contentHash);
    }

    public ProjectResource(DocumentName name, long documentId, String description, Content content, long version, Date validSince, String contentHash) {
        super(name, documentId, version, validSince, contentHash);
        this.mDescription = ResourceInfo.resourceDescription(description);
        // Starts as an empty array and cannot later become null, since the setter clones its
        // argument.
        this.mReferencedProjects = new String[0];
        this.mContent = content;
    }

    @Override
    public String[] getReferencedProjects() {
        return this.mReferencedProjects;
    }

    public void setReferencedProjects(String[] referencedProjects) {
        // Stores a copy, so later changes to the caller's array do not show up here; a null
        // argument fails with NullPointerException.
        this.mReferencedProjects = referencedProjects.clone();
    }

    @Override
    public String getDescription() {
        return this.mDescription;
    }

    public void setDescription(String description) {
        // Unlike the constructor, this stores the value without passing it through
        // ResourceInfo.resourceDescription.
        this.mDescription = description;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.PROJECT;
    }

    @Override
    public Source getSource() {
        if (this.mContent != null) {
            try {
                // Content is always decoded as UTF-8 here; there is no per-document encoding.
                return new StreamSource(CharsetHelper.newInputStreamReader(mContent.getMainContentStream(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Debug.reportException("Error getting text content of " + getName(), e);
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    @Override
    public InputStream getStream() throws IOException {
        if (this.mContent != null) {
            return mContent.getMainContentStream();
        }
        throw new IOException("Resource \"" + getName() + "\" has no content.");
    }
}
