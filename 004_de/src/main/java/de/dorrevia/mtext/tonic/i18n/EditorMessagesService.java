/*
 * Declares the localized texts the editor UI asks for, including ruler and button labels,
 * speech-analysis titles, screen-reader announcements, dialog and field captions, and error
 * messages. Every member returns a String, and members with parameters take caller values such as
 * a name, path, character or message. Callers get an implementation through Instance.get, which
 * asks the ServiceRegistry singleton for whatever is registered under this interface. No text or
 * locale is fixed here; that comes from the registered implementation, as DataMessagesServiceJVM
 * does with a resource bundle for its own interface.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface EditorMessagesService {

    /**
     * As a member of an interface this class is implicitly public and static, so callers write
     * EditorMessagesService.Instance.get() without creating anything.
     */
    class Instance {
        /**
         * Keeps no field of its own: each call repeats the lookup in the ServiceRegistry singleton
         * for EditorMessagesService.class, so the implementation returned is decided entirely by
         * that registry.
         */
        public static EditorMessagesService get() {
            return ServiceRegistry.getInstance().getService(EditorMessagesService.class);
        }
    }

    /**
     * Ruler texts for the four tab kinds, the three indents and the column marker; none takes
     * arguments, so each returns one text chosen by the implementation.
     */
    String Ruler_LeftTab();

    String Ruler_CenteredTab();

    String Ruler_RightTab();

    String Ruler_DecimalTab();

    String Ruler_FirstIndent();

    String Ruler_LeftIndent();

    String Ruler_RightIndent();

    String Ruler_Column();

    /**
     * Returns text only; deciding when such a deletion is refused is left to the caller.
     */
    String DeleteFavouritesFolderIsNotAllowed();

    String GuideEntry_Hint();

    /**
     * The caller passes the variable name, and the implementation decides how it appears in the
     * returned text.
     */
    String InputArea_VariableValid(String name);

    /**
     * Button captions, with More/Less and Expand/Collapse declared as pairs of opposite states.
     */
    String Button_Add();

    String Button_More();

    String Button_Less();

    String Button_Edit();

    String Button_Cancel();

    String Button_Expand();

    String Button_Collapse();

    String FilterField_Label();

    String FilterField_Clear();

    /**
     * Unlike most members this name has no Area_ prefix; an implementation that uses method names
     * as bundle keys, as DataMessagesServiceJVM does, would need a key spelled exactly this way.
     */
    String checkboxSelectAll();

    String ModelInsertion_EmptyFolder();

    String EditorUIComponent_MoreErrors();

    String EditorUIComponent_ActionLinkExecutionError();

    String Combobox_Style_None();

    String spinnerAutoValue();

    /**
     * Speech members keep upper-case parts after the prefix, for example
     * Speech_BUTTON_CHECK_TITLE; a key-per-method implementation must match that casing, since
     * ResourceBundle keys are case-sensitive.
     */
    String Speech_ANALYSIS_ERROR_TITLE();

    String Speech_BUTTON_CHECK_TITLE();

    String Speech_BUTTON_IGNORE_TITLE();

    String Speech_BUTTON_UPDATE_TITLE();

    String Speech_EMPTY_TEXT_TITLE();

    String Speech_IGNORE_GLOBAL_TITLE();

    String Speech_BUTTON_REVERT_IGNORE_TITLE();

    String Speech_REPLACEMENT_ERROR_TITLE();

    String Speech_IGNORE_ERROR_TITLE();

    String Speech_IGNORE_USER_TITLE();

    String Speech_SUGGESTION_TITLE();

    String Speech_SUGGESTION_DETAILS_TITLE();

    /**
     * The only Speech member with a parameter: the caller supplies the source text.
     */
    String Speech_SUGGESTION_SOURCE_TITLE(String source);

    String Speech_SUGGESTION_SAMPLE_TITLE();

    String Speech_REPLACEMENT_TITLE();

    String Speech_TITLE();

    String Speech_SCORE_TARGET_TITLE();

    String Speech_DETAILS_TITLE();

    /**
     * Singular SetDataValue and plural SetDataValues get separate texts, so each action can be
     * worded on its own.
     */
    String ActionLinkExecutor_SetDataValue_NodeNotFound();

    String ActionLinkExecutor_SetDataValues_NodeNotFound();

    /**
     * Screen-reader announcements for editing actions; those up to Tabulators_Remove take no
     * arguments, while the Model members below take paths.
     */
    String AriaSpeakable_Action_Select();

    String AriaSpeakable_Action_Cut();

    String AriaSpeakable_Action_Copy();

    String AriaSpeakable_Action_Paste();

    String AriaSpeakable_Action_Undo();

    String AriaSpeakable_Action_Redo();

    String AriaSpeakable_Action_Unselect();

    String AriaSpeakable_Action_Removed();

    String AriaSpeakable_Action_Applied();

    String AriaSpeakable_Action_FromSelection();

    String AriaSpeakable_Action_ToSelection();

    String AriaSpeakable_Action_DeleteSelection();

    String AriaSpeakable_Action_EmptyParagraph();

    String AriaSpeakable_Action_PageBreak();

    String AriaSpeakable_Action_ColumnBreak();

    String AriaSpeakable_Action_Tabulators_Add();

    String AriaSpeakable_Action_Tabulators_Remove();

    /**
     * The path argument identifies the model concerned; how it is shown is up to the
     * implementation.
     */
    String AriaSpeakable_Action_ModelInsertion(String path);

    String AriaSpeakable_Action_ModelDeletion(String path);

    /**
     * The Unavailable variant below has the same source and target parameters, so a caller can
     * pass the same values to either depending on whether the move is possible.
     */
    String AriaSpeakable_Action_ModelMove(String source, String target);

    String AriaSpeakable_Action_ModelMoveUnavailable(String source, String target);

    /**
     * Four line-spacing mode names, followed by other paragraph property labels, each returning
     * fixed text.
     */
    String AriaSpeakable_Formatting_Paragraph_LineSpacing_Proportional();

    String AriaSpeakable_Formatting_Paragraph_LineSpacing_Leading();

    String AriaSpeakable_Formatting_Paragraph_LineSpacing_AtLeast();

    String AriaSpeakable_Formatting_Paragraph_LineSpacing_Fixed();

    String AriaSpeakable_Formatting_Paragraph_StyleName();

    String AriaSpeakable_Numbering_Level();

    String AriaSpeakable_Numbering_Bullet();

    String AriaSpeakable_Numbering_Image();

    String AriaSpeakable_Formatting_Paragraph_Alignment_Left();

    String AriaSpeakable_Formatting_Paragraph_Alignment_Right();

    String AriaSpeakable_Formatting_Paragraph_Alignment_Center();

    String AriaSpeakable_Formatting_Paragraph_Alignment_Justify();

    String AriaSpeakable_Formatting_Paragraph_SpaceBefore();

    String AriaSpeakable_Formatting_Paragraph_SpaceAfter();

    String AriaSpeakable_Formatting_Paragraph_LineSpacing();

    String AriaSpeakable_Formatting_Paragraph_Indentation_Left();

    String AriaSpeakable_Formatting_Paragraph_Indentation_Right();

    String AriaSpeakable_Formatting_Paragraph_Indentation_First();

    String AriaSpeakable_Formatting_Paragraph_BreakBefore();

    String AriaSpeakable_Formatting_Paragraph_BreakAfter();

    /**
     * Page break, forced page break and column break each get their own text.
     */
    String AriaSpeakable_Formatting_Paragraph_Break_PageBreak();

    String AriaSpeakable_Formatting_Paragraph_Break_PageBreakForced();

    String AriaSpeakable_Formatting_Paragraph_Break_ColumnBreak();

    String AriaSpeakable_Formatting_Paragraph_Protection_KeepWithNext();

    String AriaSpeakable_Formatting_Paragraph_Protection_KeepWithPrevious();

    String AriaSpeakable_Formatting_Paragraph_Protection_KeepTogether();

    String AriaSpeakable_Formatting_Paragraph_Protection();

    String AriaSpeakable_Formatting_Region();

    String AriaSpeakable_Formatting_ParagraphRole();

    /**
     * On/off pairs for formatting, screen-reader support, braille support and browse mode; each
     * state has its own member, so a caller picks one by the new state instead of passing a flag.
     */
    String AriaSpeakable_Action_Formatting_Enabled();

    String AriaSpeakable_Action_Formatting_Disabled();

    String AriaSpeakable_Action_ScreenReaderSupport_Enabled();

    String AriaSpeakable_Action_ScreenReaderSupport_Disabled();

    String AriaSpeakable_Action_BrailleSupport_Enabled();

    String AriaSpeakable_Action_BrailleSupport_Disabled();

    String AriaSpeakable_Action_BrowseMode_Enabled();

    String AriaSpeakable_Action_BrowseMode_Disabled();

    String AriaSpeakable_BrowseMode_CaretsSync();

    /**
     * Takes a type as text, while the NoMoreElement members that follow take nothing, one per
     * element kind from Difference to Region, including six numbered headings.
     */
    String AriaSpeakable_BrowseMode_NoMoreElement_Prefix(String type);

    String AriaSpeakable_BrowseMode_NoMoreElement_Difference();

    String AriaSpeakable_BrowseMode_NoMoreElement_Editable();

    String AriaSpeakable_BrowseMode_NoMoreElement_Misspelled();

    String AriaSpeakable_BrowseMode_NoMoreElement_Heading();

    String AriaSpeakable_BrowseMode_NoMoreElement_Heading1();

    String AriaSpeakable_BrowseMode_NoMoreElement_Heading2();

    String AriaSpeakable_BrowseMode_NoMoreElement_Heading3();

    String AriaSpeakable_BrowseMode_NoMoreElement_Heading4();

    String AriaSpeakable_BrowseMode_NoMoreElement_Heading5();

    String AriaSpeakable_BrowseMode_NoMoreElement_Heading6();

    String AriaSpeakable_BrowseMode_NoMoreElement_Paragraph();

    String AriaSpeakable_BrowseMode_NoMoreElement_Table();

    String AriaSpeakable_BrowseMode_NoMoreElement_TypographicChange();

    String AriaSpeakable_BrowseMode_NoMoreElement_Section();

    String AriaSpeakable_BrowseMode_NoMoreElement_Model();

    String AriaSpeakable_BrowseMode_NoMoreElement_Region();

    String AriaSpeakable_Label_Model();

    String AriaSpeakable_SpecialCharacter_NewLine();

    String AriaSpeakable_SpecialCharacter_EmptyParagraph();

    String AriaSpeakable_Label_Signature();

    String AriaSpeakable_Label_Image();

    /**
     * FieldNext takes the field name, while FieldStart and FieldEnd have no parameter.
     */
    String AriaSpeakable_Label_FieldNext(String name);

    String AriaSpeakable_Label_FieldStart();

    String AriaSpeakable_Label_FieldEnd();

    String AriaSpeakable_Label_GuideEntry_Unprocessed();

    String AriaSpeakable_Label_GuideEntry_InWork();

    String AriaSpeakable_Label_GuideHint();

    String AriaSpeakable_Label_Editor();

    String AriaSpeakable_Label_EditorWindow();

    String AriaSpeakable_Label_WindowDocument();

    String AriaSpeakable_Label_WindowText();

    String AriaSpeakable_Label_WindowTable();

    String AriaSpeakable_Label_WindowCell();

    String AriaSpeakable_Label_WindowImage();

    String AriaSpeakable_Label_Region();

    String AriaSpeakable_Label_Section();

    String AriaSpeakable_Label_TypingDisabled();

    /**
     * Rows and Columns are separate from Row and Column, so singular and plural can be worded
     * differently without counting logic here.
     */
    String AriaSpeakable_Label_Table();

    String AriaSpeakable_Label_Table_HeaderRow();

    String AriaSpeakable_Label_Table_Exited();

    String AriaSpeakable_Label_Table_Entered();

    String AriaSpeakable_Label_Table_FooterRow();

    String AriaSpeakable_Label_Table_Row();

    String AriaSpeakable_Label_Table_Column();

    String AriaSpeakable_Label_Table_Rows();

    String AriaSpeakable_Label_Table_Columns();

    String AriaSpeakable_SpellCheck_SpellingError();

    String AriaSpeakable_SpellCheck_CapitalizationError();

    String AriaSpeakable_SpellCheck_SpellingErrorEnd();

    String AriaSpeakable_EditableState_Editable();

    String AriaSpeakable_EditableState_ReadOnly();

    String AriaSpeakable_Model_End();

    String AriaSpeakable_Model_Start();

    String AriaSpeakable_Label_TreeGrid_Name();

    String AriaSpeakable_Label_TreeGrid_Value();

    String AriaSpeakable_Label_TreeGrid_NoValue();

    String AriaSpeakable_Label_TreeGrid_Folder();

    String AriaSpeakable_Label_AttachmentSection();

    String AriaSpeakable_Label_Dialog_Close();

    String AriaSpeakable_FontStyle_Bold();

    String AriaSpeakable_FontStyle_Italic();

    String AriaSpeakable_FontStyle_Underline();

    String AriaSpeakable_FontSize_Increase();

    String AriaSpeakable_FontSize_Decrease();

    String AriaSpeakable_Formatting_Color();

    String AriaSpeakable_Formatting_Font();

    String AriaSpeakable_Formatting_Font_Strikeout();

    String AriaSpeakable_Formatting_Font_Superscript();

    String AriaSpeakable_Formatting_Font_Subscript();

    String AriaSpeakable_Formatting_Font_Bold();

    String AriaSpeakable_Formatting_Font_Italic();

    String AriaSpeakable_Formatting_Font_Underlined();

    String AriaSpeakable_Formatting_Font_Normal();

    /**
     * Unit names, including Mpt, are returned as whatever text the implementation gives them.
     */
    String AriaSpeakable_Formatting_Unit_Mm();

    String AriaSpeakable_Formatting_Unit_Cm();

    String AriaSpeakable_Formatting_Unit_Inch();

    String AriaSpeakable_Formatting_Unit_Points();

    String AriaSpeakable_Formatting_Unit_Mpt();

    /**
     * One spoken name per symbol or whitespace character, from Space to Tabulator, 34 members in
     * all; a character without a member here has no text in this interface.
     */
    String AriaSpeakable_Character_Space();

    String AriaSpeakable_Character_Tilde();

    String AriaSpeakable_Character_Exclamation();

    String AriaSpeakable_Character_At();

    String AriaSpeakable_Character_Hash();

    String AriaSpeakable_Character_Dollar();

    String AriaSpeakable_Character_Percent();

    String AriaSpeakable_Character_Caret();

    String AriaSpeakable_Character_Ampersand();

    String AriaSpeakable_Character_Asterisk();

    String AriaSpeakable_Character_LeftParenthesis();

    String AriaSpeakable_Character_RightParenthesis();

    String AriaSpeakable_Character_Underscore();

    String AriaSpeakable_Character_Dash();

    String AriaSpeakable_Character_Plus();

    String AriaSpeakable_Character_Equals();

    String AriaSpeakable_Character_Question();

    String AriaSpeakable_Character_Slash();

    String AriaSpeakable_Character_Backslash();

    String AriaSpeakable_Character_Pipe();

    String AriaSpeakable_Character_Colon();

    String AriaSpeakable_Character_Semicolon();

    String AriaSpeakable_Character_DoubleQuote();

    String AriaSpeakable_Character_Backtick();

    String AriaSpeakable_Character_SingleQuote();

    String AriaSpeakable_Character_Comma();

    String AriaSpeakable_Character_LessThan();

    String AriaSpeakable_Character_GreaterThan();

    String AriaSpeakable_Character_Dot();

    String AriaSpeakable_Character_LeftBracket();

    String AriaSpeakable_Character_RightBracket();

    String AriaSpeakable_Character_LeftBrace();

    String AriaSpeakable_Character_RightBrace();

    String AriaSpeakable_Character_Tabulator();

    String AriaSpeakable_Field_Disabled();

    String AriaSpeakable_Label_DocumentArea();

    String AriaSpeakable_Label_DocumentArea_Editable();

    String AriaSpeakable_Label_DocumentArea_Readonly();

    /**
     * PropertiesDisabled takes a name and FileSelected below takes a path; both are plain caller
     * strings with no format checked here.
     */
    String AriaSpeakable_Label_PropertiesDisabled(String name);

    String AriaSpeakable_Input_FileSelected(String path);

    String AriaSpeakable_Label_Empty();

    String AriaSpeakable_Label_Up();

    String AriaSpeakable_Label_Down();

    String AriaSpeakable_Label_EmptyColumnsGrid();

    String AriaSpeakable_Label_EmptyTabulatorsGrid();

    String AriaSpeakable_Label_EnableScreenReaderSupportShortcut();

    String AriaSpeakable_Label_Dialog_Restore();

    String AriaSpeakable_Label_Dialog_Maximize();

    String AriaSpeakable_RoleType_H();

    String AriaSpeakable_RoleType_P();

    String AriaSpeakable_RoleType_H1();

    String AriaSpeakable_RoleType_H2();

    String AriaSpeakable_RoleType_H3();

    String AriaSpeakable_RoleType_H4();

    String AriaSpeakable_RoleType_H5();

    String AriaSpeakable_RoleType_H6();

    String AriaSpeakable_RoleType_Artifact();

    /**
     * ParAlign repeats the four alignments also declared under Formatting_Paragraph_Alignment as
     * separate members, so the two sets can carry different texts.
     */
    String AriaSpeakable_ParAlign_Left();

    String AriaSpeakable_ParAlign_Right();

    String AriaSpeakable_ParAlign_Center();

    String AriaSpeakable_ParAlign_Justified();

    String ContentHubAuthErrorDialog_Message();

    String ContentHubAuthErrorDialog_RedirectButtonText();

    String Annotations_EDIT_TITLE();

    String Annotations_NEW_TITLE();

    String Annotations_REPLY_TITLE();

    String Annotations_TITLE();

    String TestDocument_TITLE();

    /**
     * Captions for the five text field kinds: numeric, date, time, date-time and currency.
     */
    String TextField_Numeric();

    String TextField_Date();

    String TextField_Time();

    String TextField_DateTime();

    String TextField_Currency();

    String ParSpanStyleCombo_SpanStyleLabel();

    /**
     * Subset names for the insert-symbol dialog; these names start with a lower-case letter,
     * unlike the Area_ names above.
     */
    String insertSymbolDialogSubset_Basic();

    String insertSymbolDialogSubset_Arrows();

    String insertSymbolDialogSubset_Dingbats();

    String insertSymbolDialogSubset_Arabic();

    String insertSymbolDialogSubset_Code();

    String insertSymbolDialogSubset_Range();

    String insertSymbolDialogSubset_Font();

    /**
     * Validation texts for a save-as dialog: empty name, empty folder and name too long; the
     * length limit itself is not defined here.
     */
    String saveAsDialog_emptyName();

    String saveAsDialog_emptyFolder();

    String saveAsDialog_nameTooLong();

    /**
     * General status and error texts without a UI-area prefix, from invalidPath to unknownError.
     */
    String invalidPath();

    String invalidResponse();

    String internalServerError();

    String unauthorized();

    String fileNotSelected();

    String working();

    String loading();

    String unsupportedFileFormat();

    String loginFailed();

    /**
     * invalidCharacter, unprintableCharacter and unprintableCharactersRemoved take the character
     * or characters as a String, not a char, so a caller can pass several characters or a
     * surrogate pair as is.
     */
    String invalidCharacter(String character);

    String insufficientRights();

    String unprintableCharactersRemoved(String removedCharacters);

    String unprintableCharacter(String character);

    String uploadFailed();

    String unknownError();

    /**
     * Two variants taking the failure message; FailedInScript is separate so a failure inside a
     * script can be worded differently.
     */
    String uiModificationExecution_Failed(String message);

    String uiModificationExecution_FailedInScript(String message);

    String readOnly();

    /**
     * mandatoryGuideEntryError and partSelectorValidationError take the entry or part name.
     */
    String mandatoryGuideEntryError(String name);

    String partSelectorValidationError(String partName);

    String comboboxEmptyChoice();

    String markerChanged();

    String documentInformationNotFound();

    String documentPartExpected();

    /**
     * Adding a member anywhere in this interface breaks every implementing class until it provides
     * the new method, since no default methods are declared.
     */
    String parentStyleNotFound(String name);
}
