package de.dorrevia.mtext.convert.pdf;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

/**
 * Interface of a class responsible for saving images during conversion.
 */
public interface ImageStorage {

    /**
     * Opens a new image for writing.
     * Once you have finished writing you can access the image by calling getUri() of the returned object.
     *
     * @return The object.
     */
    ImageStorageData prepareNewImage();

    /**
     * Closes the image.
     *
     * @param data The image storage data that was previously returned by prepareNewImage().
     */
    void close(ImageStorageData data);

    /**
     * DTO with information of an image storage.
     */
    interface ImageStorageData {

        /**
         * Gets the stream of the image, where the image data can be written.
         *
         * @return The stream.
         */
        ByteArrayInputOutputStream getStream();

        /**
         * Gets the URI for the created image.
         *
         * @return The image URI.
         */
        String getUri();
    }
}
