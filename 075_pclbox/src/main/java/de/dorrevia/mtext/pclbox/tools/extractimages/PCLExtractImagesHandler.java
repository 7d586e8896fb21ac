package de.dorrevia.mtext.pclbox.tools.extractimages;

import de.dorrevia.mtext.pclbox.io.out.OutputStreamFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;

/**
 * Handler for extracting images from PCL.
 *
 */
public interface PCLExtractImagesHandler {

    /**
     * Receives an extracted image.
     *
     * @param image a rendered image
     * @param imagePosition the position of the image within the PCL document
     * @throws IOException if some problem occurs
     */
    void image(BufferedImage image, PCLImagePosition imagePosition) throws IOException;

    /**
     * A handler saving each found image into a separate graphic file using
     * {@link DeterministicImageIOWrapper}.
     *
     */
    final class SaveTo implements PCLExtractImagesHandler {
        private final String mFormatName;
        private final OutputStreamFactory<PCLImagePosition> mOutputStreamFactory;

        /**
         * Constructor
         *
         * @param formatName The format to be used for saving, e.g. "png" or
         *                   "jpg".
         * @param outputStreamFactory a factory which creates output streams
         *                            which will be closed automatically.
         */
        public SaveTo(String formatName, OutputStreamFactory<PCLImagePosition> outputStreamFactory) {
            mFormatName = formatName;
            mOutputStreamFactory = outputStreamFactory;
        }

        @Override
        public void image(BufferedImage image, PCLImagePosition imagePosition) throws IOException {
            // The stream closes after every image, even when writing throws, so each image gets
            // its own stream from the factory.
            try (OutputStream out = mOutputStreamFactory.newOutputStream(imagePosition)) {
                // A false result means no writer was found for the format name. It becomes an
                // exception so the failure is not silent.
                if (!DeterministicImageIOWrapper.write(image, mFormatName, out)) {
                    throw new IOException("ImageIO writer implementation for the '" + mFormatName + "' format could not be found. Check your classpath.");
                }
            }
        }
    }
}
