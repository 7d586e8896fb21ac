/*
 * Checks two paths through the handler with a namespace-aware SAX reader. A valid chart reaches
 * the built-object listener and comes back as an object source. Replaying that source into a
 * second handler yields an equal chart. A chart type the loader rejects must fail the parse with a
 * wrapped SerializationException and never reach the listener.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.apache.fop.render.intermediate.ObjectSource;
import org.junit.jupiter.api.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A chart embedded in the intermediate format arrives as SAX events, is collected into a DOM and
 * read as a Chart when the document ends; the object source writes it back as SAX events.
 */
class ChartsContentHandlerTest {

    /**
     * A bar chart with a single, empty data series; the second test swaps its only occurrence of
     * "bar" for "radar" to make it invalid.
     */
    private static final String CHART = "<Chart xmlns=\"urn:dorrevia:mtext:tonic:charts\" width=\"10cm\""
            + " height=\"5cm\" chartType=\"bar\" name=\"Sales\"><DataSeries name=\"2025\"/></Chart>";

    /**
     * Namespace awareness is needed because otherwise SAX reports empty namespace URIs and the
     * handler would not see elements in the charts namespace.
     */
    private static void parse(String xml, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    void buildsChartAndWritesItBack() throws Exception {
        ChartsContentHandler handler = new ChartsContentHandler();
        Object[] built = new Object[1];
        // A one-element array holds the result, since the lambda may only capture effectively
        // final locals.
        handler.setObjectBuiltListener(object -> built[0] = object);
        parse(CHART, handler);

        Chart chart = (Chart) built[0];
        assertEquals(ChartType.BAR, chart.getChartType());
        // The width attribute "10cm" is expected back in its normalized form "10.0cm".
        assertEquals("10.0cm", chart.getWidth().toString());
        DataSeries series = chart.getDataSeries().iterator().next();
        assertEquals("2025", series.getName().toString());

        ObjectSource source = (ObjectSource) handler.getObject();
        assertSame(chart, source.getObject());
        ChartsContentHandler copy = new ChartsContentHandler();
        // The test brackets the replay with startDocument and endDocument itself, because the
        // chart is only read when the document ends.
        copy.startDocument();
        ((ChartsContentHandler.XMLizableObjectSource) source).toSAX(copy);
        copy.endDocument();
        Chart read = (Chart) ((ObjectSource) copy.getObject()).getObject();
        assertEquals(ChartType.BAR, read.getChartType());
        assertEquals("Sales", read.getName().toString());
        assertEquals("2025", read.getDataSeries().iterator().next().getName().toString());
    }

    @Test
    void invalidChartIsReportedAndNotBuilt() throws Exception {
        ChartsContentHandler handler = new ChartsContentHandler();
        Object[] built = new Object[1];
        handler.setObjectBuiltListener(object -> built[0] = object);

        // The parse is expected to fail with a SAXException whose wrapped exception is the
        // SerializationException from reading the chart.
        SAXException e = assertThrows(SAXException.class,
                () -> parse(CHART.replace("bar", "radar"), handler));
        assertInstanceOf(SerializationException.class, e.getException());
        assertNull(built[0]);
    }
}
