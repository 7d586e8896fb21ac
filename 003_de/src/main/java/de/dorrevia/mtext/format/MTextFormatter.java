/*
 * Turns a source document into formatted output by first building a document view model and then
 * visiting it with an intermediate-format builder that feeds one or more FOP document handlers.
 * The public format methods resolve the destination, its post-processor and output stream, and
 * wrap the primary handler plus one handler per additional destination in a delegating handler.
 * They then call the core format method, which sets up fonts, loops over serial documents and ends
 * the document. State shared across these calls includes the post-processor list, extension
 * contexts cached by destination name, the OCL handler, and serial-data state carried from one
 * runFormatting call to the next. After formatting, the post-processors are finished with the
 * collected errors, and whether those errors are passed depends on the print-all switch.
 * formatJobPart reuses one handler across the parts of a print job, and formatView builds only the
 * view model.
 */
package de.dorrevia.mtext.format;

import de.dorrevia.extension.Extension;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.SerialDataProviderState;
import de.dorrevia.mtext.editor.model.StaticSectionViewProvider;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.DocumentViewHelper;
import de.dorrevia.mtext.editor.view.ViewVisitor;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.ext.ErrorAwarePostProcessor;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.config.FormatterDestination;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.ext.DelegatingOCLHandler;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;
import de.dorrevia.mtext.format.ext.OCLHandler;
import de.dorrevia.mtext.format.intermediate.AbstractIFProducer;
import de.dorrevia.mtext.format.intermediate.DelegatingIFDocumentHandler;
import de.dorrevia.mtext.format.intermediate.IFBuilder;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.statics.StaticSection;
import de.dorrevia.mtext.format.statics.StaticSectionRegistry;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.fop.accessibility.EmptyStructureTree;
import org.apache.fop.accessibility.StructureTree;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.PrintRendererConfigurator;
import org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * Formatter bound to the destination name given to the superclass; instances are only created
 * through the package-private constructors, which take the factory that supplies destinations,
 * fonts and resolvers.
 */
public class MTextFormatter extends AbstractIFProducer {

	// The default output mime type.
	public static final String MIME_MFD = DestinationConfiguration.getDefaultOutputMime();

	/**
	 * Source of destinations, fonts, resource provider, image and barcode resolvers and reader
	 * configuration; every formatting step reads from it.
	 */
	private MTextFormatterFactory mFactory;
	private DocumentUserInformationProvider mUserInformation;

	// Handler objects
	private OCLHandler mOclHandler;
	/**
	 * One extension context per destination name, created lazily by
	 * getExtensionContext(FormatterDestination) or copied in from a print job context; the outer
	 * format loop stamps the document name into every entry.
	 */
	private Map<String, FormatterExtensionContext> mExtensionContexts = new HashMap<String, FormatterExtensionContext>();
	/**
	 * When true, runFormatting stops after the view model is built and the core format method
	 * skips endDocument.
	 */
	private boolean mBuildViewOnly = false;
	/**
	 * Primary post-processor, lazily taken from the destination by getPostProcessor.
	 */
	private PostProcessor mPostProcessor;
	/**
	 * Post-processors finished after formatting; setPostProcessor appends to it, and
	 * getDelegatingDocumentHandler rebuilds it when additional destinations are set.
	 */
	private ArrayList<PostProcessor> mPostProcessors;
	/**
	 * Passed on to the reader configuration; it is null when the three-argument constructor is
	 * used.
	 */
	private final IInternalDebugger mDebugger;

	/**
	 * Cached by getDestination on first use.
	 */
	private FormatterDestination mDestination;
	/**
	 * When non-null, this name replaces the primary destination name for font setup, resolvers and
	 * reader configuration.
	 */
	private String mFormatterDestinationName;
	/**
	 * 2 always passes errors to error-aware post-processors; 0 passes them only when formatting
	 * reported a non-zero maximum error; any other value never passes them.
	 */
	private int mPrintAllSwitch = 0;
	private String mOnErrorModelName = null;

	/**
	 * Starts true and is recomputed at the end of every runFormatting call, so it reflects the
	 * most recent document.
	 */
	private boolean mPassErrors = true;
	
	// Serial document generation
	private SerialDataProviderState mSerialState = null;
	/**
	 * True while the outer format(source, metadata, mime, errors) loop drives serial documents
	 * itself, so the core format method formats only one document per call.
	 */
	private boolean mSerialHandled = false;
	
	// Custom ViewVisitor
	private ViewVisitor mCustomViewVisitor;

	// Page range specification
	private PageRange mPageRange = null;
	
	// If generating for editor
	private boolean mEditorMode;
	
	// additional output destinations
	private String[] mAdditionalDestinationsNames;
	/**
	 * Set at the start of each entry point and used for extension context names and trace
	 * messages.
	 */
	private DocumentName mDocumentName;
	
	/**
	 * These three flags are handed unchanged to buildDocumentView.
	 */
	private boolean mNeedEmbedImages;
	private boolean mResolveStaticSections;
	private boolean mIgnoreFirstSpaceBefore;
	
	/**
	 * Same as the four-argument constructor with no debugger.
	 */
	MTextFormatter(MTextFormatterFactory factory, DocumentUserInformationProvider userInformation, String destinationName) {
		this(factory, userInformation, destinationName, null);
	}
	
	MTextFormatter(MTextFormatterFactory factory, DocumentUserInformationProvider userInformation, String destinationName,
			IInternalDebugger debugger) {
		super(destinationName);
		this.mFactory = factory;
		this.mUserInformation = userInformation;
		this.mDebugger = debugger;
		// When there is no current user, the Localizator locale is left unchanged.
		ExtendedDocumentUserInformation currentUser = this.mUserInformation.getCurrent();
		// Created here so setPostProcessor can append to it from the first call.
		this.mPostProcessors = new ArrayList<PostProcessor>();
		if (currentUser != null) {
			Locale locale = UserLanguage.getLanguageLocale(currentUser.getLanguage());
			Localizator.setLocale(locale);
		}
	}

	/**
	 * The renderer MIME type of this formatter's destination is used, and the output stream comes
	 * from the post-processor.
	 */
	public int format(SourceContent source, DocumentMetadata docMetadata, List errors) throws FormatterException,
			IOException {
		final FormatterDestination destination = getDestination();
		return format(source, docMetadata, destination.getRendererMimeType(), errors);
	}
	/**
	 * For each serial document it prepares a fresh post-processor stream, builds the delegating
	 * handler, stamps the full document name into all extension contexts, formats, and finishes
	 * the post-processors; page counts from all serial documents are summed.
	 */
	public int format(SourceContent source, DocumentMetadata docMetadata, String outputMimeType, List errors)
			throws FormatterException, IOException {
		this.mDocumentName = docMetadata.getDocumentName();
		// Called for its side effect: it makes sure the primary destination's context exists
		// before the loop below writes the document name into every context.
		getExtensionContext();
		int result = 0;
		PostProcessor postProcessor = null;
		postProcessor = getPostProcessor();
		if (postProcessor == null)
			throw new FormatterException("No post-processor instance specified.");
		// Tells the core format method not to loop over serial documents; the outer finally resets
		// it even when an exception is thrown.
		mSerialHandled = true;
		try {
			FormatterException exception = null;
			do {
				// A new structure tree for each serial document, so the core method never has to
				// create one here.
				StructureTree structureTree = new StructureTree();
				// Only the local reference is replaced, so a caller that passes null does not see
				// the collected errors.
				if (errors == null)
					errors = new ArrayList();
				try {
					// Prepared on every iteration, so each serial document gets its own output
					// stream.
					final OutputStream stream = postProcessor.prepareOutputStream();
					final IFDocumentHandler ifDocumentHandler = getDelegatingDocumentHandler(stream, outputMimeType);
					final Iterator iterator = mExtensionContexts.entrySet().iterator();
					while (iterator.hasNext()) {
						final Map.Entry<String, FormatterExtensionContext> entry = (Map.Entry<String, FormatterExtensionContext>)iterator.next();
						entry.getValue().setDocumentName(mDocumentName.getFullName());
					}
					result += format(source, docMetadata, errors, ifDocumentHandler, structureTree);
				} catch(ExtensionException e) {
					exception = new PostProcessorException(e.getMessage(), e);
				} catch (FOPException e) {
					exception = new FormatterException(e);
				} catch (ConfigurationException e) {
					exception = new FormatterException(e);
				} catch (IFException e) {
					exception = new FormatterException(e);
				} catch (RuntimeException e) {
					exception = new FormatterException(e.getMessage(), e);
				} catch(Throwable e) {
					exception = new FormatterException(e);
				} finally {
					try {
						// The formatting error is added before post-processing so that error-aware
						// post-processors receive it.
						if (exception != null)
							errors.add(exception);
						// If this throws, its exception is kept only when no formatting error is
						// pending; otherwise it is logged and discarded, so the first failure
						// wins.
						finishPostProcessors(errors);
					} catch(ExtensionException e) {
						if (exception == null)
							exception = new PostProcessorException(e.getMessage(), e);
						else
							Debug.reportException("Discarding postprocessor exception.", e);
					} catch(RuntimeException e) {
						if (exception == null)
							exception = new PostProcessorException(e.getMessage(), e);
						else
							Debug.reportException("Discarding postprocessor runtime exception.", e);
					}
				}
				// Thrown only after post-processing, and it also ends the serial loop.
				if (exception != null)
					throw exception;
			} while(hasNextSerialDoc());
		} finally {
			this.mSerialHandled = false;
		}
		return result;
	}

	/**
	 * Calls the post process method on all registered post processors.
	 * If errors are to be passed on, each post processor which is an
	 * ErrorAwarePostProcessor receives the supplied error list first.
	 * @param errors the errors collected while formatting
	 * @throws ExtensionException
	 */
	private void finishPostProcessors(List errors) throws ExtensionException {
		// Includes the post-processors of additional destinations when
		// getDelegatingDocumentHandler rebuilt the list; the errors are handed over only if the
		// last runFormatting set mPassErrors.
		for(PostProcessor postProcessor : mPostProcessors) {
			if (postProcessor instanceof ErrorAwarePostProcessor) {
				final ErrorAwarePostProcessor errorAware = (ErrorAwarePostProcessor) postProcessor;
				if (mPassErrors)
					errorAware.setErrors(errors);
			}
			// Timing is reported only when tracing is enabled, at level 5.
			long startTime = System.currentTimeMillis();	
			postProcessor.postProcess();
			if (Debug.isTraceEnabled()) {			
				long done = System.currentTimeMillis();
				Debug.message("Calling postprocess on configured postprocessor "
								+ postProcessor.getClass().getName()
								+ " for "
								+ this.mDocumentName
								+ " took : "
								+ (done - startTime), 5);
			}
		}
	}

	/**
	 * The primary handler writes to the given stream and comes first. Each additional destination
	 * adds a handler writing to its own post-processor stream; for example, two additional names
	 * give three handlers and three post-processors in the list.
	 */
	private DelegatingIFDocumentHandler getDelegatingDocumentHandler(OutputStream outputStream, String outputMimeType) throws FOPException, ConfigurationException, IFException, ExtensionException, FormatterException {
		final List<IFDocumentHandler> docHandlers = new ArrayList<IFDocumentHandler>();
		final IFDocumentHandler docHandler = getDocumentHandler(outputStream, outputMimeType, this.mDestinationName);
		docHandlers.add(docHandler);
		if (this.mAdditionalDestinationsNames != null) {
			final String[] additionalNames = this.mAdditionalDestinationsNames;
			// The list is rebuilt from scratch so post-processors from a previous serial iteration
			// do not pile up; without additional destinations the list is left as setPostProcessor
			// filled it.
			this.mPostProcessors.clear();
			if (this.mPostProcessor != null)
				this.mPostProcessors.add(this.mPostProcessor);
			for (int length = additionalNames.length, i = 0; i < length; ++i) {
				final String additionalDestName = additionalNames[i];
				final FormatterDestination formatterDestination = this.mFactory.getFormatterDestination(additionalDestName);
				PostProcessor postProcessor = getPostProcessor(formatterDestination);
				// An additional destination without a post-processor cannot supply an output
				// stream, so formatting stops here.
				if (postProcessor == null)
					throw new FormatterException("No post-processor instance specified in destination named \""+additionalDestName+"\".");
				final OutputStream postProcessingStream = postProcessor.prepareOutputStream();
				final IFDocumentHandler docHandler2 = getDocumentHandler(postProcessingStream, formatterDestination.getRendererMimeType(), additionalDestName);
				this.mPostProcessors.add(postProcessor);
				docHandlers.add(docHandler2);
			}
		}
		final DelegatingIFDocumentHandler delegatingIFDocumentHandler = new DelegatingIFDocumentHandler(docHandlers.toArray(new IFDocumentHandler[docHandlers.size()]));
		// The delegating handler's context uses the primary destination's user agent.
		delegatingIFDocumentHandler.setContext(new IFContext(this.getUserAgent(this.mDestinationName)));
		if (this.mFormatterDestinationName != null) {
			final FormatterDestination formatterDestination2 = this.mFactory.getFormatterDestination(this.mFormatterDestinationName);
			this.getDocumentHandler(null, formatterDestination2.getRendererMimeType(), this.mFormatterDestinationName);
		}
		return delegatingIFDocumentHandler;
	}

	/**
	 * True only when serial state exists and reports another document.
	 */
	private boolean hasNextSerialDoc() {
		if ((this.mSerialState == null) || (!this.mSerialState.hasNext()))
			return false;
		return true;
	}

	/**
	 * @return Returns the formatter destination.
	 * @throws FormatterException
	 *             if destination could not be resolved.
	 */
	public FormatterDestination getDestination() throws FormatterException {
		// Resolved once; later calls return the cached destination.
		if (mDestination == null)
			mDestination = mFactory.getFormatterDestination(mDestinationName);
		return mDestination;
	}

	/**
	 * Writes to the caller's stream in the default output MIME type.
	 */
	public int format(SourceContent source, DocumentMetadata docMetadata, OutputStream output, List errors)
			throws FormatterException, IOException {
		return format(source, docMetadata, output, MIME_MFD, errors);
	}
	
	/**
	 * Here the caller supplies the stream. mSerialHandled stays false, so the core method loops
	 * over all serial documents into the same handler, and it creates its own structure tree.
	 */
	public int format(SourceContent source, DocumentMetadata docMetadata, OutputStream output, String outputMimeType,
			List errors) throws FormatterException, IOException {
		try {
			int result = 0;
			try {
				this.mDocumentName = docMetadata.getDocumentName();
				final IFDocumentHandler documentHandler = getDelegatingDocumentHandler(output, outputMimeType);
				result = format(source, docMetadata, errors, documentHandler, null);
			} finally {
				// Runs even when formatting fails; if it throws, that exception propagates in
				// place of any formatting exception.
				finishPostProcessors(errors);
			}
			return result;
		} catch (org.apache.fop.render.intermediate.IFException e) {
			throw new FormatterException(e);
		} catch (FOPException e) {
			throw new FormatterException(e);
		} catch (ConfigurationException e) {
			throw new FormatterException(e);
		} catch (ExtensionException e) {
			throw new FormatterException(e);
		}
	}

	/**
	 * Installs fonts, listens for document handler events, and builds one IFBuilder per serial
	 * document. Each builder gets the running page total, and its page count is added afterwards.
	 * The method ends the document unless view-only, and always detaches the handler from the
	 * fonts setup in the outer finally.
	 */
	public int format(SourceContent source, DocumentMetadata docMetadata, List errors,
			IFDocumentHandler documentHandler, StructureTree structureTree) throws FormatterException, IOException {

		try {
			mFactory.setupFonts(documentHandler, mFormatterDestinationName == null ? mDestinationName
					: mFormatterDestinationName);
			try {
				int result = 0;        //the number of pages formatted
				// Needed by the four-argument stream variant, which passes null.
				if (structureTree == null)
					structureTree = new StructureTree();
				DocumentHandlerEventListener listener = new DocumentHandlerEventListener();
				FOUserAgent userAgent = getDestinationUserAgent(documentHandler);
				// Removed in the inner finally so the listener does not stay on a user agent that
				// may be reused by a print job.
				userAgent.getEventBroadcaster().addEventListener(listener);

				try {
					do {
						// The current page total is passed in, so with serial documents the second
						// builder starts after the first document's pages, for example 3 when the
						// first produced 3.
						final IFBuilder ifBuilder = new IFBuilder(userAgent, documentHandler, result, mPageRange, mFactory, mDestinationName, structureTree);
						final ViewVisitor visitor = ifBuilder.getViewVisitor();
						// The tree pass runs only when accessibility or structure-tree production
						// is enabled and the tree is not the empty singleton; otherwise null makes
						// runFormatting skip it.
						final ViewVisitor treeVisitor = (!userAgent.isAccessibilityEnabled() && !userAgent
								.isProduceStructureTree())
								|| structureTree == EmptyStructureTree.getInstance() ? null : ifBuilder
								.getTreeViewVisitor();
						runFormatting(source, docMetadata, visitor, treeVisitor, errors);
						result += ifBuilder.getPageCount();
					} while(!mSerialHandled && hasNextSerialDoc());
					if (!mBuildViewOnly)
						documentHandler.endDocument();
					// Clears any override, such as the one formatJobPart installs for later job
					// parts.
					userAgent.setDocumentHandlerOverride(null); // release document handler override
				return result;
				} finally {
					userAgent.getEventBroadcaster().removeEventListener(listener);
				}
			} finally {
				// Uses the same name as setupFonts above so setup and detach are paired.
				mFactory.detachDocumentHandler(documentHandler, mFormatterDestinationName == null ? mDestinationName
						: mFormatterDestinationName);
			}
		} catch (ViewVisitorException e) {
			throw new FormatterException(e);
		} catch (org.apache.fop.render.intermediate.IFException e) {
			throw new FormatterException(e);
		} catch (DocumentHandlerProcessingException e) {
			throw new FormatterException(e);
		} catch (RuntimeException e) {
			// Runtime failures are wrapped too; IOException is not caught here and reaches the
			// caller unwrapped.
			throw new FormatterException(e);
		} catch (FOPException e) {
			throw new FormatterException(e);
		} catch (ConfigurationException e) {
			throw new FormatterException(e);
		}
	}

	/**
	 * Prefers the user agent from the handler's context and falls back to this formatter's default
	 * user agent when the handler or its context gives none.
	 */
	public FOUserAgent getDestinationUserAgent(IFDocumentHandler documentHandler) throws FormatterException {
		FOUserAgent result = null;
		if (documentHandler != null) {
			IFContext context = documentHandler.getContext();
			if (context != null) {
				result = context.getUserAgent();
			}
		}
		try {
			return result == null ? getUserAgent() : result;
		} catch (FOPException e) {
			throw new FormatterException(e);
		} catch (ConfigurationException e) {
			throw new FormatterException(e);
		}
	}

	/**
	 * Prepares for a bigger print job. Creates a single document handler, post
	 * processors etc. from the first document in the job and keeps it in the
	 * context. The same document handler is reused to format the subsequent
	 * documents in the printjob. The items handled here are stored inside the
	 * context.
	 * 
	 * @param jobContext the PrintJobContext being populated
	 * 
	 * @return int the page count
	 * 
	 */
	public int formatJobPart(SourceContent source, DocumentMetadata docMetadata, List errors,
			PrintJobContext jobContext) throws FormatterException, IOException {
		// A null handler marks the first part of the job; the cast requires the job context to
		// hold a PrintJobDocumentHandler.
		PrintJobDocumentHandler documentHandler = (PrintJobDocumentHandler) jobContext.getDocumentHandler();
		if (documentHandler == null) {
			// The job's extension context is named with the short document name, unlike the full
			// name used by the serial format loop.
			getExtensionContext().setDocumentName(docMetadata.getDocumentName().getName());
			this.mDocumentName = docMetadata.getDocumentName();
			PostProcessor postProcessor = getPostProcessor();
			if (postProcessor == null)
				throw new FormatterException("No post-processor instance specified.");
			OutputStream output;
			try {
				output = postProcessor.prepareOutputStream();
			} catch (ExtensionException e) {
				throw new FormatterException(e);
			}
			try {
				// here we set up output & pps
				documentHandler = new PrintJobDocumentHandler(getDelegatingDocumentHandler(output, getDestination()
						.getRendererMimeType()));
				documentHandler.setContext(new IFContext(getUserAgent()));
			} catch (FOPException e) {
				throw new FormatterException(e);
			} catch (ConfigurationException e) {
				throw new FormatterException(e);
			} catch (org.apache.fop.render.intermediate.IFException e) {
				throw new FormatterException(e);
			} catch (ExtensionException e) {
				throw new FormatterException(e);
			}
			jobContext.setDocumentHandler(documentHandler);
			jobContext.setPostProcessors(mPostProcessors.toArray(new PostProcessor[mPostProcessors.size()]));
			// The job keeps a wrapped OCL handler that later parts install on their formatter.
			jobContext.setOclHandler(new PrintJobOclHandler(getOclHandler()));
			jobContext.setExtensionContext(getExtensionContext());
		} else {
			// Later parts unwrap FOP delegating handlers down to the first non-delegating or
			// CommonDocumentHandler and install it as the user agent override; the core format
			// method clears that override when it finishes.
			IFDocumentHandler actualHandler = documentHandler;
			while (actualHandler instanceof org.apache.fop.render.intermediate.util.DelegatingIFDocumentHandler
					&& !(actualHandler instanceof CommonDocumentHandler))
				actualHandler = ((org.apache.fop.render.intermediate.util.DelegatingIFDocumentHandler) actualHandler).getDelegateHandler();
			getDestinationUserAgent(actualHandler).setDocumentHandlerOverride(actualHandler);
			// Registers the job's context under its destination name, so lookups by that name in
			// this formatter return the shared context.
			if (jobContext.getExtensionContext() != null) {
				this.mExtensionContexts.put(jobContext.getExtensionContext().getDestination().getName(),
					jobContext.getExtensionContext());
			}
		}
		// One structure tree is shared by all parts of the job and is created with the first part.
		StructureTree structureTree = jobContext.getStructureTree();
		if (structureTree == null) {
			structureTree = new StructureTree();
			jobContext.setStructureTree(structureTree);
		}
		// Also binds the handler to this formatter's primary extension context.
		setOclHandler(jobContext.getOclHandler());
		int pageCount = format(source, docMetadata, errors, documentHandler, structureTree);
		// Records the pass-errors decision of this part's formatting and appends its errors to the
		// job.
		jobContext.setPassErrors(mPassErrors);
		jobContext.addErrors(errors);
		return pageCount;
	}

	/**
	 * Sets the view-only flag for the duration of the call and restores the previous value in
	 * finally. Fonts are set up on a throwaway handler, and runFormatting receives no visitors, so
	 * only the document view is returned.
	 */
	public DocumentView formatView(SourceContent source, DocumentMetadata docMetadata, List errors)
			throws FormatterException {
		boolean oldBuildViewOnly = this.mBuildViewOnly;
		mBuildViewOnly = true;
		try {
			DummyDocumentHandler docHandler = new DummyDocumentHandler(getUserAgent(mDestinationName), getDestination()
					.getRendererMimeType());
			docHandler.setContext(new IFContext(getUserAgent(mDestinationName)));
			mFactory.setupFonts(docHandler, mDestinationName);
			return runFormatting(source, docMetadata, null, null, errors);
		} catch (FOPException e) {
			throw new FormatterException(e);
		} catch (IOException e) {
			throw new FormatterException(e);
		} catch (ViewVisitorException e) {
			throw new FormatterException(e);
		} catch (ConfigurationException e) {
			throw new FormatterException(e);
		} finally {
			mBuildViewOnly = oldBuildViewOnly;
		}
	}
	
	/** A dummy IF document handler which stores a mimetype */
	private static class DummyDocumentHandler extends AbstractBinaryWritingIFDocumentHandler implements
			IFDocumentHandler {

		private final IFDocumentHandlerConfigurator mConfigurator;
		private final String mMimeType;

		public DummyDocumentHandler(FOUserAgent ua, String mimeType) {
			this.mConfigurator = new PrintRendererConfigurator(ua);
			this.mMimeType = mimeType;
		}

		public IFDocumentHandlerConfigurator getConfigurator() {
			return this.mConfigurator;
		}

		public boolean supportsPagesOutOfOrder() {
			return true;
		}

		public String getMimeType() {
			return this.mMimeType;
		}

		public void endPageSequence() throws org.apache.fop.render.intermediate.IFException {
			// do nothing
		}

		public void startPage(int index, String name, String pageMasterName, Dimension size)
				throws org.apache.fop.render.intermediate.IFException {
			// do nothing
		}

		public void endPage() throws org.apache.fop.render.intermediate.IFException {
			// do nothing
		}

		public void handleExtensionObject(Object extension) throws org.apache.fop.render.intermediate.IFException {
			// do nothing
		}

		protected IFPainter internalStartPageContent() throws IFException {
			return null;
		}
	}

	/**
	 * Builds the view model from the source with resolvers and configuration for the effective
	 * destination, then applies the custom visitor and stores the serial state for the next call.
	 * After closing the source it runs the tree visitor and then the main visitor unless
	 * view-only, and finally recomputes mPassErrors.
	 */
	private DocumentView runFormatting(SourceContent source, DocumentMetadata docMetadata, ViewVisitor visitor,
			ViewVisitor treeVisitor, List errors) throws FOPException, IOException, ViewVisitorException,
			FormatterException, ConfigurationException {
		final DocumentViewHelper documentViewHelper = new DocumentViewHelper();

		final IResourceProvider resourceProvider = this.mFactory.getResourceProvider();
		final String formatterDestination = this.mFormatterDestinationName == null ? this.mDestinationName
				: this.mFormatterDestinationName;
		final BitmapImageResolver bitmapImageResolver = this.mFactory.getBitmapImageResolver(formatterDestination);

		// collect errors in the list variable "errors"
		final DocumentViewHelper.ErrorResult errorResult = new DocumentViewHelper.ErrorResult(errors, 0);
		long startTime = System.currentTimeMillis();
		
		// The previous call's serial state is handed in so the builder continues with the next
		// serial record; the state read back afterwards drives hasNextSerialDoc.
		documentViewHelper.setSerialState(this.mSerialState);
		final DocumentView documentView = documentViewHelper.buildDocumentView(source, formatterDestination,
				this.mAdditionalDestinationsNames, this.mUserInformation, docMetadata, this.mFactory.getReaderConfiguration(formatterDestination, this.mDebugger),
				bitmapImageResolver, this.mFactory.getBarcodeImageResolver(formatterDestination), resourceProvider, this.getOclHandler(),
				this.mFactory.getFormatterConfiguration(), this.mFactory.getHyphenationEngine(), errorResult,
				this.mOnErrorModelName, mEditorMode, mNeedEmbedImages, mResolveStaticSections, mIgnoreFirstSpaceBefore, getStaticSectionViewProvider());
		// The custom visitor runs on every built view, including in view-only mode.
		if(getCustomViewVisitor() != null)
			documentView.visit(getCustomViewVisitor());
		
		this.mSerialState = documentViewHelper.getSerialState();
		
		if (Debug.isTraceEnabled()) {	
			long done = System.currentTimeMillis();
			DocumentName documentName = docMetadata.getDocumentName();
			Debug.message("Building view model for document " + documentName + " took : "
					+ (done - startTime), 5);
		}

		// The source is closed once the view model exists and before any output is generated.
		source.close();

		if (!mBuildViewOnly) {
			// formatter buildviewonly property false build an IF
			startTime = System.currentTimeMillis();
			// The structure tree pass must come before the main visitor.
			if (treeVisitor != null)
				documentViewHelper.visitDocumentView(documentView, treeVisitor);
			documentViewHelper.visitDocumentView(documentView, visitor);
			if (Debug.isTraceEnabled()) {			
				long done = System.currentTimeMillis();
				DocumentName documentName = docMetadata.getDocumentName();
				Debug.message("Generating the target format for document " + documentName + " took : "
								+ (done - startTime), 5);
			}
		}
		// Example: switch 0 with maximum error 0 gives false and with maximum error 2 gives true;
		// switch 2 always gives true; switch 1 gives false.
		this.mPassErrors = (this.mPrintAllSwitch == 2)
				|| ((this.mPrintAllSwitch == 0) && (errorResult.getMaxFmtErr() != 0));
		return documentView;
	}

	/**
	 * Each call returns a new provider that looks up static sections in the registry by URL, using
	 * the primary destination name and the factory's resource provider.
	 */
	private StaticSectionViewProvider getStaticSectionViewProvider() {
		return new StaticSectionViewProvider() {
			@Override
			public DocumentView getStaticSectionDocumentView(String url, boolean usedOnFirstPage) throws FormatterException {
				final StaticSection section = StaticSectionRegistry.getInstance().getStaticSection(url, MTextFormatter.this.mDestinationName,
						MTextFormatter.this.mFactory.getResourceProvider());
				return section.getDocumentView(mFactory, usedOnFirstPage);
			}
		};
	}
	
	/**
	 * Returns the {@link OCLHandler} to be used by this formatter. With
	 * additional destinations the handlers of all destinations are combined
	 * into a delegating handler.
	 * 
	 * @return Returns the handler.
	 * @throws FormatterException
	 *             On error retrieving the handler.
	 */
	OCLHandler getOclHandler() throws FormatterException {
		// Resolved once: the primary destination's handler is used unless the destination name is
		// empty. When additional destinations exist, all non-null handlers are combined, primary
		// first. If nothing is found, the field stays null and the lookup is repeated on the next
		// call.
		if (this.mOclHandler == null) {
			if (!"".equals(this.mDestinationName)) {
				try {
					setOclHandler(getDestination().getOCLHandler());
				} catch (ConfigurationException e) {
					throw new FormatterException(e);
				}
			}
			final List<OCLHandler> oclHandlers = new ArrayList<OCLHandler>();
			if (this.mOclHandler != null) {
				oclHandlers.add(this.mOclHandler);
			}
			if (this.mAdditionalDestinationsNames != null && this.mAdditionalDestinationsNames.length > 0) {
				final String[] additionalNames = this.mAdditionalDestinationsNames;
				for (int length = additionalNames.length, i = 0; i < length; ++i) {
					final String additionalDestName = additionalNames[i];
					try {
						FormatterDestination formatterDestination = this.mFactory.getFormatterDestination(additionalDestName);
						OCLHandler handler = formatterDestination.getOCLHandler();
						if (handler != null) {
							// Each additional destination's handler is bound to its own
							// destination's extension context, not the primary one.
							setupExtensionContext(handler, formatterDestination);
							oclHandlers.add(handler);
						}
					} catch (ConfigurationException e) {
						throw new FormatterException("Error retrieving OCLHanlder from destination ("+additionalDestName+".", e);
					}
				}
				// Assigned directly rather than through setOclHandler, so the delegating wrapper
				// itself is not given a context.
				this.mOclHandler = new DelegatingOCLHandler(oclHandlers.toArray(new OCLHandler[] {}));
			}
		}
		return this.mOclHandler;
	}

	/**
	 * Sets the {@link OCLHandler} to be used by this formatter. This method is
	 * not intended for generic clients.
	 * 
	 * @param oclHandler
	 *            The OCLHandler to set.
	 */
	public void setOclHandler(OCLHandler oclHandler) throws FormatterException {
		// Null is accepted and simply clears the handler.
		this.mOclHandler = oclHandler;
		setExtensionContext(oclHandler);
	}

	/**
	 * Sets the formatter handler context.
	 * 
	 * @param extension
	 *            The ExtensionHandler to set.
	 * @throws FormatterException
	 *             On error setting extension context.
	 */
	private void setExtensionContext(Extension extension) throws FormatterException {
		// A null extension is ignored.
		if (extension != null) {
			try {
				extension.setContext(getExtensionContext());
			} catch (ExtensionException e) {
				throw new FormatterException("Error setting extension handler context.", e);
			}
		}
	}
	
	/**
	 * Sets the formatter extension handler context.
	 * 
	 * @param extension
	 *            The ExtensionHandler to set.
	 * @param destination
	 *            The Formatter destination.
	 * @throws FormatterException
	 *             On error setting extension context.
	 */
	private void setupExtensionContext(Extension extension, FormatterDestination destination) throws FormatterException {
		if (extension != null) {
			try {
				extension.setContext(getExtensionContext(destination));
			} catch (ExtensionException e) {
				throw new FormatterException("Error setting extension handler context.", e);
			}
		}
	}

	/**
	 * Instructs formatter only to modify the viewmodel but not to build an
	 * intermediate format.
	 * 
	 * @param buildViewOnly
	 *            the flag
	 */
	public void setBuildViewOnly(boolean buildViewOnly) {
		this.mBuildViewOnly = buildViewOnly;
	}

	/**
	 * @return Returns the post-processor instance which will be used to convert
	 *         this document. If no explicit post-processor instance has been
	 *         set and a destination name was configured during creation of this
	 *         formatter the direct formatter-destination configuration of this
	 *         destination will be used to obtain a post-processor instance.
	 * @throws FormatterException
	 */
	public PostProcessor getPostProcessor() throws FormatterException {
		// With an empty destination name nothing is looked up and null is returned, which makes
		// the format methods throw.
		if (mPostProcessor == null) {
			if (!"".equals(mDestinationName)) {
				try {
					setPostProcessor(getDestination().getPostProcessor());
				} catch (ConfigurationException e) {
					throw new FormatterException(e);
				}
			}
		}
		return mPostProcessor;
	}

	/**
	 * @param handler The post-processor handler instance to be used by this
	 * formatter. This method should not be called by generic clients.
	 */
	public void setPostProcessor(PostProcessor handler) throws FormatterException {
		// Each non-null handler is appended, so repeated calls accumulate post-processors until
		// clearPostProcessors runs.
		this.mPostProcessor = handler;
		setExtensionContext(handler);
		if (handler != null) {
			mPostProcessors.add(handler);
		}
	}
	
	public void clearPostProcessors() {
		mPostProcessor = null;
		mPostProcessors.clear();
	}

	/**
	 * Retrieves the configured post processor for the supplied destination.
	 * 
	 * @param formatterDestination
	 * @return PostProcessor the configured post processor or null if none was
	 *         configured.
	 * @throws ConfigurationException
	 *             on error retrieving the post processor.
	 * @throws FormatterException 
	 */
	private PostProcessor getPostProcessor(FormatterDestination formatterDestination) throws ConfigurationException, FormatterException {
		// The context is bound before returning; a null post-processor is passed through and the
		// caller decides what to do.
		PostProcessor postProc = formatterDestination.getPostProcessor();
		setupExtensionContext(postProc, formatterDestination);
		return postProc;
	}

	/**
	 * @return Returns the factory instance which will be used to convert this
	 *         document.
	 */
	public FOPFactoryHolder getFactory() {
		return mFactory;
	}

	public FormatterExtensionContext getExtensionContext() throws FormatterException {
		return getExtensionContext(getDestination());
	}
	
	/**
	 * @return The extension context of the supplied destination, created on
	 *         first use.
	 */
	private FormatterExtensionContext getExtensionContext(FormatterDestination destination) {
		// A new context gets the destination, the document origin entry in its user data and, if
		// known, the short document name, and is cached under the destination name.
		FormatterExtensionContext result = mExtensionContexts.get(destination.getName());
		if (result == null) {
			result = new FormatterExtensionContext(mFactory.getResourceProvider());
			result.setDestination(destination);
			result.getUserData().put("OMS_DOCUMENT_ORIGIN", "M/TEXT");
			if (mDocumentName != null)
				result.setDocumentName(this.mDocumentName.getName());
			mExtensionContexts.put(destination.getName(), result);
		}
		return result;
	}

	/**
	 * @return The extension context for the supplied destination or null if no
	 *         such context exists.
	 */
	public FormatterExtensionContext getExtensionContext(String destinationName) {
		// Only looks up an existing context; unlike the overload taking a destination, nothing is
		// created.
		return mExtensionContexts.get(destinationName);
	}

	/**
	 * Set the destination of the template (used for formatter destination dependent)
	 * @param destination name
	 */	
	public void setFormatterDestinationName(String destination) {
		this.mFormatterDestinationName = destination;
	}

	/** Sets the PRINT_ALL parameter of the destination.
	 * @param printAllSwitch
     */
	public void setPrintAllSwitch(int printAllSwitch) {
		// See the field for how the values 0 and 2 affect error passing.
		mPrintAllSwitch = printAllSwitch;
	}

	public void setOnErrorModelName(String onErrorModelName) {
		this.mOnErrorModelName = onErrorModelName;
	}
	
	public ViewVisitor getCustomViewVisitor() {
		return mCustomViewVisitor;
	}

	/**
	 * Sets a custom ViewVisitor which will be used in addition to the default ViewVisitor of the formatter.
	 * @param viewVisitor the additional visitor.
	 */
	public void setCustomViewVisitor(ViewVisitor viewVisitor) {
		mCustomViewVisitor = viewVisitor;
	}
	
	public PageRange getPageRange() {
		return mPageRange;
	}

	/**
	 * Sets the page range specification to be used for formatting.
	 * @param pageRange to use.
	 */
	public void setPageRange(PageRange pageRange) {
		mPageRange = pageRange;
	}

	public boolean isEditorMode() {
		return mEditorMode;
	}

	public void setEditorMode(boolean editorMode) {
		mEditorMode = editorMode;
	}
	
	public String[] getAdditionalDestinationsNames() {
		return mAdditionalDestinationsNames;
	}
	
	public void setAdditionalDestinationsNames(String[] additionalDestinationsNames) {
		this.mAdditionalDestinationsNames = additionalDestinationsNames;
	}

	public void setNeedEmbedImages(boolean needEmbedImages) {
		this.mNeedEmbedImages = needEmbedImages;
	}

	public void setResolveStaticSections(boolean resolveStaticSections) {
		this.mResolveStaticSections = resolveStaticSections;
	}

	public void setIgnoreFirstSpaceBefore(boolean ignoreFirstSpaceBefore) {
		this.mIgnoreFirstSpaceBefore = ignoreFirstSpaceBefore;
	}
}
