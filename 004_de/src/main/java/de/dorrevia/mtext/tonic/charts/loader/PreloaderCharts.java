/*
 * Image preloader that recognizes charts in two forms. One is a Chart object passed in an
 * ObjectSource, possibly nested one level, as the XMLizableObjectSource from the content handler
 * is. The other is a byte stream whose first non-whitespace characters are "<Chart", which is then
 * parsed as UTF-8 XML. It returns ImageInfoCharts for a chart and null otherwise, resetting the
 * stream so other preloaders can inspect it.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import de.dorrevia.mtext.tonic.charts.Chart;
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

public class PreloaderCharts extends AbstractImagePreloader
{
    //
    // Public Methods
    //

    @Override
    public ImageInfo preloadImage(String originalURI, Source src, ImageContext context)
            throws ImageException, IOException
    {
        if (src instanceof ObjectSource)
        {
            Object image = ((ObjectSource) src).getObject();
            // Only one level of nesting is unwrapped.
            if (image instanceof ObjectSource)
            {
                image = ((ObjectSource) image).getObject();
            }

            if (image instanceof Chart)
            {
                return new ImageInfoCharts(originalURI, (Chart) image);
            }
            else
            {
                return null;
            }
        }
        else if (!ImageUtil.hasImageInputStream(src))
        {
            return null;
        }

        ImageInputStream in = ImageUtil.needImageInputStream(src);
        // The mark lets every exit that does not produce a chart rewind the stream for the next
        // preloader.
        in.mark();

        ImageInfoCharts result = null;
        try
        {
            // Whitespace is skipped only before the first match; after that each byte must equal
            // the next preamble character, e.g. "  <Chart" matches while "<Char t" fails at the
            // space.
            int c, pos = 0;
            String preamble = "<Chart";
            while ((c = in.read()) > -1)
            {
                if (pos <= 0 && Character.isWhitespace(c))
                {
                    continue;
                }

                if (c == preamble.charAt(pos))
                {
                    pos++;
                }
                else
                {
                    in.reset();
                    return null;
                }
                if (pos >= preamble.length())
                {
                    // Rewinding lets the XML reader see the whole document, including the "<Chart"
                    // already consumed by the check.
                    in.reset();
                    XMLStreamReader reader
                            = XMLInputFactoryContext.createXMLStreamReader(new ImageInputStreamAdapter(in), "UTF-8");

                    Input input = new XMLStreamReaderInput(reader);
                    Chart chart = new Reader().read(input, Chart.class, null);

                    result = new ImageInfoCharts(originalURI, chart);

                    return result;
                }
            }
        }
        catch (SerializationException | XMLStreamException e)
        {
            throw new IOException(e);
        }
        finally
        {
            // Rewinds after an exception or after the stream ended mid-preamble; after a
            // successful parse the stream is left where the reader stopped.
            if (result == null)
            {
                in.reset();
            }
        }

        // Only reached with null, when the stream ends before the full preamble is matched.
        return result;
    }
}
