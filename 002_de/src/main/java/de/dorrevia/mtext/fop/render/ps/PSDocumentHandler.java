/*
 * Extends FOP's PostScript document handler so that printer media settings, blank pages and
 * finishing boundaries are written at the right point in the page stream. startPage only records
 * the page arguments. The real page start is deferred to endPageHeader, which is reached directly
 * or through internalStartPageContent. On the first page it writes the job header, then any
 * pending page-sequence start, queued blank pages, and the resolved output control (duplex,
 * copies, collate, paper source, output tray). endDocumentHeader loads an optional PPD file and
 * checks the tray mappings against it. setParent, the mappers and createKeyHandler must be set
 * before rendering starts.
 */
package de.dorrevia.mtext.fop.render.ps;

import de.dorrevia.fop.printer.featureprovider.ps.PPDException;
import de.dorrevia.fop.printer.featureprovider.ps.PSPrinter;
import de.dorrevia.fop.render.UnsupportedValueException;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.fop.render.DocumentHandlerStartPageSequenceSetup;
import de.dorrevia.mtext.fop.render.DocumentHandlerStartPageSetup;
import de.dorrevia.mtext.fop.render.OutputTrayMapper;
import de.dorrevia.mtext.fop.render.PaperSourceMapper;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.ps.metadata.PSMetadata;
import de.dorrevia.mtext.fop.render.ps.metadata.PsKeyHandler;
import de.dorrevia.mtext.format.ext.PrinterInfoProvider;
import de.dorrevia.mtext.format.ext.PrinterPropertyProvider;
import de.dorrevia.mtext.format.extensions.finishing.FinishingControlExtension;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.render.OutputControlProcessor;
import de.dorrevia.mtext.format.render.ProxiedDocumentHandler;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.metadata.KeyHandlerFactory;
import de.dorrevia.mtext.format.render.metadata.KeyMetadataHandler;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.ps.FOPProcSet;
import org.apache.fop.render.ps.PSRenderingUtil;
import org.apache.fop.render.ps.extensions.PSPageSetupCode;
import org.apache.fop.render.ps.extensions.PSSetPageDevice;
import org.apache.xmlgraphics.java2d.AwtCMAPHolder;
import org.apache.xmlgraphics.ps.DSCConstants;
import org.apache.xmlgraphics.ps.PSGenerator;
import org.apache.xmlgraphics.ps.PSProcSets;

/**
 * Postscript document handler which handles media related settings.
 */
public class PSDocumentHandler extends org.apache.fop.render.ps.PSDocumentHandler implements KeyHandlerFactory,
        ProxiedDocumentHandler
{
    /**
     * Maps logical paper source names to printer names. A null result for a requested name aborts
     * rendering with UnsupportedValueException.
     */
    private PaperSourceMapper mPaperSourceMapper;

    private OutputTrayMapper mOutputTrayMapper;
	
	private PSFinishingManager mFinishingManager;

    /**
     * Null means no PPD is loaded. Tray selection then falls back to plain setpagedevice
     * dictionaries instead of PPD feature code.
     */
    private PSPrinter mPSPrinter = null;

    /**
     * Holds the arguments of the latest startPage call, because super.startPage is only invoked
     * later in endPageHeader.
     */
    private DocumentHandlerStartPageSetup mPageSetup;

    /**
     * Geometry used for inserted blank pages. It is reset to the current page's setup before each
     * insertion point.
     */
    private DocumentHandlerStartPageSetup mBlankPageSetup;
    
	/**
	 * Non-null from startPageSequence until the next endPageHeader, which passes its id to
	 * super.startPageSequence, handles document-level metadata and clears it.
	 */
	private DocumentHandlerStartPageSequenceSetup mPageSequenceSetup;

    private KeyHandler mKeyHandler;

    /**
     * Logical name of the paper source last emitted. A page with the same value writes no new tray
     * code; for pages using sources A, A, B, code is written only for the first and third.
     */
    private String mLastPaperSource = null;

    private String mLastOutputTray = null;

	/**
	 * False from startDocument until the first endPageHeader has written the deferred job header.
	 */
	private boolean mFirstPageRendered;
	
	/**
	 * Both flags are reset on every startPage, so that internalStartPageContent can run the header
	 * steps a caller skipped.
	 */
	private boolean mStartPageHeaderCalled = false;
	private boolean mEndPageHeaderCalled = false;
    
    private PSAliasImageResourceMapper mAliasImageResourceMapper;
    
    private AwtCMAPHolder mAwtCMAPHolder;
    
    private CommonDocumentHandler mParent;

    private String mPPDFileName;

	/**
	 * Creates a new instance.
	 */
	public PSDocumentHandler()
	{
		// Created eagerly so the finishing manager exists before endDocumentHeader validates
		// presets.
		mFinishingManager = new PSFinishingManager(this);
	}	

	@Override
	public String getMimeType()
	{
		return "application/X-kw-postscript";
	}
	
	@Override
	public IFDocumentHandlerConfigurator getConfigurator()
	{
		return new PSDocumentHandlerConfigurator(getUserAgent());
	}

	/**
	 * @return the paperSourceMapper
	 */
	public PaperSourceMapper getPaperSourceMapper()
	{
		return mPaperSourceMapper;
	}

	/**
	 * @param paperSourceMapper
	 *            the paperSourceMapper to set
	 */
	public void setPaperSourceMapper(PaperSourceMapper paperSourceMapper)
	{
		mPaperSourceMapper = paperSourceMapper;
	}

	/**
	 * @return the outputTrayMapper
	 */
	public OutputTrayMapper getOutputTrayMapper()
	{
		return mOutputTrayMapper;
	}

	/**
	 * @param outputTrayMapper
	 *            the outputTrayMapper to set
	 */
	public void setOutputTrayMapper(OutputTrayMapper outputTrayMapper)
	{
		mOutputTrayMapper = outputTrayMapper;
	}
	
	/**
	 * @return the finishingManager
	 */
	public PSFinishingManager getFinishingManager()
	{
		return mFinishingManager;
	}

    /**
     * @return the psPrinter
     */
    public PSPrinter getPSPrinter()
    {
        return mPSPrinter;
    }

    /**
     * @param psPrinter
     *            the psPrinter to set
     */
    public void setPSPrinter(PSPrinter psPrinter)
    {
        mPSPrinter = psPrinter;
    }

    /**
     * Each non-null setting produces its own extension object via handleExtensionObject. For
     * example, DUPLEX_SHORT_EDGE yields a dictionary with Duplex true and Tumble true, and SIMPLEX
     * yields Duplex false.
     */
    private void handleOutputControlExtensionAttachment(OutputControl outputControl) throws IFException
    {
        if (outputControl.getDuplexMode() != null)
        {
            if (DuplexMode.DUPLEX_LONG_EDGE.equals(outputControl.getDuplexMode()))
            {
                PSSetPageDevice setPageDevice = new PSSetPageDevice(""
                        + "<< /Duplex true \n" + "    /Tumble false >>");
                handleExtensionObject(setPageDevice);
            }

            if (DuplexMode.DUPLEX_SHORT_EDGE.equals(outputControl.getDuplexMode()))
            {
                PSSetPageDevice setPageDevice = new PSSetPageDevice(""
                        + "<< /Duplex true \n" + "    /Tumble true >>");
                handleExtensionObject(setPageDevice);
            }

            if (DuplexMode.SIMPLEX.equals(outputControl.getDuplexMode()))
            {
                PSSetPageDevice setPageDevice = new PSSetPageDevice(""
                        + "<< /Duplex false >>");
                handleExtensionObject(setPageDevice);
            }
        }

        if (outputControl.getNumCopies() != null)
        {
            PSSetPageDevice setPageDevice = new PSSetPageDevice("" + "<< /NumCopies "
                    + outputControl.getNumCopies().toString() + ">>");
            handleExtensionObject(setPageDevice);
        }

        // If both copy counts are set, both NumCopies dictionaries are emitted, the document count
        // after the page count.
        if (outputControl.getDocumentNumCopies() != null)
        {
            PSSetPageDevice setPageDevice = new PSSetPageDevice("" + "<< /NumCopies "
                    + outputControl.getDocumentNumCopies().toString() + ">>");
            handleExtensionObject(setPageDevice);
        }

        if (outputControl.getCollate() != null)
        {
            PSSetPageDevice setPageDevice = new PSSetPageDevice("" + "<< /Collate "
                    + (outputControl.getCollate().booleanValue() ? "true" : "false") + ">>");

            handleExtensionObject(setPageDevice);
        }

        String currentPaperSource = outputControl.getPaperSource();

        // Code is written only when the logical source differs from the one last emitted, so an
        // unchanged tray produces no repeated output.
        if ((currentPaperSource != null) && !currentPaperSource.equals(mLastPaperSource))
        {
            String paperSourceName = mPaperSourceMapper.getPaperSource(currentPaperSource);
            
            if (paperSourceName == null)
            {
                throw new UnsupportedValueException("Paper source '" + currentPaperSource
                		+ "' not found in the configuration file.");
            }

            // With a PPD the InputSlot feature code is inserted as page setup code; without one,
            // the mapped name is written as the MediaPosition value.
            if (mPSPrinter != null)
            {
                String psCode = mPSPrinter.makeFeaturePSOutput("InputSlot", paperSourceName);

                handleExtensionObject(new PSPageSetupCode("Input tray selection", psCode));
            }
            else
            {
                handleExtensionObject(new PSSetPageDevice("<< /MediaPosition " + paperSourceName
                        + ">>"));
            }

            // The logical name is remembered, not the mapped printer name, because the comparison
            // above uses logical names.
            mLastPaperSource = currentPaperSource;
        }

        String currentOutputTray = outputControl.getOutputTray();

        // Same change detection and fallback as for the paper source, using the OutputBin feature
        // or OutputType.
        if ((currentOutputTray != null) && !currentOutputTray.equals(mLastOutputTray))
        {
            String outputTrayName = mOutputTrayMapper.getOutputTray(currentOutputTray);

            if (outputTrayName == null)
            {
                throw new UnsupportedValueException("Output tray '" + currentOutputTray
                        + "' not found in the configuration file.");
            }

            if (mPSPrinter != null)
            {
                String psCode = mPSPrinter.makeFeaturePSOutput("OutputBin", outputTrayName);

                handleExtensionObject(new PSPageSetupCode("Output bin selection", psCode));
            }
            else
            {
                handleExtensionObject(new PSSetPageDevice("<< /OutputType " + outputTrayName
                        + ">>"));
            }

            mLastOutputTray = currentOutputTray;
        }
    }

    /**
     * Writes the DSC header comments, deferring the page count and bounding boxes to the trailer.
     * It then writes the prolog procsets and setup code, and finally the JobPatchFile code from
     * the PPD.
     */
    protected void writeHeader() throws IOException
    {
        gen.writeln("%!PS-Adobe-3.0");
        gen.writeDSCComment(DSCConstants.CREATOR, new String[] { getUserAgent().getProducer() });
        gen.writeDSCComment(DSCConstants.CREATION_DATE, new Object[] { new java.util.Date() });
        gen.writeDSCComment(DSCConstants.LANGUAGE_LEVEL, Integer.valueOf(gen.getPSLevel()));
        gen.writeDSCComment(DSCConstants.PAGES, new Object[] { DSCConstants.ATEND });
        gen.writeDSCComment(DSCConstants.BBOX, DSCConstants.ATEND);
        gen.writeDSCComment(DSCConstants.HIRES_BBOX, DSCConstants.ATEND);
        gen.writeDSCComment(DSCConstants.DOCUMENT_SUPPLIED_RESOURCES, new Object[] { DSCConstants.ATEND });
        
        writeExtensions (0);

        // Requires createKeyHandler to have run first. The XMP marker is written only if at least
        // one job-level metadata handler exists.
        Iterator<KeyMetadataHandler> handlers = mKeyHandler.getMetadataHandlers(KeyMetadata.OCCURRENCE_JOB);
        
        if (handlers.hasNext())
        {
        	gen.writeln(PSMetadata.getXmpComment("MainFirst"));
        }

        gen.writeDSCComment(DSCConstants.END_COMMENTS);

        gen.writeDSCComment(DSCConstants.BEGIN_DEFAULTS);
        gen.writeDSCComment(DSCConstants.END_DEFAULTS);

        gen.writeDSCComment(DSCConstants.BEGIN_PROLOG);
        PSProcSets.writeStdProcSet(gen);
        PSProcSets.writeEPSProcSet(gen);
        FOPProcSet.INSTANCE.writeTo(gen);
        gen.writeDSCComment(DSCConstants.END_PROLOG);

        gen.writeDSCComment(DSCConstants.BEGIN_SETUP);
        PSRenderingUtil.writeSetupCodeList(gen, setupCodeList, "SetupCode");
        gen.commentln("%FOPFontSetup");
        gen.writeDSCComment(DSCConstants.END_SETUP);

        // Write the code to set up initial state for the job
        if (mPSPrinter != null)
        {
            // Each supported JobPatchFile option is written in PPD order. An option whose code
            // cannot be produced is skipped instead of failing the header.
            String featureName = "JobPatchFile";
            String[] featureOptions = mPSPrinter.getSupportedFeatureOptions(featureName);
            if ( featureOptions != null )
            {
	            gen.write("% Code to apply a bug fix or to set up an initial state for a job\n");
	            for (String featureOption : featureOptions)
	            {
	            try
	            {
	            	String psCode = mPSPrinter.makeFeaturePSOutput(featureName, featureOption);
	            	
	            	gen.write(psCode);
	            }
	            catch(UnsupportedValueException e) 
                {
                    // Ignore, feature is missing or value is invalid
	            }
	            }
            }
        }

	}
    
	@Override
	public void startPageSequence(String id) throws IFException
	{
		// The id is also kept so that endPageHeader can start the sequence again with
		// document-level metadata once the first page is reached.
		super.startPageSequence(id);
		
    	mPageSequenceSetup = new DocumentHandlerStartPageSequenceSetup(id);
	}
	
	@Override
	public void endPageSequence() throws IFException
	{
		super.endPageSequence();
	}

    @Override
    public void startPage(int index, String name, String pageMasterName, Dimension size)
            throws IFException
    {
    	// Deliberately does not call super.startPage. Output is deferred so that blank pages and
    	// tray code can be written before this page begins.
    	mPageSetup = new DocumentHandlerStartPageSetup(index, name, pageMasterName, size);
    	
    	mStartPageHeaderCalled = false;
    	mEndPageHeaderCalled = false;
    }

    @Override
    public void endPage() throws IFException
    {
        super.endPage();
        
        // A blank page inserted here reuses the geometry of the page just ended.
        mBlankPageSetup = mPageSetup;

        // Any pending blank page, front or back, is emitted after this page ends. The END
        // finishing boundary is then queued and flushed later.
        if (getParent().getOutputControlProcessor().getBlankPageRequired() != null) 
        {
            insertBlankPage(false);
        }
        
		enqueueFinishingBoundaryIfPresent(FinishingControlExtension.FinishingBoundary.END);
    }
    
	protected void writeCustomDocumentTrailerContent() throws IFException
	{
		// Flushes boundaries still queued after the last page, such as an END boundary from the
		// final endPage.
		mFinishingManager.flushDeferredBoundaries(gen);
	}
    
    /**
     * @return Dimension of the most recently started page.
     */
    public Dimension getPageSize()
    {
    	// Throws NullPointerException if called before the first startPage.
    	return mPageSetup.getSize();
    }

    @Override
    public void endDocumentHeader() throws IFException
    {
        // Does not call super. The document header is written lazily in endPageHeader of the first
        // page. A ppdfile printer property overrides a name given through setPPDFileName; when it
        // is absent, the earlier name stays.
        PrinterInfoProvider pip = getParent().getPrinterInfoProvider();

        if (pip instanceof PrinterPropertyProvider)
        {
            String ppdFilePrinterInfo = ((PrinterPropertyProvider) pip).getProperty(getParent()
                    .getSelectedPrinter(), "ppdfile");

            if (ppdFilePrinterInfo != null)
            {
                mPPDFileName = ppdFilePrinterInfo;
            }
        }
        
        mPSPrinter = createPSPrinter(mPPDFileName);

        if (mPSPrinter != null)
        {
            // Validating here makes a mismatched tray mapping fail before any page is rendered.
            validatePPDConfiguration();
        }
        
        mFinishingManager.validateFinishingPresets();
    }
    
    /**
     * Maps every declared logical paper source and output tray and asks the PPD for its feature
     * code. The code is discarded; only an exception for an unknown option matters.
     */
    private void validatePPDConfiguration() throws IFException
    {
        for (String paperSourceLogicalName : mPaperSourceMapper.getDeclaredLogicalNames())
        {
        	String paperSource = mPaperSourceMapper.getPaperSource(paperSourceLogicalName);
            
            mPSPrinter.makeFeaturePSOutput("InputSlot", paperSource);
        }
       
        for (String outputTrayLogicalName : mOutputTrayMapper.getDeclaredLogicalNames())
        {
        	String outputTray = mOutputTrayMapper.getOutputTray(outputTrayLogicalName);
            
            mPSPrinter.makeFeaturePSOutput("OutputBin", outputTray);
        }
    }

    @Override
    public void startPageHeader() throws IFException
    {
    	// Only records the call. The actual header work happens in endPageHeader.
    	mStartPageHeaderCalled = true;
    }

    /**
     * We use this method to handle the stuff that can only be handled after the
     * document was prepared.
     */
    @Override
    public void endPageHeader() throws IFException
    {
		// On the first page, the job header is written with job-level metadata between the start
		// and end of the super document header.
		if (!mFirstPageRendered)
		{
	    	super.startDocumentHeader();
	    	
	        mKeyHandler.handle(KeyMetadata.OCCURRENCE_JOB);
	        
	    	super.endDocumentHeader();
	    	
			mFirstPageRendered = true;
		}
        
        if (mPageSequenceSetup != null)
        {
        	super.startPageSequence(mPageSequenceSetup.getId());
        	
        	mKeyHandler.handle(KeyMetadata.OCCURRENCE_DOCUMENT);
        	
        	mPageSequenceSetup = null;
        }

        OutputControlProcessor outputControlProcessor = getParent().getOutputControlProcessor();
        
        // A back-side blank owed from before is inserted ahead of the new output control.
        // Finishing boundaries are not flushed here because the START boundary is not yet queued.
        if (outputControlProcessor.getBlankPageRequired() == PageSide.BACK) 
        {
            insertBlankPage(false);
        }
        
		enqueueFinishingBoundaryIfPresent(FinishingControlExtension.FinishingBoundary.START);
        
        OutputControl resolved = outputControlProcessor.getResolved();
        
        // Tray, duplex and copy settings go out before the page starts, so that they apply to this
        // page.
        handleOutputControlExtensionAttachment(resolved);

        // Blank pages inserted from here on use the current page's geometry.
        mBlankPageSetup = mPageSetup;
        
        // Lets the processor re-evaluate after the duplex mode may have changed. If that requires
        // a blank page, it is inserted with queued finishing boundaries flushed into it.
        outputControlProcessor.duplexModeUpdated();
        
        if (outputControlProcessor.getBlankPageRequired() != null) 
        {
            insertBlankPage(true);
        }
        
    	// The real page is started only now, using the arguments recorded in startPage.
    	super.startPage(mPageSetup.getIndex(), mPageSetup.getName(), mPageSetup.getPageMasterName(), mPageSetup.getSize());
    	super.startPageHeader();
    	
        mKeyHandler.handle(KeyMetadata.OCCURRENCE_PAGE);
        
        // Finishing boundaries still queued are written into this page's header after the
        // page-level metadata.
        mFinishingManager.flushDeferredBoundaries(gen);
        
        super.endPageHeader();
        
        mEndPageHeaderCalled = true;
    }

    private void enqueueFinishingBoundaryIfPresent(FinishingControlExtension.FinishingBoundary finishingBoundary)
            throws IFException
    {
		// Does nothing unless the parent reports this boundary. When it does, the preset name must
		// be set, or a NullPointerException is thrown.
		if (!getParent().isFinishingBoundary(finishingBoundary))
		{
			return;
		}
		
		String finishingPresetName = getParent().getFinishingPreset();
		
		Objects.requireNonNull(finishingPresetName, "Finishing preset must not be null at this point.");
		
		mFinishingManager.enqueueFinishingBoundary(finishingPresetName, finishingBoundary);
	}

	@Override
    public void startDocument() throws IFException
    {
        super.startDocument();
        
        // Reset per document so that every document writes its job header on its first page.
        mFirstPageRendered = false;
        
        mAwtCMAPHolder = new AwtCMAPHolder();
    }

    /**
     * Emits a complete empty page named "blank" via the super page methods and showpage, using
     * mBlankPageSetup's index, master and size. It then tells the processor the blank was
     * produced.
     */
    private void insertBlankPage(boolean flushDeferredFinishingBoundaries) throws IFException
    {
        try
        {
            gen.writeln("%Blank page");
            
	        super.startPage(mBlankPageSetup.getIndex(), "blank", mBlankPageSetup.getPageMasterName(), mBlankPageSetup.getSize());
	        
	        super.startPageHeader();
	        
	        if (flushDeferredFinishingBoundaries)
	        {
	        	mFinishingManager.flushDeferredBoundaries(gen);
	        }
	        
	        super.endPageHeader();
	
	        gen.showPage();
	        
	        super.endPage();

            getParent().getOutputControlProcessor().blankPageGenerated();

	        mBlankPageSetup = mPageSetup;
        }
        catch (IOException e)
        {
            // Generator I/O failures are rethrown as IFException so that callers handle a single
            // exception type.
            throw new IFException("I/O error in insertBlankPage()", e);
        }
    }
    
    @Override
    public PSGraphics2D createGraphics2D(boolean textAsShapes, PSGenerator generator, 
                                         PSGenerator resourceGenerator, String resourcePrefix) 
    {
        return new PSGraphics2D(textAsShapes, generator, resourceGenerator, resourcePrefix, this);
    }

    public KeyHandler createKeyHandler(DocumentKeys keys)
    {
        // The handler is stored for writeHeader and endPageHeader, so this must be called before
        // the document header is produced.
        return mKeyHandler = new PsKeyHandler(this, keys);
    }

    /**
     * Ensures the deferred header work has run before painting starts, even if the caller skipped
     * startPageHeader or endPageHeader.
     */
    protected IFPainter internalStartPageContent() throws IFException
    {
        if (!mStartPageHeaderCalled)
        {
            startPageHeader();
        }
        if (!mEndPageHeaderCalled)
        {
            endPageHeader();
        }
        
        return new PSPainter(this);
    }

    public String checkImageRemapping(String uri) throws IFException
    {
        // Returns the mapped name, or null when the URI has no mapping. A mapper must have been
        // set first.
        AbstractResourceMapper.ResourceSetupSearchResult resourceSetup = mAliasImageResourceMapper.getResourceSetup(uri);
        
        return resourceSetup == null ? null : resourceSetup.getMappedName();
    }

    /**
     * @param aliasImageResourceMapper the aliasImageResourceMapper to set
     */
    public void setAliasImageResourceMapper(PSAliasImageResourceMapper aliasImageResourceMapper)
    {
        mAliasImageResourceMapper = aliasImageResourceMapper;
    }
    
    /**
     * @return the awtCMAPHolder
     */
    public AwtCMAPHolder getAwtCMAPHolder()
    {
        return mAwtCMAPHolder;
    }

    @Override
    public CommonDocumentHandler getParent()
    {
        return mParent;
    }

    public void setParent(CommonDocumentHandler parent)
    {
        mParent = parent;
    }

    public void setPPDFileName(String ppdFileName)
    {
        mPPDFileName = ppdFileName;
    }
    
    private PSPrinter createPSPrinter(String ppdFileName) throws IFException
    {
        // Without a file name no PPD is used, and tray selection uses setpagedevice dictionaries.
        if (ppdFileName == null)
        {
            return null;
        }

        InputStream in = null;

        FopFactory factory = getUserAgent().getFactory();
        Source source = factory.resolveURI(ppdFileName, getUserAgent().getBaseURL());
        
        if (source == null)
        {
            throw new IFException(
                    "Cannot load ppd-file: failed to create Source for ppd file " + ppdFileName, null);
        }

        // Only a StreamSource that supplies an InputStream is accepted. Any other Source, or a
        // stream-less one, leads to the IFException below.
        if (source instanceof StreamSource)
        {
            in = ((StreamSource) source).getInputStream();
        }

        if (in == null)
        {
            throw new IFException(
                    "Cannot load ppd file: failed to create InputStream from Source for ppd file "
                            + ppdFileName, null);
        }

        try
        {
            return new PSPrinter(in, ppdFileName);
        }
        catch (PPDException e)
        {
            // Parse errors from the PPD are wrapped so that they abort rendering as an
            // IFException.
            throw new IFException(e.getMessage(), e);
        }
    }
}
