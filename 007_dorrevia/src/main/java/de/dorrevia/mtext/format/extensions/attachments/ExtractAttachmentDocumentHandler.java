package de.dorrevia.mtext.format.extensions.attachments;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.util.StringUtilities;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * This class implements an IFDocumentHandler that can be used to extract the data of an attached file.
 * One Document is converted to one attachment.
 */
public class ExtractAttachmentDocumentHandler extends AbstractBinaryWritingIFDocumentHandler
{

	/** the mime type for this document handler */
	public static final String MIME_TYPE = "application/X-kw-extract-attachment";

    /** The name of the attachment to extract */
    private String mAttachmentName;

    /**
     * Set from the extension objects of the document; stays null if the document has none.
     */
    private AttachmentsExtension mAttachmentsExtension;

	/**
	 * Creates and handles document handler configurations for this document handler.
	 *
	 */
	private static class Configurator extends AbstractRendererConfigurator implements IFDocumentHandlerConfigurator
	{

		/**
		 * Creates a new configurator with the given user agent.
		 *
		 * @param userAgent
		 * 	The user agent to configure.
		 */
		public Configurator(FOUserAgent userAgent)
		{
			super(userAgent);
		}

		/** {@inheritDoc} */
		@Override
		public void configure(IFDocumentHandler documentHandler) throws FOPException
		{
			// check if this config is for the ExtractAttachmentDocumentHandler
			if (documentHandler instanceof ExtractAttachmentDocumentHandler)
			{
				// if so, get the configuration for this mime type
				Configuration cfg = getConfig(documentHandler.getMimeType());

				// and read the name of the attachment to extract
				if (cfg != null)
				{
				    ExtractAttachmentDocumentHandler extractAttachmentHandler = (ExtractAttachmentDocumentHandler) documentHandler;
				    // An empty attachment-name makes endDocument write nothing.
				    extractAttachmentHandler.mAttachmentName = cfg.getChild("attachment-name").getValue("");
				}
			}
		}
	}

	/** {@inheritDoc}
	 */
	public IFDocumentHandlerConfigurator getConfigurator()
	{
		return new Configurator(getUserAgent());
	}

	/** {@inheritDoc}
	*/
	@Override
    public boolean supportsPagesOutOfOrder()
	{
		// Pages produce no output here, so their order does not matter.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String getMimeType()
	{
		return MIME_TYPE;
	}

	/**
	 * Page structure is ignored; only the attachment is written, at the end of the document.
	 */
	@Override
	public void endPageSequence() throws IFException
	{
		return;
	}

	@Override
	public void startPage(int index, String name, String pageMasterName, Dimension size)
			throws IFException
	{
	}

	@Override
	public void endPage() throws IFException
	{
	}

	/**
	 * Gives the renderer a painter whose calls do nothing.
	 */
	@Override
	protected IFPainter internalStartPageContent() throws IFException
	{
		// we don't draw anything, so we just return a dummy here
		return new NoopIFPainter();
	}

    /** {@inheritDoc} */
    @Override
    public void handleExtensionObject(Object extension) throws IFException
    {
        if (extension instanceof AttachmentsExtension)
        {
            // If several extensions arrive, the last one is used.
            mAttachmentsExtension = (AttachmentsExtension) extension;
        }
    }

	@Override
	public void endDocument() throws IFException
	{
	    // With no attachment name configured the output stays empty.
	    if (!StringUtilities.isEmpty(mAttachmentName))
	    {
	        try
	        {
	            if (mAttachmentsExtension == null)
	            {
	                throw new IOException("No attachment extension found");
	            }

	            InputStream attachmentStream = mAttachmentsExtension.getAttachmentStream(mAttachmentName);
	            if (attachmentStream == null)
	            {
	                // report an error
	                StringBuilder errorMessage = new StringBuilder();
	                // Lists the available names, e.g. Attachments in this MFD: "/embedded/a.png",
	                // "/embedded/b.gif".
	                errorMessage.append("Error extracting data for attachment \"").append(mAttachmentName).append("\". The attachment could not be found. ");
	                errorMessage.append("Attachments in this MFD: ");

	                boolean first = true;
	                for (String att : mAttachmentsExtension.getAttachments().keySet())
	                {
	                    if (!first)
	                    {
	                        errorMessage.append(", ");
	                    }
	                    errorMessage.append("\"").append(att).append("\"");
	                    first = false;
	                }
	                errorMessage.append('.');
                    // An IFException is not caught by the IOException handler below, so this
                    // message passes through as it is.
                    throw new IFException(errorMessage.toString(), null);
                }
	            // The whole attachment is copied to the output, byte for byte.
	            try
	            {
	                IOUtils.copy(attachmentStream, outputStream);
	            }
	            finally
	            {
	                attachmentStream.close();
	            }
	        }
	        catch (IOException e)
	        {
	            throw new IFException("Error extracting data for attachment \"" + mAttachmentName + "\""
	                , e);
	        }
	    }
	    // Called on every path that does not throw, including when no name is configured.
	    super.endDocument();
	}

}
