package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.ext.ErrorAwarePostProcessor;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.config.FormatterDestination;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.streamio.StreamReadException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The PrintingOfflinePostProcessor is responsible for printing in special case that the control job will be processed
 * in offline printing. This class delegates the work to another post processor that will create the document (e.g. as
 * PDF) while the code here will fill the document from the outputstream that must be printed into this delegate.
 */
public class PrintingOfflinePostProcessor implements PostProcessor, ErrorAwarePostProcessor
{
	/*
	 ***** Private Data Members *****
	 */
	private FormatterExtensionContext mFormatterContext;
	private InputStream mPrintedDataStream;
	private PostProcessor mAdapteePostProcessor;
	private FormatterDestination mDestination;

	/*
	 ***** Constructors *****
	 */
	public PrintingOfflinePostProcessor(FormatterDestination destination,
		PostProcessor postProcessor,
		InputStream printedDocumentStream,
		InputStream formatterContextStream,
		IResourceProvider resourceProvider)
	{
		mDestination = destination;
		mAdapteePostProcessor = postProcessor;
		mPrintedDataStream = printedDocumentStream;

		// The destination is set before reading, so readFromStream can reject a stored destination
		// name that does not match.
		mFormatterContext = new FormatterExtensionContext(resourceProvider);
		try {
			mFormatterContext.setDestination(mDestination);
			mFormatterContext.readFromStream(formatterContextStream);
		}
		catch (IOException e) {
			// Read failures are reported and abort construction, so no partly filled context is used.
			Debug.reportException("Error deserializing the formatter context.", e);
			throw new IllegalStateException("Error deserializing the formatter context.", e);
		}
		catch (StreamReadException e) {
			Debug.reportException("Error deserializing the formatter context.", e);
			throw new IllegalStateException("Error deserializing the formatter context.", e);
		}

		try {
			// Both this object and the delegate get the restored context, so the delegate sees the
			// stored document name and destination.
			this.setContext(mFormatterContext);

			mAdapteePostProcessor.setContext(mFormatterContext);
		}
		catch (ExtensionException e) {
			Debug.reportException("Error setting the formatter context.", e);
		}
	}

	/*
	 ***** Methods deriving from PostProcessor *****
	 */
	@Override
	public void postProcess() throws ExtensionException
	{
		mAdapteePostProcessor.postProcess();
	}

	@Override
	public OutputStream prepareOutputStream() throws ExtensionException
	{
		// The delegate's stream is filled with all the printed data before it is returned.
		// Anything the caller writes afterwards lands after those bytes.
		OutputStream output = mAdapteePostProcessor.prepareOutputStream();

		byte[] buffer = new byte[1024];

		int size;
		try {
			// Copies in 1024-byte chunks until read returns no more bytes. The input stream is not
			// closed here.
			while ((size = mPrintedDataStream.read(buffer)) > 0)
				output.write(buffer, 0, size);
		}
		catch (IOException e) {
			throw new ExtensionException(e);
		}

		return output;
	}

	/*
	 ***** Methods deriving from Extension *****
	 */
	@Override
	public void configure(Element configuration)
	{

	}

	@Override
	public void setContext(ExtensionContext context) throws ExtensionException
	{
		// this is an offline post processor and so the context has to be formatter extension context
		if (context instanceof FormatterExtensionContext)
			mFormatterContext = (FormatterExtensionContext) context;
		else
			throw new IllegalArgumentException("Parameter 'context' is not of type FormatterExtensionContext");
	}

	@Override
	public void setErrors(List<Exception> errors)
	{
		// Errors reach the delegate only if it is error-aware; otherwise they are dropped.
		if (mAdapteePostProcessor instanceof ErrorAwarePostProcessor)
			((ErrorAwarePostProcessor)mAdapteePostProcessor).setErrors(errors);
	}
}
