/*
 * Buffers rendered output in memory and sends it to a printer in postProcess. configure chooses a
 * named printer or falls back to the system default. prepareOutputStream must run before
 * postProcess, which prints the buffered bytes and, when a context is set, records the printer's
 * name as the "PrinterName" result entry.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This post-processor (see the Javadoc of {@link PostProcessor} will just send the the data from the destination to the
 * specified printer.
 */
public class PrintingPostProcessor implements PostProcessor
{
	/*
	 ***** Private Data Members *****
	 */
	private ByteArrayOutputStream mOutputStream;
	/**
	 * Stays true until configure finds a printer-name element; each configure call sets it again
	 * either way.
	 */
	private boolean mUseDefaultPrinter = true;
	private String mPrinterName;
	private ExtensionContext mContext;

	/*
	 ***** Methods deriving from PostProcessor *****
	 */
	@Override
	public void postProcess() throws ExtensionException
	{
		// AUTOSENSE leaves detection of the data format to the print service.
		DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		PrintService pservice = getPrintService();

		// When no default printer exists, the lookup returns null, nothing is printed, no error is
		// raised and no result entry is added.
		if (pservice!=null){
			DocPrintJob pj = pservice.createPrintJob();
			try {
				DocAttributeSet docAttr = new HashDocAttributeSet();
				// Copies the whole buffer, which prepareOutputStream must have created beforehand.
				InputStream input =new ByteArrayInputStream(mOutputStream.toByteArray());
				SimpleDoc doc = new SimpleDoc(input, flavor, docAttr);
				pj.print(doc, aset);
				if (mContext != null) {
					mContext.addResultEntry("PrinterName", pservice.getName());
				}
			}
			catch (PrintException e) {
				throw new ExtensionException("Error during printing document in PrintingPostProcessor", e);
			}
		}
	}

	/*
	 ***** Private Methods *****
	 */
	private PrintService getPrintService() throws ExtensionException
	{
		PrintService result = null;

		// Names are compared exactly and case-sensitively. On a miss, the error lists every
		// service name checked, for example: Printer with the configured name "Lab" was not found,
		// available printers "A, B".
		if (!mUseDefaultPrinter) {
			// get printers currently available and pick the one with the configured name
			PrintService[] pservices = PrintServiceLookup.lookupPrintServices(null, null);

			StringBuilder serviceNames = new StringBuilder();
			String name;

			for (int i = 0; i < pservices.length; i++) {
				name = pservices[i].getName();

				if (name.equals(mPrinterName)) {
					result = pservices[i];
					break;
				}

				if (serviceNames.length() > 0)
					serviceNames.append(", ");

				serviceNames.append(name);
			}

			if (result == null)
				throw new ExtensionException(MessageFormat.format("Printer with the configured name \"{0}\" was not found.\nAvailable printers: \"{1}\"", mPrinterName, serviceNames));
		}
		else {
			Debug.message("No printer name was defined in configuration, the default printer will be used", 4);
			result = PrintServiceLookup.lookupDefaultPrintService();
		}

		return result;
	}

	/*
	 ***** Methods deriving from PostProcessor *****
	 */
	public OutputStream prepareOutputStream()
	{
		// Each call starts a new buffer, so data written to an earlier stream is dropped before
		// printing.
		mOutputStream = new ByteArrayOutputStream();

		return mOutputStream;
	}

	@Override
	public void configure(Element configuration)
	{
		// The prefixed tag name is tried first as a literal name, and the unprefixed one only if
		// that finds nothing. The first match's full text content becomes the printer name, so
		// surrounding whitespace would stop an exact match.
		NodeList elements = configuration.getElementsByTagName("post-processor:printer-name");
		if (elements.getLength() == 0)
			elements = configuration.getElementsByTagName("printer-name");

		if (elements.getLength() > 0) {
			Element elemPrinterName = (Element) elements.item(0);

			mUseDefaultPrinter = false;
			mPrinterName = elemPrinterName.getTextContent();
		}
		else {
			mUseDefaultPrinter = true;
			Debug.message("No printer-name specified in PrintingPostProcessor, using default printer.", 3);
		}

	}

	@Override
	public void setContext(ExtensionContext aContext)
	{
		// Any context is accepted, including null, which only suppresses the result entry.
		mContext = aContext;
	}
}
