/*
 * Adapts one container's bytes to the XML Graphics image loader so that it can preload and decode
 * an image without resolving any URI. makeImageSessionContext builds a session whose source
 * lookups all go to makeImageSource. Its image context reports the paint context's reference DPI
 * as the source resolution.
 */
package de.dorrevia.mtext.afpbox.internal.paint.container.image;

import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.xml.transform.Source;

import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.ImageSource;
import org.apache.xmlgraphics.image.loader.impl.DefaultImageSessionContext;

/**
 * Utility methods for FOP image loading / preloading.
 */
public class AFPContainerFOPUtils
{
    private AFPContainerFOPUtils()
    {
    }

    public static ImageSessionContext makeImageSessionContext(final String containerName, final ChunkedByteArray containerData,
        final AFPPaintContext context)
    {
        // The second argument is null because the overridden getSource answers every request from
        // the container bytes and never resolves the URI.
        return new DefaultImageSessionContext(makeImageContext(context), null)
        {
            @Override
            public Source getSource(String uri)
            {
                // The requested URI is ignored. Each call builds a new source over the whole
                // container, so each lookup reads from the first byte.
                return AFPContainerFOPUtils.makeImageSource(containerName, containerData);
            }

        };
    }

    public static ImageContext makeImageContext(AFPPaintContext context)
    {
        // The source resolution is read from the paint context each time it is asked for, narrowed
        // from the reference DPI to float.
        return () -> (float) context.mReferenceDPI;
    }

    public static Source makeImageSource(String containerName, ChunkedByteArray containerData)
    {
        final InputStream in = containerData.asInputStream();
        // The memory cache lets image readers seek back over bytes they have already read, for
        // example when probing the format.
        final ImageInputStream imageIn = new MemoryCacheImageInputStream(in);
        // The container name is passed as the system ID of the source.
        return new ImageSource(imageIn, containerName, true);
    }

}
