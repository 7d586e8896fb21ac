/*
 * JAXB model of a split control file, a root "split" element holding a list of "output" elements,
 * each with a filename and a pages attribute. The pages list goes to and from the attribute text
 * through an adapter that delegates to PageListUtil. loadFromFile reads a file into this model
 * through a StAX reader that has DTDs and external entities turned off. It reports every parse
 * failure as an IOException.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XML structure for the split control file. <br>
 * Can be written/read via JAXB.
 */
@XmlRootElement(name = "split")
@XmlAccessorType(XmlAccessType.FIELD)
public final class XMLSplitControlFile {
    /**
     * Adapter to map page lists to/from strings.
     */
    private static class PageListXmlAdapter extends XmlAdapter<String, List<Integer>> {
        @Override
        public String marshal(List<Integer> pages) {
            // The attribute text is whatever PageListUtil writes, so unmarshal must read back the
            // same form for a written file to load again.
            return PageListUtil.toString(pages);
        }

        @Override
        public List<Integer> unmarshal(String pagesRaw) {
            return PageListUtil.fromString(pagesRaw);
        }
    }

    /**
     * Each output element becomes one entry, in document order, and the list starts empty so a
     * file with no outputs gives an empty list.
     */
    @XmlElement(name = "output", nillable = false)
    public List<Output> mOutputs = new ArrayList<>();

    /**
     * JAXB needs this no-argument constructor to create the root object while unmarshalling.
     */
    public XMLSplitControlFile() {
    }

    public XMLSplitControlFile(List<Output> outputs) {
        // The caller's list is stored as is, so later changes to it show up here.
        mOutputs = outputs;
    }

    @Override
    public String toString() {
        return "XMLSplitControlFile [outputs=" + mOutputs + "]";
    }

    /**
     * Alphabetical access order puts the filename attribute before pages when marshalling.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
    public static final class Output {
        @XmlAttribute(name = "filename", required = true)
        public String mFilename;

        @XmlAttribute(name = "pages", required = true)
        @XmlJavaTypeAdapter(value = PageListXmlAdapter.class)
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
     * Reads the split control file from the given file.
     * 
     * @param controlFile control file
     * @return parsed control file
     * 
     * @throws IOException error unmarshalling the control file
     */
    public static XMLSplitControlFile loadFromFile(File controlFile) throws IOException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(XMLSplitControlFile.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // With the default handler, unmarshalling stops on errors and fatal errors instead of
            // skipping bad content.
            jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());

            // no DTDs and no external entities in control files
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            // The file stream is closed here because closing an XMLStreamReader does not close the
            // stream under it.
            try (InputStream in = new FileInputStream(controlFile)) {
                XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(in);
                try {
                    return (XMLSplitControlFile)jaxbUnmarshaller.unmarshal(reader);
                } finally {
                    // The reader is closed separately so its own resources are freed even if
                    // unmarshalling throws.
                    reader.close();
                }
            }
        } catch (JAXBException | XMLStreamException e) {
            // Both JAXB and StAX failures become an IOException that names the file and keeps the
            // original exception as its cause.
            throw new IOException(String.format("Error parsing control file '%s'", controlFile), e);
        }
    }
}
