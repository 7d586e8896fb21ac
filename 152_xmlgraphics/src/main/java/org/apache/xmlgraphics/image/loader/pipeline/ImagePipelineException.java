package org.apache.xmlgraphics.image.loader.pipeline;

import org.apache.xmlgraphics.image.loader.ImageException;

/**
 * Container for exceptions in an image pipeline.
 */
public class ImagePipelineException extends ImageException {

    private final Object mFailedPart;

    /**
     * Main constructor.
     * @param failedPart the part that caused the problem
     * @param message the detail message
     * @param cause the original exception (if any)
     */
    public ImagePipelineException(Object failedPart, String message, Throwable cause) {
        super(message, cause);
        this.mFailedPart = failedPart;
    }

    /**
     * Returns the part of the pipeline that caused the problem.
     * @return the failed part
     */
    public Object getFailedPart() {
        return this.mFailedPart;
    }

}
