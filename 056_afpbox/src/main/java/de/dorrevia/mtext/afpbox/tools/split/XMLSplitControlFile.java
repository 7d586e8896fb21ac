/*
 * Maps a split control file between XML and objects with JAXB. The root split element holds output
 * elements, each with a filename attribute and a pages attribute that PageListUtil converts
 * between text and an integer list. loadFromFile reads such a file through a StAX reader with DTD
 * and external-entity support switched off. The resulting outputs feed the split decision makers.
 */
package de.dorrevia.mtext.afpbox.tools.split;

import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.PageListUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import jakarta.xml.bind.helpers.DefaultValidationEventHandler;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "split")
@XmlAccessorType(XmlAccessType.FIELD)
public final class XMLSplitControlFile {
    /**
     * Each output element becomes one list entry, in document order.
     */
    @XmlElement(name = "output", nillable = false)
    public List<Output> mOutputs = new ArrayList<>();

    public XMLSplitControlFile() {
    }

    /**
     * Stores the given list itself, so later changes to it show here; XMLSplitControlFileUtil
     * relies on this when it appends outputs.
     */
    public XMLSplitControlFile(List<Output> outputs) {
        mOutputs = outputs;
    }

    @Override
    public String toString() {
        return "XMLSplitControlFile [outputs=" + mOutputs + "]";
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
    public static final class Output {
        @XmlAttribute(name = "filename", required = true)
        public String mFilename;
        /**
         * The whole page list is one attribute string that the adapter turns into an ordered list.
         * ControlFile treats the final entry as the output's last page.
         */
        @XmlAttribute(name = "pages", required = true)
        @XmlJavaTypeAdapter(PageListXmlAdapter.class)
        public List<Integer> mPages;

        public Output() {
        }

        public Output(String filename, List<Integer> pages) {
            mFilename = filename;
            mPages = pages;
        }

        @Override
        public String toString() {
            return "Output [filename=" + FormatUtil.formatString(mFilename) + ", pages=" + mPages + "]";
        }
    }

    /**
     * Both directions delegate to PageListUtil, so the text format of the pages attribute is
     * defined there.
     */
    private static class PageListXmlAdapter extends XmlAdapter<String, List<Integer>> {
        @Override
        public String marshal(List<Integer> pages) {
            return PageListUtil.toString(pages);
        }

        @Override
        public List<Integer> unmarshal(String pagesRaw) {
            return PageListUtil.fromString(pagesRaw);
        }
    }

    public static XMLSplitControlFile loadFromFile(File controlFile) throws IOException {
        try {
            final JAXBContext jaxbContext = JAXBContext.newInstance(XMLSplitControlFile.class);
            final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // DefaultValidationEventHandler stops unmarshalling at the first error or fatal error,
            // which then surfaces as a JAXBException.
            jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());

            // Parse without DTDs and external entities
            final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            try (final InputStream in = new FileInputStream(controlFile)) {
                final XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(in);
                // Unmarshalling from the StAX reader rather than the raw stream is what makes the
                // factory's DTD and entity settings apply.
                return (XMLSplitControlFile) jaxbUnmarshaller.unmarshal(xmlReader);
            }
        }
        catch (JAXBException | XMLStreamException e) {
            // JAXB and StAX failures both become an IOException naming the file, so callers handle
            // a single exception type. A missing file already throws FileNotFoundException, which
            // passes through uncaught.
            throw new IOException(String.format("Error parsing control file '%s'", controlFile), e);
        }
    }
}
