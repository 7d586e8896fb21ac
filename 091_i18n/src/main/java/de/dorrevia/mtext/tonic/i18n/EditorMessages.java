/*
 * Declares the editor's localized user-facing strings as a GWT Messages interface. GWT generates
 * the implementation at compile time, and callers obtain it through GWT.create. Each method
 * returns the text stored under its @Key for the active locale, and falls back to the
 * @DefaultMessage English text when that locale has no entry. Methods with String parameters
 * substitute their arguments into the {0} and {1} placeholders by index. Most entries are short
 * screen-reader announcements; the rest are button labels, dialog texts, validation messages and
 * error messages, grouped by the key's leading segment.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.i18n.client.Messages;

/**
 * Extending Messages rather than Constants enables placeholder substitution. It also means every
 * default text here is parsed with MessageFormat rules, even when the method takes no argument, so
 * a literal apostrophe or curly brace must be quoted in the default and in every translation.
 */
public interface EditorMessages extends Messages
{
    @Key("ActionLinkExecutor.SetDataValue.NodeNotFound")
    @DefaultMessage("The data node referenced in setDataValue does not exist.")
    String ActionLinkExecutor_SetDataValue_NodeNotFound();
    @Key("ActionLinkExecutor.SetDataValues.NodeNotFound")
    @DefaultMessage("The data node referenced in setDataValues does not exist.")
    String ActionLinkExecutor_SetDataValues_NodeNotFound();
    /**
     * The edit, new and reply titles are separate keys beside the plain Annotations title, so a
     * translator can word each heading on its own instead of sharing one phrase.
     */
    @Key("Annotations.EDIT.TITLE")
    @DefaultMessage("Edit message")
    String Annotations_EDIT_TITLE();
    @Key("Annotations.NEW.TITLE")
    @DefaultMessage("Add annotation")
    String Annotations_NEW_TITLE();
    @Key("Annotations.REPLY.TITLE")
    @DefaultMessage("Reply")
    String Annotations_REPLY_TITLE();
    @Key("Annotations.TITLE")
    @DefaultMessage("Annotations")
    String Annotations_TITLE();
    /**
     * Many AriaSpeakable defaults are lowercase words with no closing full stop, such as applied,
     * pasted or selected. Others, like the formatting toggles below, are full sentences ending in
     * a period. A translation should keep the case and punctuation of the default for the same
     * key.
     */
    @Key("AriaSpeakable.Action.Applied")
    @DefaultMessage("applied")
    String AriaSpeakable_Action_Applied();
    /**
     * Each toggle has an Enabled and a Disabled key. Fallback is decided per key, so a locale that
     * translates only one of the pair announces the other state in English.
     */
    @Key("AriaSpeakable.Action.BrailleSupport.Disabled")
    @DefaultMessage("Braille support disabled")
    String AriaSpeakable_Action_BrailleSupport_Disabled();
    @Key("AriaSpeakable.Action.BrailleSupport.Enabled")
    @DefaultMessage("Braille support enabled")
    String AriaSpeakable_Action_BrailleSupport_Enabled();
    @Key("AriaSpeakable.Action.BrowseMode.Disabled")
    @DefaultMessage("Browse mode disabled")
    String AriaSpeakable_Action_BrowseMode_Disabled();
    @Key("AriaSpeakable.Action.BrowseMode.Enabled")
    @DefaultMessage("Browse mode enabled")
    String AriaSpeakable_Action_BrowseMode_Enabled();
    @Key("AriaSpeakable.Action.ColumnBreak")
    @DefaultMessage("column break inserted")
    String AriaSpeakable_Action_ColumnBreak();
    @Key("AriaSpeakable.Action.Copy")
    @DefaultMessage("copied selection to clipboard")
    String AriaSpeakable_Action_Copy();
    @Key("AriaSpeakable.Action.Cut")
    @DefaultMessage("cut selection to clipboard")
    String AriaSpeakable_Action_Cut();
    @Key("AriaSpeakable.Action.DeleteSelection")
    @DefaultMessage("selection deleted")
    String AriaSpeakable_Action_DeleteSelection();
    @Key("AriaSpeakable.Action.EmptyParagraph")
    @DefaultMessage("empty paragraph inserted")
    String AriaSpeakable_Action_EmptyParagraph();
    /**
     * Unlike the other toggle pairs, these two defaults end with a full stop. A translation should
     * keep it so both announcements read the same way.
     */
    @Key("AriaSpeakable.Action.Formatting.Disabled")
    @DefaultMessage("Reading of text formatting disabled.")
    String AriaSpeakable_Action_Formatting_Disabled();
    @Key("AriaSpeakable.Action.Formatting.Enabled")
    @DefaultMessage("Reading of text formatting enabled.")
    String AriaSpeakable_Action_Formatting_Enabled();
    @Key("AriaSpeakable.Action.FromSelection")
    @DefaultMessage("from selection")
    String AriaSpeakable_Action_FromSelection();
    /**
     * The backslash-escaped quotes are Java string escapes, so the returned text contains literal
     * double quotes around the argument. For the argument Intro the result is Model "Intro" was
     * deleted.
     */
    @Key("AriaSpeakable.Action.ModelDeletion")
    @DefaultMessage("Model \"{0}\" was deleted.")
    String AriaSpeakable_Action_ModelDeletion(String p0);
    @Key("AriaSpeakable.Action.ModelInsertion")
    @DefaultMessage("Model \"{0}\" was inserted into the document.")
    String AriaSpeakable_Action_ModelInsertion(String p0);
    /**
     * The two arguments fill {0} and {1} by index. For example, ("Intro", "down") gives Model
     * "Intro" was moved down. Because substitution goes by index rather than by position in the
     * text, a translation may put {1} before {0} without any change to callers.
     */
    @Key("AriaSpeakable.Action.ModelMove")
    @DefaultMessage("Model \"{0}\" was moved {1}.")
    String AriaSpeakable_Action_ModelMove(String p0, String p1);
    /**
     * Takes the same pair of arguments as the move message above. For example, ("Intro", "up")
     * yields Model "Intro" cannot be moved up.
     */
    @Key("AriaSpeakable.Action.ModelMoveUnavailable")
    @DefaultMessage("Model \"{0}\" cannot be moved {1}.")
    String AriaSpeakable_Action_ModelMoveUnavailable(String p0, String p1);
    @Key("AriaSpeakable.Action.PageBreak")
    @DefaultMessage("page break inserted")
    String AriaSpeakable_Action_PageBreak();
    @Key("AriaSpeakable.Action.Paste")
    @DefaultMessage("pasted")
    String AriaSpeakable_Action_Paste();
    @Key("AriaSpeakable.Action.Redo")
    @DefaultMessage("redo")
    String AriaSpeakable_Action_Redo();
    @Key("AriaSpeakable.Action.Removed")
    @DefaultMessage("removed")
    String AriaSpeakable_Action_Removed();
    @Key("AriaSpeakable.Action.ScreenReaderSupport.Disabled")
    @DefaultMessage("Screen reader support disabled")
    String AriaSpeakable_Action_ScreenReaderSupport_Disabled();
    @Key("AriaSpeakable.Action.ScreenReaderSupport.Enabled")
    @DefaultMessage("Screen reader support enabled")
    String AriaSpeakable_Action_ScreenReaderSupport_Enabled();
    @Key("AriaSpeakable.Action.Select")
    @DefaultMessage("selected")
    String AriaSpeakable_Action_Select();
    /**
     * Tabulator add and remove are full capitalized phrases. In contrast, the Removed and Select
     * entries nearby are bare lowercase verbs.
     */
    @Key("AriaSpeakable.Action.Tabulators.Add")
    @DefaultMessage("Tabulator added")
    String AriaSpeakable_Action_Tabulators_Add();
    @Key("AriaSpeakable.Action.Tabulators.Remove")
    @DefaultMessage("Tabulator removed")
    String AriaSpeakable_Action_Tabulators_Remove();
    @Key("AriaSpeakable.Action.ToSelection")
    @DefaultMessage("to selection")
    String AriaSpeakable_Action_ToSelection();
    @Key("AriaSpeakable.Action.Undo")
    @DefaultMessage("undo")
    String AriaSpeakable_Action_Undo();
    @Key("AriaSpeakable.Action.Unselect")
    @DefaultMessage("unselected")
    String AriaSpeakable_Action_Unselect();
    @Key("AriaSpeakable.BrowseMode.CaretsSync")
    @DefaultMessage("Caret position has been set to current browse mode caret position")
    String AriaSpeakable_BrowseMode_CaretsSync();
    /**
     * The NoMoreElement nouns are plural and capitalized, with no sentence around them. When one
     * of them is passed to the Prefix template below, a full sentence results: passing Tables
     * gives No more Tables.
     */
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Difference")
    @DefaultMessage("Differences")
    String AriaSpeakable_BrowseMode_NoMoreElement_Difference();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Editable")
    @DefaultMessage("Editable elements")
    String AriaSpeakable_BrowseMode_NoMoreElement_Editable();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Heading")
    @DefaultMessage("Headings")
    String AriaSpeakable_BrowseMode_NoMoreElement_Heading();
    /**
     * There are six heading-level keys, one per level from 1 to 6. Each is a complete phrase
     * rather than a number inserted into a shared template, so a translation can inflect each
     * level separately.
     */
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Heading1")
    @DefaultMessage("Headings of level 1")
    String AriaSpeakable_BrowseMode_NoMoreElement_Heading1();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Heading2")
    @DefaultMessage("Headings of level 2")
    String AriaSpeakable_BrowseMode_NoMoreElement_Heading2();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Heading3")
    @DefaultMessage("Headings of level 3")
    String AriaSpeakable_BrowseMode_NoMoreElement_Heading3();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Heading4")
    @DefaultMessage("Headings of level 4")
    String AriaSpeakable_BrowseMode_NoMoreElement_Heading4();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Heading5")
    @DefaultMessage("Headings of level 5")
    String AriaSpeakable_BrowseMode_NoMoreElement_Heading5();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Heading6")
    @DefaultMessage("Headings of level 6")
    String AriaSpeakable_BrowseMode_NoMoreElement_Heading6();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Misspelled")
    @DefaultMessage("Spelling errors")
    String AriaSpeakable_BrowseMode_NoMoreElement_Misspelled();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Model")
    @DefaultMessage("Models")
    String AriaSpeakable_BrowseMode_NoMoreElement_Model();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Paragraph")
    @DefaultMessage("Paragraphs")
    String AriaSpeakable_BrowseMode_NoMoreElement_Paragraph();
    /**
     * The template supplies the closing full stop, so any argument passed to it should carry none;
     * otherwise the sentence ends with two periods. For the argument Headings of level 3 the
     * result is No more Headings of level 3.
     */
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Prefix")
    @DefaultMessage("No more {0}.")
    String AriaSpeakable_BrowseMode_NoMoreElement_Prefix(String p0);
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Region")
    @DefaultMessage("Regions")
    String AriaSpeakable_BrowseMode_NoMoreElement_Region();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Section")
    @DefaultMessage("Sections")
    String AriaSpeakable_BrowseMode_NoMoreElement_Section();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.Table")
    @DefaultMessage("Tables")
    String AriaSpeakable_BrowseMode_NoMoreElement_Table();
    @Key("AriaSpeakable.BrowseMode.NoMoreElement.TypographicChange")
    @DefaultMessage("Typographic changes")
    String AriaSpeakable_BrowseMode_NoMoreElement_TypographicChange();
    /**
     * The Character group holds spoken names for single punctuation and whitespace characters, one
     * key per character. Every default is lowercase and unpunctuated, and Exclamation and Question
     * add the word mark.
     */
    @Key("AriaSpeakable.Character.Ampersand")
    @DefaultMessage("ampersand")
    String AriaSpeakable_Character_Ampersand();
    @Key("AriaSpeakable.Character.Asterisk")
    @DefaultMessage("asterisk")
    String AriaSpeakable_Character_Asterisk();
    @Key("AriaSpeakable.Character.At")
    @DefaultMessage("at")
    String AriaSpeakable_Character_At();
    @Key("AriaSpeakable.Character.Backslash")
    @DefaultMessage("backslash")
    String AriaSpeakable_Character_Backslash();
    @Key("AriaSpeakable.Character.Backtick")
    @DefaultMessage("backtick")
    String AriaSpeakable_Character_Backtick();
    @Key("AriaSpeakable.Character.Caret")
    @DefaultMessage("caret")
    String AriaSpeakable_Character_Caret();
    @Key("AriaSpeakable.Character.Colon")
    @DefaultMessage("colon")
    String AriaSpeakable_Character_Colon();
    @Key("AriaSpeakable.Character.Comma")
    @DefaultMessage("comma")
    String AriaSpeakable_Character_Comma();
    @Key("AriaSpeakable.Character.Dash")
    @DefaultMessage("dash")
    String AriaSpeakable_Character_Dash();
    @Key("AriaSpeakable.Character.Dollar")
    @DefaultMessage("dollar")
    String AriaSpeakable_Character_Dollar();
    @Key("AriaSpeakable.Character.Dot")
    @DefaultMessage("dot")
    String AriaSpeakable_Character_Dot();
    @Key("AriaSpeakable.Character.DoubleQuote")
    @DefaultMessage("double quote")
    String AriaSpeakable_Character_DoubleQuote();
    @Key("AriaSpeakable.Character.Equals")
    @DefaultMessage("equals")
    String AriaSpeakable_Character_Equals();
    @Key("AriaSpeakable.Character.Exclamation")
    @DefaultMessage("exclamation mark")
    String AriaSpeakable_Character_Exclamation();
    @Key("AriaSpeakable.Character.GreaterThan")
    @DefaultMessage("greater than")
    String AriaSpeakable_Character_GreaterThan();
    @Key("AriaSpeakable.Character.Hash")
    @DefaultMessage("hash")
    String AriaSpeakable_Character_Hash();
    @Key("AriaSpeakable.Character.LeftBrace")
    @DefaultMessage("left brace")
    String AriaSpeakable_Character_LeftBrace();
    @Key("AriaSpeakable.Character.LeftBracket")
    @DefaultMessage("left bracket")
    String AriaSpeakable_Character_LeftBracket();
    @Key("AriaSpeakable.Character.LeftParenthesis")
    @DefaultMessage("left parenthesis")
    String AriaSpeakable_Character_LeftParenthesis();
    @Key("AriaSpeakable.Character.LessThan")
    @DefaultMessage("less than")
    String AriaSpeakable_Character_LessThan();
    @Key("AriaSpeakable.Character.Percent")
    @DefaultMessage("percent")
    String AriaSpeakable_Character_Percent();
    @Key("AriaSpeakable.Character.Pipe")
    @DefaultMessage("pipe")
    String AriaSpeakable_Character_Pipe();
    @Key("AriaSpeakable.Character.Plus")
    @DefaultMessage("plus")
    String AriaSpeakable_Character_Plus();
    @Key("AriaSpeakable.Character.Question")
    @DefaultMessage("question mark")
    String AriaSpeakable_Character_Question();
    @Key("AriaSpeakable.Character.RightBrace")
    @DefaultMessage("right brace")
    String AriaSpeakable_Character_RightBrace();
    @Key("AriaSpeakable.Character.RightBracket")
    @DefaultMessage("right bracket")
    String AriaSpeakable_Character_RightBracket();
    @Key("AriaSpeakable.Character.RightParenthesis")
    @DefaultMessage("right parenthesis")
    String AriaSpeakable_Character_RightParenthesis();
    @Key("AriaSpeakable.Character.Semicolon")
    @DefaultMessage("semicolon")
    String AriaSpeakable_Character_Semicolon();
    @Key("AriaSpeakable.Character.SingleQuote")
    @DefaultMessage("single quote")
    String AriaSpeakable_Character_SingleQuote();
    @Key("AriaSpeakable.Character.Slash")
    @DefaultMessage("slash")
    String AriaSpeakable_Character_Slash();
    /**
     * Space and Tabulator are the only whitespace characters in this group with a name of their
     * own. New line and empty paragraph are under the SpecialCharacter keys further down.
     */
    @Key("AriaSpeakable.Character.Space")
    @DefaultMessage("space")
    String AriaSpeakable_Character_Space();
    @Key("AriaSpeakable.Character.Tabulator")
    @DefaultMessage("tabulator")
    String AriaSpeakable_Character_Tabulator();
    @Key("AriaSpeakable.Character.Tilde")
    @DefaultMessage("tilde")
    String AriaSpeakable_Character_Tilde();
    @Key("AriaSpeakable.Character.Underscore")
    @DefaultMessage("underscore")
    String AriaSpeakable_Character_Underscore();
    /**
     * These defaults are capitalized labels ending in area. The DocumentArea Editable and Readonly
     * keys further down are single lowercase words, so the two pairs cannot stand in for each
     * other.
     */
    @Key("AriaSpeakable.EditableState.Editable")
    @DefaultMessage("Editable area")
    String AriaSpeakable_EditableState_Editable();
    @Key("AriaSpeakable.EditableState.ReadOnly")
    @DefaultMessage("Read-only area")
    String AriaSpeakable_EditableState_ReadOnly();
    @Key("AriaSpeakable.Field.Disabled")
    @DefaultMessage("disabled")
    String AriaSpeakable_Field_Disabled();
    /**
     * The step of one point is part of the fixed text and is not a parameter, so a different step
     * size would need new wording in every locale.
     */
    @Key("AriaSpeakable.FontSize.Decrease")
    @DefaultMessage("decreased font size by 1 point")
    String AriaSpeakable_FontSize_Decrease();
    @Key("AriaSpeakable.FontSize.Increase")
    @DefaultMessage("increased font size by 1 point")
    String AriaSpeakable_FontSize_Increase();
    /**
     * FontStyle.Bold and Formatting.Font.Bold share the default text bold but are separate keys,
     * and the same holds for italic. Each context can therefore get its own translation, for
     * example a different grammatical form, which merging the keys would prevent.
     */
    @Key("AriaSpeakable.FontStyle.Bold")
    @DefaultMessage("bold")
    String AriaSpeakable_FontStyle_Bold();
    @Key("AriaSpeakable.FontStyle.Italic")
    @DefaultMessage("italic")
    String AriaSpeakable_FontStyle_Italic();
    @Key("AriaSpeakable.FontStyle.Underline")
    @DefaultMessage("underline")
    String AriaSpeakable_FontStyle_Underline();
    /**
     * Color, Font and the other bare Formatting entries are single lowercase nouns. The dotted
     * keys under Font list the individual font attributes: bold, italic, normal, strikeout,
     * subscript, superscript and underlined.
     */
    @Key("AriaSpeakable.Formatting.Color")
    @DefaultMessage("color")
    String AriaSpeakable_Formatting_Color();
    @Key("AriaSpeakable.Formatting.Font")
    @DefaultMessage("font")
    String AriaSpeakable_Formatting_Font();
    @Key("AriaSpeakable.Formatting.Font.Bold")
    @DefaultMessage("bold")
    String AriaSpeakable_Formatting_Font_Bold();
    @Key("AriaSpeakable.Formatting.Font.Italic")
    @DefaultMessage("italic")
    String AriaSpeakable_Formatting_Font_Italic();
    @Key("AriaSpeakable.Formatting.Font.Normal")
    @DefaultMessage("normal")
    String AriaSpeakable_Formatting_Font_Normal();
    @Key("AriaSpeakable.Formatting.Font.Strikeout")
    @DefaultMessage("strikeout")
    String AriaSpeakable_Formatting_Font_Strikeout();
    @Key("AriaSpeakable.Formatting.Font.Subscript")
    @DefaultMessage("subscript")
    String AriaSpeakable_Formatting_Font_Subscript();
    @Key("AriaSpeakable.Formatting.Font.Superscript")
    @DefaultMessage("superscript")
    String AriaSpeakable_Formatting_Font_Superscript();
    @Key("AriaSpeakable.Formatting.Font.Underlined")
    @DefaultMessage("underlined")
    String AriaSpeakable_Formatting_Font_Underlined();
    /**
     * These alignment defaults describe a state, for example center aligned. The ParAlign keys
     * further down describe an action, for example center alignment applied, so the two sets are
     * not interchangeable.
     */
    @Key("AriaSpeakable.Formatting.Paragraph.Alignment.Center")
    @DefaultMessage("center aligned")
    String AriaSpeakable_Formatting_Paragraph_Alignment_Center();
    @Key("AriaSpeakable.Formatting.Paragraph.Alignment.Justify")
    @DefaultMessage("justified")
    String AriaSpeakable_Formatting_Paragraph_Alignment_Justify();
    @Key("AriaSpeakable.Formatting.Paragraph.Alignment.Left")
    @DefaultMessage("left aligned")
    String AriaSpeakable_Formatting_Paragraph_Alignment_Left();
    @Key("AriaSpeakable.Formatting.Paragraph.Alignment.Right")
    @DefaultMessage("right aligned")
    String AriaSpeakable_Formatting_Paragraph_Alignment_Right();
    /**
     * The break-type keys sit under Paragraph.Break, while BreakAfter and BreakBefore are siblings
     * of Break rather than children. A dot in the key is only part of the string and creates no
     * actual nesting.
     */
    @Key("AriaSpeakable.Formatting.Paragraph.Break.ColumnBreak")
    @DefaultMessage("column break")
    String AriaSpeakable_Formatting_Paragraph_Break_ColumnBreak();
    @Key("AriaSpeakable.Formatting.Paragraph.Break.PageBreak")
    @DefaultMessage("page break")
    String AriaSpeakable_Formatting_Paragraph_Break_PageBreak();
    @Key("AriaSpeakable.Formatting.Paragraph.Break.PageBreakForced")
    @DefaultMessage("page break forced")
    String AriaSpeakable_Formatting_Paragraph_Break_PageBreakForced();
    @Key("AriaSpeakable.Formatting.Paragraph.BreakAfter")
    @DefaultMessage("break after")
    String AriaSpeakable_Formatting_Paragraph_BreakAfter();
    @Key("AriaSpeakable.Formatting.Paragraph.BreakBefore")
    @DefaultMessage("break before")
    String AriaSpeakable_Formatting_Paragraph_BreakBefore();
    @Key("AriaSpeakable.Formatting.Paragraph.Indentation.First")
    @DefaultMessage("first line indent")
    String AriaSpeakable_Formatting_Paragraph_Indentation_First();
    @Key("AriaSpeakable.Formatting.Paragraph.Indentation.Left")
    @DefaultMessage("left indent")
    String AriaSpeakable_Formatting_Paragraph_Indentation_Left();
    @Key("AriaSpeakable.Formatting.Paragraph.Indentation.Right")
    @DefaultMessage("right indent")
    String AriaSpeakable_Formatting_Paragraph_Indentation_Right();
    @Key("AriaSpeakable.Formatting.Paragraph.LineSpacing")
    @DefaultMessage("line spacing")
    String AriaSpeakable_Formatting_Paragraph_LineSpacing();
    /**
     * The four line-spacing modes are lowercase words under LineSpacing. The bare LineSpacing key
     * itself supplies the label line spacing.
     */
    @Key("AriaSpeakable.Formatting.Paragraph.LineSpacing.AtLeast")
    @DefaultMessage("at least")
    String AriaSpeakable_Formatting_Paragraph_LineSpacing_AtLeast();
    @Key("AriaSpeakable.Formatting.Paragraph.LineSpacing.Fixed")
    @DefaultMessage("fixed")
    String AriaSpeakable_Formatting_Paragraph_LineSpacing_Fixed();
    @Key("AriaSpeakable.Formatting.Paragraph.LineSpacing.Leading")
    @DefaultMessage("leading")
    String AriaSpeakable_Formatting_Paragraph_LineSpacing_Leading();
    @Key("AriaSpeakable.Formatting.Paragraph.LineSpacing.Proportional")
    @DefaultMessage("proportional")
    String AriaSpeakable_Formatting_Paragraph_LineSpacing_Proportional();
    /**
     * The Protection key gives the label, and its three children name the keep options. All four
     * are lowercase, as are the SpaceAfter, SpaceBefore and StyleName entries that follow.
     */
    @Key("AriaSpeakable.Formatting.Paragraph.Protection")
    @DefaultMessage("paragraph protection")
    String AriaSpeakable_Formatting_Paragraph_Protection();
    @Key("AriaSpeakable.Formatting.Paragraph.Protection.KeepTogether")
    @DefaultMessage("keep together")
    String AriaSpeakable_Formatting_Paragraph_Protection_KeepTogether();
    @Key("AriaSpeakable.Formatting.Paragraph.Protection.KeepWithNext")
    @DefaultMessage("keep with next")
    String AriaSpeakable_Formatting_Paragraph_Protection_KeepWithNext();
    @Key("AriaSpeakable.Formatting.Paragraph.Protection.KeepWithPrevious")
    @DefaultMessage("keep with previous")
    String AriaSpeakable_Formatting_Paragraph_Protection_KeepWithPrevious();
    @Key("AriaSpeakable.Formatting.Paragraph.SpaceAfter")
    @DefaultMessage("space after")
    String AriaSpeakable_Formatting_Paragraph_SpaceAfter();
    @Key("AriaSpeakable.Formatting.Paragraph.SpaceBefore")
    @DefaultMessage("space before")
    String AriaSpeakable_Formatting_Paragraph_SpaceBefore();
    @Key("AriaSpeakable.Formatting.Paragraph.StyleName")
    @DefaultMessage("paragraph style")
    String AriaSpeakable_Formatting_Paragraph_StyleName();
    @Key("AriaSpeakable.Formatting.ParagraphRole")
    @DefaultMessage("Role in output structure")
    String AriaSpeakable_Formatting_ParagraphRole();
    @Key("AriaSpeakable.Formatting.Region")
    @DefaultMessage("region")
    String AriaSpeakable_Formatting_Region();
    /**
     * The Unit keys default to a mix of abbreviations (cm, mm) and full words (inch, millipoints,
     * points). The key name Mpt maps to the word millipoints.
     */
    @Key("AriaSpeakable.Formatting.Unit.Cm")
    @DefaultMessage("cm")
    String AriaSpeakable_Formatting_Unit_Cm();
    @Key("AriaSpeakable.Formatting.Unit.Inch")
    @DefaultMessage("inch")
    String AriaSpeakable_Formatting_Unit_Inch();
    @Key("AriaSpeakable.Formatting.Unit.Mm")
    @DefaultMessage("mm")
    String AriaSpeakable_Formatting_Unit_Mm();
    @Key("AriaSpeakable.Formatting.Unit.Mpt")
    @DefaultMessage("millipoints")
    String AriaSpeakable_Formatting_Unit_Mpt();
    @Key("AriaSpeakable.Formatting.Unit.Points")
    @DefaultMessage("points")
    String AriaSpeakable_Formatting_Unit_Points();
    /**
     * The template wraps the argument in literal double quotes. For report.pdf the result is File
     * "report.pdf" selected.
     */
    @Key("AriaSpeakable.Input.FileSelected")
    @DefaultMessage("File \"{0}\" selected.")
    String AriaSpeakable_Input_FileSelected(String p0);
    @Key("AriaSpeakable.Label.AttachmentSection")
    @DefaultMessage("Attachment")
    String AriaSpeakable_Label_AttachmentSection();
    @Key("AriaSpeakable.Label.Dialog.Close")
    @DefaultMessage("Close dialog")
    String AriaSpeakable_Label_Dialog_Close();
    @Key("AriaSpeakable.Label.Dialog.Maximize")
    @DefaultMessage("Maximize window")
    String AriaSpeakable_Label_Dialog_Maximize();
    @Key("AriaSpeakable.Label.Dialog.Restore")
    @DefaultMessage("Restore window")
    String AriaSpeakable_Label_Dialog_Restore();
    @Key("AriaSpeakable.Label.DocumentArea")
    @DefaultMessage("TONIC Editor")
    String AriaSpeakable_Label_DocumentArea();
    /**
     * Editable and readonly are single lowercase words without a hyphen. The EditableState pair
     * above uses the capitalized form Read-only area, so these keys cannot replace those.
     */
    @Key("AriaSpeakable.Label.DocumentArea.Editable")
    @DefaultMessage("editable")
    String AriaSpeakable_Label_DocumentArea_Editable();
    @Key("AriaSpeakable.Label.DocumentArea.Readonly")
    @DefaultMessage("readonly")
    String AriaSpeakable_Label_DocumentArea_Readonly();
    @Key("AriaSpeakable.Label.Down")
    @DefaultMessage("down")
    String AriaSpeakable_Label_Down();
    @Key("AriaSpeakable.Label.Editor")
    @DefaultMessage("M/TEXT TONIC Editor.")
    String AriaSpeakable_Label_Editor();
    @Key("AriaSpeakable.Label.EditorWindow")
    @DefaultMessage("Editor window")
    String AriaSpeakable_Label_EditorWindow();
    @Key("AriaSpeakable.Label.Empty")
    @DefaultMessage("empty")
    String AriaSpeakable_Label_Empty();
    @Key("AriaSpeakable.Label.EmptyColumnsGrid")
    @DefaultMessage("no columns defined")
    String AriaSpeakable_Label_EmptyColumnsGrid();
    @Key("AriaSpeakable.Label.EmptyTabulatorsGrid")
    @DefaultMessage("no tabulators defined")
    String AriaSpeakable_Label_EmptyTabulatorsGrid();
    /**
     * The key combination is plain text inside the default and inside each translation, not a
     * parameter, so changing it means editing every locale's copy.
     */
    @Key("AriaSpeakable.Label.EnableScreenReaderSupportShortcut")
    @DefaultMessage("To enable screen reader support, press Ctrl+Alt+Z")
    String AriaSpeakable_Label_EnableScreenReaderSupportShortcut();
    @Key("AriaSpeakable.Label.FieldEnd")
    @DefaultMessage("End of input field.")
    String AriaSpeakable_Label_FieldEnd();
    /**
     * The argument is placed at the end with no closing punctuation, unlike the FieldStart and
     * FieldEnd sentences on either side, which end with a full stop.
     */
    @Key("AriaSpeakable.Label.FieldNext")
    @DefaultMessage("Caret in front of field {0}")
    String AriaSpeakable_Label_FieldNext(String p0);
    @Key("AriaSpeakable.Label.FieldStart")
    @DefaultMessage("Start of input field.")
    String AriaSpeakable_Label_FieldStart();
    /**
     * The key names InWork and Unprocessed differ from their default words clicked and not
     * clicked. The key, not the shown text, identifies the entry in translation files.
     */
    @Key("AriaSpeakable.Label.GuideEntry.InWork")
    @DefaultMessage("clicked")
    String AriaSpeakable_Label_GuideEntry_InWork();
    @Key("AriaSpeakable.Label.GuideEntry.Unprocessed")
    @DefaultMessage("not clicked")
    String AriaSpeakable_Label_GuideEntry_Unprocessed();
    @Key("AriaSpeakable.Label.GuideHint")
    @DefaultMessage("Please activate the guide for more details.")
    String AriaSpeakable_Label_GuideHint();
    @Key("AriaSpeakable.Label.Image")
    @DefaultMessage("Image")
    String AriaSpeakable_Label_Image();
    @Key("AriaSpeakable.Label.Model")
    @DefaultMessage("Model")
    String AriaSpeakable_Label_Model();
    /**
     * The argument becomes the subject of the second sentence. For Text properties the result is
     * You are in a protected text area. Text properties is disabled and cannot be focused.
     */
    @Key("AriaSpeakable.Label.PropertiesDisabled")
    @DefaultMessage("You are in a protected text area. {0} is disabled and cannot be focused.")
    String AriaSpeakable_Label_PropertiesDisabled(String p0);
    @Key("AriaSpeakable.Label.Region")
    @DefaultMessage("region")
    String AriaSpeakable_Label_Region();
    @Key("AriaSpeakable.Label.Section")
    @DefaultMessage("Section")
    String AriaSpeakable_Label_Section();
    @Key("AriaSpeakable.Label.Signature")
    @DefaultMessage("Signature field")
    String AriaSpeakable_Label_Signature();
    @Key("AriaSpeakable.Label.Table")
    @DefaultMessage("Table")
    String AriaSpeakable_Label_Table();
    @Key("AriaSpeakable.Label.Table.Column")
    @DefaultMessage("Column")
    String AriaSpeakable_Label_Table_Column();
    @Key("AriaSpeakable.Label.Table.Columns")
    @DefaultMessage("Columns")
    String AriaSpeakable_Label_Table_Columns();
    /**
     * Entered and Exited default to the single words with and left, which form no sentence of
     * their own. Their key names, not their texts, tell them apart from the direction words and
     * labels around them.
     */
    @Key("AriaSpeakable.Label.Table.Entered")
    @DefaultMessage("with")
    String AriaSpeakable_Label_Table_Entered();
    @Key("AriaSpeakable.Label.Table.Exited")
    @DefaultMessage("left")
    String AriaSpeakable_Label_Table_Exited();
    @Key("AriaSpeakable.Label.Table.FooterRow")
    @DefaultMessage("Table footer row")
    String AriaSpeakable_Label_Table_FooterRow();
    @Key("AriaSpeakable.Label.Table.HeaderRow")
    @DefaultMessage("Table header row")
    String AriaSpeakable_Label_Table_HeaderRow();
    @Key("AriaSpeakable.Label.Table.Row")
    @DefaultMessage("Row")
    String AriaSpeakable_Label_Table_Row();
    @Key("AriaSpeakable.Label.Table.Rows")
    @DefaultMessage("Rows")
    String AriaSpeakable_Label_Table_Rows();
    @Key("AriaSpeakable.Label.TreeGrid.Folder")
    @DefaultMessage("folder")
    String AriaSpeakable_Label_TreeGrid_Folder();
    @Key("AriaSpeakable.Label.TreeGrid.Name")
    @DefaultMessage("name")
    String AriaSpeakable_Label_TreeGrid_Name();
    @Key("AriaSpeakable.Label.TreeGrid.NoValue")
    @DefaultMessage("value not set")
    String AriaSpeakable_Label_TreeGrid_NoValue();
    @Key("AriaSpeakable.Label.TreeGrid.Value")
    @DefaultMessage("value")
    String AriaSpeakable_Label_TreeGrid_Value();
    @Key("AriaSpeakable.Label.TypingDisabled")
    @DefaultMessage("You are in a protected text area. It is not possible to enter text at this point.")
    String AriaSpeakable_Label_TypingDisabled();
    @Key("AriaSpeakable.Label.Up")
    @DefaultMessage("up")
    String AriaSpeakable_Label_Up();
    /**
     * The five window labels each begin with The and name a properties window. Only the object
     * word differs: cell, document, image, table or text.
     */
    @Key("AriaSpeakable.Label.WindowCell")
    @DefaultMessage("The cell properties window")
    String AriaSpeakable_Label_WindowCell();
    @Key("AriaSpeakable.Label.WindowDocument")
    @DefaultMessage("The document properties window")
    String AriaSpeakable_Label_WindowDocument();
    @Key("AriaSpeakable.Label.WindowImage")
    @DefaultMessage("The image properties window")
    String AriaSpeakable_Label_WindowImage();
    @Key("AriaSpeakable.Label.WindowTable")
    @DefaultMessage("The table properties window")
    String AriaSpeakable_Label_WindowTable();
    @Key("AriaSpeakable.Label.WindowText")
    @DefaultMessage("The text properties window")
    String AriaSpeakable_Label_WindowText();
    @Key("AriaSpeakable.Model.End")
    @DefaultMessage("end of model")
    String AriaSpeakable_Model_End();
    @Key("AriaSpeakable.Model.Start")
    @DefaultMessage("start of model")
    String AriaSpeakable_Model_Start();
    /**
     * The Bullet key defaults to the word symbol, and the Image key to the phrase Graphical
     * bullet. Level is a capitalized label.
     */
    @Key("AriaSpeakable.Numbering.Bullet")
    @DefaultMessage("symbol")
    String AriaSpeakable_Numbering_Bullet();
    @Key("AriaSpeakable.Numbering.Image")
    @DefaultMessage("Graphical bullet")
    String AriaSpeakable_Numbering_Image();
    @Key("AriaSpeakable.Numbering.Level")
    @DefaultMessage("Level")
    String AriaSpeakable_Numbering_Level();
    @Key("AriaSpeakable.ParAlign.Center")
    @DefaultMessage("center alignment applied")
    String AriaSpeakable_ParAlign_Center();
    @Key("AriaSpeakable.ParAlign.Justified")
    @DefaultMessage("justification applied")
    String AriaSpeakable_ParAlign_Justified();
    @Key("AriaSpeakable.ParAlign.Left")
    @DefaultMessage("left alignment applied")
    String AriaSpeakable_ParAlign_Left();
    @Key("AriaSpeakable.ParAlign.Right")
    @DefaultMessage("right alignment applied")
    String AriaSpeakable_ParAlign_Right();
    @Key("AriaSpeakable.RoleType.Artifact")
    @DefaultMessage("Artifact")
    String AriaSpeakable_RoleType_Artifact();
    /**
     * The RoleType keys hold capitalized labels. H stands alone as Heading, and H1 to H6 carry a
     * level number, matching the six heading levels of the NoMoreElement group but worded as
     * singular labels.
     */
    @Key("AriaSpeakable.RoleType.H")
    @DefaultMessage("Heading")
    String AriaSpeakable_RoleType_H();
    @Key("AriaSpeakable.RoleType.H1")
    @DefaultMessage("Heading level 1")
    String AriaSpeakable_RoleType_H1();
    @Key("AriaSpeakable.RoleType.H2")
    @DefaultMessage("Heading level 2")
    String AriaSpeakable_RoleType_H2();
    @Key("AriaSpeakable.RoleType.H3")
    @DefaultMessage("Heading level 3")
    String AriaSpeakable_RoleType_H3();
    @Key("AriaSpeakable.RoleType.H4")
    @DefaultMessage("Heading level 4")
    String AriaSpeakable_RoleType_H4();
    @Key("AriaSpeakable.RoleType.H5")
    @DefaultMessage("Heading level 5")
    String AriaSpeakable_RoleType_H5();
    @Key("AriaSpeakable.RoleType.H6")
    @DefaultMessage("Heading level 6")
    String AriaSpeakable_RoleType_H6();
    @Key("AriaSpeakable.RoleType.P")
    @DefaultMessage("Paragraph")
    String AriaSpeakable_RoleType_P();
    @Key("AriaSpeakable.SpecialCharacter.EmptyParagraph")
    @DefaultMessage("empty paragraph")
    String AriaSpeakable_SpecialCharacter_EmptyParagraph();
    @Key("AriaSpeakable.SpecialCharacter.NewLine")
    @DefaultMessage("new line")
    String AriaSpeakable_SpecialCharacter_NewLine();
    /**
     * The capitalization error is capitalized, while the two spelling error entries are lowercase.
     * The End variant repeats the base phrase and adds end.
     */
    @Key("AriaSpeakable.SpellCheck.CapitalizationError")
    @DefaultMessage("Capitalisation error")
    String AriaSpeakable_SpellCheck_CapitalizationError();
    @Key("AriaSpeakable.SpellCheck.SpellingError")
    @DefaultMessage("spelling error")
    String AriaSpeakable_SpellCheck_SpellingError();
    @Key("AriaSpeakable.SpellCheck.SpellingErrorEnd")
    @DefaultMessage("spelling error end")
    String AriaSpeakable_SpellCheck_SpellingErrorEnd();
    /**
     * Each Button entry is a single capitalized verb or comparative. They are separate keys from
     * any same-named announcement, so labels and spoken text can be translated differently.
     */
    @Key("Button.Add")
    @DefaultMessage("Add")
    String Button_Add();
    @Key("Button.Cancel")
    @DefaultMessage("Cancel")
    String Button_Cancel();
    @Key("Button.Collapse")
    @DefaultMessage("Collapse")
    String Button_Collapse();
    @Key("Button.Edit")
    @DefaultMessage("Edit")
    String Button_Edit();
    @Key("Button.Expand")
    @DefaultMessage("Expand")
    String Button_Expand();
    @Key("Button.Less")
    @DefaultMessage("Less")
    String Button_Less();
    @Key("Button.More")
    @DefaultMessage("More")
    String Button_More();
    /**
     * The same dialog's body text and redirect button label are two independent keys, so each must
     * be present in a locale for that dialog to be fully translated.
     */
    @Key("Combobox.Style.None")
    @DefaultMessage("No style")
    String Combobox_Style_None();
    @Key("ContentHubAuthErrorDialog.Message")
    @DefaultMessage("Content Hub Git authorization failed. Please return to Content Hub and re-authorize access to the Git repository.")
    String ContentHubAuthErrorDialog_Message();
    @Key("ContentHubAuthErrorDialog.RedirectButtonText")
    @DefaultMessage("Return to Content Hub")
    String ContentHubAuthErrorDialog_RedirectButtonText();
    @Key("DeleteFavouritesFolderIsNotAllowed")
    @DefaultMessage("Deletion of the favourite root folders is not possible")
    String DeleteFavouritesFolderIsNotAllowed();
    /**
     * This default ends with a colon and MoreErrors starts with an ellipsis. Neither takes an
     * argument, so error details are not part of these texts.
     */
    @Key("EditorUIComponent.ActionLinkExecutionError")
    @DefaultMessage("Script execution finished with errors:")
    String EditorUIComponent_ActionLinkExecutionError();
    @Key("EditorUIComponent.MoreErrors")
    @DefaultMessage("... and more")
    String EditorUIComponent_MoreErrors();
    @Key("FilterField.Clear")
    @DefaultMessage("Clear filter field")
    String FilterField_Clear();
    @Key("FilterField.Label")
    @DefaultMessage("Enter filter text")
    String FilterField_Label();
    @Key("GuideEntry.Hint")
    @DefaultMessage("To tick off a guide entry without executing it, please use the arrow keys to focus the associated checkbox.")
    String GuideEntry_Hint();
    /**
     * The variable name is quoted with escaped double quotes. For amount the result is Variable
     * "amount" is now valid.
     */
    @Key("InputArea.VariableValid")
    @DefaultMessage("Variable \"{0}\" is now valid.")
    String InputArea_VariableValid(String p0);
    @Key("ModelInsertion.EmptyFolder")
    @DefaultMessage("The selected folder does not contain models.")
    String ModelInsertion_EmptyFolder();
    @Key("ParSpanStyleCombo.SpanStyleLabel")
    @DefaultMessage("text style")
    String ParSpanStyleCombo_SpanStyleLabel();
    @Key("Ruler.CenteredTab")
    @DefaultMessage("Centered tab stop")
    String Ruler_CenteredTab();
    @Key("Ruler.Column")
    @DefaultMessage("Column")
    String Ruler_Column();
    @Key("Ruler.DecimalTab")
    @DefaultMessage("Decimal tab stop")
    String Ruler_DecimalTab();
    @Key("Ruler.FirstIndent")
    @DefaultMessage("First line indent")
    String Ruler_FirstIndent();
    @Key("Ruler.LeftIndent")
    @DefaultMessage("Left indent")
    String Ruler_LeftIndent();
    @Key("Ruler.LeftTab")
    @DefaultMessage("Left tab stop")
    String Ruler_LeftTab();
    @Key("Ruler.RightIndent")
    @DefaultMessage("Right indent")
    String Ruler_RightIndent();
    @Key("Ruler.RightTab")
    @DefaultMessage("Right tab stop")
    String Ruler_RightTab();
    /**
     * The Speech keys use uppercase dotted segments such as BUTTON and TITLE. Lookup matches the
     * exact key string, case included, so translation files must reproduce this casing.
     */
    @Key("Speech.ANALYSIS_ERROR.TITLE")
    @DefaultMessage("Failed to perform the text analysis.")
    String Speech_ANALYSIS_ERROR_TITLE();
    @Key("Speech.BUTTON.CHECK.TITLE")
    @DefaultMessage("Check")
    String Speech_BUTTON_CHECK_TITLE();
    @Key("Speech.BUTTON.IGNORE.TITLE")
    @DefaultMessage("Ignore entry")
    String Speech_BUTTON_IGNORE_TITLE();
    @Key("Speech.BUTTON.REVERT_IGNORE.TITLE")
    @DefaultMessage("Revert ignore")
    String Speech_BUTTON_REVERT_IGNORE_TITLE();
    @Key("Speech.BUTTON.UPDATE.TITLE")
    @DefaultMessage("Update")
    String Speech_BUTTON_UPDATE_TITLE();
    @Key("Speech.DETAILS.TITLE")
    @DefaultMessage("Details")
    String Speech_DETAILS_TITLE();
    @Key("Speech.EMPTY_TEXT.TITLE")
    @DefaultMessage("No text checking required. There are no text passages that you can edit and need to check.")
    String Speech_EMPTY_TEXT_TITLE();
    @Key("Speech.IGNORE_ERROR.TITLE")
    @DefaultMessage("Failed to change the ignored state.")
    String Speech_IGNORE_ERROR_TITLE();
    /**
     * The two ignore texts differ only in scope: every user here, and only the current user in the
     * next entry. Both quote the same option name with escaped double quotes, and both are long
     * enough that translations should be kept in step when either changes.
     */
    @Key("Speech.IGNORE_GLOBAL.TITLE")
    @DefaultMessage("With this function, an entry including related entries (other word forms) is found to be good and will not be objected to for any user in the future. You can undo this operation via the option \"Show ignored entries\".")
    String Speech_IGNORE_GLOBAL_TITLE();
    @Key("Speech.IGNORE_USER.TITLE")
    @DefaultMessage("With this function, an entry including related entries (other word forms) is found to be good and will no longer be objected to for your user in the future. You can undo this operation via the option \"Show ignored entries\".")
    String Speech_IGNORE_USER_TITLE();
    @Key("Speech.REPLACEMENT.ERROR.TITLE")
    @DefaultMessage("Failed to replace the selected text.")
    String Speech_REPLACEMENT_ERROR_TITLE();
    @Key("Speech.REPLACEMENT.TITLE")
    @DefaultMessage("Replace with")
    String Speech_REPLACEMENT_TITLE();
    @Key("Speech.SCORE.TARGET.TITLE")
    @DefaultMessage("Target")
    String Speech_SCORE_TARGET_TITLE();
    @Key("Speech.SUGGESTION.DETAILS.TITLE")
    @DefaultMessage("Details")
    String Speech_SUGGESTION_DETAILS_TITLE();
    @Key("Speech.SUGGESTION.SAMPLE.TITLE")
    @DefaultMessage("Sample")
    String Speech_SUGGESTION_SAMPLE_TITLE();
    /**
     * The argument is wrapped in literal double quotes inside a full sentence. For the argument
     * Checker the result is This result was generated by the language check system "Checker".
     */
    @Key("Speech.SUGGESTION.SOURCE.TITLE")
    @DefaultMessage("This result was generated by the language check system \"{0}\".")
    String Speech_SUGGESTION_SOURCE_TITLE(String p0);
    @Key("Speech.SUGGESTION.TITLE")
    @DefaultMessage("Suggestion")
    String Speech_SUGGESTION_TITLE();
    @Key("Speech.TITLE")
    @DefaultMessage("Speech")
    String Speech_TITLE();
    @Key("TestDocument.TITLE")
    @DefaultMessage("TEST DOCUMENT")
    String TestDocument_TITLE();
    @Key("TextField.Currency")
    @DefaultMessage("currency")
    String TextField_Currency();
    @Key("TextField.Date")
    @DefaultMessage("Date")
    String TextField_Date();
    @Key("TextField.DateTime")
    @DefaultMessage("Date and time")
    String TextField_DateTime();
    @Key("TextField.Numeric")
    @DefaultMessage("numeric only")
    String TextField_Numeric();
    @Key("TextField.Time")
    @DefaultMessage("Time")
    String TextField_Time();
    @Key("checkboxSelectAll")
    @DefaultMessage("Select all")
    String checkboxSelectAll();
    /**
     * The method returns a String, and the angle brackets are plain characters of that String.
     * MessageFormat gives them no meaning.
     */
    @Key("comboboxEmptyChoice")
    @DefaultMessage("<empty>")
    String comboboxEmptyChoice();
    @Key("documentInformationNotFound")
    @DefaultMessage("The document does not exist any more. Please refresh the list.")
    String documentInformationNotFound();
    /**
     * The two-sentence default states a rule for inserting models. It takes no argument, so the
     * rejected model's name is not part of the message.
     */
    @Key("documentPartExpected")
    @DefaultMessage("This model cannot be inserted here. Only models producing a complete document section can be inserted via the navigator.")
    String documentPartExpected();
    @Key("fileNotSelected")
    @DefaultMessage("No file selected.")
    String fileNotSelected();
    @Key("insertSymbolDialogSubset_Arabic")
    @DefaultMessage("Arabic characters and symbols")
    String insertSymbolDialogSubset_Arabic();
    @Key("insertSymbolDialogSubset_Arrows")
    @DefaultMessage("Arrows and mathematical symbols")
    String insertSymbolDialogSubset_Arrows();
    @Key("insertSymbolDialogSubset_Basic")
    @DefaultMessage("Basic characters and symbols")
    String insertSymbolDialogSubset_Basic();
    @Key("insertSymbolDialogSubset_Code")
    @DefaultMessage("Code")
    String insertSymbolDialogSubset_Code();
    @Key("insertSymbolDialogSubset_Dingbats")
    @DefaultMessage("Dingbats and more symbols")
    String insertSymbolDialogSubset_Dingbats();
    @Key("insertSymbolDialogSubset_Font")
    @DefaultMessage("Font")
    String insertSymbolDialogSubset_Font();
    @Key("insertSymbolDialogSubset_Range")
    @DefaultMessage("Range")
    String insertSymbolDialogSubset_Range();
    @Key("insufficientRights")
    @DefaultMessage("Insufficient rights.")
    String insufficientRights();
    @Key("internalServerError")
    @DefaultMessage("Internal server error.")
    String internalServerError();
    /**
     * Doubled single quotes are the MessageFormat escape for one literal apostrophe. A lone
     * apostrophe would start a quoted section and keep {0} from being substituted. For the
     * argument x the result is Invalid character: 'x'.
     */
    @Key("invalidCharacter")
    @DefaultMessage("Invalid character: ''{0}''")
    String invalidCharacter(String p0);
    @Key("invalidPath")
    @DefaultMessage("Invalid path.")
    String invalidPath();
    @Key("invalidResponse")
    @DefaultMessage("Failed to read the response.")
    String invalidResponse();
    @Key("loading")
    @DefaultMessage("Loading...")
    String loading();
    @Key("loginFailed")
    @DefaultMessage("Login failed.")
    String loginFailed();
    /**
     * This uses the same doubled-apostrophe escape. For the argument Intro the result is The guide
     * entry 'Intro' must be executed.
     */
    @Key("mandatoryGuideEntryError")
    @DefaultMessage("The guide entry ''{0}'' must be executed.")
    String mandatoryGuideEntryError(String p0);
    @Key("markerChanged")
    @DefaultMessage("You have changed the marker content. Please press this button to update the references.")
    String markerChanged();
    @Key("parentStyleNotFound")
    @DefaultMessage("Parent style \"{0}\" was not found.")
    String parentStyleNotFound(String p0);
    /**
     * The area name is quoted with escaped double quotes. For Header the result is A selection
     * must be made in the selection area "Header".
     */
    @Key("partSelectorValidationError")
    @DefaultMessage("A selection must be made in the selection area \"{0}\".")
    String partSelectorValidationError(String p0);
    @Key("readOnly")
    @DefaultMessage("Read-only mode")
    String readOnly();
    /**
     * The three save dialog keys use an underscore, so their Java method names equal their keys.
     * Each default is a short instruction or statement with no argument.
     */
    @Key("saveAsDialog_emptyFolder")
    @DefaultMessage("Select a target folder")
    String saveAsDialog_emptyFolder();
    @Key("saveAsDialog_emptyName")
    @DefaultMessage("Enter a document name")
    String saveAsDialog_emptyName();
    @Key("saveAsDialog_nameTooLong")
    @DefaultMessage("Document name is too long")
    String saveAsDialog_nameTooLong();
    @Key("spinnerAutoValue")
    @DefaultMessage("auto")
    String spinnerAutoValue();
    /**
     * The argument follows the colon at the end. The dotted file name is literal text, and its
     * periods have no MessageFormat meaning.
     */
    @Key("uiModificationExecution.Failed")
    @DefaultMessage("Failed to update the UI due to problems in editor.layout.modifications.xml: {0}")
    String uiModificationExecution_Failed(String p0);
    /**
     * The script name is quoted, and the template ends with a colon and no further text after it.
     */
    @Key("uiModificationExecution.FailedInScript")
    @DefaultMessage("Error in script \"{0}\":")
    String uiModificationExecution_FailedInScript(String p0);
    @Key("unauthorized")
    @DefaultMessage("Unauthorized")
    String unauthorized();
    @Key("unknownError")
    @DefaultMessage("An unexpected error occurred.")
    String unknownError();
    @Key("unprintableCharacter")
    @DefaultMessage("The character \"{0}\" is not printable and must not be inserted.")
    String unprintableCharacter(String p0);
    @Key("unprintableCharactersRemoved")
    @DefaultMessage("Unprintable characters \"{0}\" have been removed from the inserted text.")
    String unprintableCharactersRemoved(String p0);
    @Key("unsupportedFileFormat")
    @DefaultMessage("The file format is not supported.")
    String unsupportedFileFormat();
    @Key("uploadFailed")
    @DefaultMessage("Failed to upload selected file.")
    String uploadFailed();
    /**
     * Working and Loading both end with three literal dots rather than a single ellipsis
     * character.
     */
    @Key("working")
    @DefaultMessage("Working...")
    String working();
}
