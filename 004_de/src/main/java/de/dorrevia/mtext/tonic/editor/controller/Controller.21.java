package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningExecutorFactory;
import de.dorrevia.mtext.tonic.data.script.AttachmentSectionParams;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFindingVisitor;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessageCreateParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.AttachmentInfoActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.EmbedObjectActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ExecuteCustomActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ExecuteDataProvisioningActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.PutAttachmentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManagerContext;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.ui.common.ContributionLanguage;
import de.dorrevia.mtext.tonic.ui.common.DialogHandlerListener;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.LocalizedStrings;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
		RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {

	private final LocalizedStrings mMessages;
	private Logger mLogger; 
	
	private ContributionLanguage mContributionLanguage = null;
	private String[] mUserRoles = UserRolesContext.EMPTY;
	protected Document mDocument;
	
	private final List<ControllerEventListener> mControllerListeners = new ArrayList<>();

	/**
	 * These initializers run during construction. An override of createFormatterEventListener runs
	 * before subclass fields are set, and the handlers below receive a controller whose
	 * constructor has not finished.
	 */
	protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

	private SpellCheckManager mSpellCheckManager; 
	
	protected final UndoManager mUndoManager;

	private final Caret mCaret = new Caret();
	
	private Part mCurrentPart;
	
	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	protected final ActionStateManager mActionManager;

	private final DocumentReformatHandler mDocumentReformatHandler = new DocumentReformatHandler(this);
	
	private Language mDefaultDocumentLanguage;

	private AbstractUIContributionManager.ActionScriptHandler mActionScriptHandler;
	
	private final ResourceLoader mResourceLoader;

	private boolean mUndoExecutedFlag = false;
	
	private boolean mReadOnly;

	private IDialogManager mDialogManager;
	
	private boolean mDocumentNew = false;
	
	private Queue<GuideContributionInstance> mOnCloseActionLinkQueue;
	
	protected void registerResourceLoadListeners(FormatterFactory formatterFactory) {
		mDocumentReformatHandler.connect(formatterFactory.getAttachmentService());
		mDocumentReformatHandler.connect(formatterFactory.getImageService());
		mDocumentReformatHandler.connect(ServiceRegistry.getInstance().getService(DataProvisioningExecutorFactory.class));
	}
	
	public String formatMessage(String messageKey, String... parameters) {
		return mMessages.formatString(messageKey, parameters);
	}
	
	public void handleEditorMouseOver(EditableView view, int xOffset, int yOffset) {
		fireViewMouseOver(view, xOffset, yOffset);
	}

	private void fireViewMouseOver(EditableView view, int xOffset, int yOffset) {
		for (ControllerEventListener l : mControllerListeners) {
			l.editorMouseOver(view, xOffset, yOffset);
		}
	}

	protected void handleUIContributionInsertion(final Element element, final UIContribution uiContribution)
			throws OperationFailedException {
		final Operation operation = getElementOperator().addUIContribution(new TreePosition(element), uiContribution);
		executeOperation(operation);
	}
	
	/**
	 * The before and after events enclose only the creation of the marker operation. The after
	 * event fires even if insertMarker throws, and then nothing is recorded.
	 */
	protected void handleMarkerInsertion(final Marker marker) throws OperationFailedException {
		fireBeforeOperationExecute();
		final Operation operation;
		try {
			operation = getElementOperator().insertMarker(marker, mTextSelectionHandler.getTextSelection(), getCurrentInstance());
			
		} finally {
			fireAfterOperationExecute();
		}
		// The operation is handed to addExecutedOperation, not executeOperation.
		addExecutedOperation(operation, null);
	}

	protected Element findElementByGeneratedId(String id) {
		return mFormatterListener.findElementByGeneratedId(id);
	}

	@Override
	public void showExceptionDialog(Exception exception) {
		mLogger.warn(exception.getMessage(), exception);
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(exception));
	}
	
	/**
	 * Unlike showExceptionDialog, both showErrorDialog variants drop the queued on-close actions.
	 */
	@Override
	public void showErrorDialog(String message) {
		// Clear queued on-close actions.
		mOnCloseActionLinkQueue = null;
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(message));
	}
	
	public void showErrorDialog(String message, DialogHandlerListener listener) {
		// Clear queued on-close actions.
		mOnCloseActionLinkQueue = null;
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(message), listener);
	}
	
	public Language getUIContributionLanguage() {
		// A null or unlisted setting falls back to the document language.
		if (mContributionLanguage == null) {
			return getDocumentLanguage();
		}
		switch (mContributionLanguage) {
			case DOCUMENT: return getDocumentLanguage();
			case USER: return getUserLanguage();
		}
		return getDocumentLanguage();
	}

	public void setActionScriptExecutor(AbstractUIContributionManager.ActionScriptHandler actionScriptHandler) {
		mActionScriptHandler = actionScriptHandler;
	}
	
	public void clearLastExecuteUndoFlag() {
		mUndoExecutedFlag = false;
	}

	/**
	 * On switching to read-only, the current spell check manager is pushed onto the context before
	 * the field is cleared, so it can be taken back later. On switching back, a manager is fetched
	 * only if none is set.
	 */
	public void setReadOnly(boolean readOnly) {
		mReadOnly = readOnly;
		mActionManager.setReadOnly(mDocument, readOnly);
		if (readOnly) {
			if (mSpellCheckManager != null)
				SpellCheckManagerContext.push(mSpellCheckManager);
			setSpellCheckManager(null);
		} else if (mSpellCheckManager == null) {
			setSpellCheckManager(SpellCheckManagerContext.get());
		}
	}
	
	public boolean isReadOnly() {
		return mReadOnly;
	}
	
	public Part getCurrentPart() {
		return mCurrentPart;
	}

	protected void handleUneditableRegion(RegionView source, ParentedView target) {

	}
	
	protected void fillEmptyContainer(ContainerElement container) {
		if (container == null) {
			return;
		}

		if (ElementFinder.hasContent(container, true)) {
			return;
		}

		// Decides whether the container is a strict ancestor of the designer root, which is only
		// possible when the root is not a Root. In that case the part behind the root's part ref
		// is filled instead of the container.
		final boolean useRoot;
		final Element designerRoot = getRoot();
		if (designerRoot instanceof Root) {
			useRoot = false;

		} else {
			Element parent = designerRoot.getParent();
			boolean root = false;
			while (parent != null) {
				if (parent.equals(container)) {
					root = true;
					break;
				}
				parent = parent.getParent();
			}
			useRoot = root;
		}

		if (useRoot) {
			if (designerRoot instanceof ContainerPartRef) {
				Par par = ElementFinder.findFirstVisibleDomElement(designerRoot, Par.class);
				// Temporary paragraph and span are created only when the part has no visible
				// paragraph.
				if (par == null) {
					par = Par.builder((ContainerElement)((ContainerPartRef) designerRoot).getPart())
							.setTemporary(true).build();
					Text.builder(Span.builder(par).setTemporary(true).build()).build();
				}
			} else if (designerRoot instanceof ParPartRef){
				handleEmptyPar((ParElement) ((ParPartRef) designerRoot).getPart());
			}
		} else {
			final Par par = ElementFinder.findFirstVisibleDomElement(container, Par.class);
			if (par == null) {
				handleEmptyContainer(container);
			} else {
				handleEmptyPar(par);
			}
		}

		// Reached whenever the container had no content, even if nothing was created.
		reformatDocument(false);
	}

	/**
	 * An existing visible span is reused as is and only gets a Text if it has no children. The
	 * Text element is never marked temporary.
	 */
	private void handleEmptyPar(ParElement par) {
		Span span = ElementFinder.findFirstVisibleDomElement(par, Span.class);
		if (span == null) {
			span = Span.builder(par).setTemporary(true).build();
			Text.builder(span).build();
		} else if (span.getChildCount() == 0) {
			Text.builder(span).build();
		}
	}

	private void handleEmptyContainer(ContainerElement container) {
		final Par par = Par.builder(container).setTemporary(true).build();
		Text.builder(Span.builder(par).setTemporary(true).build()).build();
	}

	protected void updateActionManagerDefaultStyles(Iterable<StyleCollection> defaultStyles) {
		final Language userLanguage = getUserLanguage();
		mActionManager.setDefaultStyles(defaultStyles, userLanguage);
	}

	public ResourceLoader getResourceLoader() {
		return mResourceLoader;
	}
	
	public DocumentReformatHandler getDocumentReformatHandler() {
		return mDocumentReformatHandler;
	}
	protected boolean hasPendingFormatterRequests() {
		return mDocumentReformatHandler.hasPendingFormatterRequests();
	}
	
	public void setDialogManager(IDialogManager dialogManager) {
		mDialogManager = dialogManager;
	}
	
	/**
	 * A null path marks the document as new and leaves the previous name parameter untouched.
	 */
	public void setDocumentName(String originalPath) {
		mDocumentNew = originalPath == null;
		if (originalPath != null) {
			mActionManager.setActionParameter(ActionCode.DOCUMENT_NAME, DocumentName.fromPath(originalPath).getName());
		}
		// Saving is enabled if the document is modified or still in a temporary state.
		mActionManager.setSaveState(mUndoManager.isDocumentModified() || mUndoManager.isDocumentInTemporaryState());
	}

	private void putAttachment(PutAttachmentActionParameter data) throws OperationFailedException {
		
		// Without data or an embedded URI nothing is inserted here; the request is passed to the
		// controller listeners as DOCUMENT_PUT_ATTACHMENT.
		if (data != null && data.getEmbeddedAttachmentURI() != null) {
			// The page range falls back to the default unless the parameters give one. Null page
			// size and null style name mean those properties are left unchanged on an existing
			// section.
			String pageRange = ElementOperator.DEFAULT_PAGE_RANGE;
			Boolean useOriginalPageSize = null;
			String parentStyleName = null;
			AttachmentSectionParams attachmentSectionParams = data.getAttachmentSectionParams();
			if (attachmentSectionParams != null) {
				if (attachmentSectionParams.getPageRange() != null) {
					pageRange = attachmentSectionParams.getPageRange();
				}
				useOriginalPageSize = attachmentSectionParams.isUseOriginalPageSize();
				parentStyleName = attachmentSectionParams.getStyleName();
			}
			
			DocumentPart insertIntoPart = null;
			// An empty part id is treated like a missing one.
			if (data.getDocumentPartId() != null && !data.getDocumentPartId().isEmpty()) {
				insertIntoPart = ElementFinder.getDocumentPartById(getDocument().getChildren(), data.getDocumentPartId());
			}
			
			
			// The search takes the first AttachmentSection under the target part, or under the
			// root if no part was found. If that section's id differs from the requested one, the
			// search continues to the next section whose id equals it. A null requested id never
			// matches, so a new section is inserted.
			Operation operation = null;
			ElementFindingVisitor visitor = new ElementFindingVisitor();
			AttachmentSection attSec = (AttachmentSection) 
					visitor.findElement(insertIntoPart != null ? insertIntoPart : getRoot(), AttachmentSection.class, true, 0, VisitorTarget.BOTH, true, true);
			if (attSec != null && (attSec.getId() == null || !attSec.getId().equals(data.getAttachmentSectionId()))) {
				attSec = (AttachmentSection) 
						visitor.findNextElementByPredicate(attSec, true, VisitorTarget.BOTH, (sec) -> {
							return ((AttachmentSection) sec).getId() != null && 
									((AttachmentSection) sec).getId().equals(data.getAttachmentSectionId());
						});
			}

			// An existing section is reused only if its id matches and, when a part id was given,
			// its direct parent is that DocumentPart. Otherwise a new section is inserted, even if
			// a section with that id sits deeper in the part.
			if (attSec != null && attSec.getId() != null && attSec.getId().equals(data.getAttachmentSectionId())
					&& (data.getDocumentPartId() == null || 
					(attSec.getParent() instanceof DocumentPart && data.getDocumentPartId().equals(((DocumentPart) attSec.getParent()).getId()))) ) {

				TreePosition position = new TreePosition(attSec);
				ComplexOperation complexOp = new ComplexOperation(false, position, position);
				complexOp.addOperation(attSec.setURL(data.getEmbeddedAttachmentURI(), mUserRoles));
				if (pageRange != null) {
					complexOp.addOperation(attSec.setPageRange(pageRange, mUserRoles));					
				}
				if (useOriginalPageSize != null) {
					complexOp.addOperation(attSec.changeStyleProperty(position, null, AttachmentProperties.ORIGINAL_PAGE_SIZES, useOriginalPageSize));
				}
				if (parentStyleName != null) {
					complexOp.addOperation(((AttachmentSectionStyle) attSec.getStyle()).changeReferencedStyleName(attSec, parentStyleName));
				}
				operation = complexOp.unwind();

			} else {
				// With a target part, the section is appended after the part's last child and uses
				// the part's first instance (index 0). Without one, the insert position is null
				// and the current instance is used, so placement comes from the caret.
				final TreePosition insertPosition;
				final AbstractPartInstance instance;
				if (insertIntoPart != null) {
					insertPosition = new TreePosition(new TreePosition(insertIntoPart), insertIntoPart.getChildCount());
					instance = insertIntoPart.getPartInstanceIndex().getPartInstance(insertIntoPart, 0);
				} else {
					insertPosition = null;
					instance = getCurrentInstance();
				}
				
				operation = getElementOperator().insertAttachmentSection(mCaret.getPosition(), insertPosition, data.getEmbeddedAttachmentURI(), instance, 
						data.getAttachmentSectionId(), pageRange, useOriginalPageSize, insertIntoPart == null, parentStyleName);
			}

			if (operation != null) {
				executeOperation(operation, false);
				
				// Move the caret to the operation's position and show the attachment
				mCaret.setPosition(operation.getPosition());
				goToAttachment();
			}
		} else {
			fireDocumentAction(ActionCode.DOCUMENT_PUT_ATTACHMENT, data);
		}
	}

	private void getAttachmentInfo(AttachmentInfoActionParameter data) throws OperationFailedException {
		fireDocumentAction(ActionCode.DOCUMENT_GET_ATTACHMENT_INFO, data);
	}

	private void executeDataProvisioning(ExecuteDataProvisioningActionParameter data) throws OperationFailedException {
		fireDocumentAction(ActionCode.DOCUMENT_EXECUTE_DATA_PROVISIONING, data);
	}

	private void executeCustomAction(ExecuteCustomActionParameter data) throws OperationFailedException {
		fireDocumentAction(ActionCode.DOCUMENT_EXECUTE_CUSTOM_ACTION, data);
	}

	private void embedObject(EmbedObjectActionParameter data) throws OperationFailedException {
		fireDocumentAction(ActionCode.DOCUMENT_EMBED_OBJECT, data);
	}

	private void changeAttachmentSectionRange(String data) throws OperationFailedException {
		final Element element = mCaret.getPosition().resolve(mDocument);
		if (element instanceof AttachmentSection) {
			final AttachmentSection attachmentSection = (AttachmentSection) element;
			final String originalValue = attachmentSection.getPageRange();
			try {
				// Null, empty or whitespace-only input becomes a null page range; other input is
				// trimmed, e.g. " 2-4 " becomes "2-4".
				String pageRange = data == null ? null : data.trim().length() == 0 ? null : data.trim();

				String resolvedPageRange  = getCurrentInstance().resolveDataNodeExpressions(pageRange, mDefaultDocumentLanguage, attachmentSection);

				AttachmentSection.AttachmentResourceKey key;
				final String uri = attachmentSection.getURL();
				final boolean isUserSpecified = !Utils.isEmpty(uri);
				// A section with its own URL is keyed by document base and that URL. Otherwise the
				// key derived from the section's data is kept and only its page range is swapped.
				if (isUserSpecified) {
					key = AttachmentSection.AttachmentResourceKey.create(getDocument().getBase(), uri, pageRange, resolvedPageRange);
				} else {
					key = attachmentSection.createResourceKey(getCurrentInstance(), getDocumentLanguage());
					key = key.changePageRange(pageRange, resolvedPageRange);
				}

				final ResourceLoadingService.AttachmentResourceListener listener = new ResourceLoadingService.AttachmentResourceListener() {

					@Override
					public void resourceLoaded(AttachmentSection.AttachmentResourceKey attkey, Pages resource) {
						try {
							// Check if there are pages for the limited range
							if (resource.getImages().size() > 0) {
								try {
									// Raw and resolved page range are changed together in one
									// ComplexOperation, so they always stay paired.
									final ComplexOperation op = new ComplexOperation(false);
									op.addOperation(((AttachmentSection) element).setPageRange(pageRange, mUserRoles));
									op.addOperation(((AttachmentSection) element).setResolvedPageRange(resolvedPageRange, mUserRoles));
									executeOperation(op);
								} catch (OperationFailedException e) {
									showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
								}
							} else {
								onAttachmentPageRangeChangeFailed(attachmentSection, originalValue, pageRange);
							}
						} finally {
							getAttachmentService().removeResourceListener(this);
						}
					}

					@Override
					public void resourceLoadFailed(AttachmentSection.AttachmentResourceKey attkey) {
						try {
							onAttachmentPageRangeChangeFailed(attachmentSection, originalValue, pageRange);
						} finally {
							getAttachmentService().removeResourceListener(this);
						}
					}

					@Override
					public void allResourcesLoaded() {
						getAttachmentService().removeResourceListener(this);
					}
				};
				// The listener is registered before load is called, so a callback fired during
				// load itself is not missed. Each callback removes the listener again, so it
				// handles at most one outcome.
				getAttachmentService().addResourceListener(listener);
				getAttachmentService().load(key);
			} catch (ResourceLoaderException e) {
				showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
			}
		}
	}
	
	private void onAttachmentPageRangeChangeFailed(AttachmentSection attachment, String originalValue, String value) {
		// Resets the action parameter to the range held before the change, so the UI shows the
		// value still in effect.
		mActionManager.setActionParameter(ActionCode.CHANGE_ATTACHMENT_PAGE_RANGE, originalValue);
		String uri = attachment.getURL();
		// Without a URL the data URI is named in the message instead; the URI may still be null.
		if (Utils.isEmpty(uri)) {
			DataUri dataUri = attachment.getDataUri();
			uri = dataUri == null ? null : dataUri.getUri();
		}
		showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(DOMMessagesService.Instance.get().invalidPageRange(value, uri)));
	}

	private <T, X extends PropertyGroup, E extends ContentElement> void changeAttachmentSectionStyle(
			Property<T, X> property, T value) throws OperationFailedException {
		// Only acts when the caret has an image selected that resolves to an AttachmentSection.
		// The unchecked cast to E is guarded by the instanceof check.
		if (mCaret.isImageSelected(mDocument)) {
			@SuppressWarnings("unchecked")
			final E element = (E) mCaret.getPosition().resolve(mDocument);
			if (element instanceof AttachmentSection) {
				executeOperation(element.changeStyleProperty(mCaret.getPosition(), null, property, value));
			}
		}
	}

	private void handleCreateAnnotation(Object data) throws OperationFailedException {
		// A String creates an annotation at the caret with the current text selection. A parameter
		// object brings its own position and selection. Any other value, including null, shows the
		// annotations instead.
		if (data instanceof String) {
			createAnnotation((String)data, mCaret.getPosition(), mTextSelectionHandler.getTextSelection());
			
		} else if (data instanceof AnnotationMessageCreateParameter) {
			final AnnotationMessageCreateParameter parameter = (AnnotationMessageCreateParameter)data;
			createAnnotation(parameter.getText(), parameter.getPosition(), parameter.getTextSelection());
			
		} else  {
			showAnnotations(data);
		}
	}
	
	
}
