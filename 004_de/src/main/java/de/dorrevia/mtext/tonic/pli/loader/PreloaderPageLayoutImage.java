/*
 * Recognises page layout images for the xmlgraphics image loader and returns their ImageInfo, or
 * null when the source holds something else. An ObjectSource is unwrapped up to two levels and
 * accepted only if it contains a PageLayoutImage. A stream source is checked byte by byte for
 * "<PageLayoutImage" after leading whitespace. On a match the stream is rewound and the whole XML
 * is parsed into a PageLayoutImage. Unless parsing succeeds, the stream is reset to its mark,
 * leaving it at its starting byte.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import de.dorrevia.mtext.tonic.pli.PageLayoutImage;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.XMLInputFactoryContext;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImagePreloader;
import org.apache.xmlgraphics.image.loader.util.ImageInputStreamAdapter;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;

public class PreloaderPageLayoutImage extends AbstractImagePreloader
{
    public PreloaderPageLayoutImage()
    {
    }

    public ImageInfo preloadImage(final String originalURI, final Source src, final ImageContext context)
        throws ImageException, IOException
    {
        // Object sources are decided without reading any stream; anything other than a
        // PageLayoutImage, held directly or inside one nested ObjectSource, yields null.
        if (src instanceof ObjectSource)
        {
            Object image = ((ObjectSource)src).getObject();
            // Let's unwrap a nested ObjectSource
            if (image instanceof ObjectSource)
            {
                image = ((ObjectSource)image).getObject();
            }
            if (image instanceof PageLayoutImage)
            {
                return new ImageInfoPageLayoutImage(originalURI, (PageLayoutImage)image);
            }

            return null;
        }

        // Only sources providing an image input stream can be checked
        if (!ImageUtil.hasImageInputStream(src))
        {
            return null;
        }

        final ImageInputStream in = ImageUtil.needImageInputStream(src);
        // The mark lets every path that ends without a result rewind to the starting byte.
        in.mark();
        ImageInfoPageLayoutImage result = null;
        try
        {
            // Quick test to see if we have a PageLayoutImage XML file
            int pos = 0;
            String preamble = "<PageLayoutImage";
            int c;
            while ((c = in.read()) > -1)
            {
                // Whitespace is skipped only before the first preamble character; once matching
                // has begun, any differing byte fails.
                if (pos <= 0 && Character.isWhitespace(c))
                {
                    // Skip any leading whitespace
                    continue;
                }

                // Bytes are compared directly with the preamble characters, so only data that
                // stores these ASCII characters as single bytes matches; a byte-order mark or
                // UTF-16 data fails here.
                if (c != preamble.charAt(pos))
                {
                    in.reset();
                    return null;
                }
                pos++;
                if (pos >= preamble.length())
                {
                    // Rewinding before parsing gives the parser the complete document, including
                    // the preamble and whitespace already consumed, decoded as UTF-8.
                    in.reset();
                    final XMLStreamReader reader = XMLInputFactoryContext.createXMLStreamReader(
                        new ImageInputStreamAdapter(in), "UTF-8");
                    final Input input = new XMLStreamReaderInput(reader);
                    final PageLayoutImage image = new Reader().read(input, PageLayoutImage.class, null);
                    result = new ImageInfoPageLayoutImage(originalURI, image);
                    return result;
                }
            }
            // Reached when the stream ends before the whole preamble is seen; result is still
            // null, so the finally block rewinds.
            return result;
        }
        catch (SerializationException | XMLStreamException e)
        {
            throw new IOException(e);
        }
        finally
        {
            // After a successful parse the stream is left where the parser stopped; on every other
            // path, including parse errors wrapped as IOException, it is rewound.
            if (result == null)
            {
                in.reset();
            }
        }
    }
}
