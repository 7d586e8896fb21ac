package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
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
import de.dorrevia.mtext.tonic.ui.tool.TableInsertionToolController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContainerView;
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
 * Central editor controller: it keeps caret, selection, zoom and pending styles, and turns user
 * actions into document operations and dialogs.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
        RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {

    /**
     * Contains an array of zoom values in percent of the normal size in the
     * range of values allowed.
     */
    private static final int[] ZOOM_RANGE = new int[]{30, 50, 75, 100, 125, 150, 200, 250, 300};

    /**
     * Logger for this class
     */
    private Logger mLogger;

    /**
     * Current document.
     */
    protected Document mDocument;

    private DocumentView mDocumentView;

    /**
     * Factory to create formatter instance
     */
    private final FormatterFactory mFormatterFactory;

    /**
     * Listener to register at formatter
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    /**
     * Renderer to use for layout generating.
     */
    protected ContentRenderer mRenderer;

    /**
     * Current position of text cursor
     */
    private final Caret mCaret = new Caret();

    /**
     * Current content view of selected content element (span declaration) view of text cursor
     */
    private ContentView mCurrentView;

    /**
     * Pending span style that is applied to the next text inserted; handleNewPar carries it over
     * to a new paragraph.
     */
    private SpanStyle.Builder mChangeStyleValue;

    /**
     * Handler for text selection.
     */
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    /**
     * Manager for state of action code for client
     */
    protected final ActionStateManager mActionManager;

    /**
     * Manager for selection of active document.
     */
    private final DocumentSelectionManager mDocumentSelection;

    /**
     * Current zoom value in percent
     */
    private int mCurrentZoom = 100;

    protected Operation mPartResolveOperation;

    /**
     * Performs asynchronous tasks.
     */
    private AsyncResourceLoadingExecutor mAsynchExecutor;

    /**
     * True if document validation is pending.
     */
    private boolean mValidationPending;

    /**
     * Forces the next openSelectedDocument to reopen, even for the current or a null document. It
     * is cleared after a successful open.
     */
    private boolean mForceOpenDocument = false;


    /**
     * Starts handling of table insertion by using dialog.
     */
    public void handleTableInsertionDialog(Object data) throws OperationFailedException {
        checkPartResolveOperation();

        // Get max number of columns depending on current position
        ContainerElement container = ElementFinder.getParentContainerElement(mCaret.getPosition().resolve(mDocument));
        // Default maximum used when the caret has no container or container view, or when the
        // calculation throws.
        int columnCount = 20;
        try {
            // Get view of cursor position and calculate column size
            ParentedView parentedView = mCaret.getViewPosition().resolve(mDocumentView);
            ContainerView containerView = ViewFinder.getParentView(parentedView, ContainerView.class);
            if (container != null && containerView != null) {
                columnCount = TableInsertionToolController.columnCount(container, containerView, mFormatterFactory.getFontMetricsManager());
            }
        } catch (RuntimeException e) {
            // Fallback to default value
        }

        // A caller-supplied parameter is reused so its other settings survive; only the maximum
        // column count is overwritten.
        if (data != null && data instanceof InsertTableDialogParameter) {
            ((InsertTableDialogParameter) data).setMaxColumnCount(columnCount);
        } else {
            data = new InsertTableDialogParameter(columnCount);
        }
        showDialog(DialogCode.INSERT_TABLE, data);
    }

    private void handleTableInsertionWithDialog(Object data) throws OperationFailedException {
        if (data != null && data instanceof InsertTableDialogResult) {
            insertTable((InsertTableDialogResult) data);
        }
    }

    /**
     * Inserts table in editor after value is choose by ui.
     */
    public void insertTable(final InsertTableDialogResult data) {
        // use predefined position if specified
        TreePosition position = data.getTargetPosition() != null ? data.getTargetPosition() : getCaret().getPosition();
        InsertTableDialogResult result = (InsertTableDialogResult) data;
        Operation op = insertTable(result.getRowsNumber(), result.getColsNumber(), result.getHeadersNumber(), result.getFootersNumber(), position, data.isWithoutBorders(), data.isWithoutPadding());
        executeOperation(op);
    }

    /**
     * Table from the insertion tool: no header or footer rows, inserted at the caret. Afterwards
     * the properties dialog of the new table is opened.
     */
    private void insertTable(TableInsertionToolController.Model model) {
        TreePosition position = getCaret().getPosition();
        Operation op = insertTable(model.getSelectedRows(), model.getSelectedCols(), 0, 0, position, false, false);
        executeOperation(op);
        //Open properties dialog of currently created table
        showProperties(true);
    }

    /**
     * Inserts table in editor after value is choose by ui.
     */
    protected void insertTable(int rows, int cols, int headers, int footers, Operation deleteOperation) throws OperationFailedException {
        // Zero rows or zero columns is rejected before any selection is touched.
        if (rows == 0 || cols == 0) {
            throw new OperationFailedException(DOMMessagesService.Instance.get().tableWithNoColumnOrNoRows());
        } else {
            ComplexOperation operation = new ComplexOperation(false);
            Operation insertOperation;

            TreePosition start = mCaret.getPosition();

            AbstractPartInstance currentInstance = getCurrentInstance();

            TextSelection selection = mTextSelectionHandler.getTextSelection();

            // A delete operation passed in by the caller is used as is; the current selection is
            // then not deleted here.
            if (deleteOperation == null && selection != null) {
                deleteOperation = getTextSelectionDeleteOperation();
                // Computed before the deletion runs, as the fallback start position for when the
                // quiet execution returns no position.
                TreePosition after = TreePosition.fromPartPosition(
                        new TreePosition(currentInstance.getPart()),
                        mTextSelectionHandler.getPositionAfterSelectionDeletion(null),
                        currentInstance);

                start = executeOperationQuietly(deleteOperation);
                if (start == null) {
                    start = after;
                }

                operation.addOperation(deleteOperation);

                // The caret is moved to where the selection was, so the table is inserted in its
                // place.
                mCaret.setPosition(start);
            }

            insertOperation = insertTable(rows, cols, headers, footers, start, false, false);

            handleInsertionExecution(deleteOperation, insertOperation, selection, false);
        }
    }

    /**
     * Failures are reported in an error dialog and turn into a null return, so callers receive
     * null instead of an exception.
     */
    private Operation insertTable(int rows, int cols, int headers, int footers, TreePosition position, boolean withoutBorders, boolean withoutPadding) {
        try {
            if (rows == 0 || cols == 0) {
                throw new OperationFailedException(DOMMessagesService.Instance.get().tableWithNoColumnOrNoRows());
            }

            return getElementOperator().insertTable(position, rows, cols, headers, footers, getCurrentInstance(), withoutBorders, withoutPadding);
        } catch (OperationFailedException e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
        return null;
    }

    /**
     * Changes current document and handles open state of document.
     */
    private void changeDocument(Document selectedDocument) {
        // The document is only opened when the selection manager reports that the active document
        // actually changed.
        if (mDocumentSelection.setActiveDocument(selectedDocument)) {
            openSelectedDocument(selectedDocument);
        }
    }

    /**
     * Opens selected document if necessarily.
     */
    protected boolean openSelectedDocument(Document selectedDocument) {
        boolean opened = false;
        try {
            // && binds tighter than ||, so the force flag opens even when selectedDocument is
            // null. Otherwise a document is reopened only if it differs from the current one or a
            // validation is pending.
            if (mForceOpenDocument || selectedDocument != null &&
                    (!selectedDocument.equals(mDocument) ||
                            // Or document validation is pending
                            mValidationPending
                    )
            ) {
                // Set before openDocument is called, so the method returns true even when opening
                // throws. The force flag is cleared only after a successful open, so it stays set
                // after a failure.
                opened = true;
                openDocument(selectedDocument);
                mForceOpenDocument = false;
            }
        } catch (FormatterException | SerializationException e) {
            // Only formatter and serialization failures are logged here; any other exception
            // propagates to the caller.
            mLogger.error("Error by opening selected document." + e.getMessage(), e);
        }
        return opened;
    }

    /**
     * Returns proposal for export file name dialog.
     *
     * @return default file name or null if no is specified.
     */
    protected String getExportDefaultFileName() {
        // No proposal by default.
        return null;
    }

    /**
     * Exports document on server.
     */
    public void documentExport(String[] destinations, String documentContent, String defaultFilename,
                               String parameter) {
        // Without explicit content, the current document content is exported.
        if (documentContent == null) {
            documentContent = getDocumentContent();
        }
        DocumentExportContainer exportContainer = DocumentExportContainer.fromActionParameter(
                documentContent, defaultFilename, destinations, parameter);
        fireDocumentAction(ActionCode.DOCUMENT_EXPORT, exportContainer);
    }

    /**
     * Prints document on server.
     */
    public void printOnServer(String[] destinations, String documentContent, String parameter) {
        if (documentContent == null) {
            documentContent = getDocumentContent();
        }
        DocumentPrintContainer printContainer = DocumentPrintContainer.fromActionParameter(
                documentContent, destinations, parameter);
        fireDocumentAction(ActionCode.DOCUMENT_PRINT, printContainer);
    }

    /**
     * Prints document on server and additional info with parameter.
     */
    public void printOnServer(String[] destinations, String documentContent, String parameter,
                              PrintDocumentActionParameter actionParam) {
        if (documentContent == null) {
            documentContent = getDocumentContent();
        }
        DocumentPrintContainer printContainer = DocumentPrintContainer.fromActionParameter(
                documentContent, destinations, parameter);
        // actionParam must not be null: it receives the print container and is fired in its place.
        actionParam.setPrintContainer(printContainer);
        fireDocumentAction(ActionCode.DOCUMENT_PRINT, actionParam);
    }

    ///////////////////////////////////////////////// Zoom of document //////////////////////////////////////////////
    private void handleZoom(String value) {
        // Drops the last two characters before parsing, so the value must carry a two-character
        // suffix after the number: "125 %" gives 125. A string shorter than two characters or a
        // non-numeric rest throws. The result is not snapped to ZOOM_RANGE, so the next zoom in or
        // out resets an off-range value to 100.
        mCurrentZoom = Integer.parseInt(value.substring(0, value.length() - 2));
        fireZoomChanged(mCurrentZoom / 100d);
    }

    /**
     * Handles zoom in and out request.
     */
    private void handleZoom(boolean closer) {
        int index = -1;
        for (int i = 0; i < ZOOM_RANGE.length; i++) {
            if (ZOOM_RANGE[i] == mCurrentZoom) {
                index = i;
                break;
            }
        }
        // A current zoom outside ZOOM_RANGE (for example set from a typed value) falls back to
        // 100. In that case the enabled state of ZOOM_IN and ZOOM_OUT is left as it was.
        if (index == -1) {
            mCurrentZoom = 100;
        } else {
            // Steps clamp at both ends: zooming in at 300 stays at 300, and zooming out at 30
            // stays at 30.
            if (closer) {
                if (index < ZOOM_RANGE.length - 1) {
                    index++;
                }
            } else {
                if (index > 0) {
                    index--;
                }
            }
            mCurrentZoom = ZOOM_RANGE[index];

            mActionManager.setActionEnabledState(ActionCode.ZOOM_OUT, index > 0);
            mActionManager.setActionEnabledState(ActionCode.ZOOM_IN, index < ZOOM_RANGE.length - 1);
        }
        mActionManager.updateZoomValue(mCurrentZoom);
        fireZoomChanged(mCurrentZoom / 100d);
    }


    /**
     * Gets nearest value from available standard zoom values in percentage.
     *
     * @param value specified standard zoom value.
     * @return standard zoom value or initial value if no entry was matched.
     */
    private int getZoomFromRange(int value) {
        // Starts from the smallest entry and stops at the first entry that is not closer. This
        // only works because ZOOM_RANGE is sorted ascending. Ties keep the lower value: 90 gives
        // 100 (diffs 60, 40, 15, 10, then 35 stops), and 40 gives 30. Anything below 30 gives 30,
        // and anything above 300 gives 300.
        int result = ZOOM_RANGE[0];
        int diff = Math.abs(value - ZOOM_RANGE[0]);
        for (int i = 1; i < ZOOM_RANGE.length; i++) {
            int currentDiff = Math.abs(value - ZOOM_RANGE[i]);
            if (currentDiff < diff) {
                result = ZOOM_RANGE[i];
                diff = currentDiff;
            } else {
                break;
            }
        }
        return result;
    }

    protected void handleCut() {
        executeOperation(getTextSelectionDeleteOperation());
    }

    protected void handlePaste(AbstractClipboardManager.PasteActionParameter parameter) throws OperationFailedException {

        // If image is selected then only attachment can be pasted
        if (mCaret.isImageSelected(mDocument)) {
            if (parameter.getAttachmentParameter() != null) {
                handleAttachment(parameter.getAttachmentParameter());
            } else if (!Utils.isEmpty(parameter.getImageUri())) {
                handleAttachment(new InsertAttachmentParameter(null, parameter.getImageUri()));
            }
        } else {
            // If uri is available then image is pasted
            if (!Utils.isEmpty(parameter.getImageUri())) {
                handleImage(parameter.getImageUri());
            } else if (parameter.getAttachmentParameter() != null) {
                handleAttachment(parameter.getAttachmentParameter());
            } else {
                ComplexOperation operation = new ComplexOperation(false);
                // The composite is executed while still empty; each insertion attempt below
                // receives it.
                executeOperationQuietly(operation);

                Map<AbstractClipboardManager.ClipboardFormat, Object> data = parameter.getData();
                // Formats are tried in enum declaration order. The first one that handleInsertion
                // accepts wins. A failed insertion stops the search rather than falling through to
                // the next format.
                for (AbstractClipboardManager.ClipboardFormat format : AbstractClipboardManager.ClipboardFormat.values()) {
                    try {
                        Object toInsert = data.get(format);

                        // A paragraph part that reduces to plain content is pasted as its children
                        // instead of as a part. If the list holds several such parts, the last one
                        // replaces toInsert. The loop keeps iterating the original list.
                        if (toInsert instanceof ArrayList) {
                            for (Object item : (ArrayList<?>) toInsert) {
                                if (canResolveParPartList(item)) {
                                    ElementList children = ((ParPart) item).getChildren();

                                    if (children instanceof DefaultItemList) {
                                        toInsert = ((DefaultItemList) children).getList();
                                    }
                                }
                            }
                        }

                        if (handleInsertion(toInsert, operation, false)) { // do not instantiate
                            break;
                        }
                    } catch (OperationFailedException e) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true if part element list can be resolved as simple text content
     */
    private boolean canResolveParPartList(Object item) {
        if (item instanceof ParPart) {
            ParPart part = (ParPart) item;
            // Plain content means no data definition, no visibility condition and no repetition.
            return part.getDataDefinition().isEmpty() && part.getVisibleIf() == null && part.getForEach() == null;
        }
        return false;
    }

    private void handleImage(Object data) {
        if (data == null) {
            showDialog(DialogCode.INSERT_IMAGE, null);
        } else {
            ImageStyle style = null;
            Element current = getCurrentElement();
            // Images inside a table cell or a column layout fill the container width; elsewhere no
            // style is set.
            if (ElementFinder.getParentCell(current) != null ||
                    ElementFinder.isInColumns(current)) {
                style = ImageStyle.builder().setFillContainerWidth(true).build();
            }
            Image image = Image.builder(null)
                    // set uri as string representation of file
                    .setUri((String) data)
                    .setStyle(style)
                    .build();
            // Add image to document
            handleInsertion(image);
            //Open properties dialog of currently inserted image
            showProperties(true);
        }
    }

    private void handleAttachment(Object data) throws OperationFailedException {
        checkPartResolveOperation();

        if (data instanceof InsertAttachmentParameter) {
            InsertAttachmentParameter parameter = (InsertAttachmentParameter) data;

            AbstractPartInstance instance = getCurrentInstance();
            TreePosition current = mCaret.getPosition();

            // if position is provided as parameter then use it
            TreePosition position = parameter.getPosition();

            // An explicit position takes precedence. Only without one is a non-negative page
            // number used, and the first element found on that page then replaces the caret as the
            // reference point.
            if (position == null) {
                if (parameter.getPageNumber() >= 0) {

                    ElementInfo info = getElementInfo(mDocumentView.getChild(parameter.getPageNumber()));

                    if (info != null) {
                        current = new TreePosition(info.getElement());
                        instance = info.getCurrentInstance();
                    }
                }
            }

            insertAttachment(current, position, parameter.getUri(), instance);
        } else {
            // Any non-parameter data is treated as a target position for the dialog. Null yields a
            // parameter without a position.
            data = new InsertAttachmentParameter((TreePosition) data);
            showDialog(DialogCode.INSERT_ATTACHMENT, data);
        }
    }

    protected void insertAttachment(TreePosition current, TreePosition position, String uri,
                                    AbstractPartInstance instance) throws OperationFailedException {
        Operation operation = getElementOperator().insertAttachmentSection(current, position, uri, instance);

        if (operation != null) {
            executeOperation(operation, false);

            // A composite operation reports its own after-position. Without one, the caret goes to
            // the operation's position.
            TreePosition after = operation instanceof ComplexOperation ? ((ComplexOperation) operation).getAfterPosition() : operation.getPosition();

            mCaret.setPosition(after == null ? operation.getPosition() : after);

            goToAttachment();
        }
    }

    protected void goToAttachment() {
        // Jumping to a page happens only while an image is selected, and it uses the first view of
        // the selected element.
        if (isImageSelected()) {
            ElementViewInfo info = mFormatterListener.getViewInfo(mCaret.getPosition().resolve(mDocument));

            if (info != null) {
                ViewTreePosition viewPosition = new ViewTreePosition((ParentedView) info.getViews().get(0));
                fireEditorAction(ActionCode.GO_TO_PAGE, viewPosition.getPosition(0));
            }
        }
    }

    private void handleSymbol(Object data) throws OperationFailedException {
        if (data == null) {
            // Get font of current span
            Font font = ViewPropertiesHandler.getFont(mCurrentView);

            // Without a resolvable font of the current span, no symbol dialog is shown.
            if (font != null) {
                showDialog(DialogCode.INSERT_SYMBOL, new InsertSymbolParameter(font, mFormatterFactory, mRenderer));
            }
        } else {
            if (data instanceof InsertSymbolParameter.InsertSymbol) {
                InsertSymbolParameter.InsertSymbol insertSymbol = (InsertSymbolParameter.InsertSymbol) data;

                // If selected font differ from current font, then insert span
                // with this font
                if (insertSymbol.getFont() != null) {
                    SpanStyle current = (SpanStyle) getCurrentSpan().getStyle();
                    FontFamily currentFont = current.getFontFamily();
                    FontFamily newFont = insertSymbol.getFont().getFamilyType();
                    // Only a font family that differs from the current span becomes a pending span
                    // style. A null family or the same family leaves the pending style untouched.
                    if (newFont != null && !newFont.equals(currentFont)) {
                        mChangeStyleValue = SpanStyle.builder();
                        mChangeStyleValue.getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, newFont);
                    }
                }

                data = insertSymbol.getSymbol();
            }

            insertCharacter(data);
        }
    }

    /**
     * Gets extension definition of current element.
     */
    private ExtensionDef getExtensionDef() {
        TreePosition mPosition = mCaret.getPosition();
        AbstractPartInstance mInstance = getCurrentInstance();

        ExtensionDef mExtensionDef = null;
        if (mPosition != null) {
            try {
                Element current = mPosition.resolve(mInstance.getRoot());
                if (current instanceof AbstractElement) {
                    mExtensionDef = ((AbstractElement) current).getExtensionDefParent();
                }
            } catch (IndexOutOfBoundsException e) {
                mExtensionDef = null;
            }
        }
        return mExtensionDef;
    }

    /**
     * Inserts data into document. If data are specified then these data will be inserted.
     * Otherwise the dialog is open the let user selected which data items are to insert.
     *
     *
     * @param data specified data container as result from dialog. Can be <code>null</code> if dialog
     *             shall be open.
     */
    private void handleData(Object data) throws OperationFailedException {
        Span current = getCurrentSpan();
        if (data == null) {
            if (current != null) {
                // Compute all data to be sure all paths are resolved for dialog
                ContextRegistry.getInstance().push(BaseContext.class, mDocument.getRoot().getBaseContext());
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, (ContextExceptionHandler) e -> {
                    // Ignore all warnings
                });
                try {
                    getCurrentInstance().getRootDataContainer().computeAll();
                } finally {
                    ContextRegistry.getInstance().pop(BaseContext.class);
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
                // The last argument tells the dialog whether a part resolve operation is pending.
                showDialog(DialogCode.INSERT_DATA, new InsertDataParameter(getCurrentInstance(), getExtensionDef(), mPartResolveOperation != null));
            }
        } else {
            // The dialog result must be a list of node path strings; any other type fails at the
            // cast.
            insertDataNodePaths((List<String>) data, ScriptType.DATANODEREF, false);
        }
    }

    /**
     * Inserts span with data specified as list of node paths
     * @param nodePaths specified list of node paths
     */
    protected void insertDataNodePaths(List<String> nodePaths, ScriptType type, boolean editable) {
        List<SpanItem> spanItemList = new ArrayList<SpanItem>();
        int sizei = nodePaths.size();
        for (int i = 0; i < sizei; i++) {
            String path = nodePaths.get(i);
            // Paths are separated by single-space text items: three paths give Data, " ", Data, "
            // ", Data, which is five items. An empty list inserts an empty item list.
            if (i > 0) {
                spanItemList.add(Text.builder(null).setText(" ").build());
            }

            // Without a type, the path is parsed as a full script string. With a type, the path
            // text is taken as is under that type.
            Script script = type == null ? Script.fromString(path) : new Script(path, null, type);
            spanItemList.add(
                    Data.builder(null).setExpressionScript(script).setEditable(editable).build());
        }
        handleInsertion(spanItemList);
    }

    /**
     * Handles editing of current clicked data.
     */
    private void handleDataEditing(Object data) {
        if (data instanceof EditDataInitParameter) {
            EditDataInitParameter parameter = (EditDataInitParameter) data;

            TreePosition position = parameter.getPosition();
            AbstractPartInstance currentInstance = parameter.getCurrentInstance();

            CaretPosition caretPosition = calculateCaretPosition(position, position.isInclusive(), currentInstance);

            if (caretPosition != null) {
                // Get view of element
                ContentView view = caretPosition.getContentView();
                // If view is not the current data
                if (!(view instanceof SpanDataView) || ((SpanDataView) view).getData() != parameter.getData()) {
                    // Find view from data

                    view = ViewFinder.findDataView(
                            ViewFinder.getParentLineView(view), parameter.getData());
                }

                if (view instanceof SpanDataView && canBeEdited((SpanDataView) view, 0)) {
                    caretPosition = new CaretPosition(view, Integer.MIN_VALUE, 0);
                }

                // Set caret and scroll to position
                setCaretPosition(caretPosition, false);
            }
        } else {
            // Execute operation
            executeDataChangeOperation((Operation) data, null);
        }
    }

    /**
     * Executes synchronous or asynchronous version of data change
     *
     * @param then optional function executed in case of asynch execution
     */
    protected void executeDataChangeOperation(Operation data, Promise.FunctionParam then) {
        // While the executor is busy, the change is queued behind the running work and then runs
        // afterwards. Otherwise it is started at once.
        if (mAsynchExecutor.isBusy()) {
            Promise promise = mAsynchExecutor.addPromise(() -> executeOperationAsynch(data));
            if (then != null) {
                promise.then(then);
            }
        } else {
            handleAsynchOperation(() -> executeOperationAsynch(data), then);
        }
    }

    /**
     * Creates a new paragraph. If a style value is pending then it is
     * applied to the new paragraph.
     */
    protected void handleNewPar(BreakType breakType) {
        if (!isReadOnly()) {
            // Read before the paragraph is inserted and restored afterwards in case the insertion
            // changed it. This way the pending span style is applied to the new paragraph.
            SpanStyle.Builder changeStyleValues = mChangeStyleValue;
            insertNewPar(breakType);

            // If change styles are set, then apply to next generated span
            if (changeStyleValues != null) {
                mChangeStyleValue = changeStyleValues;

                Operation applySelectedStylesOperation = applySelectedStyles(null);
                executeOperation(applySelectedStylesOperation);

                mActionManager.updateProperties(
                        changeStyleValues.getBuiltInstance().getLocalPropertyValues(), ActionStateManager.WatchedStyle.SPAN_STYLE
                );
            }
        }
    }

}
