/*
 * Tests that each data source gives the expected XML when its JAXP Source runs through an identity
 * transform, and that its data provider holds the expected values. The cases cover CSV header
 * naming and ragged rows, empty CSV input, JSON key order, a JSON response with several top-level
 * keys, reading one XML stream twice, and a DataSource that supplies only getDataProvider.
 */
package de.dorrevia.mtext.api.databinding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

class DataSourceTest
{
    private static String toXml(Source source) throws Exception
    {
        // newTransformer with no stylesheet copies the source unchanged; omitting the XML
        // declaration lets the expected strings be compared as they are written.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter result = new StringWriter();
        transformer.transform(source, new StreamResult(result));
        return result.toString();
    }

    @Test
    void csvRowsBecomeElementsNamedByTheHeader() throws Exception
    {
        // The header "first name" becomes the element first_name. Row 1's third field "extra" has
        // no header and does not appear in the output. Row 2 holds only "2", so it gets an empty
        // first_name element. The root is csv, not the given name "orders".
        CSVDataSource csv = new CSVDataSource("orders", new StringReader("id,first name\n1,Ann,extra\n2\n"), ',');

        assertEquals("<csv><row><id>1</id><first_name>Ann</first_name></row>"
                + "<row><id>2</id><first_name/></row></csv>", toXml(csv.getSource()));
    }

    @Test
    void emptyCsvGivesAnEmptyDocument() throws Exception
    {
        CSVDataSource csv = new CSVDataSource("orders", new StringReader(""), ',');

        assertEquals("<csv/>", toXml(csv.getSource()));
        // With no header and no rows, the provider counts zero entries.
        assertEquals(0, csv.getDataProvider().count());
    }

    @Test
    void jsonKeepsTheKeyOrderOfTheText() throws Exception
    {
        // The text has z before a, and y before b, so the expected output shows that text order is
        // kept rather than sorted order.
        JSONDataSource json = new JSONDataSource("{\"z\":\"1\",\"a\":{\"y\":\"2\",\"b\":\"3\"}}");

        assertEquals("<root><z>1</z><a><y>2</y><b>3</b></a></root>", toXml(json.getSource()));
    }

    @Test
    void jsonResponseWithSeveralKeysIsReadAsOneDocument() throws Exception
    {
        // The text has two keys at the top level and no single wrapping key, yet both are reached
        // as sub-providers of one root provider.
        WSDataSource response = new WSDataSource("{\"customer\":\"Ann\",\"city\":\"Bonn\"}");

        DataProvider root = response.getDataProvider();
        assertEquals("Ann", root.getSubProvider("customer").getValue());
        assertEquals("Bonn", root.getSubProvider("city").getValue());
    }

    @Test
    void xmlStreamCanBeReadMoreThanOnce() throws Exception
    {
        String xml = "<data><customer>Ann</customer></data>";
        // The stream is consumed by the first getSource call, so the second call must still give
        // the same XML.
        XMLDataSource source = new XMLDataSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(xml, toXml(source.getSource()));
        assertEquals(xml, toXml(source.getSource()));
    }

    @Test
    void dataProviderTreeIsExposedAsSaxSource() throws Exception
    {
        final XMLDataSource xml = new XMLDataSource(new StringReader("<data><customer>Ann</customer><city>Bonn</city></data>"));
        // This source implements only getDataProvider, so getSource comes from DataSource itself
        // and must turn the provider tree back into the same elements.
        DataSource custom = new DataSource()
        {
            @Override
            public DataProvider getDataProvider() throws IOException
            {
                return xml.getDataProvider();
            }
        };

        assertEquals("<data><customer>Ann</customer><city>Bonn</city></data>", toXml(custom.getSource()));
    }
}
