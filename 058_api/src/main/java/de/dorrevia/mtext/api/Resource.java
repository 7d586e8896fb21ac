package de.dorrevia.mtext.api;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;

/**
 * Represents a resource file such as a model file or an external resource like a DTD file.
 *
 */
public interface Resource {
    /**
     * Returns a stream with the content of the resource.
     *
     * @return resource content stream
     * @throws java.io.IOException When there is a problem to load the resource.
     */
    InputStream getStream() throws IOException;

    /**
     * Returns a source that may be used to address XML resources.
     *
     * @return xml source object
     */
    Source getSource();

    /**
     * Returns an interface to further information about this resource.
     *
     * @return resource information object
     */
    ResourceInformation getInformation();

    /**
     * Returns an interface to resource meta data information.
     *
     * @return resource meta data information object or null
     */
    ResourceMetadata getMetadata();
}
