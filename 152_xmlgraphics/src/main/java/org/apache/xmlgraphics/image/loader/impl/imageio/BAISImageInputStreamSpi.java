/*
 * Lets ImageIO turn a ByteArrayInputStream into a BAISImageInputStream. On registration it ranks
 * itself ahead of every other registered input stream provider whose input class accepts a
 * ByteArrayInputStream, so this in-memory wrapper is chosen for such inputs.
 */
package org.apache.xmlgraphics.image.loader.impl.imageio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.spi.ImageInputStreamSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageInputStream;

/**
 * Service provider for BAISImageInputStream instances.
 */

public class BAISImageInputStreamSpi extends ImageInputStreamSpi {


    /**
     * Creates a blank ByteArrayInputStreamSpi.
     */
    public BAISImageInputStreamSpi() {
        super("Example Vendor", "1.0",
              ByteArrayInputStream.class);
    }

    /**
     * {@inheritDoc}
     */
    public ImageInputStream createInputStreamInstance(Object input,
            boolean useCache, File cacheDir)
            throws IOException {
        // Any other input yields null, and useCache and cacheDir are ignored because the bytes are
        // already in memory.
        if (input instanceof ByteArrayInputStream) {
            return new BAISImageInputStream((ByteArrayInputStream) input);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription(Locale locale) {
        return "Service provider that instantiates a "
                + "ByteArrayInputStreamImageInputStream from a "
                + "ByteArrayInputStream wrapped into ByteArrayInputStreamWrapper"; 
    }

    /**
     * {@inheritDoc}
     */
    public void onRegistration(ServiceRegistry registry, Class<?> category) {
        Iterator<ImageInputStreamSpi> providers = registry.getServiceProviders(
                ImageInputStreamSpi.class,
                false);
        while (providers.hasNext()) {
            //make sure that this caching ImageInputStreamSpi gets a higher precedence
            ImageInputStreamSpi next = providers.next();
            // isAssignableFrom also matches providers declared for supertypes such as InputStream
            // or Object; the next != this test keeps the provider from being ordered against
            // itself.
            if (next != this && next.getInputClass().isAssignableFrom(ByteArrayInputStream.class)) {
                // Orders this provider before next within the ImageInputStreamSpi category.
                registry.setOrdering(ImageInputStreamSpi.class, this,
                        next);
            }
        }

    }
}
