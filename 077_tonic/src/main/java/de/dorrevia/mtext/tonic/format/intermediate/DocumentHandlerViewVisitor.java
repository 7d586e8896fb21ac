/*
 * Walks a tree of formatted views and turns each document, page, line, text run, tab, image,
 * vector line, form field and external object into calls on an Apache FOP intermediate-format
 * document handler and the painter it hands out per page. startJob must come before the first
 * document view and endJob after the last. The first document view of a job writes the document
 * header, and every document view opens and closes its own page sequence. Each rendered page gets
 * a fresh OptimizingPainter and FontHandler that all later drawing in that page uses. Text is
 * buffered as one pending run and drawn only when the next text, tab, image box or line end
 * arrives, so soft hyphens and alignment anchors can still be applied. Hyperlinks inside a line
 * are merged per owning view through a stack of mergers, and page indices restart their section
 * offset at each section start.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;
import de.dorrevia.mtext.format.extensions.barcode.BarcodeImageObj;
import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.format.extensions.js.FormObj;
import de.dorrevia.mtext.format.extensions.keys.KeyInfoObj;
import de.dorrevia.mtext.format.extensions.output.OutputControlExtensionAttachment;
import de.dorrevia.mtext.format.intermediate.HyperlinkStructuredObjectWrapper;
import de.dorrevia.mtext.format.intermediate.PtrRegistry;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.oms.KeyScope;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.pdf.propgroup.PDFRadioGroupPropertiesGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.BackgroundEvaluator;
import de.dorrevia.mtext.tonic.format.border.ViewLineSegment;
import de.dorrevia.mtext.tonic.resource.ImageDimensionsAdapter;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.Serializer;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ExternalObjectView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TrailingSpacesView;
import de.dorrevia.mtext.tonic.view.VectorLineView;
import de.dorrevia.mtext.tonic.view.VectorView;
import de.dorrevia.mtext.tonic.view.View;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.ImageProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.propgroup.OutputControlProperties;
import de.dorrevia.mtext.tonic.view.propgroup.VectorProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadata;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadataKey;
import de.dorrevia.mtext.tonic.view.proptypes.Segments;
import de.dorrevia.mtext.tonic.view.proptypes.Target;
import de.dorrevia.mtext.tonic.view.proptypes.Targets;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;
import de.dorrevia.mtext.tonic.view.symbols.TabSymbolView;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFContentHidingPainter;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.render.intermediate.util.OptimizingPainter;
import org.apache.fop.traits.RuleStyle;
import org.apache.fop.util.ColorExt;
import org.apache.xmlgraphics.java2d.color.DeviceCMYKColorSpace;

/**
 * Renders the document views using Apache Fop's Intermediate format.
 *
 */

class DocumentHandlerViewVisitor extends DocumentHandlerViewVisitorBase implements ViewVisitor {
    static final boolean OPTIMIZE_SIZE= true;

    /**
     * URI prefix of images that handleImage always rewrites to an mfdattachment: reference, even
     * when mEmbedAllImages is false.
     */
    private static final String MTX_EMBEDDED = "mtx:/embedded/";

    /**
     * Receives every structural event; the painter used for drawing a page is taken from its
     * startPageContent result.
     */
    private final IFDocumentHandler mDocumentHandler;
    private final FontMetricsManager mFontManager;
    /**
     * When true, handleImage rewrites every image URI to an mfdattachment: reference built from
     * the document name in the URI.
     */
    private boolean mEmbedAllImages;
    /**
     * Created lazily by getInlineFieldFactory; collects the form fields of a page, which are drawn
     * at once in per-element mode or else in visitPageEnd.
     */
    private InlineFieldFactory mInlineFieldFactory;
    private FontHandler mFontHandler;
    /**
     * Sum of the page counts of all earlier sections, so mInitialPageIndex + mPageCount is the
     * absolute index of the next page; for example, after a 3-page section the next section starts
     * with index 3 and page label "4".
     */
    private int mInitialPageIndex;
    private int mPageCount;
    /**
     * Single-entry cache of the last converted color; a null AWT value here means the cached color
     * was Color.NONE.
     */
    private Color mLastCachedColor;
    private java.awt.Color mLastCachedAwtColor;
    /**
     * Background last passed as an image background hint, kept so a later image without background
     * can clear the hint by returning Color.NONE once.
     */
    private Color mActiveImageBackground;
    private boolean mProduceStructureTree;
    /**
     * Alignment anchor of the current line, recomputed from paragraph alignment and text direction
     * at every line start.
     */
    private IFTextWidthAwarePainter.Anchor mCurrentAnchor= IFTextWidthAwarePainter.Anchor.LEFT;
    /**
     * Anchor set by the last tab symbol in the line, which takes precedence over mCurrentAnchor;
     * null means no tab alignment is active.
     */
    private IFTextWidthAwarePainter.Anchor mCurrentTabAnchor;
    /**
     * Decimal separator for decimal tabs; 0 when the current tab gives none.
     */
    private char mCurrentTabDecimalSep;
    private boolean mSectionStarted;
    /**
     * Radio group options keyed by group name, filled from PDFRadioGroup external objects and
     * passed to every field creation; a later group with the same name replaces the earlier entry.
     */
    private HashMap<String, InlineFieldFactory.RadioGroupOptions> mRadioGroups= new HashMap<>(); 
    /**
     * The one text run still waiting to be drawn; null when nothing is buffered.
     */
    private PendingDrawText mPendingDrawText;
    /**
     * Identifier of the last named anchor emitted, compared case-insensitively so the same anchor
     * is not rendered twice in a row.
     */
    private String mLastLinkAnchor;
    /**
     * Merger of the line being visited; null outside any line, in which case hyperlinks are opened
     * and closed per view.
     */
    private SpanHyperlinkMerger mSpanHyperlinkMerger;
    /**
     * Holds the mergers of enclosing lines so that ending an inner line restores the outer line's
     * merger.
     */
    private Stack<SpanHyperlinkMerger> mSpanHyperlinkMergerStack= new Stack<>();
    private PtrRegistry mPtrReg;
    private AttachmentsExtension mAttachments;
    private Document mDocument;

    /**
     * Whether the painter is currently inside a hidden-content section opened by
     * flushPendingDrawText.
     */
    private boolean mCurrentHidden;
    private BackgroundEvaluator mBgEvaluator= new BackgroundEvaluator();
    /**
     * Reset by startJob so the document header is emitted only for the first document view of each
     * job.
     */
    private boolean mHeaderProduced = false;
    private DocumentMetadata mMetadata;
    private String mJobId;
    private FolderName mBase;
    /**
     * Set on the first page of a section whose targets do not match the requested output media,
     * and kept for every page of that section so none of them is started or ended.
     */
    private boolean mIgnorePagesInOutput = false;
    
    /**
     * The pointer registry is only consulted while produceStructureTree is true.
     */
    DocumentHandlerViewVisitor(final IFDocumentHandler documentHandler,
                               final FontMetricsManager fontManager,
                               final boolean produceStructureTree,
                               final PtrRegistry ptrReg) {
        mDocumentHandler = documentHandler;
        mFontManager = fontManager;
        mProduceStructureTree= produceStructureTree;
        mPtrReg= ptrReg;
    }

    public boolean isEmbedAllImages() {
        return mEmbedAllImages;
    }

    public void setEmbedAllImages(final boolean embedAllImages) {
        mEmbedAllImages = embedAllImages;
    }

    public AttachmentsExtension getAttachments() {
        return mAttachments;
    }

    public void setAttachments(final AttachmentsExtension attachments) {
        mAttachments = attachments;
    }

    public void setDocument(final Document document) {
        mDocument = document;
    }
    
    /**
     * Must run before any view is visited: it opens the output document and stores base, job id
     * and metadata for the header that the first visitDocumentStart writes.
     */
    void startJob(final FolderName base,
                  final String jobId,
                  final DocumentMetadata metadata) throws IFException {
        mHeaderProduced = false;
        mDocumentHandler.startDocument();        
        mBase= base;
        mJobId= jobId;
        mMetadata= metadata;
    }

    /**
     * Closes the output document; each page sequence has already been closed by visitDocumentEnd.
     */
    void endJob() throws IFException {
        mDocumentHandler.endDocument();
    }

    @Override
    public ViewVisitorResult visitDocumentStart(final DocumentView element, final Map userData) {
        try {            
            if (!mHeaderProduced) {
                mHeaderProduced = true;
                final IFContext context = mDocumentHandler.getContext();
                FOUserAgent userAgent = null;
                // Without a context there is no user agent, so the title is not set and the
                // producer passed to DocInfoObj stays null.
                if (context != null) {
                    userAgent = context.getUserAgent();
                    userAgent.setTitle(mJobId);
                }            
                mDocumentHandler.startDocumentHeader();
                // A DocInfoObj is written when at least one source of document information exists;
                // absent pieces are passed as null.
                if (mMetadata != null || mJobId != null || userAgent != null) {
                    String docName= null;
                    String author= null;
                    Date modified= null;
                    if (mMetadata != null) {
                        if (mMetadata.getDocumentName() != null) {
                            docName= mMetadata.getDocumentName().getFullName();
                        }
                        author= mMetadata.getCreateUser();
                        modified= mMetadata.getCreateDate();
                    }
                    final String producer= userAgent == null ? null : userAgent.getProducer();
                    final DocInfoObj docInfo= new DocInfoObj(mBase, mJobId, author, modified, producer, docName, null);
                    mDocumentHandler.handleExtensionObject(docInfo);
                }
                // Only JOB-scoped renderer keys belong in the document header; DOCUMENT and PAGE
                // keys are emitted at section and page starts.
                handleRendererMetadataKeys(element, KeyValuePair.KeyScope.JOB);            
                mDocumentHandler.endDocumentHeader();
            }
            // The base folder of this document is pushed as a BaseContext so resource lookups
            // during the visit resolve against it; the matching pop is in visitDocumentEnd and the
            // two must stay paired.
            final FolderName base= BaseContext.checkBase(element.getProperty(MetadataProperties.BASE));
            ContextRegistry.getInstance().push(BaseContext.class, new BaseContext() {
                    @Override
                    protected FolderName getBase() {
                        return base;
                    }
                });
            final Language language = ViewPropertiesHandler.getLanguage(element);
            // The view language becomes the handler's locale, built from language, country and
            // variant.
            if (language != null) {
                mDocumentHandler.getContext().setLanguage(new Locale(language.getLanguage(), language.getCountry(), language.getVariant()));
            }
            mDocumentHandler.startPageSequence(null);
            // Attachments are handed to the handler once and then cleared, so only the first
            // document view after setAttachments carries them.
            if (mAttachments != null) {
                mDocumentHandler.handleExtensionObject(mAttachments);
                mAttachments = null;
            }
            // The DOM document, when set, is attached to every page sequence.
            if (mDocument != null) {
                mDocumentHandler.handleExtensionObject(new DOMExtension(mDocument));
            }
        } catch (final IFException e) {
            // The exception is kept in mProcessingException and ABORT stops the traversal.
            mProcessingException = e;
            return ViewVisitorResult.ABORT;
        }
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitDocumentEnd(final DocumentView element, final ViewVisitorResult currentResult) {
        try {
            ContextRegistry.getInstance().pop(BaseContext.class);
            mDocumentHandler.endPageSequence();
        } catch (final IFException e) {
            mProcessingException = e;
            return ViewVisitorResult.ABORT;
        }
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * Maps the style duplex mode to the editor model; null passes through as null and any other
     * constant throws IllegalArgumentException.
     */
    private DuplexMode convertDuplexMode(final de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case DUPLEX_LONG_EDGE:
                return DuplexMode.DUPLEX_LONG_EDGE;
            case DUPLEX_SHORT_EDGE:
                return DuplexMode.DUPLEX_SHORT_EDGE;
            case SIMPLEX:
                return DuplexMode.SIMPLEX;
            default:
                throw new IllegalArgumentException("Unexpected duplex mode value " + value);
        }
    }

    /**
     * Maps the style page side to the editor model; null passes through as null and any other
     * constant throws IllegalArgumentException.
     */
    private PageSide convertPageSide(final de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case FRONT:
                return PageSide.FRONT;
            case BACK:
                return PageSide.BACK;
            case NEXT:
                return PageSide.NEXT;
            default:
                throw new IllegalArgumentException("Unexpected page side value " + value);
        }
    }

    @Override
    public ViewVisitorResult visitPageStart(final PageView element, final Map userData) {
        try {
            if (ViewPropertiesHandler.isFirstSectionPage(element)) {
                // endSection only clears the started flag; startSection folds the finished
                // section's page count into mInitialPageIndex.
                endSection();
                startSection();
                // A section for an unrequested medium is skipped as a whole: its pages are neither
                // started nor ended, and visitPageEnd checks the same flag.
                if (!isPageWithRequestedTargetMedium(element)) {
                    mIgnorePagesInOutput= true;
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
                mIgnorePagesInOutput= false;
                // DOCUMENT-scoped renderer keys are emitted here, before the page is started, once
                // per rendered section.
                handleRendererMetadataKeys(element, KeyValuePair.KeyScope.DOCUMENT);                                            
            }
            if (mIgnorePagesInOutput) {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            // The index is taken before incrementing, so with mInitialPageIndex 3 and mPageCount 0
            // the page gets index 3 and label "4", and the count becomes 1.
            final int pageIndex= mInitialPageIndex + mPageCount;
            ++mPageCount;
            final Point pageSize= element.getSize();
            final String pageSizeName = element.getProperty(OutputControlProperties.PAPER_SIZE_NAME);
            mDocumentHandler.startPage(pageIndex, Integer.toString(pageIndex + 1), pageSizeName, new Dimension(pageSize.getX(), pageSize.getY()));
            mDocumentHandler.startPageHeader();
            // The section index extension is only written on a section's first page and only when
            // a DOM document was set.
            if (ViewPropertiesHandler.isFirstSectionPage(element) && mDocument != null) {
                final Integer sectionIndex = element.getProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_INDEX);
                if (sectionIndex != null) {
                    mDocumentHandler.handleExtensionObject(new SectionIndexExtension(sectionIndex));
                }
            }
            // Output tray, paper source, duplex mode and page side are gathered into one
            // OutputControl, which is only emitted when at least one of them is set.
            final OutputControl outputControl = new OutputControl();
            outputControl.setOutputTray(element.getProperty(OutputControlProperties.OUTPUT_TRAY));
            outputControl.setPaperSource(element.getProperty(OutputControlProperties.PAPER_SOURCE));
            outputControl.setDuplexMode(convertDuplexMode(element.getProperty(OutputControlProperties.DUPLEX_MODE)));
            outputControl.setPageSide(convertPageSide(element.getProperty(OutputControlProperties.PAGE_SIDE)));
            if (!outputControl.isEmpty()) {
                mDocumentHandler.handleExtensionObject(new OutputControlExtensionAttachment(outputControl));
            }
            handleRendererMetadataKeys(element, KeyValuePair.KeyScope.PAGE);
            mDocumentHandler.endPageHeader();
            // The content painter is wrapped in a new OptimizingPainter for each page, and the
            // FontHandler is rebuilt on it so font state never spans pages.
            mPainter = new OptimizingPainter(mDocumentHandler.startPageContent());
            mFontHandler= new FontHandler(mPainter, mFontManager);
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * Renders when no DesignerContext is registered or the page has no targets; otherwise renders
     * only if at least one target medium is requested, so an empty target list yields false.
     */
    private boolean isPageWithRequestedTargetMedium(final PageView element) {
        final DesignerContext designerContext= ContextRegistry.getInstance().get(DesignerContext.class);
        if (designerContext == null) {
            return true;
        }
        final Targets targets= element.getProperty(MetadataProperties.TARGETS);
        boolean shouldRender= false;
        if (targets != null) {
            for (final Target target: targets.getTargets()) {
                final String targetMedium= target.getMedium();
                shouldRender|= designerContext.isRequestedOutputTargetMedium(targetMedium);
            }
        } else {
            return true;
        }
        return shouldRender;
    }

    /**
     * Emits one KeyInfoObj holding all renderer keys whose scope equals keyScope, and nothing when
     * none match; keys whose scope converted to null never match.
     */
    private void handleRendererMetadataKeys(final BoxView element, final KeyValuePair.KeyScope keyScope) throws IFException {
        final RendererMetadata rendererMetadata= element.getProperty(MetadataProperties.RENDERER_METADATA);
        if (rendererMetadata != null) {
            final Iterable<KeyValuePair> keys= convertRendererMetadataKeys(rendererMetadata.getRendererMetadataKeys());
            if (keys != null) {
                final List<KeyValuePair> documentKeys= new ArrayList<>();
                for (final KeyValuePair key: keys) {
                    if (keyScope.equals(key.getScope())) {
                        documentKeys.add(key);
                    }
                }
                if (documentKeys.size() > 0) {
                    mDocumentHandler.handleExtensionObject(new KeyInfoObj(documentKeys));
                }
            }
        }                        
    }
    
    /**
     * Produces one KeyValuePair per renderer key, in the same order, with its scope converted by
     * convertKeyScope.
     */
    private Iterable<KeyValuePair> convertRendererMetadataKeys(final List<RendererMetadataKey> rendererMetadataKeys) {
        final List<KeyValuePair> result= new ArrayList<>();
        for (final RendererMetadataKey key: rendererMetadataKeys) {
            result.add(new KeyValuePair(key.getKey(), key.getValue(), convertKeyScope(key.getScope())));
        }
        return result;
    }

    /**
     * Any scope other than PAGE, DOCUMENT or JOB maps to null.
     */
    private KeyValuePair.KeyScope convertKeyScope(final KeyScope keyScope) {
        if (KeyScope.PAGE.equals(keyScope)) {
            return KeyValuePair.KeyScope.PAGE;
        } else if (KeyScope.DOCUMENT.equals(keyScope)) {
            return KeyValuePair.KeyScope.DOCUMENT;
        } else if (KeyScope.JOB.equals(keyScope)) {
            return KeyValuePair.KeyScope.JOB;
        }
        return null;
    }

    /**
     * Moves the page offset past the previous section so page indices stay continuous across
     * sections.
     */
    private void startSection() throws IFException {
        mInitialPageIndex+= mPageCount;
        mPageCount= 0;
        mSectionStarted= true;
    }
    
    private void endSection() throws IFException {
        if (mSectionStarted) {
            mSectionStarted= false;            
        }
    }

    @Override
    public ViewVisitorResult visitPageEnd(final PageView element, final ViewVisitorResult currentResult) {
        if (mPainter == null) {
            return currentResult;
        }
        if (mIgnorePagesInOutput) {
            return currentResult;
        }
        try {
            // Form fields collected during the page are drawn before the page content is closed,
            // since drawing is no longer possible afterwards.
            if (mInlineFieldFactory != null) {
                drawInlineFields(mInlineFieldFactory.finishForm());
            }
        } catch (IFException e) {
            return defaultExceptionTreatment(e);
        }
        try {
            mDocumentHandler.endPageContent();
            mDocumentHandler.endPage();
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
        return currentResult;
    }

    /**
     * Draws each collected form group as an image in its bounds; when forms are not per element,
     * the group is wrapped in a transform that rotates by the negated angle in radians about the
     * region position, so a 90 degree rotation becomes -PI/2.
     */
    private void drawInlineFields(final HashMap<Rotation, FormFieldGroup> formMap) throws IFException {
        if (formMap != null) {
            // The map is keyed by rotation, so at most one form group is drawn per rotation.
            for (Map.Entry<Rotation, FormFieldGroup> entry : formMap.entrySet()) {	
                final FormFieldGroup form= entry.getValue();
                final Rectangle bounds= new Rectangle(form.getX(), form.getY(), form.getWidth(), form.getHeight());	
                // The structure pointer is set before drawing so the form is tagged with the
                // pointer stored in its group.
                if (mProduceStructureTree) {
                    mDocumentHandler.getContext().setStructurePointer(form.getPtr());
                }
                if (!mInlineFieldFactory.isFormPerElement()) {
                    final Rotation rotation = entry.getKey();
                    final AffineTransform transform= new AffineTransform();
                    transform.rotate(-rotation.getAngle() * Math.PI / 180, form.getRegionPositionX(), form.getRegionPositionY());
                    mPainter.startGroup(transform);
                }
                mPainter.drawImage(form, bounds);
                if (!mInlineFieldFactory.isFormPerElement()) {
                    mPainter.endGroup();
                }
            }	
        }
    }

    @Override
    public ViewVisitorResult visitSpanStart(final SpanView element, final Map userData) {
        return renderTextBasedOn(element);
    }

    @Override
    public ViewVisitorResult visitSpanEnd(final SpanView element, final ViewVisitorResult currentResult) {
        return super.visitSpanEnd(element, currentResult);
    }
    
    @Override
    public ViewVisitorResult visitNumberingStart(final NumberingView element, final Map userData) {
        final String text= element.getValue(false);
        if (text.length() > 0) {
            return renderTextBasedOn(element);
        }
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitSymbolStart(final SymbolView element, final Map userData) {
        if (element instanceof TabSymbolView) {
            try {
                flushPendingDrawText(true);
            } catch (final IFException e) {
                return defaultExceptionTreatment(e);
            }
            updateCurrentTabAnchor(((TabSymbolView)element).getTabType(), ((TabSymbolView)element).getDecimalFormat());
            // The explicit background position wins; otherwise the symbol's own position is used.
            Point bgPos = ViewPropertiesHandler.getBackgroundPosition(element);
            final Point position = element.getPosition();
            if (bgPos == null) {
                bgPos = position;
            }
            final ViewVisitorResult result= renderBackground(bgPos.getX(), bgPos.getY(), element);
            if (!ViewVisitorResult.CONTINUE.equals(result)) {
                return result;
            }
        } else if (element.isAlwaysRendered()) {
            return renderTextBasedOn(element);            
        }
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitLineStart(final LineView element, final Map userData) {
        final ParView parView = (ParView)element.getParent();
        updateCurrentAnchor(parView.getAlign(), element.isRtl());
        updateCurrentTabAnchor(null, null);
        mSpanHyperlinkMerger= new SpanHyperlinkMerger();
        mSpanHyperlinkMergerStack.push(mSpanHyperlinkMerger);
        return super.visitLineStart(element, userData);
    }

    @Override
    public ViewVisitorResult visitLineEnd(final LineView element, final ViewVisitorResult currentResult) {
        try {
            flushPendingDrawText(true);
            // false keeps the merger's last owner, which does not matter since the merger is
            // popped right after.
            mSpanHyperlinkMerger.endHyperlink(false);
            mSpanHyperlinkMergerStack.pop();
            if (mSpanHyperlinkMergerStack.isEmpty()) {
                mSpanHyperlinkMerger= null;
            } else {
                mSpanHyperlinkMerger= mSpanHyperlinkMergerStack.peek();
            }
            flushHiddenContent();
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
        return super.visitLineEnd(element, currentResult);
    }
    
    /**
     * Starts from LEFT, or RIGHT for right-to-left lines; CENTER and JUSTIFIED override that, and
     * RIGHT alignment is mirrored in right-to-left lines, so a right-aligned RTL line gets LEFT.
     * Tab anchor and decimal separator are cleared as well.
     */
    private void updateCurrentAnchor(final Align align, final boolean rtl) {
        mCurrentAnchor= rtl ? IFTextWidthAwarePainter.Anchor.RIGHT : IFTextWidthAwarePainter.Anchor.LEFT;
        if (align != null) {
            switch (align) {
                case CENTER:
                    mCurrentAnchor= IFTextWidthAwarePainter.Anchor.CENTER;
                    break;
                case JUSTIFIED:
                    mCurrentAnchor= IFTextWidthAwarePainter.Anchor.JUST;
                    break;
                case RIGHT:
                    mCurrentAnchor= rtl ? IFTextWidthAwarePainter.Anchor.LEFT : IFTextWidthAwarePainter.Anchor.RIGHT;
                    break;
                default:
                    break;
            }
        }
        mCurrentTabAnchor= null;
        mCurrentTabDecimalSep= 0;
    }

    /**
     * Tab types map to tab anchors, with the _ALIGN variants for right and left tabs; a null type
     * clears the tab anchor and a missing separator resets it to 0.
     */
    private void updateCurrentTabAnchor(final TabType tabType, final DecimalFormatSymbols decimalSeparator) {
        if (tabType != null) {
            switch (tabType) {
                case CENTERED:
                    mCurrentTabAnchor= IFTextWidthAwarePainter.Anchor.CENTER;
                    break;
                case RIGHT:
                    mCurrentTabAnchor= IFTextWidthAwarePainter.Anchor.RIGHT_ALIGN;
                    break;
                case DECIMAL:
                    mCurrentTabAnchor= IFTextWidthAwarePainter.Anchor.DEC;
                    break;
                case LEFT:
                    mCurrentTabAnchor= IFTextWidthAwarePainter.Anchor.LEFT_ALIGN;
                    break;
                default:
                    break;
            }
        } else {
            mCurrentTabAnchor= null;
        }
        if (decimalSeparator != null) {
            mCurrentTabDecimalSep= decimalSeparator.getDecimalSeparator();
        } else {
            mCurrentTabDecimalSep= 0;
        }
    }
    
    /**
     * last tells whether the run ends its segment (tab, hyphen, image box or line end); only then
     * does a right tab keep RIGHT_ALIGN, while earlier runs fall back to RIGHT.
     */
    private void flushPendingDrawText(final boolean last) throws IFException {
        if (mPendingDrawText != null) {
            // The painter's hidden-content state is only switched when the run's hidden flag
            // differs from the current state, so consecutive hidden runs share one hidden section.
            if (mCurrentHidden != mPendingDrawText.mHidden && mPainter instanceof IFContentHidingPainter) {
                if (mCurrentHidden) {
                    ((IFContentHidingPainter)mPainter).endHiddenContent();
                }
                if (mPendingDrawText.mHidden) {
                    ((IFContentHidingPainter)mPainter).startHiddenContent();
                }
            }
            mCurrentHidden= mPendingDrawText.mHidden;
            final String ptr= mProduceStructureTree ? mPtrReg.getPtr(mPendingDrawText.mView) : null;
            // A run with empty text is dropped unless it carries a structure pointer that must
            // still be emitted.
            final boolean ignorable= Utils.isEmpty(mPendingDrawText.mText) && ptr == null;
            if (!ignorable) {
                if (mPainter instanceof IFTextWidthAwarePainter) {
                    // The tab anchor takes precedence over the line anchor while a tab is active.
                    IFTextWidthAwarePainter.Anchor anchor= mCurrentTabAnchor == null ? mCurrentAnchor : mCurrentTabAnchor;
                    if (anchor == IFTextWidthAwarePainter.Anchor.RIGHT_ALIGN) {
                        if (!last) {
                            anchor= IFTextWidthAwarePainter.Anchor.RIGHT;
                        }
                    } else if (anchor == IFTextWidthAwarePainter.Anchor.LEFT_ALIGN) {
                        // After a left tab only the first run gets LEFT_ALIGN; the tab anchor is
                        // turned into LEFT for every following run of the segment.
                        mCurrentTabAnchor= IFTextWidthAwarePainter.Anchor.LEFT;
                    }
                    ((IFTextWidthAwarePainter)mPainter).setTextWidth(mPendingDrawText.mWidth, anchor, mCurrentTabDecimalSep);                    
                }
                // The hyperlink is opened before the text and closed after the underline, so the
                // underline is part of the link content.
                boolean hyperlinkStarted= startHyperlink(mPendingDrawText.mView);
                if (ptr != null) {
                    mDocumentHandler.getContext().setStructurePointer(ptr);
                }
                mPainter.drawText(mPendingDrawText.mX, mPendingDrawText.mY, mPendingDrawText.mLetterSpacing, mPendingDrawText.mWordSpacing, mPendingDrawText.mDX, mPendingDrawText.mText);
                if (!Utils.isEmpty((CharSequence)mPendingDrawText.mView.getProperty(FormatterStyleProperties.HYPERLINK))) {
                    final VectorLineView underline= mPendingDrawText.mView.getProperty(FormatterStyleProperties.HYPERLINK_UNDERLINE_VIEW);
                    if (underline != null) {
                        final Point positionInParagraph= underline.getPosition();
                        // The shift is the underline position minus the position of the text
                        // view's parent, added to both segment ends; an underline at (100, 500)
                        // under a parent at (0, 400) is drawn shifted by (100, 100).
                        final Point linePosition= mPendingDrawText.mView.getParent().getPosition();
                        final Point shift= Point.valueOf(positionInParagraph.getX() - linePosition.getX(), positionInParagraph.getY() - linePosition.getY());
                        drawVectorLine(underline, shift);
                    }
                }
                if (hyperlinkStarted) {
                    endHyperlink();
                }
            }
            // Cleared so the same run is never drawn twice.
            mPendingDrawText= null;
        } else {
            // With no pending text, a still open hidden section is closed instead.
            flushHiddenContent();
        }
    }
    
    /**
     * Ends an open hidden-content section and resets the state even when the painter cannot hide
     * content.
     */
    private void flushHiddenContent() throws IFException {
        if (mCurrentHidden && mPainter instanceof IFContentHidingPainter) {
            ((IFContentHidingPainter)mPainter).endHiddenContent();
        }
        mCurrentHidden= false;        
    }
    
    /**
     * Paints the element's background, handles soft hyphens, draws the previous pending run and
     * then buffers this element's text as the new pending run.
     */
    private ViewVisitorResult renderTextBasedOn(final ContentView element) {
        // Trailing spaces produce neither background nor text.
        if (element instanceof TrailingSpacesView) {
            return ViewVisitorResult.CONTINUE;
        }
        Point bgPos = ViewPropertiesHandler.getBackgroundPosition(element);
        final Point position = element.getPosition();
        if (bgPos == null) {
            bgPos = position;
        }
        final ViewVisitorResult result= renderBackground(bgPos.getX(), bgPos.getY(), element);
        if (!ViewVisitorResult.CONTINUE.equals(result)) {
            return result;
        }
        try {
            final IFContext context= mDocumentHandler.getContext();
            // A hyphen view appends a soft hyphen and its width to the buffered run and draws it
            // as the last run of the line part; without a pending run the hyphen falls through and
            // is buffered like ordinary text.
            if (element.isHyphenView() && mPendingDrawText != null) {
                mPendingDrawText.mText+= "\u00AD";
                mPendingDrawText.mWidth+= element.getSize().getX();
                context.setHyphenated(true);
                flushPendingDrawText(true);
                return ViewVisitorResult.CONTINUE;
            } else {
                // The text following a hyphenated run forces the optimizing painter to flush its
                // grouped operations before the hyphenation flag is cleared.
                if (context.isHyphenated()) {
                    ((OptimizingPainter)mPainter).flushGroups();
                }
                context.setHyphenated(false);
                flushPendingDrawText(false);
            }
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
        final Color textColor= element.getProperty(TextFontProperties.TEXT_COLOR);
        final Font font = ViewPropertiesHandler.getFont(element);
        try {
            // Missing text color means black; Color.NONE converts to null, and then no run is
            // buffered.
            final java.awt.Color color= colorToAwtColor(textColor, java.awt.Color.BLACK);
            if (color != null) {
                mFontHandler.setFont(font, color);
                final int baselineMpt = mFontHandler.getBaseline();
                final UnitValue wordSpacing = ViewPropertiesHandler.getWordSpacing(element);
                final Point size= element.getSize();
                String value= element.getValue(false); 
                // Replace no-break space with runtime presentation
                value= value.replace('\u00A0', (char) 0xF020);
                // The y position is moved down to the font baseline; letter spacing is always 0
                // and no per-glyph offsets are given.
                mPendingDrawText= new PendingDrawText(position.getX(), position.getY() + baselineMpt, 0, wordSpacing == null ? 0 : wordSpacing.getMpt(),
                                                      null, value, size, element, Boolean.TRUE.equals(element.getProperty(HiddenProperties.HIDDEN)));
            }
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
        return ViewVisitorResult.CONTINUE;
    }
    
    /**
     * Adds the optional shift to the point; a null shift leaves the coordinates unchanged.
     */
    private java.awt.Point pointToAwtPoint(final Point point, final Point shift) {
        return shift == null ? new java.awt.Point(point.getX(), point.getY())
            : new java.awt.Point(point.getX() + shift.getX(), point.getY() + shift.getY());
    }

    /**
     * Null and any line type other than DASHED, DOTTED or NONE are drawn solid.
     */
    private RuleStyle lineTypeToRuleStyle(final LineType type) {
        if (type != null) {
            switch (type) {
                case DASHED:
                    return RuleStyle.DASHED;
                case DOTTED:
                    return RuleStyle.DOTTED;
                case NONE:
                    return RuleStyle.NONE;
                default:
                    return RuleStyle.SOLID;
            }
        } else {
            return RuleStyle.SOLID;
        }
    }

    /**
     * Converts a style color, using the default for null and returning null for Color.NONE;
     * callers treat null as draw nothing. The last result is cached, and the cache is checked
     * after the null test so the default is never cached.
     */
    private java.awt.Color colorToAwtColor(final Color color, final java.awt.Color defaultColor) {
        if (color == null) {
            return defaultColor;
        }        
        if (mLastCachedColor != null && mLastCachedColor.equals(color)) {
            return mLastCachedAwtColor;
        }
        java.awt.Color awtColor;
        if (Color.NONE.equals(color)) {
            awtColor= null;
        } else if (color.isRGB()) {
            // RGB colors keep their alpha; all other colors become a device CMYK color carrying
            // the RGB values as fallback and the four CMYK components.
            awtColor= new java.awt.Color(color.getR(), color.getG(), color.getB(), color.getAlpha());
        } else {
            final DeviceCMYKColorSpace cmykColorSpace= DeviceCMYKColorSpace.getInstance();
            awtColor= ColorExt.createFromFoRgbIcc(color.getRfloat(), color.getGfloat(), color.getBfloat(), "#CMYK", null, cmykColorSpace, new float[]{color.getC(), color.getM(), color.getY(), color.getK()});
        }
        mLastCachedColor= color;
        mLastCachedAwtColor= awtColor;
        return awtColor;
    }
    
    @Override
    public ViewVisitorResult visitVectorStart(final VectorView vectorView, final Map userData) {
        super.visitVectorStart(vectorView, userData);
        try {
            final Boolean isUnderline= vectorView.getProperty(FormatterStyleProperties.HYPERLINK_UNDERLINE);
            if (isUnderline != Boolean.TRUE) {
                drawVectorLine(vectorView, null);
            }
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * Draws every segment as its own line with the view's width, color and rule style; a
     * Color.NONE line color draws nothing.
     */
    private void drawVectorLine(final VectorView vectorView, final Point shift) throws IFException {
        final Segments segments= vectorView.getProperty(VectorProperties.SEGMENTS);
        final RuleStyle ruleStyle= lineTypeToRuleStyle(vectorView.getProperty(VectorProperties.LINE_TYPE));
        final java.awt.Color color= colorToAwtColor(vectorView.getProperty(VectorProperties.LINE_COLOR),
                                                    java.awt.Color.BLACK);
        if (color != null) {
            for (int i= 0; i < segments.size(); ++i) {
                final ViewLineSegment segment= segments.get(i);
                mPainter.drawLine(pointToAwtPoint(segment.getP1(), shift), pointToAwtPoint(segment.getP2(), shift),
                                  segment.getLineWidth(), color, ruleStyle);
            }
        }
    }
    
    @Override
    protected ViewVisitorResult startGroup(final ParentedView element, final boolean force) {
        final ViewVisitorResult result= super.startGroup(element, force);
        if (ViewVisitorResult.CONTINUE.equals(result)) {
            return renderBackground(0, 0, element);
        }
        return result;
    }

    /**
     * Fills the element's background; spacing backgrounds extend the box, otherwise the box is
     * shrunk by the borders. With size 1000x500 and borders (10, 20, 30, 40), the fill starts at
     * x+10, y+20 and measures 960x440.
     */
    private ViewVisitorResult renderBackground(int x, int y, final ParentedView element) {
        final Color bgColor= element.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
        if (bgColor != null) {
            final java.awt.Color color= colorToAwtColor(bgColor, java.awt.Color.WHITE);
            if (color != null) {
                Point size= ViewPropertiesHandler.getBackgroundSize(element);
                if (size == null) {
                    size = element.getSize();
                }
                try {
                    int width= size.getX();
                    int height= size.getY();
                    final BackgroundEvaluator.SpacingBackground spacingBg= mBgEvaluator.computeSpacingBackground(element); 
                    if (spacingBg != null) {
                        // The before-spacing rectangle moves the top by its y offset and adds its
                        // height; the after-spacing rectangle only adds height.
                        if (spacingBg.mBeforeRect != null) {
                            y+= spacingBg.mBeforeRect.getPosition().getY();
                            height+= spacingBg.mBeforeRect.getSize().getY();
                        }
                        if (spacingBg.mAfterRect != null) {
                            height+= spacingBg.mAfterRect.getSize().getY();
                        }
                        // Spacing left after the previous element is filled with that element's
                        // own background color, not with this one.
                        if (spacingBg.mPreviousAfterRect != null) {
                            final java.awt.Color previousColor= colorToAwtColor(spacingBg.mPreviousColor, java.awt.Color.WHITE);
                            mPainter.fillRect(new Rectangle(spacingBg.mPreviousAfterRect.getPosition().getX(), spacingBg.mPreviousAfterRect.getPosition().getY(), spacingBg.mPreviousAfterRect.getSize().getX(), spacingBg.mPreviousAfterRect.getSize().getY()), previousColor);
                        }
                    } else {
                        final de.dorrevia.mtext.tonic.view.proptypes.Rectangle borders= element.getProperty(FormatterStyleProperties.BORDER_WIDTHS);
                        if (borders != null) {
                            x+= borders.getX();
                            y+= borders.getY();
                            width-= borders.getX() + borders.getWidth();
                            height-= borders.getY() + borders.getHeight();
                        }
                    }
                    // Boxes reduced to zero or negative size by their borders are not filled.
                    if (width > 0 && height > 0) {
                        mPainter.fillRect(new Rectangle(x, y, width, height), color);
                    }
                } catch (final IFException e) {
                    return defaultExceptionTreatment(e);
                }
            }
        }
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * Number of pages emitted so far across all sections; pages of skipped sections are not
     * counted.
     */
    int getPageCount() {
        return mInitialPageIndex + mPageCount;
    }
    
    @Override
    public ViewVisitorResult visitImageStart(final ImageView element, final Map userData) {
        final ViewVisitorResult result= super.visitImageStart(element, userData);
        final String imageType= ViewPropertiesHandler.getImageType(element);
        try {
            if (Boolean.TRUE.equals(element.getProperty(HiddenProperties.HIDDEN))) {
                if (mPainter instanceof IFContentHidingPainter) {
                    ((IFContentHidingPainter)mPainter).startHiddenContent();
                }
            }
            final boolean hyperlinkStarted= startHyperlink(element);
            try {
                startGroup(element.getParent(), false);
                // Images with an inline data object are serialized as XML, barcodes are built from
                // their inline data and parameters, attachments and untyped images are drawn by
                // URI, and any other type aborts.
                if (imageType != null) {
                    final Object imageData= element.getProperty(ImageProperties.INLINE_IMAGE_DATA_OBJ);
                    if (imageData != null) {
                        if (mProduceStructureTree) {
                            mDocumentHandler.getContext().setStructurePointer(mPtrReg.getPtr(element));
                        }
                        final Serializer<? extends Object> serializer = SerializerRegistry.getInstance().getSerializer(imageData.getClass());
                        mPainter.drawImage(new XMLizableObjectSource(imageData, serializer), prepareDimensionsRectangle(element));
                    } else if (imageType.equals("de.dorrevia.mtext.tonic.barcode")) {
                        final String data = ViewPropertiesHandler.getInlineImageData(element);
                        final Map<String, String> params = ViewPropertiesHandler.getInlineImageParams(element);
                        final BarcodeImageObj barcodeObj = BarcodeImageObjFactory.getBarcodeFromXml(data, params);
                        if (mProduceStructureTree) {
                            mDocumentHandler.getContext().setStructurePointer(mPtrReg.getPtr(element));
                        }
                        mPainter.drawImage(barcodeObj, prepareDimensionsRectangle(element));
                    } else if (imageType.equals("de.dorrevia.mtext.tonic.attachment")) {
                        handleImage(element);
                    } else {
                        return defaultExceptionTreatment(new IFException("Unknown image type '" + imageType + "'!", null));
                    }
                } else {
                    handleImage(element);
                }
                endGroup(element.getParent(), ViewVisitorResult.CONTINUE, false);
            } finally {
                if (hyperlinkStarted) {
                    endHyperlink();
                }
                if (Boolean.TRUE.equals(element.getProperty(HiddenProperties.HIDDEN))) {
                    if (mPainter instanceof IFContentHidingPainter) {
                        ((IFContentHidingPainter)mPainter).endHiddenContent();
                    }
                }
            }
            // The result of the base visit is returned, not a fixed CONTINUE.
            return result;
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
    }
    
    /**
     * Draws the image by URI, after escaping it; a null URI draws nothing. With embedding,
     * everything after the first colon is kept, so "mtx:/embedded/a" becomes
     * "mfdattachment:/embedded/a", while other URIs are first normalised through DocumentName with
     * backslashes turned into slashes.
     */
    private void handleImage(final ImageView element) throws IFException {
        String uri = ViewPropertiesHandler.getUri(element);
        if(uri != null) {
            uri = ImageDimensionsAdapter.escapeUri(uri);
            final boolean embeddedUri= uri.startsWith(MTX_EMBEDDED);
            if (mEmbedAllImages || embeddedUri) {
                final int colon = uri.indexOf(':');
                String strippedUri = colon > -1 ? uri.substring(colon + 1) : uri;
                if (!embeddedUri) {
                    final DocumentName docName= DocumentName.fromPath(strippedUri);
                    strippedUri= docName.getFullName();
                    strippedUri= strippedUri.replace('\\', '/');
                }
                uri = "mfdattachment:" + strippedUri;
            }
            if (mProduceStructureTree) {
                mDocumentHandler.getContext().setStructurePointer(mPtrReg.getPtr(element));
            }
            mPainter.drawImage(uri, prepareDimensionsRectangle(element));
        }
    }

    /**
     * Creates the factory on first use and returns the same instance afterwards.
     */
    public InlineFieldFactory getInlineFieldFactory() {
        if (mInlineFieldFactory == null) {
            mInlineFieldFactory= new InlineFieldFactory();
        }
        return mInlineFieldFactory;
    }

    @Override
    public ViewVisitorResult visitInlineFieldStart(final InlineFieldView element, final Map userData) {
        try {
            final String ptr= mProduceStructureTree ? mPtrReg.getPtr(element) : null;
            getInlineFieldFactory().createField(getAbsoluteGroupPosition(), element, mRadioGroups, element.getProperty(HyphenationSpellcheckingProperties.LANGUAGE), ptr, true);
            if (mInlineFieldFactory.isFormPerElement()) {
                drawInlineFields(mInlineFieldFactory.finishForm());	
            }
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitExternalObjectStart(final ExternalObjectView element, final Map userData) {
        if (PDFFormEvents.class.equals(element.getExternalObjectClass())) {
            final FormObj formEvents;
            try {
                formEvents = InlineFieldFactory.processGlobalFormEvents(element);
            } catch (final IFException e) {
                return defaultExceptionTreatment(e);
            }
            if (formEvents != null) {
                try {
                    mDocumentHandler.handleExtensionObject(formEvents);
                } catch (final IFException e) {
                    mProcessingException= e;
                    return ViewVisitorResult.ABORT;
                }
            }
        } else if (PDFRadioGroup.class.equals(element.getExternalObjectClass())) {
            final String name = element.getProperty(PDFRadioGroupPropertiesGroupProperties.NAME);
            final Localizable description = element.getProperty(PDFRadioGroupPropertiesGroupProperties.DESCRIPTION);
            final RadioButtonShape shape = element.getProperty(PDFRadioGroupProperties.SHAPE);
            final RadioButtonShape interactiveShape = element.getProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE);
            final InlineFieldFactory.RadioGroupOptions radioGroupOptions= new InlineFieldFactory.RadioGroupOptions(name, description, shape, interactiveShape);
            mRadioGroups.put(name, radioGroupOptions);
        }
        return ViewVisitorResult.CONTINUE;
    }
        
    /**
     * Builds the drawing rectangle from the view's position and size.
     */
    private Rectangle prepareDimensionsRectangle(final ParentedView element) {
        final Point pos= element.getPosition();
        final Point size= element.getSize();
        return new Rectangle(pos.getX(), pos.getY(), size.getX(), size.getY());
    }
    
    /**
     * Keeps the exception for the caller and stops the traversal.
     */
    private ViewVisitorResult defaultExceptionTreatment(final IFException e) {
        mProcessingException= e;
        return ViewVisitorResult.ABORT;
    }

    @Override
    public ViewVisitorResult visitImageBoxStart(final ImageBoxView element, final Map userData) {
        try {
            flushPendingDrawText(true);
        } catch (final IFException e) {
            return defaultExceptionTreatment(e);
        }
        if (isInlineField(element)) {
            return startGroup(element, false);
        }
        final Color bgColor= getImageBackground(element);
        if (bgColor != null) {
            try {
                // A Color.NONE result converts to a null hint, which clears the hint set for a
                // previous image.
                mPainter.setBackgroundHint(colorToAwtColor(bgColor, null));
            } catch (final IFException e) {
                mProcessingException= e;
                return ViewVisitorResult.ABORT;
            }
        }
        return ViewVisitorResult.CONTINUE;
    }

    /**
     * The nearest ancestor with a background color decides; Color.NONE there counts as found but
     * means no background. When a previous image had a hint and this one has none, Color.NONE is
     * returned once so the hint is cleared; a further image without background then returns null
     * and sets no hint.
     */
    private Color getImageBackground(final ImageBoxView element) {
        Color result= null;
        for (ParentedView parent= element; parent != null; parent= parent.getParent()) {
            final Color bgColor= parent.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
            if (bgColor != null) {
                result= Color.NONE.equals(bgColor) ? null : bgColor;
                break;
            }
        }
        if (result == null && mActiveImageBackground != null) {
            mActiveImageBackground= null;
            return Color.NONE;
        } else {
            mActiveImageBackground= result;
            return result;
        }
    }

    /**
     * More than one child, or a single InlineFieldView child, marks a box that holds form fields.
     */
    private boolean isInlineField(final ImageBoxView element) {
        final int count= element.getChildCount();
        return count > 1 || (count == 1 && element.getChild(0) instanceof InlineFieldView); 
    }
    
    @Override
    public ViewVisitorResult visitImageBoxEnd(final ImageBoxView element, final ViewVisitorResult currentResult) {
        if (isInlineField(element)) {
            return endGroup(element, currentResult, false);
        }
        return ViewVisitorResult.CONTINUE;
    }
  
    /**
     * Emits a named anchor for a new identifier, then opens the view's hyperlink directly when no
     * merger exists and returns true so the caller closes it; inside a line the merger keeps the
     * link open and false is returned. A view without link ends the merged link. Painters without
     * hyperlink support get nothing.
     */
    private boolean startHyperlink(final View view) throws IFException {
        if (mPainter instanceof IFHyperlinkPainter) {
            final String id= view.getProperty(MetadataProperties.IDENTIFIER);
            if (id != null && !id.isEmpty() && !id.equalsIgnoreCase(mLastLinkAnchor)) {
                ((IFHyperlinkPainter)mPainter).renderNamedAnchor(id);
                mLastLinkAnchor= id;
            }
            final String link= view.getProperty(FormatterStyleProperties.HYPERLINK);
            if (link != null && !link.isEmpty()) {
                if (mSpanHyperlinkMerger == null) {
                    String ptr= null;
                    if (mProduceStructureTree) {
                        final HyperlinkStructuredObjectWrapper hyperlinkWrapper= new HyperlinkStructuredObjectWrapper(view, 0, link);
                        ptr= mPtrReg.getPtr(hyperlinkWrapper);
                    }
                    ((IFHyperlinkPainter)mPainter).startHyperlinkContent(new Hyperlink(link, ptr));
                    return true;
                } else {
                    mSpanHyperlinkMerger.startHyperlink(view, link);
                }
            } else if (mSpanHyperlinkMerger != null) {
                mSpanHyperlinkMerger.endHyperlink(true);
            }
        }
        return false;
    }

    /**
     * Only closes when no merger is active, matching the single case in which startHyperlink
     * returned true.
     */
    private void endHyperlink() throws IFException {
        if (mSpanHyperlinkMerger == null) {
            ((IFHyperlinkPainter)mPainter).endHyperlinkContent();
        }
    }
    
    /**
     * Everything needed to draw one text run later; text and width stay mutable so a following
     * soft hyphen can be appended.
     */
    private static class PendingDrawText {
        private final int mX;
        private final int mY;
        private final int mLetterSpacing;
        private final int mWordSpacing;
        private final int[] mDX;
        private String mText;
        private int mWidth;
        private ContentView mView;
        private boolean mHidden;

        PendingDrawText(final int x, final int y, final int letterSpacing, final int wordSpacing, final int[] dX, final String text, final Point size, final ContentView view, final boolean hidden) {
            mX= x;
            mY= y;
            mLetterSpacing= letterSpacing;
            mWordSpacing= wordSpacing;
            mDX= dX;
            mText= text;
            mWidth= size.getX();
            mView= view;
            mHidden= hidden;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * Keeps one hyperlink open across consecutive views with the same owner, which is the span
     * itself or an image's parent, so the pieces of one span share a single link.
     */
    private class SpanHyperlinkMerger {
        private ParentedView mLastOwner;
        private boolean mHyperlinkStarted = false;

        void startHyperlink(final View view, final String link) throws IFException {
            ParentedView currentOwner= null;
            if (view instanceof SpanView) {
                currentOwner= (ParentedView)view;
            } else if (view instanceof ImageView) {
                currentOwner= ((ParentedView)view).getParent();
            }
            // A new link starts when no owner is recorded or the owner's element id changes; only
            // the owner is compared, not the link text, and a view that is neither span nor image
            // continues the current link.
            if (mLastOwner == null || (currentOwner != null && !mLastOwner.getElementId().equals(currentOwner.getElementId()))) {
                endHyperlink(true);
                String ptr= null;
                if (mProduceStructureTree) {
                    final HyperlinkStructuredObjectWrapper hyperlinkWrapper= new HyperlinkStructuredObjectWrapper(currentOwner, 0, link);
                    ptr= mPtrReg.getPtr(hyperlinkWrapper);
                }
                ((IFHyperlinkPainter)mPainter).startHyperlinkContent(new Hyperlink(link, ptr));
                mLastOwner= currentOwner;
                mHyperlinkStarted= true;
            }
        }

        /**
         * reset forgets the last owner, so the next linked view always starts a new link; without
         * reset the same owner would not reopen one.
         */
        void endHyperlink(final boolean reset) throws IFException {
            if (mHyperlinkStarted) {
                mHyperlinkStarted = false;
                ((IFHyperlinkPainter) mPainter).endHyperlinkContent();
                if (reset) {
                    mLastOwner = null;
                }
            }
        }
    }
}
