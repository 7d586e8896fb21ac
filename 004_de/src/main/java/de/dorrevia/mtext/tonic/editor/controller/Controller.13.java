package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.action.PrintDocumentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.asynch.Promise;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.controller.event.DocumentExportContainer;
import de.dorrevia.mtext.tonic.editor.controller.event.DocumentPrintContainer;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Controls the editor user interaction: table manipulation,
 * image insertion, attachment insertion, symbol insertion, data insertion,
 * document export/print, zoom, cut/paste and editor-level UI dialogs.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {

    /**
     * Zoom steps in percent, kept in ascending order. handleZoom steps by index and
     * getZoomFromRange stops at the first growing difference, so both depend on this order.
     */
    private static final int[] ZOOM_RANGE = {30, 50, 75, 100, 125, 150, 200, 250, 300};

    private Logger mLogger;

    private String[] mUserRoles = UserRolesContext.EMPTY;

    protected Document mDocument;
    
    private DocumentView mDocumentView;

    private final FormatterFactory mFormatterFactory;

    // Current formatter event listener
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    protected ContentRenderer mRenderer;

    private final Caret mCaret = new Caret();

    private ContentView mCurrentView;

    private SpanStyle.Builder mChangeStyleValue;

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    // Current action state manager
    protected final ActionStateManager mActionManager;

    private final DocumentSelectionManager mDocumentSelection;

    private int mCurrentZoom = 100;

    protected Operation mPartResolveOperation;

    private AsyncResourceLoadingExecutor mAsynchExecutor;

    /**
     * A pending validation causes the same document to be opened again.
     */
    private boolean mValidationPending;

    private final AutoCorrectionSupport mAutoCorrection;

    /**
     * Forces the next openSelectedDocument call to open, even for the current or a null document.
     */
    private boolean mForceOpenDocument = false;

    private Operation insertTable(int columns, int rows, int headerRows, int footerRows,
                                  TreePosition boundaryLeftPosition, boolean allowChangePars, boolean keepParagraphProperties) {
        try {
            // Only zero columns or rows are rejected here. The error is shown as a dialog and null
            // is returned, so callers must handle a null operation.
            if (columns == 0 || rows == 0) {
                throw new OperationFailedException(DOMMessagesService.Instance.get().tableWithNoColumnOrNoRows());
            }

            Operation op = getElementOperator().insertTable(boundaryLeftPosition, columns,
                    rows, headerRows, footerRows, getCurrentInstance(), allowChangePars, keepParagraphProperties);
            return op;
        } catch (OperationFailedException e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }

        return null;
    }

    private void changeDocument(Document selectedDocument) {
        // The document is opened only when the selection manager reports a change of the active
        // document.
        if (mDocumentSelection.setActiveDocument(selectedDocument)) {
            openSelectedDocument(selectedDocument);
        }
    }

    protected boolean openSelectedDocument(Document selectedDocument) {
        boolean opened = false;

        try {
            // Dokument nur öffnen, wenn erzwungen, wenn es sich geändert hat oder eine Validierung aussteht
            if (mForceOpenDocument || (selectedDocument != null && (!selectedDocument.equals(mDocument) || mValidationPending))) {
                opened = true;
                openDocument(selectedDocument);
                // The force flag is cleared only after openDocument succeeds. If it throws, the
                // next call retries the open.
                mForceOpenDocument = false;
            }
        } catch (FormatterException | SerializationException e) {
            mLogger.error("Error by opening selected document." + e.getMessage(), e);
        }
        return opened;
    }

    /**
     * Returns the default name of the file by export of this document.
     *
     * @return The default name of a file.
     */
    protected String getExportDefaultFileName() {
        return null;
    }

    public void documentExport(String[] exportFormats, String basePath, String defaultFileName, String fileName) {
        // A null base path means the current document content is used as the export source.
        String documentSource = basePath;
        if (documentSource == null) {
            documentSource = getDocumentContent();
        }
        DocumentExportContainer container = DocumentExportContainer.fromActionParameter(documentSource, defaultFileName, exportFormats, fileName);

        fireDocumentAction(ActionCode.DOCUMENT_EXPORT, container);
    }

    public void printOnServer(String[] exportFormats, String basePath, String printer) {
        String documentSource = basePath;
        if (documentSource == null) {
            documentSource = getDocumentContent();
        }
        DocumentPrintContainer container = DocumentPrintContainer.fromActionParameter(documentSource, exportFormats, printer);
        fireDocumentAction(ActionCode.DOCUMENT_PRINT, container);
    }

    /**
     * Prints the document on server.
     *
     * @param exportFormats The print destinations.
     * @param basePath The document content, or null to use the current document content.
     * @param printer The print parameter.
     * @param actionParam The action parameters.
     */
    public void printOnServer(String[] exportFormats, String basePath, String printer, PrintDocumentActionParameter actionParam) {
        String documentSource = basePath;
        if (documentSource == null) {
            documentSource = getDocumentContent();
        }
        DocumentPrintContainer container = DocumentPrintContainer.fromActionParameter(documentSource, exportFormats, printer);
        // The print container travels inside the action parameters, and the parameters are what
        // gets fired.
        actionParam.setPrintContainer(container);
        fireDocumentAction(ActionCode.DOCUMENT_PRINT, actionParam);
    }

    private void handleZoom(String optionValue) {
        // The option text must end in exactly two characters after the number, for example "150 %"
        // becomes 150 and a factor of 1.5. Any other suffix length or a non-numeric prefix throws
        // NumberFormatException. The value is not checked against ZOOM_RANGE.
        mCurrentZoom = Integer.parseInt(optionValue.substring(0, optionValue.length() - 2));
        fireZoomChanged(mCurrentZoom / 100.0);
    }

    private void handleZoom(boolean zoomClose) {
        int zoomFactor = -1;

        for (int i = 0; i < ZOOM_RANGE.length; i++) {
            if (ZOOM_RANGE[i] == mCurrentZoom) {
                zoomFactor = i;
                break;
            }
        }
        // A zoom that is not a step in ZOOM_RANGE, such as 80 set through the option text, resets
        // to 100. In that case the ZOOM_IN and ZOOM_OUT enabled states are left as they were.
        if (zoomFactor == -1) {
            mCurrentZoom = 100;
        } else {
            // zoomClose moves one step up and otherwise one step down, clamped at both ends. For
            // example, 300 stays 300 and ZOOM_IN is disabled; 30 stays 30 and ZOOM_OUT is
            // disabled.
            if (zoomClose) {
                zoomFactor = zoomFactor < ZOOM_RANGE.length - 1 ? zoomFactor + 1 : zoomFactor;
            } else {
                zoomFactor = zoomFactor > 0 ? zoomFactor - 1 : zoomFactor;
            }
            mCurrentZoom = ZOOM_RANGE[zoomFactor];
            mActionManager.setActionEnabledState(ActionCode.ZOOM_OUT, zoomFactor > 0);
            mActionManager.setActionEnabledState(ActionCode.ZOOM_IN, zoomFactor + 1 < ZOOM_RANGE.length);
        }
        mActionManager.updateZoomValue(mCurrentZoom);
        fireZoomChanged(mCurrentZoom / 100.0);
    }

    /**
     * Returns the nearest step. The early break relies on ZOOM_RANGE being ascending, and ties
     * keep the lower step because only a strictly smaller difference wins. For example, 110 gives
     * 100 and 175 gives 150.
     */
    private int getZoomFromRange(int currentZoom) {
        int bestZoom = ZOOM_RANGE[0];
        int lastDifference = Math.abs(currentZoom - bestZoom);
        for (int i = 1; i < ZOOM_RANGE.length; i++) {
            int currentDifference = Math.abs(currentZoom - ZOOM_RANGE[i]);
            if (currentDifference < lastDifference) {
                lastDifference = currentDifference;
                bestZoom = ZOOM_RANGE[i];
            } else {
                break;
            }
        }
        return bestZoom;
    }

    protected void handleCut() {
        executeOperation(getTextSelectionDeleteOperation());
    }

    protected void handlePaste(AbstractClipboardManager.PasteActionParameter parameter) throws OperationFailedException {
        // Wenn ein Bild selektiert ist, nur Anhänge behandeln
        if (mCaret.isImageSelected(mDocument)) {
            if (parameter.getAttachmentParameter() != null) {
                handleAttachment(parameter.getAttachmentParameter());
            } else if (!Utils.isEmpty(parameter.getImageUri())) {
                handleAttachment(new InsertAttachmentParameter(null, parameter.getImageUri()));
            }
        } else if (!Utils.isEmpty(parameter.getImageUri())) {
            handleImage(parameter.getImageUri());
        } else {
            if (parameter.getAttachmentParameter() != null) {
                handleAttachment(parameter.getAttachmentParameter());
            } else {
                // Paste text or object content defined by formats
                ComplexOperation operation = new ComplexOperation(false);
                executeOperationQuietly(operation);
                Map<AbstractClipboardManager.ClipboardFormat, Object> data = parameter.getData();
                // Formats are tried in enum declaration order and the first one handleInsertion
                // accepts wins. A failing insertion stops the loop without trying later formats
                // and without reporting the error.
                for (AbstractClipboardManager.ClipboardFormat clipboardFormat : AbstractClipboardManager.ClipboardFormat.values()) {
                    try {
                        // A format absent from the data yields null, which is still passed to
                        // handleInsertion.
                        Object toInsert = data.get(clipboardFormat);
                        // Unwrap content of a par part without processing parameters
                        if (toInsert instanceof ArrayList<?>) {
                            for (Object next : (ArrayList<?>) toInsert) {
                                if (canResolveParPartList(next)) {
                                    ElementList children = ((ParPart) next).getChildren();
                                    if (children instanceof DefaultItemList) {
                                        toInsert = ((DefaultItemList) children).getList();
                                    }
                                }
                            }
                        }
                        boolean handled = handleInsertion(toInsert, operation, false);
                        if (handled) {
                            break;
                        }
                    } catch (OperationFailedException e) {
                        break;
                    }
                }
            }
        }
    }

    private boolean canResolveParPartList(Object toInsert) {
        if (toInsert instanceof ParPart) {
            ParPart parPart = (ParPart) toInsert;
            // It should be only a normal par part without any processing parameters
            if (parPart.getDataDefinition().isEmpty() && parPart.getVisibleIf() == null && parPart.getForEach() == null) {
                return true;
            }
        }
        return false;
    }

    private void handleImage(Object imageMetadata) {
        if (imageMetadata == null) {
            // Dialog zum Auswählen zeigen
            showDialog(DialogCode.INSERT_IMAGE, null);
        } else {
            // Image einfügen
            ImageStyle imageStyle = null;
            Element currentElement = getCurrentElement();

            // Inside a table cell or columns the image fills the container width; elsewhere no
            // image style is set.
            if (ElementFinder.getParentCell(currentElement) != null || ElementFinder.isInColumns(currentElement)) {
                // Default: always set fill container width for tables and columns
                imageStyle = ImageStyle.builder().setFillContainerWidth(true).build();
            }
            // A non-null image argument must be the URI string.
            Image image = Image.builder(null).setUri((String) imageMetadata).setStyle(imageStyle)
                    .build();
            handleInsertion(image);
            showProperties(true);
        }
    }

    private void handleAttachment(Object imageMetadata) throws OperationFailedException {
        // Any pending part resolve operation is checked before the attachment is inserted or the
        // dialog is shown.
        checkPartResolveOperation();
        if (imageMetadata instanceof InsertAttachmentParameter) {
            InsertAttachmentParameter parameter = (InsertAttachmentParameter) imageMetadata;
            AbstractPartInstance instance = getCurrentInstance();
            TreePosition currentPosition = mCaret.getPosition();
            TreePosition position = parameter.getPosition();
            // A page number is used only when no explicit position is given, and a negative number
            // means no page. If the page has no element info, the caret position and current
            // instance are kept.
            if (position == null && parameter.getPageNumber() >= 0) {
                // Bei Seitennummer die Position auf der Seite ermitteln und übergeben
                ElementInfo pageInfo = getElementInfo(mDocumentView.getChild(parameter.getPageNumber()));
                // Wenn gefunden, dann Position der Seite und Instance verwenden für das Einfügen
                if (pageInfo != null) {
                    currentPosition = new TreePosition(pageInfo.getElement());
                    instance = pageInfo.getCurrentInstance();
                }
            }
            insertAttachment(currentPosition, position, parameter.getUri(), instance);
        } else {
            // show the dialog
            showDialog(DialogCode.INSERT_ATTACHMENT, new InsertAttachmentParameter((TreePosition) imageMetadata));
        }
    }

    /**
     * Inserts an attachment by the current position or by an explicitly given (anchor) position.
     *
     * @param currentPosition The current position
     * @param anchorPosition (optional) An explicit position for insert.
     * @param attachmentUri The URI of the attachment.
     * @param instance The current part instance
     * @throws OperationFailedException Thrown by errors
     */
    protected void insertAttachment(TreePosition currentPosition, TreePosition anchorPosition, String attachmentUri,
            AbstractPartInstance instance) throws OperationFailedException {
        Operation op = getElementOperator().insertAttachmentSection(currentPosition, anchorPosition, attachmentUri, instance);
        if (op != null) {
            executeOperation(op, false);
            // jump to image
            TreePosition afterPosition = (op instanceof ComplexOperation) ? ((ComplexOperation) op).getAfterPosition() : op.getPosition();
            mCaret.setPosition(afterPosition == null ? op.getPosition() : afterPosition);
            goToAttachment();
        }
    }

    /**
     * If an image is selected, fires an event to forward the viewer to its page.
     *
     * @see ActionCode#GO_TO_PAGE
     */
    protected void goToAttachment() {
        if (isImageSelected()) {
            ElementViewInfo textViewInfo = mFormatterListener.getViewInfo(mCaret.getPosition().resolve(mDocument));
            if (textViewInfo != null) {
                ViewTreePosition vPos = new ViewTreePosition((ParentedView) textViewInfo.getViews().get(0));
                fireEditorAction(ActionCode.GO_TO_PAGE, vPos.getPosition(0));
            }
        }
    }

    private void handleSymbol(Object symbolInfo) throws OperationFailedException {
        if (symbolInfo == null) {
            // Ask for the symbol to insert
            Font font = ViewPropertiesHandler.getFont(mCurrentView);
            if (font != null) {
                showDialog(DialogCode.INSERT_SYMBOL, new InsertSymbolParameter(font, mFormatterFactory, mRenderer));
            }
        } else {
            if (symbolInfo instanceof InsertSymbolParameter.InsertSymbol) {
                InsertSymbolParameter.InsertSymbol insSymbol = (InsertSymbolParameter.InsertSymbol) symbolInfo;
                if (insSymbol.getFont() != null) {
                    // Check if the font must be switched
                    SpanStyle currentStyle = getCurrentSpan().getStyle();
                    FontFamily currentFont = currentStyle.getFontFamily();
                    FontFamily newFont = insSymbol.getFont().getFamilyType();
                    // Prüfen, ob dieses Symbol eine andere Schriftart benötigt
                    if (newFont != null && !newFont.equals(currentFont)) {
                        // Set a style value to switch font
                        mChangeStyleValue = SpanStyle.builder();
                        mChangeStyleValue.getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, newFont);
                    }
                }
                symbolInfo = insSymbol.getSymbol();
            }
            insertCharacter(symbolInfo);
        }
    }

    /**
     * Returns null when there is no caret position, when the position lies outside the instance
     * root, or when the element is not an AbstractElement.
     */
    private ExtensionDef getExtensionDef() {
        TreePosition mPosition = mCaret.getPosition();
        AbstractPartInstance mInstance = getCurrentInstance();
        ExtensionDef mExtensionDef = null;

        if (mPosition != null) {
            try {
                // Resolve the element at the current position
                Element element = mPosition.resolve(mInstance.getRoot());
                if (element instanceof AbstractElement) {
                    mExtensionDef = ((AbstractElement) element).getExtensionDefParent();
                }
            } catch (IndexOutOfBoundsException e) {
                // Position is outside the document
                mExtensionDef = null;
            }
        }
        return mExtensionDef;
    }

    private void handleData(Object dataObj) throws OperationFailedException {
        Span span = getCurrentSpan();
        if (dataObj == null) {
            // Prüfen, ob eine Position im Text sitzt, sonst Dialog nicht anzeigen
            if (span != null) {
                // The document's base context and a handler that ignores exceptions are pushed for
                // computeAll. The finally block pops both, keeping the registry balanced even if
                // computeAll throws.
                ContextRegistry.getInstance().push(BaseContext.class, mDocument.getRoot().getBaseContext());
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, (ContextExceptionHandler) e -> {});
                try {
                    getCurrentInstance().getRootDataContainer().computeAll();
                } finally {
                    ContextRegistry.getInstance().pop(BaseContext.class);
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
                showDialog(DialogCode.INSERT_DATA,
                        new InsertDataParameter(getCurrentInstance(), getExtensionDef(), mPartResolveOperation != null));
            }
        } else {
            // The data object must be a List of String paths; any other type fails at the cast.
            insertDataNodePaths((List<String>) dataObj, ScriptType.DATANODEREF, false);
        }
    }

    protected void insertDataNodePaths(List<String> dataNodePaths, ScriptType scriptType, boolean editable) {
        List<SpanItem> itemList = new ArrayList<SpanItem>();
        int sizei = dataNodePaths.size();

        for(int i = 0; i < sizei; i++) {
            String item = dataNodePaths.get(i);

            // Added blank if more than 1 data tag is inserted
            if(i > 0) {
                itemList.add(Text.builder(null).setText(" ").build());
            }

            // With no script type the path text is parsed by Script.fromString; otherwise it is
            // taken as the expression of the given type.
            Script script = scriptType == null ? Script.fromString(item) : new Script(item, null, scriptType);
            Data data = Data.builder(null).setExpressionScript(script).setEditable(editable).build();
            itemList.add(data);
        }
        handleInsertion(itemList);
    }

    private void handleDataEditing(Object data) {
        if (data instanceof EditDataInitParameter) {
            EditDataInitParameter editParameter = (EditDataInitParameter) data;
            TreePosition dataPosition = editParameter.getPosition();
            AbstractPartInstance currentInstance = editParameter.getCurrentInstance();

            CaretPosition caretPosition = calculateCaretPosition(dataPosition, dataPosition.isInclusive(), currentInstance);
            if (caretPosition != null) {
                // Try to set caret on the given position, if the same data, else try to search the data
                ContentView view = caretPosition.getContentView();
                // Data is compared by identity. If the caret view does not hold this exact data,
                // the line is searched for it.
                if (!(view instanceof SpanDataView) || ((SpanDataView) view).getData() != editParameter.getData()) {
                    view = ViewFinder.findDataView(ViewFinder.getParentLineView(view), editParameter.getData());
                }
                // If the data view is found
                if (view instanceof SpanDataView && canBeEdited((SpanDataView) view, 0)) {
                    caretPosition = new CaretPosition(view, Integer.MIN_VALUE, 0);
                }
                // The caret is set even when no editable data view was found, using the calculated
                // position.
                setCaretPosition(caretPosition, false);
            }

        } else {
            // Anything other than an edit parameter must be an Operation.
            Operation operation = (Operation) data;
            executeDataChangeOperation(operation, null);
        }
    }

    protected void executeDataChangeOperation(Operation operation, Promise.FunctionParam then) {
        // While the executor is busy the operation is queued behind earlier work; otherwise it
        // starts at once. The follow-up function is attached in both cases.
        if (mAsynchExecutor.isBusy()) {
            Promise promise = mAsynchExecutor.addPromise(() -> executeOperationAsynch(operation));
            if (then != null) {
                promise.then(then);
            }
        } else {
            handleAsynchOperation(() -> executeOperationAsynch(operation), then);
        }
    }

    /**
     * Inserts a new paragraph or a break at the current position, unless the document is read only,
     * and applies a pending span style change afterwards.
     *
     * @param breakType (optional) If non-null, a par-break will be inserted at the current position.<br>
     *                  If null, the paragraph will be split at the current position.
     */
    protected void handleNewPar(BreakType breakType) {
        if (!isReadOnly()) {
            // The pending span style is saved here so it can be restored for applySelectedStyles
            // even if the insertion changes the field.
            SpanStyle.Builder changeStyleValues = mChangeStyleValue;
            insertNewPar(breakType);
            // Apply char style after new par
            if (changeStyleValues != null) {
                // Apply new Style after inserting the paragraph
                mChangeStyleValue = changeStyleValues;
                Operation applySelectedStylesOperation = applySelectedStyles(null);
                executeOperation(applySelectedStylesOperation);
                // Update properties in action manager
                mActionManager.updateProperties(changeStyleValues.getBuiltInstance().getLocalPropertyValues(), ActionStateManager.WatchedStyle.SPAN_STYLE);
            }
        }
    }

    /**
     * Inserts a new paragraph or a break at the current position.
     *
     * @param breakType (optional) If non-null, a par-break will be inserted at the current position.
     *                  If null, the paragraph will be split at the current position.
     */
    void insertNewPar(BreakType breakType) {
        Span currentSpan = getCurrentSpan();
        boolean enabled;

        if (currentSpan == null) {
            return;
        }

        // Page breaks are not inserted in static containers
        if (breakType == BreakType.PAGE_FORCED || breakType == BreakType.PAGE) {
            if (ElementFinder.isInStaticContainer(currentSpan)) {
                return;
            }
        }

        // The split state is read once before resolving. It decides whether the caret fallback,
        // part resolving and the split itself run.
        enabled = isActionEnabled(ActionCode.SPLIT_PARAGRAPH, null);

        try {
            // Handle resolves of parts if necessary
            if (isResolvingEnabled()) {
                checkPartResolveOperation();

                if (!mTextSelectionHandler.isSelected()) {
                    // Insert an empty paragraph at the start or end of a model part if needed
                    TreePosition mPosition = mCaret.getPosition();
                    AbstractPartInstance mInstance = getCurrentInstance();
                    TreePosition newPosition = ElementFinder.checkModelStartEndPosition(mPosition, currentSpan, mInstance, mUserRoles);
                    if (newPosition != null && handleNewParElementStartEnd(mPosition, newPosition, mInstance, breakType)) {
                        return;
                    }
                    // If splitting is disabled, try to insert an empty paragraph at the caret
                    if (!enabled && handleNewParElementStartEnd(mCaret.getPosition(), null, getCurrentInstance(), breakType)) {
                        return;
                    }
                }

                // Resolve the parts at the caret position and the text selection
                if (enabled && isResolvingEnabled()) {
                    mPartResolveOperation = resolveParts(null,
                            new TreePosition(mCaret.getPosition()), mTextSelectionHandler.getTextSelection(), true);
                }
            }

            if (enabled) {
                try {
                    // Apply auto correction to the last word before the new paragraph
                    if (mCurrentView != null && mPartResolveOperation == null) {
                        Operation autoCorrectionOperation = mAutoCorrection.provideAutoCorrection(mCaret.getPosition(),
                                mDocument, getCurrentInstance(), mCurrentView.getProperty(HyphenationSpellcheckingProperties.LANGUAGE), true);
                        if (autoCorrectionOperation != null) {
                            executeOperation(autoCorrectionOperation, true);
                        }
                    }

                    if (breakType == null) {
                        splitPar();
                    } else {
                        // Insert the requested break
                        insertParBreak(breakType);
                    }
                } finally {
                    // Runs even when the split or break fails, so the resolve operation is always
                    // checked afterwards.
                    checkPartResolveOperation();
                }
            }
        } catch (OperationFailedException e) {
            // A null break type maps to SPLIT_PARAGRAPH and COLUMN maps to INSERT_COLUMN_BREAK.
            // Every other break type is reported as INSERT_PAGE_BREAK.
            ActionCode action = (breakType == null) ?
                    ActionCode.SPLIT_PARAGRAPH : ((breakType == BreakType.COLUMN) ? ActionCode.INSERT_COLUMN_BREAK : ActionCode.INSERT_PAGE_BREAK);
            actionPerformanceFailed(action, breakType, e);
        }
    }

    protected boolean handleNewParElementStartEnd(TreePosition position, TreePosition startEndPosition, AbstractPartInstance instance,
            BreakType breakType) {
        try {
            AbstractOperation operation = (AbstractOperation) getElementOperator().insertEmptyParagraph(position, startEndPosition, breakType, instance);
            if (operation != null) {
                // The operator may return an operation it has already run. That operation is only
                // recorded, not executed a second time.
                if (operation.isExecuted()) {
                    // Operation already executed => only add to stored list
                    TreePosition postionAfter = (operation instanceof ComplexOperation)
                            ? ((ComplexOperation) operation).getAfterPosition() : operation.getPosition();
                    addExecutedOperation(operation, postionAfter);
                    fireAfterOperationExecute();
                } else {
                    // Operation was not executed => execute  operation
                    executeOperation(operation);
                }
                return true;

            }
        } catch (OperationFailedException e) {
            // Failures are logged and false is returned, so insertNewPar continues with its next
            // strategy.
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
        }
        return false;
    }
}
