/*
 * Reads a multi-page TIFF through an ImageIO reader and queues each image as a page. setInput must
 * come first: it picks a tif reader, scanning for plugins when none is registered, and binds it to
 * the stream. run then reads image by image, records any failure through setException and disposes
 * the reader in every outcome. getDpi takes the resolution from the metadata of the first image.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

public class TIFFImageProcessor extends AbstractImageProcessor implements ImageProcessor {

    private static final Log LOG = LogFactory.getLog(TIFFImageProcessor.class);

    private ImageReader mReader;

    private TIFFMetadataUtils mMetaUtils = null;

    @Override
    public void run() {
        LOG.debug("Process TIFF page by page to queue: " + getFileName());
        try {

            // With allowSearch true the reader may scan the stream to count the images; the count
            // is asked for again on each round.
            for (int i = 0; i < mReader.getNumImages(true); i++) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Reading image: " + (i + 1));
                }
                PageWrapper page = new PageWrapper(mReader.read(i));
                addPageToQueue(page);
            }

            LOG.trace("Add stopper page to end of queue.");
            // The stopper page is only queued when every image was read. After an exception
            // this line does not run.
            addStopperPage();

        } catch (IOException e) {
            setException(e);
            LOG.error("An error occurred while reading a TIFF page.", e);
        } catch (InterruptedException e) {
            setException(e);
            LOG.warn("The reading of the TIFF document was interrupted.", e);
        } catch (TimeoutException e) {
            setException(e);
            LOG.warn("The processing of TIFF document timeouted.", e);
        } catch (Throwable t) {
            setException(t);
        } finally {
            // dispose all the resources after having read the file
            disposeReader(mReader, LOG);
        }
    }

    @Override
    public void setInput(InputStream sourceStream) {

        try {
            // If no reader is found even after the plugin scan, NoSuchElementException leaves this
            // method.
            mReader = ImageIO.getImageReadersByFormatName("tif").next();     // by name
        } catch(NoSuchElementException e) {
            LOG.debug("TIFFImageProcessor has not been registred. Calling scanForPlugins");
            ImageIO.scanForPlugins();
            mReader = ImageIO.getImageReadersByFormatName("tif").next();     // by name
        }

        try {
            ImageInputStream refIIS = ImageIO.createImageInputStream(sourceStream);
            mReader.setInput(refIIS);

        } catch (IOException e) {
            // The reader is then left without input, so run fails on it and records that failure
            // too.
            setException(e);
            LOG.error("An error occurred while creating the ImageInputStream for the TIFF document.", e);
        }
    }

    /**
     * Builds the helper once from the metadata of image 0 and caches it; when that metadata cannot
     * be read, the helper is built from null and getDpi returns -1.
     */
    private TIFFMetadataUtils getMetadataUtils(ImageReader reader) {
        if (mMetaUtils == null) {
            try {
                IIOMetadata meta = mReader.getImageMetadata(0);
                mMetaUtils = new TIFFMetadataUtils(meta);
            } catch(IOException e){
                mMetaUtils = new TIFFMetadataUtils(null);
            }
        }
        return mMetaUtils;
    }

    @Override
    public int getDpi() {
        // Needs setInput to have bound the reader; the first call reads the metadata and later
        // calls reuse the cache.
        return getMetadataUtils(mReader).getResolution();
    }

    @Override
    public void setProperties(Properties imageProcProperties) throws CompareException {

    }

    @Override
    public Boolean usesInputStream() {
        return Boolean.TRUE;
    }
}
