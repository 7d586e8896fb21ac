/*
 * Walks a formatted view tree and turns it into calls on a FOP intermediate-format document
 * handler and its painter. startJob opens the document, then the traversal runs, then endJob
 * closes it. visitDocumentStart writes the header once per job and opens a page sequence,
 * visitPageStart opens each page and builds a fresh OptimizingPainter and FontHandler for it, and
 * the content visitors paint text, backgrounds, vector lines, images and form fields. The text of
 * each span is held back in a pending draw so that a following hyphen, tab, image box or line end
 * can decide its anchor and soft hyphen before it is painted. Any IFException is stored in
 * mProcessingException and the visitor returns ABORT.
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

class DocumentHandlerViewVisitor extends DocumentHandlerViewVisitorBase implements ViewVisitor
{
	static final boolean OPTIMIZE_SIZE = true;

	/**
	 * Image URIs with this prefix are always rewritten to the mfdattachment scheme in handleImage,
	 * even when mEmbedAllImages is false.
	 */
	private static final String MTX_EMBEDDED = "mtx:/embedded/";

	private final IFDocumentHandler mDocumentHandler;

	private final FontMetricsManager mFontManager;

	/**
	 * When true, handleImage rewrites every image URI as an attachment reference, not only the
	 * embedded ones.
	 */
	private boolean mEmbedAllImages;

	/**
	 * Created lazily by getInlineFieldFactory and null until the first inline field, which is why
	 * visitPageEnd checks it before finishing a form.
	 */
	private InlineFieldFactory mInlineFieldFactory;

	/**
	 * Rebuilt in every visitPageStart so that it writes through that page's painter.
	 */
	private FontHandler mFontHandler;

	/**
	 * Absolute index of the first page of the current section; startSection moves it forward by
	 * the pages the previous section started.
	 */
	private int mInitialPageIndex;

	/**
	 * Pages started so far in the current section. Added to mInitialPageIndex, it gives the next
	 * page index and the total page count.
	 */
	private int mPageCount;

	/**
	 * Together with mLastCachedAwtColor, a single-entry cache for colorToAwtColor that holds the
	 * last converted colour and its result, which is null for Color.NONE.
	 */
	private Color mLastCachedColor;

	private java.awt.Color mLastCachedAwtColor;

	/**
	 * Background colour last sent as a hint for an image box. getImageBackground uses it to send
	 * Color.NONE once when the background stops.
	 */
	private Color mActiveImageBackground;

	/**
	 * When true, structure pointers from mPtrReg are set on the context before each text, image or
	 * form is drawn.
	 */
	private boolean mProduceStructureTree;

	/**
	 * Line-level text anchor, set at each line start from the paragraph alignment and the text
	 * direction.
	 */
	private IFTextWidthAwarePainter.Anchor mCurrentAnchor = IFTextWidthAwarePainter.Anchor.LEFT;

	/**
	 * Tab-stop anchor that overrides mCurrentAnchor for the text after a tab symbol; null when no
	 * tab is active in the line.
	 */
	private IFTextWidthAwarePainter.Anchor mCurrentTabAnchor;

	/**
	 * Decimal separator passed with the anchor for decimal tabs; 0 when none is set.
	 */
	private char mCurrentTabDecimalSep;

	private boolean mSectionStarted;

	/**
	 * Radio group options keyed by group name, filled from PDFRadioGroup external objects and
	 * handed to each field creation. A later group with the same name replaces the earlier one.
	 */
	private HashMap<String, InlineFieldFactory.RadioGroupOptions> mRadioGroups = new HashMap<String, InlineFieldFactory.RadioGroupOptions>();

	/**
	 * Text of the last span, not yet painted. It stays here until the next text, tab, hyphen,
	 * image box or line end flushes it.
	 */
	private PendingDrawText mPendingDrawText;

	/**
	 * Identifier of the last named anchor rendered, so that a repeat of the same id
	 * (case-insensitive) is not rendered again.
	 */
	private String mLastLinkAnchor;

	/**
	 * Merger for the line being visited; null outside lines, where startHyperlink opens standalone
	 * links instead.
	 */
	private SpanHyperlinkMerger mSpanHyperlinkMerger;

	/**
	 * Lets nested lines each have their own merger and restores the outer line's merger when an
	 * inner line ends.
	 */
	private Stack<SpanHyperlinkMerger> mSpanHyperlinkMergerStack = new Stack<SpanHyperlinkMerger>();

	private PtrRegistry mPtrReg;

	private AttachmentsExtension mAttachments;

	private Document mDocument;

	/**
	 * Whether the painter is inside a hidden-content section opened by flushPendingDrawText;
	 * closed by flushHiddenContent.
	 */
	private boolean mCurrentHidden;

	private BackgroundEvaluator mBgEvaluator = new BackgroundEvaluator();

	/**
	 * Makes the document header be written only once per job, even when the job has several
	 * document views; startJob resets it.
	 */
	private boolean mHeaderProduced = false;

	private DocumentMetadata mMetadata;

	/**
	 * Used as the user agent title and in the DocInfo extension.
	 */
	private String mJobId;

	private FolderName mBase;

	/**
	 * True while the current section's pages do not match the requested target medium. It is
	 * decided at each section's first page and holds for all pages of that section.
	 */
	private boolean mIgnorePagesInOutput = false;

	/**
	 * Only stores its collaborators; the painter and font handler exist only after the first
	 * visitPageStart.
	 */
	DocumentHandlerViewVisitor(final IFDocumentHandler documentHandler,
		final FontMetricsManager fontManager, final boolean produceStructureTree,
		final PtrRegistry ptrReg)
	{
		mDocumentHandler = documentHandler;
		mFontManager = fontManager;
		mProduceStructureTree = produceStructureTree;
		mPtrReg = ptrReg;
	}

	public boolean isEmbedAllImages()
	{
		return mEmbedAllImages;
	}

	public void setEmbedAllImages(final boolean embedAllImages)
	{
		mEmbedAllImages = embedAllImages;
	}

	public AttachmentsExtension getAttachments()
	{
		return mAttachments;
	}

	/**
	 * The attachments are emitted with the next document start and then cleared, so they go out
	 * once per setting.
	 */
	public void setAttachments(final AttachmentsExtension attachments)
	{
		mAttachments = attachments;
	}

	/**
	 * When set, each document start emits a DOMExtension for it, and section first pages emit a
	 * SectionIndexExtension.
	 */
	public void setDocument(final Document document)
	{
		mDocument = document;
	}

	/**
	 * Must be called before the traversal. It resets the header flag so that each job gets its own
	 * header, then opens the document on the handler.
	 */
	void startJob(final FolderName base, final String jobId, final DocumentMetadata metadata)
		throws IFException
	{
		mHeaderProduced = false;
		mDocumentHandler.startDocument();
		mBase = base;
		mJobId = jobId;
		mMetadata = metadata;
	}

	/**
	 * Closes the document on the handler and must follow the traversal's last visitDocumentEnd.
	 */
	void endJob() throws IFException
	{
		mDocumentHandler.endDocument();
	}

	@Override
	public ViewVisitorResult visitDocumentStart(final DocumentView element, final Map userData)
	{
		try
		{
			// The header with DocInfo and job-scoped keys is written only for the first document
			// view of a job.
			if (!mHeaderProduced)
			{
				mHeaderProduced = true;
				final IFContext context = mDocumentHandler.getContext();
				FOUserAgent userAgent = null;
				// Without a context there is no user agent, so no title is set and the producer
				// stays null.
				if (context != null)
				{
					userAgent = context.getUserAgent();
					userAgent.setTitle(mJobId);
				}
				mDocumentHandler.startDocumentHeader();
				// DocInfo is emitted when any of metadata, job id or user agent is present, with
				// the missing fields left null.
				if (mMetadata != null || mJobId != null || userAgent != null)
				{
					String docName = null;
					String author = null;
					Date modified = null;
					if (mMetadata != null)
					{
						if (mMetadata.getDocumentName() != null)
						{
							docName = mMetadata.getDocumentName().getFullName();
						}
						author = mMetadata.getCreateUser();
						modified = mMetadata.getCreateDate();
					}
					final String producer = userAgent == null ? null : userAgent.getProducer();
					final DocInfoObj docInfo = new DocInfoObj(mBase, mJobId, author, modified, producer, docName, null);
					mDocumentHandler.handleExtensionObject(docInfo);
				}
				// Only keys of JOB scope on this document view go into the header.
				handleRendererMetadataKeys(element, KeyValuePair.KeyScope.JOB);
				mDocumentHandler.endDocumentHeader();
			}

			// Pushes a base-folder context for everything below this document. visitDocumentEnd
			// pops it, so start and end calls must pair up or the registry stack gets out of step.
			final FolderName base = BaseContext.checkBase(element.getProperty(MetadataProperties.BASE));
			ContextRegistry.getInstance().push(BaseContext.class, new BaseContext()
			{
				@Override
				protected FolderName getBase()
				{
					return base;
				}
			});

			final Language language = ViewPropertiesHandler.getLanguage(element);
			if (language != null)
			{
				// The locale is built from the document language's language, country and variant
				// parts.
				mDocumentHandler.getContext().setLanguage(new Locale(language.getLanguage(),
					language.getCountry(), language.getVariant()));
			}

			// One page sequence per document view, closed in visitDocumentEnd.
			mDocumentHandler.startPageSequence(null);
			if (mAttachments != null)
			{
				mDocumentHandler.handleExtensionObject(mAttachments);
				// Cleared so that the attachments go only into the first page sequence of the job.
				mAttachments = null;
			}
			if (mDocument != null)
			{
				mDocumentHandler.handleExtensionObject(new DOMExtension(mDocument));
			}
		}
		catch (IFException e)
		{
			mProcessingException = e;
			return ViewVisitorResult.ABORT;
		}
		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitDocumentEnd(final DocumentView element,
		final ViewVisitorResult currentResult)
	{
		try
		{
			// Pops the base context pushed in visitDocumentStart before the page sequence is
			// closed.
			ContextRegistry.getInstance().pop(BaseContext.class);
			mDocumentHandler.endPageSequence();
		}
		catch (IFException e)
		{
			mProcessingException = e;
			return ViewVisitorResult.ABORT;
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Maps the style duplex mode to the model enum. null maps to null, and an unlisted value
	 * throws IllegalArgumentException.
	 */
	private DuplexMode convertDuplexMode(
		final de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode value)
	{
		if (value == null)
		{
			return null;
		}

		switch (value)
		{
			case SIMPLEX:
				return DuplexMode.SIMPLEX;
			case DUPLEX_SHORT_EDGE:
				return DuplexMode.DUPLEX_SHORT_EDGE;
			case DUPLEX_LONG_EDGE:
				return DuplexMode.DUPLEX_LONG_EDGE;
			default:
				throw new IllegalArgumentException("Unexpected duplex mode value " + value);
		}
	}

	/**
	 * Maps the style page side to the model enum. null maps to null, and an unlisted value throws
	 * IllegalArgumentException.
	 */
	private PageSide convertPageSide(final de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide value)
	{
		if (value == null)
		{
			return null;
		}

		switch (value)
		{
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
	public ViewVisitorResult visitPageStart(final PageView element, final Map userData)
	{
		try
		{
			// On a section's first page the page counters are rebased, and the target media decide
			// whether the section's pages are rendered at all.
			if (ViewPropertiesHandler.isFirstSectionPage(element))
			{
				endSection();
				startSection();
				// A skipped section sets the flag, so this and every later page return
				// SKIP_CHILDREN until the next section's first page; visitPageEnd then does
				// nothing.
				if (!isPageWithRequestedTargetMedium(element))
				{
					mIgnorePagesInOutput = true;
					return ViewVisitorResult.SKIP_CHILDREN;
				}
				mIgnorePagesInOutput = false;
				// Document-scoped keys are emitted only for sections that are rendered.
				handleRendererMetadataKeys(element, KeyValuePair.KeyScope.DOCUMENT);
			}
			if (mIgnorePagesInOutput)
			{
				return ViewVisitorResult.SKIP_CHILDREN;
			}

			// Page indices run on across sections. For example, with mInitialPageIndex 5 and
			// mPageCount 2, this page gets index 7 and the label "8".
			int pageIndex = mInitialPageIndex + mPageCount;
			mPageCount++;

			final Point pageSize = element.getSize();
			final String pageSizeName = element.getProperty(OutputControlProperties.PAPER_SIZE_NAME);
			mDocumentHandler.startPage(pageIndex, Integer.toString(pageIndex + 1), pageSizeName,
				new Dimension(pageSize.getX(), pageSize.getY()));

			mDocumentHandler.startPageHeader();
			// The section index extension goes only on a section's first page and only when a DOM
			// document was set.
			if (ViewPropertiesHandler.isFirstSectionPage(element) && mDocument != null)
			{
				Integer sectionIndex = element
					.getProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_INDEX);
				if (sectionIndex != null)
				{
					mDocumentHandler.handleExtensionObject(new SectionIndexExtension(sectionIndex.intValue()));
				}
			}

			OutputControl outputControl = new OutputControl();
			outputControl.setOutputTray(element.getProperty(OutputControlProperties.OUTPUT_TRAY));
			outputControl.setPaperSource(element.getProperty(OutputControlProperties.PAPER_SOURCE));
			outputControl.setDuplexMode(convertDuplexMode(element
				.getProperty(OutputControlProperties.DUPLEX_MODE)));
			outputControl.setPageSide(convertPageSide(element
				.getProperty(OutputControlProperties.PAGE_SIDE)));
			// The output-control extension is emitted only when at least one of tray, paper
			// source, duplex mode or page side is set.
			if (!outputControl.isEmpty())
			{
				mDocumentHandler.handleExtensionObject(new OutputControlExtensionAttachment(
					outputControl));
			}
			handleRendererMetadataKeys(element, KeyValuePair.KeyScope.PAGE);

			mDocumentHandler.endPageHeader();

			// Each page gets a new optimizing painter around the page content painter. The font
			// handler is rebuilt with it because it writes through that painter.
			mPainter = new OptimizingPainter(mDocumentHandler.startPageContent());
			mFontHandler = new FontHandler(mPainter, mFontManager);
		}
		catch (IFException e)
		{
			return defaultExceptionTreatment(e);
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Returns true when there is no DesignerContext or no Targets property; otherwise true if any
	 * target's medium is requested. An empty target list yields false.
	 */
	private boolean isPageWithRequestedTargetMedium(final PageView element)
	{
		final DesignerContext designerContext = ContextRegistry.getInstance().get(
			DesignerContext.class);
		if (designerContext == null)
		{
			return true;
		}
		final Targets targets = element.getProperty(MetadataProperties.TARGETS);
		if (targets != null)
		{
			boolean shouldRender = false;
			for (final Target target : targets.getTargets())
			{
				final String targetMedium = target.getMedium();
				shouldRender |= designerContext.isRequestedOutputTargetMedium(targetMedium);
			}
			return shouldRender;
		}
		return true;
	}

	/**
	 * Converts the view's renderer metadata keys and emits only those whose scope equals keyScope,
	 * as a single KeyInfoObj. Nothing is emitted when none match.
	 */
	private void handleRendererMetadataKeys(final BoxView element,
		final KeyValuePair.KeyScope keyScope) throws IFException
	{
		final RendererMetadata rendererMetadata = element
			.getProperty(MetadataProperties.RENDERER_METADATA);
		if (rendererMetadata != null)
		{
			final Iterable<KeyValuePair> keys = convertRendererMetadataKeys(rendererMetadata.getRendererMetadataKeys());
			if (keys != null)
			{
				final List<KeyValuePair> documentKeys = new ArrayList<KeyValuePair>();
				for (final KeyValuePair key : keys)
				{
					if (keyScope.equals(key.getScope()))
					{
						documentKeys.add(key);
					}
				}
				if (documentKeys.size() > 0)
				{
					mDocumentHandler.handleExtensionObject(new KeyInfoObj(documentKeys));
				}
			}
		}
	}

	/**
	 * Builds one KeyValuePair per key in list order; scopes are mapped by convertKeyScope.
	 */
	private Iterable<KeyValuePair> convertRendererMetadataKeys(
		final List<RendererMetadataKey> rendererMetadataKeys)
	{
		final List<KeyValuePair> result = new ArrayList<KeyValuePair>();
		for (final RendererMetadataKey key : rendererMetadataKeys)
		{
			result.add(new KeyValuePair(key.getKey(), key.getValue(), convertKeyScope(key.getScope())));
		}
		return result;
	}

	/**
	 * Any other scope value, including null, maps to null, so such keys never match a scope in
	 * handleRendererMetadataKeys.
	 */
	private KeyValuePair.KeyScope convertKeyScope(final KeyScope keyScope)
	{
		if (KeyScope.PAGE.equals(keyScope))
		{
			return KeyValuePair.KeyScope.PAGE;
		}
		if (KeyScope.DOCUMENT.equals(keyScope))
		{
			return KeyValuePair.KeyScope.DOCUMENT;
		}
		if (KeyScope.JOB.equals(keyScope))
		{
			return KeyValuePair.KeyScope.JOB;
		}
		return null;
	}

	/**
	 * Folds the previous section's page count into the start index. For example, initial 0 with 3
	 * pages becomes initial 3 with count 0, so the next page gets index 3.
	 */
	private void startSection() throws IFException
	{
		mInitialPageIndex += mPageCount;
		mPageCount = 0;
		mSectionStarted = true;
	}

	/**
	 * Only clears the flag that startSection sets; the counters are rebased by startSection alone.
	 */
	private void endSection() throws IFException
	{
		if (mSectionStarted)
		{
			mSectionStarted = false;
		}
	}

	@Override
	public ViewVisitorResult visitPageEnd(final PageView element,
		final ViewVisitorResult currentResult)
	{
		// Returns the current result unchanged when no page was ever opened or the page belongs to
		// a skipped section.
		if (mPainter == null)
		{
			return currentResult;
		}
		if (mIgnorePagesInOutput)
		{
			return currentResult;
		}
		try
		{
			if (mInlineFieldFactory != null)
			{
				// Form fields collected on this page are drawn before endPageContent, because they
				// paint through this page's painter.
				drawInlineFields(mInlineFieldFactory.finishForm());
			}
		}
		catch (final IFException e)
		{
			return defaultExceptionTreatment(e);
		}
		try
		{
			mDocumentHandler.endPageContent();
			mDocumentHandler.endPage();
			return currentResult;
		}
		catch (final IFException e)
		{
			return defaultExceptionTreatment(e);
		}
	}

	/**
	 * Each map entry is a form-field group for one rotation. When fields are not drawn one form
	 * per element, the group is painted inside a rotation around its region position by the
	 * negative angle in radians, so 90 degrees becomes -π/2. A null map draws nothing.
	 */
	private void drawInlineFields(final HashMap<Rotation, FormFieldGroup> formMap)
		throws IFException
	{
		if (formMap != null)
		{
			for (final Map.Entry<Rotation, FormFieldGroup> entry : formMap.entrySet())
			{
				final FormFieldGroup form = entry.getValue();
				final Rectangle r = new Rectangle(form.getX(), form.getY(), form.getWidth(), form.getHeight());
				if (mProduceStructureTree)
				{
					mDocumentHandler.getContext().setStructurePointer(form.getPtr());
				}
				if (!mInlineFieldFactory.isFormPerElement())
				{
					final Rotation rotation = entry.getKey();
					final AffineTransform transform = new AffineTransform();
					transform.rotate(-rotation.getAngle() * Math.PI / 180.0, form.getRegionPositionX(),
						form.getRegionPositionY());
					mPainter.startGroup(transform);
				}
				mPainter.drawImage(form, r);
				if (!mInlineFieldFactory.isFormPerElement())
				{
					mPainter.endGroup();
				}
			}
		}
	}

	@Override
	public ViewVisitorResult visitSpanStart(final SpanView element, final Map userData)
	{
		// Span text is only buffered here; it is painted when the next piece of content or the
		// line end flushes it.
		return renderTextBasedOn(element);
	}

	@Override
	public ViewVisitorResult visitSpanEnd(final SpanView element, final ViewVisitorResult currentResult)
	{
		return super.visitSpanEnd(element, currentResult);
	}

	@Override
	public ViewVisitorResult visitNumberingStart(final NumberingView element, final Map userData)
	{
		// Numbering with empty text paints nothing, not even its background.
		final String text = element.getValue(false);
		if (text.length() > 0)
		{
			return renderTextBasedOn(element);
		}
		else
		{
			return ViewVisitorResult.CONTINUE;
		}
	}

	@Override
	public ViewVisitorResult visitSymbolStart(final SymbolView element, final Map userData)
	{
		// A tab first flushes the text before it as the last chunk of its segment, so a
		// RIGHT_ALIGN anchor stays in force. It then sets the tab anchor for the text after it and
		// paints the tab's background.
		if (element instanceof TabSymbolView)
		{
			try
			{
				flushPendingDrawText(true);
			}
			catch (IFException e)
			{
				return defaultExceptionTreatment(e);
			}

			updateCurrentTabAnchor(((TabSymbolView) element).getTabType(),
				((TabSymbolView) element).getDecimalFormat());
			final Point bgPos = ViewPropertiesHandler.getBackgroundPosition(element);
			final Point position = element.getPosition();
			Point bgPos1 = bgPos;
			if (bgPos1 == null)
			{
				bgPos1 = position;
			}
			final ViewVisitorResult result = renderBackground(bgPos1.getX(), bgPos1.getY(), element);
			if (!ViewVisitorResult.CONTINUE.equals(result))
			{
				return result;
			}
		}
		else if (element.isAlwaysRendered())
		{
			// Other symbols are painted as text only when flagged as always rendered; all others
			// are skipped.
			return renderTextBasedOn(element);
		}

		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitLineStart(final LineView element, final Map userData)
	{
		// The cast assumes every line's parent is a paragraph. The line anchor comes from the
		// paragraph alignment and the line direction, and the tab state is cleared.
		final ParView parView = (ParView) element.getParent();
		updateCurrentAnchor(parView.getAlign(), element.isRtl());
		updateCurrentTabAnchor(null, null);
		// Each line gets its own hyperlink merger, pushed so that an enclosing line's merger can
		// be restored at the end.
		mSpanHyperlinkMerger = new SpanHyperlinkMerger();
		mSpanHyperlinkMergerStack.push(mSpanHyperlinkMerger);
		return super.visitLineStart(element, userData);
	}

	@Override
	public ViewVisitorResult visitLineEnd(final LineView element, final ViewVisitorResult currentResult)
	{
		try
		{
			// The line's last text is flushed as a last chunk before the merged hyperlink is
			// closed, because flushing can still start or extend that link.
			flushPendingDrawText(true);
			mSpanHyperlinkMerger.endHyperlink(false);
			mSpanHyperlinkMergerStack.pop();
			if (mSpanHyperlinkMergerStack.isEmpty())
			{
				mSpanHyperlinkMerger = null;
			}
			else
			{
				mSpanHyperlinkMerger = mSpanHyperlinkMergerStack.peek();
			}
			// Closes any hidden section still open at the end of the line.
			flushHiddenContent();
		}
		catch (IFException e)
		{
			return defaultExceptionTreatment(e);
		}
		return super.visitLineEnd(element, currentResult);
	}

	/**
	 * With no alignment the anchor follows the direction (LEFT, or RIGHT for RTL). RIGHT alignment
	 * flips with direction, so RIGHT in an RTL line gives LEFT. The tab anchor and separator are
	 * always reset.
	 */
	private void updateCurrentAnchor(final Align align, final boolean rtl)
	{
		mCurrentAnchor = rtl ? IFTextWidthAwarePainter.Anchor.RIGHT
			: IFTextWidthAwarePainter.Anchor.LEFT;

		if (align != null)
		{
			switch (align)
			{
				case RIGHT:
					mCurrentAnchor = rtl ? IFTextWidthAwarePainter.Anchor.LEFT
						: IFTextWidthAwarePainter.Anchor.RIGHT;
					break;
				case CENTER:
					mCurrentAnchor = IFTextWidthAwarePainter.Anchor.CENTER;
					break;
				case JUSTIFIED:
					mCurrentAnchor = IFTextWidthAwarePainter.Anchor.JUST;
					break;
				default:
			}
		}
		mCurrentTabAnchor = null;
		mCurrentTabDecimalSep = 0;
	}

	/**
	 * A null tab type clears the tab anchor, while a tab type not listed below keeps the previous
	 * one. The separator comes from the symbols, otherwise 0.
	 */
	private void updateCurrentTabAnchor(final TabType tabType,
		final DecimalFormatSymbols decimalSeparator)
	{
		if (tabType != null)
		{
			switch (tabType)
			{
				case LEFT:
					mCurrentTabAnchor = IFTextWidthAwarePainter.Anchor.LEFT_ALIGN;
					break;
				case RIGHT:
					mCurrentTabAnchor = IFTextWidthAwarePainter.Anchor.RIGHT_ALIGN;
					break;
				case DECIMAL:
					mCurrentTabAnchor = IFTextWidthAwarePainter.Anchor.DEC;
					break;
				case CENTERED:
					mCurrentTabAnchor = IFTextWidthAwarePainter.Anchor.CENTER;
					break;
				default:
			}
		}
		else
		{
			mCurrentTabAnchor = null;
		}
		if (decimalSeparator != null)
		{
			mCurrentTabDecimalSep = decimalSeparator.getDecimalSeparator();
		}
		else
		{
			mCurrentTabDecimalSep = 0;
		}
	}

	private void flushPendingDrawText(final boolean last) throws IFException
	{
		if (mPendingDrawText != null)
		{
			// The hidden state is switched only when it differs and the painter can hide content;
			// the old section is closed before a new one opens.
			if (mCurrentHidden != mPendingDrawText.mHidden && mPainter instanceof IFContentHidingPainter)
			{
				if (mCurrentHidden)
				{
					((IFContentHidingPainter) mPainter).endHiddenContent();
				}
				if (mPendingDrawText.mHidden)
				{
					((IFContentHidingPainter) mPainter).startHiddenContent();
				}
			}
			// The state is tracked even when the painter cannot hide content, so
			// flushHiddenContent sees the right value.
			mCurrentHidden = mPendingDrawText.mHidden;

			final String ptr = mProduceStructureTree ? mPtrReg.getPtr(mPendingDrawText.mView) : null;
			// Empty text without a structure pointer is not drawn, but it is still cleared and its
			// hidden state still applies.
			final boolean ignorable = Utils.isEmpty(mPendingDrawText.mText) && ptr == null;

			if (!ignorable)
			{
				if (mPainter instanceof IFTextWidthAwarePainter)
				{
					// An active tab anchor takes precedence over the line anchor.
					IFTextWidthAwarePainter.Anchor anchor = mCurrentTabAnchor == null ? mCurrentAnchor
						: mCurrentTabAnchor;
					// RIGHT_ALIGN is used only for the final chunk before a tab, hyphen or line
					// end; earlier chunks of the segment are sent with plain RIGHT.
					if (anchor == IFTextWidthAwarePainter.Anchor.RIGHT_ALIGN)
					{
						if (!last)
						{
							anchor = IFTextWidthAwarePainter.Anchor.RIGHT;
						}
					}
					else if (anchor == IFTextWidthAwarePainter.Anchor.LEFT_ALIGN)
					{
						// After one LEFT_ALIGN chunk the tab anchor drops to LEFT for the
						// following chunks; this chunk still uses LEFT_ALIGN through the local
						// variable.
						mCurrentTabAnchor = IFTextWidthAwarePainter.Anchor.LEFT;
					}
					((IFTextWidthAwarePainter) mPainter).setTextWidth(mPendingDrawText.mWidth, anchor,
						mCurrentTabDecimalSep);
				}

				// The link is opened before drawText so that the text lies inside it.
				final boolean hyperlinkStarted = startHyperlink(mPendingDrawText.mView);

				if (ptr != null)
				{
					mDocumentHandler.getContext().setStructurePointer(ptr);
				}

				mPainter.drawText(mPendingDrawText.mX, mPendingDrawText.mY, mPendingDrawText.mLetterSpacing,
					mPendingDrawText.mWordSpacing, mPendingDrawText.mDX, mPendingDrawText.mText);

				// A hyperlink's underline is drawn together with its text, shifted by the
				// underline position minus the position of the span's parent. For example,
				// underline (1000, 5200) and parent (1000, 5000) give a shift of (0, 200) on every
				// segment point.
				if (!Utils.isEmpty(mPendingDrawText.mView.getProperty(FormatterStyleProperties.HYPERLINK)))
				{
					VectorLineView underline = mPendingDrawText.mView
						.getProperty(FormatterStyleProperties.HYPERLINK_UNDERLINE_VIEW);
					if (underline != null)
					{
						Point positionInParagraph = underline.getPosition();
						Point linePosition = mPendingDrawText.mView.getParent().getPosition();

						Point shift = Point.valueOf(
							positionInParagraph.getX() - linePosition.getX(),
							positionInParagraph.getY() - linePosition.getY());
						drawVectorLine(underline, shift);
					}
				}

				// Only a standalone link opened by startHyperlink is closed here; merged links
				// stay open for the next chunk and are closed by the merger.
				if (hyperlinkStarted)
				{
					endHyperlink();
				}
			}
			mPendingDrawText = null;
		}
		else
		{
			// With nothing pending, any hidden section that is still open is closed.
			flushHiddenContent();
		}
	}

	private void flushHiddenContent() throws IFException
	{
		if (mCurrentHidden && mPainter instanceof IFContentHidingPainter)
		{
			((IFContentHidingPainter) mPainter).endHiddenContent();
		}
		mCurrentHidden = false;
	}

	/**
	 * Paints the view's background right away and buffers its text as the new pending draw after
	 * flushing the previous one.
	 */
	private ViewVisitorResult renderTextBasedOn(final ContentView element)
	{
		// The enclosing method returns CONTINUE here without painting a background or buffering
		// text.
		if (element instanceof TrailingSpacesView)
		{
			// ignore trailing spaces as they do not have to be rendered now
			return ViewVisitorResult.CONTINUE;
		}

		final Point bgPos = ViewPropertiesHandler.getBackgroundPosition(element);
		final Point position = element.getPosition();
		Point bgPos1 = bgPos;
		if (bgPos1 == null)
		{
			// Without a separate background position, the background starts at the view's own
			// position.
			bgPos1 = position;
		}
		final ViewVisitorResult result = renderBackground(bgPos1.getX(), bgPos1.getY(), element);
		if (!ViewVisitorResult.CONTINUE.equals(result))
		{
			return result;
		}

		try
		{
			final IFContext context = mDocumentHandler.getContext();
			// A hyphen view appends U+00AD and its own width to the pending text, marks the
			// context as hyphenated and paints it at once as a last chunk. Without pending text,
			// the hyphen is handled as ordinary text.
			if (element.isHyphenView() && mPendingDrawText != null)
			{
				mPendingDrawText.mText += "\u00AD";
				mPendingDrawText.mWidth += element.getSize().getX();
				context.setHyphenated(true);
				flushPendingDrawText(true);
				// stop here, the hyphenated text has been drawn completely
				return ViewVisitorResult.CONTINUE;
			}

			// The text after a hyphenated chunk first flushes the optimizing painter's groups. The
			// cast holds because visitPageStart always installs an OptimizingPainter.
			if (context.isHyphenated())
			{
				((OptimizingPainter) mPainter).flushGroups();
			}

			context.setHyphenated(false);
			// The previous text is flushed as a non-last chunk, so RIGHT_ALIGN is sent as RIGHT.
			flushPendingDrawText(false);
		}
		catch (final IFException e)
		{
			return defaultExceptionTreatment(e);
		}

		final Color textColor = element.getProperty(TextFontProperties.TEXT_COLOR);
		final Font font = ViewPropertiesHandler.getFont(element);
		try
		{
			// The text colour defaults to black. Color.NONE converts to null, and then no new text
			// is buffered, so transparent text is dropped.
			final java.awt.Color color = colorToAwtColor(textColor, java.awt.Color.BLACK);
			if (color != null)
			{
				mFontHandler.setFont(font, color);
				// The y coordinate is the view top plus the font baseline in millipoints.
				final int baselineMpt = mFontHandler.getBaseline();
				final UnitValue wordSpacing = ViewPropertiesHandler.getWordSpacing(element);
				final Point size = element.getSize();
				String val = element.getValue(false);
				// Non-breaking spaces are replaced by U+F020 before the text is buffered.
				val = val.replace('\u00A0', '\uF020');
				// Letter spacing is 0 and there is no per-glyph adjustment; the width comes from
				// the view size for anchored layout.
				mPendingDrawText = new PendingDrawText(position.getX(),
					position.getY() + baselineMpt,
					0,
					wordSpacing == null ? 0 : wordSpacing.getMpt(),
					null,
					val,
					size,
					element,
					Boolean.TRUE.equals(element.getProperty(HiddenProperties.HIDDEN)));
			}
		}
		catch (final IFException e)
		{
			return defaultExceptionTreatment(e);
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * A null shift copies the coordinates unchanged; otherwise the shift is added to both.
	 */
	private java.awt.Point pointToAwtPoint(final Point p, final Point shift)
	{
		return shift == null ? new java.awt.Point(p.getX(), p.getY())
			: new java.awt.Point(p.getX() + shift.getX(), p.getY() + shift.getY());
	}

	/**
	 * null and any line type not listed fall back to SOLID.
	 */
	private RuleStyle lineTypeToRuleStyle(final LineType type)
	{
		if (type != null)
		{
			switch (type)
			{
				case NONE:
					return RuleStyle.NONE;
				case DASHED:
					return RuleStyle.DASHED;
				case DOTTED:
					return RuleStyle.DOTTED;
				default:
					return RuleStyle.SOLID;
			}
		}
		return RuleStyle.SOLID;
	}

	/**
	 * null yields defaultColor and leaves the cache untouched. Color.NONE yields null, which
	 * callers read as "do not paint". RGB colours keep their alpha, and other colours become a
	 * CMYK colour with an RGB fallback. A repeat of the last colour returns the cached object.
	 */
	private java.awt.Color colorToAwtColor(final Color color, final java.awt.Color defaultColor)
	{
		if (color == null)
		{
			return defaultColor;
		}

		if (mLastCachedColor != null && mLastCachedColor.equals(color))
		{
			return mLastCachedAwtColor;
		}

		java.awt.Color result;

		if (Color.NONE.equals(color))
		{
			result = null;
		}
		else if (color.isRGB())
		{
			result = new java.awt.Color(color.getR(), color.getG(), color.getB(), color.getAlpha());
		}
		else
		{
			final DeviceCMYKColorSpace cmykCs = DeviceCMYKColorSpace.getInstance();
			result = ColorExt.createFromFoRgbIcc(color.getRfloat(), color.getGfloat(),
				color.getBfloat(), "#CMYK", null, cmykCs, new float[] { color.getC(), color.getM(),
					color.getY(), color.getK() });
		}

		mLastCachedColor = color;
		mLastCachedAwtColor = result;
		return result;

	}

	@Override
	public ViewVisitorResult visitVectorStart(final VectorView vectorView, final Map userData)
	{
		super.visitVectorStart(vectorView, userData);
		try
		{
			Boolean isUnderline = vectorView.getProperty(FormatterStyleProperties.HYPERLINK_UNDERLINE);
			// Hyperlink underline vectors are skipped here because flushPendingDrawText draws them
			// with their text and a position shift.
			if (isUnderline != Boolean.TRUE)
			{
				drawVectorLine(vectorView, null);
			}
		}
		catch (IFException e)
		{
			return defaultExceptionTreatment(e);
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Draws each segment with its own line width, rule style and colour. A transparent colour
	 * draws nothing; a non-null shift moves both end points.
	 */
	private void drawVectorLine(final VectorView vectorView, Point shift) throws IFException
	{
		final Segments segments = vectorView.getProperty(VectorProperties.SEGMENTS);
		final RuleStyle ruleStyle = lineTypeToRuleStyle(vectorView.getProperty(VectorProperties.LINE_TYPE));
		final java.awt.Color color = colorToAwtColor(vectorView.getProperty(VectorProperties.LINE_COLOR),
			java.awt.Color.BLACK);
		if (color != null)
		{
			for (int i = 0; i < segments.size(); i++)
			{
				final ViewLineSegment segment = segments.get(i);
				mPainter.drawLine(pointToAwtPoint(segment.getP1(), shift),
					pointToAwtPoint(segment.getP2(), shift), segment.getLineWidth(), color, ruleStyle);
			}
		}
	}

	@Override
	protected ViewVisitorResult startGroup(final ParentedView element, final boolean force)
	{
		final ViewVisitorResult result = super.startGroup(element, force);
		if (ViewVisitorResult.CONTINUE.equals(result))
		{
			// Once the base class has opened the group, the group's background is painted with
			// position (0, 0) instead of the view's position.
			return renderBackground(0, 0, element);
		}
		return result;
	}

	/**
	 * The background colour defaults to white, and Color.NONE paints nothing. The size is the
	 * separate background size if set, otherwise the view size.
	 */
	private ViewVisitorResult renderBackground(final int x, final int y, final ParentedView element)
	{
		final Color bgColor = element.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
		if (bgColor != null)
		{
			final java.awt.Color color = colorToAwtColor(bgColor, java.awt.Color.WHITE);
			if (color != null)
			{
				Point size = ViewPropertiesHandler.getBackgroundSize(element);
				if (size == null)
				{
					size = element.getSize();
				}
				try
				{
					int w = size.getX();
					int h = size.getY();
					int xx = x;
					int yy = y;
					final BackgroundEvaluator.SpacingBackground spacingBg = mBgEvaluator.computeSpacingBackground(element);
					// With spacing backgrounds the fill moves by the before-rect's y and grows by
					// the before and after heights. The previous view's after area is also filled,
					// in the previous colour.
					if (spacingBg != null)
					{
						if (spacingBg.mBeforeRect != null)
						{
							yy += spacingBg.mBeforeRect.getPosition().getY();
							h += spacingBg.mBeforeRect.getSize().getY();
						}
						if (spacingBg.mAfterRect != null)
						{
							h += spacingBg.mAfterRect.getSize().getY();
						}
						if (spacingBg.mPreviousAfterRect != null)
						{
							final java.awt.Color previousColor = colorToAwtColor(spacingBg.mPreviousColor,
								java.awt.Color.WHITE);
							mPainter.fillRect(
								new Rectangle(spacingBg.mPreviousAfterRect.getPosition().getX(),
									spacingBg.mPreviousAfterRect.getPosition().getY(),
									spacingBg.mPreviousAfterRect.getSize().getX(),
									spacingBg.mPreviousAfterRect.getSize().getY()), previousColor);
						}
					}
					else
					{
						final de.dorrevia.mtext.tonic.view.proptypes.Rectangle borders = element
							.getProperty(FormatterStyleProperties.BORDER_WIDTHS);
						// Otherwise the fill is inset by the border widths. For example, size
						// 10000×4000 with all four borders 500 gives a 9000×3000 rectangle
						// starting 500 in and 500 down.
						if (borders != null)
						{
							xx += borders.getX();
							yy += borders.getY();
							w -= borders.getX() + borders.getWidth();
							h -= borders.getY() + borders.getHeight();
						}
					}
					// A rectangle with zero or negative width or height after the adjustments is
					// not painted.
					if (w > 0 && h > 0)
					{
						mPainter.fillRect(new Rectangle(xx, yy, w, h), color);
					}
				}
				catch (IFException e)
				{
					return defaultExceptionTreatment(e);
				}
			}
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Total pages started across all sections; pages of skipped sections are not counted, since
	 * they never raise mPageCount.
	 */
	int getPageCount()
	{
		return mInitialPageIndex + mPageCount;
	}

	@Override
	public ViewVisitorResult visitImageStart(final ImageView element, final Map userData)
	{
		// Order matters: hidden start, link, parent group, draw, group end, then link end and
		// hidden end in finally. The finally block also runs on the early abort for an unknown
		// type, which skips endGroup.
		final ViewVisitorResult result = super.visitImageStart(element, userData);

		final String imageType = ViewPropertiesHandler.getImageType(element);
		try
		{
			if (Boolean.TRUE.equals(element.getProperty(HiddenProperties.HIDDEN))
				&& mPainter instanceof IFContentHidingPainter)
			{
				((IFContentHidingPainter) mPainter).startHiddenContent();
			}

			final boolean hyperlinkStarted = startHyperlink(element);
			try
			{
				startGroup(element.getParent(), false);
				if (imageType != null)
				{
					// A data object is serialized through the serializer registered for its class;
					// a barcode is built from the inline data and parameters.
					Object imageData = element.getProperty(ImageProperties.INLINE_IMAGE_DATA_OBJ);
					if (imageData != null)
					{
						if (mProduceStructureTree)
						{
							mDocumentHandler.getContext().setStructurePointer(
								mPtrReg.getPtr(element));
						}

						Serializer<? extends Object> serializer = SerializerRegistry
							.getInstance().getSerializer(imageData.getClass());
						mPainter.drawImage(new XMLizableObjectSource(imageData, serializer),
							prepareDimensionsRectangle(element));
					}
					else if (imageType.equals("de.dorrevia.mtext.tonic.barcode"))
					{
						String data = ViewPropertiesHandler.getInlineImageData(element);
						Map<String, String> params = ViewPropertiesHandler
							.getInlineImageParams(element);
						BarcodeImageObj barcodeObj = BarcodeImageObjFactory.getBarcodeFromXml(data,
							params);

						if (mProduceStructureTree)
						{
							mDocumentHandler.getContext().setStructurePointer(
								mPtrReg.getPtr(element));
						}
						mPainter
							.drawImage(barcodeObj, prepareDimensionsRectangle(element));

					}
					else if (imageType.equals("de.dorrevia.mtext.tonic.attachment"))
					{
						// Attachment images and images without a type are drawn by URI through
						// handleImage. Any other type aborts the traversal.
						handleImage(element);
					}
					else
					{
						return defaultExceptionTreatment(new IFException("Unknown image type '"
							+ imageType + "'!", null));
					}
				}
				else
				{
					handleImage(element);
				}
				endGroup(element.getParent(), ViewVisitorResult.CONTINUE, false);
			}
			finally
			{
				if (hyperlinkStarted)
				{
					endHyperlink();
				}

				if (Boolean.TRUE.equals(element.getProperty(HiddenProperties.HIDDEN))
					&& mPainter instanceof IFContentHidingPainter)
				{
					((IFContentHidingPainter) mPainter).endHiddenContent();
				}
			}
		}
		catch (IFException e)
		{
			return defaultExceptionTreatment(e);
		}

		return result;
	}

	/**
	 * Does nothing without a URI. For example, "mtx:/embedded/logo.png" becomes
	 * "mfdattachment:/embedded/logo.png" because everything up to the first colon is dropped.
	 */
	private void handleImage(final ImageView element) throws IFException
	{
		String uri = ViewPropertiesHandler.getUri(element);
		if (uri != null)
		{
			uri = ImageDimensionsAdapter.escapeUri(uri);
			final boolean embeddedUri = uri.startsWith(MTX_EMBEDDED);
			if (mEmbedAllImages || embeddedUri)
			{
				final int colon = uri.indexOf(':');
				String strippedUri = colon > -1 ? uri.substring(colon + 1) : uri;

				// Other URIs, rewritten only when embedding all images, also go through
				// DocumentName and get forward slashes.
				if (!embeddedUri)
				{
					// Convert Windows file separators to forward slashes
					final DocumentName docName = DocumentName.fromPath(strippedUri);
					strippedUri = docName.getFullName();
					strippedUri = strippedUri.replace('\\', '/');
				}

				uri = "mfdattachment:" + strippedUri;
			}

			if (mProduceStructureTree)
			{
				mDocumentHandler.getContext().setStructurePointer(mPtrReg.getPtr(element));
			}

			mPainter.drawImage(uri, prepareDimensionsRectangle(element));
		}
	}

	/**
	 * One factory per visitor, created on first use and shared by all later pages.
	 */
	public InlineFieldFactory getInlineFieldFactory()
	{
		if (mInlineFieldFactory == null)
		{
			mInlineFieldFactory = new InlineFieldFactory();
		}
		return mInlineFieldFactory;
	}

	@Override
	public ViewVisitorResult visitInlineFieldStart(final InlineFieldView element, final Map userData)
	{
		try
		{
			final String ptr = mProduceStructureTree ? mPtrReg.getPtr(element) : null;
			// The field is placed at the absolute group position. Only radio groups already seen
			// as external objects are available to it.
			getInlineFieldFactory().createField(getAbsoluteGroupPosition(), element, mRadioGroups,
				element.getProperty(HyphenationSpellcheckingProperties.LANGUAGE), ptr, true);

			// With one form per element the field is drawn immediately; otherwise it waits for
			// visitPageEnd.
			if (mInlineFieldFactory.isFormPerElement())
			{
				drawInlineFields(mInlineFieldFactory.finishForm());
			}
		}
		catch (final IFException e)
		{
			return defaultExceptionTreatment(e);
		}

		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitExternalObjectStart(final ExternalObjectView element,
		final Map userData)
	{
		// Global PDF form events become a handler extension, and radio groups are registered for
		// later fields. Other external object classes are ignored.
		if (PDFFormEvents.class.equals(element.getExternalObjectClass()))
		{
			FormObj formEvents;
			try
			{
				formEvents = InlineFieldFactory.processGlobalFormEvents(element);
			}
			catch (IFException e)
			{
				return defaultExceptionTreatment(e);
			}
			if (formEvents != null)
			{
				try
				{
					mDocumentHandler.handleExtensionObject(formEvents);
				}
				catch (IFException e)
				{
					mProcessingException = e;
					return ViewVisitorResult.ABORT;
				}
			}
		}
		else if (PDFRadioGroup.class.equals(element.getExternalObjectClass()))
		{
			final String name = element.getProperty(PDFRadioGroupPropertiesGroupProperties.NAME);
			final Localizable description = element
				.getProperty(PDFRadioGroupPropertiesGroupProperties.DESCRIPTION);
			final RadioButtonShape shape = element.getProperty(PDFRadioGroupProperties.SHAPE);
			final RadioButtonShape interactiveShape = element
				.getProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE);
			final InlineFieldFactory.RadioGroupOptions rg = new InlineFieldFactory.RadioGroupOptions(
				name, description, shape, interactiveShape);
			mRadioGroups.put(name, rg);
		}
		return ViewVisitorResult.CONTINUE;
	}

	private Rectangle prepareDimensionsRectangle(final ParentedView element)
	{
		final Point pos = element.getPosition();
		final Point size = element.getSize();
		return new Rectangle(pos.getX(), pos.getY(), size.getX(), size.getY());
	}

	/**
	 * Stores the exception for the caller and aborts the traversal.
	 */
	private ViewVisitorResult defaultExceptionTreatment(final IFException e)
	{
		mProcessingException = e;
		return ViewVisitorResult.ABORT;
	}

	@Override
	public ViewVisitorResult visitImageBoxStart(final ImageBoxView element, final Map userData)
	{
		try
		{
			// Pending text is flushed as a last chunk before anything in the image box is painted.
			flushPendingDrawText(true);
		}
		catch (IFException e)
		{
			return defaultExceptionTreatment(e);
		}

		// Boxes that hold inline fields are handled as groups, with backgrounds and an end in
		// visitImageBoxEnd; other boxes only send a background hint.
		if (isInlineField(element))
		{
			return startGroup(element, false);
		}

		final Color bgColor = getImageBackground(element);
		if (bgColor != null)
		{
			try
			{
				// Color.NONE converts to null here, so the hint clears the previous background.
				mPainter.setBackgroundHint(colorToAwtColor(bgColor, null));
			}
			catch (IFException e)
			{
				mProcessingException = e;
				return ViewVisitorResult.ABORT;
			}
		}

		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Takes the background of the nearest view, starting with the box itself, that has one;
	 * Color.NONE stops the search with no colour. If none is found but one was active, Color.NONE
	 * is returned once. For example, red then none gives NONE, and a third box without a
	 * background gives null and no hint.
	 */
	private Color getImageBackground(final ImageBoxView element)
	{
		Color result = null;
		ParentedView parent = element;
		while (parent != null)
		{
			final Color bgColor = parent
				.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
			if (bgColor != null)
			{
				result = Color.NONE.equals(bgColor) ? null : bgColor;
				break;
			}
			parent = parent.getParent();
		}
		if (result == null && mActiveImageBackground != null)
		{
			mActiveImageBackground = null;
			return Color.NONE;
		}
		mActiveImageBackground = result;
		return result;
	}

	/**
	 * More than one child, or a single inline-field child, marks the box as an inline-field group.
	 */
	private boolean isInlineField(final ImageBoxView element)
	{
		final int count = element.getChildCount();
		if (count > 1 || (count == 1 && element.getChild(0) instanceof InlineFieldView))
		{
			return true;
		}
		return false;
	}

	@Override
	public ViewVisitorResult visitImageBoxEnd(final ImageBoxView element,
		final ViewVisitorResult currentResult)
	{
		// Uses the same test as visitImageBoxStart so that only groups opened there are closed.
		if (isInlineField(element))
		{
			return endGroup(element, currentResult, false);
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Works only with a hyperlink painter. Identifiers render a named anchor unless they repeat
	 * the last one. Outside a line, a link is opened standalone and true is returned; inside a
	 * line the merger takes it and false is returned. A view without a link inside a line closes
	 * the merged link.
	 */
	private boolean startHyperlink(final View view) throws IFException
	{
		if (mPainter instanceof IFHyperlinkPainter)
		{
			final String id = view.getProperty(MetadataProperties.IDENTIFIER);
			if (id != null && !id.isEmpty())
			{
				if (!id.equalsIgnoreCase(mLastLinkAnchor))
				{
					((IFHyperlinkPainter) mPainter).renderNamedAnchor(id);
					mLastLinkAnchor = id;
				}
			}
			final String link = view.getProperty(FormatterStyleProperties.HYPERLINK);
			if (link != null && !link.isEmpty())
			{
				if (mSpanHyperlinkMerger == null)
				{
					String ptr = null;
					if (mProduceStructureTree)
					{
						final HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(
							view, 0, link);
						ptr = mPtrReg.getPtr(hyperlinkWrapper);
					}
					((IFHyperlinkPainter) mPainter).startHyperlinkContent(new Hyperlink(link, ptr));
					return true;
				}
				else
				{
					mSpanHyperlinkMerger.startHyperlink(view, link);
				}
			}
			else if (mSpanHyperlinkMerger != null)
			{
				mSpanHyperlinkMerger.endHyperlink(true);
			}
		}
		return false;
	}

	/**
	 * Closes only standalone links; inside a line the merger owns and closes the open link.
	 */
	private void endHyperlink() throws IFException
	{
		if (mSpanHyperlinkMerger == null)
		{
			((IFHyperlinkPainter) mPainter).endHyperlinkContent();
		}
	}

	/**
	 * Keeps one hyperlink open across consecutive pieces of the same owner, the span itself or an
	 * image's parent, so text split into several chunks becomes a single link.
	 */
	private class SpanHyperlinkMerger
	{
		private ParentedView mLastOwner;

		private boolean mHyperlinkStarted = false;

		void startHyperlink(final View view, final String link) throws IFException
		{
			ParentedView currentOwner = null;
			if (view instanceof SpanView)
			{
				currentOwner = (ParentedView) view;
			}
			else if (view instanceof ImageView)
			{
				currentOwner = ((ParentedView) view).getParent();
			}
			// A new link starts when there is no owner yet or the owner's element id differs. A
			// view that is neither span nor image, with an owner already set, continues the open
			// link.
			if (mLastOwner == null
				|| (currentOwner != null && !mLastOwner.getElementId()
					.equals(currentOwner.getElementId())))
			{
				endHyperlink(true);
				String ptr = null;
				if (mProduceStructureTree)
				{
					final HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(
						currentOwner, 0, link);
					ptr = mPtrReg.getPtr(hyperlinkWrapper);
				}
				((IFHyperlinkPainter) mPainter).startHyperlinkContent(new Hyperlink(link, ptr));
				mLastOwner = currentOwner;
				mHyperlinkStarted = true;
			}
		}

		/**
		 * Does nothing when no link is open. With reset the owner is forgotten, so the next
		 * startHyperlink always opens a new link.
		 */
		void endHyperlink(final boolean reset) throws IFException
		{
			if (mHyperlinkStarted)
			{
				mHyperlinkStarted = false;
				((IFHyperlinkPainter) mPainter).endHyperlinkContent();
				if (reset)
				{
					mLastOwner = null;
				}
			}
		}
	}

	/**
	 * Buffered arguments for one drawText call. Text and width can still change, so a following
	 * hyphen can be appended.
	 */
	private static class PendingDrawText
	{
		private final int mX;

		private final int mY;

		private final int mLetterSpacing;

		private final int mWordSpacing;

		private final int[] mDX;

		private String mText;

		private int mWidth;

		private ContentView mView;

		private boolean mHidden;

		PendingDrawText(final int x, final int y, final int letterSpacing, final int wordSpacing,
			final int[] dX, final String text, final Point size, final ContentView view,
			final boolean hidden)
		{
			mX = x;
			mY = y;
			mLetterSpacing = letterSpacing;
			mWordSpacing = wordSpacing;
			mDX = dX;
			mText = text;
			// The width for the anchored layout is the view's horizontal size.
			mWidth = size.getX();
			mView = view;
			mHidden = hidden;
		}

		@Override
		public String toString()
		{
			return mText;
		}
	}

}
