package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.editor.annotations.AnnotationMessage;
import de.dorrevia.mtext.tonic.editor.controller.action.AttachmentInfoActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.EmbedObjectActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ExecuteCustomActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.ExecuteDataProvisioningActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.action.PutAttachmentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.ui.common.InsertMode;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ImageView;
import java.util.Map;

/**
 * Central dispatcher for editor actions: performAction maps each ActionCode to a handler, and the
 * class also serves as part instance provider, runtime error handler and undo resource provider.
 */
public class Controller implements
    ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
    UndoManager.UndoAffectedRefResourcesProvider
{
    private Logger mLogger;

    private final FormatterFactory mFormatterFactory;

    private final Caret mCaret = new Caret();

    protected final FormatterConfiguration mFormatterConfiguration;

    protected final ActionStateManager mActionManager;

    private final DocumentSelectionManager mDocumentSelection;

    private boolean mViewRecyclingEnabled = true;

    protected Operation mPartResolveOperation;

    private final DocumentReformatHandler mDocumentReformatHandler = new DocumentReformatHandler(this);

    private AbstractUIContributionManager.ActionScriptHandler mActionScriptHandler;

    /**
     * Set only while performAction runs and reset to null in its finally block, so handlers called
     * from the switch can read the action in progress, and outside a call it is null.
     */
    private Enum mCurrentAction;  // currently processed action
    private Object mCurrentActionParameter;  // currently processed parameter

    /**
     * Holds the lookup that performAction uses to turn action.ordinal() into the case numbers of
     * its switch.
     */
    private static volatile int[] $SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode;

    /**
     * Dispatches one action to its handler. The parameter must be of the type the matching case
     * casts to, or a ClassCastException is thrown. Cases that call booleanValue() on the parameter
     * throw a NullPointerException when it is null. OperationFailedException from a handler
     * reaches the caller after the current action fields have been cleared.
     */
    protected void performAction(ActionCode action, Object parameter, boolean checkActionEnabled)
        throws OperationFailedException {
        // The short-circuit means isActionEnabled is not called at all when checkActionEnabled is
        // false, so any work it does for an action is skipped too.
        if (!checkActionEnabled || isActionEnabled(action, parameter)) {
            // Stored before resolveParts and before the handler runs, so both can see which action
            // and parameter are in progress.
            mCurrentAction = action;
            mCurrentActionParameter = parameter;

            try {
                // Parts are resolved up front only for modifying actions while resolving is
                // enabled. The resulting operation is left in mPartResolveOperation for the part
                // resolve check after the switch.
                if (mActionManager.isModifyingAction(action) && isResolvingEnabled()) {
                    mPartResolveOperation = resolveParts(action, parameter);
                }

                // cases are indexed by the action's position within ActionCode
                switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[action.ordinal()]) {
                    // Case labels are the values returned by the lookup on action.ordinal(), not
                    // the ordinals themselves. A label has meaning only together with that lookup.
                    case 2:
                        handleUndo();
                        break;
                    case 3:
                        handleRedo();
                        break;
                    case 5:
                        handleCut();
                        break;
                    case 6:
                        handlePaste((AbstractClipboardManager.PasteActionParameter) parameter);
                        break;
                    case 7:
                        goToDocumentStart();
                        break;
                    case 8:
                        goToDocumentEnd();
                        break;
                    case 9:
                        // Unboxed here, so a null parameter throws. The neighbouring goTo cases
                        // pass the Boolean object on unchanged.
                        goToNextWord(((Boolean) parameter).booleanValue());
                        break;
                    case 10:
                        goToNextParagraph((Boolean) parameter);
                        break;
                    case 12:
                        goToNextCell((Boolean) parameter);
                        break;
                    case 13:
                        goToNextEditable(((Boolean) parameter).booleanValue());
                        break;
                    case 15:
                        fireEditorAction(ActionCode.GO_TO_PAGE, parameter);
                        break;
                    case 16:
                        goToNextModel((Boolean) parameter);
                        break;
                    case 17:
                        goToNextRegion((Boolean) parameter);
                        break;
                    case 18:
                        goToNextSection((Boolean) parameter);
                        break;
                    case 19:
                        // The search starts from the caret's view position.
                        goToNextDifference(mCaret.getViewPosition(), (Boolean) parameter);
                        break;
                    case 23:
                        selectEntireDocument();
                        break;
                    case 24:
                        selectRestOfDocument();
                        break;
                    case 25:
                        selectBeginOfDocument();
                        break;
                    case 26:
                        selectNextChar((Boolean) parameter);
                        break;
                    case 27:
                        selectRestOfLine();
                        break;
                    case 28:
                        selectBeginOfLine();
                        break;
                    case 29:
                        selectNextLine((Boolean) parameter);
                        break;
                    case 30:
                        selectNextParagraph((Boolean) parameter);
                        break;
                    case 31:
                        selectNextWord((Boolean) parameter);
                        break;
                    case 32:
                        deleteNextWord((Boolean) parameter);
                        break;
                    case 33:
                        handleZoom((String) parameter);
                        break;
                    case 34:
                        handleZoom(true);
                        break;
                    case 35:
                        handleZoom(false);
                        break;
                    case 51:
                        stringFound(parameter);
                        break;
                    case 52:
                        replace((Operation) parameter);
                        break;
                    case 53:
                        replaceAll((Operation) parameter);
                        break;
                    case 54:
                        // Only an explicit Boolean.FALSE hides the dialog. Null, TRUE or any other
                        // value opens it with a fresh callback.
                        if (Boolean.FALSE.equals(parameter)) {
                            hideDialog(DialogCode.FIND_REPLACE);
                        } else {
                            showDialog(DialogCode.FIND_REPLACE,
                                new FindReplaceControllerCallback(this));
                        }
                        break;
                    case 55:
                        showDialog(DialogCode.ERROR, parameter);
                        break;
                    case 57:
                        changeStyleProperty(Par.class, null, AlignIndentProperties.ALIGN,
                            (Align) parameter);
                        break;
                    case 58:
                        // The parameter is either a single UnitValue, which sets only the left
                        // indent, or a UnitValue array matched by position to LEFT_INDENT and
                        // FIRST_INDENT. For example, {10pt, -5pt} gives a left indent of 10pt and
                        // a first indent of -5pt.
                        if (parameter instanceof UnitValue) {
                            changeStyleProperty(Par.class, null, AlignIndentProperties.LEFT_INDENT,
                                (UnitValue) parameter, true);
                        } else {
                            // complex indent: left indent and first indent
                            changeStyleProperties(Par.class,
                                new Property[] {
                                    AlignIndentProperties.LEFT_INDENT,
                                    AlignIndentProperties.FIRST_INDENT },
                                (UnitValue[]) parameter);
                        }
                        break;
                    case 59:
                        changeStyleProperty(Par.class, null, AlignIndentProperties.RIGHT_INDENT,
                            (UnitValue) parameter, true);
                        break;
                    case 60:
                        changeStyleProperty(Par.class, null, AlignIndentProperties.FIRST_INDENT,
                            (UnitValue) parameter, true);
                        break;
                    case 61:
                    case 62:
                        // These two actions ignore the parameter and always pass null.
                        changeParStyle(action, null);
                        break;
                    case 63:
                    case 64:
                        changeParStyle(action, parameter);
                        break;
                    case 65:
                        changeParStyle(action, parameter);
                        break;
                    case 66:
                        changeElementStyle(Par.class, action, parameter);
                        break;
                    case 67:
                        changeStyleProperty(Par.class, null, ContentFlowProperties.BREAK_BEFORE,
                            (BreakType) parameter);
                        break;
                    case 68:
                        changeStyleProperty(Par.class, null, ContentFlowProperties.BREAK_AFTER,
                            (BreakType) parameter);
                        break;
                    case 69:
                        changeStyleProperty(Par.class, null,
                            ContentFlowProperties.KEEP_TOGETHER, (Boolean) parameter);
                        break;
                    case 70:
                        changeStyleProperty(Par.class, null,
                            ContentFlowProperties.KEEP_WITH_NEXT, (Boolean) parameter);
                        break;
                    case 71:
                        changeStyleProperty(Par.class, null,
                            ContentFlowProperties.KEEP_WITH_PREVIOUS, (Boolean) parameter);
                        break;
                    case 72:
                        changeStyleProperty(Par.class, null, AlignIndentProperties.TABS,
                            (Tabs) parameter);
                        break;
                    case 73:
                    case 74:
                    case 75:
                        changeElementStyle(Par.class, action, parameter);
                        break;
                    case 76:
                        changeElementStyle(Par.class, action, parameter);
                        break;
                    case 77:
                        changeElementStyle(Par.class, action, parameter);
                        break;
                    case 78:
                        changeParStyle((ParStyle) parameter);
                        break;
                    case 79:
                        changeSpanStyle((SpanStyle) parameter);
                        break;
                    case 80:
                        changeTextStyle((ParStyle) parameter);
                        break;
                    case 81:
                        insertHyperlink(parameter);
                        break;
                    case 82:
                        changeNumberingStyle((NumberingStyle) parameter);
                        break;
                    case 83:
                        changeNumberingLevel(parameter);
                        break;
                    case 84:
                    case 85:
                    case 86:
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 95:
                        changeElementStyle(Numbering.class, action, parameter);
                        break;
                    case 94:
                        // Starts the numbering at the caret position. The Boolean is unboxed, so a
                        // null parameter throws before any operation is created.
                        executeOperation(getElementOperator().startNewNumbering(mCaret.getPosition(),
                            ((Boolean) parameter).booleanValue()));
                        break;
                    case 96:
                        // The trailing true is passed here as in the indent cases. Align, break,
                        // keep and tab changes use the overload without it.
                        changeStyleProperty(Cell.class, null,
                            BackgroundBorderProperties.BACKGROUND_COLOR, (Color) parameter, true);
                        break;
                    case 99:
                        changeColumnCount(parameter);
                        break;
                    case 101:
                    case 102:
                        changeElementStyle(AbstractContainer.class, action, parameter);
                        break;
                    case 103:
                    case 104:
                        // The last argument is true for 103 to 107 and false for 108 and 109. 106
                        // and 107 ignore the parameter and pass null.
                        changeSpanStyle(action, parameter, true);
                        break;
                    case 105:
                        changeSpanStyle(action, (UnitValue) parameter, true);
                        break;
                    case 106:
                    case 107:
                        changeSpanStyle(action, null, true);
                        break;
                    case 108:
                        changeSpanStyle(action, parameter, false);
                        break;
                    case 109:
                        changeSpanStyle(action, parameter, false);
                        break;
                    // Two action codes share each image handler from here through 129.
                    case 111:
                    case 123:
                        {
                            // Stretch.ORIGINAL_SIZE is routed to a separate property setter and is
                            // never stored through changeImageStyle as a stretch value.
                            Stretch stretch = (Stretch) parameter;
                            if (stretch == Stretch.ORIGINAL_SIZE) {
                                // turn stretch off
                                setImageOriginalSizeProperty();
                            } else {
                                // activate given stretch
                                changeImageStyle(StretchProperties.STRETCH, stretch, false);
                            }
                            break;
                        }
                    case 112:
                    case 124:
                        changeImageStyle(StretchProperties.FILL_CONTAINER_WIDTH, (Boolean) parameter,
                            false);
                        break;
                    case 113:
                    case 125:
                        changeImageStyle(StretchProperties.FILL_CONTAINER_HEIGHT,
                            (Boolean) parameter, false);
                        break;
                    case 114:
                    case 126:
                        setImageWidthOrHeightProperty(StretchProperties.WIDTH,
                            (UnitValue) parameter);
                        break;
                    case 115:
                    case 127:
                        setImageWidthOrHeightProperty(StretchProperties.HEIGHT,
                            (UnitValue) parameter);
                        break;
                    case 116:
                    case 128:
                        changeImageStyle(StretchProperties.HORIZONTAL_ALIGNMENT,
                            (AlignmentInParent) parameter, false);
                        break;
                    case 117:
                    case 129:
                        changeImageStyle(StretchProperties.VERTICAL_ALIGNMENT,
                            (AlignmentInParent) parameter, false);
                        break;
                    case 118:
                        changeImageStyle(ContentWrappingProperties.WRAP_TEXT,
                                (WrapText) parameter, false);
                        break;
                    case 119:
                        changeImageStyle(ContentWrappingProperties.SHIFT_X,
                                (UnitValue) parameter, false);
                        break;
                    case 120:
                        changeImageStyle(ContentWrappingProperties.SHIFT_Y,
                                (UnitValue) parameter, false);
                        break;
                    case 121:
                        changeImageStyle(BackgroundBorderProperties.PADDING,
                                (Indents) parameter, false);
                        break;
                    case 122:
                        changeAttachmentSectionStyle(AttachmentProperties.ORIGINAL_PAGE_SIZES,
                                (Boolean) parameter);
                        break;
                    case 130:
                        changeAttachmentSectionRange((String) parameter);
                        break;
                    case 131:
                        handleImagePosition((ImageView) parameter, false);
                        break;
                    case 132:
                        changeDocument((Document) parameter);
                        break;
                    case 136:
                        // Exports with an empty string array and null as the first two arguments.
                        // The file name comes from getExportDefaultFileName and the parameter is
                        // the last argument.
                        documentExport(new String[0], null, getExportDefaultFileName(),
                            (String) parameter);
                        break;
                    case 137:
                        printOnServer(new String[0], null, (String) parameter);
                        break;
                    case 139:
                        putAttachment((PutAttachmentActionParameter) parameter);
                        break;
                    case 140:
                        getAttachmentInfo((AttachmentInfoActionParameter) parameter);
                        break;
                    case 141:
                        executeDataProvisioning((ExecuteDataProvisioningActionParameter) parameter);
                        break;
                    case 142:
                        executeCustomAction((ExecuteCustomActionParameter) parameter);
                        break;
                    case 143:
                        embedObject((EmbedObjectActionParameter) parameter);
                        break;
                    case 144:
                        // 144 and 147 differ only in the boolean passed to saveDocument.
                        saveDocument(parameter, false);
                        break;
                    case 145:
                        showDialog(DialogCode.SAVE_AS, parameter);
                        break;
                    case 147:
                        saveDocument(parameter, true);
                        break;
                    case 148:
                        documentClose(parameter);
                        break;
                    case 149:
                        fireDocumentAction(action, null);
                        break;
                    case 150:
                        // With an action script handler set, the script runs against the root part
                        // instance of the current document. Otherwise it falls back to
                        // executeScript.
                        if (mActionScriptHandler != null) {
                            mActionScriptHandler.executeActionScript((String) parameter,
                                getDocument().getRoot().getRootPartInstance(), false);
                        } else {
                            executeScript((String) parameter);
                        }
                        break;
                    case 171:
                        saveDocumentAs(parameter);
                        break;
                    case 172:
                        // A null parameter makes this action do nothing, while 187 and 188 below
                        // call the same handlers with null on purpose.
                        if (parameter != null) {
                            handleSymbol(parameter);
                        }
                        break;
                    case 173:
                        if (parameter != null) {
                            handleData(parameter);
                        }
                        break;
                    case 176:
                        changePartialUpdateMode();
                        break;
                    case 177:
                        // Only flips the flag. Nothing is reformatted or fired here.
                        mViewRecyclingEnabled = !mViewRecyclingEnabled;
                        break;
                    case 178:
                        changeEventLoggingMode();
                        break;
                    case 179:
                        {
                            // Reload documents from the document provider and refresh views
                            DocumentProvider documentProvider = mDocumentSelection.getDocumentProvider();
                            // The provider is reloaded before setDocuments, so the documents
                            // handed to the views are the reloaded ones.
                            documentProvider.reload();
                            mLogger.info("DocumentProvider reloaded.");
                            setDocuments(documentProvider);
                            break;
                        }
                    case 180:
                        showSpecialCharacters((Boolean) parameter);
                        break;
                    case 182:
                        handleNewPar(BreakType.PAGE_FORCED);
                        break;
                    case 184:
                        handleNewPar(BreakType.COLUMN);
                        break;
                    case 185:
                        handleAttachment(parameter);
                        break;
                    case 186:
                        handleImage(parameter);
                        break;
                    case 187:
                        handleSymbol(null);
                        break;
                    case 188:
                        handleData(null);
                        break;
                    case 189:
                        handleModelInsertion(parameter);
                        break;
                    case 190:
                        handleInsertModelMenu();
                        break;
                    case 191:
                        handleDocumentPartInsertion(parameter);
                        break;
                    case 192:
                        handleEmptyParagraphInsertion(parameter);
                        break;
                    case 193:
                        handleNewPar(null);
                        break;
                    case 195:
                    case 344:
                        removePreview(parameter);
                        break;
                    case 197:
                        handleTableInsertion(parameter);
                        break;
                    case 198:
                        handleTableInsertionDialog(parameter);
                        break;
                    case 199:
                        handleTableInsertionWithDialog(parameter);
                        break;
                    case 206:
                        changeTableStyle((TableStyle) parameter);
                        break;
                    case 207:
                    case 208:
                        // already handled in isActionEnabled()
                        break;
                    case 209:
                        // The boolean selects header (true) or footer (false). Both pass -1 as the
                        // second argument.
                        addTableHeaderFooter(true, -1);
                        break;
                    case 210:
                        addTableHeaderFooter(false, -1);
                        break;
                    case 211:
                    case 212:
                        changeTableHeaderFooterRowCount((TableHeaderFooterDefinition) parameter);
                        break;
                    case 213:
                    case 214:
                        changeTableHFIncludeAt((TableHeaderFooterDefinition) parameter);
                        break;
                    case 215:
                        removeTableHeaderFooter((TableHeaderFooterDefinition) parameter);
                        break;
                    case 216:
                    case 217:
                        insertCharacter(parameter);
                        break;
                    case 218:
                        handleDeletion(parameter);
                        break;
                    case 219:
                        handleSelectionDeletion(parameter);
                        break;
                    case 223:
                        updateDocumentDescription((String) parameter);
                        break;
                    case 249:
                        runBeforeDataProvisioning();
                        // The preparation step must run before the delayed data provisioning is
                        // executed.
                        mDocumentReformatHandler.executeDelayedDataProvisioning();
                        break;
                    case 250:
                        // Stale forms are refreshed before the reformat runs.
                        mFormatterFactory.getAttachmentService().refreshStaleForms();
                        reformatDocument(true);
                        break;
                    case 251:
                        changeParStyle(action, parameter);
                        break;
                    case 252:
                        changePartVisibleIf((String) parameter);
                        break;
                    case 253:
                        changePartForEach((String) parameter);
                        break;
                    case 254:
                        changeResolveLoopOnEdit((Boolean) parameter);
                        break;
                    case 256:
                        handleWordCorrection((String) parameter);
                        break;
                    case 257:
                        disableWordSpellChecking();
                        break;
                    case 259:
                        handleTableCellsJoin();
                        break;
                    case 260:
                        handleTableCellsSplit();
                        break;
                    case 262:
                        // Only InsertMode.AFTER inserts after. Any other value, null included,
                        // passes false.
                        handleTableRowInsertion(InsertMode.AFTER == parameter);
                        break;
                    case 263:
                        handleTableRowsDeletion();
                        break;
                    case 265:
                        handleTableColumnInsertion(InsertMode.AFTER == parameter);
                        break;
                    case 266:
                        handleTableColumnsDeletion();
                        break;
                    case 267:
                        handleTableElementResize(true, (TableElementResizeParameter) parameter);
                        break;
                    case 268:
                        handleTableElementResize(false, (TableElementResizeParameter) parameter);
                        break;
                    case 269:
                        handleTableColumnMove(false);
                        break;
                    case 270:
                        handleTableColumnMove(true);
                        break;
                    case 271:
                        handleDataEditing(parameter);
                        break;
                    case 273:
                        handleParBordersChange((Map) parameter);
                        break;
                    case 274:
                        handleElementIndentsChange(Par.class,
                            BackgroundBorderProperties.PADDING, (Indents) parameter);
                        break;
                    case 275:
                        handleElementIndentsChange(Par.class,
                            BackgroundBorderProperties.MARGIN, (Indents) parameter);
                        break;
                    case 276:
                        handleCellBordersChange((Map) parameter);
                        break;
                    case 277:
                        handleElementIndentsChange(Cell.class,
                            BackgroundBorderProperties.PADDING, (Indents) parameter);
                        break;
                    case 278:
                        handleElementIndentsChange(Cell.class,
                            BackgroundBorderProperties.MARGIN, (Indents) parameter);
                        break;
                    case 279:
                        handleElementsStyleReset((ActionCode) parameter);
                        break;
                    case 281:
                        // The order matters. The mode is flipped first, then listeners are told
                        // the new value, then the document is reformatted, and finally the
                        // action's selected state is set to match the configuration.
                        mFormatterConfiguration.setResponsivePageMode(
                            !mFormatterConfiguration.isResponsivePageMode());
                        fireToggleResponsivePageMode(mFormatterConfiguration.isResponsivePageMode());
                        reformatDocument(true);
                        mActionManager.setActionSelectedState(
                            ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE,
                            mFormatterConfiguration.isResponsivePageMode());
                        break;
                    case 283:
                        {
                            // The parameter must be a ModelSelectionParameter. A null parameter
                            // throws on getElement().
                            ModelSelectionParameter movedModel = (ModelSelectionParameter) parameter;
                            handleModelMove(movedModel.getElement(), movedModel.isMoveDown());
                            break;
                        }
                    case 284:
                        handleModelDeletion((AbstractElement) parameter);
                        break;
                    case 285:
                    case 286:
                    case 287:
                    case 288:
                    case 289:
                    case 290:
                    case 291:
                    case 292:
                        // These actions are forwarded to editor listeners with no parameter.
                        fireEditorAction(action, null);
                        break;
                    case 307:
                        // 307 and 308 record an operation executed elsewhere, with null as the
                        // second argument.
                        addExecutedOperation((Operation) parameter, null);
                        break;
                    case 308:
                        addExecutedOperation((Operation) parameter, null);
                        break;
                    case 309:
                        replace((Operation) parameter);
                        break;
                    case 310:
                        replaceAll((Operation) parameter);
                        break;
                    case 334:
                        handleInsertFavouriteMenu();
                        break;
                    case 335:
                        handleOrganizeFavouriteMenu();
                        break;
                    case 336:
                        storeFavourite();
                        break;
                    case 341:
                        handleFavouriteInsertionAsync(parameter);
                        break;
                    case 348:
                        handleCreateAnnotation(parameter);
                        break;
                    case 349:
                        deleteAnnotationMessage((AnnotationMessage) parameter);
                        break;
                    case 350:
                        handleEditAnnotationMessage(parameter);
                        break;
                    case 351:
                        completeAnnotationMessage((AnnotationMessage) parameter);
                        break;
                    case 352:
                        reopenAnnotationMessage((AnnotationMessage) parameter);
                        break;
                    case 353:
                        handleCreateAnnotationReply(parameter);
                        break;
                    default:
                        // unhandled actions skip the part resolve check
                        return;
                } // end switch

                // check if operation has to be completed for part resolve
                checkPartResolveOperation();

            } finally {

                // Cleared in finally, so a thrown handler exception or the early return in the
                // default case still leaves both fields null.
                mCurrentAction = null;
                mCurrentActionParameter = null;
            }

        } // end if
    }


}
