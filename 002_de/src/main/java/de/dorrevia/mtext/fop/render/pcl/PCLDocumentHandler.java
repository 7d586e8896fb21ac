package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.fop.render.DocumentHandlerStartPageSequenceSetup;
import de.dorrevia.mtext.fop.render.DocumentHandlerStartPageSetup;
import de.dorrevia.mtext.fop.render.OutputTrayMapper;
import de.dorrevia.mtext.fop.render.PaperSourceMapper;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.pcl.fonts.HPGLFontMapper;
import de.dorrevia.mtext.fop.render.pcl.metadata.PclKeyHandler;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.extensions.finishing.FinishingControlExtension;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.render.IFPainterFeatureInfo;
import de.dorrevia.mtext.format.render.OutputControlProcessor;
import de.dorrevia.mtext.format.render.ProxiedDocumentHandler;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.metadata.KeyHandlerFactory;
import de.dorrevia.mtext.format.render.metadata.KeyMetadataHandler;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFGroupAwareDocumentHandler;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.pcl.PCLGraphics2D;
import org.apache.fop.render.pcl.PCLPrintEnvironment;
import org.apache.fop.render.pcl.PCLPrintModel;
import org.apache.xmlgraphics.java2d.AwtCMAPHolder;

/**
 * Defers FOP's page start until endPageHeader(). This ensures the PJL job header, job metadata and
 * output-control settings are written before each page's PCL output. A job can be ended and
 * restarted at finishing boundaries within one document.
 */
public class PCLDocumentHandler extends org.apache.fop.render.pcl.PCLDocumentHandler implements IFPainterFeatureInfo,
        KeyHandlerFactory, ProxiedDocumentHandler, IFGroupAwareDocumentHandler {

    private static Log log = LogFactory.getLog(PCLDocumentHandler.class);

    /**
     * The currently used units of measure. See PJL documentation.
     */
    private int mUnitsOfMeasure = 300;

    /**
     * Utility class for the renderer.
     */
    private final PCLRenderUtil mRenderUtil;

    /**
     * pjl command manager
     */
    private final PJLSnippetManager mPJLSnippetManager;

    private boolean mIsJobStarted = false;

    private boolean mIsPendingEndJob = false;

    private PaperSourceMapper mPaperSourceMapper;

    private OutputTrayMapper mOutputTrayMapper;

    private AwtCMAPHolder mAwtCMAPHolder;

    private HPGLFontMapper mHpglFontMapper;

    private HashMap<PCLResourceType, PCLAbstractResourceHandler> mResourceHandlers
            = new HashMap<PCLResourceType, PCLAbstractResourceHandler>();

    /**
     * The resource manager for included resources.
     */
    private PCLResourceManager resourceManager;

    /**
     * Used to collect all macros for an Macro/Overlay handling.
     */
    private PCLImageMacroManager imageMacroManager = null;

    /**
     * The metadata/key events handler.
     */
    private PclKeyHandler mKeyHandler;

    /**
     * True if start page header was already called for the current page.
     */
    private boolean mStartPageHeaderCalled = false;

    /**
     * True if end page header was already called for the current page.
     */
    private boolean mEndPageHeaderCalled = false;

    private CommonDocumentHandler mParent;

    private Class mScalableFontUnitConverter;

    /** true if the HPGL left offset correction should be used. */
    private boolean mHpglLeftOffsetCorrection = false;

    private DocumentHandlerStartPageSetup mPageSetup;

    private DocumentHandlerStartPageSequenceSetup mPageSequenceSetup;

    private boolean mNewPageSequenceGroup;

    private PCLPainter mPainter;

    // members for tmp generator copy
    private PCLImageMacroManager mBackupImageMacroManagerForTempGenerator;

    // members for cached generator copy
    private PCLGenerator mBackupForCachedGenerator = null;
    private PCLImageMacroManager mBackupImageMacroManagerForCachedGenerator;

    public int mRasterSoftFontResolution = 0;

    public PCLDocumentHandler() {
        super();
        mRenderUtil = new PCLRenderUtil();
        mPJLSnippetManager = new PJLSnippetManager(this);
    }

    public String getMimeType() {
        return "application/X-kw-pcl";
    }

    public IFDocumentHandlerConfigurator getConfigurator() {
        return new PCLDocumentHandlerConfigurator(getUserAgent());
    }

    /**
     * {@inheritDoc}
     */
    public void startDocument() throws IFException {
        // The output written by the super class during startDocument() goes to a throw-away buffer;
        // the job header is written by this class instead.

        // redirect output to a temporary buffer
        OutputStream origOutputStream = outputStream;
        // Everything the super class writes in startDocument() goes into this buffer and is
        // dropped.
        outputStream = new ByteArrayOutputStream();

        super.startDocument();

        // restore original output stream and create our own generator on it
        outputStream = origOutputStream;
        // This generator replaces the one built by super.startDocument(). Later code casts gen to
        // PCLGenerator and relies on this.
        PCLGenerator generator = createGenerator(outputStream, getResolution(), mPrintEnvironment);
        gen = generator;

        // Create the resource manager.
        resourceManager = new PCLResourceManager(generator, imageMacroManager != null ? imageMacroManager.getRange()
                : null);

        generator.setPaperSourceMapper(mPaperSourceMapper);
        generator.setOutputTrayMapper(mOutputTrayMapper);

        mAwtCMAPHolder = new AwtCMAPHolder();

        FOPFactoryHolder.FormatterImageContext formatterImageContext =
                (FOPFactoryHolder.FormatterImageContext) getUserAgent().getFactory().getImageContext();

        mHpglFontMapper = new HPGLFontMapper(this, formatterImageContext.getFopFactoryHolder());
        try {
            if (!isPJLDisabled()) {
                // make producer available to printer
                FOUserAgent userAgent = getUserAgent();
                // Universal end of language followed by a PJL comment, written only when PJL is
                // enabled.
                gen.universalEndOfLanguage();
                gen.writeText("@PJL COMMENT Produced by " + userAgent.getProducer() + "\n");
            }
        } catch (IOException ioe) {
            throw new IFException("I/O error in startDocument()", ioe);
        }
    }

    /**
     * Sets the default units of measure which will be used for subsequent pages.
     * @param uom See PJL spec
     */
    public void setUnitsOfMeasure(int uom) {
        this.mUnitsOfMeasure = uom;
    }

    /**
     * Returns the currently used default units of measure.
     * @return See PJL spec
     */
    public int getUnitsOfMeasure() {
        return this.mUnitsOfMeasure;
    }

    /**
     * Returns the renderer's render util.
     * @return the PCLRenderUtil instance.
     */
    public PCLRenderUtil getRenderUtil() {
        return mRenderUtil;
    }

    /**
     * Returns the PJL manager
     * @return PJL manager
     */
    public PJLSnippetManager getPJLSnippetManager() {
        return mPJLSnippetManager;
    }

    private boolean isPJLDisabled() {
        return pclUtil.isPJLDisabled();
    }

    /**
     * Returns if PCL 5C is enabled.
     * @return true if PCL 5C is enabled.
     */
    public boolean isPCL5CEnabled() {
        return pclUtil.isPCL5CEnabled();
    }

    /**
     * {@inheritDoc}
     */
    public void startPageSequence(String id) throws IFException {
        mPageSequenceSetup = new DocumentHandlerStartPageSequenceSetup(id);
    }

    /**
     * {@inheritDoc}
     */
    public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException {
        // Only records the page data; super.startPage() is called from endPageHeader() once the
        // job header has been written. Both header flags are reset so internalStartPageContent()
        // can detect header events that were not sent.
        mPageSetup = new DocumentHandlerStartPageSetup(index, name, pageMasterName, size);
        mStartPageHeaderCalled = false;
        mEndPageHeaderCalled = false;
    }

    /**
     * {@inheritDoc}
     */
    public void startPageHeader() throws IFException {
        mStartPageHeaderCalled = true;
    }

    public void endDocument() throws IFException {
        try {
            // Nothing is written if no job was started, for example for a document without pages.
            if (mIsJobStarted) {
                // Fonts and macros are switched to temporary before the last job ends. At earlier
                // job ends they are made permanent.
                getRenderUtil().makeAllFontsTemporary(getPCLGenerator());
                if (imageMacroManager != null) {
                    imageMacroManager.makeAllMacrosTemporary(getPCLGenerator());
                }
                endJob();
            }
        } catch (IOException ioe) {
            throw new IFException("I/O error in endDocument()", ioe);
        } finally {
            closeOutputStream();
        }
    }

    /**
     * Writes the job header when no job is running. Returns the non-PJL job metadata handlers,
     * which must run after super.startPage(). Returns null when the job was already started.
     */
    private List<KeyMetadataHandler> ensureJobStarted() throws IFException {
        List<KeyMetadataHandler> metadataOthers = null;

        if (!mIsJobStarted) {
            try {
                List<KeyMetadataHandler> metadataPjl = new ArrayList<KeyMetadataHandler>();
                metadataOthers = new ArrayList<KeyMetadataHandler>();

                Iterator<KeyMetadataHandler> metadatas = mKeyHandler.getMetadataHandlers(KeyMetadata.OCCURRENCE_JOB);
                while (metadatas.hasNext()) {
                    KeyMetadataHandler metadata = metadatas.next();
                    if ("pjl".equals(metadata.getType())) {
                        metadataPjl.add(metadata);
                    } else {
                        metadataOthers.add(metadata);
                    }
                }

                // Resets to the initial parser state
                ((PCLGenerator) gen).resetStreamStatus();

                OutputControl outputControl = getParent().getOutputControlProcessor().getResolved();
                Integer documentNumCopies = outputControl.getDocumentNumCopies();

                if (!isPJLDisabled()) {
                    String jobName = getUserAgent().getTitle();
                    if (jobName != null) {
                        // The title is inserted between quotes as it stands.
                        gen.writeText("@PJL JOB NAME = \"" + jobName + "\"\n");
                    }

                    // PJL-type job metadata is written inside the PJL header, before ENTER
                    // LANGUAGE.
                    for (KeyMetadataHandler metadata : metadataPjl) {
                        metadata.handle(KeyMetadata.OCCURRENCE_JOB);
                    }

                    gen.writeText("@PJL SET RESOLUTION = " + getResolution() + "\n");

                    // for more than one copy: QTY for collated copies, COPIES otherwise
                    if (documentNumCopies != null && documentNumCopies > 1) {
                        if (outputControl.getCollate() != null && outputControl.getCollate()) {
                            gen.writeText("@PJL SET QTY = " + documentNumCopies.toString() + " \n");
                        } else {
                            gen.writeText("@PJL SET COPIES = " + documentNumCopies.toString() + " \n");
                        }
                    }

                    // pass through finishing preset to device if is has been set
                    String finishingPreset = getParent().getFinishingPreset();
                    if (finishingPreset != null) {
                        mPJLSnippetManager.writeSnippetToOutput(
                                PJLSnippetManager.PJLSnippetType.FINISHING_PRESET, finishingPreset);
                    }

                    gen.writeText("@PJL ENTER LANGUAGE = PCL\n");
                } else {
                    // Without PJL, document copies are ignored apart from this warning.
                    if (documentNumCopies != null && documentNumCopies > 1) {
                        log.warn("Number of copies cannot be set because PJL language is not enabled!");
                    }
                }
                // Printer reset and the job-wide PCL settings follow the PJL header, so they are
                // sent in every job, PJL or not.
                gen.resetPrinter();

                gen.setRasterGraphicsResolution(getResolution());
                gen.setUnitOfMeasure(getUnitsOfMeasure());

                // Sets the Transparency modes to opaque
                gen.setPatternTransparencyMode(PCLPrintModel.TransparencyMode.OPAQUE);
                if (isPCL5CEnabled()) {
                    setPalette(true);
                }
            } catch (IOException ioe) {
                throw new IFException("I/O error in ensureJobStarted()", ioe);
            }
            // Set only after every write succeeded. After an IOException the next call writes the
            // header again.
            mIsJobStarted = true;
        }
        return metadataOthers;
    }

    private void ensureJobStartedPCLPart(List<KeyMetadataHandler> metadataOthers) throws IFException {
        if (metadataOthers != null) {
            for (KeyMetadataHandler metadata : metadataOthers) {
                metadata.handle(KeyMetadata.OCCURRENCE_JOB);
            }
        }
    }

    /** {@inheritDoc} */
    public void endPage() throws IFException {
        super.endPage();
        this.mHpglFontMapper.cleanup();

        // The job cannot end here because the next page may still need a pending blank back page
        // accounted for. It ends in the next endPageHeader().
        if (getParent().isFinishingBoundary(FinishingControlExtension.FinishingBoundary.END)) {
            // At the end of a section with a defined FinishingBoundary the job is not ended here;
            // endJob() is deferred to the next endPageHeader().
            mIsPendingEndJob = true;
        }
    }

    /**
     * Safe to call repeatedly; it does nothing while no job is running.
     */
    private void endJob() throws IFException {
        if (!mIsJobStarted) {
            return;
        }
        writeEndOfJob();
        getPCLGenerator().resetStreamStatus();

        mIsJobStarted = false;
    }

    /**
     * {@inheritDoc}
     */
    public void endPageHeader() throws IFException {
        try {
            // Check if we're at the start of an independent section or if there's a pending end section from the
            // previous page.
            if (getParent().isFinishingBoundary(FinishingControlExtension.FinishingBoundary.START)
                    && mIsJobStarted
                    || mIsPendingEndJob) {

                // If we're at the start of a new independent section with a defined FinishingBoundary
                // and a job was already started, we need to end the previous job.

                OutputControlProcessor outputControlProcessor = getParent().getOutputControlProcessor();
                // A pending blank back page is marked as generated without a form feed. This stops
                // it from being inserted at the start of the new job.
                if (outputControlProcessor.getBlankPageRequired() == PageSide.BACK) {
                    // a pending blank back page is treated as generated before the job ends
                    outputControlProcessor.blankPageGenerated();
                }

                // Fonts and macros are made permanent before the job ends, so they remain
                // available to the following job.
                getRenderUtil().makeAllFontsPermanent(getPCLGenerator());
                if (imageMacroManager != null) {
                    imageMacroManager.makeAllMacrosPermanent(getPCLGenerator());
                }
                endJob();

                // If we had a pending end of independent section, we can reset it now because we have just finished
                // the section.
                mIsPendingEndJob = false;
            }

            PCLGenerator generator = (PCLGenerator) gen;
            // Must run before the page options and super.startPage(), because a new job begins
            // with a printer reset.
            List<KeyMetadataHandler> metadataOthers = ensureJobStarted();


            OutputControlProcessor outputControlProcessor = getParent().getOutputControlProcessor();
            OutputControl outputControl = outputControlProcessor.getOverride();

            // A required back side is satisfied by a form feed, unless this page is forced to the
            // front side.
            if (outputControlProcessor.getBlankPageRequired() == PageSide.BACK
                    && outputControl.getPageSide() != PageSide.FRONT) {
                // Insert a blank page to adjust the need 'backpage side'

                generator.formFeed();
                outputControlProcessor.blankPageGenerated();
            }

            // set print options
            generator.setDuplexMode(outputControl.getDuplexMode());
            generator.setPageSide(outputControl.getPageSide());
            generator.setPaperSource(outputControl.getPaperSource());
            generator.setNumberOfCopies(outputControl.getNumCopies());
            generator.setOutputTray(outputControl.getOutputTray());

            // Called after the generator has received this page's options.
            outputControlProcessor.duplexModeUpdated();

            resetPageSize();

            // The deferred page start, using the data captured in startPage().
            super.startPage(mPageSetup.getIndex(), mPageSetup.getName(),
                    mPageSetup.getPageMasterName(), mPageSetup.getSize());

            // Non-PJL job metadata runs only after the page has started, so its output follows the
            // page setup.
            ensureJobStartedPCLPart(metadataOthers);

            // The page sequence start is deferred to the first page header of the sequence. It
            // happens once per sequence, and document-level keys are handled with it.
            if (mPageSequenceSetup != null) {
                super.startPageSequence(mPageSequenceSetup.getId());
                mKeyHandler.handle(KeyMetadata.OCCURRENCE_DOCUMENT);
                mPageSequenceSetup = null;
            }

            // handle the "page" occurrence of the key handler within the page header
            super.startPageHeader();
            mKeyHandler.handle(KeyMetadata.OCCURRENCE_PAGE);

            // Group-scoped keys are cleared after the page keys of the first page in a new group
            // have been handled, so that page still sees the old group keys.
            if (mNewPageSequenceGroup) {
                mNewPageSequenceGroup = false;
                mKeyHandler.getKeys().clearScopeKeys(KeyMetadataHandler.OCCURRENCE_GROUP);
            }

            super.endPageHeader();
            // Set only at the end. An IOException leaves it false, so internalStartPageContent()
            // calls endPageHeader() again.
            mEndPageHeaderCalled = true;

        } catch (IOException e) {
            throw new IFException("IOException caught.", e);
        }
    }

    public void setPaperSourceMapper(PaperSourceMapper paperSourceMapper) {
        this.mPaperSourceMapper = paperSourceMapper;
    }

    public PaperSourceMapper getPaperSourceMapper() {
        return mPaperSourceMapper;
    }

    public void setOutputTrayMapper(OutputTrayMapper outputTrayMapper) {
        this.mOutputTrayMapper = outputTrayMapper;
    }

    public OutputTrayMapper getOutputTrayMapper() {
        return mOutputTrayMapper;
    }

    public AwtCMAPHolder getAwtCMAPHolder() {
        return mAwtCMAPHolder;
    }

    public HPGLFontMapper getHpglFontMapper() {
        return mHpglFontMapper;
    }

    public PCLGenerator createGenerator(OutputStream out, int resolution, PCLPrintEnvironment printEnvironment) {
        return new PCLGenerator(this, out, resolution, pclUtil, printEnvironment);
    }

    public PCLGenerator createGenerator(OutputStream out, int resolution, Point2D currentPosition, int rasterRes,
            PCLPrintEnvironment printEnvironment) {
        return new PCLGenerator(this, out, resolution, pclUtil, currentPosition, rasterRes, printEnvironment);
    }

    /**
     * Creates a PCLGraphics2D which will draw to the gen. By default it uses PCLGraphics2DHpgl
     * which will use a HPGL part for vector drawings.
      * @return PCLGraphics2D instance to draw into a gen.
     */
    public PCLGraphics2D createGraphics2D() {
        // Uses the painter created in internalStartPageContent(). Before the first page content it
        // is null.
        if (pclUtil.isHPGLDisabled()) {
            return new PCLGraphics2DPure(this, mPainter);
        } else {
            return new PCLGraphics2DHpgl(this, mPainter);
        }
    }

    /**
     * Registers a resource handler for its type.
     * @param handler resource handler
     */
    public void setResourceHandler(PCLAbstractResourceHandler handler) {
        // One handler per type; registering another handler of the same type replaces the earlier
        // one.
        mResourceHandlers.put(handler.getType(), handler);
    }

    /**
     * Gets a resource handler by its type.
     * @param type resource type
     * @return corresponding resource handler.
     */
    public PCLAbstractResourceHandler getResourceHandler(PCLResourceType type) {
        // A null type is only logged; the lookup still runs and normally finds nothing.
        if (null == type) {
            log.warn("The resource type is null!");
        }
        return mResourceHandlers.get(type);
    }


    /**
     * {@inheritDoc}
     */
    protected IFPainter internalStartPageContent() throws IFException {
        // Supplies header events the caller did not send, so the job and page are always started
        // before painting.
        if (!mStartPageHeaderCalled) {
            // Handle missing start page header
            startPageHeader();
        }
        if (!mEndPageHeaderCalled) {
            // Handle missing end page header
            endPageHeader();
        }
        // A new painter is created for every page; createGraphics2D() uses the latest one.
        mPainter = new PCLPainter(this, getCurrentPageDefinition());
        return mPainter;
    }

    /**
     * This method starts a reference to a included resource.
     *
     * @param resourceName the name of the resource referenced (depending on the type this may become a URI)
     * @param accessor the resource accessor used to read the resource
     * @param resourceType the type of the referenced resource
     * @throws IFException if an error occurs producing the resource code
     */
    public void handleResource(String resourceName, PCLDefaultResourceAccessor accessor, PCLResourceType resourceType)
            throws IFException {
        try {
            resourceManager.createIncludedResource(resourceName, accessor, resourceType);
        } catch (IOException e) {
            throw new IFException("Including resource failed!", e);
        }
    }

    /**
     * Check if the feature is not supported by this renderer.
     * @param feature the feature to check
     * @return true if the feature is not supported.
     */
    public boolean isUnsupportedFeature(IFPainterFeatureInfo.Feature feature) {
        // Only arbitrary image rotation is reported; every other feature counts as supported.
        if (feature == IFPainterFeatureInfo.Feature.IMAGE_ROTATION_ANY) return true;
        return false;
    }

    /**
     * Check if the feature is not supported by this renderer.
     *
     * @param feature the feature to check
     * @param obj     the parameter for this feature
     * @return true if the feature is not supported
     */
    public boolean isUnsupportedFeature(IFPainterFeatureInfo.Feature feature, Object obj) {
        if (obj instanceof String) {
            String resourceName = PCLResourceManager.extractImageName((String) obj);

            // Assumes the MACRO handler, if registered, is a PCLMacroResourceHandler. Without one,
            // nothing is reported unsupported.
            PCLMacroResourceHandler resourceHandler = (PCLMacroResourceHandler)this.getResourceHandler(PCLResourceType.MACRO);
            if (resourceHandler == null) {
                return false;
            }

            boolean resExists = resourceHandler.containsResource(resourceName, 3);
            if (!resExists) {
                // If the resource is not configured directly, it is looked up through the wildcard
                // accessor.
                PCLMacroResourceAccessor accessor = (PCLMacroResourceAccessor)resourceHandler.getResourceUrl("*", 3);
                if (PCLResourceManager.existResource(resourceName, accessor, PCLResourceType.MACRO)) {
                    resExists = true;
                }
            }
            // Arbitrary rotation is unsupported only for images that exist as macro resources. All
            // other cases return false.
            if (feature == IFPainterFeatureInfo.Feature.IMAGE_ROTATION_ANY && resExists) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the imageMacrImageMacroManager.
     * @param manager the ImageMacroManager that should be used.
     */
    public void setImageMacroManager(PCLImageMacroManager manager) {
        this.imageMacroManager = manager;
    }

    /**
     * Gets the imageMacrImageMacroManager.
     * @return the imageMacroManager.
     */
    public PCLImageMacroManager getImageMacroManager() {
        return imageMacroManager;
    }

    /**
     * A single key handler is kept for the handler's lifetime. Later calls only swap its keys.
     */
    public KeyHandler createKeyHandler(DocumentKeys keys) {
        if (mKeyHandler == null) {
            mKeyHandler = new PclKeyHandler(this, keys);
        } else {
            mKeyHandler.setKeys(keys);
        }
        return mKeyHandler;
    }

    public CommonDocumentHandler getParent() {
        return mParent;
    }

    public void setParent(CommonDocumentHandler parent) {
        this.mParent = parent;
    }

    public Class getScalableFontUnitConverter() {
        return mScalableFontUnitConverter;
    }

    public void setScalableFontUnitConverter(Class scalableFontUnitConverter) {
        this.mScalableFontUnitConverter = scalableFontUnitConverter;
    }

    /**
     * Returns if the HPGL left offset correction is applied for text drawn by the HPGL font front end.
     * @return true if the HPGL left offset correction should be used.
     */
    public boolean isHpglLeftOffsetCorrection() {
        return mHpglLeftOffsetCorrection;
    }

    /**
     * Sets if the HPGL left offset correction is applied for text drawn by the HPGL font front end.
     * @param hpglLeftOffsetCorrection true if the HPGL left offset correction should be used.
     */
    public void setHpglLeftOffsetCorrection(boolean hpglLeftOffsetCorrection) {
        this.mHpglLeftOffsetCorrection = hpglLeftOffsetCorrection;
    }

    public PCLGenerator getPCLGenerator() {
        return (PCLGenerator) gen;
    }

    @Override
    public void startTemporaryGenerator() {
        super.startTemporaryGenerator();

        // back up the current font maps so they can be restored on rollback
        mHpglFontMapper.backupFonts();
        mRenderUtil.backupFonts();

        if (imageMacroManager != null) {
            // A copy is taken, so macros registered while the temporary generator runs do not
            // change the backup.
            mBackupImageMacroManagerForTempGenerator = new PCLImageMacroManager(imageMacroManager);
        }
    }

    @Override
    public void commitTemporaryGenerator(boolean updatePrintEnvironment) throws IOException {
        super.commitTemporaryGenerator(updatePrintEnvironment);

        mHpglFontMapper.dropFontBackup();
        mRenderUtil.dropFontBackup();

        mBackupImageMacroManagerForTempGenerator = null;
    }

    @Override
    public void rollbackTemporaryGenerator() {
        super.rollbackTemporaryGenerator();

        // restore font map from backup
        mHpglFontMapper.restoreFonts();
        mRenderUtil.restoreFonts();

        // If no macro manager existed when the temporary generator started, the backup is null and
        // the manager becomes null again.
        imageMacroManager = mBackupImageMacroManagerForTempGenerator;
        mBackupImageMacroManagerForTempGenerator = null;
    }

    /**
     * For various features, PCLGenerator are buffered in memory to be executed later. The PCLGenerator used to render
     * such a  feature is called 'Cached Generator'.
     * Fonts used by such a 'cached Generator' are embedded into the real generator instead
     * (see getGeneratorToEmbedFonts()).
     * Use this method to start rendering with such a 'cached Generator'.
     * Be sure to call endCachedGenerator() when finished!
     * @param cachedGenerator new generator into which all output should go
     * @throws IllegalStateException if a cached generator is already active
     */
    public void startCachedGenerator(PCLGenerator cachedGenerator) {
        // Only one level is allowed, because a single backup slot holds the real generator.
        if (mBackupForCachedGenerator != null) {
            throw new IllegalStateException("Nested cached generators are not allowed.");
        }
        mBackupForCachedGenerator = (PCLGenerator)gen;
        gen = cachedGenerator;
        // image macros are disabled while using the cached generator.
        this.mBackupImageMacroManagerForCachedGenerator = imageMacroManager;
        // While a cached generator is active, imageMacroManager is null. Code that checks it
        // therefore skips macro handling until endCachedGenerator().
        this.imageMacroManager = null;
    }

    /**
     * Ends writing to the current cached generator and switches back to the real generator.
     * @throws IllegalStateException if no cached generator is active
     */
    public void endCachedGenerator() {
        if (mBackupForCachedGenerator == null) {
            throw new IllegalStateException("No cached generator to end.");
        }
        gen = mBackupForCachedGenerator;
        mBackupForCachedGenerator = null;
        this.imageMacroManager = this.mBackupImageMacroManagerForCachedGenerator;
        this.mBackupImageMacroManagerForCachedGenerator = null;
    }

    /**
     * Returns the PCLGenerator that should be used to include fonts.
     * If a cached generator is active, fonts are included in the real generator and not
     * in the cached one.
     * @return the generator to embed fonts into
     */
    public PCLGenerator getGeneratorToEmbedFonts() {
        // While a cached generator is active, fonts go into the real generator, so they are
        // downloaded before the buffered output is replayed.
        return mBackupForCachedGenerator != null ? mBackupForCachedGenerator : (PCLGenerator) gen;
    }

    public void startPageSequenceGroup() throws IFException {
        // Only raises a flag; the group's scope keys are cleared in the next endPageHeader().
        mNewPageSequenceGroup = true;
    }

    public void endPageSequenceGroup() throws IFException {

    }

}
