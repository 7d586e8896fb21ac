/*
 * Answers a formatter's printer lookups from an XML printer definition: which tray selector to use
 * for a logical paper source or output tray in a given target MIME type, and named printer
 * properties. setContext picks up the resource provider and configure (or
 * setPrinterDefinitionFileName) supplies the definition URI. The definition is parsed only on the
 * first call to mapPaperSource, mapOutputTray or getProperty, and the result is cached in
 * mPrinterInfo. If the URI is missing or loading fails, an empty PrinterInfo is cached instead, so
 * every later lookup returns null and the file is not read again.
 */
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

public class DefaultPrinterInfoProvider implements PrinterPropertyProvider {

    /**
     * Read only by the first lookup, so setting it after that has no effect on results.
     */
    private String mPrinterDefinitionURI;
    private PrinterInfo mPrinterInfo;
    private IResourceProvider mResourceProvider;

    public void setContext(ExtensionContext context) throws ExtensionException {
        // Any other context type leaves mResourceProvider as it was, which is null if it was never
        // set.
        if (context instanceof FormatterExtensionContext) {
            mResourceProvider = ((FormatterExtensionContext) context).getResourceProvider();
        }
    }

    public void configure(Element configuration) throws ExtensionException {

        NodeList elements = configuration.getElementsByTagName("printer-definition-uri");
        if (elements.getLength() > 0) {
            // Only the first printer-definition-uri element counts, and its text content is used
            // as is. Without one the URI stays null and lookups fall back to the empty definition.
            mPrinterDefinitionURI = elements.item(0).getTextContent();
        } else {
            Debug.message("No printer-definition-uri specified in configuration for XMLPrinterInfoProvider.", 3);
        }
    }

    private void loadPrinterInfo() {

        // mPrinterInfo is non-null after the first attempt, whether or not loading succeeded, so
        // loading runs at most once per provider instance.
        if (mPrinterInfo == null) {
            if (mPrinterDefinitionURI != null) {
                try {

                    // We use URIResolver here to support resources delivered by the resource provider
                    Source source = new ResourceProviderURIResolver(mResourceProvider).resolve(mPrinterDefinitionURI, null);
                    // The JAXB context is built here rather than held in a field, because this
                    // code runs at most once per provider.
                    JAXBContext jc = JAXBContext.newInstance(PrinterInfo.class);
                    Unmarshaller mc = jc.createUnmarshaller();
                    mPrinterInfo = (PrinterInfo) mc.unmarshal(source);

                } catch (TransformerException e) {
                    Debug.reportException("Printer definition resource " + mPrinterDefinitionURI + " not found.", e);
                } catch (JAXBException e) {
                    Debug.reportException("Error parsing printer definition file.", e);
                }
            }

            // A missing URI or a reported exception both end here: the empty definition makes
            // lookups return null instead of failing.
            if (mPrinterInfo == null) {
                mPrinterInfo = new PrinterInfo();
            }
        }
    }

    @Override
    public String mapPaperSource(String selectedPrinter, String targetFormatMimeType,
                                 String logicalName) {
        // mapPaperSource and mapOutputTray differ only in the tray kind passed down to the model.
        loadPrinterInfo();
        return mPrinterInfo.findTraySelector(selectedPrinter, TrayInfo.Kind.PAPER_SOURCE, logicalName, targetFormatMimeType);
    }

    @Override
    public String mapOutputTray(String selectedPrinter, String targetFormatMimeType, String logicalName) {
        loadPrinterInfo();
        return mPrinterInfo.findTraySelector(selectedPrinter, TrayInfo.Kind.OUTPUT_TRAY, logicalName, targetFormatMimeType);
    }

    public String getPrinterDefinitionFileName() {
        return mPrinterDefinitionURI;
    }

    public void setPrinterDefinitionFileName(String printerDefinitionFileName) {
        // Gives the same result as configuring printer-definition-uri, but only if it is called
        // before the first lookup.
        this.mPrinterDefinitionURI = printerDefinitionFileName;
    }

    @Override
    public String getProperty(String selectedPrinter, String name) {
        loadPrinterInfo();
        return mPrinterInfo.getProperty(selectedPrinter, name);
    }
}
