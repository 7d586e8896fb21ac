/*
 * Follows an output marking through three stages: OutputMarkingObj writes it as XML into a string,
 * the content handler from OutputMarkingContentHandlerFactory parses that XML back into an object,
 * and FOP's ImageManager preloads and loads that object as a Graphics2D image. The image is
 * painted onto a small white bitmap and single pixels show which line slots were drawn.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.fop.util.ContentHandlerFactory;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.DefaultImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** An output marking of an MFD is read from its XML and painted through the registered image loaders. */
class OutputMarkingImageTest {

    @Test
    void anOutputMarkingFromItsXmlIsPaintedAsLines() throws Exception {
        OutputMarkingMetadata metadata = new OutputMarkingMetadata();
        // Values are in millipoints; with three slots the preloaded size matches 2 × 10000 + 2000
        // = 22000 wide and the 20000 line length high.
        metadata.setLineDistance(10000);
        metadata.setLineLength(20000);
        metadata.setLineThickness(2000);
        metadata.setInvert(false);
        PageOperationLocation location = new PageOperationLocation();
        OutputMarkingOperation operation = new OutputMarkingOperation(metadata, location, new byte[] { 1, 0, 1 });

        // the MFD's XML of the marking, as OutputMarkingSerializer writes it
        StringWriter xml = new StringWriter();
        // A TransformerHandler with no stylesheet copies the SAX events to text, so the marking
        // really passes through XML.
        TransformerHandler writer = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        writer.setResult(new StreamResult(xml));
        writer.startDocument();
        new OutputMarkingObj(operation).toSAX(writer);
        writer.endDocument();

        // read back through the content handler that the FOP foreign-object SPI registers
        ContentHandlerFactory factory = new OutputMarkingContentHandlerFactory();
        OutputMarkingContentHandler handler = (OutputMarkingContentHandler) factory.createContentHandler();
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Namespace awareness gives the handler namespace URIs and local names for the marking's
        // elements.
        parserFactory.setNamespaceAware(true);
        XMLReader reader = parserFactory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml.toString())));
        Object marking = handler.getObject();
        assertNotNull(marking);

        ImageManager manager = FopFactory.newInstance().getImageManager();
        ImageSessionContext session = new DefaultImageSessionContext(manager.getImageContext(), null);
        // Preloading from an ObjectSource lets the registered preloader recognise the in-memory
        // marking and report its own MIME type and size.
        ImageInfo info = manager.preloadImage("marking", new ObjectSource(marking));
        assertEquals(ImagePreloaderOutputMarking.MIME_TYPE, info.getMimeType());
        assertEquals(22000, info.getSize().getWidthMpt());
        assertEquals(20000, info.getSize().getHeightMpt());

        ImageGraphics2D image = (ImageGraphics2D) manager.getImage(info, ImageFlavor.GRAPHICS2D, session);
        // Painting into a 22 × 20 rectangle maps the 22000 × 20000 millipoint image at 1000
        // millipoints per pixel, so line positions 0, 10 and 20 fall on pixel columns 0, 10 and
        // 20.
        BufferedImage page = new BufferedImage(22, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = page.createGraphics();
        g2d.setColor(Color.WHITE);
        // The white fill lets any pixel the painter leaves alone read as white.
        g2d.fillRect(0, 0, 22, 20);
        image.getGraphics2DImagePainter().paint(g2d, new Rectangle(0, 0, 22, 20));
        g2d.dispose();
        // lines at 0 and 20 (slots 0 and 2), none at 10 (slot 1 is 0)
        assertEquals(Color.BLACK.getRGB(), page.getRGB(0, 10));
        assertEquals(Color.WHITE.getRGB(), page.getRGB(10, 10));
        assertEquals(Color.BLACK.getRGB(), page.getRGB(20, 10));
    }
}
