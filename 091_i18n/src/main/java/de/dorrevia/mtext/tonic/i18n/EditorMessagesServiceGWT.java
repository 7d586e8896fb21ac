/*
 * Supplies the editor's user-facing texts in GWT client code by forwarding each call to one
 * messages object obtained through GWT deferred binding. A single static EditorMessages instance
 * is created when the class is initialized, and every method returns what the same-named method of
 * that instance returns, passing any string arguments through in the same order. Nothing changes
 * after initialization, so the methods can be called in any order, and repeated calls simply ask
 * the instance again. The @Service annotation tags the class as the implementation of
 * EditorMessagesService for the GWT platform.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * The GWT client-side implementation of the service.
 */
@Service(platform=Service.Platform.GWT)
public class EditorMessagesServiceGWT implements EditorMessagesService {

    /**
     * Created once during class initialization and shared by all instances of this class.
     * GWT.create is resolved by the GWT compiler through deferred binding, so the concrete type
     * behind EditorMessages is selected or generated per compiled permutation instead of being
     * constructed with new. Because the field is static final, that choice cannot change at run
     * time, and every method below relies on this field being set before it is called.
     */
    private static final EditorMessages MESSAGES = GWT.create(EditorMessages.class);
    
    /**
     * Each method in the class has this shape. It takes no lock and keeps no cache, and the string
     * comes straight from MESSAGES on every call. Each method also keeps the exact name of the
     * MESSAGES method it calls, so renaming or adding a message means changing EditorMessages and
     * this forwarder together.
     */
    public String ActionLinkExecutor_SetDataValue_NodeNotFound() {
        return MESSAGES.ActionLinkExecutor_SetDataValue_NodeNotFound();
    }

    /**
     * The singular SetDataValue and plural SetDataValues variants are separate keys, and each
     * forwards to its own MESSAGES method. Callers choose the text by choosing the method, and
     * neither variant falls back to the other.
     */
    public String ActionLinkExecutor_SetDataValues_NodeNotFound() {
        return MESSAGES.ActionLinkExecutor_SetDataValues_NodeNotFound();
    }

    /**
     * The four Annotations_* titles are independent lookups, and none is built from another.
     * Adding a further title needs only a new MESSAGES method and a matching one-line forwarder
     * here.
     */
    public String Annotations_EDIT_TITLE() {
        return MESSAGES.Annotations_EDIT_TITLE();
    }

    public String Annotations_NEW_TITLE() {
        return MESSAGES.Annotations_NEW_TITLE();
    }

    public String Annotations_REPLY_TITLE() {
        return MESSAGES.Annotations_REPLY_TITLE();
    }

    public String Annotations_TITLE() {
        return MESSAGES.Annotations_TITLE();
    }

    /**
     * The AriaSpeakable_* methods start here and are grouped by the second part of their names.
     * The grouping is only a naming convention: nothing in this class checks it, and the
     * alphabetical order of the methods has no effect on behavior.
     */
    public String AriaSpeakable_Action_Applied() {
        return MESSAGES.AriaSpeakable_Action_Applied();
    }

    /**
     * Enabled and Disabled texts come as two methods instead of one method taking a flag. A caller
     * holding a boolean must pick between them itself, and the same holds for the BrowseMode,
     * Formatting and ScreenReaderSupport pairs below.
     */
    public String AriaSpeakable_Action_BrailleSupport_Disabled() {
        return MESSAGES.AriaSpeakable_Action_BrailleSupport_Disabled();
    }

    public String AriaSpeakable_Action_BrailleSupport_Enabled() {
        return MESSAGES.AriaSpeakable_Action_BrailleSupport_Enabled();
    }

    public String AriaSpeakable_Action_BrowseMode_Disabled() {
        return MESSAGES.AriaSpeakable_Action_BrowseMode_Disabled();
    }

    public String AriaSpeakable_Action_BrowseMode_Enabled() {
        return MESSAGES.AriaSpeakable_Action_BrowseMode_Enabled();
    }

    public String AriaSpeakable_Action_ColumnBreak() {
        return MESSAGES.AriaSpeakable_Action_ColumnBreak();
    }

    public String AriaSpeakable_Action_Copy() {
        return MESSAGES.AriaSpeakable_Action_Copy();
    }

    public String AriaSpeakable_Action_Cut() {
        return MESSAGES.AriaSpeakable_Action_Cut();
    }

    public String AriaSpeakable_Action_DeleteSelection() {
        return MESSAGES.AriaSpeakable_Action_DeleteSelection();
    }

    public String AriaSpeakable_Action_EmptyParagraph() {
        return MESSAGES.AriaSpeakable_Action_EmptyParagraph();
    }

    public String AriaSpeakable_Action_Formatting_Disabled() {
        return MESSAGES.AriaSpeakable_Action_Formatting_Disabled();
    }

    public String AriaSpeakable_Action_Formatting_Enabled() {
        return MESSAGES.AriaSpeakable_Action_Formatting_Enabled();
    }

    public String AriaSpeakable_Action_FromSelection() {
        return MESSAGES.AriaSpeakable_Action_FromSelection();
    }

    /**
     * One of the few methods here that takes an argument. modelName is handed to MESSAGES
     * unchanged, with no null or empty check in this class, so the MESSAGES implementation alone
     * decides what comes back for a missing name.
     */
    public String AriaSpeakable_Action_ModelDeletion(String modelName) {
        return MESSAGES.AriaSpeakable_Action_ModelDeletion(modelName);
    }

    public String AriaSpeakable_Action_ModelInsertion(String modelName) {
        return MESSAGES.AriaSpeakable_Action_ModelInsertion(modelName);
    }

    /**
     * The two arguments are forwarded by position, from first and to second, matching the MESSAGES
     * method. Only the values travel, not their names, so swapping them at the call site would
     * swap them in the returned text.
     */
    public String AriaSpeakable_Action_ModelMove(String from, String to) {
        return MESSAGES.AriaSpeakable_Action_ModelMove(from, to);
    }

    /**
     * Takes the same from/to pair, in the same order, as ModelMove above. A caller can therefore
     * switch between the two messages without reordering its arguments.
     */
    public String AriaSpeakable_Action_ModelMoveUnavailable(String from, String to) {
        return MESSAGES.AriaSpeakable_Action_ModelMoveUnavailable(from, to);
    }

    public String AriaSpeakable_Action_PageBreak() {
        return MESSAGES.AriaSpeakable_Action_PageBreak();
    }

    public String AriaSpeakable_Action_Paste() {
        return MESSAGES.AriaSpeakable_Action_Paste();
    }

    public String AriaSpeakable_Action_Redo() {
        return MESSAGES.AriaSpeakable_Action_Redo();
    }

    public String AriaSpeakable_Action_Removed() {
        return MESSAGES.AriaSpeakable_Action_Removed();
    }

    public String AriaSpeakable_Action_ScreenReaderSupport_Disabled() {
        return MESSAGES.AriaSpeakable_Action_ScreenReaderSupport_Disabled();
    }

    public String AriaSpeakable_Action_ScreenReaderSupport_Enabled() {
        return MESSAGES.AriaSpeakable_Action_ScreenReaderSupport_Enabled();
    }

    public String AriaSpeakable_Action_Select() {
        return MESSAGES.AriaSpeakable_Action_Select();
    }

    public String AriaSpeakable_Action_Tabulators_Add() {
        return MESSAGES.AriaSpeakable_Action_Tabulators_Add();
    }

    public String AriaSpeakable_Action_Tabulators_Remove() {
        return MESSAGES.AriaSpeakable_Action_Tabulators_Remove();
    }

    public String AriaSpeakable_Action_ToSelection() {
        return MESSAGES.AriaSpeakable_Action_ToSelection();
    }

    public String AriaSpeakable_Action_Undo() {
        return MESSAGES.AriaSpeakable_Action_Undo();
    }

    public String AriaSpeakable_Action_Unselect() {
        return MESSAGES.AriaSpeakable_Action_Unselect();
    }

    public String AriaSpeakable_BrowseMode_CaretsSync() {
        return MESSAGES.AriaSpeakable_BrowseMode_CaretsSync();
    }

    /**
     * The NoMoreElement_* family has one fixed-text method per element kind, plus Prefix below,
     * which is the only one in the family that takes input from the caller.
     */
    public String AriaSpeakable_BrowseMode_NoMoreElement_Difference() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Difference();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Editable() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Editable();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Heading();
    }

    /**
     * Heading1 through Heading6 are six separate keys next to the unnumbered Heading. No method
     * here accepts the level as a number, so a caller that has a level value must switch over
     * these methods, and a level outside 1 to 6 has no text of its own.
     */
    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading1() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Heading1();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading2() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Heading2();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading3() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Heading3();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading4() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Heading4();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading5() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Heading5();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading6() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Heading6();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Misspelled() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Misspelled();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Model() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Model();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Paragraph() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Paragraph();
    }

    /**
     * prefix is forwarded as given. Where it ends up within the returned text is decided by
     * MESSAGES, not by this method.
     */
    public String AriaSpeakable_BrowseMode_NoMoreElement_Prefix(String prefix) {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Prefix(prefix);
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Region() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Region();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Section() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Section();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_Table() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_Table();
    }

    public String AriaSpeakable_BrowseMode_NoMoreElement_TypographicChange() {
        return MESSAGES.AriaSpeakable_BrowseMode_NoMoreElement_TypographicChange();
    }

    /**
     * Each Character_* method returns the text for one punctuation or whitespace character and
     * takes no parameter. Mapping a character to its method is the caller's job, and a character
     * with no method in this group gets no text from this class.
     */
    public String AriaSpeakable_Character_Ampersand() {
        return MESSAGES.AriaSpeakable_Character_Ampersand();
    }

    public String AriaSpeakable_Character_Asterisk() {
        return MESSAGES.AriaSpeakable_Character_Asterisk();
    }

    public String AriaSpeakable_Character_At() {
        return MESSAGES.AriaSpeakable_Character_At();
    }

    public String AriaSpeakable_Character_Backslash() {
        return MESSAGES.AriaSpeakable_Character_Backslash();
    }

    public String AriaSpeakable_Character_Backtick() {
        return MESSAGES.AriaSpeakable_Character_Backtick();
    }

    public String AriaSpeakable_Character_Caret() {
        return MESSAGES.AriaSpeakable_Character_Caret();
    }

    public String AriaSpeakable_Character_Colon() {
        return MESSAGES.AriaSpeakable_Character_Colon();
    }

    public String AriaSpeakable_Character_Comma() {
        return MESSAGES.AriaSpeakable_Character_Comma();
    }

    public String AriaSpeakable_Character_Dash() {
        return MESSAGES.AriaSpeakable_Character_Dash();
    }

    public String AriaSpeakable_Character_Dollar() {
        return MESSAGES.AriaSpeakable_Character_Dollar();
    }

    public String AriaSpeakable_Character_Dot() {
        return MESSAGES.AriaSpeakable_Character_Dot();
    }

    public String AriaSpeakable_Character_DoubleQuote() {
        return MESSAGES.AriaSpeakable_Character_DoubleQuote();
    }

    public String AriaSpeakable_Character_Equals() {
        return MESSAGES.AriaSpeakable_Character_Equals();
    }

    public String AriaSpeakable_Character_Exclamation() {
        return MESSAGES.AriaSpeakable_Character_Exclamation();
    }

    public String AriaSpeakable_Character_GreaterThan() {
        return MESSAGES.AriaSpeakable_Character_GreaterThan();
    }

    public String AriaSpeakable_Character_Hash() {
        return MESSAGES.AriaSpeakable_Character_Hash();
    }

    public String AriaSpeakable_Character_LeftBrace() {
        return MESSAGES.AriaSpeakable_Character_LeftBrace();
    }

    public String AriaSpeakable_Character_LeftBracket() {
        return MESSAGES.AriaSpeakable_Character_LeftBracket();
    }

    public String AriaSpeakable_Character_LeftParenthesis() {
        return MESSAGES.AriaSpeakable_Character_LeftParenthesis();
    }

    public String AriaSpeakable_Character_LessThan() {
        return MESSAGES.AriaSpeakable_Character_LessThan();
    }

    public String AriaSpeakable_Character_Percent() {
        return MESSAGES.AriaSpeakable_Character_Percent();
    }

    public String AriaSpeakable_Character_Pipe() {
        return MESSAGES.AriaSpeakable_Character_Pipe();
    }

    public String AriaSpeakable_Character_Plus() {
        return MESSAGES.AriaSpeakable_Character_Plus();
    }

    public String AriaSpeakable_Character_Question() {
        return MESSAGES.AriaSpeakable_Character_Question();
    }

    public String AriaSpeakable_Character_RightBrace() {
        return MESSAGES.AriaSpeakable_Character_RightBrace();
    }

    public String AriaSpeakable_Character_RightBracket() {
        return MESSAGES.AriaSpeakable_Character_RightBracket();
    }

    public String AriaSpeakable_Character_RightParenthesis() {
        return MESSAGES.AriaSpeakable_Character_RightParenthesis();
    }

    public String AriaSpeakable_Character_Semicolon() {
        return MESSAGES.AriaSpeakable_Character_Semicolon();
    }

    public String AriaSpeakable_Character_SingleQuote() {
        return MESSAGES.AriaSpeakable_Character_SingleQuote();
    }

    public String AriaSpeakable_Character_Slash() {
        return MESSAGES.AriaSpeakable_Character_Slash();
    }

    /**
     * Space and Tabulator cover whitespace within this group. A line break is not listed here; its
     * text comes from SpecialCharacter_NewLine further down.
     */
    public String AriaSpeakable_Character_Space() {
        return MESSAGES.AriaSpeakable_Character_Space();
    }

    public String AriaSpeakable_Character_Tabulator() {
        return MESSAGES.AriaSpeakable_Character_Tabulator();
    }

    public String AriaSpeakable_Character_Tilde() {
        return MESSAGES.AriaSpeakable_Character_Tilde();
    }

    public String AriaSpeakable_Character_Underscore() {
        return MESSAGES.AriaSpeakable_Character_Underscore();
    }

    /**
     * The two editable states are a fixed pair with no third value. A caller turns its own
     * read-only flag into one of these two calls.
     */
    public String AriaSpeakable_EditableState_Editable() {
        return MESSAGES.AriaSpeakable_EditableState_Editable();
    }

    public String AriaSpeakable_EditableState_ReadOnly() {
        return MESSAGES.AriaSpeakable_EditableState_ReadOnly();
    }

    public String AriaSpeakable_Field_Disabled() {
        return MESSAGES.AriaSpeakable_Field_Disabled();
    }

    public String AriaSpeakable_FontSize_Decrease() {
        return MESSAGES.AriaSpeakable_FontSize_Decrease();
    }

    public String AriaSpeakable_FontSize_Increase() {
        return MESSAGES.AriaSpeakable_FontSize_Increase();
    }

    /**
     * FontStyle_* and the later Formatting_Font_* both cover bold, italic and underline, but they
     * are distinct MESSAGES keys. Each set can therefore carry its own wording, and changing one
     * set leaves the other as it was.
     */
    public String AriaSpeakable_FontStyle_Bold() {
        return MESSAGES.AriaSpeakable_FontStyle_Bold();
    }

    public String AriaSpeakable_FontStyle_Italic() {
        return MESSAGES.AriaSpeakable_FontStyle_Italic();
    }

    public String AriaSpeakable_FontStyle_Underline() {
        return MESSAGES.AriaSpeakable_FontStyle_Underline();
    }

    public String AriaSpeakable_Formatting_Color() {
        return MESSAGES.AriaSpeakable_Formatting_Color();
    }

    public String AriaSpeakable_Formatting_Font() {
        return MESSAGES.AriaSpeakable_Formatting_Font();
    }

    public String AriaSpeakable_Formatting_Font_Bold() {
        return MESSAGES.AriaSpeakable_Formatting_Font_Bold();
    }

    public String AriaSpeakable_Formatting_Font_Italic() {
        return MESSAGES.AriaSpeakable_Formatting_Font_Italic();
    }

    public String AriaSpeakable_Formatting_Font_Normal() {
        return MESSAGES.AriaSpeakable_Formatting_Font_Normal();
    }

    public String AriaSpeakable_Formatting_Font_Strikeout() {
        return MESSAGES.AriaSpeakable_Formatting_Font_Strikeout();
    }

    public String AriaSpeakable_Formatting_Font_Subscript() {
        return MESSAGES.AriaSpeakable_Formatting_Font_Subscript();
    }

    public String AriaSpeakable_Formatting_Font_Superscript() {
        return MESSAGES.AriaSpeakable_Formatting_Font_Superscript();
    }

    public String AriaSpeakable_Formatting_Font_Underlined() {
        return MESSAGES.AriaSpeakable_Formatting_Font_Underlined();
    }

    /**
     * These four alignment texts are likewise separate from the ParAlign_* methods further down.
     * Each set reads from its own MESSAGES methods, so a caller must use the set that matches its
     * context.
     */
    public String AriaSpeakable_Formatting_Paragraph_Alignment_Center() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Alignment_Center();
    }

    public String AriaSpeakable_Formatting_Paragraph_Alignment_Justify() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Alignment_Justify();
    }

    public String AriaSpeakable_Formatting_Paragraph_Alignment_Left() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Alignment_Left();
    }

    public String AriaSpeakable_Formatting_Paragraph_Alignment_Right() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Alignment_Right();
    }

    public String AriaSpeakable_Formatting_Paragraph_Break_ColumnBreak() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Break_ColumnBreak();
    }

    public String AriaSpeakable_Formatting_Paragraph_Break_PageBreak() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Break_PageBreak();
    }

    /**
     * PageBreakForced is a third break text, separate from PageBreak. A caller that tells forced
     * breaks apart from ordinary ones picks it explicitly; nothing here derives it from the other.
     */
    public String AriaSpeakable_Formatting_Paragraph_Break_PageBreakForced() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Break_PageBreakForced();
    }

    public String AriaSpeakable_Formatting_Paragraph_BreakAfter() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_BreakAfter();
    }

    public String AriaSpeakable_Formatting_Paragraph_BreakBefore() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_BreakBefore();
    }

    public String AriaSpeakable_Formatting_Paragraph_Indentation_First() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Indentation_First();
    }

    public String AriaSpeakable_Formatting_Paragraph_Indentation_Left() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Indentation_Left();
    }

    public String AriaSpeakable_Formatting_Paragraph_Indentation_Right() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Indentation_Right();
    }

    public String AriaSpeakable_Formatting_Paragraph_LineSpacing() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_LineSpacing();
    }

    public String AriaSpeakable_Formatting_Paragraph_LineSpacing_AtLeast() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_LineSpacing_AtLeast();
    }

    public String AriaSpeakable_Formatting_Paragraph_LineSpacing_Fixed() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_LineSpacing_Fixed();
    }

    public String AriaSpeakable_Formatting_Paragraph_LineSpacing_Leading() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_LineSpacing_Leading();
    }

    public String AriaSpeakable_Formatting_Paragraph_LineSpacing_Proportional() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_LineSpacing_Proportional();
    }

    public String AriaSpeakable_Formatting_Paragraph_Protection() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Protection();
    }

    public String AriaSpeakable_Formatting_Paragraph_Protection_KeepTogether() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Protection_KeepTogether();
    }

    public String AriaSpeakable_Formatting_Paragraph_Protection_KeepWithNext() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Protection_KeepWithNext();
    }

    public String AriaSpeakable_Formatting_Paragraph_Protection_KeepWithPrevious() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_Protection_KeepWithPrevious();
    }

    public String AriaSpeakable_Formatting_Paragraph_SpaceAfter() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_SpaceAfter();
    }

    public String AriaSpeakable_Formatting_Paragraph_SpaceBefore() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_SpaceBefore();
    }

    public String AriaSpeakable_Formatting_Paragraph_StyleName() {
        return MESSAGES.AriaSpeakable_Formatting_Paragraph_StyleName();
    }

    public String AriaSpeakable_Formatting_ParagraphRole() {
        return MESSAGES.AriaSpeakable_Formatting_ParagraphRole();
    }

    public String AriaSpeakable_Formatting_Region() {
        return MESSAGES.AriaSpeakable_Formatting_Region();
    }

    /**
     * The unit names carry no numbers. None of these methods accepts a measurement, so the caller
     * must format any value and join it with the unit text.
     */
    public String AriaSpeakable_Formatting_Unit_Cm() {
        return MESSAGES.AriaSpeakable_Formatting_Unit_Cm();
    }

    public String AriaSpeakable_Formatting_Unit_Inch() {
        return MESSAGES.AriaSpeakable_Formatting_Unit_Inch();
    }

    public String AriaSpeakable_Formatting_Unit_Mm() {
        return MESSAGES.AriaSpeakable_Formatting_Unit_Mm();
    }

    public String AriaSpeakable_Formatting_Unit_Mpt() {
        return MESSAGES.AriaSpeakable_Formatting_Unit_Mpt();
    }

    public String AriaSpeakable_Formatting_Unit_Points() {
        return MESSAGES.AriaSpeakable_Formatting_Unit_Points();
    }

    /**
     * fileName is forwarded unchanged and is the only caller-supplied part of this message.
     * Formatting or shortening a long path, if wanted, has to happen before the call.
     */
    public String AriaSpeakable_Input_FileSelected(String fileName) {
        return MESSAGES.AriaSpeakable_Input_FileSelected(fileName);
    }

    public String AriaSpeakable_Label_AttachmentSection() {
        return MESSAGES.AriaSpeakable_Label_AttachmentSection();
    }

    public String AriaSpeakable_Label_Dialog_Close() {
        return MESSAGES.AriaSpeakable_Label_Dialog_Close();
    }

    public String AriaSpeakable_Label_Dialog_Maximize() {
        return MESSAGES.AriaSpeakable_Label_Dialog_Maximize();
    }

    public String AriaSpeakable_Label_Dialog_Restore() {
        return MESSAGES.AriaSpeakable_Label_Dialog_Restore();
    }

    public String AriaSpeakable_Label_DocumentArea() {
        return MESSAGES.AriaSpeakable_Label_DocumentArea();
    }

    public String AriaSpeakable_Label_DocumentArea_Editable() {
        return MESSAGES.AriaSpeakable_Label_DocumentArea_Editable();
    }

    public String AriaSpeakable_Label_DocumentArea_Readonly() {
        return MESSAGES.AriaSpeakable_Label_DocumentArea_Readonly();
    }

    public String AriaSpeakable_Label_Down() {
        return MESSAGES.AriaSpeakable_Label_Down();
    }

    public String AriaSpeakable_Label_Editor() {
        return MESSAGES.AriaSpeakable_Label_Editor();
    }

    public String AriaSpeakable_Label_EditorWindow() {
        return MESSAGES.AriaSpeakable_Label_EditorWindow();
    }

    public String AriaSpeakable_Label_Empty() {
        return MESSAGES.AriaSpeakable_Label_Empty();
    }

    public String AriaSpeakable_Label_EmptyColumnsGrid() {
        return MESSAGES.AriaSpeakable_Label_EmptyColumnsGrid();
    }

    public String AriaSpeakable_Label_EmptyTabulatorsGrid() {
        return MESSAGES.AriaSpeakable_Label_EmptyTabulatorsGrid();
    }

    public String AriaSpeakable_Label_EnableScreenReaderSupportShortcut() {
        return MESSAGES.AriaSpeakable_Label_EnableScreenReaderSupportShortcut();
    }

    public String AriaSpeakable_Label_FieldEnd() {
        return MESSAGES.AriaSpeakable_Label_FieldEnd();
    }

    /**
     * FieldNext takes the field's name, while FieldStart and FieldEnd beside it take nothing. Only
     * this message varies with the field.
     */
    public String AriaSpeakable_Label_FieldNext(String fieldName) {
        return MESSAGES.AriaSpeakable_Label_FieldNext(fieldName);
    }

    public String AriaSpeakable_Label_FieldStart() {
        return MESSAGES.AriaSpeakable_Label_FieldStart();
    }

    public String AriaSpeakable_Label_GuideEntry_InWork() {
        return MESSAGES.AriaSpeakable_Label_GuideEntry_InWork();
    }

    public String AriaSpeakable_Label_GuideEntry_Unprocessed() {
        return MESSAGES.AriaSpeakable_Label_GuideEntry_Unprocessed();
    }

    public String AriaSpeakable_Label_GuideHint() {
        return MESSAGES.AriaSpeakable_Label_GuideHint();
    }

    public String AriaSpeakable_Label_Image() {
        return MESSAGES.AriaSpeakable_Label_Image();
    }

    public String AriaSpeakable_Label_Model() {
        return MESSAGES.AriaSpeakable_Label_Model();
    }

    /**
     * name is passed through to MESSAGES without any check, like every other parameter in this
     * class.
     */
    public String AriaSpeakable_Label_PropertiesDisabled(String name) {
        return MESSAGES.AriaSpeakable_Label_PropertiesDisabled(name);
    }

    public String AriaSpeakable_Label_Region() {
        return MESSAGES.AriaSpeakable_Label_Region();
    }

    public String AriaSpeakable_Label_Section() {
        return MESSAGES.AriaSpeakable_Label_Section();
    }

    public String AriaSpeakable_Label_Signature() {
        return MESSAGES.AriaSpeakable_Label_Signature();
    }

    public String AriaSpeakable_Label_Table() {
        return MESSAGES.AriaSpeakable_Label_Table();
    }

    /**
     * Column and Columns, like Row and Rows below, are separate fixed texts. No count is passed
     * in, so choosing singular or plural from a count is left to the caller.
     */
    public String AriaSpeakable_Label_Table_Column() {
        return MESSAGES.AriaSpeakable_Label_Table_Column();
    }

    public String AriaSpeakable_Label_Table_Columns() {
        return MESSAGES.AriaSpeakable_Label_Table_Columns();
    }

    public String AriaSpeakable_Label_Table_Entered() {
        return MESSAGES.AriaSpeakable_Label_Table_Entered();
    }

    public String AriaSpeakable_Label_Table_Exited() {
        return MESSAGES.AriaSpeakable_Label_Table_Exited();
    }

    public String AriaSpeakable_Label_Table_FooterRow() {
        return MESSAGES.AriaSpeakable_Label_Table_FooterRow();
    }

    public String AriaSpeakable_Label_Table_HeaderRow() {
        return MESSAGES.AriaSpeakable_Label_Table_HeaderRow();
    }

    public String AriaSpeakable_Label_Table_Row() {
        return MESSAGES.AriaSpeakable_Label_Table_Row();
    }

    public String AriaSpeakable_Label_Table_Rows() {
        return MESSAGES.AriaSpeakable_Label_Table_Rows();
    }

    public String AriaSpeakable_Label_TreeGrid_Folder() {
        return MESSAGES.AriaSpeakable_Label_TreeGrid_Folder();
    }

    public String AriaSpeakable_Label_TreeGrid_Name() {
        return MESSAGES.AriaSpeakable_Label_TreeGrid_Name();
    }

    public String AriaSpeakable_Label_TreeGrid_NoValue() {
        return MESSAGES.AriaSpeakable_Label_TreeGrid_NoValue();
    }

    public String AriaSpeakable_Label_TreeGrid_Value() {
        return MESSAGES.AriaSpeakable_Label_TreeGrid_Value();
    }

    public String AriaSpeakable_Label_TypingDisabled() {
        return MESSAGES.AriaSpeakable_Label_TypingDisabled();
    }

    public String AriaSpeakable_Label_Up() {
        return MESSAGES.AriaSpeakable_Label_Up();
    }

    public String AriaSpeakable_Label_WindowCell() {
        return MESSAGES.AriaSpeakable_Label_WindowCell();
    }

    public String AriaSpeakable_Label_WindowDocument() {
        return MESSAGES.AriaSpeakable_Label_WindowDocument();
    }

    public String AriaSpeakable_Label_WindowImage() {
        return MESSAGES.AriaSpeakable_Label_WindowImage();
    }

    public String AriaSpeakable_Label_WindowTable() {
        return MESSAGES.AriaSpeakable_Label_WindowTable();
    }

    public String AriaSpeakable_Label_WindowText() {
        return MESSAGES.AriaSpeakable_Label_WindowText();
    }

    public String AriaSpeakable_Model_End() {
        return MESSAGES.AriaSpeakable_Model_End();
    }

    public String AriaSpeakable_Model_Start() {
        return MESSAGES.AriaSpeakable_Model_Start();
    }

    public String AriaSpeakable_Numbering_Bullet() {
        return MESSAGES.AriaSpeakable_Numbering_Bullet();
    }

    public String AriaSpeakable_Numbering_Image() {
        return MESSAGES.AriaSpeakable_Numbering_Image();
    }

    public String AriaSpeakable_Numbering_Level() {
        return MESSAGES.AriaSpeakable_Numbering_Level();
    }

    public String AriaSpeakable_ParAlign_Center() {
        return MESSAGES.AriaSpeakable_ParAlign_Center();
    }

    public String AriaSpeakable_ParAlign_Justified() {
        return MESSAGES.AriaSpeakable_ParAlign_Justified();
    }

    public String AriaSpeakable_ParAlign_Left() {
        return MESSAGES.AriaSpeakable_ParAlign_Left();
    }

    public String AriaSpeakable_ParAlign_Right() {
        return MESSAGES.AriaSpeakable_ParAlign_Right();
    }

    public String AriaSpeakable_RoleType_Artifact() {
        return MESSAGES.AriaSpeakable_RoleType_Artifact();
    }

    /**
     * RoleType_H is the generic heading role and H1 to H6 are the leveled ones, mirroring the
     * NoMoreElement heading methods. Again, no method takes the level as a number.
     */
    public String AriaSpeakable_RoleType_H() {
        return MESSAGES.AriaSpeakable_RoleType_H();
    }

    public String AriaSpeakable_RoleType_H1() {
        return MESSAGES.AriaSpeakable_RoleType_H1();
    }

    public String AriaSpeakable_RoleType_H2() {
        return MESSAGES.AriaSpeakable_RoleType_H2();
    }

    public String AriaSpeakable_RoleType_H3() {
        return MESSAGES.AriaSpeakable_RoleType_H3();
    }

    public String AriaSpeakable_RoleType_H4() {
        return MESSAGES.AriaSpeakable_RoleType_H4();
    }

    public String AriaSpeakable_RoleType_H5() {
        return MESSAGES.AriaSpeakable_RoleType_H5();
    }

    public String AriaSpeakable_RoleType_H6() {
        return MESSAGES.AriaSpeakable_RoleType_H6();
    }

    public String AriaSpeakable_RoleType_P() {
        return MESSAGES.AriaSpeakable_RoleType_P();
    }

    public String AriaSpeakable_SpecialCharacter_EmptyParagraph() {
        return MESSAGES.AriaSpeakable_SpecialCharacter_EmptyParagraph();
    }

    public String AriaSpeakable_SpecialCharacter_NewLine() {
        return MESSAGES.AriaSpeakable_SpecialCharacter_NewLine();
    }

    public String AriaSpeakable_SpellCheck_CapitalizationError() {
        return MESSAGES.AriaSpeakable_SpellCheck_CapitalizationError();
    }

    public String AriaSpeakable_SpellCheck_SpellingError() {
        return MESSAGES.AriaSpeakable_SpellCheck_SpellingError();
    }

    public String AriaSpeakable_SpellCheck_SpellingErrorEnd() {
        return MESSAGES.AriaSpeakable_SpellCheck_SpellingErrorEnd();
    }

    /**
     * From here on the names leave the AriaSpeakable scheme, but the forwarding is the same: one
     * MESSAGES call per method, with no arguments unless one is declared.
     */
    public String Button_Add() {
        return MESSAGES.Button_Add();
    }

    public String Button_Cancel() {
        return MESSAGES.Button_Cancel();
    }

    public String Button_Collapse() {
        return MESSAGES.Button_Collapse();
    }

    public String Button_Edit() {
        return MESSAGES.Button_Edit();
    }

    public String Button_Expand() {
        return MESSAGES.Button_Expand();
    }

    public String Button_Less() {
        return MESSAGES.Button_Less();
    }

    public String Button_More() {
        return MESSAGES.Button_More();
    }

    public String Combobox_Style_None() {
        return MESSAGES.Combobox_Style_None();
    }

    /**
     * The message and the button text for this dialog are two separate keys. A caller building the
     * dialog needs both calls, and nothing here ties them together.
     */
    public String ContentHubAuthErrorDialog_Message() {
        return MESSAGES.ContentHubAuthErrorDialog_Message();
    }

    public String ContentHubAuthErrorDialog_RedirectButtonText() {
        return MESSAGES.ContentHubAuthErrorDialog_RedirectButtonText();
    }

    public String DeleteFavouritesFolderIsNotAllowed() {
        return MESSAGES.DeleteFavouritesFolderIsNotAllowed();
    }

    public String EditorUIComponent_ActionLinkExecutionError() {
        return MESSAGES.EditorUIComponent_ActionLinkExecutionError();
    }

    public String EditorUIComponent_MoreErrors() {
        return MESSAGES.EditorUIComponent_MoreErrors();
    }

    public String FilterField_Clear() {
        return MESSAGES.FilterField_Clear();
    }

    public String FilterField_Label() {
        return MESSAGES.FilterField_Label();
    }

    public String GuideEntry_Hint() {
        return MESSAGES.GuideEntry_Hint();
    }

    /**
     * variableName is forwarded unchanged. This class does not check the variable itself; it only
     * supplies the text.
     */
    public String InputArea_VariableValid(String variableName) {
        return MESSAGES.InputArea_VariableValid(variableName);
    }

    public String ModelInsertion_EmptyFolder() {
        return MESSAGES.ModelInsertion_EmptyFolder();
    }

    public String ParSpanStyleCombo_SpanStyleLabel() {
        return MESSAGES.ParSpanStyleCombo_SpanStyleLabel();
    }

    public String Ruler_CenteredTab() {
        return MESSAGES.Ruler_CenteredTab();
    }

    public String Ruler_Column() {
        return MESSAGES.Ruler_Column();
    }

    public String Ruler_DecimalTab() {
        return MESSAGES.Ruler_DecimalTab();
    }

    public String Ruler_FirstIndent() {
        return MESSAGES.Ruler_FirstIndent();
    }

    public String Ruler_LeftIndent() {
        return MESSAGES.Ruler_LeftIndent();
    }

    public String Ruler_LeftTab() {
        return MESSAGES.Ruler_LeftTab();
    }

    public String Ruler_RightIndent() {
        return MESSAGES.Ruler_RightIndent();
    }

    public String Ruler_RightTab() {
        return MESSAGES.Ruler_RightTab();
    }

    /**
     * The Speech_* methods are one more family of fixed titles, each read fresh from MESSAGES on
     * every call.
     */
    public String Speech_ANALYSIS_ERROR_TITLE() {
        return MESSAGES.Speech_ANALYSIS_ERROR_TITLE();
    }

    public String Speech_BUTTON_CHECK_TITLE() {
        return MESSAGES.Speech_BUTTON_CHECK_TITLE();
    }

    public String Speech_BUTTON_IGNORE_TITLE() {
        return MESSAGES.Speech_BUTTON_IGNORE_TITLE();
    }

    public String Speech_BUTTON_REVERT_IGNORE_TITLE() {
        return MESSAGES.Speech_BUTTON_REVERT_IGNORE_TITLE();
    }

    public String Speech_BUTTON_UPDATE_TITLE() {
        return MESSAGES.Speech_BUTTON_UPDATE_TITLE();
    }

    public String Speech_DETAILS_TITLE() {
        return MESSAGES.Speech_DETAILS_TITLE();
    }

    public String Speech_EMPTY_TEXT_TITLE() {
        return MESSAGES.Speech_EMPTY_TEXT_TITLE();
    }

    public String Speech_IGNORE_ERROR_TITLE() {
        return MESSAGES.Speech_IGNORE_ERROR_TITLE();
    }

    public String Speech_IGNORE_GLOBAL_TITLE() {
        return MESSAGES.Speech_IGNORE_GLOBAL_TITLE();
    }

    public String Speech_IGNORE_USER_TITLE() {
        return MESSAGES.Speech_IGNORE_USER_TITLE();
    }

    public String Speech_REPLACEMENT_ERROR_TITLE() {
        return MESSAGES.Speech_REPLACEMENT_ERROR_TITLE();
    }

    public String Speech_REPLACEMENT_TITLE() {
        return MESSAGES.Speech_REPLACEMENT_TITLE();
    }

    public String Speech_SCORE_TARGET_TITLE() {
        return MESSAGES.Speech_SCORE_TARGET_TITLE();
    }

    public String Speech_SUGGESTION_DETAILS_TITLE() {
        return MESSAGES.Speech_SUGGESTION_DETAILS_TITLE();
    }

    public String Speech_SUGGESTION_SAMPLE_TITLE() {
        return MESSAGES.Speech_SUGGESTION_SAMPLE_TITLE();
    }

    /**
     * source is the only parameter in the Speech_* family and is forwarded unchanged. The other
     * Speech titles take no input.
     */
    public String Speech_SUGGESTION_SOURCE_TITLE(String source) {
        return MESSAGES.Speech_SUGGESTION_SOURCE_TITLE(source);
    }

    public String Speech_SUGGESTION_TITLE() {
        return MESSAGES.Speech_SUGGESTION_TITLE();
    }

    public String Speech_TITLE() {
        return MESSAGES.Speech_TITLE();
    }

    public String TestDocument_TITLE() {
        return MESSAGES.TestDocument_TITLE();
    }

    public String TextField_Currency() {
        return MESSAGES.TextField_Currency();
    }

    public String TextField_Date() {
        return MESSAGES.TextField_Date();
    }

    public String TextField_DateTime() {
        return MESSAGES.TextField_DateTime();
    }

    public String TextField_Numeric() {
        return MESSAGES.TextField_Numeric();
    }

    public String TextField_Time() {
        return MESSAGES.TextField_Time();
    }

    /**
     * From here the names start in lower case. The difference lies only in the method names and
     * changes nothing in how each call is forwarded.
     */
    public String checkboxSelectAll() {
        return MESSAGES.checkboxSelectAll();
    }

    public String comboboxEmptyChoice() {
        return MESSAGES.comboboxEmptyChoice();
    }

    public String documentInformationNotFound() {
        return MESSAGES.documentInformationNotFound();
    }

    public String documentPartExpected() {
        return MESSAGES.documentPartExpected();
    }

    public String fileNotSelected() {
        return MESSAGES.fileNotSelected();
    }

    public String insertSymbolDialogSubset_Arabic() {
        return MESSAGES.insertSymbolDialogSubset_Arabic();
    }

    public String insertSymbolDialogSubset_Arrows() {
        return MESSAGES.insertSymbolDialogSubset_Arrows();
    }

    public String insertSymbolDialogSubset_Basic() {
        return MESSAGES.insertSymbolDialogSubset_Basic();
    }

    public String insertSymbolDialogSubset_Code() {
        return MESSAGES.insertSymbolDialogSubset_Code();
    }

    public String insertSymbolDialogSubset_Dingbats() {
        return MESSAGES.insertSymbolDialogSubset_Dingbats();
    }

    public String insertSymbolDialogSubset_Font() {
        return MESSAGES.insertSymbolDialogSubset_Font();
    }

    public String insertSymbolDialogSubset_Range() {
        return MESSAGES.insertSymbolDialogSubset_Range();
    }

    public String insufficientRights() {
        return MESSAGES.insufficientRights();
    }

    public String internalServerError() {
        return MESSAGES.internalServerError();
    }

    /**
     * character is declared as a String, not a char, so a caller holding a char or a code point
     * must turn it into a String first. The value is forwarded unchanged.
     */
    public String invalidCharacter(String character) {
        return MESSAGES.invalidCharacter(character);
    }

    public String invalidPath() {
        return MESSAGES.invalidPath();
    }

    public String invalidResponse() {
        return MESSAGES.invalidResponse();
    }

    public String loading() {
        return MESSAGES.loading();
    }

    public String loginFailed() {
        return MESSAGES.loginFailed();
    }

    /**
     * guideEntryName is passed through unchanged; this class does not look up or check the guide
     * entry.
     */
    public String mandatoryGuideEntryError(String guideEntryName) {
        return MESSAGES.mandatoryGuideEntryError(guideEntryName);
    }

    public String markerChanged() {
        return MESSAGES.markerChanged();
    }

    /**
     * styleName is forwarded as given. This method only produces text and does not search for the
     * style.
     */
    public String parentStyleNotFound(String styleName) {
        return MESSAGES.parentStyleNotFound(styleName);
    }

    /**
     * message is itself text and is forwarded as given. A string returned by another method of
     * this class can therefore be passed in and wrapped by this message.
     */
    public String partSelectorValidationError(String message) {
        return MESSAGES.partSelectorValidationError(message);
    }

    public String readOnly() {
        return MESSAGES.readOnly();
    }

    public String saveAsDialog_emptyFolder() {
        return MESSAGES.saveAsDialog_emptyFolder();
    }

    public String saveAsDialog_emptyName() {
        return MESSAGES.saveAsDialog_emptyName();
    }

    public String saveAsDialog_nameTooLong() {
        return MESSAGES.saveAsDialog_nameTooLong();
    }

    public String spinnerAutoValue() {
        return MESSAGES.spinnerAutoValue();
    }

    /**
     * reason is forwarded unchanged. The FailedInScript variant below takes the same single
     * argument, so a caller can switch between the two by context without changing what it passes.
     */
    public String uiModificationExecution_Failed(String reason) {
        return MESSAGES.uiModificationExecution_Failed(reason);
    }

    public String uiModificationExecution_FailedInScript(String reason) {
        return MESSAGES.uiModificationExecution_FailedInScript(reason);
    }

    public String unauthorized() {
        return MESSAGES.unauthorized();
    }

    public String unknownError() {
        return MESSAGES.unknownError();
    }

    /**
     * Like invalidCharacter, this takes the character as a String and forwards it unchanged.
     */
    public String unprintableCharacter(String character) {
        return MESSAGES.unprintableCharacter(character);
    }

    /**
     * removed is one String argument. If several characters were dropped, the caller must join
     * them into that one String before the call.
     */
    public String unprintableCharactersRemoved(String removed) {
        return MESSAGES.unprintableCharactersRemoved(removed);
    }

    public String unsupportedFileFormat() {
        return MESSAGES.unsupportedFileFormat();
    }

    public String uploadFailed() {
        return MESSAGES.uploadFailed();
    }

    /**
     * Like every method in this class, it returns whatever MESSAGES returns. There is no try or
     * catch and no fallback string, so a failure in the lookup reaches the caller as is.
     */
    public String working() {
        return MESSAGES.working();
    }
}
