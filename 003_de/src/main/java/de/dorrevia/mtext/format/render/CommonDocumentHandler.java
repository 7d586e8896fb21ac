/*
 * Wraps another FOP intermediate-format document handler and passes lifecycle calls on to it,
 * keeping per-document state the delegate and painters can query: key scopes and custom key
 * callbacks, a page counter, duplex page-size normalization, output control, finishing boundaries,
 * watermarks, attachment resolvers and extra fonts. Calls run startDocument, startPageSequence,
 * startPage, startPageContent, endPageContent, endPage, endPageSequence, endDocument. Each start
 * resets the key scope and tells a ScopeAwareKeyHandler. Extension objects arriving through
 * handleExtensionObject change shared state that later page calls read. Page-sequence groups push
 * a copy of the current keys onto a stack and pop it when the group ends.
 */
package de.dorrevia.mtext.format.render;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.countingengine.CountingEngine;
import de.dorrevia.countingengine.exceptions.CountingInitException;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.editor.model.WatermarkDefinition;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.format.ext.PrinterInfoProvider;
import de.dorrevia.mtext.format.ext.ScopeAwareKeyHandler;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;
import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;
import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.format.extensions.finishing.FinishingControlExtension;
import de.dorrevia.mtext.format.extensions.fontconfig.FontConfigExtension;
import de.dorrevia.mtext.format.extensions.keys.KeyInfoObj;
import de.dorrevia.mtext.format.extensions.output.OutputControlExtensionAttachment;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.metadata.KeyHandlerFactory;
import de.dorrevia.mtext.format.render.metadata.KeyMetadataHandler;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.format.render.resource.SubstituteImageResourceMapper;
import de.dorrevia.mtext.format.util.DrawImageUtil;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.Version;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFGroupAwareDocumentHandler;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.util.IFDocumentHandlerProxy;
import org.apache.fop.traits.BorderProps;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.util.UnitConv;

/**
 * The delegate may read state back through the public getters, because a ProxiedDocumentHandler
 * delegate is given this instance as its parent.
 */
public class CommonDocumentHandler extends IFDocumentHandlerProxy implements IFGroupAwareDocumentHandler
{
    private static Log log = LogFactory.getLog(CommonDocumentHandler.class);

    /**
     * The same border is passed for all four sides of a bordered bitmap watermark tile in
     * drawWatermark.
     */
    private static final BorderProps BORDER_PROPS = new BorderProps(133, 10,  Color.BLACK, 0);

    /**
     * Two millimetres in millipoints, rounded: 2 / 25.4 * 72000 = 5669.29, so 5669. The check
     * below is strict, so differences up to 5668 mpt count as the same size.
     */
    private static final int TOLERANCE_PAGE_SIZE_MPT = (int) Math.round(UnitConv.mm2mpt(2));
    
    /**
     * Created lazily in startPageContent and then shared by every CommonPainter this handler
     * makes.
     */
    private CommonPainterConfig mPainterConfig;
    /**
     * Cache of loaded bitmap watermarks, keyed by definition; SVG watermarks are never stored here
     * because they are drawn straight from their URI.
     */
    private HashMap<WatermarkDefinition, WatermarkResourceHandler> mWatermarkHandlers = new HashMap<WatermarkDefinition, WatermarkResourceHandler>();
    /**
     * Bound to the mKeys instance current when it was created; it must be re-created whenever
     * mKeys is replaced.
     */
    private KeyHandler mKeyHandler;
    private DocumentKeys mKeys;
    
    /**
     * One entry is pushed per open page-sequence group and popped when it ends; an end without a
     * matching start would pop an empty stack and throw EmptyStackException.
     */
    private Stack<DocumentKeys> nestedGroupKeys = new Stack<DocumentKeys>();
    
    private SubstituteImageResourceMapper mSubstituteImageMapper;
    private Map<AfpResourceType, AFPResourceMapper> mAFPResourceMappers = new HashMap<AfpResourceType, AFPResourceMapper>();
    /**
     * Index of the page being rendered, handed to each CommonPainter.
     */
    private int mCurrentPageIndex;
    /**
     * Incremented in startPage, and reported and reset in endDocument only when the counting
     * engine is required; otherwise it keeps growing across documents.
     */
    private long mPageCounter = 0;   // is not zero based (normally the page number is zero based)
    private boolean mPortrait;
    /**
     * Stays null until setTargetFormatProducer is called.
     */
    private Boolean mTargetFormatProducer;
    private de.dorrevia.mtext.format.ext.KeyHandler mCustomKeyHandler;
    private boolean mPreviewProducer;
    private Version mVersion;
    private IFPainter mCurrentPainter;
    private PrinterInfoProvider mPrinterInfoProvider;
    private String mSelectedPrinter;
    private List<AttachmentsExtension> mAttachments;
    private final OutputControlProcessor mOutputControlProcessor = new OutputControlProcessor();
    /**
     * Portrait form of the size of the last page that started a new sheet; null until the first
     * page, so that page always starts a sheet.
     */
    private Dimension mExpectedPortraitPageSize = null;
    /**
     * Size passed to the delegate: the remembered sheet size when the page is within tolerance of
     * it, otherwise the page's own size.
     */
    private Dimension mDuplexSafePageSize = new Dimension();
    private Dimension mExactPageSize = new Dimension();
    /**
     * Name of the finishing preset opened by a START boundary and not yet closed; cleared in
     * endPage after its END.
     */
    private String mFinishingPreset = null;
    /**
     * Boundaries seen on the current page only; emptied in startPage.
     */
    private Set<FinishingControlExtension.FinishingBoundary> mFinishingBoundaries
            = EnumSet.noneOf(FinishingControlExtension.FinishingBoundary.class);
            
    /**
     * Producer version up to which MGraf page size compatibility is needed.
     */
    private Version MGRAF_COMPATIBILITY_VERSION = new Version(6, 3, 0, 233);       
    
    /**
     * Creates the key set before the key handler because the factory receives mKeys.
     */
    public CommonDocumentHandler(IFDocumentHandler delegate)
    {
        super(delegate);
        // Gives the delegate a back reference so it can query this handler's state during
        // rendering.
        if (delegate instanceof ProxiedDocumentHandler)
        {
            ((ProxiedDocumentHandler) delegate).setParent(this);
        }
        this.mKeys = new DocumentKeys();
        createKeyHandler(delegate);
        this.mSubstituteImageMapper = new SubstituteImageResourceMapper();
    }

    private void createKeyHandler(IFDocumentHandler handler) {
	if (handler instanceof KeyHandlerFactory) {
            this.mKeyHandler = ((KeyHandlerFactory) handler).createKeyHandler(mKeys);
        } else {
            this.mKeyHandler = null;
        }
    }
    
    /**
     * Replacing the keys with an empty iterator keeps keys from the previous scope from carrying
     * into the new one.
     */
    private void setKeyScope(KeyHandler.Occurrence scope)
    {
        mKeys.setScope(scope);
        mKeys.setKeys(new ArrayList<KeyValuePair>().iterator());
    }

    @Override
    public void startDocument() throws IFException
    {
        // The whole run is job scope; page sequences and pages narrow it later.
        setKeyScope(KeyMetadataHandler.OCCURRENCE_JOB);
        if (mCustomKeyHandler instanceof ScopeAwareKeyHandler)
        {
            try
            {
                ((ScopeAwareKeyHandler)mCustomKeyHandler).documentStarted();
            }
            catch (ExtensionException e)
            {
                handleCustomKeyHandlerError(e);
            }
        }
        super.startDocument();
    }

    @Override
    public void endDocument() throws IFException
    {
        // Ends any open sheet in the output control state before the delegate finishes the
        // document.
        mOutputControlProcessor.requireNewSheet();
        super.endDocument();
        // The custom handler is told after the delegate has ended the document, the reverse of
        // startDocument, where it is told first.
        if (mCustomKeyHandler instanceof ScopeAwareKeyHandler)
        {
            try
            {
                ((ScopeAwareKeyHandler)mCustomKeyHandler).documentEnded();
            }
            catch (ExtensionException e)
            {
                handleCustomKeyHandlerError(e);
            }
        }
        // report the page count of this document and reset the counter
        if (CountingEngine.isRequired())
        {
            try {
                // Reports the pages counted since the last reset under the factory's destination
                // name; a missing engine becomes an IFException.
                CountingEngine.getInstance().onDocumentEnd(this.getContext().getUserAgent().getFactory().getDestinationName(), mPageCounter);
            } 
            catch (CountingInitException e) {
                throw new IFException("Counting Engine is not initialized", e);
            }
            mPageCounter = 0;
        }

        // Drops the painter and removes fonts added by a FontConfigExtension so they don't carry
        // into the next document.
        mCurrentPainter = null;
        setImageContextAdditionalFontInfo(null);
    }

    private void setImageContextAdditionalFontInfo(FontInfo additionalFontInfo)
    {
        ImageContext context = this.getContext().getUserAgent().getFactory().getImageManager().getImageContext();
        // Only a FOPImageContext carries font info; other image contexts are left unchanged.
        if (context instanceof FOPImageContext)
        {
            ((FOPImageContext)context).getFontInfo().setAdditionalFontInfo(additionalFontInfo);
        }
    }

    @Override
    public void startPageSequence(String id) throws IFException
    {
        // A page sequence is the document scope for key metadata.
        setKeyScope(KeyMetadataHandler.OCCURRENCE_DOCUMENT);
        if (mCustomKeyHandler instanceof ScopeAwareKeyHandler)
        {
            try
            {
                ((ScopeAwareKeyHandler)mCustomKeyHandler).pageSequenceStarted();
            }
            catch (ExtensionException e)
            {
                handleCustomKeyHandlerError(e);
            }
        }
        super.startPageSequence(id);
    }

    @Override
    public void endPageSequence() throws IFException
    {
        super.endPageSequence();
        
        // In preview mode the image cache is kept and attachment resolvers stay wrapped.
        if(!mPreviewProducer) 
        {
            IFContext context = getContext();
            if (context != null)
            {
                context.getUserAgent().getFactory().getImageManager().clearSessionImagesCache();
                
                if (mAttachments != null) {
                    FOUserAgent userAgent = context.getUserAgent();
                    // Each registered attachment extension unwraps the resolver it wrapped in
                    // handleExtensionObject; the list is then dropped so the next sequence starts
                    // empty.
                    for (AttachmentsExtension attachments : mAttachments)
                    {
                        userAgent.setURIResolver(attachments.unwrapURIResolver(userAgent.getURIResolver()));
                    }
                    mAttachments = null;
                }
            }
        }
        
        if (mCustomKeyHandler instanceof ScopeAwareKeyHandler)
        {
            try
            {
                ((ScopeAwareKeyHandler)mCustomKeyHandler).pageSequenceEnded();
            }
            catch (ExtensionException e)
            {
                handleCustomKeyHandlerError(e);
            }
        }
        
        //render the bookmark tree        
        if (getDocumentNavigationHandler() != null
                && getContext().getBookmarkTree() != null) 
        {
            // The bookmark tree is rendered in a document trailer after each page sequence, only
            // when both a navigation handler and a tree exist.
            startDocumentTrailer();
            getDocumentNavigationHandler().renderBookmarkTree(getContext().getBookmarkTree());
            endDocumentTrailer();
        }
    }

    /**
     * Size the delegate was given for the current page, which may differ slightly from the size
     * FOP laid out.
     */
    public Dimension getDuplexSafePageSize()
    {
        return mDuplexSafePageSize;
    }

    /**
     * Page size exactly as FOP passed it to startPage.
     */
    public Dimension getExactPageSize()
    {
        return mExactPageSize;
    }

    @Override
    public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException
    {
        mCurrentPageIndex = index;       
        this.mPageCounter++;             // this.mPageCounter is not zero based!!!

        // Square pages count as landscape, so they are swapped, which changes nothing.
        mPortrait = size.width<size.height;
        Dimension portraitPageSize = mPortrait ? new Dimension(size) : new Dimension(size.height, size.width);
        mDuplexSafePageSize = new Dimension(size);
        // Example: the first page is 595276 x 841890, so it starts a sheet and is remembered. A
        // next page of 842000 x 595000 becomes 595000 x 842000 in portrait form; the differences
        // of 276 and 110 are under 5669, so the delegate gets the remembered size turned to
        // landscape, 841890 x 595276. An A5 page would instead start a new sheet and become the
        // remembered size.
        if(isPageSizeInTolerance(portraitPageSize, mExpectedPortraitPageSize))
        {
            mDuplexSafePageSize = mPortrait ? new Dimension(mExpectedPortraitPageSize)
                                            : new Dimension(mExpectedPortraitPageSize.height, mExpectedPortraitPageSize.width);
        }
        else
        {
            // A size change beyond tolerance forces a new sheet, and this page becomes the
            // reference for later pages.
            mOutputControlProcessor.requireNewSheet();
            mExpectedPortraitPageSize = portraitPageSize;
        }
        
        mExactPageSize = new Dimension(size);
        setKeyScope(KeyMetadataHandler.OCCURRENCE_PAGE);
        if (mCustomKeyHandler instanceof ScopeAwareKeyHandler)
        {
            try
            {
                ((ScopeAwareKeyHandler)mCustomKeyHandler).pageStarted();
            }
            catch (ExtensionException e)
            {
                handleCustomKeyHandlerError(e);
            }
        }

        // Boundaries are per page, so an END seen on the previous page must not affect this one.
        mFinishingBoundaries.clear();
        // The delegate receives the normalized size, not the exact one.
        super.startPage(index, name, pageMasterName, mDuplexSafePageSize);
    }

    /**
     * The check is symmetric, so swapping the two arguments gives the same result; null on either
     * side counts as out of tolerance.
     */
    private static boolean isPageSizeInTolerance(Dimension expected, Dimension actual)
    {
        if (expected == null || actual == null)
        {
            return false;
        }
        if (Math.abs(actual.width - expected.width) < TOLERANCE_PAGE_SIZE_MPT
         && Math.abs(actual.height - expected.height) < TOLERANCE_PAGE_SIZE_MPT)
        {
            return true;
        }
        return false;
    }

    @Override
    public void endPage() throws IFException
    {
        // Advances the output control state before the delegate ends the page, and ends the sheet
        // when a finishing END was seen on this page.
        mOutputControlProcessor.nextPage();
        if (mFinishingBoundaries.contains(FinishingControlExtension.FinishingBoundary.END))
        {
            mOutputControlProcessor.requireNewSheet();
        }
        super.endPage();
        // The preset is cleared only after super.endPage, so it can still be read through
        // getFinishingPreset while the delegate ends the page.
        if (mFinishingBoundaries.contains(FinishingControlExtension.FinishingBoundary.END))
        {
            mFinishingPreset = null;
        }
        if (mCustomKeyHandler instanceof ScopeAwareKeyHandler)
        {
            try
            {
                ((ScopeAwareKeyHandler)mCustomKeyHandler).pageEnded();
            }
            catch (ExtensionException e)
            {
                handleCustomKeyHandlerError(e);
            }
        }
    }
    
    /**
     * Always throws, so a failing custom key handler aborts rendering.
     */
    private void handleCustomKeyHandlerError(ExtensionException e) throws IFException
    {
        throw new IFException("Error calling custom key handler.", e);
    }
   
    @Override
    public IFPainter startPageContent() throws IFException
    {
        // Built once per handler from the user agent's FopFactory with the flags set so far; later
        // setter calls update it directly.
        if (mPainterConfig == null)
        {
            FopFactory factory = getContext().getUserAgent().getFactory();
            mPainterConfig = new CommonPainterConfig(factory);
            mPainterConfig.setTargetFormatProducer(mTargetFormatProducer);
            mPainterConfig.setPreviewProducer(mPreviewProducer);
        }
        // Wraps the delegate's painter, so all page drawing goes through CommonPainter.
        CommonPainter commonPainter = new CommonPainter(this, mPainterConfig, super.startPageContent(), mCurrentPageIndex);
        mCurrentPainter = commonPainter;
        
        if(delegate instanceof IFPainterFeatureInfo)
        {
            commonPainter.setPainterFeatrueInfo((IFPainterFeatureInfo)delegate);
        }
        
        // A substitute mapper is attached only when it has entries.
        if(!mSubstituteImageMapper.isEmpty())
        {
            commonPainter.setSubstituteImageMapper(mSubstituteImageMapper);
        }
        
        OutputControl resolvedOutputControl = mOutputControlProcessor.getResolved();
        // Background watermarks are drawn here, before any page content, so content paints over
        // them.
        handleWatermarkImage(commonPainter, true, mPortrait, resolvedOutputControl.getPageSide() == PageSide.FRONT, resolvedOutputControl.getPaperSource());
        return commonPainter;
    }

    @Override
    public void endPageContent() throws IFException
    {
        // Resets the structure pointer before the foreground watermarks are drawn and the painter
        // is flushed, then ends the page on the delegate.
        getContext().resetStructurePointer();
        OutputControl resolvedOutputControl = mOutputControlProcessor.getResolved();
        // Foreground watermarks go on top of the finished page content.
        handleWatermarkImage(mCurrentPainter, false, mPortrait, resolvedOutputControl.getPageSide() == PageSide.FRONT, resolvedOutputControl.getPaperSource());
        mCurrentPainter.flush();
        super.endPageContent();
    }

    /**
     * The counter advances for every matching watermark, including ones drawWatermark skips for
     * the wrong layer, so names stay stable across both passes. Example: if a background and a
     * foreground watermark both match, the start pass draws ConfiguredOnRenderer0 and the end pass
     * draws ConfiguredOnRenderer1.
     */
    private void handleWatermarkImage(IFPainter commonPainter, boolean startPage, boolean portrait, boolean frontPage, String paperSource) throws IFException
    {
        if (mPreviewProducer)
        {
            return;
        }
        int counter = 0;
        for (WatermarkDefinition watermark : mPainterConfig.getWatermarks())
        {
            if (watermark.match(portrait, frontPage, paperSource))
            {
                drawWatermark(commonPainter, watermark, startPage, counter++);
            }
        }
    }

    /**
     * Draws one configured watermark, but only in the pass that fits its layer. A null layer
     * counts as background, so it is drawn at page start; other layers are drawn at page content
     * end.
     */
    private void drawWatermark(IFPainter commonPainter, WatermarkDefinition watermark, boolean startPage, int counter) throws IFException 
    {
        String watermarkResourceURI = watermark.getModelName();
        if (watermarkResourceURI == null)
        {
            return;
        }
        int uriLen = watermarkResourceURI.length();
        // The length must exceed 4, so a name of just ".svg" is not treated as SVG; the match
        // ignores case.
        boolean isSVGGraphics = uriLen > 4 && watermarkResourceURI.substring(uriLen - 4).equalsIgnoreCase(".svg");
        
        WatermarkLayerType watermarkLayerType = watermark.getLayer();
        boolean drawInBackground = watermarkLayerType == null || WatermarkLayerType.BACKGROUND.equals(watermarkLayerType);
        if (startPage != drawInBackground)
        {
            return;
        }

        WatermarkResourceHandler watermarkHandler = mWatermarkHandlers.get(watermark);

        // bitmap watermarks are loaded once and cached per definition
        if (!isSVGGraphics && watermarkHandler == null) 
        {
            watermarkHandler = new WatermarkResourceHandler(getContext().getUserAgent());
            watermarkHandler.handleWatermarkResource(watermarkResourceURI, new Point(watermark.getLeft(), watermark.getTop()), commonPainter);
            mWatermarkHandlers.put(watermark, watermarkHandler);
        }

        // A bitmap whose image couldn't be produced is skipped without drawing anything.
        if (!isSVGGraphics && watermarkHandler.getWatermarkImage() == null)
        {
            return;
        }

        commonPainter.startWatermark("ConfiguredOnRenderer" + counter);       
        
        // endWatermark runs in a finally block so the watermark is always closed, even if drawing
        // fails.
        try
        {
            if (isSVGGraphics) 
            {
                commonPainter.drawImage(watermarkResourceURI, new Rectangle(watermark.getLeft(), watermark.getTop(), -1, -1));
            } 
            else 
            {
                // An identity-transform group encloses all bitmap tiles and their borders; the
                // inner finally closes it even if a tile fails.
                commonPainter.startGroup(new AffineTransform());
                try
                {
                    for (WatermarkResourceHandler.WatermarkBitmapImageData bitmap : watermarkHandler.getWatermarkBitmapImageData()) 
                    {
                        String uri = bitmap.getResolvedImageURI();
                        // A missing rotation counts as 0 degrees.
                        int rotationAngle = bitmap.getProperties().getRotation() == null ? 0 : bitmap.getProperties().getRotation().intValue(); 
    
                        DrawImageUtil.DrawImageResult result = DrawImageUtil.drawImage(commonPainter, uri, bitmap.getBounds(), 
                                                                         rotationAngle, true, true, bitmap.getOriginalWidth(), bitmap.getOriginalHeight());
                        boolean unsupportedRotation = result.isUnsupportedRotation();
                        AffineTransform transformRotation = result.getTransformRotation();
                        
                        if (Boolean.TRUE.equals(bitmap.getProperties().getBordered())) 
                        {
                            // The border is drawn inside the tile's rotation transform only when
                            // the rotation is nonzero and DrawImageUtil supports it; otherwise it
                            // is drawn unrotated.
                            if (rotationAngle != 0 && !unsupportedRotation) {
                                commonPainter.startGroup(transformRotation);
                            }
                            commonPainter.drawBorderRect(bitmap.getBounds(), BORDER_PROPS, BORDER_PROPS, BORDER_PROPS, BORDER_PROPS);
                            if (rotationAngle != 0 && !unsupportedRotation) {
                                commonPainter.endGroup();
                            }
                        }
                    }
                }
                finally
                {
                    commonPainter.endGroup();
                }
                // After the tiles, the composite watermark image is drawn at the configured
                // origin.
                commonPainter.drawImage(watermarkHandler.getWatermarkImage(), new Rectangle(watermark.getLeft(), watermark.getTop(), -1, -1));
            }
        } 
        finally
        {
            commonPainter.endWatermark();
        }
    }

    @Override
    public IFDocumentHandlerConfigurator getConfigurator()
    {
        // Wraps the delegate's configurator so configuration goes through
        // CommonDocumentHandlerConfigurator.
        return new CommonDocumentHandlerConfigurator(delegate.getContext().getUserAgent(), delegate.getConfigurator());
    }

    public KeyHandler getKeyHandler()
    {
        return this.mKeyHandler;
    }

    @Override
    public void handleExtensionObject(Object extension) throws IFException
    {
        // Every extension is also passed on to the delegate at the end, including the ones handled
        // here.
        if(extension instanceof KeyInfoObj)
        {
            KeyInfoObj keyInfo = (KeyInfoObj)extension;
            // The custom handler sees each key before the keys are stored on the current scope.
            handleCustomKeys(keyInfo);
            Iterator<KeyValuePair> keys = keyInfo.getKeys();
            mKeys.setKeys(keys);
        }
        else if(extension instanceof AttachmentsExtension)
        {
            IFContext context = getContext();
            AttachmentsExtension attachments = (AttachmentsExtension)extension;
            // Without a context the attachment is neither wrapped nor remembered.
            if (context != null) 
            {
                FOUserAgent userAgent = context.getUserAgent();
                userAgent.setURIResolver(attachments.wrapURIResolver(userAgent.getURIResolver()));
                if (mAttachments == null) 
                {
                    mAttachments = new ArrayList<AttachmentsExtension>();
                }
                mAttachments.add(attachments);
            }
        }
        else if (extension instanceof DocInfoObj)
        {
            DocInfoObj docInfoObj = (DocInfoObj)extension;
            String producer = docInfoObj.getProducer();
            if (!StringUtilities.isEmpty(producer))
            {
                // Sets the version only when a producer is given; the selected printer is
                // overwritten each time, even with null.
                mVersion = Version.fromString(producer);
            }            
            mSelectedPrinter = docInfoObj.getSelectedPrinter();
        }
        else if(extension instanceof FontConfigExtension)
        {
            String mimeType = ((FontConfigExtension) extension).getMimeType();
            // Fonts apply when no MIME type is given or it matches the delegate's output format.
            if(StringUtilities.isEmpty(mimeType) || mimeType.equals(delegate.getMimeType()))
            {
                IFDocumentHandlerConfigurator configurator = delegate.getConfigurator();
                FontInfo fontInfo = delegate.getFontInfo();
                FontInfo additionalFontInfo = new FontInfo();

                Configuration cfg = ((FontConfigExtension) extension).getConfiguration();

                // let the document handler configurator configure the font info
                // using the provided <fonts> configuration
                try
                {
                    // The extra fonts are filled from the extension's fonts configuration into a
                    // separate FontInfo, which is then attached to the delegate's font info and to
                    // the image context.
                    configurator.fillFontInfoFromConfiguration(additionalFontInfo, cfg);
                }
                catch (FOPException e)
                {
                    throw new IFException(e.getMessage(), e);
                }

                fontInfo.setAdditionalFontInfo(additionalFontInfo);
                delegate.setFontInfo(fontInfo);
                setImageContextAdditionalFontInfo(additionalFontInfo);
            }
        }
        else if (extension instanceof OutputControlExtensionAttachment)
        {
            mOutputControlProcessor.addOverride(((OutputControlExtensionAttachment) extension).getOutputControl());
        }
        else if (extension instanceof FinishingControlExtension)
        {
            handleFinishingControlExtension((FinishingControlExtension) extension);
        }
        super.handleExtensionObject(extension);
    }

    private void handleFinishingControlExtension(FinishingControlExtension extension) throws IFException
    {
        // START is rejected while a preset is open. END must name the open preset and may come
        // only once per page; Objects.equals treats two nulls as equal. Any other boundary is just
        // recorded.
        switch (extension.getBoundary())
        {
            case START:
                if (mFinishingPreset != null)
                {
                    throw new IFException(String.format("Nested finishing operations are not allowed ('%s' inside '%s').", extension.getFinishingPreset(), mFinishingPreset), null);
                }
                // A finishing operation always begins on a new sheet.
                mOutputControlProcessor.requireNewSheet();
                break;
            case END:
                if (!Objects.equals(mFinishingPreset, extension.getFinishingPreset()))
                {
                    throw new IFException(String.format("Attempt to end non-started finishing preset '%s'.", extension.getFinishingPreset()), null);
                }
                if (mFinishingBoundaries.contains(FinishingControlExtension.FinishingBoundary.END))
                {
                    throw new IFException(String.format("Attempt to end finishing preset '%s' more than once.", extension.getFinishingPreset()), null);
                }
        }
        // Example: START "A" on page 1 opens A. END "A" on page 3 adds END, so endPage forces a
        // new sheet and clears the preset. A second START on page 3 after that END fails as
        // nested, because the preset is still set until endPage.
        mFinishingPreset = extension.getFinishingPreset();
        mFinishingBoundaries.add(extension.getBoundary());
    }
    
    /**
     * @return true if no producer version is known or the producer version
     * is known and not newer than 6.3.0.233
     */
    public boolean needMGrafSizeCompatibility()
    {
        // check > 6.3.0.233
       
        if ( mVersion != null
             &&                  
             (mVersion.isUnknown()                    // unknown producer
              ||
              mVersion.isNewerThan(MGRAF_COMPATIBILITY_VERSION) // producer is well behaved
              )
             )     
        {
            // False only when a version is set and is either unknown or newer than
            // MGRAF_COMPATIBILITY_VERSION; a handler with no version from a DocInfoObj always
            // needs compatibility.
            return false;
        }
        
        return true;
    }
    
    private void handleCustomKeys(KeyInfoObj keyInfo) throws IFException
    {
        if (mCustomKeyHandler == null)
        {
            return;
        }
        // Stops at the first key the custom handler rejects, because the error is rethrown.
        Iterator<KeyValuePair> keys = keyInfo.getKeys();
        while (keys.hasNext())
        {
            KeyValuePair key = keys.next();
            try
            {
                mCustomKeyHandler.handleKey(key.getKey(), key.getValue());
            }
            catch (ExtensionException e)
            {
                handleCustomKeyHandlerError(e);
            }
        }
    }

    public void setTargetFormatProducer(boolean b)
    {
        // Stored for the painter config if it doesn't exist yet, otherwise applied to it at once.
        mTargetFormatProducer = b;
        if (mPainterConfig != null)
        {
            mPainterConfig.setTargetFormatProducer(mTargetFormatProducer);
        }
    }

    public void setCustomKeyHandler(de.dorrevia.mtext.format.ext.KeyHandler keyHandler)
    {
        mCustomKeyHandler = keyHandler;
    }

    public void  setPreviewProducer(boolean b)
    {
        // Also controls watermark drawing and end-of-sequence cleanup, both skipped in preview
        // mode.
        mPreviewProducer = b;
        if (mPainterConfig != null)
        {
            mPainterConfig.setPreviewProducer(mPreviewProducer);
        }
    }

    public SubstituteImageResourceMapper getSubstituteImageResourceMapper()
    {
        return mSubstituteImageMapper;
    }

    public AFPResourceMapper getAFPResourceMapper(AfpResourceType type)
    {
        // A null type only logs a warning; HashMap accepts the null key, so a mapper is still
        // created and cached for it.
        if (type == null)
            log.warn("The resource type is null!");
        
        AFPResourceMapper result = mAFPResourceMappers.get(type);
        if(result == null)
        {
            // Mappers are created on first request and reused for the rest of this handler's life.
            result = new AFPResourceMapper(type);
            mAFPResourceMappers.put(type, result);
        }
        return result;
    }

    public void addAFPResourceMapper(AFPResourceMapper mapper)
    {
        // Replaces any mapper already registered for the same type.
        mAFPResourceMappers.put(mapper.getType(), mapper);
    }

    public PrinterInfoProvider getPrinterInfoProvider()
    {
        return mPrinterInfoProvider;
    }

    public void setPrinterInfoProvider(PrinterInfoProvider printerInfoProvider)
    {
        mPrinterInfoProvider = printerInfoProvider;
    }

    public String getSelectedPrinter()
    {
        return mSelectedPrinter;
    }

    @Override
    public void startPageSequenceGroup() throws IFException {
	// The delegate hears of the group only if it is group-aware.
	if(delegate instanceof IFGroupAwareDocumentHandler) {
	    ((IFGroupAwareDocumentHandler) delegate).startPageSequenceGroup();
	}
	// The copy is saved before the scope changes, so it keeps the parent's scope and keys while
	// the live set is cleared for the group.
	archiveKeysForCurrentGroup();
	this.setKeyScope(KeyMetadataHandler.OCCURRENCE_GROUP);
    }

    @Override
    public void endPageSequenceGroup() throws IFException {
	if(delegate instanceof IFGroupAwareDocumentHandler) {
	    ((IFGroupAwareDocumentHandler) delegate).endPageSequenceGroup();
	}
	// Restores the parent's keys after the delegate has ended the group.
	retrieveKeysForParentGroup();
    }
    
    private void archiveKeysForCurrentGroup() throws IFException {
        try {
            // Pushes a clone, not the live set, because setKeyScope changes mKeys in place.
            this.nestedGroupKeys.add((DocumentKeys) this.mKeys.clone());
        } catch (CloneNotSupportedException e) {
            String message = "CloneNotSupported during " + this.mKeys.getClass() + " clone request. Data cannot be archived. " + e.getMessage();
            // The clone failure is logged through Debug and then thrown as an IFException.
            Debug.message(message, 2);
            throw new IFException(message, e);
        }
    }

    private void retrieveKeysForParentGroup() {
	// mKeys becomes a different instance, so the key handler must be rebuilt to see it.
	this.mKeys = this.nestedGroupKeys.pop();
	// create key handler again, because of the new key set
	createKeyHandler(delegate);
    }

    public long getPageCounter() {
        return this.mPageCounter;
    }

    /**
     * The processor is shared; callers act on the same output control state this handler updates.
     */
    public OutputControlProcessor getOutputControlProcessor() {
        return mOutputControlProcessor;
    }

    public String getFinishingPreset() {
        return mFinishingPreset;
    }

    /**
     * True only for boundaries handled on the current page, since startPage empties the set.
     */
    public boolean isFinishingBoundary(FinishingControlExtension.FinishingBoundary boundary) {
        return mFinishingBoundaries.contains(boundary);
    }

    /**
     * FOP's renderer factory hands a handler out inside proxies (e.g. its event producing filter).
     *
     * @return the CommonDocumentHandler that these proxies hand on to, or the handler itself
     */
    public static IFDocumentHandler unwrap(IFDocumentHandler documentHandler) {
        // CommonDocumentHandler is itself a proxy, so the extra check stops the walk there instead
        // of unwrapping it to its delegate; a chain without one ends at the first non-proxy
        // handler.
        while (documentHandler instanceof IFDocumentHandlerProxy && !(documentHandler instanceof CommonDocumentHandler)) {
            documentHandler = ((IFDocumentHandlerProxy) documentHandler).getDelegateHandler();
        }
        return documentHandler;
    }
}
