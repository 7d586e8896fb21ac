/*
 * Registers the AFP loader with the xmlgraphics image loader framework, offering one MIME type and
 * one flavor and creating a new ImageLoaderAFP for each request.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

public class ImageLoaderFactoryAFP extends AbstractImageLoaderFactory
    {
    @Override
        public String[] getSupportedMIMETypes() {
        return new String[] {ImageAFP.MIME_TYPE_AFP};
        }

        @Override
        public ImageFlavor[] getSupportedFlavors(String mime) {
        return new ImageFlavor[] {ImageAFP.IMAGE_FLAVOR_AFP};
        }

        @Override
        public ImageLoader newImageLoader(ImageFlavor targetFlavor) {
        // The requested flavor is ignored, since the only flavor offered is the AFP one.
        return new ImageLoaderAFP();
        }

        @Override
        public boolean isAvailable() {
        try {
        // Reports the factory as unavailable when the AFPObjectNode class cannot be loaded;
        // catching Throwable also covers linkage errors such as NoClassDefFoundError.
        Class.forName("de.dorrevia.mtext.afpbox.dom.AFPObjectNode");
        return true;
        } catch (Throwable t) {
        return false;
        }
        }
        }
