package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.internal.common.PageListUtil;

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
 * <p>Bean to hold split control information read from an XML control file.
 * This bean provides methods to read from an XML file.
 * 
 * Example control file:<br/> 
 * <pre>
 *  <?xml version="1.0" encoding="UTF-8" standalone="no"?>
 *  <split xmlns:ns2="http://jaxb.dev.java.net/array">
 *     <output filename="output1.pcl" pages="[1,3,5:6]"/>
 *     <output filename="output2.pcl" pages="[6:7]"/>
 *  </split>
 * </pre>
 *
 */
@XmlRootElement(name = "split")
@XmlAccessorType(XmlAccessType.FIELD)
public final class XMLSplitControlFile
{
  /**
   * <p>XML adapter for list of pages.
   *
   */
  private static class PageListXmlAdapter extends XmlAdapter<String,List<Integer>>
  {
    @Override
    public String marshal(final List<Integer> pages)
    {
      // Converts the pages attribute between its text form and the list, as in "[1,3,5:6]" above.
      return PageListUtil.toString(pages);
    }

    @Override
    public List<Integer> unmarshal(final String pagesRaw)
    {
      return PageListUtil.fromString(pagesRaw);
    }
  }

  /**
   * <p>Split output definition.
   * 
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlAccessorOrder(value = XmlAccessOrder.ALPHABETICAL)
  public static final class Output
  {
    /**
     * A blank filename is rejected later by the ControlFile decision maker.
     */
    @XmlAttribute(name="filename", required=true)
    public String mFilename;
    
    /**
     * List with all pages to be written to that file 
     */
    @XmlAttribute(name="pages", required=true)
    @XmlJavaTypeAdapter(value=PageListXmlAdapter.class)
    public List<Integer> mPages;

    /**
     * Constructor.
     */
    public Output()
    {
    }

    /**
     * Constructor.
     * 
     * @param filename Name of the output file
     * @param pages Pages to be written to the output file
     */
    public Output(String filename, List<Integer> pages)
    {
      super();
      mFilename = filename;
      mPages = pages;
    }

    @Override
    public String toString()
    {
      return "Output [filename='" + mFilename + "', pages=" + mPages + "]";
    }
  }
  
  /**
   * Starts as an empty list for the no-argument constructor used by JAXB.
   */
  @XmlElement(name="output", nillable=false)
  public List<Output> mOutputs = new ArrayList<>();

  /**
   * Constructor
   */
  public XMLSplitControlFile()
  {
  }

  /**
   * Constructor
   * 
   * @param outputs Output definitions
   */
  public XMLSplitControlFile(List<Output> outputs)
  {
    // The given list is stored as it is, so later changes to it show up here.
    mOutputs = outputs;
  }

  @Override
  public String toString()
  {
    return "XMLSplitControlFile [outputs=" + mOutputs + "]";
  }

  /**
   * Reads the split control definition from an XML control file.
   * 
   * @param controlFile Control file to be read
   * @return Split control definition
   * @throws IOException Error reading control file
   */
  public static XMLSplitControlFile loadFromFile(final File controlFile)
    throws IOException
  {
    // Unlike loadFromStream, this method closes the stream it opens.
    try (InputStream in = new FileInputStream(controlFile))
    {
      return loadFromStream(in);
    }
  }
  
  /**
   * Loads the split control information from an input stream. The input stream is
   * <i>not closed</i>.
   * 
   * @param in Input stream to be read
   * @return Read split control data
   * @throws IOException Error parsing the control data
   */
  public static XMLSplitControlFile loadFromStream(InputStream in) throws IOException
  {
    try
    {
      // A new JAXB context is created on every call.
      JAXBContext jaxbContext = JAXBContext.newInstance(XMLSplitControlFile.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      // This handler stops unmarshalling at the first error or fatal error and continues past
      // warnings.
      jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());
      // DTDs and external entities are not resolved
      XMLInputFactory inputFactory = XMLInputFactory.newFactory();
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      // Reading through this StAX reader makes the DTD and entity settings apply to the
      // unmarshaller.
      XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
      // The cast requires the root element to be split.
      return (XMLSplitControlFile) jaxbUnmarshaller.unmarshal(reader);
    }
    catch (JAXBException | XMLStreamException e)
    {
      // JAXB and StAX failures are wrapped, so callers only need to handle IOException.
      throw new IOException("Error parsing control file ", e);
    }
  }
}
