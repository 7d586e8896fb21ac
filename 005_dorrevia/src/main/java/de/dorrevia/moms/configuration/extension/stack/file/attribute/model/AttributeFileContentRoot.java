package de.dorrevia.moms.configuration.extension.stack.file.attribute.model;

import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileContentRoot;
import de.dorrevia.moms.configuration.extension.stack.file.model.FramingRoot;

import java.io.Serializable;

/**
 * Content root for attribute files. It adds only a framing root definition to the base content
 * root.
 */
public class AttributeFileContentRoot extends BasicFileContentRoot implements Serializable
{
    /**   
     * The serialization version.
     */
    private static final long serialVersionUID = 1L;
 
    
    /**
     * The framing root definition.
     */
    private FramingRoot framingRoot;
    
    /**
     * Set the framing root definition.
     * 
     * @param _framingRoot The framing root definition.
     */
    public void setFramingRoot(FramingRoot _framingRoot)
    {
        // Stored as given, and null is accepted.
        this.framingRoot = _framingRoot;
    }
    
    
    /**
     * Retrieve the framing root definition.
     * 
     * @return The framing root definition.
     */
    public FramingRoot getFramingRoot()
    {
        return this.framingRoot;
    }
}
