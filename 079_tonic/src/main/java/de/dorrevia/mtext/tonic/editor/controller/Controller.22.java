package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.script.AttachmentSectionParams;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationType;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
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
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFindingVisitor;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessage;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessageCreateParameter;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessageEditParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.AttachmentInfoActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.EmbedObjectActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ExecuteCustomActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ExecuteDataProvisioningActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.PutAttachmentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.ResourceLoadListener;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.DocumentView;

public class Controller implements ModuleController<ControllerEventListener>, UndoManager.UndoAffectedRefResourcesProvider, PartInstanceProvider, RuntimeErrorHandler
{
  /**
   * Starts with no roles. These roles are passed to every attachment section change.
   */
  private String[]                  mUserRoles                   = UserRolesContext.EMPTY;

  protected Document                mDocument;
  private DocumentView              mDocumentView;

  private SpellCheckManager         mSpellCheckManager;
  protected final UndoManager       mUndoManager;
  private final Caret               mCaret                        = new Caret();

  private Part                      mCurrentPart;
  private Part                      mCurrentExtensionParentPart;

  protected final TextSelectionHandler     mTextSelectionHandler        = new TextSelectionHandler(this);
  protected final ActionStateManager mActionManager;

  private ElementOperator           mElementOperator;

  private final DocumentSelectionManager mDocumentSelection;
  private final DocumentReformatHandler mDocumentReformatHandler    = new DocumentReformatHandler(this);

  private Language                  mDocumentLanguage;
  private Language                  mDefaultDocumentLanguage;

  private final ResourceLoader      mResourceLoader;

  private IDialogManager            mDialogManager;

  protected boolean                 mShowingModelPreview;
  private AbstractModelPreviewManager mModelPreview;

  /**
   * Gives an empty container a temporary placeholder paragraph, span and text, then reformats. A
   * null container, or one that already has content, is left untouched.
   */
  protected void fillEmptyContainer(ContainerElement container)
  {
    if (container != null && !ElementFinder.hasContent(container, true))
    {
      boolean useRoot = false;
      Element designerRoot = getRoot();
      // When editing a part rather than the whole document, walk up from the designer root. If the
      // empty container is one of its ancestors, the placeholder must go into the root's own part,
      // because content added to the container would lie outside the edited root.
      if (!(designerRoot instanceof Root))
      {
        Element parent = designerRoot.getParent();
        while (parent != null)
        {
          if (parent.equals(container))
          {
            useRoot = true;
            break;
          }
          parent = parent.getParent();
        }
      }

      if (useRoot)
      {
        // If the root part already has a visible paragraph, nothing is added, even if that
        // paragraph has no span.
        if (designerRoot instanceof ContainerPartRef)
        {
          Par par = ElementFinder.findFirstVisibleDomElement(designerRoot, Par.class);
          if (par == null)
          {
            par = Par.builder((ContainerElement) ((ContainerPartRef) designerRoot).getPart())
                  .setTemporary(true).build();
            Text.builder((SpanItemParent) Span.builder(par).setTemporary(true).build()).build();
          }
        }
        else if (designerRoot instanceof ParPartRef)
          handleEmptyPar(((ParPartRef) designerRoot).getPart());
      }
      else
      {
        Par par = ElementFinder.findFirstVisibleDomElement(container, Par.class);
        if (par == null)
          handleEmptyContainer(container);
        else
          handleEmptyPar(par);
      }

      reformatDocument(false);
    }
  }

  /**
   * Makes sure the paragraph has a span with at least one text. Only a span created here is marked
   * temporary; an existing empty span just gets a text.
   */
  private void handleEmptyPar(ParElement par)
  {
    Span span = ElementFinder.findFirstVisibleDomElement(par, Span.class);
    if (span == null)
    {
      span = Span.builder(par).setTemporary(true).build();
      Text.builder(span).build();
    }
    else if (span.getChildCount() == 0)
      Text.builder(span).build();
  }

  private void handleEmptyContainer(ContainerElement container)
  {
    Par par = Par.builder(container).setTemporary(true).build();
    Text.builder((SpanItemParent) Span.builder(par).setTemporary(true).build()).build();
  }

  protected void updateActionManagerDefaultStyles(Iterable<StyleCollection> styles)
  {
    Language lang = getUserLanguage();
    mActionManager.setDefaultStyles(styles, lang);
  }

  public ResourceLoader getResourceLoader()
  {
    return mResourceLoader;
  }

  public DocumentReformatHandler getDocumentReformatHandler()
  {
    return mDocumentReformatHandler;
  }

  protected boolean hasPendingFormatterRequests()
  {
    return mDocumentReformatHandler.hasPendingFormatterRequests();
  }

  public void setDialogManager(IDialogManager dialogManager)
  {
    mDialogManager = dialogManager;
  }

  /**
   * True when setDocumentName was given no path.
   */
  private boolean mDocumentNew = false;

  /**
   * A null path marks the document as new and leaves the name parameter unchanged. Saving is
   * enabled while the document is modified or in a temporary state.
   */
  public void setDocumentName(String originalPath)
  {
    mDocumentNew = originalPath == null;
    if (originalPath != null)
      mActionManager.setActionParameter(ActionCode.DOCUMENT_NAME, DocumentName.fromPath(originalPath).getName());
    mActionManager.setSaveState(mUndoManager.isDocumentModified() || mUndoManager.isDocumentInTemporaryState());
  }

  /**
   * Without data or an embedded URI, the request is passed to listeners instead. Otherwise an
   * existing matching section is updated, or a new one is inserted.
   */
  private void putAttachment(PutAttachmentActionParameter data) throws OperationFailedException
  {
    if (data == null || data.getEmbeddedAttachmentURI() == null)
    {
      fireDocumentAction(ActionCode.DOCUMENT_PUT_ATTACHMENT, data);
      return;
    }

    // The page range falls back to the default and is replaced only by a non-null value. A null
    // page-size flag or style name leaves that setting unchanged.
    String pageRange = ElementOperator.DEFAULT_PAGE_RANGE;
    Boolean useOriginalPageSize = null;
    String parentStyleName = null;

    AttachmentSectionParams attachmentSectionParams = data.getAttachmentSectionParams();
    if (attachmentSectionParams != null)
    {
      if (attachmentSectionParams.getPageRange() != null)
        pageRange = attachmentSectionParams.getPageRange();

      useOriginalPageSize = attachmentSectionParams.isUseOriginalPageSize();

      parentStyleName = attachmentSectionParams.getStyleName();
    }

    DocumentPart insertIntoPart = null;
    // An empty part id is treated like no part id.
    if (data.getDocumentPartId() != null && !data.getDocumentPartId().isEmpty())
    {
      insertIntoPart = ElementFinder.getDocumentPartById(getDocument().getChildren(), data.getDocumentPartId());
    }

    Operation operation = null;
    ElementFindingVisitor visitor = new ElementFindingVisitor();
    // Take the first attachment section below the target part, or below the root. If its id
    // differs from the requested one, keep searching forward for a section whose id matches.
    AttachmentSection attSec = (AttachmentSection) visitor.findElement(insertIntoPart != null ? insertIntoPart : getRoot(), AttachmentSection.class, true, 0, VisitorTarget.BOTH, true, true);
    if (attSec != null && (attSec.getId() == null || !attSec.getId().equals(data.getAttachmentSectionId())))
      attSec = (AttachmentSection) visitor.findNextElementByPredicate(attSec, true, VisitorTarget.BOTH, (sec) -> {
        return ((AttachmentSection)sec).getId() != null && ((AttachmentSection)sec).getId().equals(data.getAttachmentSectionId());
      });

    // Update in place only when the ids match and, if a part id was given, the section's direct
    // parent is that part. Otherwise a new section is inserted, even when a section with the same
    // id exists in another part.
    if (attSec != null && attSec.getId() != null && attSec.getId().equals(data.getAttachmentSectionId()) &&
            (data.getDocumentPartId() == null ||
            attSec.getParent() instanceof DocumentPart && data.getDocumentPartId().equals(((DocumentPart)attSec.getParent()).getId())))
    {
      TreePosition position = new TreePosition(attSec);
      // All changes are collected in one ComplexOperation positioned at the section.
      ComplexOperation complexOp = new ComplexOperation(false, position, position);
      complexOp.addOperation(attSec.setURL(data.getEmbeddedAttachmentURI(), mUserRoles));
      if (pageRange != null)
        complexOp.addOperation(attSec.setPageRange(pageRange, mUserRoles));

      if (useOriginalPageSize != null)
        complexOp.addOperation(attSec.changeStyleProperty(position, null, AttachmentProperties.ORIGINAL_PAGE_SIZES, useOriginalPageSize));

      if (parentStyleName != null)
        complexOp.addOperation(((AttachmentSectionStyle)attSec.getStyle()).changeReferencedStyleName(attSec, parentStyleName));

      operation = complexOp.unwind();
    }
    else
    {
      TreePosition insertPosition = null;
      AbstractPartInstance instance = null;
      if (insertIntoPart != null)
      {
        // Append after the last child of the part, in the part's first instance.
        insertPosition = new TreePosition(new TreePosition(insertIntoPart), insertIntoPart.getChildCount());
        instance = insertIntoPart.getPartInstanceIndex().getPartInstance(insertIntoPart, 0);
      }
      else
        instance = getCurrentInstance();

      operation = getElementOperator().insertAttachmentSection(mCaret.getPosition(), insertPosition, data.getEmbeddedAttachmentURI(), instance,
              data.getAttachmentSectionId(), pageRange, useOriginalPageSize, insertIntoPart == null, parentStyleName);
    }

    // After executing, move the caret to the operation's position and show the attachment.
    if (operation != null)
    {
      executeOperation(operation, false);
      mCaret.setPosition(operation.getPosition());
      goToAttachment();
    }
  }

  private void getAttachmentInfo(AttachmentInfoActionParameter data) throws OperationFailedException
  {
    fireDocumentAction(ActionCode.DOCUMENT_GET_ATTACHMENT_INFO, data);
  }

  private void executeDataProvisioning(ExecuteDataProvisioningActionParameter data) throws OperationFailedException
  {
    fireDocumentAction(ActionCode.DOCUMENT_EXECUTE_DATA_PROVISIONING, data);
  }

  private void executeCustomAction(ExecuteCustomActionParameter data) throws OperationFailedException
  {
    fireDocumentAction(ActionCode.DOCUMENT_EXECUTE_CUSTOM_ACTION, data);
  }

  private void embedObject(EmbedObjectActionParameter data) throws OperationFailedException
  {
    fireDocumentAction(ActionCode.DOCUMENT_EMBED_OBJECT, data);
  }

  /**
   * Acts only when the caret resolves to an AttachmentSection. The range is stored after the
   * attachment has been loaded with it, not right away.
   */
  private void changeAttachmentSectionRange(String data) throws OperationFailedException
  {
    final Element element = mCaret.getPosition().resolve(mDocument);

    if (element instanceof AttachmentSection)
    {
      AttachmentSection attachmentSection = (AttachmentSection) element;

      final String originalValue = attachmentSection.getPageRange();
      try
      {
        // A blank or whitespace-only input becomes null. Other input is trimmed, for example " 1-3
        // " becomes "1-3".
        final String pageRange = data == null ? null : (data.trim().length() == 0 ? null : data.trim());
        String resolvedPageRange = getCurrentInstance().resolveDataNodeExpressions(
          pageRange, 
          mDefaultDocumentLanguage,
          attachmentSection);

        AttachmentSection.AttachmentResourceKey key;
        final String uri = attachmentSection.getURL();
        // A section without a URL takes its key from the current instance and document language.
        // Otherwise the key comes from the document base and the URL.
        if (Utils.isEmpty(uri))
        {
          key = attachmentSection.createResourceKey(getCurrentInstance(), getDocumentLanguage());
          key = key.changePageRange(pageRange, resolvedPageRange);
        }
        else
          key = AttachmentSection.AttachmentResourceKey.create(getDocument().getBase(), uri, pageRange, resolvedPageRange);

        // Every callback removes this listener, so it handles exactly one load outcome.
        ResourceLoadingService.AttachmentResourceListener listener = new ResourceLoadingService.AttachmentResourceListener()
          {

          @Override
          public void resourceLoaded(AttachmentSection.AttachmentResourceKey attkey, Pages resource)
          {
            try
            {
              // The new range is applied only if loading with it produced at least one page image.
              // An empty result counts as invalid.
              if (resource.getImages().size() > 0)
              {
                try
                {
                  // The page range and its resolved form are set in one operation, so they cannot
                  // get out of step.
                  ComplexOperation op = new ComplexOperation(false);
                  op.addOperation(((AttachmentSection)element).setPageRange(pageRange, Controller.this.mUserRoles));
                  op.addOperation(((AttachmentSection)element).setResolvedPageRange(resolvedPageRange, Controller.this.mUserRoles));
                  executeOperation(op);
                }
                catch (OperationFailedException e)
                {
                  showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
                }
              }
              else
                onAttachmentPageRangeChangeFailed(attachmentSection, originalValue, pageRange);
            }
            finally
            {
              getAttachmentService().removeResourceListener(this);
            }
          }
          @Override
          public void resourceLoadFailed(AttachmentSection.AttachmentResourceKey attkey)
          {
            try
            {
              onAttachmentPageRangeChangeFailed(attachmentSection, originalValue, pageRange);
            }
            finally
            {
              getAttachmentService().removeResourceListener(this);
            }
          }

          public void allResourcesLoaded()
          {
            getAttachmentService().removeResourceListener(this);
          }
        };

        // The listener is registered before load() starts, so a result delivered during the call
        // still reaches it.
        getAttachmentService().addResourceListener((ResourceLoadListener) listener);
        getAttachmentService().load(key);
      }
      catch (ResourceLoaderException e)
      {
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
      }
    }
  }

  /**
   * Restores the action parameter to the previous range. The error names the URL, or the data URI
   * when the URL is empty; that URI may be null.
   */
  private void onAttachmentPageRangeChangeFailed(AttachmentSection attachment, String originalValue, String value)
  {
    mActionManager.setActionParameter(ActionCode.CHANGE_ATTACHMENT_PAGE_RANGE, originalValue);
    String uri = attachment.getURL();
    if (Utils.isEmpty(uri))
    {
      DataUri dataUri = attachment.getDataUri();
      uri = (dataUri == null ? null : dataUri.getUri());
    }
    showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(DOMMessagesService.Instance.get().invalidPageRange(value, uri)));
  }

  /**
   * No-op unless the caret has an image selected and that element is an AttachmentSection.
   */
  private <T, X extends PropertyGroup, E extends ContentElement> void changeAttachmentSectionStyle(Property<T, X> property, T value) throws OperationFailedException
  {
    if (mCaret.isImageSelected(mDocument))
    {
      ContentElement element = (ContentElement) mCaret.getPosition().resolve(mDocument);

      if (element instanceof AttachmentSection)
      {
        Operation operation = element.changeStyleProperty(mCaret.getPosition(), null, property, value);
        executeOperation(operation);
      }
    }
  }

  /**
   * A String creates an annotation at the caret with the current selection. A create parameter
   * brings its own text, position and selection. Any other value is passed on to show annotations.
   */
  private void handleCreateAnnotation(Object data) throws OperationFailedException
  {
    if (data instanceof String)
    {
      createAnnotation((String) data, mCaret.getPosition(), mTextSelectionHandler.getTextSelection());
    }
    else
    {
      if (data instanceof AnnotationMessageCreateParameter)
      {
        AnnotationMessageCreateParameter parameter = (AnnotationMessageCreateParameter) data;
        createAnnotation(parameter.getText(), parameter.getPosition(), parameter.getTextSelection());
      }
      else
        showAnnotations(data);
    }
  }

  protected void createAnnotation(String text, TreePosition position, TextSelection selection) throws OperationFailedException
  {
    Operation operation = getElementOperator().createAnnotation(position, selection, text, AnnotationType.DOCUMENT);
    // The element operator may return an operation that has already run. It is then only recorded,
    // so it is not executed twice.
    if (operation.isExecuted())
      addExecutedOperation(operation, null);
    else
      executeOperation(operation);

    mActionManager.setActionParameter(ActionCode.CREATE_ANNOTATION, true);
  }

  protected void showAnnotations(Object data)
  {
    fireEditorAction(ActionCode.CREATE_ANNOTATION, data);
  }

  private void handleCreateAnnotationReply(Object data) throws OperationFailedException
  {
    if (data instanceof AnnotationMessageEditParameter)
      createAnnotationReply((AnnotationMessageEditParameter) data);
    else
      fireEditorAction(ActionCode.CREATE_ANNOTATION_REPLY, data);
  }

  protected void createAnnotationReply(AnnotationMessageEditParameter parameter) throws OperationFailedException
  {
    TreePosition position = new TreePosition(parameter.getMessage().getElement());
    Operation operation =
        getElementOperator().createAnnotationReply(position, parameter.getMessage().getAnnotation(), parameter.getMessage().getMessage(), parameter.getText());
    executeOperation(operation);

    mActionManager.setActionParameter(ActionCode.CREATE_ANNOTATION_REPLY, true);
  }

  protected void deleteAnnotationMessage(AnnotationMessage message) throws OperationFailedException
  {
    Operation operation = getElementOperator().deleteAnnotationMessage(new TreePosition(message.getElement()), message.getAnnotation(), message.getMessage());
    executeOperation(operation);

    mActionManager.setActionParameter(ActionCode.DELETE_ANNOTATION, true);
  }

  private void handleEditAnnotationMessage(Object data)
  {
    if (data instanceof AnnotationMessageEditParameter)
      editAnnotationMessage((AnnotationMessageEditParameter) data);
    else
      fireEditorAction(ActionCode.EDIT_ANNOTATION_MESSAGE, data);

  }

  protected void editAnnotationMessage(AnnotationMessageEditParameter parameter)
  {
    TreePosition position = new TreePosition(parameter.getMessage().getElement());
    Operation operation =
        getElementOperator().editAnnotationMessage(position, parameter.getMessage().getAnnotation(), parameter.getMessage().getMessage(), parameter.getText());
    executeOperation(operation);

    mActionManager.setActionParameter(ActionCode.EDIT_ANNOTATION_MESSAGE, true);
  }

  protected void completeAnnotationMessage(AnnotationMessage message) throws OperationFailedException
  {
    Operation operation = getElementOperator().completeAnnotationMessage(new TreePosition(message.getElement()), message.getAnnotation(), message.getMessage());
    executeOperation(operation);
  }

  protected void reopenAnnotationMessage(AnnotationMessage message)
  {
    Operation operation = getElementOperator().reopenAnnotationMessage(new TreePosition(message.getElement()), message.getAnnotation(), message.getMessage());
    executeOperation(operation);
  }

  /**
   * Returns to the no-document state: the document, view, undo history, parts, languages and
   * selection are dropped, and the caret is emptied and hidden.
   */
  public void clear()
  {
    clearFormatterOutput();

    mDocument = null;
    mDocumentView = null;

    clearUndoManager();
    clearLastSave();
    clearCurrentPart();
    mDocumentLanguage = null;
    mDefaultDocumentLanguage = null;

    mElementOperator = null;

    mDocumentSelection.clear();
    if (mSpellCheckManager != null)
      mSpellCheckManager.clear();

    mCaret.setPosition(TreePosition.EMPTY);
    mCaret.setViewPosition(null);
    mCaret.setHidden(true);

    mShowingModelPreview = false;
  }

  protected void clearCurrentPart()
  {
    mCurrentPart = null;
    clearCurrentExtensionParentPart();
  }

  protected void clearCurrentExtensionParentPart()
  {
    mCurrentExtensionParentPart = null;
  }

  public void resetModelPreviewMode()
  {
    clearCurrentPart();
    hideModelPreview();
  }

  /**
   * The preview flag is cleared even when no popup is shown. If hiding the popup reports an
   * inserted model, the insertion is checked after reformatting.
   */
  protected void hideModelPreview()
  {
    mShowingModelPreview = false;
    if (isModelPreviewPopup())
    {
      boolean modelInserted = mModelPreview.hide();
      reformatDocument(false);

      if (modelInserted)
        checkModelPreviewInsertionSuccessful();
    }
  }
}
