package org.apache.xmlgraphics.image.rendered;

import org.apache.xmlgraphics.image.loader.ImageException;

/**
 * Thrown when the requested page number is larger than the total pages within a loaded image.
 */
public class ImageBeyondPageBoundsException extends ImageException {

    /**
     * A fixed serial version keeps serialized instances readable while the class is unchanged.
     */
    private static final long serialVersionUID = -23968553926610596L;

    /**
     * Creates a new ImageBeyondPageBoundsException with a message.
     * 
     * @param message
     *            the exception message
     */
    public ImageBeyondPageBoundsException(String message) {
        super(message);
    }

    /**
     * Creates a new ImageBeyondPageBoundsException with a message and a wrapped exception.
     * 
     * @param message
     *            the exception message
     * @param cause
     *            the original exception
     */
    public ImageBeyondPageBoundsException(String message, Throwable cause) {
        // The cause is kept so the underlying failure stays in the exception chain.
        super(message, cause);
    }
}
