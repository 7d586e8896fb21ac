package de.dorrevia.mtext.format.ext.printerinfo;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;
import de.dorrevia.mtext.format.ext.PrinterPropertyProvider;
import de.dorrevia.mtext.format.ext.printerinfo.model.PrinterInfo;
import de.dorrevia.mtext.format.ext.printerinfo.model.TrayInfo;
import de.dorrevia.mtext.util.debug.Debug;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML configuration based default implementation of {@link PrinterPropertyProvider} used to map logical
 * input trays like PaperSource to physical trays selected by a input tray selector string.
 * <p/>
 * The mapping of logical to physical printer trays depends on the selected printer, which is looked up
 * by its name in the printer definition.
 */
public class DefaultPrinterInfoProvider implements PrinterPropertyProvider {

    private String mPrinterDefinitionURI;
    private PrinterInfo mPrinterInfo;
    /**
     * Stays null unless setContext receives a FormatterExtensionContext. Other context types are
     * ignored without an error.
     */
    private IResourceProvider mResourceProvider;

    /**
     * {@inheritDoc}
     */
    public void setContext(ExtensionContext context) throws ExtensionException {
        if(context instanceof FormatterExtensionContext) {
            mResourceProvider = ((FormatterExtensionContext) context).getResourceProvider();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Element configuration) throws ExtensionException {
        // Only the first printer-definition-uri element is used. Without one, every lookup falls
        // back to an empty PrinterInfo and returns null.
        NodeList elements = configuration.getElementsByTagName("printer-definition-uri");
        if(elements.getLength() > 0) {
            mPrinterDefinitionURI = elements.item(0).getTextContent();
        } else {
            Debug.message("No printer-definition-uri specified in configuration for XMLPrinterInfoProvider.", 3);
        }
    }

    /**
     * Loads the definition once, on the first lookup. Any failure is logged and replaced by an
     * empty PrinterInfo, so later lookups return null instead of throwing and no reload is
     * attempted. Changing the URI after the first lookup has no effect.
     */
    private void loadPrinterInfo() {
        if(mPrinterInfo == null) {
            if(mPrinterDefinitionURI != null) {
                try {
                    Source source = new ResourceProviderURIResolver(mResourceProvider).resolve(mPrinterDefinitionURI, null);
                    JAXBContext jc = JAXBContext.newInstance( PrinterInfo.class );
                    Unmarshaller mc = jc.createUnmarshaller();
                    mPrinterInfo = (PrinterInfo) mc.unmarshal(source);
                } catch (TransformerException e) {
                    Debug.reportException("Printer definition resource "+mPrinterDefinitionURI+" not found.",e);
                } catch (JAXBException e) {
                    Debug.reportException("Error parsing printer definition file.", e);
                }
            }
            if(mPrinterInfo==null)
                mPrinterInfo = new PrinterInfo();
        }
    }

    /**
     * {@inheritDoc}
     */
    public String mapPaperSource(String selectedPrinter, String targetFormatMimeType, String logicalName) {
        loadPrinterInfo();
        return mPrinterInfo.findTraySelector(selectedPrinter, TrayInfo.Kind.PAPER_SOURCE, logicalName, targetFormatMimeType);
    }

    /**
     * {@inheritDoc}
     */
    public String mapOutputTray(String selectedPrinter, String targetFormatMimeType, String logicalName) {
        loadPrinterInfo();
        return mPrinterInfo.findTraySelector(selectedPrinter,TrayInfo.Kind.OUTPUT_TRAY, logicalName,targetFormatMimeType);
    }

    /**
     * Returns the file name (path) of the xml file where to search for required printer definitions.
     * @return The printer definition file path.
     */
    public String getPrinterDefinitionFileName() {
        return mPrinterDefinitionURI;
    }

    /**
     * Sets the file name (path) of the xml file where to search for required printer definitions.
     * @param printerDefinitionFileName The printer definition file path, resolved through the resource provider.
     */
    public void setPrinterDefinitionFileName(String printerDefinitionFileName) {
        // Takes effect only if no lookup has loaded the definition yet.
        mPrinterDefinitionURI = printerDefinitionFileName;
    }

    /**
     * {@inheritDoc}
     */
    public String getProperty(String selectedPrinter, String name) {
        loadPrinterInfo();
        return mPrinterInfo.getProperty(selectedPrinter, name);
    }
}
