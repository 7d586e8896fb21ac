package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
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
 * Handles the caret (text cursor) and triggers the change of properties at the
 * positions pointed to by the user by means of the mouse.
 */
public class Controller
implements
    ModuleController<ControllerEventListener>,
    PartInstanceProvider,
    RuntimeErrorHandler,
    UndoManager.UndoAffectedRefResourcesProvider{

    private Logger mLogger;

    private final FormatterFactory mFormatterFactory;

    /**
     * Created with the controller and never replaced. Numbering and difference navigation read its
     * model and view positions.
     */
    private final Caret mCaret = new Caret();
    protected final FormatterConfiguration mFormatterConfiguration;

    protected final ActionStateManager mActionManager;
    private final DocumentSelectionManager mDocumentSelection;
    /**
     * Starts enabled. SWITCH_VIEW_RECYCLING flips it on each call.
     */
    private boolean mViewRecyclingEnabled = true;

    /**
     * Assigned in performAction before the switch when a modifying action runs with resolving
     * enabled, and checked after a handled action completes.
     */
    protected Operation mPartResolveOperation;

    private final DocumentReformatHandler mDocumentReformatHandler = new DocumentReformatHandler(this);

    private AbstractUIContributionManager.ActionScriptHandler mActionScriptHandler;

    /**
     * Set only while performAction runs and null otherwise. Code reached from a handler can read
     * it to learn which action triggered it.
     */
    private Enum mCurrentAction;
    private Object mCurrentActionParameter;

    /**
     * Handles an action which was submitted by the end user which is processed by a
     * performer like a toolbar button or a keyboard shortcut. For this an appropriate
     * operation is created and executed. In case a new operation creates a particular editor action
     * this is fired up to the editor holding the controller.
     * <p>Actions may be checked for their enabled state first (see isActionEnabled).
     * This avoids mistakenly executing actions.</p>
     * Remark: As this method acts more or less as a big switch, it should be splitted into
     * several methods that relates to functional parts.
     * @throws OperationFailedException
     */
    protected void performAction(ActionCode actionCode, Object actionParameter, final boolean triggeredByUI)
                                                      throws OperationFailedException {

        // Only actions triggered from the UI are checked for their enabled state. Programmatic
        // callers pass false and skip the check. A disabled UI action returns before
        // mCurrentAction is set, so nothing has to be cleared.
        if (triggeredByUI && !isActionEnabled(actionCode, actionParameter)) {
            return;
        }

        // The code code and parameter are kept in fields for the length of the switch, so code
        // reached from a handler can ask which action is running. The finally block below resets
        // both to null, so outside this method they are always null.
        mCurrentAction = actionCode;
        mCurrentActionParameter = actionParameter;
        try {
            // Part resolution runs before the switch, so its operation exists before the handler
            // changes the document. It runs only for modifying actions and only while resolving is
            // enabled. Otherwise the field is left as it was.
            if (mActionManager.isModifyingAction(actionCode)) {
                if (isResolvingEnabled()) {
                    mPartResolveOperation = resolveParts(actionCode, actionParameter);
                }
            }

            // The actionParameter type depends on the code. Each case casts it to what its handler
            // expects, so a parameter of the wrong type fails with a ClassCastException before the
            // handler runs.
            switch (actionCode) {
            // Begin of Undo/Redo
            case REDO:
                handleRedo();
                break;

            case UNDO:
                handleUndo();
                break;
            // End of Undo/Redo

            case CUT:
                handleCut();
                break;

            case PASTE:
                handlePaste((AbstractClipboardManager.PasteActionParameter)actionParameter);
                break;

            // Begin of TRIGGER_KEY_ACTION
            case GO_TO_DOCUMENT_START:
                goToDocumentStart();
                break;

            case GO_TO_DOCUMENT_END:
                goToDocumentEnd();
                break;

            case GO_TO_NEXT_WORD:
                // booleanValue() unboxes here, so a null parameter throws a NullPointerException.
                // The cases that pass the Boolean object on leave null handling to the callee.
                goToNextWord(((Boolean)actionParameter).booleanValue());
                break;

            case GO_TO_NEXT_PARAGRAPH:
                goToNextParagraph((Boolean)actionParameter);
                break;

            case GO_TO_PREV_CELL:
                goToNextCell((Boolean)actionParameter);
                break;

            case GO_TO_NEXT_EDITABLE:
                goToNextEditable(((Boolean)actionParameter).booleanValue());
                break;

            case GO_TO_NEXT_MODEL:
                goToNextModel((Boolean)actionParameter);
                break;

            case GO_TO_NEXT_REGION:
                goToNextRegion((Boolean)actionParameter);
                break;

            case GO_TO_NEXT_SECTION:
                goToNextSection((Boolean)actionParameter);
                break;

            case GO_TO_NEXT_DIFFERENCE:
                // Difference navigation starts from the caret's view position, not its model
                // position.
                goToNextDifference(mCaret.getViewPosition(), (Boolean)actionParameter);
                break;

            case DELETE_NEXT_WORD:
                deleteNextWord((Boolean)actionParameter);
                break;

            case GO_TO_PAGE:
                // Page navigation is not handled in the controller. It is passed up to the editor
                // unchanged.
                fireEditorAction(ActionCode.GO_TO_PAGE, actionParameter);
                break;

            case SELECT_ENTIRE_DOCUMENT:
                selectEntireDocument();
                break;

            case SELECT_BEGIN_OF_DOCUMENT:
                selectBeginOfDocument();
                break;

            case SELECT_REST_OF_DOCUMENT:
                selectRestOfDocument();
                break;

            case SELECT_NEXT_CHAR:
                selectNextChar((Boolean)actionParameter);
                break;

            case SELECT_BEGIN_OF_LINE:
                selectBeginOfLine();
                break;

            case SELECT_REST_OF_LINE:
                selectRestOfLine();
                break;

            case SELECT_NEXT_LINE:
                selectNextLine((Boolean)actionParameter);
                break;

            case SELECT_NEXT_PARAGRAPH:
                selectNextParagraph((Boolean)actionParameter);
                break;

            case SELECT_NEXT_WORD:
                selectNextWord((Boolean)actionParameter);
                break;

            case ZOOM:
                handleZoom((String) actionParameter);
                break;

            case ZOOM_IN:
                handleZoom(true);
                break;

            case ZOOM_OUT:
                handleZoom(false);
                break;
            // End of TRIGGER_KEY_ACTION

            // Begin of OPEN_DIALOG
            case SHOW_FIND_REPLACE_DIALOG:
                // Only an explicit Boolean.FALSE hides the dialog. A null parameter, Boolean.TRUE
                // or any other value opens it.
                if (Boolean.FALSE.equals(actionParameter)) {
                    hideDialog(DialogCode.FIND_REPLACE);
                }
                else {
                    showDialog(DialogCode.FIND_REPLACE, new FindReplaceControllerCallback(this));
                }
                break;
            // End of OPEN_DIALOG

            case PARTIAL_UPDATE:
                changePartialUpdateMode();
                break;

            case EVENT_PERFORMANCE_LOGGING:
                changeEventLoggingMode();
                break;

            case SWITCH_VIEW_RECYCLING:
                // This only flips the flag. No reformat is started here, so the new value applies
                // from the next time views are built.
                mViewRecyclingEnabled = !mViewRecyclingEnabled;
                break;

            case FORCED_RESOURCES_RELOAD:
                // The provider is reloaded before it is handed to setDocuments again, so the
                // documents are set from the reloaded state.
                DocumentProvider documentProvider = mDocumentSelection.getDocumentProvider();
                documentProvider.reload();
                mLogger.info("DocumentProvider reloaded.");
                setDocuments(documentProvider);
                break;

            // Begin of SEARCH_REPLACE
            case FIND:
                stringFound(actionParameter);
                break;

            case REPLACE:
                replace((Operation)actionParameter);
                break;

            case REPLACE_ALL:
                replaceAll((Operation)actionParameter);
                break;
            // End of SEARCH_REPLACE

            // Begin of Paragraph Style
            case CHANGE_PAR_ALIGN:
                changeStyleProperty(Par.class, null, AlignIndentProperties.ALIGN, (Align)actionParameter);
                break;

            case CHANGE_PAR_FIRST_INDENT:
                changeStyleProperty(Par.class, null, AlignIndentProperties.FIRST_INDENT, (UnitValue)actionParameter, true);
                break;

            case CHANGE_PAR_LEFT_INDENT:
                // A single UnitValue changes only the left indent. The other form is a UnitValue
                // array that goes with the property array {LEFT_INDENT, FIRST_INDENT}, so its
                // entries are expected in that order.
                if (actionParameter instanceof UnitValue) {
                    // The parameter represents the value of the left indent, but not the first indent:
                    changeStyleProperty(Par.class, null, AlignIndentProperties.LEFT_INDENT, (UnitValue)actionParameter, true);
                }
                else {
                    // The parameter represents the value of both the left and first indent:
                    changeStyleProperties(Par.class, new Property[] {AlignIndentProperties.LEFT_INDENT, AlignIndentProperties.FIRST_INDENT},
                            (UnitValue[])actionParameter);
                }
                break;

            case CHANGE_PAR_RIGHT_INDENT:
                changeStyleProperty(Par.class, null, AlignIndentProperties.RIGHT_INDENT, (UnitValue)actionParameter, true);
                break;

            case CHANGE_PAR_INCREASE_INDENT:
            // Increase and decrease carry their direction in the action code, so no parameter is
            // passed.
            case CHANGE_PAR_DECREASE_INDENT:
                changeParStyle(actionCode, null);
                break;

            case CHANGE_PAR_SPACE_BEFORE:
            case CHANGE_PAR_SPACE_AFTER:
                changeParStyle(actionCode, actionParameter);
                break;

            case CHANGE_PAR_LINE_SPACING_VALUE:
                // Line spacing value and line spacing go different ways. The value goes through
                // changeElementStyle on Par, and the spacing itself goes through changeParStyle.
                changeElementStyle(Par.class, actionCode, actionParameter);
                break;

            case CHANGE_PAR_LINE_SPACING:
                changeParStyle(actionCode, actionParameter);
                break;

            case CHANGE_KEEP_TOGETHER:
                changeStyleProperty(Par.class, null, ContentFlowProperties.KEEP_TOGETHER, (Boolean)actionParameter);
                break;

            case CHANGE_KEEP_WITH_NEXT:
                changeStyleProperty(Par.class, null, ContentFlowProperties.KEEP_WITH_NEXT, (Boolean)actionParameter);
                break;

            case CHANGE_KEEP_WITH_PREVIOUS:
                changeStyleProperty(Par.class, null, ContentFlowProperties.KEEP_WITH_PREVIOUS, (Boolean)actionParameter);
                break;

            case CHANGE_BREAK_BEFORE:
                changeStyleProperty(Par.class, null, ContentFlowProperties.BREAK_BEFORE, (BreakType)actionParameter);
                break;

            case CHANGE_BREAK_AFTER:
                changeStyleProperty(Par.class, null, ContentFlowProperties.BREAK_AFTER, (BreakType)actionParameter);
                break;

            case CHANGE_LANGUAGE:
                changeSpanStyle(actionCode, actionParameter, false);
                break;

            case CHANGE_PAR_TABS:
                changeStyleProperty(Par.class, null, AlignIndentProperties.TABS, (Tabs) actionParameter);
                break;

            case CHANGE_PAR_TAB_POSITION:
            case CHANGE_PAR_TAB_TYPE:
            case CHANGE_PAR_TAB_STYLE:
                changeElementStyle(Par.class, actionCode, actionParameter);
                break;

            case CHANGE_PAR_TAB_ADD:
                changeElementStyle(Par.class, actionCode, actionParameter);
                break;

            case CHANGE_PAR_TAB_REMOVE:
                changeElementStyle(Par.class, actionCode, actionParameter);
                break;

            case CHANGE_NUMBERING_STYLE:
                // Changing the whole numbering style goes through its own method. The per-level
                // cases below all go through changeElementStyle on Numbering, and the action code
                // selects the level property.
                changeNumberingStyle((NumberingStyle) actionParameter);
                break;

                case CHANGE_PAR_NUMBERING_LEVEL_NUMBER:
                    changeNumberingLevel(actionParameter);
                    break;
            case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL:
            case CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI:
            case CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT:
            case CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS:
            case CHANGE_NUMBERING_INDENTS:
            case CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY:
            case CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE:
            case CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE:
            case CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR:
                changeElementStyle(Numbering.class, actionCode, actionParameter);
                break;

            case START_NEW_NUMBERING:
                // The new numbering starts at the caret's model position. The Boolean is unboxed,
                // so null throws.
                this.executeOperation(getElementOperator()
                        .startNewNumbering(this.mCaret.getPosition(), ((Boolean)actionParameter).booleanValue()));
                break;
            // End of Paragraph Style

            case DOCUMENT_EMBED_OBJECT:
                embedObject((EmbedObjectActionParameter) actionParameter);
                break;

            // Begin of Elements Style
            case CHANGE_ATTACHMENT_ORIGINAL_PAGE_SIZES:
                changeAttachmentSectionStyle(AttachmentProperties.ORIGINAL_PAGE_SIZES, (Boolean) actionParameter);
                break;

            case CHANGE_IMAGE_STRETCH:
            case CHANGE_ATTACHMENT_STRETCH:
                Stretch stretch = (Stretch) actionParameter;
                // ORIGINAL_SIZE is not written as a STRETCH value. It takes its own path, and
                // every other Stretch value is stored through STRETCH.
                if (stretch == Stretch.ORIGINAL_SIZE) {
                    setImageOriginalSizeProperty();
                }
                else {
                    changeImageStyle( StretchProperties.STRETCH, stretch, false );
                }
                break;

            case CHANGE_IMAGE_WRAP:
                changeImageStyle( ContentWrappingProperties.WRAP_TEXT, (WrapText) actionParameter, false);
                break;

            case CHANGE_IMAGE_SHIFTX:
                changeImageStyle( ContentWrappingProperties.SHIFT_X, (UnitValue) actionParameter, false);
                break;

            case CHANGE_IMAGE_SHIFTY:
                changeImageStyle( ContentWrappingProperties.SHIFT_Y, (UnitValue) actionParameter, false);
                break;

            case CHANGE_IMAGE_WIDTH:
            case CHANGE_ATTACHMENT_WIDTH:
                // Image and attachment cases share handlers, so both element kinds take the same
                // width, height, fill and alignment properties.
                setImageWidthOrHeightProperty(StretchProperties.WIDTH, (UnitValue) actionParameter);
                break;

            case CHANGE_IMAGE_HEIGHT:
            case CHANGE_ATTACHMENT_HEIGHT:
                setImageWidthOrHeightProperty(StretchProperties.HEIGHT, (UnitValue) actionParameter);
                break;

            case CHANGE_IMAGE_FILL_WIDTH:
            case CHANGE_ATTACHMENT_FILL_WIDTH:
                changeImageStyle(StretchProperties.FILL_CONTAINER_WIDTH, (Boolean) actionParameter, false);
                break;

            case CHANGE_IMAGE_FILL_HEIGHT:
            case CHANGE_ATTACHMENT_FILL_HEIGHT:
                changeImageStyle(StretchProperties.FILL_CONTAINER_HEIGHT, (Boolean) actionParameter, false);
                break;

            case CHANGE_IMAGE_HORIZONTAL_ALIGN:
            case CHANGE_ATTACHMENT_HORIZONTAL_ALIGN:
                changeImageStyle(StretchProperties.HORIZONTAL_ALIGNMENT, (AlignmentInParent) actionParameter, false);
                break;

            case CHANGE_IMAGE_VERTICAL_ALIGN:
            case CHANGE_ATTACHMENT_VERTICAL_ALIGN:
                changeImageStyle(StretchProperties.VERTICAL_ALIGNMENT, (AlignmentInParent) actionParameter, false);
                break;

            case CHANGE_IMAGE_PADDING:
                changeImageStyle(BackgroundBorderProperties.PADDING, (Indents) actionParameter, false);
                break;

            case CHANGE_ATTACHMENT_PAGE_RANGE:
                changeAttachmentSectionRange((String) actionParameter);
                break;

            case CHANGE_COLUMN_COUNT:
                changeColumnCount(actionParameter);
                break;

            case CHANGE_COLUMN_WIDTH:
            case CHANGE_COLUMN_GAP:
                changeElementStyle(AbstractContainer.class, actionCode, actionParameter);
                break;

            // End of Elements Style

            // Begin of SIMPLE_STYLE_CHANGE
            case CHANGE_FONT_STYLE:
            case CHANGE_FONT_FAMILY:
                changeSpanStyle(actionCode, actionParameter, true);
                break;

            case INCREASE_FONT_SIZE:
            case DECREASE_FONT_SIZE:
                changeSpanStyle(actionCode, null, true);
                break;

            case CHANGE_FONT_SIZE:
                changeSpanStyle(actionCode, (UnitValue) actionParameter, true);
                break;

            case CHANGE_TEXT_COLOR:
                changeSpanStyle(actionCode, actionParameter, false);
                break;
            // End of SIMPLE_STYLE_CHANGE

            case INSERT_HYPERLINK:
                insertHyperlink(actionParameter);
                break;

            // Begin of Unsorted Actions
            case DOCUMENT_SELECTION:
                changeDocument((Document)actionParameter);
                break;

            case EXPORT_PDF:
                // The export takes empty arrays and null for its leading arguments and uses the
                // default file name. The action parameter must be a String or null.
                documentExport(new String[0], null, getExportDefaultFileName(), (String)actionParameter);
                break;

            case PRINT_OMS:
                printOnServer(new String[0], null, (String)actionParameter);
                break;

            case DOCUMENT_SAVE:
                // Save and autosave share saveDocument and differ only in the flag, so changes
                // made for one save path affect both.
                saveDocument(actionParameter, false);
                break;

            case DOCUMENT_AUTOSAVE:
                saveDocument(actionParameter, true);
                break;

            case DOCUMENT_SAVE_AS:
                // SAVE_AS only opens the dialog. The save itself happens when the dialog's button
                // comes back as DIALOG_BTN_SAVE_AS.
                showDialog(DialogCode.SAVE_AS, actionParameter);
                break;

            case DIALOG_BTN_SAVE_AS:
                saveDocumentAs(actionParameter);
                break;

            case DOCUMENT_DESCRIPTION:
                updateDocumentDescription((String)actionParameter);
                break;

            case SHOW_SPECIAL_CHARACTERS:
                showSpecialCharacters((Boolean)actionParameter);
                break;

            case INSERT_TABLE:
                handleTableInsertion(actionParameter);
                break;

            case INSERT_TABLE_SHOW_DIALOG:
                handleTableInsertionDialog(actionParameter);
                break;

            case INSERT_TABLE_DIALOG_BUTTON:
                handleTableInsertionWithDialog(actionParameter);
                break;

            case CHANGE_TABLE_STYLE:
                changeTableStyle((TableStyle)actionParameter);
                break;

            case CHANGE_TABLE_ADD_HEADER:
                // true selects the header and false selects the footer. The footer call below uses
                // the same method.
                addTableHeaderFooter(true, -1);
                break;

            case CHANGE_TABLE_REMOVE_HF:
                removeTableHeaderFooter((TableHeaderFooterDefinition)actionParameter);
                break;

            case CHANGE_TABLE_HEADER:
            // These codes are accepted without a handler of their own. Unlike the default branch,
            // they still reach checkPartResolveOperation.
            case CHANGE_TABLE_FOOTER:
                break;

            case CHANGE_TABLE_HEADER_OCCURRENCE:
            case CHANGE_TABLE_FOOTER_OCCURRENCE:
                changeTableHFIncludeAt((TableHeaderFooterDefinition)actionParameter);
                break;

            case CHANGE_TABLE_ADD_FOOTER:
                addTableHeaderFooter(false, -1);
                break;

            case CHANGE_TABLE_ADD_HEADER_ROW:
            case CHANGE_TABLE_ADD_FOOTER_ROW:
                changeTableHeaderFooterRowCount((TableHeaderFooterDefinition)actionParameter);
                break;

            case CHANGE_PAR_STYLE:
                changeParStyle((ParStyle)actionParameter);
                break;

            case CHANGE_SPAN_STYLE:
                changeSpanStyle((SpanStyle)actionParameter);
                break;

            case CHANGE_TEXT_STYLE:
                changeTextStyle((ParStyle)actionParameter);
                break;

            case DOCUMENT_CLOSE:
                documentClose(actionParameter);
                break;

            case DOCUMENT_OPEN:
                fireDocumentAction(actionCode, null);
                break;

            case CHANGE_ACCESSIBILITY_ROLE:
                changeParStyle(actionCode, actionParameter);
                break;

            case EXECUTE_SCRIPT:
                // If a script handler is set, it runs the script against the root part instance of
                // the current document. Only without a handler does the controller run the script
                // itself.
                if (this.mActionScriptHandler != null) {
                    this.mActionScriptHandler.executeActionScript(
                            (String) actionParameter,
                            (AbstractPartInstance)getDocument().getRoot().getRootPartInstance(), false);
                }
                else {
                    executeScript((String) actionParameter);
                }
                break;

            case CHANGE_PART_VISIBLE_IF:
                changePartVisibleIf((String) actionParameter);
                break;

            case CHANGE_PART_FOREACH:
                changePartForEach((String) actionParameter);
                break;

            case CHANGE_PART_RESOLVE_LOOP_ON_EDIT:
                changeResolveLoopOnEdit((Boolean)actionParameter);
                break;

            case CHANGE_CELL_BACKGROUND_COLOR:
                changeStyleProperty(Cell.class, null, BackgroundBorderProperties.BACKGROUND_COLOR, (Color)actionParameter, true);
                break;

            case SHOW_ERROR_DIALOG:
                showDialog(DialogCode.ERROR, actionParameter);
                break;
            // End of Unsorted Actions

            // Begin of Insert Actions
            case INSERT_IMAGE:
                handleImage(actionParameter);
                break;

            case INSERT_ATTACHMENT:
                handleAttachment(actionParameter);
                break;

            case INSERT_SYMBOL:
                // INSERT_SYMBOL passes null to start the insertion. The symbol itself comes with
                // DIALOG_BTN_INSERT_SYMBOL, and that case ignores a null parameter.
                handleSymbol(null);
                break;

            case DIALOG_BTN_INSERT_SYMBOL:
                if (actionParameter != null) {
                    handleSymbol(actionParameter);
                }
                break;

            case INSERT_DATA:
                // INSERT_DATA works like INSERT_SYMBOL. null starts it, and DIALOG_BTN_INSERT_DATA
                // supplies the data, ignoring null.
                handleData(null);
                break;

            case INSERT_MODEL_MENU:
                handleInsertModelMenu();
                break;
            case INSERT_MODEL:
                handleModelInsertion(actionParameter);
                break;
            case REMOVE_PREVIEW:
            case REMOVE_FAVOURITE_PREVIEW:
                removePreview(actionParameter);
                break;

            case STORE_FAVOURITE:
                storeFavourite();
                break;
            case INSERT_FAVOURITE:
                handleFavouriteInsertionAsync(actionParameter);
                break;
            case INSERT_FAVOURITE_MENU:
                handleInsertFavouriteMenu();
                break;
            case ORGANIZE_FAVOURITE_MENU:
                handleOrganizeFavouriteMenu();
                break;

            case DIALOG_BTN_INSERT_DATA:
                if (actionParameter != null) {
                    handleData(actionParameter);
                }
                break;

            case INSERT_PAGE_BREAK:
                // Page break, column break and plain paragraph split share handleNewPar. null
                // stands for a split without a break.
                handleNewPar(BreakType.PAGE_FORCED);
                break;

            case INSERT_COLUMN_BREAK:
                handleNewPar(BreakType.COLUMN);
                break;

            case SPLIT_PARAGRAPH:
                handleNewPar(null);
                break;

            case INSERT_TEXT:
            case INSERT_CHARACTER:
                insertCharacter(actionParameter);
                break;

            case INSERT_EMPTY_PARAGRAPH:
                handleEmptyParagraphInsertion(actionParameter);
                break;

            case INSERT_ROW:
                // This is an identity test against the enum constant. Only InsertMode.AFTER
                // inserts after, and any other value, null included, passes false.
                handleTableRowInsertion(InsertMode.AFTER == actionParameter);
                break;

            case REMOVE_ROW:
                handleTableRowsDeletion();
                break;

            case INSERT_COLUMN:
                handleTableColumnInsertion(InsertMode.AFTER == actionParameter);
                break;

            case MOVE_COLUMN_RIGHT:
                handleTableColumnMove(true);
                break;

            case MOVE_COLUMN_LEFT:
                handleTableColumnMove(false);
                break;

            case REMOVE_COLUMN:
                handleTableColumnsDeletion();
                break;

            case JOIN_CELLS:
                handleTableCellsJoin();
                break;

            case SPLIT_CELLS:
                handleTableCellsSplit();
                break;

            case RESIZE_ROW:
                handleTableElementResize(true, (TableElementResizeParameter)actionParameter);
                break;

            case RESIZE_COLUMN:
                handleTableElementResize(false, (TableElementResizeParameter)actionParameter);
                break;

            case DELETE:
                handleDeletion(actionParameter);
                break;

            case DELETE_SELECTION:
                handleSelectionDeletion(actionParameter);
                break;
            // End of Insert Actions

            // Begin of Spell Check Action
            case WORD_CORRECTIONS:
                handleWordCorrection((String ) actionParameter);
                break;

            case CORRECT_MISSPELLED:
                // Spell check corrections reuse the search-and-replace path. The Operation is
                // built by the caller and only passed through here.
                replace((Operation)actionParameter);
                break;

            case CORRECT_ALL_MISSPELLED:
                replaceAll((Operation)actionParameter);
                break;

            case WORD_SPELL_CHECKING:
                disableWordSpellChecking();
                break;

            case IGNORE_MISSPELLED:
                // Both ignore variants take the same path. Any difference in scope comes from the
                // Operation passed in.
                addExecutedOperation((Operation)actionParameter, null);
                break;

            case IGNORE_ALL_MISSPELLED:
                addExecutedOperation((Operation)actionParameter, null);
                break;
            // End of Spell Check Action

            // Begin of Render Action
            case EXECUTE_DATA_PROVISIONING:
                // The preparatory step runs first, then the delayed provisioning of the reformat
                // handler runs.
                runBeforeDataProvisioning();
                mDocumentReformatHandler.executeDelayedDataProvisioning();
                break;

            case REFRESH_ATTACHMENT_FORM_DATA:
                // Stale forms are refreshed before the reformat so the new layout is computed from
                // the refreshed form data.
                this.mFormatterFactory.getAttachmentService().refreshStaleForms();
                this.reformatDocument(true);
                break;

            case EDIT_DATA:
                handleDataEditing(actionParameter);
                break;

            case TOGGLE_RESPONSIVE_PAGE_MODE:
                // The configuration is flipped first, then listeners are told the new mode, then
                // the document is reformatted. The selected state of the action is updated last,
                // so it matches the mode now in the configuration.
                mFormatterConfiguration.setResponsivePageMode(!mFormatterConfiguration.isResponsivePageMode());
                this.fireToggleResponsivePageMode(mFormatterConfiguration.isResponsivePageMode());
                this.reformatDocument(true);
                mActionManager.setActionSelectedState(ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE, mFormatterConfiguration.isResponsivePageMode());
                break;

            // End of Render Action

            // Begin of Structure
            case CHANGE_PADDING:
                handleElementIndentsChange(Par.class, BackgroundBorderProperties.PADDING, (Indents) actionParameter);
                break;
            case CHANGE_PADDING_CELL:
                handleElementIndentsChange(Cell.class, BackgroundBorderProperties.PADDING, (Indents) actionParameter);
                break;
            case CHANGE_MARGIN:
                handleElementIndentsChange(Par.class, BackgroundBorderProperties.MARGIN, (Indents) actionParameter);
                break;
            case CHANGE_MARGIN_CELL:
                handleElementIndentsChange(Cell.class, BackgroundBorderProperties.MARGIN, (Indents) actionParameter);
                break;

            case CHANGE_BORDER_SELECTION_CELL:
                handleCellBordersChange((Map) actionParameter);
                break;

            case CHANGE_BORDER_SELECTION_PAR:
                handleParBordersChange((Map) actionParameter);
                break;

            case RESET_BORDERS_AND_INDENTS:
                handleElementsStyleReset((ActionCode) actionParameter);
                break;
            // End of Structure

            // Begin of MODEL
            case MODEL_DELETE:
                handleModelDeletion((AbstractElement)actionParameter);
                break;

            case MODEL_MOVE:
                // The parameter carries both the model element and the direction. isMoveDown()
                // true moves it down.
                ModelSelectionParameter selectionParameter = (ModelSelectionParameter)actionParameter;
                handleModelMove(selectionParameter.getElement(), selectionParameter.isMoveDown());
                break;
            // End of Model

            // Begin of DocumentPart
            case INSERT_DOCUMENT_PART:
                handleDocumentPartInsertion(actionParameter);
                break;
            // End of DocumentPart

            case FOCUS_TOP_APP_BAR:
            // Focus requests are only forwarded to the editor, always with a null parameter.
            case FOCUS_EDITOR:
            case FOCUS_PROPERTY_AREA:
            case FOCUS_LEFT_CONTAINER:
            case FOCUS_GUIDE:
            case FOCUS_NAVIGATOR:
            case FOCUS_DATA:
            case FOCUS_ANNOTATIONS:
                this.fireEditorAction(actionCode, null);
                break;

            case DOCUMENT_PUT_ATTACHMENT:
                putAttachment((PutAttachmentActionParameter) actionParameter);
                break;

            case DOCUMENT_GET_ATTACHMENT_INFO:
                getAttachmentInfo( (AttachmentInfoActionParameter) actionParameter);
                break;

            case DOCUMENT_EXECUTE_DATA_PROVISIONING:
                executeDataProvisioning((ExecuteDataProvisioningActionParameter) actionParameter);
                break;

            case DOCUMENT_EXECUTE_CUSTOM_ACTION:
                executeCustomAction((ExecuteCustomActionParameter) actionParameter);
                break;
                
            case ATTACHMENT_PAGE_SELECTION:
                handleImagePosition((ImageView)actionParameter, false);
                break;

            case CREATE_ANNOTATION:
                handleCreateAnnotation(actionParameter);
                break;

            case CREATE_ANNOTATION_REPLY:
                handleCreateAnnotationReply(actionParameter);
                break;

            case DELETE_ANNOTATION:
                deleteAnnotationMessage((AnnotationMessage)actionParameter);
                break;

            case EDIT_ANNOTATION_MESSAGE:
                handleEditAnnotationMessage(actionParameter);
                break;

            case COMPLETE_ANNOTATION_MESSAGE:
                completeAnnotationMessage((AnnotationMessage)actionParameter);
                break;
            
            case REOPEN_ANNOTATION_MESSAGE:
                reopenAnnotationMessage((AnnotationMessage)actionParameter);
                break;
            
            default:
                // Unhandled codes return here, so checkPartResolveOperation runs only for codes
                // with a case above. The finally block still clears the current action.
                return;
            }

            // This is reached only when a handler returned normally. An exception from a handler
            // goes straight to the finally block without this check.
            this.checkPartResolveOperation();

        }
        finally {
            // These are cleared on every exit path, including the early default return and
            // exceptions, so a later call never sees the previous action.
            this.mCurrentAction = null;
            this.mCurrentActionParameter = null;
        }
    }

}
