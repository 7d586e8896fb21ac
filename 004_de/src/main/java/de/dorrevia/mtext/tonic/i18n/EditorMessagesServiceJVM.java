/*
 * Supplies the editor's localized UI texts and screen-reader announcements on the JVM by reading
 * the EditorMessages resource bundle for the locale that Localizator reports. Each public method
 * hard-codes one bundle key and passes it to getString. getString loads the bundle through
 * getBundle, runs the value through LocalizatorUtil.stripTranslatePrefix, and falls back to the
 * key wrapped in exclamation marks when the lookup fails. Methods that take arguments then use the
 * returned text as a java.text.MessageFormat pattern and fill in its placeholders. The class holds
 * no fields and each call looks the bundle up afresh, so calls need no particular order.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.LocalizatorUtil;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Implementation of JVM service interface {@link EditorMessagesService} for the JVM platform.
 *
 */
@Service(platform = Service.Platform.JVM)
public class EditorMessagesServiceJVM implements EditorMessagesService {

    /*
     * Convenience method for locating EditorMessages resource bundle.
     *
     * @return Bundle for the current locale; throws MissingResourceException if no bundle can be found.
     */
    private static ResourceBundle getBundle() {
        // The bundle is looked up on every call rather than kept in a field, so a change of the
        // locale reported by Localizator applies to the next message. ResourceBundle.getBundle
        // keeps its own cache per base name, locale and class loader, so repeated calls do not
        // reload the file. The base name must match the package and file name of the bundle, such
        // as EditorMessages.properties or EditorMessages_de.properties in
        // de/dorrevia/mtext/tonic/i18n. A locale without a file of its own falls back to the default
        // locale and then to the base file. A null locale makes getBundle throw
        // NullPointerException, which getString does not catch.
        return ResourceBundle.getBundle("de.dorrevia.mtext.tonic.i18n.EditorMessages", Localizator.getLocale());
    }

    /*
     * Convenience method for getting String value of specified key from resource bundle.
     *
     * @param key Key to get value for.
     * @return Value for specified key or error message if no value can be found.
     */
    private static String getString(final String key) {

        // The catch covers two different failures, because both throw MissingResourceException:
        // getBundle finding no bundle at all for the base name, and getString finding the key
        // neither in the locale's bundle nor in any of its parents. Other exceptions pass straight
        // through to the caller, such as the NullPointerException from a null locale.
        try {

            // The lookup runs first and the strip runs second, so stripTranslatePrefix only ever
            // sees text that was found in the bundle. The fallback below is returned without
            // passing through it. Formatting methods receive this stripped text and use it as
            // their pattern.
            return LocalizatorUtil.stripTranslatePrefix(getBundle().getString(key));

        } catch (MissingResourceException e) {

            // Because key is a String, the char '!' joins it by string concatenation rather than
            // by arithmetic. A missing "loading" entry therefore returns "!loading!". When the
            // whole bundle is absent, every method in the class returns its own key in marks like
            // this, so a gap in a translation appears as visible text instead of as an exception.
            return '!' + key + '!';
        }
    }

    /**
     * The key is a string literal, so renaming the method leaves the key unchanged. The key must
     * match the bundle entry exactly, including case. Here each underscore in the method name
     * becomes a dot in the key, so ActionLinkExecutor_SetDataValue_NodeNotFound reads
     * "ActionLinkExecutor.SetDataValue.NodeNotFound".
     */
    @Override
    public String ActionLinkExecutor_SetDataValue_NodeNotFound() {
        return getString("ActionLinkExecutor.SetDataValue.NodeNotFound");
    }

    /**
     * This key differs from the one above only by the plural "SetDataValues", so each needs its
     * own bundle entry. If only the singular exists, this method returns
     * "!ActionLinkExecutor.SetDataValues.NodeNotFound!".
     */
    @Override
    public String ActionLinkExecutor_SetDataValues_NodeNotFound() {
        return getString("ActionLinkExecutor.SetDataValues.NodeNotFound");
    }

    /**
     * Upper-case segments are kept exactly as written in the key, for example
     * "Annotations.EDIT.TITLE". A bundle entry spelled "Annotations.Edit.Title" would not match
     * it.
     */
    @Override
    public String Annotations_EDIT_TITLE() {
        return getString("Annotations.EDIT.TITLE");
    }

    @Override
    public String Annotations_NEW_TITLE() {
        return getString("Annotations.NEW.TITLE");
    }

    @Override
    public String Annotations_REPLY_TITLE() {
        return getString("Annotations.REPLY.TITLE");
    }

    /**
     * "Annotations.TITLE" is a separate entry from the EDIT, NEW and REPLY titles above. A missing
     * edit title does not fall back to it; the missing title comes out in exclamation marks
     * instead.
     */
    @Override
    public String Annotations_TITLE() {
        return getString("Annotations.TITLE");
    }

    /**
     * No MessageFormat is applied to the plain methods. Apostrophes and braces in their bundle
     * values therefore come out exactly as stored, after the prefix strip.
     */
    @Override
    public String AriaSpeakable_Action_Applied() {
        return getString("AriaSpeakable.Action.Applied");
    }

    /**
     * Each on/off state has its own key, here and in the Enabled/Disabled pairs that follow. The
     * caller picks the method that matches the new state; nothing in this class reads that state.
     */
    @Override
    public String AriaSpeakable_Action_BrailleSupport_Disabled() {
        return getString("AriaSpeakable.Action.BrailleSupport.Disabled");
    }

    @Override
    public String AriaSpeakable_Action_BrailleSupport_Enabled() {
        return getString("AriaSpeakable.Action.BrailleSupport.Enabled");
    }

    @Override
    public String AriaSpeakable_Action_BrowseMode_Disabled() {
        return getString("AriaSpeakable.Action.BrowseMode.Disabled");
    }

    @Override
    public String AriaSpeakable_Action_BrowseMode_Enabled() {
        return getString("AriaSpeakable.Action.BrowseMode.Enabled");
    }

    /**
     * "AriaSpeakable.Action.ColumnBreak" is its own entry, distinct from
     * "AriaSpeakable.Formatting.Paragraph.Break.ColumnBreak" further down. The two can hold
     * different wording.
     */
    @Override
    public String AriaSpeakable_Action_ColumnBreak() {
        return getString("AriaSpeakable.Action.ColumnBreak");
    }

    @Override
    public String AriaSpeakable_Action_Copy() {
        return getString("AriaSpeakable.Action.Copy");
    }

    @Override
    public String AriaSpeakable_Action_Cut() {
        return getString("AriaSpeakable.Action.Cut");
    }

    @Override
    public String AriaSpeakable_Action_DeleteSelection() {
        return getString("AriaSpeakable.Action.DeleteSelection");
    }

    @Override
    public String AriaSpeakable_Action_EmptyParagraph() {
        return getString("AriaSpeakable.Action.EmptyParagraph");
    }

    @Override
    public String AriaSpeakable_Action_Formatting_Disabled() {
        return getString("AriaSpeakable.Action.Formatting.Disabled");
    }

    @Override
    public String AriaSpeakable_Action_Formatting_Enabled() {
        return getString("AriaSpeakable.Action.Formatting.Enabled");
    }

    @Override
    public String AriaSpeakable_Action_FromSelection() {
        return getString("AriaSpeakable.Action.FromSelection");
    }

    /**
     * This is the first method that formats its text. The looked-up text becomes a MessageFormat
     * pattern, and {0} is replaced by arg0 unchanged. For a hypothetical pattern "Removed {0}" and
     * arg0 "Header", the result is "Removed Header". A null arg0 prints as "null". A lone single
     * quote starts quoted text in a pattern, so a literal apostrophe must appear as two quotes in
     * the bundle. A malformed pattern throws IllegalArgumentException, which getString does not
     * catch.
     */
    @Override
    public String AriaSpeakable_Action_ModelDeletion(String arg0) {
        return MessageFormat.format(getString("AriaSpeakable.Action.ModelDeletion"), arg0);
    }

    /**
     * When the key is missing, the pattern is "!AriaSpeakable.Action.ModelInsertion!". That
     * pattern has no placeholder, so arg0 is silently dropped and only the marked key comes back.
     */
    @Override
    public String AriaSpeakable_Action_ModelInsertion(String arg0) {
        return MessageFormat.format(getString("AriaSpeakable.Action.ModelInsertion"), arg0);
    }

    /**
     * This method and ModelMoveUnavailable are the only ones that pass two arguments: {0} receives
     * arg0 and {1} receives arg1. A translation may place {1} before {0}. A placeholder {2} in the
     * pattern has no argument to fill it, so MessageFormat writes "{2}" into the output as it
     * stands.
     */
    @Override
    public String AriaSpeakable_Action_ModelMove(String arg0, String arg1) {
        return MessageFormat.format(getString("AriaSpeakable.Action.ModelMove"), arg0, arg1);
    }

    /**
     * Same two-argument layout as ModelMove. If only one of these two keys is translated, the
     * other returns its marked key and both arguments are lost.
     */
    @Override
    public String AriaSpeakable_Action_ModelMoveUnavailable(String arg0, String arg1) {
        return MessageFormat.format(getString("AriaSpeakable.Action.ModelMoveUnavailable"), arg0, arg1);
    }

    /**
     * This key is separate from "AriaSpeakable.Formatting.Paragraph.Break.PageBreak" and
     * "...PageBreakForced" below.
     */
    @Override
    public String AriaSpeakable_Action_PageBreak() {
        return getString("AriaSpeakable.Action.PageBreak");
    }

    @Override
    public String AriaSpeakable_Action_Paste() {
        return getString("AriaSpeakable.Action.Paste");
    }

    @Override
    public String AriaSpeakable_Action_Redo() {
        return getString("AriaSpeakable.Action.Redo");
    }

    @Override
    public String AriaSpeakable_Action_Removed() {
        return getString("AriaSpeakable.Action.Removed");
    }

    /**
     * This Disabled/Enabled pair, like the BrowseMode, Formatting and BrailleSupport pairs, gives
     * only fixed texts. None of these methods takes a parameter naming the feature.
     */
    @Override
    public String AriaSpeakable_Action_ScreenReaderSupport_Disabled() {
        return getString("AriaSpeakable.Action.ScreenReaderSupport.Disabled");
    }

    @Override
    public String AriaSpeakable_Action_ScreenReaderSupport_Enabled() {
        return getString("AriaSpeakable.Action.ScreenReaderSupport.Enabled");
    }

    @Override
    public String AriaSpeakable_Action_Select() {
        return getString("AriaSpeakable.Action.Select");
    }

    /**
     * The Add and Remove announcements are separate plain keys. Neither receives the tab position,
     * so any position has to be spoken by the caller separately.
     */
    @Override
    public String AriaSpeakable_Action_Tabulators_Add() {
        return getString("AriaSpeakable.Action.Tabulators.Add");
    }

    @Override
    public String AriaSpeakable_Action_Tabulators_Remove() {
        return getString("AriaSpeakable.Action.Tabulators.Remove");
    }

    @Override
    public String AriaSpeakable_Action_ToSelection() {
        return getString("AriaSpeakable.Action.ToSelection");
    }

    @Override
    public String AriaSpeakable_Action_Undo() {
        return getString("AriaSpeakable.Action.Undo");
    }

    @Override
    public String AriaSpeakable_Action_Unselect() {
        return getString("AriaSpeakable.Action.Unselect");
    }

    /**
     * All BrowseMode keys share the "AriaSpeakable.BrowseMode." prefix, but the prefix is only
     * part of the literal. Bundle lookup does no grouping by it.
     */
    @Override
    public String AriaSpeakable_BrowseMode_CaretsSync() {
        return getString("AriaSpeakable.BrowseMode.CaretsSync");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Difference() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Difference");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Editable() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Editable");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Heading");
    }

    /**
     * Each heading level from 1 to 6 has its own key instead of one pattern with a level argument.
     * Supporting another level needs both a new method and a new bundle entry.
     */
    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading1() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Heading1");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading2() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Heading2");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading3() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Heading3");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading4() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Heading4");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading5() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Heading5");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Heading6() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Heading6");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Misspelled() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Misspelled");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Model() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Model");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Paragraph() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Paragraph");
    }

    /**
     * This is the one formatted key in the NoMoreElement group. The String arg0 is inserted as
     * given. MessageFormat applies no locale-based number or date formatting to String arguments,
     * so the JVM default locale it uses does not change the output.
     */
    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Prefix(String arg0) {
        return MessageFormat.format(getString("AriaSpeakable.BrowseMode.NoMoreElement.Prefix"), arg0);
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Region() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Region");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Section() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Section");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_Table() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.Table");
    }

    @Override
    public String AriaSpeakable_BrowseMode_NoMoreElement_TypographicChange() {
        return getString("AriaSpeakable.BrowseMode.NoMoreElement.TypographicChange");
    }

    /**
     * Each punctuation or symbol character has its own key and method. Any character without a
     * method here has no spoken name in this class.
     */
    @Override
    public String AriaSpeakable_Character_Ampersand() {
        return getString("AriaSpeakable.Character.Ampersand");
    }

    @Override
    public String AriaSpeakable_Character_Asterisk() {
        return getString("AriaSpeakable.Character.Asterisk");
    }

    @Override
    public String AriaSpeakable_Character_At() {
        return getString("AriaSpeakable.Character.At");
    }

    @Override
    public String AriaSpeakable_Character_Backslash() {
        return getString("AriaSpeakable.Character.Backslash");
    }

    @Override
    public String AriaSpeakable_Character_Backtick() {
        return getString("AriaSpeakable.Character.Backtick");
    }

    @Override
    public String AriaSpeakable_Character_Caret() {
        return getString("AriaSpeakable.Character.Caret");
    }

    @Override
    public String AriaSpeakable_Character_Colon() {
        return getString("AriaSpeakable.Character.Colon");
    }

    @Override
    public String AriaSpeakable_Character_Comma() {
        return getString("AriaSpeakable.Character.Comma");
    }

    @Override
    public String AriaSpeakable_Character_Dash() {
        return getString("AriaSpeakable.Character.Dash");
    }

    @Override
    public String AriaSpeakable_Character_Dollar() {
        return getString("AriaSpeakable.Character.Dollar");
    }

    @Override
    public String AriaSpeakable_Character_Dot() {
        return getString("AriaSpeakable.Character.Dot");
    }

    @Override
    public String AriaSpeakable_Character_DoubleQuote() {
        return getString("AriaSpeakable.Character.DoubleQuote");
    }

    @Override
    public String AriaSpeakable_Character_Equals() {
        return getString("AriaSpeakable.Character.Equals");
    }

    @Override
    public String AriaSpeakable_Character_Exclamation() {
        return getString("AriaSpeakable.Character.Exclamation");
    }

    @Override
    public String AriaSpeakable_Character_GreaterThan() {
        return getString("AriaSpeakable.Character.GreaterThan");
    }

    @Override
    public String AriaSpeakable_Character_Hash() {
        return getString("AriaSpeakable.Character.Hash");
    }

    @Override
    public String AriaSpeakable_Character_LeftBrace() {
        return getString("AriaSpeakable.Character.LeftBrace");
    }

    @Override
    public String AriaSpeakable_Character_LeftBracket() {
        return getString("AriaSpeakable.Character.LeftBracket");
    }

    @Override
    public String AriaSpeakable_Character_LeftParenthesis() {
        return getString("AriaSpeakable.Character.LeftParenthesis");
    }

    @Override
    public String AriaSpeakable_Character_LessThan() {
        return getString("AriaSpeakable.Character.LessThan");
    }

    @Override
    public String AriaSpeakable_Character_Percent() {
        return getString("AriaSpeakable.Character.Percent");
    }

    @Override
    public String AriaSpeakable_Character_Pipe() {
        return getString("AriaSpeakable.Character.Pipe");
    }

    @Override
    public String AriaSpeakable_Character_Plus() {
        return getString("AriaSpeakable.Character.Plus");
    }

    @Override
    public String AriaSpeakable_Character_Question() {
        return getString("AriaSpeakable.Character.Question");
    }

    @Override
    public String AriaSpeakable_Character_RightBrace() {
        return getString("AriaSpeakable.Character.RightBrace");
    }

    @Override
    public String AriaSpeakable_Character_RightBracket() {
        return getString("AriaSpeakable.Character.RightBracket");
    }

    @Override
    public String AriaSpeakable_Character_RightParenthesis() {
        return getString("AriaSpeakable.Character.RightParenthesis");
    }

    @Override
    public String AriaSpeakable_Character_Semicolon() {
        return getString("AriaSpeakable.Character.Semicolon");
    }

    @Override
    public String AriaSpeakable_Character_SingleQuote() {
        return getString("AriaSpeakable.Character.SingleQuote");
    }

    @Override
    public String AriaSpeakable_Character_Slash() {
        return getString("AriaSpeakable.Character.Slash");
    }

    /**
     * Space and Tabulator are whitespace characters with their own keys. Their spoken text comes
     * only from the bundle, not from the character itself.
     */
    @Override
    public String AriaSpeakable_Character_Space() {
        return getString("AriaSpeakable.Character.Space");
    }

    @Override
    public String AriaSpeakable_Character_Tabulator() {
        return getString("AriaSpeakable.Character.Tabulator");
    }

    @Override
    public String AriaSpeakable_Character_Tilde() {
        return getString("AriaSpeakable.Character.Tilde");
    }

    @Override
    public String AriaSpeakable_Character_Underscore() {
        return getString("AriaSpeakable.Character.Underscore");
    }

    /**
     * Editable and ReadOnly are separate texts. "AriaSpeakable.Label.DocumentArea.Editable" and
     * "...Readonly" further down are different entries, and note the different capitalisation of
     * "Readonly" there.
     */
    @Override
    public String AriaSpeakable_EditableState_Editable() {
        return getString("AriaSpeakable.EditableState.Editable");
    }

    @Override
    public String AriaSpeakable_EditableState_ReadOnly() {
        return getString("AriaSpeakable.EditableState.ReadOnly");
    }

    @Override
    public String AriaSpeakable_Field_Disabled() {
        return getString("AriaSpeakable.Field.Disabled");
    }

    @Override
    public String AriaSpeakable_FontSize_Decrease() {
        return getString("AriaSpeakable.FontSize.Decrease");
    }

    @Override
    public String AriaSpeakable_FontSize_Increase() {
        return getString("AriaSpeakable.FontSize.Increase");
    }

    /**
     * The FontStyle keys are a separate set from the "AriaSpeakable.Formatting.Font.*" keys that
     * begin with Bold below. Changing the wording of one set leaves the other unchanged.
     */
    @Override
    public String AriaSpeakable_FontStyle_Bold() {
        return getString("AriaSpeakable.FontStyle.Bold");
    }

    @Override
    public String AriaSpeakable_FontStyle_Italic() {
        return getString("AriaSpeakable.FontStyle.Italic");
    }

    @Override
    public String AriaSpeakable_FontStyle_Underline() {
        return getString("AriaSpeakable.FontStyle.Underline");
    }

    @Override
    public String AriaSpeakable_Formatting_Color() {
        return getString("AriaSpeakable.Formatting.Color");
    }

    @Override
    public String AriaSpeakable_Formatting_Font() {
        return getString("AriaSpeakable.Formatting.Font");
    }

    /**
     * The Formatting.Font entries are one level below "AriaSpeakable.Formatting.Font" itself. The
     * parent entry and each child entry are looked up independently.
     */
    @Override
    public String AriaSpeakable_Formatting_Font_Bold() {
        return getString("AriaSpeakable.Formatting.Font.Bold");
    }

    @Override
    public String AriaSpeakable_Formatting_Font_Italic() {
        return getString("AriaSpeakable.Formatting.Font.Italic");
    }

    @Override
    public String AriaSpeakable_Formatting_Font_Normal() {
        return getString("AriaSpeakable.Formatting.Font.Normal");
    }

    @Override
    public String AriaSpeakable_Formatting_Font_Strikeout() {
        return getString("AriaSpeakable.Formatting.Font.Strikeout");
    }

    @Override
    public String AriaSpeakable_Formatting_Font_Subscript() {
        return getString("AriaSpeakable.Formatting.Font.Subscript");
    }

    @Override
    public String AriaSpeakable_Formatting_Font_Superscript() {
        return getString("AriaSpeakable.Formatting.Font.Superscript");
    }

    @Override
    public String AriaSpeakable_Formatting_Font_Underlined() {
        return getString("AriaSpeakable.Formatting.Font.Underlined");
    }

    /**
     * The paragraph alignment names here are distinct from the "AriaSpeakable.ParAlign.*" keys
     * further down. For example, "Justify" here corresponds to "Justified" there, and both need
     * bundle entries.
     */
    @Override
    public String AriaSpeakable_Formatting_Paragraph_Alignment_Center() {
        return getString("AriaSpeakable.Formatting.Paragraph.Alignment.Center");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Alignment_Justify() {
        return getString("AriaSpeakable.Formatting.Paragraph.Alignment.Justify");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Alignment_Left() {
        return getString("AriaSpeakable.Formatting.Paragraph.Alignment.Left");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Alignment_Right() {
        return getString("AriaSpeakable.Formatting.Paragraph.Alignment.Right");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Break_ColumnBreak() {
        return getString("AriaSpeakable.Formatting.Paragraph.Break.ColumnBreak");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Break_PageBreak() {
        return getString("AriaSpeakable.Formatting.Paragraph.Break.PageBreak");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Break_PageBreakForced() {
        return getString("AriaSpeakable.Formatting.Paragraph.Break.PageBreakForced");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_BreakAfter() {
        return getString("AriaSpeakable.Formatting.Paragraph.BreakAfter");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_BreakBefore() {
        return getString("AriaSpeakable.Formatting.Paragraph.BreakBefore");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Indentation_First() {
        return getString("AriaSpeakable.Formatting.Paragraph.Indentation.First");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Indentation_Left() {
        return getString("AriaSpeakable.Formatting.Paragraph.Indentation.Left");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Indentation_Right() {
        return getString("AriaSpeakable.Formatting.Paragraph.Indentation.Right");
    }

    /**
     * "AriaSpeakable.Formatting.Paragraph.LineSpacing" and its AtLeast, Fixed, Leading and
     * Proportional children are five separate keys. A missing child does not fall back to the
     * parent.
     */
    @Override
    public String AriaSpeakable_Formatting_Paragraph_LineSpacing() {
        return getString("AriaSpeakable.Formatting.Paragraph.LineSpacing");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_LineSpacing_AtLeast() {
        return getString("AriaSpeakable.Formatting.Paragraph.LineSpacing.AtLeast");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_LineSpacing_Fixed() {
        return getString("AriaSpeakable.Formatting.Paragraph.LineSpacing.Fixed");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_LineSpacing_Leading() {
        return getString("AriaSpeakable.Formatting.Paragraph.LineSpacing.Leading");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_LineSpacing_Proportional() {
        return getString("AriaSpeakable.Formatting.Paragraph.LineSpacing.Proportional");
    }

    /**
     * The Protection parent and its three Keep children follow the same pattern: each key is a
     * separate lookup with its own "!key!" fallback.
     */
    @Override
    public String AriaSpeakable_Formatting_Paragraph_Protection() {
        return getString("AriaSpeakable.Formatting.Paragraph.Protection");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Protection_KeepTogether() {
        return getString("AriaSpeakable.Formatting.Paragraph.Protection.KeepTogether");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Protection_KeepWithNext() {
        return getString("AriaSpeakable.Formatting.Paragraph.Protection.KeepWithNext");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_Protection_KeepWithPrevious() {
        return getString("AriaSpeakable.Formatting.Paragraph.Protection.KeepWithPrevious");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_SpaceAfter() {
        return getString("AriaSpeakable.Formatting.Paragraph.SpaceAfter");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_SpaceBefore() {
        return getString("AriaSpeakable.Formatting.Paragraph.SpaceBefore");
    }

    @Override
    public String AriaSpeakable_Formatting_Paragraph_StyleName() {
        return getString("AriaSpeakable.Formatting.Paragraph.StyleName");
    }

    @Override
    public String AriaSpeakable_Formatting_ParagraphRole() {
        return getString("AriaSpeakable.Formatting.ParagraphRole");
    }

    @Override
    public String AriaSpeakable_Formatting_Region() {
        return getString("AriaSpeakable.Formatting.Region");
    }

    /**
     * The unit names are plain texts. Nothing here converts between Cm, Inch, Mm, Mpt and Points
     * or formats a value with them.
     */
    @Override
    public String AriaSpeakable_Formatting_Unit_Cm() {
        return getString("AriaSpeakable.Formatting.Unit.Cm");
    }

    @Override
    public String AriaSpeakable_Formatting_Unit_Inch() {
        return getString("AriaSpeakable.Formatting.Unit.Inch");
    }

    @Override
    public String AriaSpeakable_Formatting_Unit_Mm() {
        return getString("AriaSpeakable.Formatting.Unit.Mm");
    }

    @Override
    public String AriaSpeakable_Formatting_Unit_Mpt() {
        return getString("AriaSpeakable.Formatting.Unit.Mpt");
    }

    @Override
    public String AriaSpeakable_Formatting_Unit_Points() {
        return getString("AriaSpeakable.Formatting.Unit.Points");
    }

    /**
     * This method formats the text with one argument. A file name containing braces or quotes is
     * still inserted literally, because MessageFormat parses only the pattern, not the arguments.
     */
    @Override
    public String AriaSpeakable_Input_FileSelected(String arg0) {
        return MessageFormat.format(getString("AriaSpeakable.Input.FileSelected"), arg0);
    }

    @Override
    public String AriaSpeakable_Label_AttachmentSection() {
        return getString("AriaSpeakable.Label.AttachmentSection");
    }

    @Override
    public String AriaSpeakable_Label_Dialog_Close() {
        return getString("AriaSpeakable.Label.Dialog.Close");
    }

    @Override
    public String AriaSpeakable_Label_Dialog_Maximize() {
        return getString("AriaSpeakable.Label.Dialog.Maximize");
    }

    @Override
    public String AriaSpeakable_Label_Dialog_Restore() {
        return getString("AriaSpeakable.Label.Dialog.Restore");
    }

    @Override
    public String AriaSpeakable_Label_DocumentArea() {
        return getString("AriaSpeakable.Label.DocumentArea");
    }

    /**
     * The Editable and Readonly variants are distinct from the plain DocumentArea label above.
     * Which one is used is decided by the caller.
     */
    @Override
    public String AriaSpeakable_Label_DocumentArea_Editable() {
        return getString("AriaSpeakable.Label.DocumentArea.Editable");
    }

    @Override
    public String AriaSpeakable_Label_DocumentArea_Readonly() {
        return getString("AriaSpeakable.Label.DocumentArea.Readonly");
    }

    @Override
    public String AriaSpeakable_Label_Down() {
        return getString("AriaSpeakable.Label.Down");
    }

    @Override
    public String AriaSpeakable_Label_Editor() {
        return getString("AriaSpeakable.Label.Editor");
    }

    @Override
    public String AriaSpeakable_Label_EditorWindow() {
        return getString("AriaSpeakable.Label.EditorWindow");
    }

    @Override
    public String AriaSpeakable_Label_Empty() {
        return getString("AriaSpeakable.Label.Empty");
    }

    @Override
    public String AriaSpeakable_Label_EmptyColumnsGrid() {
        return getString("AriaSpeakable.Label.EmptyColumnsGrid");
    }

    @Override
    public String AriaSpeakable_Label_EmptyTabulatorsGrid() {
        return getString("AriaSpeakable.Label.EmptyTabulatorsGrid");
    }

    @Override
    public String AriaSpeakable_Label_EnableScreenReaderSupportShortcut() {
        return getString("AriaSpeakable.Label.EnableScreenReaderSupportShortcut");
    }

    @Override
    public String AriaSpeakable_Label_FieldEnd() {
        return getString("AriaSpeakable.Label.FieldEnd");
    }

    /**
     * FieldNext takes one argument for {0}, while FieldStart and FieldEnd around it are plain
     * texts.
     */
    @Override
    public String AriaSpeakable_Label_FieldNext(String arg0) {
        return MessageFormat.format(getString("AriaSpeakable.Label.FieldNext"), arg0);
    }

    @Override
    public String AriaSpeakable_Label_FieldStart() {
        return getString("AriaSpeakable.Label.FieldStart");
    }

    @Override
    public String AriaSpeakable_Label_GuideEntry_InWork() {
        return getString("AriaSpeakable.Label.GuideEntry.InWork");
    }

    @Override
    public String AriaSpeakable_Label_GuideEntry_Unprocessed() {
        return getString("AriaSpeakable.Label.GuideEntry.Unprocessed");
    }

    @Override
    public String AriaSpeakable_Label_GuideHint() {
        return getString("AriaSpeakable.Label.GuideHint");
    }

    @Override
    public String AriaSpeakable_Label_Image() {
        return getString("AriaSpeakable.Label.Image");
    }

    @Override
    public String AriaSpeakable_Label_Model() {
        return getString("AriaSpeakable.Label.Model");
    }

    /**
     * This method formats the text with one argument. If the bundle entry for it is written
     * without {0}, arg0 is dropped without any error.
     */
    @Override
    public String AriaSpeakable_Label_PropertiesDisabled(String arg0) {
        return MessageFormat.format(getString("AriaSpeakable.Label.PropertiesDisabled"), arg0);
    }

    @Override
    public String AriaSpeakable_Label_Region() {
        return getString("AriaSpeakable.Label.Region");
    }

    @Override
    public String AriaSpeakable_Label_Section() {
        return getString("AriaSpeakable.Label.Section");
    }

    @Override
    public String AriaSpeakable_Label_Signature() {
        return getString("AriaSpeakable.Label.Signature");
    }

    @Override
    public String AriaSpeakable_Label_Table() {
        return getString("AriaSpeakable.Label.Table");
    }

    /**
     * Column/Columns and Row/Rows are separate singular and plural keys that take no count
     * argument. Any choice between them based on a number is made by the caller, not by
     * MessageFormat here.
     */
    @Override
    public String AriaSpeakable_Label_Table_Column() {
        return getString("AriaSpeakable.Label.Table.Column");
    }

    @Override
    public String AriaSpeakable_Label_Table_Columns() {
        return getString("AriaSpeakable.Label.Table.Columns");
    }

    @Override
    public String AriaSpeakable_Label_Table_Entered() {
        return getString("AriaSpeakable.Label.Table.Entered");
    }

    @Override
    public String AriaSpeakable_Label_Table_Exited() {
        return getString("AriaSpeakable.Label.Table.Exited");
    }

    @Override
    public String AriaSpeakable_Label_Table_FooterRow() {
        return getString("AriaSpeakable.Label.Table.FooterRow");
    }

    @Override
    public String AriaSpeakable_Label_Table_HeaderRow() {
        return getString("AriaSpeakable.Label.Table.HeaderRow");
    }

    @Override
    public String AriaSpeakable_Label_Table_Row() {
        return getString("AriaSpeakable.Label.Table.Row");
    }

    @Override
    public String AriaSpeakable_Label_Table_Rows() {
        return getString("AriaSpeakable.Label.Table.Rows");
    }

    /**
     * The TreeGrid texts are plain lookups. NoValue is its own entry, independent of Value.
     */
    @Override
    public String AriaSpeakable_Label_TreeGrid_Folder() {
        return getString("AriaSpeakable.Label.TreeGrid.Folder");
    }

    @Override
    public String AriaSpeakable_Label_TreeGrid_Name() {
        return getString("AriaSpeakable.Label.TreeGrid.Name");
    }

    @Override
    public String AriaSpeakable_Label_TreeGrid_NoValue() {
        return getString("AriaSpeakable.Label.TreeGrid.NoValue");
    }

    @Override
    public String AriaSpeakable_Label_TreeGrid_Value() {
        return getString("AriaSpeakable.Label.TreeGrid.Value");
    }

    @Override
    public String AriaSpeakable_Label_TypingDisabled() {
        return getString("AriaSpeakable.Label.TypingDisabled");
    }

    @Override
    public String AriaSpeakable_Label_Up() {
        return getString("AriaSpeakable.Label.Up");
    }

    @Override
    public String AriaSpeakable_Label_WindowCell() {
        return getString("AriaSpeakable.Label.WindowCell");
    }

    @Override
    public String AriaSpeakable_Label_WindowDocument() {
        return getString("AriaSpeakable.Label.WindowDocument");
    }

    @Override
    public String AriaSpeakable_Label_WindowImage() {
        return getString("AriaSpeakable.Label.WindowImage");
    }

    @Override
    public String AriaSpeakable_Label_WindowTable() {
        return getString("AriaSpeakable.Label.WindowTable");
    }

    @Override
    public String AriaSpeakable_Label_WindowText() {
        return getString("AriaSpeakable.Label.WindowText");
    }

    /**
     * The Start and End announcements are two independent keys.
     */
    @Override
    public String AriaSpeakable_Model_End() {
        return getString("AriaSpeakable.Model.End");
    }

    @Override
    public String AriaSpeakable_Model_Start() {
        return getString("AriaSpeakable.Model.Start");
    }

    @Override
    public String AriaSpeakable_Numbering_Bullet() {
        return getString("AriaSpeakable.Numbering.Bullet");
    }

    @Override
    public String AriaSpeakable_Numbering_Image() {
        return getString("AriaSpeakable.Numbering.Image");
    }

    @Override
    public String AriaSpeakable_Numbering_Level() {
        return getString("AriaSpeakable.Numbering.Level");
    }

    /**
     * This is the second set of alignment texts, separate from
     * "AriaSpeakable.Formatting.Paragraph.Alignment.*" above.
     */
    @Override
    public String AriaSpeakable_ParAlign_Center() {
        return getString("AriaSpeakable.ParAlign.Center");
    }

    @Override
    public String AriaSpeakable_ParAlign_Justified() {
        return getString("AriaSpeakable.ParAlign.Justified");
    }

    @Override
    public String AriaSpeakable_ParAlign_Left() {
        return getString("AriaSpeakable.ParAlign.Left");
    }

    @Override
    public String AriaSpeakable_ParAlign_Right() {
        return getString("AriaSpeakable.ParAlign.Right");
    }

    @Override
    public String AriaSpeakable_RoleType_Artifact() {
        return getString("AriaSpeakable.RoleType.Artifact");
    }

    /**
     * "AriaSpeakable.RoleType.H" is an entry of its own, next to H1 to H6 and P. It is not a
     * prefix that the level keys are built from.
     */
    @Override
    public String AriaSpeakable_RoleType_H() {
        return getString("AriaSpeakable.RoleType.H");
    }

    @Override
    public String AriaSpeakable_RoleType_H1() {
        return getString("AriaSpeakable.RoleType.H1");
    }

    @Override
    public String AriaSpeakable_RoleType_H2() {
        return getString("AriaSpeakable.RoleType.H2");
    }

    @Override
    public String AriaSpeakable_RoleType_H3() {
        return getString("AriaSpeakable.RoleType.H3");
    }

    @Override
    public String AriaSpeakable_RoleType_H4() {
        return getString("AriaSpeakable.RoleType.H4");
    }

    @Override
    public String AriaSpeakable_RoleType_H5() {
        return getString("AriaSpeakable.RoleType.H5");
    }

    @Override
    public String AriaSpeakable_RoleType_H6() {
        return getString("AriaSpeakable.RoleType.H6");
    }

    @Override
    public String AriaSpeakable_RoleType_P() {
        return getString("AriaSpeakable.RoleType.P");
    }

    /**
     * "AriaSpeakable.SpecialCharacter.EmptyParagraph" and "AriaSpeakable.Action.EmptyParagraph"
     * are different keys and can carry different wording.
     */
    @Override
    public String AriaSpeakable_SpecialCharacter_EmptyParagraph() {
        return getString("AriaSpeakable.SpecialCharacter.EmptyParagraph");
    }

    @Override
    public String AriaSpeakable_SpecialCharacter_NewLine() {
        return getString("AriaSpeakable.SpecialCharacter.NewLine");
    }

    /**
     * The three spell-check texts are independent plain lookups, including SpellingErrorEnd.
     */
    @Override
    public String AriaSpeakable_SpellCheck_CapitalizationError() {
        return getString("AriaSpeakable.SpellCheck.CapitalizationError");
    }

    @Override
    public String AriaSpeakable_SpellCheck_SpellingError() {
        return getString("AriaSpeakable.SpellCheck.SpellingError");
    }

    @Override
    public String AriaSpeakable_SpellCheck_SpellingErrorEnd() {
        return getString("AriaSpeakable.SpellCheck.SpellingErrorEnd");
    }

    /**
     * The Button keys fall outside the AriaSpeakable group and take the "Button." prefix directly.
     */
    @Override
    public String Button_Add() {
        return getString("Button.Add");
    }

    @Override
    public String Button_Cancel() {
        return getString("Button.Cancel");
    }

    @Override
    public String Button_Collapse() {
        return getString("Button.Collapse");
    }

    @Override
    public String Button_Edit() {
        return getString("Button.Edit");
    }

    @Override
    public String Button_Expand() {
        return getString("Button.Expand");
    }

    @Override
    public String Button_Less() {
        return getString("Button.Less");
    }

    @Override
    public String Button_More() {
        return getString("Button.More");
    }

    @Override
    public String Combobox_Style_None() {
        return getString("Combobox.Style.None");
    }

    /**
     * The dialog message and its redirect button label are two separate keys under
     * "ContentHubAuthErrorDialog.".
     */
    @Override
    public String ContentHubAuthErrorDialog_Message() {
        return getString("ContentHubAuthErrorDialog.Message");
    }

    @Override
    public String ContentHubAuthErrorDialog_RedirectButtonText() {
        return getString("ContentHubAuthErrorDialog.RedirectButtonText");
    }

    /**
     * Here the whole method name is the key: it has no underscore, so the key has no dot.
     */
    @Override
    public String DeleteFavouritesFolderIsNotAllowed() {
        return getString("DeleteFavouritesFolderIsNotAllowed");
    }

    @Override
    public String EditorUIComponent_ActionLinkExecutionError() {
        return getString("EditorUIComponent.ActionLinkExecutionError");
    }

    @Override
    public String EditorUIComponent_MoreErrors() {
        return getString("EditorUIComponent.MoreErrors");
    }

    @Override
    public String FilterField_Clear() {
        return getString("FilterField.Clear");
    }

    @Override
    public String FilterField_Label() {
        return getString("FilterField.Label");
    }

    @Override
    public String GuideEntry_Hint() {
        return getString("GuideEntry.Hint");
    }

    /**
     * This method formats its text with a single argument in {0}. A missing key returns
     * "!InputArea.VariableValid!" and drops arg0.
     */
    @Override
    public String InputArea_VariableValid(String arg0) {
        return MessageFormat.format(getString("InputArea.VariableValid"), arg0);
    }

    @Override
    public String ModelInsertion_EmptyFolder() {
        return getString("ModelInsertion.EmptyFolder");
    }

    @Override
    public String ParSpanStyleCombo_SpanStyleLabel() {
        return getString("ParSpanStyleCombo.SpanStyleLabel");
    }

    /**
     * The Ruler keys follow the plain one-dot form, for example "Ruler.CenteredTab".
     */
    @Override
    public String Ruler_CenteredTab() {
        return getString("Ruler.CenteredTab");
    }

    @Override
    public String Ruler_Column() {
        return getString("Ruler.Column");
    }

    @Override
    public String Ruler_DecimalTab() {
        return getString("Ruler.DecimalTab");
    }

    @Override
    public String Ruler_FirstIndent() {
        return getString("Ruler.FirstIndent");
    }

    @Override
    public String Ruler_LeftIndent() {
        return getString("Ruler.LeftIndent");
    }

    @Override
    public String Ruler_LeftTab() {
        return getString("Ruler.LeftTab");
    }

    @Override
    public String Ruler_RightIndent() {
        return getString("Ruler.RightIndent");
    }

    @Override
    public String Ruler_RightTab() {
        return getString("Ruler.RightTab");
    }

    /**
     * Underscores inside a segment stay in the key: this method reads
     * "Speech.ANALYSIS_ERROR.TITLE", not "Speech.ANALYSIS.ERROR.TITLE". The key therefore cannot
     * be derived from the method name alone; the literal decides.
     */
    @Override
    public String Speech_ANALYSIS_ERROR_TITLE() {
        return getString("Speech.ANALYSIS_ERROR.TITLE");
    }

    /**
     * Here every underscore becomes a dot, giving "Speech.BUTTON.CHECK.TITLE".
     */
    @Override
    public String Speech_BUTTON_CHECK_TITLE() {
        return getString("Speech.BUTTON.CHECK.TITLE");
    }

    @Override
    public String Speech_BUTTON_IGNORE_TITLE() {
        return getString("Speech.BUTTON.IGNORE.TITLE");
    }

    /**
     * "REVERT_IGNORE" keeps its underscore inside the BUTTON segment:
     * "Speech.BUTTON.REVERT_IGNORE.TITLE".
     */
    @Override
    public String Speech_BUTTON_REVERT_IGNORE_TITLE() {
        return getString("Speech.BUTTON.REVERT_IGNORE.TITLE");
    }

    @Override
    public String Speech_BUTTON_UPDATE_TITLE() {
        return getString("Speech.BUTTON.UPDATE.TITLE");
    }

    @Override
    public String Speech_DETAILS_TITLE() {
        return getString("Speech.DETAILS.TITLE");
    }

    @Override
    public String Speech_EMPTY_TEXT_TITLE() {
        return getString("Speech.EMPTY_TEXT.TITLE");
    }

    @Override
    public String Speech_IGNORE_ERROR_TITLE() {
        return getString("Speech.IGNORE_ERROR.TITLE");
    }

    @Override
    public String Speech_IGNORE_GLOBAL_TITLE() {
        return getString("Speech.IGNORE_GLOBAL.TITLE");
    }

    @Override
    public String Speech_IGNORE_USER_TITLE() {
        return getString("Speech.IGNORE_USER.TITLE");
    }

    /**
     * Unlike ANALYSIS_ERROR above, this method name maps to "Speech.REPLACEMENT.ERROR.TITLE", with
     * a dot between REPLACEMENT and ERROR.
     */
    @Override
    public String Speech_REPLACEMENT_ERROR_TITLE() {
        return getString("Speech.REPLACEMENT.ERROR.TITLE");
    }

    @Override
    public String Speech_REPLACEMENT_TITLE() {
        return getString("Speech.REPLACEMENT.TITLE");
    }

    @Override
    public String Speech_SCORE_TARGET_TITLE() {
        return getString("Speech.SCORE.TARGET.TITLE");
    }

    @Override
    public String Speech_SUGGESTION_DETAILS_TITLE() {
        return getString("Speech.SUGGESTION.DETAILS.TITLE");
    }

    @Override
    public String Speech_SUGGESTION_SAMPLE_TITLE() {
        return getString("Speech.SUGGESTION.SAMPLE.TITLE");
    }

    /**
     * This is the only formatted Speech key; {0} takes arg0. A lone apostrophe in this entry's
     * translation would start quoted text, so a literal apostrophe needs two quotes here but only
     * one in the plain Speech keys.
     */
    @Override
    public String Speech_SUGGESTION_SOURCE_TITLE(String arg0) {
        return MessageFormat.format(getString("Speech.SUGGESTION.SOURCE.TITLE"), arg0);
    }

    @Override
    public String Speech_SUGGESTION_TITLE() {
        return getString("Speech.SUGGESTION.TITLE");
    }

    @Override
    public String Speech_TITLE() {
        return getString("Speech.TITLE");
    }

    @Override
    public String TestDocument_TITLE() {
        return getString("TestDocument.TITLE");
    }

    /**
     * Each TextField type has its own key: Currency, Date, DateTime, Numeric and Time.
     */
    @Override
    public String TextField_Currency() {
        return getString("TextField.Currency");
    }

    @Override
    public String TextField_Date() {
        return getString("TextField.Date");
    }

    @Override
    public String TextField_DateTime() {
        return getString("TextField.DateTime");
    }

    @Override
    public String TextField_Numeric() {
        return getString("TextField.Numeric");
    }

    @Override
    public String TextField_Time() {
        return getString("TextField.Time");
    }

    /**
     * The lower-camel keys from here on have no dot. Method name and key are identical, except
     * where noted below.
     */
    @Override
    public String checkboxSelectAll() {
        return getString("checkboxSelectAll");
    }

    @Override
    public String comboboxEmptyChoice() {
        return getString("comboboxEmptyChoice");
    }

    @Override
    public String documentInformationNotFound() {
        return getString("documentInformationNotFound");
    }

    @Override
    public String documentPartExpected() {
        return getString("documentPartExpected");
    }

    @Override
    public String fileNotSelected() {
        return getString("fileNotSelected");
    }

    /**
     * The insertSymbolDialogSubset keys keep the underscore, so this one reads
     * "insertSymbolDialogSubset_Arabic", not "insertSymbolDialogSubset.Arabic".
     */
    @Override
    public String insertSymbolDialogSubset_Arabic() {
        return getString("insertSymbolDialogSubset_Arabic");
    }

    @Override
    public String insertSymbolDialogSubset_Arrows() {
        return getString("insertSymbolDialogSubset_Arrows");
    }

    @Override
    public String insertSymbolDialogSubset_Basic() {
        return getString("insertSymbolDialogSubset_Basic");
    }

    @Override
    public String insertSymbolDialogSubset_Code() {
        return getString("insertSymbolDialogSubset_Code");
    }

    @Override
    public String insertSymbolDialogSubset_Dingbats() {
        return getString("insertSymbolDialogSubset_Dingbats");
    }

    @Override
    public String insertSymbolDialogSubset_Font() {
        return getString("insertSymbolDialogSubset_Font");
    }

    @Override
    public String insertSymbolDialogSubset_Range() {
        return getString("insertSymbolDialogSubset_Range");
    }

    @Override
    public String insufficientRights() {
        return getString("insufficientRights");
    }

    @Override
    public String internalServerError() {
        return getString("internalServerError");
    }

    /**
     * This method formats its text with one argument. For a hypothetical pattern "Invalid
     * character {0}" and arg0 "§", the result is "Invalid character §".
     */
    @Override
    public String invalidCharacter(String arg0) {
        return MessageFormat.format(getString("invalidCharacter"), arg0);
    }

    @Override
    public String invalidPath() {
        return getString("invalidPath");
    }

    @Override
    public String invalidResponse() {
        return getString("invalidResponse");
    }

    @Override
    public String loading() {
        return getString("loading");
    }

    @Override
    public String loginFailed() {
        return getString("loginFailed");
    }

    /**
     * Same one-argument formatting. A null arg0 is printed as the text "null" rather than causing
     * an exception.
     */
    @Override
    public String mandatoryGuideEntryError(String arg0) {
        return MessageFormat.format(getString("mandatoryGuideEntryError"), arg0);
    }

    @Override
    public String markerChanged() {
        return getString("markerChanged");
    }

    /**
     * This method formats its text with one argument. If the text holds an unmatched "{",
     * MessageFormat throws IllegalArgumentException back to the caller.
     */
    @Override
    public String parentStyleNotFound(String arg0) {
        return MessageFormat.format(getString("parentStyleNotFound"), arg0);
    }

    /**
     * This method formats its text with one argument, following the same rules as the other
     * formatted methods.
     */
    @Override
    public String partSelectorValidationError(String arg0) {
        return MessageFormat.format(getString("partSelectorValidationError"), arg0);
    }

    @Override
    public String readOnly() {
        return getString("readOnly");
    }

    /**
     * The saveAsDialog keys keep their underscore: "saveAsDialog_emptyFolder".
     */
    @Override
    public String saveAsDialog_emptyFolder() {
        return getString("saveAsDialog_emptyFolder");
    }

    @Override
    public String saveAsDialog_emptyName() {
        return getString("saveAsDialog_emptyName");
    }

    @Override
    public String saveAsDialog_nameTooLong() {
        return getString("saveAsDialog_nameTooLong");
    }

    @Override
    public String spinnerAutoValue() {
        return getString("spinnerAutoValue");
    }

    /**
     * In contrast to saveAsDialog_, this underscore becomes a dot: the key is
     * "uiModificationExecution.Failed". The text is formatted with arg0.
     */
    @Override
    public String uiModificationExecution_Failed(String arg0) {
        return MessageFormat.format(getString("uiModificationExecution.Failed"), arg0);
    }

    /**
     * The key is "uiModificationExecution.FailedInScript", a separate entry formatted with one
     * argument.
     */
    @Override
    public String uiModificationExecution_FailedInScript(String arg0) {
        return MessageFormat.format(getString("uiModificationExecution.FailedInScript"), arg0);
    }

    @Override
    public String unauthorized() {
        return getString("unauthorized");
    }

    @Override
    public String unknownError() {
        return getString("unknownError");
    }

    /**
     * The singular and plural unprintable-character texts are separate keys. Each fills {0} with
     * its single argument.
     */
    @Override
    public String unprintableCharacter(String arg0) {
        return MessageFormat.format(getString("unprintableCharacter"), arg0);
    }

    /**
     * This method formats its text with one argument. A missing entry returns
     * "!unprintableCharactersRemoved!" and drops arg0.
     */
    @Override
    public String unprintableCharactersRemoved(String arg0) {
        return MessageFormat.format(getString("unprintableCharactersRemoved"), arg0);
    }

    @Override
    public String unsupportedFileFormat() {
        return getString("unsupportedFileFormat");
    }

    @Override
    public String uploadFailed() {
        return getString("uploadFailed");
    }

    /**
     * This is a plain lookup of "working", returned after the prefix strip or as "!working!" when
     * the key is missing.
     */
    @Override
    public String working() {
        return getString("working");
    }
}
