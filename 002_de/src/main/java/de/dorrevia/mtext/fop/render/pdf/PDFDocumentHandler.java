package de.dorrevia.mtext.fop.render.pdf;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.render.OutputControlProcessor;
import de.dorrevia.mtext.format.render.ProxiedDocumentHandler;
import de.dorrevia.mtext.fop.render.DocumentHandlerStartPageSetup;

import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.pdf.extensions.PDFEmbeddedFileExtensionAttachment;

/**
 * Extension of FOP's PDF document handler: blank pages for the output control (page sides,
 * simplex sheets, the last sheet), the configured PDF attachments and the signature of the
 * finished document.
 */
public class PDFDocumentHandler extends org.apache.fop.render.pdf.PDFDocumentHandler implements ProxiedDocumentHandler
{
	private CommonDocumentHandler mParent;

	private boolean mPageSideBlankPages = false;
	private boolean mSimplexBlankPages = false;
	private boolean mInsertLastPageBlankPage = false;
	private boolean mRemoveDuplicateAttachmentFonts = false;
	private boolean mRemoveAttachmentNavigationObjects = true;
	private FormFieldMerging mFormFieldMerging;
	/** Maps the AWT fonts of the document's Graphics2D drawings to PDF fonts, embedded ones included. */
	private final PDFFontMapper mPDFFontMapper = new PDFFontMapper();

	private boolean mSignDocument = false;
	private String mKeystoreLocation;
	private String mKeystorePassword;
	private boolean mSignatureVisible = false;
	private String mSignatureText;
	private String mSignatureFieldID;

	private final List<PDFAttachmentResource> mAttachmentResources = new ArrayList<PDFAttachmentResource>();

	/** The page whose start waits for the end of its page header (blank pages go before it). */
	private DocumentHandlerStartPageSetup mPageSetup;
	/** Size of the last page, for the blank pages after it. */
	private Dimension mLastPageSize;
	/** Whether the current page is printed simplex. */
	private boolean mSimplexPage;
	/** Number of blank pages inserted so far: the page index in the PDF is the IF index plus this. */
	private int mBlankPages = 0;

	/** The output stream of the signed document while the unsigned one is written to a file. */
	private OutputStream mSignedOutput;
	private File mUnsignedFile;

	/** {@inheritDoc} */
	@Override
	public String getMimeType()
	{
		return "application/X-kw-pdf";
	}

	/** {@inheritDoc} */
	@Override
	public IFDocumentHandlerConfigurator getConfigurator()
	{
		return new PDFDocumentHandlerConfigurator(getUserAgent());
	}

	/** {@inheritDoc} */
	@Override
	public void startDocument() throws IFException
	{
		if (mSignDocument && this.outputStream != null)
		{
			// The document is written to a file first and signed into the real output at its end.
			try
			{
				mUnsignedFile = File.createTempFile("mtext-unsigned", ".pdf");
				mSignedOutput = this.outputStream;
				this.outputStream = new BufferedOutputStream(new FileOutputStream(mUnsignedFile));
			}
			catch (IOException e)
			{
				throw new IFException("Cannot create the temporary file of the document to be signed", e);
			}
		}
		super.startDocument();
	}

	/** {@inheritDoc} */
	@Override
	public void endDocument() throws IFException
	{
		// Completes the last sheet when its back side is still empty.
		if (mInsertLastPageBlankPage && mLastPageSize != null
				&& getParent().getOutputControlProcessor().getImplicit().getPageSide() == PageSide.BACK)
		{
			addBlankPage(mLastPageSize);
		}
		super.endDocument();
	}

	/** {@inheritDoc} */
	@Override
	protected void closeOutputStream() throws IFException
	{
		if (mUnsignedFile != null)
		{
			try
			{
				this.outputStream.close();
				this.outputStream = mSignedOutput;
				new PDFSigner().sign(mUnsignedFile, this.outputStream, new SignerData(mKeystoreLocation, mKeystorePassword),
						mSignatureVisible, mSignatureFieldID);
			}
			catch (IOException e)
			{
				throw new IFException("Signing the PDF document failed: " + e.getMessage(), e);
			}
			finally
			{
				mUnsignedFile.delete();
				mUnsignedFile = null;
				this.outputStream = mSignedOutput;
				mSignedOutput = null;
				super.closeOutputStream();
			}
			return;
		}
		super.closeOutputStream();
	}

	/** {@inheritDoc} */
	@Override
	public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException
	{
		// The page starts at the end of its page header, when its output control is known.
		this.mPageSetup = new DocumentHandlerStartPageSetup(index, name, pageMasterName, size);
	}

	/** {@inheritDoc} */
	@Override
	public void endPageHeader() throws IFException
	{
		startPendingPage();
		super.endPageHeader();
	}

	/** {@inheritDoc} */
	@Override
	public org.apache.fop.render.intermediate.IFPainter startPageContent() throws IFException
	{
		startPendingPage();
		return new PDFPainter(this, getLogicalStructureHandler());
	}

	private void startPendingPage() throws IFException
	{
		if (mPageSetup == null)
		{
			return;
		}
		final DocumentHandlerStartPageSetup pageSetup = mPageSetup;
		mPageSetup = null;

		final OutputControlProcessor outputControlProcessor = getParent().getOutputControlProcessor();
		// A page side that the previous page left empty gets a blank page, or is only marked as
		// done when no blank pages are wanted.
		if (outputControlProcessor.getBlankPageRequired() != null)
		{
			if (mPageSideBlankPages)
			{
				addBlankPage(pageSetup.getSize());
			}
			outputControlProcessor.blankPageGenerated();
		}
		final DuplexMode duplexMode = outputControlProcessor.getResolved().getDuplexMode();
		mSimplexPage = !DuplexMode.isDuplex(duplexMode) && !DuplexMode.isSemiDuplex(duplexMode);

		startPDFPage(pageSetup.getIndex(), pageSetup.getName(), pageSetup.getPageMasterName(), pageSetup.getSize());
		mLastPageSize = pageSetup.getSize();
	}

	/**
	 * Starts a page at its place in the PDF (behind the blank pages inserted so far); links still
	 * find it under its own index.
	 */
	private void startPDFPage(int index, String name, String pageMasterName, Dimension size) throws IFException
	{
		final int pdfIndex = index + mBlankPages;
		super.startPage(pdfIndex, name, pageMasterName, size);
		this.pageReferences.remove(Integer.valueOf(pdfIndex));
		this.pageReferences.put(Integer.valueOf(index), this.currentPageRef);
	}

	/** {@inheritDoc} */
	@Override
	public void endPage() throws IFException
	{
		startPendingPage();
		super.endPage();
		// A simplex sheet gets an empty back side when simplex is output as duplex.
		if (mSimplexBlankPages && mSimplexPage)
		{
			addBlankPage(mLastPageSize);
		}
	}

	private void addBlankPage(Dimension size) throws IFException
	{
		final int pdfIndex = this.currentPage == null ? mBlankPages : this.currentPage.getPageIndex() + 1;
		mBlankPages++;
		super.startPage(pdfIndex, "", null, size);
		this.pageReferences.remove(Integer.valueOf(pdfIndex));
		super.endPageContent();
		super.endPage();
	}

	/** {@inheritDoc} */
	@Override
	public void handleExtensionObject(Object extension) throws IFException
	{
		if (extension instanceof PDFEmbeddedFileExtensionAttachment)
		{
			applyAttachmentResource((PDFEmbeddedFileExtensionAttachment) extension);
		}
		super.handleExtensionObject(extension);
	}

	/**
	 * The first configured attachment resource that matches the attachment's source sets its file
	 * name and description.
	 */
	private void applyAttachmentResource(PDFEmbeddedFileExtensionAttachment attachment)
	{
		final String src = attachment.getSrc();
		if (src == null)
		{
			return;
		}
		for (PDFAttachmentResource resource : mAttachmentResources)
		{
			if (resource.matches(src))
			{
				final String fileName = resource.replaceFilename(src);
				if (fileName != null)
				{
					attachment.setFilename(fileName);
				}
				final String description = resource.replaceDescription(src);
				if (description != null)
				{
					attachment.setDesc(description);
				}
				return;
			}
		}
	}

	/** Creates the project's Graphics2D, which paints with this handler's font mapper and extensions. */
	@Override
	public org.apache.fop.svg.PDFGraphics2D createGraphics2D(boolean textAsShapes, org.apache.fop.fonts.FontInfo fontInfo,
		org.apache.fop.pdf.PDFDocument doc, org.apache.fop.pdf.PDFResourceContext resourceContext, org.apache.fop.pdf.PDFPage page)
	{
		return new PDFGraphics2D(this, textAsShapes, fontInfo, doc, resourceContext.getPDFResources(), page);
	}

	/** @return the font mapper of the document's Graphics2D drawings */
	public PDFFontMapper getPDFFontMapper()
	{
		return mPDFFontMapper;
	}

	/** @return the configured PDF attachments (the configurator adds to this list) */
	public List<PDFAttachmentResource> getPDFAttachmentResource()
	{
		return mAttachmentResources;
	}

	public void setPageSideBlankPages(boolean pageSideBlankPages)
	{
		this.mPageSideBlankPages = pageSideBlankPages;
	}

	public void setSimplexBlankPages(boolean simplexBlankPages)
	{
		this.mSimplexBlankPages = simplexBlankPages;
	}

	public void setInsertLastPageBlankPage(boolean insertLastPageBlankPage)
	{
		this.mInsertLastPageBlankPage = insertLastPageBlankPage;
	}

	public void setRemoveDuplicateAttachmentFonts(boolean removeDuplicateAttachmentFonts)
	{
		this.mRemoveDuplicateAttachmentFonts = removeDuplicateAttachmentFonts;
	}

	public void setRemoveAttachmentNavigationObjects(boolean removeAttachmentNavigationObjects)
	{
		this.mRemoveAttachmentNavigationObjects = removeAttachmentNavigationObjects;
	}

	public void setLandscapeMode(String landscapeMode)
	{
		setLandscapeImplementation(landscapeMode);
	}

	public void setFormFieldMerging(FormFieldMerging formFieldMerging)
	{
		this.mFormFieldMerging = formFieldMerging;
	}

	/**
	 * Sets up the signature of the finished document.
	 * 
	 * @param signDocument whether the document is signed.
	 * @param keystoreLocation the keystore file with the key and certificate.
	 * @param keystorePassword the password of the keystore.
	 * @param visible whether the signature goes into a signature field of the document.
	 * @param text the text of the signature field.
	 * @param fieldID the ID of the signature field, null for the first one.
	 */
	public void setSignature(boolean signDocument, String keystoreLocation, String keystorePassword, boolean visible, String text, String fieldID)
	{
		this.mSignDocument = signDocument;
		this.mKeystoreLocation = keystoreLocation;
		this.mKeystorePassword = keystorePassword;
		this.mSignatureVisible = visible;
		this.mSignatureText = text;
		this.mSignatureFieldID = fieldID;
	}

	public boolean isSignatureVisible()
	{
		return mSignatureVisible;
	}

	public String getSignatureText()
	{
		return mSignatureText;
	}

	public String getSignatureFieldID()
	{
		return mSignatureFieldID;
	}

	public void setSignatureFieldID(String signatureFieldID)
	{
		this.mSignatureFieldID = signatureFieldID;
	}

	/** {@inheritDoc} */
	@Override
	public CommonDocumentHandler getParent()
	{
		return mParent;
	}

	/** {@inheritDoc} */
	@Override
	public void setParent(CommonDocumentHandler parent)
	{
		this.mParent = parent;
	}
}
