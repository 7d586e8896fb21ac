/*
 * Enumerates the action codes and gives each constant two attributes that other code reads: a
 * toolbar priority and a default UI unit. The enum body sets the defaults, 0 and null, and a few
 * constants override them in their own bodies. Through the Code interface each constant reports
 * the type name ActionCode and its own constant name. ActionCodeConverter reads a string carrying
 * that type and name back into a constant, so this pair is the stored form of an action.
 * ActionCodeGroup bundles several constants into one array.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public enum ActionCode implements Code {

    /**
     * NONE has no body here, so it uses the enum defaults: priority 0 and no unit.
     */
    NONE,

    /**
     * A constant with a body like this one is compiled as an anonymous subclass of ActionCode.
     * UNDO and REDO share toolbar priority 40, above the default of 0.
     */
    UNDO {
        @Override
        public int getToolbarPriority() {
            return 40;
        }
    },
    REDO {
        @Override
        public int getToolbarPriority() {
            return 40;
        }
    },
    COPY,
    CUT,
    PASTE,
    GO_TO_DOCUMENT_START,
    GO_TO_DOCUMENT_END,
    GO_TO_NEXT_WORD,
    GO_TO_NEXT_PARAGRAPH,
    GO_TO_NEXT_CELL,
    GO_TO_PREV_CELL,
    GO_TO_NEXT_EDITABLE,
    GO_TO_FIRST_EDITABLE,
    GO_TO_PAGE,
    GO_TO_NEXT_MODEL,
    GO_TO_NEXT_REGION,
    GO_TO_NEXT_SECTION,
    GO_TO_NEXT_DIFFERENCE,
    SCROLL_TO_VIEW,
    SCROLL_TO_POSITION,
    SCROLL_TO_ELEMENTS,
    SELECT_ENTIRE_DOCUMENT,
    SELECT_REST_OF_DOCUMENT,
    SELECT_BEGIN_OF_DOCUMENT,
    SELECT_NEXT_CHAR,
    SELECT_REST_OF_LINE,
    SELECT_BEGIN_OF_LINE,
    SELECT_NEXT_LINE,
    SELECT_NEXT_PARAGRAPH,
    SELECT_NEXT_WORD,
    DELETE_NEXT_WORD,
    /**
     * Priority 70, the same value TOGGLE_RESPONSIVE_PAGE_MODE returns.
     */
    ZOOM {
        @Override
        public int getToolbarPriority() {
            return 70;
        }
    },
    ZOOM_IN,
    ZOOM_OUT,
    DIALOG_OK,
    DIALOG_YES,
    DIALOG_NO,
    DIALOG_CANCEL,
    DIALOG_CLOSE,
    DIALOG_SUBMIT,
    DIALOG_RESET,
    DIALOG_DETAILS,
    FIND_TEXT,
    REPLACE_TEXT,
    FIND_CASE_SENSITIVE,
    FIND_WHOLE_WORD,
    WRAP_SEARCH,
    SEARCH_DIRECTION,
    OPTIONS,
    FIND,
    REPLACE,
    REPLACE_ALL,
    SHOW_FIND_REPLACE_DIALOG,
    SHOW_ERROR_DIALOG,
    SHOW_INSERT_DATA_MODEL_NODE_POPUP,
    CHANGE_PAR_ALIGN,
    CHANGE_PAR_LEFT_INDENT,
    CHANGE_PAR_RIGHT_INDENT,
    CHANGE_PAR_FIRST_INDENT,
    CHANGE_PAR_INCREASE_INDENT,
    CHANGE_PAR_DECREASE_INDENT,
    CHANGE_PAR_SPACE_BEFORE,
    CHANGE_PAR_SPACE_AFTER,
    CHANGE_PAR_LINE_SPACING,
    CHANGE_PAR_LINE_SPACING_VALUE,
    CHANGE_BREAK_BEFORE,
    CHANGE_BREAK_AFTER,
    CHANGE_KEEP_TOGETHER,
    CHANGE_KEEP_WITH_NEXT,
    CHANGE_KEEP_WITH_PREVIOUS,
    CHANGE_PAR_TABS,
    CHANGE_PAR_TAB_POSITION,
    CHANGE_PAR_TAB_TYPE,
    CHANGE_PAR_TAB_STYLE,
    CHANGE_PAR_TAB_ADD,
    CHANGE_PAR_TAB_REMOVE,
    CHANGE_PAR_STYLE,
    CHANGE_SPAN_STYLE,
    /**
     * 80 is the only priority in this enum between 70 and 100.
     */
    CHANGE_TEXT_STYLE {
        @Override
        public int getToolbarPriority() {
            return 80;
        }
    },
    INSERT_HYPERLINK,
    CHANGE_NUMBERING_STYLE,
    CHANGE_PAR_NUMBERING_LEVEL_NUMBER,
    CHANGE_PAR_NUMBERING_LEVEL_SYMBOL,
    CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI,
    CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT,
    CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT,
    CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT,
    CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS,
    CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY,
    /**
     * This is the only constant that overrides getDefaultUnitForUI. It answers points, while
     * CHANGE_FONT_SIZE and every other constant answer null.
     */
    CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE {
        @Override
        public UnitValue.Unit getDefaultUnitForUI() {
            return UnitValue.Unit.PT;
        }
    },
    CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE,
    CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR,
    START_NEW_NUMBERING,
    CHANGE_NUMBERING_INDENTS,
    CHANGE_CELL_BACKGROUND_COLOR,
    CHANGE_BACKGROUND_IMAGE,
    CHANGE_COLUMNS,
    CHANGE_COLUMN_COUNT,
    CHANGE_COLUMN_NUMBER,
    CHANGE_COLUMN_WIDTH,
    CHANGE_COLUMN_GAP,
    CHANGE_FONT_FAMILY,
    CHANGE_FONT_STYLE,
    CHANGE_FONT_SIZE,
    INCREASE_FONT_SIZE,
    DECREASE_FONT_SIZE,
    CHANGE_TEXT_COLOR,
    CHANGE_LANGUAGE,
    CHANGE_IMAGE_ALTERNATE_TEXT,
    CHANGE_IMAGE_STRETCH,
    CHANGE_IMAGE_FILL_WIDTH,
    CHANGE_IMAGE_FILL_HEIGHT,
    CHANGE_IMAGE_WIDTH,
    CHANGE_IMAGE_HEIGHT,
    CHANGE_IMAGE_HORIZONTAL_ALIGN,
    CHANGE_IMAGE_VERTICAL_ALIGN,
    CHANGE_IMAGE_WRAP,
    CHANGE_IMAGE_SHIFTX,
    CHANGE_IMAGE_SHIFTY,
    CHANGE_IMAGE_PADDING,
    CHANGE_ATTACHMENT_ORIGINAL_PAGE_SIZES,
    CHANGE_ATTACHMENT_STRETCH,
    CHANGE_ATTACHMENT_FILL_WIDTH,
    CHANGE_ATTACHMENT_FILL_HEIGHT,
    CHANGE_ATTACHMENT_WIDTH,
    CHANGE_ATTACHMENT_HEIGHT,
    CHANGE_ATTACHMENT_HORIZONTAL_ALIGN,
    CHANGE_ATTACHMENT_VERTICAL_ALIGN,
    CHANGE_ATTACHMENT_PAGE_RANGE,
    ATTACHMENT_PAGE_SELECTION,
    DOCUMENT_SELECTION,
    /**
     * 20 is the lowest non-default priority, shared with INSERT_OBJECT and INSERT_TABLE.
     */
    DOCUMENT_EXPORT {
        @Override
        public int getToolbarPriority() {
            return 20;
        }
    },
    DOCUMENT_UPDATE,
    DOCUMENT_PRINT,
    EXPORT_PDF,
    PRINT_OMS,
    TEST_DOCUMENT,
    DOCUMENT_PUT_ATTACHMENT,
    DOCUMENT_GET_ATTACHMENT_INFO,
    DOCUMENT_EXECUTE_DATA_PROVISIONING,
    DOCUMENT_EXECUTE_CUSTOM_ACTION,
    DOCUMENT_EMBED_OBJECT,
    /**
     * 100 is the highest priority in the enum, shared by DOCUMENT_SAVE, DOCUMENT_CLOSE,
     * EXECUTE_SCRIPT and EXECUTE_ACTION_LINK.
     */
    DOCUMENT_SAVE {
        @Override
        public int getToolbarPriority() {
            return 100;
        }
    },
    DOCUMENT_SAVE_AS,
    DOCUMENT_SAVE_AS_NAME,
    DOCUMENT_AUTOSAVE,
    DOCUMENT_CLOSE {
        @Override
        public int getToolbarPriority() {
            return 100;
        }
    },
    DOCUMENT_OPEN,
    EXECUTE_SCRIPT {
        @Override
        public int getToolbarPriority() {
            return 100;
        }
    },
    EXECUTE_ACTION_LINK {
        @Override
        public int getToolbarPriority() {
            return 100;
        }
    },
    EDITOR_DESTROY,
    EDITOR_INITIALIZED,
    SHOW_EDITOR_BTN,
    SHOW_TEMPLATE_TREE,
    DIALOG_BTN_CREATE_DOCUMENT_FROM_DATABINDING,
    TOGGLE_FAVOURITE,
    DOCUMENT_FILTER,
    SHOW_DOCUMENT_TREE,
    DIALOG_BTN_OPEN_DOCUMENT,
    DIALOG_BTN_DELETE_DOCUMENT,
    DIALOG_BTN_OPEN_FOLDER,
    DIALOG_BTN_OPEN_POSTBOX,
    DIALOG_BTN_OPEN_GROUP_POSTBOX,
    DIALOG_BTN_OPEN_SEARCH,
    DIALOG_BTN_OPEN_TEMPLATES,
    DIALOG_BTN_OPEN_FAVOURITES,
    DIALOG_BTN_TREE_NODE_SEARCH,
    DIALOG_BTN_TREE_NODE_CLEAR_ALL,
    DIALOG_BTN_LOGIN,
    DIALOG_BTN_SAVE_AS,
    DIALOG_BTN_INSERT_SYMBOL,
    DIALOG_BTN_INSERT_DATA,
    USER_MENU,
    LOGOUT,
    PARTIAL_UPDATE,
    SWITCH_VIEW_RECYCLING,
    EVENT_PERFORMANCE_LOGGING,
    FORCED_RESOURCES_RELOAD,
    SHOW_SPECIAL_CHARACTERS,
    INSERT_OBJECT {
        @Override
        public int getToolbarPriority() {
            return 20;
        }
    },
    INSERT_PAGE_BREAK,
    INSERT_SECTION_BREAK,
    INSERT_COLUMN_BREAK,
    INSERT_ATTACHMENT,
    INSERT_IMAGE,
    INSERT_SYMBOL,
    INSERT_DATA,
    INSERT_MODEL,
    INSERT_MODEL_MENU,
    INSERT_DOCUMENT_PART,
    INSERT_EMPTY_PARAGRAPH,
    SPLIT_PARAGRAPH,
    MODEL_SEARCH_MODE,
    REMOVE_PREVIEW,
    FILE_UPLOAD,
    INSERT_TABLE {
        @Override
        public int getToolbarPriority() {
            return 20;
        }
    },
    INSERT_TABLE_SHOW_DIALOG,
    INSERT_TABLE_DIALOG_BUTTON,
    INSERT_TABLE_WITHOUT_BORDERS,
    INSERT_TABLE_WITHOUT_PADDING,
    INSERT_TABLE_ROWS_NUMBER,
    INSERT_TABLE_COLS_NUMBER,
    INSERT_TABLE_HEADERS_NUMBER,
    INSERT_TABLE_FOOTERS_NUMBER,
    CHANGE_TABLE_STYLE,
    CHANGE_TABLE_HEADER,
    CHANGE_TABLE_FOOTER,
    CHANGE_TABLE_ADD_HEADER,
    CHANGE_TABLE_ADD_FOOTER,
    CHANGE_TABLE_ADD_HEADER_ROW,
    CHANGE_TABLE_ADD_FOOTER_ROW,
    CHANGE_TABLE_HEADER_OCCURRENCE,
    CHANGE_TABLE_FOOTER_OCCURRENCE,
    CHANGE_TABLE_REMOVE_HF,
    INSERT_CHARACTER,
    INSERT_TEXT,
    DELETE,
    DELETE_SELECTION,
    /**
     * An ordinary constant, unrelated to a null reference; ActionCodeConverter yields it only when
     * the stored name is NULL.
     */
    NULL,
    DOCUMENT_NAME,
    PROJECT_NAME,
    DOCUMENT_DESCRIPTION,
    DOCUMENT_CREATED_BY,
    DOCUMENT_CREATED_AT,
    DOCUMENT_CHANGED_BY,
    DOCUMENT_CHANGED_AT,
    DOCUMENT_PROCESSED_BY,
    DOCUMENT_PROCESSED_SINCE,
    DOCUMENT_PRINTED_BY,
    DOCUMENT_PRINTED_AT,
    DOCUMENT_METADATA,
    DOCUMENT_VERSIONING,
    DOCUMENT_VERSION_AUTHOR,
    DOCUMENT_VERSION_DATE,
    DOCUMENT_VERSION_COMPARE,
    DOCUMENT_VERSION_SHOW,
    RESOURCE_NAME,
    RESOURCE_STATE,
    RESOURCE_CREATED_BY,
    RESOURCE_CREATED_AT,
    RESOURCE_LOCKED_BY,
    RESOURCE_LOCKED_AT,
    FILTER_SEARCHED,
    CLEAR_SEARCH_FIELD,
    FILTER_ERRORS,
    COLLAPSE_INPUT_AREA,
    EXPAND_INPUT_AREA,
    EXECUTE_DATA_PROVISIONING,
    REFRESH_ATTACHMENT_FORM_DATA,
    CHANGE_ACCESSIBILITY_ROLE,
    CHANGE_PART_VISIBLE_IF,
    CHANGE_PART_FOREACH,
    CHANGE_PART_RESOLVE_LOOP_ON_EDIT,
    CONTEXT_MENU,
    WORD_CORRECTIONS,
    WORD_SPELL_CHECKING,
    MENU_TABLE_CELL,
    JOIN_CELLS,
    SPLIT_CELLS,
    MENU_TABLE_ROW,
    INSERT_ROW,
    REMOVE_ROW,
    MENU_TABLE_COLUMN,
    INSERT_COLUMN,
    REMOVE_COLUMN,
    RESIZE_ROW,
    RESIZE_COLUMN,
    MOVE_COLUMN_LEFT,
    MOVE_COLUMN_RIGHT,
    EDIT_DATA,
    HYPERLINK,
    CHANGE_BORDER_SELECTION_PAR,
    CHANGE_PADDING,
    CHANGE_MARGIN,
    CHANGE_BORDER_SELECTION_CELL,
    CHANGE_PADDING_CELL,
    CHANGE_MARGIN_CELL,
    RESET_BORDERS_AND_INDENTS,
    TEST_FORMATTER_PERFORMANCE,
    TOGGLE_RESPONSIVE_PAGE_MODE {
        @Override
        public int getToolbarPriority() {
            return 70;
        }
    },
    MODEL_SELECTION,
    MODEL_MOVE,
    MODEL_DELETE,

    // focus actions
    FOCUS_TOP_APP_BAR,
    FOCUS_EDITOR,
    FOCUS_PROPERTY_AREA,
    FOCUS_LEFT_CONTAINER,
    FOCUS_GUIDE,
    FOCUS_NAVIGATOR,
    FOCUS_DATA,
    FOCUS_ANNOTATIONS,
    FOCUS_DIALOG,
    FOCUS_PARAGRAPH_STYLE,
    FOCUS_INSERT_MODEL_CONTAINER,

    VERSION,

    EXIST_DOCUMENT,
    SHOW_ACCESSIBILITY_DIALOG,
    TOGGLE_SCREEN_READER_SUPPORT,
    TOGGLE_SCREEN_READER_BROWSE_MODE,
    TOGGLE_BRAILLE_SUPPORT,
    TOGGLE_TEXT_FORMATTING_READING,
    SPEAK_CURSOR_FORMATTING,
    SPEAK_PARAGRAPH_FORMATTING,
    SHOW_SHORTCUTS_DIALOG,
    FIND_MISSPELLED,
    IGNORE_MISSPELLED,
    IGNORE_ALL_MISSPELLED,
    CORRECT_MISSPELLED,
    CORRECT_ALL_MISSPELLED,
    SHOW_SPELLCHECK_DIALOG,
    BM_SAY_NEXT_HEADING,
    BM_SAY_NEXT_PARAGRAPH,
    BM_SAY_NEXT_CHAR,
    BM_SAY_CHAR,
    BM_SAY_NEXT_WORD,
    BM_SAY_WORD,
    BM_SAY_NEXT_LINE,
    BM_SAY_LINE,
    BM_SAY_NEXT_H1,
    BM_SAY_NEXT_H2,
    BM_SAY_NEXT_H3,
    BM_SAY_NEXT_H4,
    BM_SAY_NEXT_H5,
    BM_SAY_NEXT_H6,
    BM_SAY_NEXT_TABLE,
    BM_SAY_NEXT_MISSPELLED_WORD,
    BM_SAY_NEXT_SECTION,
    BM_SAY_NEXT_TYPOGRAPHIC_CHANGE,
    BM_SAY_TOP_OF_PAGE,
    BM_SAY_TO_CURSOR,
    BM_SAY_FROM_CURSOR,
    BM_SYNC_CARETS,
    INSERT_FAVOURITE_MENU,
    ORGANIZE_FAVOURITE_MENU,
    STORE_FAVOURITE,
    STOP_DATA_EDIT,
    INSERT_FAVOURITE_FOLDER,
    DELETE_FAVOURITE_FOLDER,
    RENAME_FAVOURITE_FOLDER,
    INSERT_FAVOURITE,
    DELETE_FAVOURITE,
    RENAME_FAVOURITE,
    REMOVE_FAVOURITE_PREVIEW,
    ANALYZE_TEXT,
    TEXT_ANALYSIS_SHOW_IGNORED,
    MARKER_UPDATE,
    CREATE_ANNOTATION,
    DELETE_ANNOTATION,
    EDIT_ANNOTATION_MESSAGE,
    COMPLETE_ANNOTATION_MESSAGE,
    REOPEN_ANNOTATION_MESSAGE,
    CREATE_ANNOTATION_REPLY,
    CONTENT_CHANGED,
    /**
     * ActionCodeConverter returns this constant after logging an error when the stored name
     * matches no constant. Callers therefore get a value instead of an exception, and that
     * fallback needs this constant to exist.
     */
    INVALID_ACTION;

    /**
     * Default for every constant without its own override. Twelve constants override it, returning
     * 20, 40, 70, 80 or 100. The method is not final, so a constant body can replace it.
     */
    public int getToolbarPriority() {
        return 0;
    }

    /**
     * Returned as a literal rather than read from getClass(), because for a constant with a body
     * getClass() names an anonymous subclass. ActionCodeConverter matches this exact string as the
     * type.
     */
    @Override
    public String getSimpleClassName() {
        return "ActionCode";
    }

    /**
     * name() is the declared identifier, so renaming a constant changes its stored form, and old
     * stored values then decode to INVALID_ACTION. Reordering constants does not affect it.
     */
    @Override
    public String getEnumName() {
        return name();
    }

    /**
     * Null means the constant has no preferred unit, and callers must handle that case; only
     * CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE answers a unit (PT).
     */
    public UnitValue.Unit getDefaultUnitForUI() {
        return null;
    }

    /**
     * Keeps related codes in the order passed. The class adds no checks, so an empty group, null
     * entries and duplicates are kept as given.
     */
    public static class ActionCodeGroup {
        private final ActionCode[] mCodeGroup;

        /**
         * When called with separate codes, Java builds a fresh array. When an existing array is
         * passed, that same array is stored, so later writes to it show through getCodeGroup.
         */
        public ActionCodeGroup(ActionCode... codeGroup) {
            mCodeGroup = codeGroup;
        }

        /**
         * Returns the stored array itself, so callers share it with the group.
         */
        public ActionCode[] getCodeGroup() {
            return mCodeGroup;
        }
    }
}
