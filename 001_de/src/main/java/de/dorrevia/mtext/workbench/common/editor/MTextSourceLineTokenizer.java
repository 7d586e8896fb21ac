/*
 * Works out, for one source line and a caret offset, the SourceLineToken at or expected at the
 * caret: its type, its span, whether it is correct, the delimiter still to type and, for keywords,
 * the candidate words with hints. The grammar is built from small CommandRule objects combined
 * into sequences, loops, conditional branches and key=value tables, chosen per command ident or
 * inline command. All rules share one TokenizerState cursor. A rule that finished its text before
 * the caret returns null and the next rule resumes where it stopped, so the first non-null result
 * is the answer. Keyword, hint and value tables are parallel arrays, several cached after first
 * use.
 */
package de.dorrevia.mtext.workbench.common.editor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.Expression;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnderlineStyle;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.util.localization.UserLanguage;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.editor.model.CommandParameterParser;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.SectionLayoutOccurenceType;
import de.dorrevia.mtext.editor.ui.UI;
import java.text.Collator;
import java.util.Comparator;
import java.util.TreeSet;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.MTextInlineCommand;
import de.dorrevia.mtext.editor.model.AllowedOperation;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser.FormFieldParameterType;
import de.dorrevia.mtext.editor.model.MTextCommandSupportLevel;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;

/**
 * Splits a source line into tokens.
 * Holds the command rules that each token position is checked against, together
 * with the keyword tables and hint texts those rules use.
 * Tables built here are arrays parallel to the KEYWORDS_*_PROPERTY_NAMES arrays. Index i holds the
 * rule for name i, or null when no rule is registered for that name.
 * Building blocks for tokenizing one source line. Each CommandRule reads from the shared
 * TokenizerState and either returns a token, which ends the walk and is passed up unchanged, or
 * returns null, which lets the caller go on to the next rule from wherever the tokenizer now
 * stands.
 */
public class MTextSourceLineTokenizer {
	/**
	* Abstract base class for rules.  If a rule applies, it checks
	* if the next tokens are ok and returns a token if that is the case.
	*/
	private abstract static class CommandRule {
		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		abstract SourceLineToken getTokenAt(TokenizerState state,
													   int position);
	}

	/////////////////////////////////////////////////////////////////////////
	// Static rule objects for the various types of parameters
	/////////////////////////////////////////////////////////////////////////

	/**
	* Rule for eat + check a specific character.
	*/
	private static class CharRule extends CommandRule {
		private final MTextSourceToken mToken;
		private final char mCharacter;

		/**
		* Constructor.
		*
		* @param character char character for comparison
		* @param token MTextSourceToken token type of the character
		*/
		CharRule(char character, MTextSourceToken token) {
			mCharacter = character;
			mToken = token;
		}

		/**
		* Returns SourceLineToken of next character == mCharacter
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int position (0 based) to start search
		* @return SourceLineToken token or null if character not matching mCharacter
		*/
		SourceLineToken getTokenAt(final TokenizerState state,
								   final int position) {
			// Delegates to expectChar. A token of type mToken comes back when the caret is on this
			// character or the text ends here. Null comes back when the character was consumed
			// before the caret. A zero-length UNKNOWN token comes back when a different character
			// stands at the cursor.
			return state.expectChar(position, mToken, mCharacter);
		}


	} // Class CharRule

	/**
	* Rule for eat + check blanks
	*/
	private static class BlankRule extends CommandRule {
		/**
		* Returns SourceLineToken of the blanks at the position
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int position (0 based) to start search
		* @return SourceLineToken token or null
		*/
		SourceLineToken getTokenAt(final TokenizerState state,
								   final int position) {
			// Same character contract as CharRule, applied to a blank. A run of several blanks
			// before the caret is consumed as one step, leaving the cursor on the first non-blank,
			// or on the caret when the caret falls inside the run.
			return state.expectBlank(position);
		}

	} // Class BlankRule

	/**
	* Rule for consuming an equals sign
	*/
	private static class EqualsRule extends CommandRule {
		SourceLineToken getTokenAt(final TokenizerState state,
								   final int position) {
			// Same contract as BlankRule, for '='. KeyValuePairRule and the key=value lists use it
			// between a key and its value.
			return state.expectEquals(position);
		}

	} // Class EqualsRule

	/**
	* Combination of several rules (token where one rule matches).
	*/
	private static class RepeatRule extends CommandRule {
		private final CommandRule[] mRepeat;
		/**
		 * When true, the rule list restarts after its last rule. This lets a list such as
		 * key-value pair plus blank match any number of pairs. The loop only ends when some rule
		 * returns a token; once the text is used up, the expect methods of TokenizerState return a
		 * zero-length token.
		 */
		private final boolean mLoop;

		/**
		* Create RepeatRule - tries rules repeatedly
		*
		* @param repeat MTextSourceLineTokenizer.CommandRule[] rules to try
		*/
		RepeatRule(CommandRule[] repeat) {
			this(repeat, true);
		}

		/**
		* Create RepeatRule - tries rules optionally repeatedly
		*
		* @param repeat MTextSourceLineTokenizer.CommandRule[] rules to try
		* @param loop boolean if true, repeat loop for remaining tokens
		*/
		RepeatRule(CommandRule[] repeat, boolean loop) {
			mRepeat = repeat;
			mLoop = loop;
		}

		/**
		* Returns SourceLineToken if one of the rules is matching
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int position (0 based) to start search
		* @return SourceLineToken token or null if no rule matches
		*/
		SourceLineToken getTokenAt(final TokenizerState state, int position) {
			// Each pass runs the rules as a sequence over the shared state: a rule that handled
			// its part before the caret returns null, and the next rule continues from the
			// advanced cursor. Example for TABSTOP_RULE on 'R 2cm' with the caret on 'c': the
			// keyword rule consumes R, the blank rule the blank, and UNIT_VALUE_RULE returns the
			// KEYWORD token for 'cm'.
			do {
				for (int i = 0; i < mRepeat.length; i++) {
					SourceLineToken result = mRepeat[i].getTokenAt(state,
						position);
					if (result != null)
						return result;
				}
			} while (mLoop);
			return null;
		}

	} // Class RepeatRule

	/**
	* Rule for eat + check specific box|area name|resource id
	*/
	private static class ResourceNameRule extends CommandRule {
		private final MTextSourceToken mResourceType;

		/**
		* Constructor
		*
		* @param resourceType Type of resource (box, area, etc.)
		*/
		ResourceNameRule(final MTextSourceToken resourceType) {
			mResourceType = resourceType;
		}

		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token.
		*/
		SourceLineToken getTokenAt(final TokenizerState state,
								   final int position) {
			// No required first character is passed, so any word is accepted. Unquoted names run
			// to the next parameter separator. The token reports ' ' as still to type unless a
			// blank already follows the name.
			return state.expectResourceName(mResourceType, '\0', position, " ");
		}

	} // Class ResourceNameRule

	/**
	* Rule for eat + check a separator character (comma by default)
	*/
	private static class SeparatorRule extends CommandRule {
		private final MTextSourceToken mToken;
		private final char mSeparator;

		/**
		 * Defaults to a comma producing a COMMA token. The two-argument form is also used for '(',
		 * ')', '>' and a blank that separate parameters.
		 */
		SeparatorRule() {
			this(MTextSourceToken.COMMA, ',');
		}

		SeparatorRule(final MTextSourceToken token, final char separator) {
			mSeparator = separator;
			mToken = token;
		}

		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		SourceLineToken getTokenAt(final TokenizerState state,
								   final int position) {
			return state.expectChar(position, mToken, mSeparator);
		}

	} // Class SeparatorRule

	/**
	* Rule for a target variable terminated by the given delimiter
	*/
	private static class TargetVariableRule extends CommandRule {
		private final String mDelimiter;

		TargetVariableRule(String delimiter) {
			mDelimiter = delimiter;
		}

		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		SourceLineToken getTokenAt(TokenizerState state, int position) {
			// Produces a TARGET_VARIABLE token, so the value must start with '*' (see
			// expectTargetVariable). The delimiter is ',' where another parameter follows and
			// empty where the variable is the last parameter.
			return state.expectTargetVariable(position, MTextSourceToken.TARGET_VARIABLE,
											  mDelimiter);
		}

	} // Class TargetVariableRule

	/**
	* Rule for an IDENTIFIER terminated by the given delimiter
	*/
	private static class LocalVariableRule extends CommandRule {
		private final String mDelimiter;

		/**
		* Constructor
		*
		* @param delimiter String delimiter string as defined by TokenizerState.expectLocalVariable()
		*/
		LocalVariableRule(final String delimiter) {
			mDelimiter = delimiter;
		}

		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		SourceLineToken getTokenAt(TokenizerState state, int position) {
			// Accepts '*' followed by one or two digits as correct; see expectLocalVariable for
			// the exact check.
			return state.expectLocalVariable(position, mDelimiter);
		}
	}

	/**
	* Rule for an expression followed by the given delimiter
	*/
	private static class ExpressionRule extends CommandRule {
		private final MTextSourceToken mToken;
		private final String mNextDelimiter;

		/**
		* Constructor
		*
		* @param token MTextSourceToken token type of the expression
		*/
		ExpressionRule(MTextSourceToken token) {
			// With no next delimiter, the resulting token asks for no character after the
			// expression.
			this(token, "");
		}

		/**
		* Constructor
		*
		* @param token MTextSourceToken token type of the expression
		* @param nextDelimiter String delimiter string as defined by TokenizerState.expectExpression()
		*/
		ExpressionRule(final MTextSourceToken token, final String nextDelimiter) {
			mToken = token;
			mNextDelimiter = nextDelimiter;
		}

		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		SourceLineToken getTokenAt(TokenizerState state, int position) {
			// Stops at the first variable, data provider or caret. On plain text before the caret
			// it consumes one character and returns null, so a rule list or loop moves on to the
			// next rule or call. The delimiter is reported only when the text at the cursor does
			// not already start with it.
			return state.expectExpression(position, mToken, mNextDelimiter);
		}

	} // Class ExpressionRule

	/**
	* Rule for an expression without explicit delimiter
	*/
	private static class MSplitParaRule extends CommandRule {
		private final MTextSourceToken mToken;

		/**
		* Constructor
		*
		* @param token MTextSourceToken token type of the expression
		*/
		MSplitParaRule(MTextSourceToken token) {
			mToken = token;
		}

		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		SourceLineToken getTokenAt(TokenizerState state, int position) {
			// Scans like an ExpressionRule without a delimiter. MSPLIT_PARA_RULE uses it to type
			// the value as MSPLIT_PARA.
			return state.expectExpression(position, mToken);
		}
	}

	/**
	* Rule for an arbitrary parameter value.
	*/
	private static class ParameterRule extends CommandRule {
		private final MTextSourceToken mToken;

		/**
		* Constructor
		*
		* @param token MTextSourceToken token type of the parameter
		*/
		ParameterRule(MTextSourceToken token) {
			mToken = token;
		}

		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		SourceLineToken getTokenAt(TokenizerState state, int position) {
			// Reads a free value, optionally quoted with ' or ", in which blanks, commas and ')'
			// then stay part of the value; see expectParameter.
			return state.expectParameter(position, mToken);
		}
	}

	/**
	 * The two wrap names have hints at the same index. The rule is shared by the image properties,
	 * the bar-begin properties and form-field parameters of type WRAP_STYLE.
	 */
	private static final KeywordRule WRAP_KEYWORD_RULE = new KeywordRule(
		new String[]{ImageProperty.Wrap.THROUGH.name(),
			ImageProperty.Wrap.BETWEEN.name(),},
		new String[]{
			Messages.getString("MTextSourceLineTokenizer.WRAP_THROUGH_HINT"),
			Messages.getString("MTextSourceLineTokenizer.WRAP_BETWEEN_HINT"),},
		" ");

	// Allowed page break types for sections
	private static final String[] SECTION_PAGEBREAK_TYPES = {
		BreakType.NONE.toMTextString(),
		BreakType.PAGE_BREAK.toMTextString(),
		BreakType.PAGE_BREAK_FORCED.toMTextString(),
	};

	/**
	 * Shared '(' rule. It is the first step of point values, link styles, bullet fonts, watermark
	 * models, layout lists and RGB color values.
	 */
	private static final CharRule LEFT_BRACKET_RULE = new CharRule('(', MTextSourceToken.LEFT_BRACKET);

	/**
	 * Closing bracket. SeparatorRule and CharRule share the expectChar contract, so either type
	 * works for a single expected character.
	 */
	private static final SeparatorRule RIGHT_BRACKET_RULE = new SeparatorRule(MTextSourceToken.RIGHT_BRACKET, ')');

	/**
	 * Follows the chosen word of an inline command that takes no parameters, expecting the closing
	 * '>'.
	 */
	private static final SeparatorRule GREATER_THAN_RULE = new SeparatorRule(MTextSourceToken.GREATER_SIGN, '>');

	/**
	 * Keys of the right=roles pairs in the ident 143 rules. Each value is a bracketed role list
	 * read by RolesArrayRule.
	 */
	private static final String[] FIELDTYPE_RIGHT_KEYWORDS = {"allowRead", "allowWrite", "denyRead", "denyWrite"};

	/**
	* Rule for an integer value followed by the given delimiter
	*/
	private static final class IntegerRule extends CommandRule {
		private final String mNextDelimiter;
		private final boolean mDecimal;

		/**
		* Constructor
		*
		* @param nextDelimiter String delimiter string as defined by TokenizerState.expectInteger()
		* @param decimal boolean true allows a decimal point
		*/
		IntegerRule(String nextDelimiter, boolean decimal) {
			mNextDelimiter = nextDelimiter;
			mDecimal = decimal;
		}

		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		SourceLineToken getTokenAt(TokenizerState state, int position) {
			return state.expectInteger(position, true, mDecimal, mNextDelimiter);
		}
	}

	/**
	* Rule for a font name
	*/
	private static class FontNameRule extends CommandRule {
		/**
		* Returns a source line token for the next tokens.  The token
		* text has to start at == position.
		*
		* @param state MTextSourceLineTokenizer.TokenizerState dependent on parsing status
		* @param position int first character position (0-based).
		* @return SourceLineToken token or null.
		*/
		SourceLineToken getTokenAt(TokenizerState state, int position) {
			return state.expectFontName(position);
		}
	}

	// Keyword lists

	private static final String[] KEYWORDS_START_END_EXIT = {"START",
		"END", "EXIT"};

	private static final String[] KEYWORDS_START_END = {"START", "END"};

	private static final String[] KEYWORDS_END = {"END"};

	private static final String[] KEYWORDS_COMMAND_CON = {"INC", "IGN",
		"ON", "OFF"};

	private static final String[] KEYWORDS_BEGIN_END = {"BEGIN", "END"
	};

	private static final String[] KEYWORDS_ON_OFF = {"ON", "OFF"
	};

	/**
	 * The only key offered after ON in the ON/OFF commands of idents 15, 32 and 68. Its values
	 * come from AllowedOperation.names().
	 */
	private static final String[] KEYWORDS_PRO_ON = {"allow"};

	private static final String[] KEYWORDS_OFF = {"OFF"
	};

	private static final String[] KEYWORDS_TRUE_FALSE = {
		"true", "false"
	};

	private static final String[] KEYWORDS_YES_NO = {"YES", "NO"
	};

	/**
	 * Assigned in the static block below: the words true or false, followed by a blank.
	 */
	private static final KeywordRule BOOLEAN_RULE;

	/** Logical operators between conditions. */
	private static final KeywordRule AND_OR_RULE = new KeywordRule(new String[]{"and", "or",}, " ");

	/** deprecated condition operators */
	private static final String[] KEYWORDS_CONDITION_DEPRECATED = {"EQ",
		"LT", "GT", "LE", "GE", "NE", "NL", "NH"};

	/**
	 * '=' is normally a parameter separator. Because it starts a keyword here, expectKeywordEx
	 * keeps it inside the word, so '<=' and '>=' are read as one word.
	 */
	private static final String[] KEYWORDS_CONDITION = {"=", "<",
		">", "<>", "<=", ">=",
	};

	/**
	 * Parallel to KEYWORDS_CONDITION_DEPRECATED: hint i describes operator word i.
	 */
	private static final String[] KEYWORDS_CONDITION_DEPRECATED_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.HINT_EQUALS"),
		Messages.getString("MTextSourceLineTokenizer.HINT_LESS_THAN"),
		Messages.getString("MTextSourceLineTokenizer.HINT_GREATER_THAN"),
		Messages.getString("MTextSourceLineTokenizer.HINT_LESS_OR_EQUAL"),
		Messages.getString("MTextSourceLineTokenizer.HINT_GREATER_OR_EQUAL"),
		Messages.getString("MTextSourceLineTokenizer.HINT_NOT_EQUAL"),
		Messages.getString("MTextSourceLineTokenizer.HINT_NOT_LESS_THAN"),
		Messages.getString("MTextSourceLineTokenizer.HINT_NOT_GREATER_THAN")
	};

	/**
	 * Parallel to KEYWORDS_CONDITION. The order differs from the deprecated table because '<>'
	 * comes fourth here, so each hint list must follow its own keyword array.
	 */
	private static final String[] KEYWORDS_CONDITION_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.HINT_EQUALS"),
		Messages.getString("MTextSourceLineTokenizer.HINT_LESS_THAN"),
		Messages.getString("MTextSourceLineTokenizer.HINT_GREATER_THAN"),
		Messages.getString("MTextSourceLineTokenizer.HINT_NOT_EQUAL"),
		Messages.getString("MTextSourceLineTokenizer.HINT_LESS_OR_EQUAL"),
		Messages.getString("MTextSourceLineTokenizer.HINT_GREATER_OR_EQUAL")
	};

	/** Test function names */
	static final String[] IS_KEYWORDS = {"isDate", "isEmpty", "isFloat", "isNumber", "isTime", "resourceExists"};

	/**
	 * Hint i belongs to IS_KEYWORDS[i]. The test-function branch of the condition rules hands both
	 * arrays to its KeywordRule, while SubstringCondition uses only the names to pick that branch.
	 */
	static final String[] IS_KEYWORD_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.IS_DATE_HINT"),
		Messages.getString("MTextSourceLineTokenizer.IS_EMPTY_HINT"),
		Messages.getString("MTextSourceLineTokenizer.IS_FLOAT_HINT"),
		Messages.getString("MTextSourceLineTokenizer.IS_NUMBER_HINT"),
		Messages.getString("MTextSourceLineTokenizer.IS_TIME_HINT"),
		Messages.getString("MTextSourceLineTokenizer.RESOURCE_EXISTS_HINT"),
	};

	/** Cast keyword names */
	static final String[] CAST_KEYWORDS = {"numeric", "string", "date", "time"};

	/**
	 * Parallel to CAST_KEYWORDS, in the same order.
	 */
	static final String[] CAST_KEYWORD_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.NUMERIC_KEYWORD_PROPOSAL_HINT"),
		Messages.getString("MTextSourceLineTokenizer.STRING_KEYWORD_PROPOSAL_HINT"),
		Messages.getString("MTextSourceLineTokenizer.DATE_KEYWORD_PROPOSAL_HINT"),
		Messages.getString("MTextSourceLineTokenizer.TIME_KEYWORD_PROPOSAL_HINT")
	};

	/** Switch keyword names */
	static final String[] SWITCH_KEYWORDS = {"numeric"};

	/**
	 * Parallel to SWITCH_KEYWORDS; used by the ident 146 rules.
	 */
	static final String[] SWITCH_KEYWORD_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.NUMERIC_KEYWORD_PROPOSAL_HINT")
	};

	private static final char DATA_PROVIDER_CHAR = '$';

	private static final String EQ_DELIMITER = "=";

	private static final String EMPTY_STRING = "";

	// Command name proposals

	private static final String[] KEYWORDS_COMMAND_CHK = {"A", "D",
		"E", "M", "N", "P", "T", "V"};

	/**
	 * Parallel to KEYWORDS_COMMAND_CHK by index: each one-letter keyword gets the hint at the same
	 * position.
	 */
	private static final String[] KEYWORDS_COMMAND_CHK_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.HINT_CHK_ARITHMETIC"),
		Messages.getString("MTextSourceLineTokenizer.HINT_CHK_DATE"),
		Messages.getString("MTextSourceLineTokenizer.HINT_CHK_EURO_DATE"),
		Messages.getString("MTextSourceLineTokenizer.HINT_CHK_MANDATORY"),
		Messages.getString("MTextSourceLineTokenizer.HINT_CHK_NUMERIC"),
		Messages.getString("MTextSourceLineTokenizer.HINT_CHK_PRINTER"),
		Messages.getString("MTextSourceLineTokenizer.HINT_CHK_TIME"),
		Messages.getString("MTextSourceLineTokenizer.HINT_CHK_VALUES"),
	};

	private static final String[] KEYWORDS_COMMAND_EOJ = {"1", "2", "3",
		"4", "EXPRINT", "ERRPRINT", "XPL"};

	/**
	 * Parallel to KEYWORDS_COMMAND_EOJ, one hint per word and in the same order.
	 */
	private static final String[] KEYWORDS_COMMAND_EOJ_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.HINT_EOJ_1"),
		Messages.getString("MTextSourceLineTokenizer.HINT_EOJ_2"),
		Messages.getString("MTextSourceLineTokenizer.HINT_EOJ_3"),
		Messages.getString("MTextSourceLineTokenizer.HINT_EOJ_4"),
		Messages.getString("MTextSourceLineTokenizer.HINT_EOJ_EXPRINT"),
		Messages.getString("MTextSourceLineTokenizer.HINT_EOJ_ERRPRINT"),
		Messages.getString("MTextSourceLineTokenizer.HINT_EOJ_XPL")
	};

	private static final String[] KEYWORDS_COMMAND_BSM = {"BOT", "NOM"};

	/**
	 * Parallel to KEYWORDS_COMMAND_BSM.
	 */
	private static final String[] KEYWORDS_COMMAND_BSM_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.HINT_BSM_BOT"),
		Messages.getString("MTextSourceLineTokenizer.HINT_BSM_NOM")
	};

	/**
	 * Filled in the static block that follows from DocumentSectionProperty. It is parallel to the
	 * array that createSectionPropertyRules returns.
	 */
	private static final String[] KEYWORDS_SECTION_PROPERTY_NAMES;

	/**
	 * Same as the section list but limited to properties allowed in layouts; parallel to
	 * createLayoutPropertyRules.
	 */
	private static final String[] KEYWORDS_LAYOUT_PROPERTY_NAMES;

   static {
      // property names are offered with a lower-case first letter
      List<String> supported = new ArrayList<String>();
      // Only parseable properties are offered. The first letter is lowered, so a name 'AbcDef' is
      // offered as 'abcDef'; rule lookup later lowercases the whole name to match the keys of
      // getAllSectionPropertyRules.
      for (DocumentSectionProperty property : DocumentSectionProperty.listAllProperties()) {
         if (property.isParseable()) {
            String name = property.getName();
            supported.add(name.substring(0, 1).toLowerCase() + name.substring(1));
         }
      }
      KEYWORDS_SECTION_PROPERTY_NAMES = supported.toArray(new String[supported.size()]);
      List<String> supportedInLayout = new ArrayList<String>();
      // Same conversion, this time keeping only properties that are also allowed in layouts.
      for (DocumentSectionProperty property : DocumentSectionProperty.listAllProperties()) {
         if (property.isParseable() && property.isAllowedInLayout()) {
            String name = property.getName();
            supportedInLayout.add(name.substring(0, 1).toLowerCase() + name.substring(1));
         }
      }
      KEYWORDS_LAYOUT_PROPERTY_NAMES = supportedInLayout.toArray(new String[supportedInLayout.size()]);
   }

   /**
    * Order matters: createParagraphPropertyRules places the value rule for name i at index i.
    * KeyValuePairRule picks rules by the matched keyword's index, so a name added here needs an
    * entry in that method's map, or its value is skipped to the next blank.
    */
   private static final String[] KEYWORDS_PARAGRAPH_PROPERTY_NAMES = new String[] { "style", "align", "left", "right", "first", "tabs", "spaceBefore",
         "spaceAfter", "spaceAfterResolution", "spaceBeforeResolution", "font", "color", "textbgcolor", "keep", MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE,
         MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "minspace", "widows", "prevwidows", "orphans", "language", "bullet", "bulletchar", "bulletprefix",
         "bulletsuffix", "bulletvalue", "bulletlevel", "bulletfont", "bulletgraphic", "bulletcolor", "bulletbgcolor", "bulletsize", "firstlevelbulletdot", "TopDistance",
         "ReduceMultipleBlanks", "breakBefore", "breakAfter", "nextCaseCorrection", "lineSpacing", "hyphenation", "spellcheck",
         "Role", "id", "RemoveBlanksInfrontPunctuation", 
         "frameBottom", "frameTop", "frameLeft", "frameRight", "frameBackgroundColor", "frameThroughSpacing", 
         "link" };
   /**
    * createTextFramePropertyRules maps these names to rules by exact, case-sensitive HashMap
    * lookup, so a spelling change here must be made there too.
    */
   private static final String[] KEYWORDS_TEXTFRAME_PROPERTY_NAMES = new String[] {  
         "Left", "Top", "AnchorX", "AnchorY", "Width", "Height", "vAlign", "Id", "parStyle", 
         "Role",
         "frameBottom", "frameTop", "frameLeft", "frameRight", "frameBackgroundColor",
         "horizontalOverflow", "verticalOverflow"
   };
   /**
    * Parallel to both createImagePropertyRules and createImagePropertyHints, which look up each
    * name in their maps in this order.
    */
   private static final String[] KEYWORDS_IMAGE_PROPERTY_NAMES = new String[] { "URL", "Left", "Top", "AnchorX", "AnchorY", "Width", "Height", "Rotation", "Border",
         "Layer", "Hidden", "Wrap", "Bottom", "breakBefore", "breakAfter", MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE,
         MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "minspace", "prevwidows", "spaceAfterResolution", "spaceBeforeResolution", "description",
         "Role", "id", "Link" };
   /**
    * Parallel to createBarBeginPropertyHints and createBarBeginPropertyRules.
    */
   private static final String[] KEYWORDS_BAR_BEGIN_PROPERTY_NAMES = new String[] { "id", "Role", "description", "AnchorX", "AnchorY", "Bottom", "breakBefore",
         "breakAfter", MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "minspace", "prevwidows",
         "spaceAfterResolution", "spaceBeforeResolution", "Wrap" };
   /**
    * First word of a border value in BorderStyleRule. A bracketed width, color and line style may
    * follow it.
    */
   private static final String[] KEYWORDS_BORDER_STYLE = new String[] { "box", "empty", "horizontal", "simple", "vertical" };
   /**
    * Keys of PAGE_CONTROL. createPageControlRule picks the value list by which of these names
    * occurs anywhere in the line.
    */
   private static final String[] KEYWORDS_OCL_PAGE_CONTROL = new String[] { "COLLATE", "COPY", "DUPLEX_MODE", "ORIENTATION", "OUTPUT_TRAY", "PAGE_COPY", "PAGE_POSX",
         "PAGE_POSY", "PAGE_SIDE", "PAGE_SIZE", "PAPER_SOURCE", "TEXT_OFFSET_X", "TEXT_OFFSET_Y" };
   private static final String[] KEYWORDS_PAGE_ORIENTATION = new String[] { "LANDSCAPE", "PORTRAIT", "REVERSE_LANDSCAPE", "REVERSE_PORTRAIT" };
   private static final String[] KEYWORDS_DUPLEX_MODE = new String[] { "DUPLEX_LONG_EDGE", "DUPLEX_SHORT_EDGE", "SEMI_DUPLEX_LONG_EDGE", "SEMI_DUPLEX_SHORT_EDGE",
         "SIMPLEX" };
   private static final String[] KEYWORDS_PAGE_SIDE = new String[] { "FRONT", "BACK", "NEXT" };
   /**
    * Value list for PAGE_SIZE under PAGE_CONTROL. Section page sizes instead come sorted from
    * PageSize.list().
    */
   private static final String[] KEYWORDS_PAGE_SIZE = new String[] { "A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10", "B0", "B1", "B2", "B3", "B4",
         "B5", "B6", "B7", "B8", "B9", "B10", "C0", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9", "C10", "LETTER", "LEGAL" };

	/**
	 * Last parameter of the ident 33 font command, following three comma-separated integers.
	 */
	private static final String[] KEYWORDS_FONT_NUMBER = {
		"F0", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9"
	};
   /**
    * Words after BAR. createBarRule chooses the value that follows by whether the line contains
    * 'CODE=' or 'BEGIN'.
    */
   private static final String[] KEYWORDS_OCL_BAR = new String[] { "BEGIN", "CODE=", "POSITION=", "INPUT=", "TILESIZEX=", "TILESIZEY=", "WIDTH=", "HEIGHT=",
         "RESOLUTION=", "ORI=", "ORIINV=", "SIZE=", "DATACOLUMNS=", "ERRORLEVEL=", "CONTINUATION=", "TEXTPOSITION=", "TEXTFONT=", "CLRINV=",
         "ROTATIONCOMPATIBILITY=", "ENCODING=", "END" };
   private static final String[] KEYWORDS_MSPLIT = new String[] { "ADD", "DUP", "OFF", "PARA", "PRINT", "VIRTUAL" };
   /**
    * Offered as the value when a BAR line contains 'CODE='.
    */
   private static final String[] KEYWORDS_CODE_TYPE = new String[] { "CODE128", "CODE39", "CODE39EXTENDED", "ECC200", "PDF417", "ITV25", "EAN128", "EAN13", "EAN8" };
   /**
    * Values of the paragraph property nextCaseCorrection, taken from
    * CaseCorrectionType.toString().
    */
   private static final String[] KEYWORDS_CASECORRECTION = { CaseCorrectionType.NONE.toString(), CaseCorrectionType.LOWER.toString(), CaseCorrectionType.UPPER.toString() };
   private static final String[] KEYWORDS_WATERMARK_PROPERTY_NAMES = new String[] { "Left", "Top", "Layer" };
   private static final String[] KEYWORDS_SPACERESOLUTION = { SpaceResolution.COMBINE.toString(), SpaceResolution.OVERWRITE.toString() };
   /**
    * Shared by the spaceBeforeResolution and spaceAfterResolution rules of paragraphs, images,
    * bar-begin blocks and form fields. It reports no delimiter.
    */
   private static final KeywordRule SPACERESOLUTION_KEYWORD_RULE = new KeywordRule(KEYWORDS_SPACERESOLUTION, "");
   /**
    * Sized from Expression.FunctionType here and filled in the static block below with each
    * constant's toString(), in declaration order. The ident 155 rules use it both as keywords and
    * as their hints.
    */
   public static final String[] KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS = new String[Expression.FunctionType.values().length];

	/**
	 * Assigned in the static block; reads CIRCLE or RECTANGLE for form fields of type
	 * PRINT_REPRESENTATION.
	 */
	private static final KeywordRule PRINT_REPRESENTATION_RULE;

	/**
	 * Values of the paragraph property align.
	 */
	private static final String[] KEYWORDS_ALIGN = {
		"left", "right", "justify", "center", "none"
	};

	private static final String[] KEYWORDS_PRINT_REPRESENTATION = {
		FormFieldProperty.PrintRepresentation.CIRCLE.toString(),
		FormFieldProperty.PrintRepresentation.RECTANGLE.toString()
	};

	/**
	 * Units that UnitValueRule offers after a number, as in '12' followed by 'cm'.
	 */
	private static final String[] UNIT_NAMES = {"cm", "inch", "mm",
		"mgraf", "mpt", "pt",
	};

	/**
	 * Values of the paragraph property bulletlevel, read as keywords rather than integers.
	 */
	private static final String[] BULLET_LEVEL_NAMES = {"1", "2", "3",
		"4", "5", "6",
	};

	/**
	 * Extends SECTION_PAGEBREAK_TYPES with the column break. Paragraph, image, bar-begin and
	 * form-field break properties use it, while sections accept only the three page-level types.
	 */
	private static final String[] PAR_BREAK_TYPE_NAMES = {
		BreakType.NONE.toMTextString(),
		BreakType.PAGE_BREAK.toMTextString(),
		BreakType.PAGE_BREAK_FORCED.toMTextString(),
		BreakType.COLUMN_BREAK.toMTextString(),};

	/**
	 * Values of the image property Layer.
	 */
	private static final String[] PAR_IMAGE_LAYER_NAMES = {
		ImageLayer.IMAGE.toMTextString(),
		ImageLayer.BARCODE.toMTextString(),};

	private static final KeywordRule BREAKTYPE_KEYWORD_RULE = new KeywordRule(PAR_BREAK_TYPE_NAMES, EMPTY_STRING);

	private static final KeywordRule IMAGE_LAYER_KEYWORD_RULE = new KeywordRule(PAR_IMAGE_LAYER_NAMES, EMPTY_STRING);

	// Property names of tables, table rows and table cells

	private static final String[] KEYWORDS_TABLE_PROPERTY_NAMES = {
		"spaceAfter", "spaceBefore", "widths", "rows", "cols", "left",
		"style", "bgColor", "columnColors", "parStyle",
		"columnParStyles", "orphans", "widows", "keep",
		"keepWithNext", "keepWithPrevious", "vAlign",
		"minspace", "Role", MTextDocumentSyntaxParser.TABLE_ID
	};

	private static final String[] KEYWORDS_TABLE_ROW_PROPERTY_NAMES = {
		"cols", "style", "bgColor", "parStyle", "keepWithNext",
		"keepWithPrevious", "vAlign", "Role", MTextDocumentSyntaxParser.TABLE_ID
	};

	private static final String[] KEYWORDS_TABLE_CELL_PROPERTY_NAMES = {
		"bottom", "left", "right", "top", "width", "style", "bgColor",
		"parStyle", "vAlign", "span", "Role", MTextDocumentSyntaxParser.TABLE_ID
	};
   private static final String[] KEYWORDS_NOTE_TYPE = { NoteType.FOOT_NOTE.toString(), NoteType.END_NOTE.toString() };

	/////////////////////////////////////////////////////////////////////////
	// Static rule objects reusable for the various positions
	/////////////////////////////////////////////////////////////////////////

	private static final UnitValueRule UNIT_VALUE_RULE;

	/**
	 * The three integer rules differ only in the delimiter they report as still to type: none, ','
	 * or ' '. None of them accepts a decimal point.
	 */
	private static final IntegerRule INTEGER_AND_NOTHING_RULE;

	private static final IntegerRule INTEGER_AND_COMMA_RULE;

	private static final IntegerRule INTEGER_AND_BLANK_RULE;

	/**
	 * Assigned in the static block: an EXPRESSION token that reports no delimiter.
	 */
	private static final ExpressionRule EXPRESSION_RULE;

	/**
	 * A free value, quoted or not, typed EXPRESSION; used for ids, descriptions, links and similar
	 * text.
	 */
	private static final ParameterRule ARBITRARY_PARAMETER;

	/**
	 * Same reader as ARBITRARY_PARAMETER, but the token is typed JAVA_SCRIPT_FORM_RESOURCE for
	 * form fields of type JAVA_SCRIPT.
	 */
	private static final ParameterRule JAVA_SCRIPT_FORM_PARAMETER;

	private static final ExpressionRule ASSIGN_EXPRESSION_RULE;

	private static final ExpressionRule SWITCH_EXPRESSION_RULE;

	private static final MSplitParaRule MSPLIT_PARA_RULE;

	private static final BlankRule BLANK_RULE;

	private static final EqualsRule EQUALS_RULE;

	private static final ResourceNameRule IMAGE_RESOURCE_RULE;
   /**
    * Cache of createTextFramePropertyRules. It stays null until the first call, then holds one
    * rule or null per text frame property name.
    */
   private static CommandRule[] TEXTFRAME_PROPERTY_RULES;

	private static CommandRule[] IMAGE_PROPERTY_RULES = null;

	private static String[] IMAGE_PROPERTY_HINTS = null;

	private static CommandRule[] WATERMARK_PROPERTY_RULES = null;

	/**
	 * Cache of createParagraphPropertyRules. It is filled on first use, including the language
	 * list read from the spell-check dictionaries at that time.
	 */
	private static CommandRule[] PARAGRAPH_PROPERTY_RULES = null;

	private static CommandRule[] LAYOUT_PROPERTY_RULES = null;

   static {
      // This block must stay above the initializers of TABSTOP_RULE, POINT_VALUE_RULE and the
      // other rules that read UNIT_VALUE_RULE or BLANK_RULE. Static initializers run in textual
      // order, so moved below them, those rules would capture null.
      for (int i = 0; i < Expression.FunctionType.values().length; i++)
         KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS[i] = Expression.FunctionType.values()[i].toString();
      UNIT_VALUE_RULE = new UnitValueRule();
      INTEGER_AND_NOTHING_RULE = new IntegerRule("", false);
      INTEGER_AND_COMMA_RULE = new IntegerRule(",", false);
      INTEGER_AND_BLANK_RULE = new IntegerRule(" ", false);
      // True or false, followed by a blank; used for every boolean property here.
      BOOLEAN_RULE = new KeywordRule(KEYWORDS_TRUE_FALSE, " ");
      EXPRESSION_RULE = new ExpressionRule(MTextSourceToken.EXPRESSION);
      ARBITRARY_PARAMETER = new ParameterRule(MTextSourceToken.EXPRESSION);
      JAVA_SCRIPT_FORM_PARAMETER = new ParameterRule(MTextSourceToken.JAVA_SCRIPT_FORM_RESOURCE);
      ASSIGN_EXPRESSION_RULE = new ExpressionRule(MTextSourceToken.ASSIGN_EXPRESSION);
      SWITCH_EXPRESSION_RULE = new ExpressionRule(MTextSourceToken.SWITCH_EXPRESSION);
      MSPLIT_PARA_RULE = new MSplitParaRule(MTextSourceToken.MSPLIT_PARA);
      BLANK_RULE = new BlankRule();
      EQUALS_RULE = new EqualsRule();
      PRINT_REPRESENTATION_RULE = new KeywordRule(KEYWORDS_PRINT_REPRESENTATION, " ");
      IMAGE_RESOURCE_RULE = new ResourceNameRule(MTextSourceToken.IMAGE_RESOURCE);
   }

   // tab alignment (L, R, C, D), blank, position, blank, underline style
   private static final RepeatRule TABSTOP_RULE = new RepeatRule(new CommandRule[] { new KeywordRule(new String[] { "L", "R", "C", "D" }, new String[] { Messages.getString("MTextSourceLineTokenizer.LEFT_TAB_HINT"), Messages.getString("MTextSourceLineTokenizer.RIGHT_TAB_HINT"), Messages.getString("MTextSourceLineTokenizer.CENTERED_TAB_HINT"), Messages.getString("MTextSourceLineTokenizer.DECIMAL_TAB_HINT") }, " "), BLANK_RULE, UNIT_VALUE_RULE, BLANK_RULE, new KeywordRule(UnderlineStyle.names(), "") }, false);
   /**
    * One instance serves the table, row and cell style properties. BorderStyleRule keeps only its
    * fixed sub-rules as fields.
    */
   private static final BorderStyleRule BORDER_STYLE_RULE = new BorderStyleRule();
   private static final SeparatorRule SEPARATOR_RULE = new SeparatorRule();
   /**
    * Not looping: the five steps run once. A value '(21cm,29.7cm)' is read as bracket, unit value,
    * comma, unit value, bracket. A blank after the comma is not allowed, since the second
    * UNIT_VALUE_RULE would see a separator first.
    */
   private static final RepeatRule POINT_VALUE_RULE = new RepeatRule(new CommandRule[] { LEFT_BRACKET_RULE, UNIT_VALUE_RULE, SEPARATOR_RULE, UNIT_VALUE_RULE,
         new CharRule(')', MTextSourceToken.RIGHT_BRACKET) }, false); // ( <UNIT VALUE>, <UNIT VALUE> )
   /**
    * The target variable reports ',' because another parameter follows. The NODELIM variant is
    * used where the variable is the last parameter.
    */
   private static final TargetVariableRule TARGET_VARIABLE_RULE = new TargetVariableRule(",");
   private static final TargetVariableRule TARGET_VARIABLE_NODELIM_RULE = new TargetVariableRule("");
   private static final LocalVariableRule LOCAL_VARIABLE_COMMA_RULE = new LocalVariableRule(",");
   private static final LocalVariableRule LOCAL_VARIABLE_NOTHING_RULE = new LocalVariableRule("");
   private static final ModelNameRule MODEL_NAME_RULE = new ModelNameRule(false, "");
   /**
    * Also accepts a word starting with 'n', such as none, instead of a '#' model name; see
    * expectModel.
    */
   private static final ModelNameRule MODEL_NAME_OR_NONE_RULE = new ModelNameRule(true, "");
   private static final FontNameRule FONT_NAME_RULE = new FontNameRule();

   /**
    * Builds a keyword rule from the installed spell-check dictionaries. Each locale's language
    * short name is the keyword, and its display name in the default locale is the hint at the same
    * index. Names follow the set's iteration order. The dictionary provider is asked on every
    * call.
    */
   private static KeywordRule createLanguageListRule() {
      Set<Locale> dictionaries;
      try {
         dictionaries = CommonPlugin.getInstance().getSpellDictionaryProvider(true, false).getInstalledDictionaries();
      } catch (MSpellException e) {
         // without dictionaries no languages are offered
         dictionaries = Collections.emptySet();
      }

      String[] names = new String[dictionaries.size()];
      String[] descriptions = new String[dictionaries.size()];
      Iterator<Locale> it = dictionaries.iterator();
      // Both arrays have the set's size, so the iterator yields exactly one locale per index.
      for (int i = 0; i < names.length; i++) {
         Locale locale = it.next();
         names[i] = UserLanguage.getLanguageShortName(locale);
         descriptions[i] = locale.getDisplayName();
      }
      return new KeywordRule(names, descriptions, "");
   }

   /**
    * Liefert die Liste der Textframeeigenschaftsregeln.
    * 
    * @return Liste der Eigenschaftsregeln
    */
   private static CommandRule[] createTextFramePropertyRules() {
      // Built once and cached in the static field. Later calls return the same array, shared by
      // every text frame rule.
      if (TEXTFRAME_PROPERTY_RULES == null) {
         // Die Reihenfolge, in der die Regeln der Liste angelegt werden, ist unerheblich. Ausschlaggebend ist das Array KEYWORDS_TEXTFRAME_PROPERTY_NAMES
         HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();
         knownRules.put("Left", UNIT_VALUE_RULE);
         knownRules.put("Top", UNIT_VALUE_RULE);
         knownRules.put("AnchorX", new KeywordRule(new String[] { Anchor.Horizontal.ABSOLUTE.name(), Anchor.Horizontal.RELATIVE.name() }, " "));
         knownRules.put("AnchorY", new KeywordRule(new String[] { Anchor.Vertical.ABSOLUTE.name(), Anchor.Vertical.ABSOLUTE_BASELINE.name(), Anchor.Vertical.RELATIVE.name() }, " "));
         // Width takes a unit value when a digit stands at the cursor, otherwise auto or parent.
         // With Collate.END both proposals are offered together once the text ends.
         knownRules.put("Width", new ConditionRule(MTextSourceToken.INTEGER, UNIT_VALUE_RULE, new KeywordRule(new String[] { "auto", "parent" }, " "), Collate.END));
         knownRules.put("Height", UNIT_VALUE_RULE);
         knownRules.put("vAlign", new KeywordRule(new String[] { VerticalAlignment.BOTTOM.name(), VerticalAlignment.CENTER.toString(), VerticalAlignment.TOP.toString() },
               " "));
         knownRules.put("parStyle", new ParameterRule(MTextSourceToken.STYLE_NAME));
         knownRules.put("Role", new KeywordRule(ElementRoleType.getNames(MTextCommand.TEXTFRAME), getMessages(ElementRoleType.getHintKeys(MTextCommand.TEXTFRAME)), " "));
         knownRules.put("horizontalOverflow", new KeywordRule(OverflowType.getNames(), " "));
         knownRules.put("verticalOverflow", new KeywordRule(OverflowType.getNames(), " "));
         knownRules.put("frameBackgroundColor", new ColorRule(" ", false));
         ArrayList<CommandRule> result = new ArrayList<CommandRule>();
         // Names with no map entry, such as Id and the four frame border names, get null at their
         // index. KeyValuePairRule then skips their value up to the next blank.
         for (int i = 0; i < KEYWORDS_TEXTFRAME_PROPERTY_NAMES.length; i++)
            result.add(knownRules.get(KEYWORDS_TEXTFRAME_PROPERTY_NAMES[i]));
         TEXTFRAME_PROPERTY_RULES = result.toArray(new CommandRule[result.size()]);
      }
      return TEXTFRAME_PROPERTY_RULES;
   }

	/**
	 * Same scheme as the text frame table: built once, cached, one slot per
	 * KEYWORDS_IMAGE_PROPERTY_NAMES entry. 'description' is mapped to null explicitly, so its
	 * value is skipped to the next blank rather than checked.
	 */
	private static CommandRule[] createImagePropertyRules()
	{
		if (IMAGE_PROPERTY_RULES == null) {
			HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();

			knownRules.put("URL", IMAGE_RESOURCE_RULE);
			knownRules.put("Left", UNIT_VALUE_RULE);
			knownRules.put("Top", UNIT_VALUE_RULE);
			// Rotation takes a plain integer with no unit, unlike the position and size properties
			// that use UNIT_VALUE_RULE.
			knownRules.put("Rotation", INTEGER_AND_NOTHING_RULE);
			knownRules.put("AnchorX", new KeywordRule(new String[] { Anchor.Horizontal.ABSOLUTE.name(),
					Anchor.Horizontal.RELATIVE.name() }, " "));
			// The image AnchorY list offers RELATIVE_TOP where the text frame list offers
			// ABSOLUTE_BASELINE.
			knownRules.put("AnchorY", new KeywordRule(new String[] { Anchor.Vertical.ABSOLUTE.name(),
					Anchor.Vertical.RELATIVE.name(), Anchor.Vertical.RELATIVE_TOP.name() }, " "));
			knownRules.put("Width", UNIT_VALUE_RULE);
			knownRules.put("Height", UNIT_VALUE_RULE);
			knownRules.put("Border", BOOLEAN_RULE);
			knownRules.put("Layer", IMAGE_LAYER_KEYWORD_RULE);
			knownRules.put("Hidden", BOOLEAN_RULE);
			knownRules.put("Bottom", UNIT_VALUE_RULE);
			knownRules.put("Wrap", WRAP_KEYWORD_RULE);
			knownRules.put("breakBefore", BREAKTYPE_KEYWORD_RULE);
			knownRules.put("breakAfter", BREAKTYPE_KEYWORD_RULE);
			knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, BOOLEAN_RULE);
			knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, BOOLEAN_RULE);
			knownRules.put("minspace", UNIT_VALUE_RULE);
			knownRules.put("prevwidows", INTEGER_AND_NOTHING_RULE);
			knownRules.put("spaceBeforeResolution", SPACERESOLUTION_KEYWORD_RULE);
			knownRules.put("spaceAfterResolution", SPACERESOLUTION_KEYWORD_RULE);
			knownRules.put("description", null);
			knownRules.put("Role", new KeywordRule(ElementRoleType.getNames(MTextCommand.IMAGE),
					getMessages(ElementRoleType.getHintKeys(MTextCommand.IMAGE)), " "));
			knownRules.put("id", ARBITRARY_PARAMETER);
			knownRules.put("Link", ARBITRARY_PARAMETER);

			ArrayList<CommandRule> result = new ArrayList<CommandRule>();
			for (int i = 0; i < KEYWORDS_IMAGE_PROPERTY_NAMES.length; i++)
				result.add(knownRules.get(KEYWORDS_IMAGE_PROPERTY_NAMES[i]));
			IMAGE_PROPERTY_RULES = result.toArray(new CommandRule[result.size()]);
		}
		return IMAGE_PROPERTY_RULES;
	}

	/**
	 * result[i] is the Messages text for hintKeys[i]. An empty key array gives an empty result.
	 */
	private static String[] getMessages(String[] hintKeys)
	{
		String[] result = new String[hintKeys.length];
		for (int i = 0; i < hintKeys.length; i++)
			result[i] = Messages.getString(hintKeys[i]);
		return result;
	}

	/**
	 * Builds the hint texts parallel to KEYWORDS_IMAGE_PROPERTY_NAMES and caches them. A name
	 * missing from the map would get a null hint at its index.
	 */
	private static String[] createImagePropertyHints()
	{
		if (IMAGE_PROPERTY_HINTS == null) {
			HashMap<String, String> knownRules = new HashMap<String, String>();

			knownRules.put("URL", Messages.getString("MTextSourceLineTokenizer.IMAGE_URL_HINT"));
			knownRules.put("Left", Messages.getString("MTextSourceLineTokenizer.IMAGE_LEFT_HINT"));
			knownRules.put("Top", Messages.getString("MTextSourceLineTokenizer.IMAGE_TOP_HINT"));
			knownRules.put("Rotation", Messages.getString("MTextSourceLineTokenizer.IMAGE_ROTATION_HINT"));
			knownRules.put("AnchorX", Messages.getString("MTextSourceLineTokenizer.IMAGE_ANCHORX_HINT"));
			knownRules.put("AnchorY", Messages.getString("MTextSourceLineTokenizer.IMAGE_ANCHORY_HINT"));
			knownRules.put("Width", Messages.getString("MTextSourceLineTokenizer.IMAGE_WIDTH_HINT"));
			knownRules.put("Height", Messages.getString("MTextSourceLineTokenizer.IMAGE_HEIGHT_HINT"));
			knownRules.put("Border", Messages.getString("MTextSourceLineTokenizer.IMAGE_BORDER_HINT"));
			knownRules.put("Layer", Messages.getString("MTextSourceLineTokenizer.IMAGE_LAYER_HINT"));
			knownRules.put("Hidden", Messages.getString("MTextSourceLineTokenizer.IMAGE_HIDDEN_HINT"));
			knownRules.put("Bottom", Messages.getString("MTextSourceLineTokenizer.IMAGE_BOTTOM_HINT"));
			knownRules.put("Wrap", Messages.getString("MTextSourceLineTokenizer.IMAGE_WRAP_HINT"));
			knownRules.put("breakBefore", Messages.getString("MTextSourceLineTokenizer.IMAGE_BREAK_BEFORE_HINT"));
			knownRules.put("breakAfter", Messages.getString("MTextSourceLineTokenizer.IMAGE_BREAK_AFTER_IMAGE"));
			knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE,
					Messages.getString("MTextSourceLineTokenizer.IMAGE_KEEP_WITH_NEXT_HINT"));
			knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE,
					Messages.getString("MTextSourceLineTokenizer.IMAGE_KEEP_WITH_PREVIOUS_HINT"));
			knownRules.put("minspace", Messages.getString("MTextSourceLineTokenizer.IMAGE_MINSPACE_HINT"));
			knownRules.put("prevwidows", Messages.getString("MTextSourceLineTokenizer.IMAGE_PREV_WIDOWS_HINT"));
			knownRules.put("spaceBeforeResolution",
					Messages.getString("MTextSourceLineTokenizer.IMAGE_SPACE_BEFORE_RESOLUTION_HINT"));
			knownRules.put("spaceAfterResolution",
					Messages.getString("MTextSourceLineTokenizer.IMAGE_SPACE_AFTER_RESOLUTION_HINT"));
			knownRules.put("description", Messages.getString("MTextSourceLineTokenizer.IMAGE_DESCRIPTION_HINT"));
			knownRules.put("id", Messages.getString("MTextSourceLineTokenizer.IMAGE_ID_HINT"));
			knownRules.put("Role", Messages.getString("Property.Role"));
			knownRules.put("Link", Messages.getString("MTextSourceLineTokenizer.IMAGE_LINK_HINT"));

			ArrayList<String> result = new ArrayList<String>();
			for (int i = 0; i < KEYWORDS_IMAGE_PROPERTY_NAMES.length; i++)
				result.add(knownRules.get(KEYWORDS_IMAGE_PROPERTY_NAMES[i]));
			IMAGE_PROPERTY_HINTS = result.toArray(new String[result.size()]);
		}
		return IMAGE_PROPERTY_HINTS;
	}

	/**
	 * Only three properties: Left and Top take unit values, and Layer takes a name from
	 * WatermarkLayerType.getNames(). Built once and cached.
	 */
	private static CommandRule[] createWatermarkPropertyRules()
	{
		if (WATERMARK_PROPERTY_RULES == null) {
			HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();

			knownRules.put("Left", UNIT_VALUE_RULE);
			knownRules.put("Top", UNIT_VALUE_RULE);
			knownRules.put("Layer", new KeywordRule(WatermarkLayerType.getNames(), " "));

			ArrayList<CommandRule> result = new ArrayList<CommandRule>();
			for (int i = 0; i < KEYWORDS_WATERMARK_PROPERTY_NAMES.length; i++)
				result.add(knownRules.get(KEYWORDS_WATERMARK_PROPERTY_NAMES[i]));
			WATERMARK_PROPERTY_RULES = result.toArray(new CommandRule[result.size()]);
		}
		return WATERMARK_PROPERTY_RULES;
	}

	/**
	 * Builds and caches the paragraph value rules in KEYWORDS_PARAGRAPH_PROPERTY_NAMES order.
	 * Names in that array without a map entry get null, so their values are skipped to the next
	 * blank. Map keys must match the array spelling exactly, since HashMap lookup is
	 * case-sensitive.
	 */
	private static CommandRule[] createParagraphPropertyRules()
	{
		if (PARAGRAPH_PROPERTY_RULES == null) {
			HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();

			knownRules.put("style", new ParameterRule(MTextSourceToken.STYLE_NAME));
			knownRules.put("align", new KeywordRule(KEYWORDS_ALIGN, ""));
			knownRules.put("left", UNIT_VALUE_RULE);
			knownRules.put("right", UNIT_VALUE_RULE);
			knownRules.put("first", UNIT_VALUE_RULE);
			knownRules.put("spaceBefore", UNIT_VALUE_RULE);
			knownRules.put("spaceAfter", UNIT_VALUE_RULE);
			knownRules.put("spaceBeforeResolution", SPACERESOLUTION_KEYWORD_RULE);
			knownRules.put("spaceAfterResolution", SPACERESOLUTION_KEYWORD_RULE);
			knownRules.put("keep", BOOLEAN_RULE);
			knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, BOOLEAN_RULE);
			knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, BOOLEAN_RULE);
			knownRules.put("widows", INTEGER_AND_NOTHING_RULE);
			knownRules.put("orphans", INTEGER_AND_NOTHING_RULE);
			knownRules.put("orphans", INTEGER_AND_NOTHING_RULE);
			// The installed dictionaries are read here only once, because the table is cached. The
			// ident 41 command calls createLanguageListRule again each time.
			knownRules.put("language", createLanguageListRule());
			knownRules.put("bullet", new KeywordRule(BulletType.getNames(), ""));
			knownRules.put("bulletchar", ARBITRARY_PARAMETER);
			knownRules.put("bulletfont", createBulletFontRule());
			knownRules.put("bulletprefix", ARBITRARY_PARAMETER);
			knownRules.put("bulletsuffix", ARBITRARY_PARAMETER);
			knownRules.put("bulletvalue", INTEGER_AND_NOTHING_RULE);
			knownRules.put("bulletlevel", new KeywordRule(BULLET_LEVEL_NAMES, ""));
			knownRules.put("bulletcolor", new ColorRule(" ", false));
			knownRules.put("bulletbgcolor", new ColorRule(" ", false));
			// 'font' takes a full Font(name,size,attributes) definition from createFontDefRule.
			// 'bulletfont' takes the font(name,size,styles) form of createBulletFontRule.
			knownRules.put("font", createFontDefRule());
			knownRules.put("minspace", UNIT_VALUE_RULE);
			knownRules.put("color", new ColorRule(" ", false));
			knownRules.put("textbgcolor", new ColorRule(" ", false));
			knownRules.put("TopDistance", UNIT_VALUE_RULE);
			knownRules.put("underlineInTabs", BOOLEAN_RULE);
			knownRules.put("ReduceMultipleBlanks", BOOLEAN_RULE);
			knownRules.put("breakBefore", BREAKTYPE_KEYWORD_RULE);
			knownRules.put("breakAfter", BREAKTYPE_KEYWORD_RULE);
			knownRules.put("nextCaseCorrection", new KeywordRule(KEYWORDS_CASECORRECTION, ""));
			// tabs takes a bracketed, comma-separated list of tab stops, each made of alignment
			// letter, blank, position, blank and underline style.
			knownRules.put("tabs", new TabstopArrayRule());
			knownRules.put("firstlevelbulletdot", BOOLEAN_RULE);
			// bulletsize is the one integer property here that allows a decimal point; it reports
			// ',' as its delimiter.
			knownRules.put("bulletsize", new IntegerRule(",", true));
			knownRules.put("bulletgraphic", new KeywordRule(GraphicsBulletType.getNames(), " "));
			knownRules.put("lineSpacing", UNIT_VALUE_RULE);
			knownRules.put("hyphenation", new KeywordRule(OnOffType.getNames(), " "));
			knownRules.put("spellcheck", new KeywordRule(OnOffType.getNames(), " "));
			knownRules.put("Role", new KeywordRule(ElementRoleType.getNames(MTextCommand.PAR),
					getMessages(ElementRoleType.getHintKeys(MTextCommand.PAR)), " "));
			knownRules.put("id", ARBITRARY_PARAMETER);
			knownRules.put("prevwidows", INTEGER_AND_NOTHING_RULE);
			knownRules.put("frameBackgroundColor", new ColorRule(" ", false));
			knownRules.put("frameThroughSpacing", BOOLEAN_RULE);

			knownRules.put("link", createLinkStyleRule());

			ArrayList<CommandRule> result = new ArrayList<CommandRule>();
			for (int i = 0; i < KEYWORDS_PARAGRAPH_PROPERTY_NAMES.length; i++)
				result.add(knownRules.get(KEYWORDS_PARAGRAPH_PROPERTY_NAMES[i]));
			PARAGRAPH_PROPERTY_RULES = result.toArray(new CommandRule[result.size()]);
		}
		return PARAGRAPH_PROPERTY_RULES;
	}

	/**
	 * The cached layout table, looked up by the fully lower-cased name because
	 * getAllSectionPropertyRules uses lower-cased keys. For example, 'abcDef' is looked up as
	 * 'abcdef'.
	 */
	private static CommandRule[] createLayoutPropertyRules()
	{
		if (LAYOUT_PROPERTY_RULES == null) {
			final HashMap<String, CommandRule> knownRules = getAllSectionPropertyRules(true);

			ArrayList<CommandRule> result = new ArrayList<CommandRule>();
			for (int i = 0; i < KEYWORDS_LAYOUT_PROPERTY_NAMES.length; i++)
				result.add(knownRules.get(KEYWORDS_LAYOUT_PROPERTY_NAMES[i].toLowerCase()));
			LAYOUT_PROPERTY_RULES = result.toArray(new CommandRule[result.size()]);
		}
		return LAYOUT_PROPERTY_RULES;
	}

	/**
	 * Unlike the layout table, this one is rebuilt on every call. The output tray and paper source
	 * names are therefore read from the formatter configuration each time a section rule is made.
	 */
	private static CommandRule[] createSectionPropertyRules()
	{
		final HashMap<String, CommandRule> knownRules = getAllSectionPropertyRules(false);
		ArrayList<CommandRule> result = new ArrayList<CommandRule>();
		for (int i = 0; i < KEYWORDS_SECTION_PROPERTY_NAMES.length; i++)
			result.add(knownRules.get(KEYWORDS_SECTION_PROPERTY_NAMES[i].toLowerCase()));
		return result.toArray(new CommandRule[result.size()]);
	}

    /**
     * Tests only the character at the cursor, through TokenizerState.isToken; the cursor does not
     * move.
     */
    private static class TokenCondition extends Condition {
        private final MTextSourceToken mConditionToken;

        TokenCondition(MTextSourceToken conditionToken) {
            mConditionToken = conditionToken;
        }

        @Override
        boolean isTrue(TokenizerState state) {
            // isToken throws for token types it has no character test for. Only BLANK,
            // TARGET_VARIABLE, VARIABLE, COMMA, MODEL_NAME, INTEGER, the two brackets and
            // DATA_MODEL_PATH may be used here.
            return state.isToken(mConditionToken);
        }
    }

    /**
     * Like a looping RepeatRule, but the condition is checked against the cursor before each pass.
     * The list stops as soon as the stop character is reached and leaves it for the rule that
     * follows.
     */
    private static class RepeatUntilRule extends CommandRule {
        private final CommandRule[] mRepeat;
        private final Condition mLoop;

        RepeatUntilRule(CommandRule[] repeat, Condition loop) {
            mRepeat = repeat;
            mLoop = loop;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            // At the end of the text currentChar() yields 0, which matches no test. The loop then
            // relies on one of its rules returning a zero-length proposal.
            while (!mLoop.isTrue(state)) {
                for (int i = 0; i < mRepeat.length; i++) {
                    SourceLineToken result = mRepeat[i].getTokenAt(state, position);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Maps lower-cased DocumentSectionProperty names to value rules. With layout set, only the
     * properties outside the !layout blocks get entries. A key put twice keeps its last rule: in
     * section mode LAYOUT ends as the bracketed occurrence list, in layout mode as a plain layout
     * name.
     */
    private static HashMap<String, CommandRule> getAllSectionPropertyRules(boolean layout) {
        HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();
        if (!layout) {
            knownRules.put(DocumentSectionProperty.BREAK_BEFORE.getName().toLowerCase(),
                    new KeywordRule(SECTION_PAGEBREAK_TYPES, " "));
            knownRules.put(DocumentSectionProperty.BREAK_AFTER.getName().toLowerCase(),
                    new KeywordRule(SECTION_PAGEBREAK_TYPES, " "));
            knownRules.put(DocumentSectionProperty.COLLATE.getName().toLowerCase(), BOOLEAN_RULE);
            knownRules.put(DocumentSectionProperty.COLUMN_COUNT.getName().toLowerCase(),
                    INTEGER_AND_BLANK_RULE);
            knownRules.put(DocumentSectionProperty.COLUMN_GAP.getName().toLowerCase(),
                    UNIT_VALUE_RULE);
            knownRules.put(DocumentSectionProperty.COLUMN_LEFTS.getName().toLowerCase(),
                    new UnitValueArrayRule());
            knownRules.put(DocumentSectionProperty.COLUMNS_RIGHT_MARGIN.getName().toLowerCase(),
                    UNIT_VALUE_RULE);
            knownRules.put(DocumentSectionProperty.ATTACHMENT_URL.getName().toLowerCase(),
                    new ResourceNameRule(MTextSourceToken.ATTACHMENT_RESOURCE));
        }

        // Valid in sections and layouts alike, as are all entries outside the !layout blocks.
        knownRules.put(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT.getName().toLowerCase(),
                UNIT_VALUE_RULE);

        if (!layout) {
            knownRules.put(DocumentSectionProperty.COPIES.getName().toLowerCase(),
                    INTEGER_AND_BLANK_RULE);
            knownRules.put(DocumentSectionProperty.DEFAULT_TABSTOP.getName().toLowerCase(),
                    UNIT_VALUE_RULE);
            knownRules.put(DocumentSectionProperty.DESCRIPTION.getName().toLowerCase(),
                    ARBITRARY_PARAMETER);
            knownRules.put(
                    DocumentSectionProperty.DUPLEX_MODE.getName().toLowerCase(),
                    new KeywordRule(new String[] { DuplexMode.DUPLEX_LONG_EDGE.toMTextString(),
                            DuplexMode.DUPLEX_SHORT_EDGE.toMTextString(),
                            DuplexMode.SEMI_DUPLEX_LONG_EDGE.toMTextString(),
                            DuplexMode.SEMI_DUPLEX_SHORT_EDGE.toMTextString(),
                            DuplexMode.SIMPLEX.toMTextString() }, " "));
        }

        knownRules.put(DocumentSectionProperty.FOOTER.getName().toLowerCase(),
                MODEL_NAME_OR_NONE_RULE);
        knownRules.put(DocumentSectionProperty.FOOTER_HEIGHT.getName().toLowerCase(), UNIT_VALUE_RULE);
        knownRules.put(DocumentSectionProperty.HEADER.getName().toLowerCase(),
                MODEL_NAME_OR_NONE_RULE);
        knownRules.put(DocumentSectionProperty.HEADER_HEIGHT.getName().toLowerCase(),
                UNIT_VALUE_RULE);
        knownRules.put(DocumentSectionProperty.LANDSCAPE.getName().toLowerCase(), BOOLEAN_RULE);
        knownRules.put(DocumentSectionProperty.BOTTOM_INSET.getName().toLowerCase(),
                UNIT_VALUE_RULE);
        knownRules.put(DocumentSectionProperty.LEFT_INSET.getName().toLowerCase(), UNIT_VALUE_RULE);
        knownRules.put(DocumentSectionProperty.RIGHT_INSET.getName().toLowerCase(),
                UNIT_VALUE_RULE);
        knownRules.put(DocumentSectionProperty.TOP_INSET.getName().toLowerCase(), UNIT_VALUE_RULE);
        knownRules.put(DocumentSectionProperty.MEDIUM_MAP.getName().toLowerCase(),
                ARBITRARY_PARAMETER);
        if (!layout) {
            // Output tray choices are the symbolic names from the formatter configuration, read
            // each time this map is built.
            List<String> symbolicOutputTrayNames = UI.getInstance().getFormatterConfiguration()
                    .getGlobal().getSymbolicOutputTrayNames();
            String names[] = symbolicOutputTrayNames.toArray(new String[symbolicOutputTrayNames
                    .size()]);
            knownRules.put(DocumentSectionProperty.OUTPUT_TRAY.getName().toLowerCase(),
                    new KeywordRule(names, " "));
            knownRules.put(DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY.getName().toLowerCase(),
                    new KeywordRule(new String[] { "NextPage", "CurrentPage" }, " "));
            knownRules.put(DocumentSectionProperty.PAGE_SIDE.getName().toLowerCase(),
                    new KeywordRule(new String[] { PageSide.FRONT.toMTextString(),
                            PageSide.BACK.toMTextString(), PageSide.NEXT.toMTextString() }, " "));
        }
        knownRules.put(DocumentSectionProperty.PAGE_LEFT_INSET.getName().toLowerCase(),
                UNIT_VALUE_RULE);
        knownRules.put(DocumentSectionProperty.PAGE_TOP_INSET.getName().toLowerCase(),
                UNIT_VALUE_RULE);
        // Page sizes are sorted with the UI's lexical comparator. The TreeSet also drops any name
        // that comparator considers equal to one already present.
        Set<String> pageSizes = new TreeSet<String>(UI.getInstance().getLexicalComparator());
        Iterator<PageSize> it = PageSize.list();
        while (it.hasNext()) {
            pageSizes.add(it.next().toMTextString());
        }
        // A '(' at the cursor means an explicit width and height pair read by POINT_VALUE_RULE;
        // otherwise a named page size is expected. NEVER means the two are not merged at the end
        // of the text.
        knownRules.put(DocumentSectionProperty.PAGE_SIZE.getName().toLowerCase(), new ConditionRule(
                MTextSourceToken.LEFT_BRACKET, POINT_VALUE_RULE, new KeywordRule(
                        pageSizes.toArray(new String[pageSizes.size()]), " "), Collate.NEVER));
        if (!layout) {
            List<String> symbolicPaperSourceNames = UI.getInstance().getFormatterConfiguration()
                    .getGlobal().getSymbolicPaperSourceNames();
            String names[] = symbolicPaperSourceNames
                    .toArray(new String[symbolicPaperSourceNames.size()]);
            knownRules.put(DocumentSectionProperty.PAPER_SOURCE.getName().toLowerCase(),
                    new KeywordRule(names, " "));
            knownRules.put(DocumentSectionProperty.LAYOUT.getName().toLowerCase(),
                    ARBITRARY_PARAMETER);
        }
        knownRules.put(DocumentSectionProperty.WATERMARK.getName().toLowerCase(),
                createWatermarkRule());
        if (!layout) {
            knownRules.put(DocumentSectionProperty.PAGE_NUMBER_START.getName().toLowerCase(),
                    INTEGER_AND_BLANK_RULE);
            knownRules.put(DocumentSectionProperty.FOOTER_ON_LAST_PAGE.getName().toLowerCase(),
                    BOOLEAN_RULE);
            knownRules.put(DocumentSectionProperty.KEEP.getName().toLowerCase(), BOOLEAN_RULE);
            knownRules.put(DocumentSectionProperty.MIN_SPACE.getName().toLowerCase(),
                    UNIT_VALUE_RULE);
            knownRules.put(DocumentSectionProperty.PARAGRAPH_STYLE.getName().toLowerCase(),
                    new ParameterRule(MTextSourceToken.STYLE_NAME));
            // Replaces the plain parameter rule put for LAYOUT above, since HashMap.put keeps the
            // later value.
            knownRules.put(DocumentSectionProperty.LAYOUT.getName().toLowerCase(),
                    createLayoutParameterRule(false));
            knownRules.put(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT.getName().toLowerCase(),
                    createLayoutParameterRule(true));
            knownRules.put(DocumentSectionProperty.OPTIONAL.getName().toLowerCase(), BOOLEAN_RULE);
            knownRules.put(DocumentSectionProperty.OPTIONAL_GROUP_ID.getName().toLowerCase(),
                    ARBITRARY_PARAMETER);
            knownRules.put(DocumentSectionProperty.ID.getName().toLowerCase(), ARBITRARY_PARAMETER);
            knownRules.put(DocumentSectionProperty.ROLE.getName().toLowerCase(), new KeywordRule(
                    ElementRoleType.getNames(MTextCommand.SECTION), getMessages(ElementRoleType
                            .getHintKeys(MTextCommand.SECTION)), " "));
            knownRules.put(DocumentSectionProperty.PRODUCE_ENDNOTES.getName().toLowerCase(),
                    BOOLEAN_RULE);
        }
        if (layout) {
            knownRules.put(DocumentSectionProperty.LAYOUT.getName().toLowerCase(),
                    new ParameterRule(MTextSourceToken.LAYOUT_NAME));
        }
        return knownRules;
    }

    /**
     * Reads '(' and then entries of occurrence keyword, blank and layout name, separated by
     * commas, until the cursor stands on ')', and finally the ')'. includeLast is passed to
     * SectionLayoutOccurenceType.mtextValues to choose the occurrence words offered.
     */
    private static CommandRule createLayoutParameterRule(boolean includeLast) {
        return new RepeatRule(new CommandRule[] {
                LEFT_BRACKET_RULE,
                new RepeatUntilRule(new CommandRule[] {
                        new ConditionRule(MTextSourceToken.COMMA, SEPARATOR_RULE, null,
                                Collate.NEVER),
                        new KeywordRule(
                                SectionLayoutOccurenceType.mtextValues(includeLast), " "),
                        BLANK_RULE, new ParameterRule(MTextSourceToken.LAYOUT_NAME) }, new TokenCondition(
                        MTextSourceToken.RIGHT_BRACKET)), RIGHT_BRACKET_RULE }, false);
    }

    /**
     * Reads '(' boolean ',' color ')' once, in that order; the color reports a blank as its
     * delimiter.
     */
    private static CommandRule createLinkStyleRule() {
        return new RepeatRule(new CommandRule[] { LEFT_BRACKET_RULE, BOOLEAN_RULE, SEPARATOR_RULE,
                new ColorRule(" ", false), RIGHT_BRACKET_RULE }, false);
    }

    /**
     * Reads Font, '(', a font name, ',', a size that may carry a decimal point, and then either
     * ')' or one or more comma-and-attribute steps. The inner loop repeats until a token is
     * returned.
     */
    private static CommandRule createFontDefRule() {
        return new RepeatRule(
                new CommandRule[] {
                        new KeywordRule(new String[] { "Font" }, "("),
                        new SeparatorRule(MTextSourceToken.LEFT_BRACKET, '('),
                        FONT_NAME_RULE,
                        SEPARATOR_RULE,
                        new IntegerRule(",", true),
                        new ConditionRule(MTextSourceToken.RIGHT_BRACKET, RIGHT_BRACKET_RULE,
                                new RepeatRule(new CommandRule[] { SEPARATOR_RULE,
                                        createRepeatFontAttributeRule() }), Collate.NEVER) }, false);
    }

    /**
     * Inner loop: an attribute keyword, reporting ',' as its next delimiter, followed by either
     * ')' when the cursor is on one or a ','.
     */
    private static RepeatRule createRepeatFontAttributeRule() {
        return new RepeatRule(new CommandRule[] {
                new KeywordRule(new String[] { "bold", "italic", "underline", "reverse",
                        "subscript", "superscript", "strikeout", "bookmark",
                        CommandParameterParser.PARAM_HIDDEN_LOWERCASE, "disablelinebreaks" }, ","),
                new ConditionRule(MTextSourceToken.RIGHT_BRACKET, RIGHT_BRACKET_RULE,
                        SEPARATOR_RULE, Collate.NEVER) });
    }

    /**
     * Wraps a Collator for the locale, so objects of any type are ordered by their toString()
     * text. It sorts form-field properties, font styles and color names.
     */
    private static Comparator createComparator(Locale locale) {
        final Collator collator = Collator.getInstance(locale);
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return collator.compare(o1.toString(), o2.toString());
            }
        };
    }

    /**
     * Bullet font form: 'font', '(', a font name, ',', an integer, ',', and then style keywords
     * separated by commas, looping until a token is returned. The style list is sorted by the
     * default locale's collation, so proposals appear in that language's alphabetical order.
     */
    private static CommandRule createBulletFontRule() {
        ArrayList<CommandRule> result = new ArrayList<CommandRule>();
        result.add(new KeywordRule(new String[] { "font" }, "("));
        result.add(LEFT_BRACKET_RULE);
        result.add(new FontNameRule());
        result.add(SEPARATOR_RULE);
        result.add(INTEGER_AND_COMMA_RULE);
        result.add(SEPARATOR_RULE);
        ArrayList<String> fontStyles = new ArrayList<String>();
        fontStyles.add("bold");
        fontStyles.add("italic");
        fontStyles.add("underline");
        fontStyles.add("bookmark");
        fontStyles.add("reverse");
        fontStyles.add("subscript");
        fontStyles.add("superscript");
        fontStyles.add("strikeout");
        fontStyles.add(CommandParameterParser.PARAM_HIDDEN_LOWERCASE);
        Collections.sort(fontStyles, createComparator(Locale.getDefault()));
        result.add(new RepeatRule(new CommandRule[] {
                new KeywordRule(fontStyles.toArray(new String[fontStyles.size()]), ""),
                SEPARATOR_RULE }));
        return new RepeatRule(result.toArray(new CommandRule[result.size()]), false);
    }

    /**
     * Reads '(' model name ',' x ',' y, then either ')' or ',' layer keyword ')'. At the end of
     * the text both the closing bracket and the layer branch are proposed together.
     */
    private static CommandRule createWatermarkModelRule() {
        ArrayList<CommandRule> result = new ArrayList<CommandRule>();
        result.add(LEFT_BRACKET_RULE);
        // The model name reports ',' as still to type, because the x and y positions follow.
        result.add(new ModelNameRule(false, ","));
        result.add(SEPARATOR_RULE);
        result.add(UNIT_VALUE_RULE);
        result.add(SEPARATOR_RULE);
        result.add(UNIT_VALUE_RULE);
        CharRule rbRule = new CharRule(')', MTextSourceToken.RIGHT_BRACKET);
        result.add(new ConditionRule(MTextSourceToken.RIGHT_BRACKET, rbRule, new RepeatRule(
                new CommandRule[] { SEPARATOR_RULE,
                        new KeywordRule(new String[] { "Background", "BehindText", "AboveText" }, ")"),
                        rbRule }, false), Collate.END));
        return new RepeatRule(result.toArray(new CommandRule[result.size()]), false);
    }

    /**
     * There are three branches. A '(' at the cursor starts a bracketed model. A word at the cursor
     * beginning with 'n' gets the keyword none, since the CURRENT test is a prefix match and 'n',
     * 'no' and 'none' all pass. Anything else gets none or '()'.
     */
    private static CommandRule createWatermarkRule() {
        Condition[] conditions = { new TokenCondition(MTextSourceToken.LEFT_BRACKET),
                new SubstringCondition(SubstringConditionType.CURRENT, "n") };
        CommandRule[] rules = { createWatermarkModelRule(),
                new KeywordRule(new String[] { "none" }, " "),
                new KeywordRule(new String[] { "none", "()" }, " ") };
        return new ConditionRule(conditions, rules, Collate.END);
    }

    /**
     * Positional list parallel to KEYWORDS_TABLE_PROPERTY_NAMES. spaceAfter and spaceBefore take
     * unit values, widths a unit array, rows and cols integers, left a unit value, style a border,
     * bgColor a color and columnColors a color array. It continues through the style names,
     * integers and booleans down to vAlign, minspace, Role and the id.
     */
    private static CommandRule[] createTablePropertyRules() {
        return new CommandRule[] { UNIT_VALUE_RULE, UNIT_VALUE_RULE, new UnitValueArrayRule(),
                INTEGER_AND_NOTHING_RULE, INTEGER_AND_NOTHING_RULE, UNIT_VALUE_RULE,
                BORDER_STYLE_RULE, new ColorRule(" ", false), new ColorArrayRule(),
                new ParameterRule(MTextSourceToken.STYLE_NAME),
                new ParameterRule(MTextSourceToken.STYLE_NAME), INTEGER_AND_NOTHING_RULE,
                INTEGER_AND_NOTHING_RULE, BOOLEAN_RULE, BOOLEAN_RULE, BOOLEAN_RULE,
                new KeywordRule(VerticalAlignment.names(), " "), UNIT_VALUE_RULE,
                new KeywordRule(ElementRoleType.getNames(MTextCommand.TABLE), getMessages(ElementRoleType
						.getHintKeys(MTextCommand.TABLE)), " "),
                ARBITRARY_PARAMETER };
    }

    /**
     * Place of an inline command in the line: the command recognised at its '<', the index of that
     * '<', and the index of the next '>', or -1 when none follows.
     */
    private static class MTextInlineCommandInfo
    {
        private final MTextInlineCommand mCommand;
        private final int mStart;
        private final int mEnd;

        MTextInlineCommandInfo(MTextInlineCommand command, int start, int end)
        {
            this.mCommand = command;
            this.mStart = start;
            this.mEnd = end;
        }

        public MTextInlineCommand getCommand()
        {
            return mCommand;
        }

        public int getStart()
        {
            return mStart;
        }

        public int getEnd()
        {
            return mEnd;
        }
    }

    /**
     * Reads a name that starts with the given character up to a blank, comma, '=' or ';'; see
     * expectDataProvider. The token reports no delimiter.
     */
    private static class DataProviderRule extends CommandRule
    {
        private final MTextSourceToken mToken;
        private final char mFirstCharacter;

        DataProviderRule(char firstCharacter, MTextSourceToken token)
        {
            this.mFirstCharacter = firstCharacter;
            mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position)
        {
            return state.expectDataProvider(mFirstCharacter, mToken, position);
        }
    }

    private static CommandRule[] createTableRowPropertyRules()
    {
        return new CommandRule[] {
                                  // width
                                  INTEGER_AND_NOTHING_RULE,
                                  // border
                                  BORDER_STYLE_RULE,
                                  // background-color
                                  new ColorRule(" ", false),
                                  // style-name
                                  new ParameterRule(MTextSourceToken.STYLE_NAME),
                                  // first row
                                  BOOLEAN_RULE,
                                  // last row
                                  BOOLEAN_RULE,
                                  // vertical-align
                                  new KeywordRule(VerticalAlignment.names(), " "),
                                  // role
                                  new KeywordRule(ElementRoleType.getNames(MTextCommand.ROW),
                                                  getMessages(ElementRoleType.getHintKeys(MTextCommand.ROW)),
                                                  " "),
                                  // role name
                                  ARBITRARY_PARAMETER, };
    }

    /**
     * Parallel to KEYWORDS_TABLE_CELL_PROPERTY_NAMES. The null entries make KeyValuePairRule skip
     * those values up to the next blank, and span reports a blank as its delimiter.
     */
    private static CommandRule[] createTableCellPropertyRules()
    {
        return new CommandRule[] {
                                  // the first four properties have no rule
                                  null,
                                  null,
                                  null,
                                  null,
                                  INTEGER_AND_NOTHING_RULE,
                                  // border
                                  BORDER_STYLE_RULE,
                                  // background-color
                                  new ColorRule(" ", false),
                                  // style-name
                                  new ParameterRule(MTextSourceToken.STYLE_NAME),
                                  // vertical-align
                                  new KeywordRule(VerticalAlignment.names(), " "),
                                  INTEGER_AND_BLANK_RULE,
                                  // role
                                  new KeywordRule(ElementRoleType.getNames(MTextCommand.CELL),
                                                  getMessages(ElementRoleType.getHintKeys(MTextCommand.CELL)),
                                                  " "),
                                  // role name
                                  ARBITRARY_PARAMETER, };
    }


    /**
     * Value of with=: '(' followed by '$a AS $b' pairs, each closed by ')' or followed by ',' and
     * another pair. The inner loop repeats until a token is returned.
     */
    private CommandRule createWithArrayCommandRule()
    {
        return new RepeatRule(new CommandRule[] {
                                                 // "("
                                                 new SeparatorRule(MTextSourceToken.LEFT_BRACKET, '('),

                                                 new RepeatRule(new CommandRule[] {
                                                                                   // $a AS $b
                                                                                   new DataProviderRule('$',
                                                                                                        MTextSourceToken.DATA_PROVIDER),
                                                                                   BLANK_RULE,
                                                                                   new KeywordRule(new String[] { "AS" },
                                                                                                   " "),
                                                                                   BLANK_RULE,
                                                                                   new DataProviderRule('$',
                                                                                                        MTextSourceToken.DATA_PROVIDER),
                                                                                   // optional ")"
                                                                                   new ConditionRule(MTextSourceToken.RIGHT_BRACKET,
                                                                                                     RIGHT_BRACKET_RULE,
                                                                                                     SEPARATOR_RULE,
                                                                                                     Collate.NEVER) },
                                                                true) }, false);
    }

    /**
     * Picks rules by inline command ident. -1 means no command is recognised yet, so the words of
     * all inline commands are proposed. Idents 1 to 4 each get their command's keyword, a blank
     * and that command's value rule. Other idents get an empty array.
     */
    CommandRule[] getInlineCommandRules(MTextInlineCommandInfo info)
    {
        MTextInlineCommand command = info.getCommand();

        ArrayList<CommandRule> result = new ArrayList<CommandRule>();

        switch (command.getIdent()) {
            case -1: {
                // choose command
                ArrayList<String> commands = new ArrayList<String>();
                ArrayList<CommandRule> next = new ArrayList<CommandRule>();

                ArrayList<String> hints = new ArrayList<String>();

                for (MTextInlineCommand cmd : MTextInlineCommand.ALL_COMMANDS) {
                    String value = cmd.getValue();

                    // Hints are looked up with the command's own value, before the lower-casing
                    // below.
                    hints.add(Messages.getString("InlineCommand." + value));

                    // Values longer than two characters are proposed in lower case; shorter ones
                    // keep their case.
                    if (value.length() > 2) {
                        value = value.toLowerCase();
                    }

                    // A command that takes parameters is proposed with a trailing blank and is
                    // followed by BLANK_RULE; one without is followed by '>'. The next list grows
                    // in step with commands, so index i of both belongs to the same command.
                    if (cmd.isSupportsParams()) {
                        value = value + " ";
                        next.add(BLANK_RULE);
                    } else {
                        next.add(GREATER_THAN_RULE);
                    }

                    commands.add(value);
                }

                // '>' is the default delimiter offered after a command word.
                KeywordRule keywordRule =
                    new KeywordRule(commands.toArray(new String[commands.size()]),
                                    hints.toArray(new String[hints.size()]), ">");

                // With partial matching, proposals continue while the typed word is only a prefix
                // of some command, even if it equals a shorter one.
                keywordRule.setPartialMatch(true);

                // When a command word matches, KeyValuePairRule takes the separator from the
                // keyword rule's '>' default. It does not check '>', so the value rule at that
                // index, blank or '>', reads the next character. With no match, the ' ' separator
                // applies.
                KeyValuePairRule rule =
                    new KeyValuePairRule(keywordRule, next.toArray(new CommandRule[next.size()]), ' ');

                result.add(rule);

                break;
            }

            case 1:

                // Ident 1 is paired with MTextInlineCommand.IMG's keyword, and its parameters are
                // the key=value list of createInlineImgRule.
                result.add(new KeywordRule(new String[] { MTextInlineCommand.IMG.getValue().toLowerCase() }, " "));
                result.add(BLANK_RULE);
                result.add(createInlineImgRule());
                break;

            case 2:
                result.add(new KeywordRule(new String[] { MTextInlineCommand.LINK.getValue().toLowerCase() }, " "));
                result.add(BLANK_RULE);
                result.add(ARBITRARY_PARAMETER);
                break;

            case 3:
                result.add(new KeywordRule(new String[] { MTextInlineCommand.NOTE.getValue().toLowerCase() }, " "));
                result.add(BLANK_RULE);
                result.add(new ExpressionRule(MTextSourceToken.NOTE_REFERENCE, ">"));
                break;

            case 4:
                result.add(new KeywordRule(new String[] { MTextInlineCommand.STYLE.getValue().toLowerCase() }, " "));
                result.add(BLANK_RULE);
                result.add(new ExpressionRule(MTextSourceToken.STYLE_NAME, ">"));
                break;

            default:
                break;
        }

        return result.toArray(new CommandRule[result.size()]);
    }

    /**
     * Keywords, hints and rules are appended in lockstep, so index i of each list belongs to the
     * same inline image property, which KeyValuePairRule relies on. The result loops over the pair
     * and an optional blank until a token is returned.
     */
    CommandRule createInlineImgRule()
    {
        ArrayList<String> keywords = new ArrayList<String>();
        ArrayList<String> hints = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        keywords.add(InlineImageProperties.URL.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageUrl"));
        rules.add(IMAGE_RESOURCE_RULE);
        keywords.add(InlineImageProperties.WIDTH.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageWidth"));
        rules.add(UNIT_VALUE_RULE);
        keywords.add(InlineImageProperties.HEIGHT.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageHeight"));
        rules.add(UNIT_VALUE_RULE);
        keywords.add(InlineImageProperties.BASELINE_SHIFT.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageBaselineShift"));
        rules.add(UNIT_VALUE_RULE);
        keywords.add(InlineImageProperties.BORDER.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageBorder"));
        rules.add(BOOLEAN_RULE);
        keywords.add(InlineImageProperties.DESCRIPTION.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageDescription"));
        rules.add(ARBITRARY_PARAMETER);
        keywords.add(InlineImageProperties.HIDDEN.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageHidden"));
        rules.add(BOOLEAN_RULE);
        keywords.add(InlineImageProperties.ID.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageID"));
        rules.add(ARBITRARY_PARAMETER);
        keywords.add(InlineImageProperties.LINK.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageLine"));
        rules.add(ARBITRARY_PARAMETER);
        keywords.add(InlineImageProperties.ROLE.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageRole"));
        rules.add(new KeywordRule(ElementRoleType.getNames(MTextCommand.IMAGE),
                                  getMessages(ElementRoleType.getHintKeys(MTextCommand.IMAGE)),
                                  ""));
        keywords.add(InlineImageProperties.ROTATION.getName());
        hints.add(Messages.getString("MTextSourceLineTokenizer.InlineImageRotation"));
        rules.add(INTEGER_AND_NOTHING_RULE);

        KeyValuePairRule keyValuePairRule =
            new KeyValuePairRule(new KeywordRule(keywords, hints, "="), rules.toArray(new CommandRule[rules.size()]));

        return new RepeatRule(new CommandRule[] {
                                                 // key-value pair
                                                 keyValuePairRule,
                                                 // optional blank
                                                 BLANK_RULE });
    }

   /**
    * Describes a specific rule that must hold at the current tokenizer state in order that a condition rule becomes true.
    */
   private abstract static class Condition {

      abstract boolean isTrue(final TokenizerState state);
   }

   /**
    * Rule for a target variable followed by the specified delimiter.
    */
   private static class VariableRule extends CommandRule {
      /**
       * Same reading as TargetVariableRule, but the token is typed VARIABLE.
       */
      private final String mDelimiter;

      VariableRule (final  String delimiter) {
         mDelimiter = delimiter;
      }

      @Override
      SourceLineToken getTokenAt(final  TokenizerState state, final  int position) {
         return state.expectTargetVariable(position, MTextSourceToken.VARIABLE, mDelimiter);
      }
   }

   /**
    * Rule that describes the structure of an MText command depending on its command id.
    * The rule contains an array of {@link CommandRule} objects. Each such object describes the structure of a part
    * of the command.
    *
    * @param command
    *           the MText command
    *
    * @return
    *           the rule; <code>null</code> if no specific rule is specified for the command
    */
   CommandRule[] getCommandRules(final MTextCommand command) {

      // Each case returns rules that run in sequence on the shared state, and the case numbers are
      // MTextCommand idents. Idents without a case return null, while the listed idents without
      // parameters return an empty array; getExpectedTokenAt then moves on to its later steps in
      // both cases.
      final ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
      switch (command.getIdent()) {
      case 1:
         rules.add(  new KeywordRule (  KEYWORDS_BEGIN_END, ""));
         break;

      case 2:
      case 18:
      case 19:
      case 31:
      case 52:
      case 53:
      case 95:
      case 98:
      case 108:
         // These idents take a single target variable, '*name', with nothing after it.
         rules.add(  TARGET_VARIABLE_NODELIM_RULE);
         break;

      case 3:
      case 22:
      case 60:
      case 94:
      case 103:
         // Target variable, comma, then an expression.
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 4:
         // Two model names separated by a comma. The first reports ',' as still to type.
         rules.add(  new ModelNameRule (  false, ","));
         rules.add(  SEPARATOR_RULE);
         rules.add(  MODEL_NAME_RULE);
         break;

      case 5:
      case 6:
      case 43:
      case 63:
      case 65:
      case 66:
         // Target variable, comma, a deprecated comparison word such as EQ, a blank, then the
         // compared expression.
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  new KeywordRule (  KEYWORDS_CONDITION_DEPRECATED, KEYWORDS_CONDITION_DEPRECATED_HINTS, ""));
         rules.add(  BLANK_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 7:
         rules.add(  EXPRESSION_RULE);
         break;

      case 8:
      case 106:
         // A '#' at the cursor means a model name. Otherwise START, END or EXIT follows, then a
         // comma and the model name. At the end of the text both branches are proposed.
         rules.add(  new ConditionRule (  MTextSourceToken.MODEL_NAME, MODEL_NAME_RULE,
                                          new RepeatRule (  new CommandRule[] {new KeywordRule (  KEYWORDS_START_END_EXIT, ""),
                                               SEPARATOR_RULE,
                                                MODEL_NAME_RULE},
                                                            false),
                                          Collate.END));
         break;

      case 9:
         rules.add(  new KeywordRule (  KEYWORDS_END, ""));
         break;

      case 10:
         rules.add(  MODEL_NAME_RULE);
         // Model name, then any number of blank-plus-keyword steps from KEYWORDS_COMMAND_BSM; the
         // loop continues until a token is returned.
         rules.add(  new RepeatRule (  new CommandRule[] {
               new SeparatorRule (  MTextSourceToken.BLANK, ' '),
               new KeywordRule (  KEYWORDS_COMMAND_BSM, KEYWORDS_COMMAND_BSM_HINTS, " ")}));
         break;

      case 12:
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  new KeywordRule (  KEYWORDS_COMMAND_CHK, KEYWORDS_COMMAND_CHK_HINTS, ""));
         break;

      case 13:
         // Keyword 1 or BREAK, then blank and integer repeated as often as they occur.
         rules.add(  new KeywordRule (  new String[] {"1", "BREAK"}, " "));
         rules.add(  new RepeatRule (  new CommandRule[] {BLANK_RULE, INTEGER_AND_BLANK_RULE}));
         break;

      case 14:
         rules.add(  new KeywordRule (  new String[] {"1", "2"}, " "));
         rules.add(  new RepeatRule (  new CommandRule[] {BLANK_RULE, INTEGER_AND_BLANK_RULE}));
         break;

      case 15:
      case 32:
      case 68:
         // ON or OFF and a blank. The allow= key is offered only when the line contains 'ON'; the
         // check is case-sensitive and covers the whole line, not just the text after the cursor.
         rules.add(  new KeywordRule (  KEYWORDS_ON_OFF, ""));
         rules.add(  BLANK_RULE);

         rules.add(  new ConditionRule (  new Condition[] {new SubstringCondition (  SubstringConditionType.CONTAINS, "ON")},
                                          new CommandRule[] {
                                             new KeyValuePairRule (  new KeywordRule (  KEYWORDS_PRO_ON, "="),
                                              new CommandRule[] {
                                                    new KeywordRule (  AllowedOperation.names(), "")})},
                                                                   Collate.NEVER));
         break;

      case 16:
         // A digit keyword from 1 to 9, a blank, then one of KEYWORDS_COMMAND_CON.
         rules.add(  new KeywordRule (  new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new KeywordRule (  KEYWORDS_COMMAND_CON, ""));
         break;

      case 17:
      case 90:
      case 96:
         rules.add(  INTEGER_AND_NOTHING_RULE);
         break;

      case 21:
         rules.add(  new KeywordRule (  new String[] {"COMMA", "POINT"}, " "));
         rules.add(  new KeywordRule (  new String[] {"-", "APOS"}, ""));
         break;

      case 23:
         // A keyword followed by its own value rule; see createDscRules for the per-keyword
         // delimiters.
         rules.add(  createDscRules());
         break;

      // commands without specific parameter rules
      case 25:
      case 26:
      case 27:
      case 30:
      case 62:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 104:
      case 111:
      case 114:
      case 147:
      case 148:
         // An empty array, like null from the default case, makes getExpectedTokenAt go on to its
         // later steps.
         break;

      case 28:
         rules.add(  new KeywordRule (  KEYWORDS_COMMAND_EOJ, KEYWORDS_COMMAND_EOJ_HINTS, ""));
         break;

      case 33:
         // Font name, size with an optional decimal point, the fixed word ON proposed together
         // with ',0,', two integers and a font number F0 to F9, each separated by commas.
         rules.add(   FONT_NAME_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(   new IntegerRule (  ",", true));
         rules.add(   SEPARATOR_RULE);
         rules.add(  new KeywordRule (  new String[] {"ON"}, ",0,"));
         rules.add(  SEPARATOR_RULE);
         rules.add(  INTEGER_AND_COMMA_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  INTEGER_AND_COMMA_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  new KeywordRule (  KEYWORDS_FONT_NUMBER, ""));
         break;

      case 36:
         // A '*' at the cursor means a target variable, otherwise the keyword ON. At the end of
         // the text both are proposed.
         rules.add(  new ConditionRule (  MTextSourceToken.VARIABLE, TARGET_VARIABLE_NODELIM_RULE,
                                          new KeywordRule (  new String[] {"ON"}, ""), Collate.END));
         break;

      case 38:
         // The label is read like an expression but typed GOTO_LABEL.
         rules.add(  new ExpressionRule (  MTextSourceToken.GOTO_LABEL));
         break;

      case 41:
         rules.add(  createLanguageListRule());
         break;

      case 42:
      case 128:
         // Moves the cursor past the last ' and ' or ' or ' that starts before the caret, so the
         // rules below see only the condition term the caret is in. It never returns a token
         // itself.
         rules.add(  new SkipRule (  new String[] {" and ", " or "}));

         // Chooses the form of the term from the word at the cursor: a test function, 'not', a
         // cast keyword, or otherwise a plain comparison. The tests are prefix matches and 'not'
         // is tested before the casts, so a typed 'n' selects the 'not' branch, which lists
         // 'numeric' beside 'not' with '(' instead of ' ' as its delimiter.
         rules.add(  new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CURRENT, IS_KEYWORDS),
               new SubstringCondition (  SubstringConditionType.CURRENT, "not"),
               new SubstringCondition (  SubstringConditionType.CURRENT,
                                       CAST_KEYWORDS)}, new CommandRule[] {
                     new RepeatRule (  new CommandRule[] {
                           new KeywordRule (  IS_KEYWORDS, IS_KEYWORD_HINTS, "("),
                           new SeparatorRule (  MTextSourceToken.LEFT_BRACKET, '('),
                           EXPRESSION_RULE,
                           RIGHT_BRACKET_RULE,
                           BLANK_RULE,
                           AND_OR_RULE},
                                         false),

                     new RepeatRule (  new CommandRule[] {
                           new KeywordRule (

                                            new String[] { "not", "numeric" }, new String[] {
                                                           Messages.getString("MTextSourceLineTokenizer.NOT_KEYWORD_PROPOSAL_HINT"),
                                                           Messages.getString("MTextSourceLineTokenizer.NUMERIC_KEYWORD_PROPOSAL_HINT") },

                                            new String[] { " ", "("}),

                           BLANK_RULE,
                           new KeywordRule (  IS_KEYWORDS, IS_KEYWORD_HINTS, "("),
                           new SeparatorRule (  MTextSourceToken.LEFT_BRACKET, '('),
                           EXPRESSION_RULE,
                           RIGHT_BRACKET_RULE,
                           BLANK_RULE,
                           AND_OR_RULE},
                                         false),

                     new RepeatRule (  new CommandRule[] {
                           new KeywordRule (  CAST_KEYWORDS, CAST_KEYWORD_HINTS, "("),
                           new SeparatorRule (  MTextSourceToken.LEFT_BRACKET, '('),
                           EXPRESSION_RULE,
                           RIGHT_BRACKET_RULE,
                           BLANK_RULE,
                           new KeywordRule (  KEYWORDS_CONDITION, KEYWORDS_CONDITION_HINTS, ""),
                           new ConditionRule (  MTextSourceToken.BLANK, BLANK_RULE, null, Collate.NEVER),
                           new ParameterRule (  MTextSourceToken.CONDITION_RVALUE),
                           BLANK_RULE,
                           AND_OR_RULE},
                                         false),

                     new RepeatRule (  new CommandRule[] {
                           new ExpressionRule (  MTextSourceToken.CONDITION_LVALUE),
                           new ConditionRule (  MTextSourceToken.BLANK, BLANK_RULE, null, Collate.NEVER),
                           new KeywordRule (  KEYWORDS_CONDITION, KEYWORDS_CONDITION_HINTS, ""),
                           new ConditionRule (  MTextSourceToken.BLANK, BLANK_RULE, null, Collate.NEVER),
                           new ParameterRule (  MTextSourceToken.CONDITION_RVALUE),
                           BLANK_RULE,
                           AND_OR_RULE},
                                         false)},
                                   Collate.NEVER));

         // Every branch ends a term with a blank and and/or. A ConditionRule with a BLANK test and
         // no default makes the blanks around the comparison operator optional, because it returns
         // null when the cursor is not on a blank.
         break;

      case 45:
         // Model name, blank, then resolve= with a boolean value.
         rules.add(  MODEL_NAME_RULE);
         rules.add(  BLANK_RULE);
         final KeyValuePairRule resolve = new KeyValuePairRule (  new KeywordRule (  new String[] {"resolve"}, "="),
                                                                  new CommandRule[] { BOOLEAN_RULE });
         rules.add(  resolve);

         break;

      case 46:
         // ValidFor= takes job, document or page, each with its own hint, and is followed by a
         // blank and an expression.
         final KeywordRule keys = new KeywordRule (  new String[] {"ValidFor"},
                                                     new String[] {
                                                        Messages.getString("MTextSourceLineTokenizer.keyScope")}, "=");
         final KeywordRule val = new KeywordRule (  new String[] {"job", "document", "page"},
                                                    new String[] {
                                                       Messages.getString("MTextSourceLineTokenizer.keyValidForJob"),
                                                       Messages.getString("MTextSourceLineTokenizer.keyValidForDocument"),
                                                       Messages.getString("MTextSourceLineTokenizer.keyValidForPage")},
                                                    "");

         rules.add(  new KeyValuePairRule (  keys, new CommandRule[] { val }, '='));

         rules.add(  BLANK_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 51:
      case 54:
         // Local variable only: '*' and one or two digits.
         rules.add(  LOCAL_VARIABLE_NOTHING_RULE);
         break;

      case 61:
         rules.add(  MODEL_NAME_RULE);
         // Model name, then any number of blank-separated keywords from CLR, NOM, OUT and BOT.
         rules.add(  new RepeatRule (  new CommandRule[] {
               new SeparatorRule (  MTextSourceToken.BLANK, ' '),
               new KeywordRule (  new String[] {"CLR", "NOM", "OUT", "BOT"}, " ")}));
         break;

      case 64:
         // Keyword, blank and a value chosen per keyword; see createOclRules.
         rules.add(  createOclRules());
         break;

      case 67:
         // An integer when a digit is at the cursor, otherwise BREAK. At the end of the text both
         // are proposed.
         rules.add(  new ConditionRule (  MTextSourceToken.INTEGER, INTEGER_AND_NOTHING_RULE,
                                          new KeywordRule (  new String[] {"BREAK"}, ""), Collate.END));
         break;

      case 78:
         // The first keyword is JAVA or one of the options. Any further options follow, each after
         // a comma.
         rules.add(  new KeywordRule (  new String[] {"JAVA", "/H", "/S", "/C", "/TRUNCATE_VARIABLES"},
                                        new String[] {
                                           Messages.getString("MTextSourceLineTokenizer.JAVA_PGM_HINT"),
                                           Messages.getString("MTextSourceLineTokenizer.HOST_PGM_HINT"),
                                           Messages.getString("MTextSourceLineTokenizer.REMOTE_PGM_HINT"),
                                           Messages.getString("MTextSourceLineTokenizer.DEFAULT_ARGS_HINT"),
                                           Messages.getString("MTextSourceLineTokenizer.TRUNCATE_PGM_VALUES_HINT")},
                                        " "));

         rules.add(  new RepeatRule (  new CommandRule[] {
               SEPARATOR_RULE,
               new KeywordRule (  new String[] {"/H", "/S", "/C", "/TRUNCATE_VARIABLES"},
                                new String[] {
                                      Messages.getString("MTextSourceLineTokenizer.HOST_PGM_HINT"),
                                      Messages.getString("MTextSourceLineTokenizer.REMOTE_PGM_HINT"),
                                      Messages.getString("MTextSourceLineTokenizer.DEFAULT_ARGS_HINT"),
                                      Messages.getString("MTextSourceLineTokenizer.TRUNCATE_PGM_VALUES_HINT")},
                                " ")}));
         break;

      case 91:
         rules.add(  INTEGER_AND_NOTHING_RULE);
         break;

      case 100:
         // Target variable, two integers and an expression, separated by commas.
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  INTEGER_AND_COMMA_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  INTEGER_AND_COMMA_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 101:
         // An integer when a digit is at the cursor, otherwise CLR or END.
         rules.add(  new ConditionRule (  MTextSourceToken.INTEGER, INTEGER_AND_NOTHING_RULE,
                                          new KeywordRule (  new String[] {"CLR", "END"}, ""), Collate.END));
         break;

      case 107:
         // Local variable, comma, expression.
         rules.add(  LOCAL_VARIABLE_COMMA_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 113:
         // Target variable, comma, then a variable typed VARIABLE that reports ',' as its
         // delimiter.
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  new VariableRule (  ","));
         break;

      case 117:
         rules.add(  createTablePropertiesRule());
         break;

      case 118:
         rules.add(  createTableRowPropertiesRule());
         break;

      case 119:
         rules.add(  createTableCellPropertiesRule());
         break;

      case 120:
         rules.add(  createParagraphPropertiesRule());
         break;

      case 121:
         // A free first parameter, a blank, then the paragraph key=value list.
         rules.add(  ARBITRARY_PARAMETER);
         rules.add(  BLANK_RULE);
         rules.add(  createParagraphPropertiesRule());
         break;

      case 122:
         rules.add(  new KeywordRule (  new String[] {"info", "warning", "error"}, " "));
         break;

      case 123:
         rules.add(  createTableHeaderFooterPropertiesRule(true));
         break;

      case 126:
         rules.add(  MODEL_NAME_RULE);
         break;

      case 131:
         // Repeated key=value pairs whose value rules are indexed like the keys. type takes
         // NORMAL, FORM or PLAIN, title an expression, static a boolean and singleton one of three
         // scopes.
         KeywordRule keywords = new KeywordRule (  new String[] {"type", "title", "static", "singleton"},

               new String[] { Messages.getString("MTextSourceLineTokenizer.modelType"),
                              "",
                              Messages.getString("MTextSourceLineTokenizer.modelStatic"),
                              Messages.getString("MTextSourceLineTokenizer.modelSingleton") }, "=");

         KeywordRule values = new KeywordRule (  new String[] {"NORMAL", "FORM", "PLAIN"},

               new String[] { Messages.getString("MTextSourceLineTokenizer.modelTypeStandard"),
                              Messages.getString("MTextSourceLineTokenizer.modelTypeForm"),
                              Messages.getString("MTextSourceLineTokenizer.modelTypePlain") }, "");

         KeywordRule singletonValues = new KeywordRule (  new String[] {"none", "physicalDocument", "logicalDocument"},

               new String[] { Messages.getString("MTextSourceLineTokenizer.modelSingletonNone"),
                              Messages.getString("MTextSourceLineTokenizer.modelSingletonPhysical"),
                              Messages.getString("MTextSourceLineTokenizer.modelSingletonLogical") }, "");

         final KeyValuePairRule kvrules = new KeyValuePairRule (  keywords, new CommandRule[] {
               values, EXPRESSION_RULE, BOOLEAN_RULE, singletonValues });
         rules.add(  new RepeatRule (  new CommandRule[] { kvrules, BLANK_RULE }));
         break;

      case 132:
      case 133:
         // Two data providers joined by AS, as in '$a AS $b'.
         rules.add(  new DataProviderRule('$', MTextSourceToken.DATA_PROVIDER));
         rules.add(  BLANK_RULE);
         rules.add(  new KeywordRule (  new String[] {"AS"}, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new DataProviderRule('$', MTextSourceToken.DATA_PROVIDER));
         break;

      case 134:
         // A data model resource with an optional ':path', AS and a data provider, then repeated
         // instance= or with= pairs separated by blanks.
         rules.add(  new DataModelResourceNameRule());
         rules.add(  BLANK_RULE);
         rules.add(  new KeywordRule (  new String[] {"AS"}, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new DataProviderRule('$', MTextSourceToken.DATA_PROVIDER));
         rules.add(  BLANK_RULE);
         rules.add(  new RepeatRule (  new CommandRule[] {
               new KeyValuePairRule (  new KeywordRule (  new String[] {"instance", "with"}, "="),
                                       new CommandRule[] {
                                          new KeywordRule (  new String[] {"required", "optional"}, " "),
                                          createWithArrayCommandRule()}), BLANK_RULE}));
         break;

      case 135:
         rules.add(  createTextFramePropertiesRule());
         break;

      case 137:
         // Model name or none, blank, then the looping watermark property pairs.
         final RepeatRule modelWithParameters = new RepeatRule (  new CommandRule[] {
               MODEL_NAME_OR_NONE_RULE,
               BLANK_RULE,
               createWatermarkPropertiesRule()}, false);

         // Only a '#' at the cursor selects the model branch; otherwise the keyword OFF is
         // expected. At the end of the text both are offered.
         rules.add(  new ConditionRule (  new Condition[] {new TokenCondition (  MTextSourceToken.MODEL_NAME)},
                                          new CommandRule[] { modelWithParameters,
                                           new KeywordRule (  KEYWORDS_OFF, "")},
                                          Collate.END));

         break;

      case 139:
         rules.add(  createSectionPropertiesRule());
         break;

      case 140:
         rules.add(  new KeywordRule (  KEYWORDS_START_END, ""));
         break;

      case 142:
         rules.add(  createImagePropertiesRule());
         break;

      case 143:
         // A free parameter and a blank, then repeated right=roles steps: keyword, '=', a
         // bracketed role list and a blank.
         rules.add(  ARBITRARY_PARAMETER);
         rules.add(  BLANK_RULE);
         rules.add(  new RepeatRule (  new CommandRule[] {
               new KeywordRule (  FIELDTYPE_RIGHT_KEYWORDS, "="),
               EQUALS_RULE,
               new RolesArrayRule (  ),
               new BlankRule (  )}, true));
         break;

      case 144:
         // START or END and a blank. The insertion point resource is expected only when the line
         // contains 'START'.
         rules.add(  new KeywordRule (  KEYWORDS_START_END, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CONTAINS, "START")}, new CommandRule[] {
                     new ResourceNameRule (  MTextSourceToken.INSERTION_POINT_RESOURCE)}, Collate.NEVER));
         break;

      case 145:
         // Target variable and two expressions, separated by commas.
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 146:
         // When the word at the cursor is a prefix of 'numeric', only the keyword is read.
         // Otherwise the second rule, the switch expression, acts as the default.
         final ConditionRule c = new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CURRENT, SWITCH_KEYWORDS)},

               new CommandRule[] {
                     new KeywordRule (  SWITCH_KEYWORDS, SWITCH_KEYWORD_HINTS, "("),
                     SWITCH_EXPRESSION_RULE},
               Collate.NEVER);

         rules.add(  c);
         break;

      case 149:
         // A free parameter, a blank, then the layout key=value list.
         rules.add(  ARBITRARY_PARAMETER);
         rules.add(  BLANK_RULE);
         rules.add(  createLayoutPropertiesRule());
         break;

      case 150:
         rules.add(  createTableHeaderFooterPropertiesRule(false));
         break;

      case 151:
         // Repeated save=, close= and validationWarning= pairs, each taking a boolean, separated
         // by blanks.
         final KeyValuePairRule params = new KeyValuePairRule (  new KeywordRule (  new String[] {"save", "close",
               "validationWarning"}, "="), new CommandRule[] { BOOLEAN_RULE, BOOLEAN_RULE, BOOLEAN_RULE });
         rules.add(  new RepeatRule (  new CommandRule[] { params, BLANK_RULE }));
         break;

      case 152:
         // START or END and a blank; after START comes a variable with no delimiter.
         rules.add(  new KeywordRule (  KEYWORDS_START_END, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CONTAINS, "START")}, new CommandRule[] {
                     new VariableRule (  "")}, Collate.NEVER));
         break;

      case 153:
         rules.add(  createFormFieldRule());
         break;

      case 154:
         // The form parameter list without the common form-field parameters.
         rules.add(  createFormFieldParametersRule(MTextDocumentSyntaxParser.FORM_PARAM_NAMES, false));
         break;

      case 155:
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         // Repeated on each pass. A function name matching the word at the cursor gets the keyword
         // rule, otherwise the assign expression rule runs. After a consumed function name, the
         // next pass tests again at the new cursor, so the text there that matches no function
         // name goes to the expression rule.
         final ConditionRule con = new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CURRENT, KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS)},

               new CommandRule[] {
                     new KeywordRule (  KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS,
                                                    KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS, "("),
                     ASSIGN_EXPRESSION_RULE},
               Collate.NEVER);

         rules.add(  new RepeatRule (  new CommandRule[] { con }));
         break;

      case 156:
         // JavaScript resource, blank, AS, blank, then a data provider.
         rules.add(  new ResourceNameRule (  MTextSourceToken.JAVA_SCRIPT_RESOURCE));
         rules.add(  BLANK_RULE);
         rules.add(  new KeywordRule (  new String[] {"AS"}, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new DataProviderRule('$', MTextSourceToken.DATA_PROVIDER));
         break;

      case 157:
         rules.add(  new KeywordRule (  KEYWORDS_START_END, " "));
         rules.add(  BLANK_RULE);

         // After START come repeated type=, number= and id= pairs. type takes a note type and
         // number the word auto. The id slot is left null, so its value is skipped to the next
         // blank.
         final KeywordRule rule = new KeywordRule (  new String[] {"type", "number", "id"}, "=");
         final CommandRule[] noteRules = new CommandRule[3];
         noteRules[0] = new KeywordRule (  KEYWORDS_NOTE_TYPE, "");
         noteRules[1] = new KeywordRule (  new String[] {"auto"}, "");

         final KeyValuePairRule noteParams = new KeyValuePairRule (  rule, noteRules);

         rules.add(  new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CONTAINS, "START")}, new CommandRule[] {
                     new RepeatRule (  new CommandRule[] {noteParams, BLANK_RULE})}, Collate.NEVER));
         break;

      default:
         return null;
      }

      return rules.toArray (  new CommandRule[rules.size()]);
   }

    /**
     * Keyword list with hints and a value rule at the same index. Each keyword is followed by a
     * blank before its value. BAR and PAGE_CONTROL get structured rules, OVL, IMM and IPS a plain
     * expression, and MSPLIT its own rule.
     */
    private CommandRule createOclRules() {

        ArrayList<String> keywords = new ArrayList<String>();
        ArrayList<String> hints = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        keywords.add( "BAR" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_BAR_HINT") ); //$NON-NLS-1$
        rules.add( createBarRule() );
        keywords.add( "PAGE_CONTROL" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_PAGECONTROL_HINT") ); //$NON-NLS-1$
        rules.add( createPageControlRule() );
        keywords.add( "OVL" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_OVL_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        keywords.add( "IMM" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_IMM_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        keywords.add( "IPS" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_IPS_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        keywords.add( "MSPLIT" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_MSPLIT_HINT") ); //$NON-NLS-1$
        rules.add( createMSplitRule() );
        
        KeywordRule keywordRules = new KeywordRule( keywords, hints, " " ); //$NON-NLS-1$
        return new KeyValuePairRule( keywordRules, rules.toArray( new CommandRule[rules.size()] ), ' ' );
    }


    /**
     * Like createOclRules, but with one delimiter per keyword: EXPLAINMODE is followed by '=' and
     * 0 or 1, all others by a blank. KeyValuePairRule takes the separator from the first character
     * of the delimiter at the matched keyword's index, so the four lists must stay aligned.
     */
    private CommandRule createDscRules() {

        ArrayList<String> keywords = new ArrayList<String>();
        ArrayList<String> descriptions = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        ArrayList<String> delimiters = new ArrayList<String>();
        keywords.add( "DPY" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_DPY_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "EXPLAINMODE" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_EXPLAINMODE_HINT") ); //$NON-NLS-1$
        rules.add( new KeywordRule( new String[] { "0", "1" }, new String[] { Messages.getString("MTextSourceLineTokenizer.DSC_EXPLAINMODE_SHOW_HINT"), Messages.getString("MTextSourceLineTokenizer.DSC_EXPLAINMODE_SUPRESS_HINT") }, "" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        delimiters.add( "=" ); //$NON-NLS-1$
        keywords.add( "GUI" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_HINT") ); //$NON-NLS-1$
        rules.add( createDscGuiRules() );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "KEY" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_KEY_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "LIB" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_LIB_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "PROPERTY" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_PROPERTY_HINT") ); //$NON-NLS-1$
        // PROPERTY reads name, '=' and expression once.
        rules.add( new RepeatRule( new CommandRule[] { ARBITRARY_PARAMETER, EQUALS_RULE, EXPRESSION_RULE }, false ) );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "SET" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_SET_HINT") ); //$NON-NLS-1$
        // SET loops over target variable, comma and expression.
        rules.add( new RepeatRule( new CommandRule[] { TARGET_VARIABLE_RULE, SEPARATOR_RULE, EXPRESSION_RULE } ) );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "STG" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_STG_HINT") ); //$NON-NLS-1$
        // STG reads a target variable, three comma-separated integers and an expression, looping
        // until a token is returned.
        rules.add( new RepeatRule( new CommandRule[] { TARGET_VARIABLE_RULE, SEPARATOR_RULE, INTEGER_AND_COMMA_RULE, SEPARATOR_RULE, INTEGER_AND_COMMA_RULE, SEPARATOR_RULE, INTEGER_AND_COMMA_RULE, EXPRESSION_RULE } ) );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "TEXT" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_TEXT_HINT") ); //$NON-NLS-1$
        rules.add( new KeywordRule( new String[] { "BEGIN", "END", "HINT" }, "" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        delimiters.add( " " ); //$NON-NLS-1$

        KeywordRule keywordRule = new KeywordRule( keywords.toArray( new String[keywords.size()] ), descriptions.toArray( new String[descriptions.size()] ), delimiters.toArray( new String[delimiters.size()] ) );
        return new KeyValuePairRule( keywordRule, rules.toArray( new CommandRule[rules.size()] ), ' ' );
    }


    /**
     * HIDE takes only a blank. MODELINFO takes repeated COLOR=, ICON= and SHORTCUT= pairs, where
     * COLOR includes colors whose ident is not positive and ICON takes an expression. VARIABLE
     * takes a target, comma and expression, and StyleInfo a style name followed by blank-separated
     * key=value pairs. SHORTCUT and inline have no value slot, so their values are skipped to the
     * next blank.
     */
    private CommandRule createDscGuiRules() {

        ArrayList<String> keywords = new ArrayList<String>();
        ArrayList<String> descriptions = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        keywords.add( "HIDE" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_HIDE_HINT") ); //$NON-NLS-1$
        rules.add( BLANK_RULE );
        keywords.add( "MODELINFO" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_MODELINFO_HINT") ); //$NON-NLS-1$
        rules.add( new RepeatRule( new CommandRule[] {
                    new KeyValuePairRule( new KeywordRule( new String[] { "COLOR", "ICON", "SHORTCUT" }, "=" ), new CommandRule[] { new ColorRule( " ", true ), EXPRESSION_RULE } ), BLANK_RULE } ) ); //$NON-NLS-1$ //$NON-NLS-2$
        keywords.add( "VARIABLE" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_VARIABLE_HINT") ); //$NON-NLS-1$
        rules.add( new RepeatRule( new CommandRule[] { TARGET_VARIABLE_RULE, SEPARATOR_RULE, EXPRESSION_RULE }, false ) );
        keywords.add( "StyleInfo" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_STYLE_INFO") ); //$NON-NLS-1$
        rules.add( new RepeatRule( new CommandRule[] {
                    new ParameterRule( MTextSourceToken.STYLE_NAME ),
                		new RepeatRule( new CommandRule[] { 	
                				BLANK_RULE,
                				new KeyValuePairRule(   
                                        new KeywordRule( new String[] { "DisplayName", "Visible", "applyFont", "applyColor", "INLINE".toLowerCase() }, "=" ),
                						new CommandRule[] { ARBITRARY_PARAMETER, BOOLEAN_RULE, BOOLEAN_RULE, BOOLEAN_RULE } ) } ) }, false ) );

        KeywordRule keywordRule = new KeywordRule( keywords.toArray( new String[keywords.size()] ), descriptions.toArray( new String[descriptions.size()] ), " " ); //$NON-NLS-1$
        return new KeyValuePairRule( keywordRule, rules.toArray( new CommandRule[rules.size()] ), ' ' );
    }


    /**
     * Reads a PAGE_CONTROL key, '=' and a value. The value list is picked by which key name
     * appears anywhere in the line, tested in the order ORIENTATION, DUPLEX_MODE, COLLATE,
     * PAGE_SIDE, PAGE_SIZE; COLLATE takes YES or NO. Any other key takes an expression, so a line
     * containing PAGE_SIZE= gets the page size names.
     */
    private CommandRule createPageControlRule() {

        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        rules.add( new KeywordRule( KEYWORDS_OCL_PAGE_CONTROL, "=" ) ); //$NON-NLS-1$
        rules.add( EQUALS_RULE );
        rules.add( new ConditionRule(
        		new Condition[] {
        				new SubstringCondition( SubstringConditionType.CONTAINS, "ORIENTATION" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "DUPLEX_MODE" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "COLLATE" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "PAGE_SIDE" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "PAGE_SIZE" )   //$NON-NLS-1$
        		},
        		new CommandRule[] {
        				new KeywordRule( KEYWORDS_PAGE_ORIENTATION, "" ), //$NON-NLS-1$
        				new KeywordRule( KEYWORDS_DUPLEX_MODE, "" ),  //$NON-NLS-1$
        				new KeywordRule( KEYWORDS_YES_NO, "" ),   //$NON-NLS-1$
        				new KeywordRule( KEYWORDS_PAGE_SIDE, "" ),   //$NON-NLS-1$
        				new KeywordRule( KEYWORDS_PAGE_SIZE, "" ),   //$NON-NLS-1$
        				EXPRESSION_RULE
        		}, Collate.NEVER ) );
        return new RepeatRule( rules.toArray( new CommandRule[rules.size()] ), false );
    }


    /**
     * Keyword and blank, then the value: code types when the line contains 'CODE=', the BEGIN
     * property list when it contains 'BEGIN', and an expression otherwise. 'CODE=' is tested
     * first.
     */
    private CommandRule createBarRule() {

        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        rules.add( new KeywordRule( KEYWORDS_OCL_BAR, "" ) ); //$NON-NLS-1$
        rules.add( BLANK_RULE );
        rules.add( new ConditionRule(
        		new Condition[] {
        				new SubstringCondition( SubstringConditionType.CONTAINS, "CODE=" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "BEGIN" )   //$NON-NLS-1$
        		},
        		new CommandRule[] {   
        				new KeywordRule( KEYWORDS_CODE_TYPE, "" ),   //$NON-NLS-1$
        			    createBarBeginPropertiesRule(),   
        			    EXPRESSION_RULE
        		}, Collate.NEVER ) );
        return new RepeatRule( rules.toArray( new CommandRule[rules.size()] ), false );
    }
    
    
    /**
     * Looping key=value pairs separated by blanks, with hints, built from the cached parallel
     * tables below.
     */
    private CommandRule createBarBeginPropertiesRule()
    {
    	KeywordRule keywords = new KeywordRule( 
    			KEYWORDS_BAR_BEGIN_PROPERTY_NAMES,
    			createBarBeginPropertyHints(),
                "=" //$NON-NLS-1$
            );
    	
    	KeyValuePairRule keyRule = new KeyValuePairRule(keywords, createBarBeginPropertyRules());
    	CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE });   
    	    	
    	return rule;
    }
    
/**
 * Cache of createBarBeginPropertyHints, null until first use.
 */
private static String[] BAR_BEGIN_PROPERTY_HINTS = null;
    
    /**
     * The hints reuse the image hint texts; index i belongs to
     * KEYWORDS_BAR_BEGIN_PROPERTY_NAMES[i].
     */
    private static String[] createBarBeginPropertyHints()
    {
        if( BAR_BEGIN_PROPERTY_HINTS == null )
        {
	    	final HashMap<String, String> knownRules = new HashMap<String, String>();
	    	knownRules.put("description", Messages.getString("MTextSourceLineTokenizer.IMAGE_DESCRIPTION_HINT"));
	    	knownRules.put("Role", Messages.getString( "Property.Role" ) );
	    	knownRules.put("id", Messages.getString("MTextSourceLineTokenizer.IMAGE_ID_HINT"));
	    	knownRules.put("AnchorX", Messages.getString("MTextSourceLineTokenizer.IMAGE_ANCHORX_HINT"));
	    	knownRules.put("AnchorY", Messages.getString("MTextSourceLineTokenizer.IMAGE_ANCHORY_HINT"));
	    	knownRules.put("Bottom", Messages.getString("MTextSourceLineTokenizer.IMAGE_BOTTOM_HINT"));
	    	knownRules.put("Wrap", Messages.getString("MTextSourceLineTokenizer.IMAGE_WRAP_HINT"));
	    	knownRules.put( "breakBefore", Messages.getString("MTextSourceLineTokenizer.IMAGE_BREAK_BEFORE_HINT") );
	    	knownRules.put( "breakAfter", Messages.getString("MTextSourceLineTokenizer.IMAGE_BREAK_AFTER_IMAGE") );
	    	knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, Messages.getString("MTextSourceLineTokenizer.IMAGE_KEEP_WITH_NEXT_HINT"));
	    	knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, Messages.getString("MTextSourceLineTokenizer.IMAGE_KEEP_WITH_PREVIOUS_HINT"));
	    	knownRules.put( "minspace", Messages.getString("MTextSourceLineTokenizer.IMAGE_MINSPACE_HINT") );
	    	knownRules.put( "prevwidows", Messages.getString("MTextSourceLineTokenizer.IMAGE_PREV_WIDOWS_HINT") );
	    	knownRules.put( "spaceBeforeResolution", Messages.getString("MTextSourceLineTokenizer.IMAGE_SPACE_BEFORE_RESOLUTION_HINT") );
	    	knownRules.put( "spaceAfterResolution", Messages.getString("MTextSourceLineTokenizer.IMAGE_SPACE_AFTER_RESOLUTION_HINT") );
	
	    	final ArrayList<String> result = new ArrayList<String>();
	    	for( int i = 0; i<KEYWORDS_BAR_BEGIN_PROPERTY_NAMES.length; i++)
	    	{
	    		result.add( knownRules.get(KEYWORDS_BAR_BEGIN_PROPERTY_NAMES[i]) );
	    	}
	        BAR_BEGIN_PROPERTY_HINTS = result.toArray( new String[result.size()] );
    	}
    	return BAR_BEGIN_PROPERTY_HINTS;
    }
    
    /**
     * Cache of createBarBeginPropertyRules, null until first use.
     */
    private static CommandRule[] BAR_BEGIN_PROPERTY_RULES = null;
    
    /**
     * Uses the same value rules as the matching image properties. description is mapped to null,
     * so its value is skipped up to the next blank.
     */
    private static CommandRule[] createBarBeginPropertyRules()
    {
        if( BAR_BEGIN_PROPERTY_RULES == null )
        {
	    	final HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();
	    	knownRules.put("id", ARBITRARY_PARAMETER);
	    	knownRules.put("description", null);
	    	knownRules.put("Role", new KeywordRule(
	        		ElementRoleType.getNames( MTextCommand.IMAGE ),
	    			getMessages( ElementRoleType.getHintKeys( MTextCommand.IMAGE ) ),
	                " " ) );
	    	knownRules.put("AnchorX", new KeywordRule( new String[] { Anchor.Horizontal.ABSOLUTE.name(),Anchor.Horizontal.RELATIVE.name()}, " "));
	    	knownRules.put("AnchorY", new KeywordRule( new String[] { Anchor.Vertical.ABSOLUTE.name(),	Anchor.Vertical.RELATIVE.name(),	Anchor.Vertical.RELATIVE_TOP.name()}, " "));
	    	knownRules.put("Bottom", UNIT_VALUE_RULE);
	    	knownRules.put("Wrap", WRAP_KEYWORD_RULE);
	    	knownRules.put("breakBefore", BREAKTYPE_KEYWORD_RULE);
	    	knownRules.put("breakAfter", BREAKTYPE_KEYWORD_RULE);
	    	knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, BOOLEAN_RULE);
	    	knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, BOOLEAN_RULE);
	    	knownRules.put("minspace", UNIT_VALUE_RULE);
	    	knownRules.put("prevwidows", INTEGER_AND_NOTHING_RULE);
	    	knownRules.put("spaceBeforeResolution", SPACERESOLUTION_KEYWORD_RULE);
	    	knownRules.put("spaceAfterResolution", SPACERESOLUTION_KEYWORD_RULE);
	
	    	final ArrayList<CommandRule> result = new ArrayList<CommandRule>();
	    	for( int i = 0; i<KEYWORDS_BAR_BEGIN_PROPERTY_NAMES.length; i++)
	    	{
	    		result.add( knownRules.get(KEYWORDS_BAR_BEGIN_PROPERTY_NAMES[i]) );
	    	}
	        BAR_BEGIN_PROPERTY_RULES = result.toArray( new CommandRule[result.size()] );
        }
    	return BAR_BEGIN_PROPERTY_RULES;
    }
    
    /**
     * Keyword and blank, then a paragraph expression when the line contains 'PARA', otherwise the
     * key Id followed by '='.
     */
    private CommandRule createMSplitRule() {

        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        rules.add( new KeywordRule( KEYWORDS_MSPLIT, "" ) ); //$NON-NLS-1$
        rules.add( BLANK_RULE );
        rules.add( new ConditionRule(
        		new Condition[] {
        				new SubstringCondition( SubstringConditionType.CONTAINS, "PARA" )   //$NON-NLS-1$
        		},
        		new CommandRule[] {
        				MSPLIT_PARA_RULE,
        				new KeywordRule( new String[] { "Id" }, "=" )   //$NON-NLS-1$ //$NON-NLS-2$
        		}, Collate.NEVER ) );
        return new RepeatRule( rules.toArray( new CommandRule[rules.size()] ), false );
    }
    
    /**
     * Looping key=value pairs separated by blanks. The value rule for key i is entry i of the
     * cached paragraph table.
     */
    private CommandRule createParagraphPropertiesRule()
    {
    	KeywordRule parKeywords = new KeywordRule( 
    	            KEYWORDS_PARAGRAPH_PROPERTY_NAMES,
                "=" //$NON-NLS-1$
            );
    	
    	KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createParagraphPropertyRules());
    	CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE });   
    	    	
    	return rule;
    }
    
    /**
     * Builds the section table anew on each call through createSectionPropertyRules.
     */
    private CommandRule createSectionPropertiesRule()
    {
    	KeywordRule parKeywords = new KeywordRule( 
    	            KEYWORDS_SECTION_PROPERTY_NAMES,
                "=" //$NON-NLS-1$
            );
    	
    	KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createSectionPropertyRules());
    	CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE });   
    	    	
    	return rule;
    }
    
    /**
     * Uses the cached layout table, so later calls share one rule array.
     */
    private CommandRule createLayoutPropertiesRule()
    {
    	KeywordRule parKeywords = new KeywordRule( 
    	            KEYWORDS_LAYOUT_PROPERTY_NAMES,
                "=" //$NON-NLS-1$
            );
    	
    	KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createLayoutPropertyRules());
    	CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE });   
    	    	
    	return rule;
    }

    /**
     * Always offers END together with the property pairs, because Collate.ALWAYS runs both
     * alternatives from the same start and links their tokens. The CONTAINS END condition is not
     * consulted in that mode.
     */
    private CommandRule createTextFramePropertiesRule() {
        final KeywordRule keywords = new KeywordRule(KEYWORDS_TEXTFRAME_PROPERTY_NAMES, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(keywords, createTextFramePropertyRules());
        final CommandRule rule = new RepeatRule(new CommandRule[]{ keyRule, BLANK_RULE });
        return new ConditionRule(new Condition[]{ new SubstringCondition(SubstringConditionType.CONTAINS, "END") },
                new CommandRule[]{ new KeywordRule(KEYWORDS_END, ""), rule }, Collate.ALWAYS);
    }

    /**
     * Image properties form a plain loop of pairs with hints, with no END alternative.
     */
    private CommandRule createImagePropertiesRule() {
        final KeywordRule keywords = new KeywordRule(KEYWORDS_IMAGE_PROPERTY_NAMES, createImagePropertyHints(), "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(keywords, createImagePropertyRules());
        final CommandRule rule = new RepeatRule(new CommandRule[]{ keyRule, BLANK_RULE });
        return rule ;
    }

    /**
     * Looping Left=, Top= and Layer= pairs separated by blanks.
     */
    private CommandRule createWatermarkPropertiesRule() {
        final KeywordRule keywords = new KeywordRule(KEYWORDS_WATERMARK_PROPERTY_NAMES, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(keywords, createWatermarkPropertyRules());
        return new RepeatRule(new CommandRule[]{ keyRule, BLANK_RULE });
    }

    /**
     * Collects the parameter types and sorts the properties by default-locale collation of their
     * names. Each type is then mapped to a value rule, with keys and rules appended together so
     * they stay parallel. A type without a case adds neither, so that property is not offered.
     */
    private static CommandRule createFormFieldParametersRule(Object[][] parameters, boolean includeCommon) {
        ArrayList<FormFieldProperty> sorted = new ArrayList<FormFieldProperty>();
        // The specific parameters overwrite common ones for the same property, since they are put
        // into the map later.
        HashMap<FormFieldProperty, FormFieldParameterType> formParams = getFormSyntaxParameters(parameters, includeCommon);
        sorted.addAll(formParams.keySet());
        Collections.sort(sorted, createComparator(Locale.getDefault()));
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        for (FormFieldProperty key : sorted) {
            switch (formParams.get(key)) {
                case STRING:
                case FORMFIELD_STRING:
                    keys.add(key.toString());
                    rules.add(ARBITRARY_PARAMETER);
                    break;

                case BOOLEAN:
                    keys.add(key.toString());
                    rules.add(BOOLEAN_RULE);
                    break;

                case UNIT:
                    keys.add(key.toString());
                    rules.add(UNIT_VALUE_RULE);
                    break;

                case COLOR:
                    keys.add(key.toString());
                    rules.add(new ColorRule(" ", false));
                    break;

                case BOOLEAN_OR_VARIABLE:
                    keys.add(key.toString());
                    // BOOLEAN_OR_VARIABLE values are read as a general expression, which also
                    // covers a '*' variable.
                    rules.add(EXPRESSION_RULE);
                    break;

                case JAVA_SCRIPT:
                    keys.add(key.toString());
                    rules.add(JAVA_SCRIPT_FORM_PARAMETER);
                    break;

                case FONT_INFO:
                    keys.add(key.toString());
                    // Font info values use the bullet font form, font(name,size,styles).
                    rules.add(createBulletFontRule());
                    break;

                case WRAP_STYLE:
                    keys.add(key.toString());
                    rules.add(WRAP_KEYWORD_RULE);
                    break;

                case BREAKTYPE:
                    keys.add(key.toString());
                    rules.add(BREAKTYPE_KEYWORD_RULE);
                    break;

                case SPACERESOLUTION:
                    keys.add(key.toString());
                    rules.add(SPACERESOLUTION_KEYWORD_RULE);
                    break;

                case PRINT_REPRESENTATION:
                    keys.add(key.toString());
                    rules.add(PRINT_REPRESENTATION_RULE);
                    break;

                case INTEGER:
                    keys.add(key.toString());
                    // Integers report a blank as their next delimiter.
                    rules.add(INTEGER_AND_BLANK_RULE);
                    break;

                case ANCHOR_X:
                    keys.add(key.toString());
                    rules.add(new KeywordRule(new String[]{
                            Anchor.Horizontal.ABSOLUTE.name(),
                            Anchor.Horizontal.RELATIVE.name()
                    }, " "));
                    break;

                case ANCHOR_Y:
                    keys.add(key.toString());
                    rules.add(new KeywordRule(new String[]{
                            Anchor.Vertical.ABSOLUTE.name(),
                            Anchor.Vertical.RELATIVE.name(),
                            Anchor.Vertical.RELATIVE_TOP.name()
                    }, " "));
                    break;

                default:
                    break;
            }
        }

        final KeyValuePairRule keyValuePairRule = new KeyValuePairRule(
                new KeywordRule(keys.toArray(new String[keys.size()]), "="),
                        rules.toArray(new CommandRule[rules.size()]));

        return new RepeatRule(new CommandRule[] { keyValuePairRule, BLANK_RULE});
    }

    /**
     * A form type keyword, a blank and its parameter list; END takes only a blank. The boolean in
     * each call decides whether the common form-field parameters are added to the type's own.
     */
    private CommandRule createFormFieldRule() {
        final ArrayList<String> keywords = new ArrayList<String>();
        final ArrayList<String> hints= new ArrayList<String>();
        final ArrayList<CommandRule> rules = new ArrayList<CommandRule>();

        keywords.add("START");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_START_PROPOSAL_HINT"));
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_START_PARAMS_NAMES, false));

        keywords.add("END");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_END_PROPOSAL_HINT"));
        rules.add(BLANK_RULE);

        keywords.add("BUTTON");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_BUTTON_PROPOSAL_HINT"));
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_BUTTON_PARAMS_NAMES, true));

        keywords.add("CHECKBOX");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_CHECKBOX_PROPOSAL_HINT"));
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_CHECKBOX_PARAMS_NAMES, true));

        keywords.add("COMBOBOX");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_COMBOBOX_PROPOSAL_HINT"));
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_COMBOBOX_PARAMS_NAMES, true));

        keywords.add("RADIOGROUP");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_RADIOGROUP_PROPOSAL_HINT"));
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_RADIOGROUP_PARAMS_NAMES, false));

        keywords.add("RADIOBUTTON");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_RADIOBUTTON_PROPOSAL_HINT"));
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_RADIOBUTTON_PARAMS_NAMES, true));

        keywords.add("SIGNATURE");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_SIGNATURE_PROPOSAL_HINT"));
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_SIGNATURE_PARAMS_NAMES, true));

        keywords.add("TEXTFIELD");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_TEXTFIELD_PROPOSAL_HINT"));
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_TEXTFIELD_PARAMS_NAMES, true));

        KeywordRule formTypes = new KeywordRule(keywords, hints, " ");
        return new KeyValuePairRule(formTypes, rules.toArray(new CommandRule[rules.size()]));
    }

    /**
     * Each row is {FormFieldProperty, FormFieldParameterType}; the casts throw ClassCastException
     * on a row holding other types. Common rows go in first, so a type's own row for the same
     * property replaces them.
     */
    private static HashMap<FormFieldProperty, FormFieldParameterType> getFormSyntaxParameters(Object[][] paramNames,
                                                                                              boolean includeCommon) {
        HashMap<FormFieldProperty, FormFieldParameterType> result = new HashMap<FormFieldProperty, FormFieldParameterType>();
        if (includeCommon)
            for (final Object[] o : MTextDocumentSyntaxParser.FORMFIELD_PARAMS_COMMON_NAMES) {
                result.put((FormFieldProperty) o[0], (FormFieldParameterType) o[1]);
            }

        for (final Object[] o : paramNames) {
            result.put((FormFieldProperty) o[0], (FormFieldParameterType) o[1]);
        }
        return result;
    }

    /**
     * Table properties, with END offered alongside the pairs as for text frames.
     */
    private CommandRule createTablePropertiesRule() {
        final KeywordRule parKeywords = new KeywordRule(KEYWORDS_TABLE_PROPERTY_NAMES, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createTablePropertyRules());
        final CommandRule rule = new RepeatRule(new CommandRule[]{keyRule, BLANK_RULE});
        return new ConditionRule(new Condition[]{ new SubstringCondition(SubstringConditionType.CONTAINS, "END") },
                new CommandRule[]{ new KeywordRule(KEYWORDS_END, ""), rule }, Collate.ALWAYS);
    }

    private CommandRule createTableRowPropertiesRule() {
        final KeywordRule parKeywords = new KeywordRule(KEYWORDS_TABLE_ROW_PROPERTY_NAMES, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createTableRowPropertyRules());
        final CommandRule rule = new RepeatRule(new CommandRule[]{keyRule, BLANK_RULE});
        return new ConditionRule(new Condition[]{ new SubstringCondition(SubstringConditionType.CONTAINS, "END") },
                new CommandRule[]{ new KeywordRule(KEYWORDS_END, ""), rule }, Collate.ALWAYS);
    }

    private CommandRule createTableCellPropertiesRule() {
        final KeywordRule parKeywords = new KeywordRule(KEYWORDS_TABLE_CELL_PROPERTY_NAMES, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createTableCellPropertyRules());
        final CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE});
        return new ConditionRule(new Condition[] { new SubstringCondition(SubstringConditionType.CONTAINS, "END") },
                new CommandRule[] { new KeywordRule(KEYWORDS_END, ""), rule }, Collate.ALWAYS);
    }

    /**
     * Header and footer take a single boolean key each, headerOnFirstPage or footerOnLastPage,
     * with END offered alongside.
     */
    private CommandRule createTableHeaderFooterPropertiesRule(boolean isHeader) {
        final KeywordRule parKeywords = new KeywordRule(new String[] { isHeader ?
                "headerOnFirstPage" :
                    "footerOnLastPage"}, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, new CommandRule[] { BOOLEAN_RULE });
        final CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE});
        return new ConditionRule(new Condition[] { new SubstringCondition(SubstringConditionType.CONTAINS, "END") },
                new CommandRule[] { new KeywordRule(KEYWORDS_END, ""), rule }, Collate.ALWAYS);
    }

    /**
     * Looks left from the caret for the nearest '<'. A '>' met before the caret first means the
     * caret is outside any inline command, and null is returned. A '>' exactly at the caret does
     * not stop the search. Example with 'a <x y> b': caret 5 finds '<' at 2 and end 6, while caret
     * 8 meets '>' at 6 and gets null.
     */
    private MTextInlineCommandInfo findInlineCommand(String line, int position) {
        int start = -1;
        // min keeps the first index inside the line when the caret sits at its end.
        for (int i = Math.min(position, line.length() - 1); i >= 0; --i) {
            final char c = line.charAt(i);
            if (c == '<') {
                start = i;
                break;
            } else if ((i < position) && (c == '>')) {
                return null;
            }
        }

        // Can be -1 while the command is still open; the caller then leaves the end position at
        // the line end.
        final int end = line.indexOf('>', start);
        if (start > -1) {
            final MTextInlineCommand cmd = MTextInlineCommand.getCommand(line, start);
            return new MTextInlineCommandInfo(cmd, start, end);
        }
        return null;
    }

    /**
     * Tries these steps in order until one returns a token: the command word; then the blank after
     * it and the command's parameter rules; a '#model;' reference when the line starts with '#';
     * an inline command around the caret when the command is UNKNOWN; and finally a scan for
     * variables and expressions. The last fallback is an empty EXPRESSION token at the caret.
     */
    public SourceLineToken getExpectedTokenAt(String line, int position) {
        final TokenizerState state = new TokenizerState(line);

        SourceLineToken result = state.expectCommand(position);
        if (result != null)
            return result;

        final MTextCommand currentCommand = state.getCurrentCommand();
        // Parameter rules only apply after a recognised command; expectCommand left the cursor
        // just after the command word.
        if (currentCommand != null && !MTextCommand.UNKNOWN.equals(currentCommand)) {
            // The command word must be followed by a blank. A different character ahead of the
            // caret yields an UNKNOWN token, which is returned.
            result = state.expectBlank(position);
            if (result != null)
                return result;

            final CommandRule[] rules = getCommandRules(currentCommand);
            if (rules != null) {
                for (int i = 0; i < rules.length; ++i) {
                    result = rules[i].getTokenAt(state, position);
                    if (result != null)
                        return result;
                }
            }
        }

        // [#modelname;]
        if (line.startsWith("#")) {
            // An UNKNOWN result is ignored so that the later steps still run. The reference is
            // read from wherever the earlier steps left the cursor.
            result = state.expectModel(position, ";", false, MTextSourceToken.MODEL_NAME_REF);
            if (result != null && !MTextSourceToken.UNKNOWN.equals(result.getType()))
                return result;
        }

        // inline command?
        if (MTextCommand.UNKNOWN.equals(currentCommand)) {
            final MTextInlineCommandInfo inline = findInlineCommand(line, position);
            if (inline != null) {
                final CommandRule[] rules = getInlineCommandRules(inline);
                if (rules != null) {
                    // Rules start just after '<'. The end position is narrowed to the '>' so that
                    // hasMore() stops there instead of at the line end.
                    state.setCurrentPosition(inline.getStart() + 1);
                    final int end = inline.getEnd();
                    if (end > -1)
                        state.setEndPosition(end);

                    for (int i = 0; i < rules.length; ++i) {
                        result = rules[i].getTokenAt(state, position);
                        if (result != null)
                            return result;
                    }
                }
            }
        }

        // expectExpression consumes one plain character per call and returns null. This loop
        // therefore walks the rest of the text until it meets a variable, a data provider, the
        // caret or the end.
        while (state.hasMore()) {
            result = state.expectExpression(position, MTextSourceToken.EXPRESSION);
            if (result != null) {
                return result;
            }
        }

        // Reached when the cursor is already at the end of the text, which is the line end or an
        // inline command's '>'.
        return new SourceLineToken(MTextSourceToken.EXPRESSION, position, 0, false, "");
    }

  /**
   * Carries the token, which is null when the keyword ended before or exactly at the caret,
   * together with the index of the exactly matched keyword or -1. KeyValuePairRule needs the index
   * to choose the value rule even when no token is returned.
   */
  private static class KeywordTokenSearchResult
  {
    private final SourceLineToken mToken;
    private final int mKeywordIndex;

    public KeywordTokenSearchResult(SourceLineToken token, int keywordIndex)
    {
      mToken = token;
      mKeywordIndex = keywordIndex;
    }

    public SourceLineToken getToken()
    {
      return mToken;
    }

    public int getKeywordIndex()
    {
      return mKeywordIndex;
    }
  }

  /**
   * Reads a number with an optional fraction and unit, such as '12cm' or '29.7mm'. Within
   * apostrophes a blank may stand before the unit, and the closing apostrophe is then expected.
   */
  private static class UnitValueRule extends CommandRule
  {
    private final KeywordRule mUnitKeywords = new KeywordRule(UNIT_NAMES, "");

    @Override
    SourceLineToken getTokenAt(TokenizerState state, int position)
    {
      boolean appos = false;

      // An opening apostrophe allows a blank between number and unit and makes the rule expect a
      // closing apostrophe.
      if (state.currentChar() == '\'')
      {
        state.nextPosition();
        appos = true;
      }

      int currentPos = state.getCurrentPosition();

      // Whole-number part. expectInteger returns null when the caret sits exactly at the end of
      // the digits, so the unit is proposed there.
      SourceLineToken result = state.expectInteger(position, true, false, "");
      // If expectInteger did not move the cursor, because a non-digit or separator came first or
      // no text was left, the rule answers with an UNKNOWN token at the caret, even where
      // expectInteger offered an integer proposal.
      if (currentPos == state.getCurrentPosition())
      {
        return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
            false, "");
      }
      else if (result != null)
      {
        return result;
      }

      // Fraction: a '.' after the digits is skipped and a second digit run read, so '29.7cm' is
      // taken as 29, '.', 7 and cm.
      if (state.currentChar() == '.')
      {
        state.nextPosition();

        result = state.expectInteger(position, true, false, "");
        if (result != null)
        {
          return result;
        }
      }

      // A blank before the caret ends an unquoted value here: null is returned and the next rule
      // continues. Inside apostrophes the blank is skipped before the unit.
      if (state.currentChar() == ' ' && state.getCurrentPosition() < position)
      {
        if (!appos)
        {
          return null;
        }
        else
        {
          state.nextPosition();
        }
      }

      // The unit keyword comes from UNIT_NAMES. For '12cm' with the caret on 'c', the result is a
      // correct KEYWORD token covering 'cm'.
      result = mUnitKeywords.getTokenAt(state, position);
      if (result != null)
      {
        return result;
      }
      else if (appos)
      {
        // After a quoted value with no unit text left to read, the closing apostrophe is expected.
        return state.expectChar(position, MTextSourceToken.APOSTROPHE, '\'');
      }

      return null;
    }
  }

  /**
   * Reads '(' and then unit values separated by commas, with blanks allowed around them, then ')'.
   * When the text ends right after a comma, both ',' and ')' are offered as keywords.
   */
  private static class UnitValueArrayRule extends CommandRule
  {
    @Override
    SourceLineToken getTokenAt(TokenizerState state, int position)
    {
      char c = state.currentChar();

      if (c == '(')
      {
        state.nextPosition();

        for (;;)
        {
          if (!state.hasMore())
          {
            if (!state.hasMore())
            {
              return new SourceLineToken(MTextSourceToken.INTEGER, position, 0,
                  false, ")");
            }
            else
            {
              return state.expectChar(position, MTextSourceToken.LEFT_BRACKET,
                  '(');
            }
          }

          // Blanks before a value and before its comma are skipped, so '(1cm, 2cm)' is accepted.
          state.skipBlanks();

          SourceLineToken result = UNIT_VALUE_RULE.getTokenAt(state, position);
          if (result != null)
          {
            return result;
          }

          state.skipBlanks();

          // A comma before the caret is consumed (null) and the loop reads the next value. A
          // missing comma gives UNKNOWN, which switches to expecting ')'.
          result = state.expectChar(position, MTextSourceToken.COMMA, ',');
          if (result != null)
          {
            if (MTextSourceToken.UNKNOWN.equals(result.getType()))
            {
              result = state.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
            }
            else if (MTextSourceToken.COMMA.equals(result.getType()) && !state.hasMore())
            {
              result = new SourceLineTokenKeywords(MTextSourceToken.KEYWORD,
                  result.getStartPosition(), result.getLength(), false, "",
                  new String[] { ",", ")" }, null);
            }

            return result;
          }
        }
      }
      else
      {
        return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
      }
    }
  }

  /**
   * Cursor over one line, shared by every rule of a call. mCurrentPosition starts at 0 and is
   * moved forward by the expect methods and nextPosition, or set directly by setCurrentPosition.
   * mEndPosition starts at the line length and is narrowed for inline commands; characters at or
   * beyond it read as 0.
   */
  private static class TokenizerState
  {
    private static final String EMPTY_DELIMITER = "";

    private static final String COMMA_DELIMITER = ",";

    private static final String BLANK_DELIMITER = " ";

    private final String mLine;

    private int mEndPosition;

    /**
     * Set by expectCommand, and null until then.
     */
    private MTextCommand mCurrentCommand;

    private int mCurrentPosition;

    public TokenizerState(String line)
    {
      mLine = line;
      mEndPosition = line.length();
    }

    public MTextCommand getCurrentCommand()
    {
      return mCurrentCommand;
    }

    public void setCurrentCommand(MTextCommand currentCommand)
    {
      mCurrentCommand = currentCommand;
    }

    public int getCurrentPosition()
    {
      return mCurrentPosition;
    }

    public void setCurrentPosition(int currentPosition)
    {
      mCurrentPosition = currentPosition;
    }

    /**
     * Sets the next position.
     *
     * @return The next position.
     */
    int nextPosition()
    {
      mCurrentPosition++;
      return mCurrentPosition;
    }

    /**
     * Gets the character at the current position.
     *
     * @return The character at the current position.
     */
    char currentChar()
    {
      return charAt(mCurrentPosition);
    }

    /**
     * Gets the character at the specified position.
     *
     * @return The character at the specified position.
     */
    char charAt(int position)
    {
      // Returns 0 at or beyond the end position, so the end of the text never matches an expected
      // character or condition test.
      return position >= mEndPosition ? 0 : mLine.charAt(position);
    }

    public String getLine()
    {
      return mLine;
    }

    /**
     * Checks whether more characters are available.
     *
     * @return True if characters are available.
     */
    public boolean hasMore()
    {
      if (mCurrentPosition < mEndPosition)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    public void setEndPosition(int endPosition)
    {
      mEndPosition = endPosition;
    }

    /**
     * Skip blanks at the current position.
     */
    public void skipBlanks()
    {
      // Stops at the end position even if more blanks follow in the line.
      while (hasMore() && currentChar() == ' ')
      {
        nextPosition();
      }
    }

    /**
     * Identifies the command at the line start and stores it. For an UNKNOWN command, a blank line
     * or one starting with '.' still gets a COMMAND token marked incorrect while the caret is
     * within its first word. For a known command, the token is returned while the caret is inside
     * the command word, or at its end when isAmbiguous holds; otherwise the cursor moves past the
     * word and null is returned.
     */
    private SourceLineToken expectCommand(int position)
    {
      String line = getLine();
      MTextCommand command = MTextCommand.getCommand(line);
      setCurrentCommand(command);

      if (MTextCommand.UNKNOWN.equals(command))
      {
        // Example: if '.abc def' is not a known command, a caret at 2 gives a COMMAND token from 0
        // with length 4, ending at the first blank.
        if (line.trim().length() == 0 || line.charAt(0) == '.')
        {
          int pos = line.indexOf(' ');

          if (pos < 0)
          {
            pos = line.length();
          }

            if (position <= pos)
            {
              return new SourceLineToken(MTextSourceToken.COMMAND, 0, pos, false, BLANK_DELIMITER);
            }
          }

          return null;
        }
        else
        {
          int cmdLen = command.getValue().length();

          // Example: for a command word of length 4, a caret at 4 gets the COMMAND token only when
          // isAmbiguous holds. A caret at 5 moves the cursor to 4, and parameter parsing starts
          // there.
          if (position < cmdLen || (position == cmdLen && isAmbiguous(command)))
          {
            return new SourceLineToken(MTextSourceToken.COMMAND, 0, cmdLen, true, BLANK_DELIMITER);
          }
          else
          {
          setCurrentPosition(cmdLen);
        }
      }

      return null;
    }

    /**
     * True when the command's support level is not SUPPORTED, or when another command's value
     * begins with this one's, so a longer command could still be meant.
     */
    private boolean isAmbiguous(MTextCommand command)
    {
      if (!MTextCommandSupportLevel.SUPPORTED.equals(command.getSupportLevel()))
      {
        return true;
      }

      for (MTextCommand cmd : MTextCommand.ALL_COMMANDS)
      {
        if (!cmd.equals(command))
        {
          if (cmd.getValue().startsWith(command.getValue()))
          {
            return true;
          }
        }
      }

      return false;
    }

    private SourceLineToken expectBlank(int position)
    {
      return expectChar(position, MTextSourceToken.BLANK, ' ');
    }

    private SourceLineToken expectEquals(int position)
    {
      return expectChar(position, MTextSourceToken.EQUALS, '=');
    }

    private SourceLineToken expectChar(int position, MTextSourceToken token,
        char character)
    {
      return expectChar(position, token, new char[]
      { character });
    }

    private boolean checkChar(char c, char[] expected)
    {
      for (int i = 0; i < expected.length; i++)
      {
        if (c == expected[i])
        {
          return true;
        }
      }

      return false;
    }

    /**
     * Contract shared by all single-character rules. With no text left, a zero-length proposal of
     * the token type is returned. With the caret on the cursor, a one-character token is returned,
     * correct when that character is expected. Otherwise a run of expected characters before the
     * caret is consumed and null returned, and an unexpected character yields a zero-length
     * UNKNOWN token. Example: ',,x' with cursor 0 and caret 2 consumes both commas and returns
     * null.
     */
    private SourceLineToken expectChar(int position, MTextSourceToken token,
        char[] expected)
    {
      if (!hasMore())
      {
        return new SourceLineToken(token, position, 0, false, EMPTY_DELIMITER);
      }

      if (position == getCurrentPosition())
      {
        return new SourceLineToken(token, position, 1, checkChar(
            charAt(position), expected), EMPTY_DELIMITER);
      }

      boolean found = false;
      // Reaching the caret inside a run returns null with the cursor on it, so the following rule
      // reports the token at the caret.
      while (hasMore() && checkChar(currentChar(), expected))
      {
        if (position == getCurrentPosition())
        {
          return null;
        }

        found = true;
        nextPosition();
      }

      if (!found)
      {
        return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
            false, EMPTY_DELIMITER);
      }

      return null;
    }

    /**
     * Drops the keyword index, which only KeyValuePairRule needs.
     */
    private SourceLineToken expectKeyword(int position, String[] keywords,
        String[] keywordHints, String defaultDelimiter,  String[] nextDelimiters,
        boolean partialMatch)
    {
      KeywordTokenSearchResult result = expectKeywordEx(position, keywords,
          keywordHints, defaultDelimiter, nextDelimiters, partialMatch);

      return result.getToken();
    }

    /**
     * Reads a word from the cursor and matches it case-insensitively against the keywords. When
     * the word ended before the caret, or exactly at it with an unambiguous exact match, a null
     * token with the matched index is returned. Otherwise a KEYWORD token over the word carries
     * all keywords and hints and is correct when one matched. With no text left, a zero-length
     * proposal at the caret is returned.
     */
    private KeywordTokenSearchResult expectKeywordEx(int position,
        String[] keywords, String[] keywordHints, String defaultDelimiter,
        String[] nextDelimiters, boolean checkPartialMatch)
    {
      if (!hasMore())
      {
        if (nextDelimiters == null)
        {
          return new KeywordTokenSearchResult(new SourceLineTokenKeywords(
              MTextSourceToken.KEYWORD, position, 0, false, defaultDelimiter,
              keywords, keywordHints), -1);
        }
        else
        {
          return new KeywordTokenSearchResult(new SourceLineTokenKeywords(
              MTextSourceToken.KEYWORD, position, 0, false, keywords,
              keywordHints, nextDelimiters), -1);
        }
      }

      int pos = getCurrentPosition();

      bigLoop: while (hasMore())
      {
        char c = currentChar();

        // A separator that starts a keyword belongs to the word
        if (isParameterSeparator(c))
        {
          boolean keywordChar = false;

          for (int i = 0; i < keywords.length; i++)
          {
            // Any keyword's first character counts wherever it appears in the word. '=' stays
            // inside '<=' because '=' is itself one of the condition keywords.
            if (c == keywords[i].charAt(0))
            {
              keywordChar = true;
              break;
            }
          }

          if (!keywordChar)
          {
            break bigLoop;
          }
        }

        nextPosition();
      }

      String line = getLine();
      String word = line.substring(pos, getCurrentPosition());

      int found = -1;

      boolean partialMatch = false;
      // With partial matching the loop does not stop at an exact match, so it can also see a
      // longer keyword starting with the word. Example: the word 'ab' against 'ab' and 'abc' sets
      // found to 0 and partialMatch to true.
      for (int i = 0; i < keywords.length; i++)
      {
        if (keywords[i].equalsIgnoreCase(word))
        {
          found = i;
          if (!checkPartialMatch)
          {
            break;
          }
        }
        else if (checkPartialMatch
            && keywords[i].toLowerCase().startsWith(word.toLowerCase()))
        {
          partialMatch = true;
        }
      }

      if (position <= getCurrentPosition())
      {
        // A caret right at the end of an exact, unambiguous keyword counts as finished, so the
        // next rule, often the delimiter, takes over.
        if (!partialMatch && found > -1 && position == getCurrentPosition())
        {
          return new KeywordTokenSearchResult(null, found);
        }
        else
        {
          if (nextDelimiters == null)
          {
            // The delimiter is cleared from the token when the text after the word already starts
            // with it.
            defaultDelimiter = checkDelimiter(position, pos, defaultDelimiter);

            return new KeywordTokenSearchResult(new SourceLineTokenKeywords(
                MTextSourceToken.KEYWORD, pos, getCurrentPosition() - pos,
                found > -1, defaultDelimiter, keywords, keywordHints), found);
          }
          else
          {
            // Per-keyword delimiters: the array belongs to the rule and is reused by every call,
            // so it is cloned before its first element is replaced, and later elements are written
            // into the clone.
            boolean modified = false;
            for (int i = 0; i < nextDelimiters.length; i++)
            {
              if (modified)
              {
                nextDelimiters[i] = checkDelimiter(position, pos,
                    nextDelimiters[i]);
              }
              else
              {
                String checked = checkDelimiter(position, pos,
                    nextDelimiters[i]);
                if (EMPTY_DELIMITER.equals(checked)
                    && !nextDelimiters[i].equals(checked))
                {
                  nextDelimiters = nextDelimiters.clone();
                  nextDelimiters[i] = checked;
                  modified = true;
                }
              }
            }

            return new KeywordTokenSearchResult(new SourceLineTokenKeywords(
                MTextSourceToken.KEYWORD, pos, getCurrentPosition() - pos,
                found > -1, keywords, keywordHints, nextDelimiters), found);
          }
        }
      }
      else
      {
        // The word ended before the caret, so only the index is reported.
        return new KeywordTokenSearchResult(null, found);
      }
    }

    /**
     * Returns nextDelimiter, or an empty delimiter when the token starts at or before the caret
     * and the line after the cursor already begins with it. Example: with ' ' and a blank at the
     * cursor, nothing more needs typing. Unlike the one-argument form, it compares against the
     * full line rather than the end position.
     */
    private String checkDelimiter(int caretPosition, int tokenPosition,
        String nextDelimiter)
    {
      if (nextDelimiter.length() > 0)
      {
        String line = getLine();
        if (tokenPosition <= caretPosition && line.length() > getCurrentPosition())
        {
          String remains = line.substring(getCurrentPosition());
          if (remains.startsWith(nextDelimiter))
          {
            nextDelimiter = EMPTY_DELIMITER;
          }
        }
      }

      return nextDelimiter;
    }

    /**
     * Reads '*' and the name up to a parameter separator. The token is correct only when something
     * follows the '*', so '*a' is correct but '*' alone is not. A different first character gives
     * a zero-length UNKNOWN token.
     */
    private SourceLineToken expectTargetVariable(int position,
        MTextSourceToken token, String delimiter)
    {
      if (!hasMore())
      {
        return new SourceLineToken(token, position, 0, false, delimiter);
      }

      if (currentChar() != '*')
      {
        return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
            false, EMPTY_DELIMITER);
      }

      int pos = getCurrentPosition();

      while (hasMore())
      {
        char c = currentChar();

        if (isParameterSeparator(c))
        {
          break;
        }

        nextPosition();
      }

      if (position <= getCurrentPosition())
      {
        String word = getLine().substring(pos, getCurrentPosition());

        return new SourceLineToken(token, pos, getCurrentPosition() - pos,
            word.length() > 1, checkDelimiter(position, pos, delimiter));
      }
      else
      {
        return null;
      }
    }

    /**
     * Reads '*' followed by digits. Only one or two digits count as correct, so '*5' and '*12'
     * pass while '*123' and '*x' are marked incorrect.
     */
    private SourceLineToken expectLocalVariable(int position, String delimiter)
    {
      if (!hasMore())
      {
        return new SourceLineToken(MTextSourceToken.LOCAL_VARIABLE, position,
            0, false, delimiter);
      }

      if (currentChar() != '*')
      {
        return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
            false, EMPTY_DELIMITER);
      }

      int pos = getCurrentPosition();

      nextPosition();

      boolean correct = true;

      while (hasMore())
      {
        char c = currentChar();

        if (isParameterSeparator(c))
        {
          break;
        }

        if (c < '0' || c > '9')
        {
          correct = false;
        }

        nextPosition();
      }

      if (position <= getCurrentPosition())
      {
        String word = getLine().substring(pos, getCurrentPosition());
        // The length includes the '*', so 2 to 3 means one or two digits.
        correct &= word.length() > 1 && word.length() < 4;

        return new SourceLineToken(MTextSourceToken.LOCAL_VARIABLE, pos, getCurrentPosition()
            - pos, correct, checkDelimiter(position, pos, delimiter));
      }
      else
      {
        return null;
      }
    }

    /**
     * Only A–Z, a–z and underscore count; a digit or any other character makes the font name
     * UNKNOWN.
     */
    private boolean isFontNameLetter(char c)
    {
      if (c >= 'A' && c <= 'Z')
      {
        return true;
      }
      else if (c >= 'a' && c <= 'z')
      {
        return true;
      }
      else if (c == '_')
      {
        return true;
      }

      return false;
    }

    /**
     * Font names report ',' as their next delimiter, since a size follows in every font rule here.
     */
    private SourceLineToken expectFontName(int position)
    {
      if (!hasMore())
      {
        return new SourceLineToken(MTextSourceToken.FONT_NAME, position, 0,
            false, COMMA_DELIMITER);
      }

      int pos = getCurrentPosition();

      while (hasMore())
      {
        char c = currentChar();

        if (isParameterSeparator(c))
        {
          break;
        }

        if (!isFontNameLetter(c))
        {
          return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
              false, EMPTY_DELIMITER);
        }

        nextPosition();
      }

      if (position <= getCurrentPosition())
      {
        String word = getLine().substring(pos, getCurrentPosition());

        return new SourceLineToken(MTextSourceToken.FONT_NAME, pos, getCurrentPosition()
            - pos, word.length() > 1, checkDelimiter(position, pos, COMMA_DELIMITER));
      }
      else
      {
        return null;
      }
    }

    /**
     * Reads digits, plus '.' when allowDecimal, up to a separator. With stopAtNonDigit, a
     * non-digit after digits ends the number so a unit can follow, and a caret exactly there
     * returns null. A non-digit before any digit gives UNKNOWN. A '*' met before the number ends
     * switches to reading an expression.
     */
    private SourceLineToken expectInteger(int position,
        boolean stopAtNonDigit, boolean allowDecimal, String nextDelimiter)
    {
      if (!hasMore())
      {
        return new SourceLineToken(MTextSourceToken.INTEGER, position, 0,
            false, nextDelimiter);
      }

      int pos = getCurrentPosition();

      boolean hadDigit = false;
      while (hasMore())
      {
        char c = currentChar();

        if (isParameterSeparator(c))
        {
          break;
        }

        if (c == '*')
        {
          // Resetting to the start lets expectExpression see the whole text, so a variable such as
          // '*width' may stand in for a number.
          setCurrentPosition(pos);
          return expectExpression(position, MTextSourceToken.EXPRESSION);
        }

        if ((c >= '0' && c <= '9') || (c == '.' && allowDecimal))
        {
          hadDigit = true;
        }
        else if (hadDigit && stopAtNonDigit)
        {
          break;
        }
        else
        {
          return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0,
              false, EMPTY_DELIMITER);
        }

        nextPosition();
      }

      if (position <= getCurrentPosition())
      {
        if (hadDigit && stopAtNonDigit && position == getCurrentPosition())
        {
          return null;
        }

        String word = getLine().substring(pos, getCurrentPosition());

        return new SourceLineToken(MTextSourceToken.INTEGER, pos, getCurrentPosition()
            - pos, word.length() > 1, checkDelimiter(position, pos, nextDelimiter));
      }
      else
      {
        return null;
      }
    }

    /**
     * With allowNone, a word starting with 'n' or 'N' is read as a plain name, the none form.
     * Otherwise the name must start with '#'.
     */
    private SourceLineToken expectModel(int position, String delimiter, boolean allowNone,
        MTextSourceToken token)
    {
      if (allowNone && Character.toLowerCase(currentChar()) == 'n')
      {
        return expectResourceName(token, (char) 0, position, delimiter);
      }
      else
      {
        return expectResourceName(token, '#', position, delimiter);
      }
    }

        /**
         * Reads a resource name from the cursor. Quoted names run to the closing apostrophe, which
         * is included. Unquoted names end at a parameter separator, or at ':' for a data model
         * resource and at ';' for a model reference. A required first character is checked only
         * when the caret lies beyond the start, so a caret at the start always gets a token.
         */
        private SourceLineToken expectResourceName(MTextSourceToken token, char firstChar, int position, String delimiter) {
            if (!hasMore()) {
                return new SourceLineToken(token, position, 0, false, delimiter);
            }
            int pos = getCurrentPosition();
            boolean apos = false;
            if (currentChar() == '\'') {
                nextPosition();
                apos = true;
            }
            // Checked after an opening apostrophe, so the required '#' may follow it.
            if (firstChar != 0 && currentChar() != firstChar && position > pos) {
                return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0, false,
                        "");
            }
            while (hasMore()) {
                char c = currentChar();
                if (apos) {
                    if (c == '\'') {
                        nextPosition();
                        break;
                    }
                } else {
                    if (isParameterSeparator(c)) {
                        break;
                    }
                    // ':' separates a data model resource from its path, which
                    // DataModelResourceNameRule reads separately; ';' ends a '#model;' reference.
                    if (c == ':' && MTextSourceToken.DATA_MODEL_RESOURCE.equals(token)|| c == ';' && MTextSourceToken.MODEL_NAME_REF.equals(token))
                        break;
                }
                nextPosition();
            }

            if (position <= getCurrentPosition()) {
                String word = getLine().substring(pos, getCurrentPosition());
                return new SourceLineToken(token, pos,
                        getCurrentPosition() - pos, word.length() > 1, checkDelimiter(position, pos, delimiter));
            }
            return null;
        }

        /**
         * Ends words in most scans: blank, comma, '=', apostrophe and both brackets.
         */
        private boolean isParameterSeparator(char c) {
            if (c == ' ' || c == ',' || c == '=' || c== '\'' || c == '(' || c == ')') {
                return true;
            }
            return false;
        }
        
        /**
         * Unlike the parameter separators, brackets and apostrophes do not end a data provider
         * name, but ';' does.
         */
        private boolean isDataProviderTerminator(char c) {
            if (c == ' ' || c == ',' || c == '=' || c== ';') {
                return true;
            }
            return false;
        }

        private SourceLineToken expectExpression(int position, MTextSourceToken token) {
            return expectExpression(position, token, "");
        }
        
        /**
         * Returns an empty delimiter when the text at the cursor, within the end position, already
         * starts with nextDelimiter, and nextDelimiter otherwise. An empty nextDelimiter always
         * counts as already present.
         */
        private String checkDelimiter(String nextDelimiter) {
            boolean match = true;
            for (int i = 0; i < nextDelimiter.length(); i++) {
                char c = nextDelimiter.charAt(i);
                if (mCurrentPosition + i >= mEndPosition) {
                    match = false;
                    break;
                }
                if (c != mLine.charAt(i + mCurrentPosition)) {
                    match = false;
                    break;
                }
            }
            
            return match ? "" : nextDelimiter;
        }

        /**
         * Scans forward for something the caret can be in, returning at once at the caret or the
         * end. A '$' hands over to expectDataProvider. A '*' starts a variable, which switches the
         * token type to VARIABLE and runs until a variable delimiter. A plain character before any
         * variable is consumed and null returned, so callers loop. Example: '*x y' with cursor 0
         * and caret 2 gives a VARIABLE token over '*x'.
         */
        private SourceLineToken expectExpression(int position, MTextSourceToken token, String nextDelimiter) {
            int startPos = getCurrentPosition();
            // A caret equal to the cursor gets a zero-length token that starts a new expression
            // there.
            if (!hasMore() || position == startPos) {
                return new SourceLineToken(token, position, 0, false, checkDelimiter(nextDelimiter));
            }
            int pos = -1;
            do {
                if (!hasMore()) {
                    if (pos > -1) {
                        return new SourceLineToken(token, pos,
                                getCurrentPosition() - pos, true, checkDelimiter(nextDelimiter));
                    }
                    return new SourceLineToken(token, startPos,
                            getCurrentPosition() - startPos, true, checkDelimiter(nextDelimiter));
                }
                char c = currentChar();
                if (c == '$') {
                    return expectDataProvider('$',MTextSourceToken.DATA_PROVIDER, position);
                }
                if (c == '*') {
                    pos = getCurrentPosition();
                    token = MTextSourceToken.VARIABLE;
                } else if (pos == -1 || isVariableDelimiter(c)) {
                    if (pos == -1) {
                        nextPosition();
                    }
                    return null;
                }
                nextPosition();
                if (getCurrentPosition() == position) {
                    if (pos > -1) {
                        return new SourceLineToken(token, pos,
                                getCurrentPosition() - pos, true, checkDelimiter(nextDelimiter));
                    }
                    return new SourceLineToken(token, startPos,
                            getCurrentPosition() - startPos, true, checkDelimiter(nextDelimiter));
                }
            } while (true);
        }

        /**
         * Reads a free value. An opening ' or " before any other character starts a quoted value
         * that keeps blanks, commas and ')'; the next quote of either kind ends it and returns
         * null. Unquoted, a blank, comma or ')' after some characters ends a value lying before
         * the caret with null. When the cursor reaches the caret, the text up to the next blank is
         * included and the token returned, typed VARIABLE if the caret lies in a '*' variable.
         */
        private SourceLineToken expectParameter(int position, MTextSourceToken token) {
            if (!hasMore()) {
                return new SourceLineToken(token, position, 0, false, " ");
            }
            int pos = -1;
            int startPos = getCurrentPosition();
            char apos = 0;
            boolean hadChars = false;
            while (hasMore()) {
                char c = currentChar();
                switch (c) {
                case ',':
                case ')':
                case ' ':
                    if (hadChars) {
                        if (apos == 0 && getCurrentPosition() != position) {
                            return null;
                        }
                    }
                    break;
                case '\'':
                case '\"':
                    if (apos == 0) {
                        if (!hadChars) {
                            apos = c;
                        }
                    } else {
                        nextPosition();
                        return null;
                    }
                    break;
                default:
                    hadChars = true;
                    break;
                }
                if (c == '*') {
                    pos = getCurrentPosition();
                } else if (pos > -1) {
                    if (isVariableDelimiter(c)) {
                        pos = -1;
                    }
                }
                if (getCurrentPosition() == position) {
                    while (hasMore()) {
                        c = currentChar();
                        if (c == ' ')
                            break;
                        nextPosition();
                    }
                    if (pos > -1) {
                        return new SourceLineToken(MTextSourceToken.VARIABLE, pos,
                                getCurrentPosition() - pos, true, "");
                    }
                    return new SourceLineToken(token, startPos,
                            getCurrentPosition() - startPos, true, " ");
                }
                nextPosition();
            }
            // At the end of the text only a quoted value, or a caret sitting at the end, still
            // produces a token.
            if (apos == 0 && position != getCurrentPosition()) {
                return null;
            }
            return new SourceLineToken(token, startPos,
                        getCurrentPosition() - startPos, true, " ");
        }

        /**
         * Ends a '*' variable inside expressions and parameters. It includes '.' and ';', which
         * are not parameter separators.
         */
        private boolean isVariableDelimiter(char c) {
            if (c == ' ' || c == ',' || c == '.' || c == '=' || c == ';' || c == ')') {
                return true;
            }
            return false;
        }
        /**
         * Character test for TokenCondition; the cursor does not move.
         */
        private boolean isToken(MTextSourceToken token) {
            char c = currentChar();
            switch (token) {
            case BLANK:
                return c == ' ';
            case TARGET_VARIABLE:
            case VARIABLE:
                return c == '*';
            case COMMA:
                return c == ',';
            case MODEL_NAME:
                return c == '#';
            case INTEGER:
                return c >= '0' && c <= '9';
            case LEFT_BRACKET:
                return c == '(';
            case RIGHT_BRACKET:
                return c == ')';
            case DATA_MODEL_PATH:
                return c == ':';
            }
            // Any other token type is treated as a programming error and fails at once.
            throw new RuntimeException("Token " + token + " cannot be checked for");
        }

        /**
         * Reads a name starting with firstChar up to a data provider terminator; the token is
         * correct when more than the first character is present. Both '$' providers and ':' data
         * model paths use it.
         */
        public SourceLineToken expectDataProvider(char firstChar, MTextSourceToken token,
                int position) {
            if (!hasMore()) {
                return new SourceLineToken(token, position, 0, false, " ");
            }
            if (currentChar() != firstChar) {
                return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0, false,
                        "");
            }
            int pos = getCurrentPosition();
            while (hasMore()) {
                char c = currentChar();
                if (isDataProviderTerminator(c))
                    break;
                nextPosition();
            }

            if (position <= getCurrentPosition()) {
                String word = getLine().substring(pos, getCurrentPosition());
                return new SourceLineToken(token, pos,
                        getCurrentPosition() - pos, word.length() > 1, checkDelimiter(position, pos, ""));
            }
            return null;
        }
  }

    /**
     * Reads '(' and then tab stops separated by commas, each read by TABSTOP_RULE, then ')'. The
     * loop has the same shape as UnitValueArrayRule and RolesArrayRule.
     */
    private static class TabstopArrayRule extends CommandRule {
        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            char c = state.currentChar();
            if (c != '(') {
                return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
            }
            state.nextPosition();
            SourceLineToken result;
            do {
                if (!state.hasMore()) {
                    if (!state.hasMore()) {
                        // The text ended inside the list, so TABSTOP_RULE proposes the alignment
                        // keyword of a new tab stop.
                        return TABSTOP_RULE.getTokenAt(state, position);
                    }
                    return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
                }
                state.skipBlanks();
                result = TABSTOP_RULE.getTokenAt(state, position);
                if (result != null) {
                    return result;
                }
                state.skipBlanks();
                result = state.expectChar(position, MTextSourceToken.COMMA, ',');
            } while (result == null);
            if (MTextSourceToken.UNKNOWN.equals(result.getType())) {
                result = state.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
            } else if (MTextSourceToken.COMMA.equals(result.getType())) {
                if (!state.hasMore()) {
                    result = new SourceLineTokenKeywords(MTextSourceToken.KEYWORD, result.getStartPosition(),
                                result.getLength(), false, "", new String[] { ",", ")" }, null);
                }
            }
            
            return result;
        }
    }
    
    /**
     * LINE_START and CONTAINS test the whole line regardless of the cursor, while CURRENT tests
     * the word at the cursor.
     */
    private static enum SubstringConditionType {
        LINE_START,
        CONTAINS,
        CURRENT;
    }
    
    private static class SubstringCondition extends Condition {
        private final SubstringConditionType mType;
        
        private final String[] mExpected;
        
        SubstringCondition(SubstringConditionType type, String lineStart) {
            this(type, new String[] { lineStart });
        }
        
        SubstringCondition(SubstringConditionType type, String[] expected) {
            mType = type;
            mExpected = expected;
        }
        
        private boolean isTrue(TokenizerState state, String expected) {
            String line = state.getLine();
            switch(mType) {
            case LINE_START:
                return line.startsWith(expected);
            case CONTAINS:
                if (line.indexOf(expected) > -1) {
                    return true;
                }
                break;
            case CURRENT:
                int currentPosition = state.getCurrentPosition();
                // Leading blanks are skipped on a local copy of the position; the state's cursor
                // stays where it was.
                while (currentPosition < line.length() && line.charAt(currentPosition) == ' ')
                    currentPosition++;
                if (currentPosition < line.length()) {
                    // Case-sensitive prefix test. It is true when the word at the cursor, ended by
                    // a blank or the line end, is a prefix of expected, or when expected matches
                    // the start of the text. Example: 'not' is true for 'no', 'not' and 'nothing',
                    // and false for 'num'.
                    for (int i = currentPosition, j = 0; i < line.length() && j < expected.length(); i++, j++) {
                        if (line.charAt(i) == ' ') {
                            if (i > currentPosition) {
                                return true;
                            }
                            return false;
                        }
                        if (line.charAt(i) != expected.charAt(j))
                            return false;
                    }
                    return true;
                }
                
            }
            // CURRENT ends here when only blanks remain after the cursor, and so is false then; a
            // CONTAINS that found nothing ends here too.
            return false;
        }
        
        @Override
        boolean isTrue(TokenizerState state) {
            for (int i = 0; i < mExpected.length; i++) {
                if (isTrue(state, mExpected[i]))
                    return true;
            }
            return false;
        }
    }
   
    /**
     * Only moves the cursor: for each keyword in turn it jumps past the last occurrence that
     * starts before the caret, and always returns null. Example: for 'a and b' with the caret on
     * b, the cursor moves to 6.
     */
    private static class SkipRule extends CommandRule {
        
        private final String[] mKeywords;
    
        public SkipRule(String[] keywords) {
            super();
            mKeywords = keywords;
        }
    
        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            String line = state.getLine();
            for (int i = 0; i < mKeywords.length; i++) {
                int idx = line.indexOf(mKeywords[i]);
                while (idx > -1 && idx < position) {
                    state.setCurrentPosition(idx + mKeywords[i].length());
                    idx = line.indexOf(mKeywords[i], idx + 1);
                }
            }
            return null;
        }
    }

    /**
     * Reads '(' and then user role names separated by commas, then ')'. Role names end at a
     * parameter separator and report ',' as still to type.
     */
    private static class RolesArrayRule extends CommandRule {
    
        RolesArrayRule() {
        }
    
        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            char c = state.currentChar();
            if (c != '(') {
                return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
            }
            state.nextPosition();
            SourceLineToken result;
            do {
                if (!state.hasMore()) {
                    if (!state.hasMore()) {
                        // The text ended inside the list, so a zero-length role proposal is
                        // returned that expects ')' next.
                        return new SourceLineToken(MTextSourceToken.USER_ROLE, position, 0, false, ")");
                    }
                    return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
                }
                result = state.expectResourceName(MTextSourceToken.USER_ROLE, (char)0, position, ",");
                if (result != null) {
                    return result;
                }
                result = state.expectChar(position, MTextSourceToken.COMMA, ',');
            } while (result == null);
            if (MTextSourceToken.UNKNOWN.equals(result.getType())) {
                result = state.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
            } else if (MTextSourceToken.COMMA.equals(result.getType())) {
                if (!state.hasMore()) {
                    result = new SourceLineTokenKeywords(MTextSourceToken.KEYWORD, result.getStartPosition(),
                                result.getLength(), false, "", new String[] { ",", ")" }, null);
                }
            }
            
            return result;
        }
    }

    /**
     * Gives MODEL_NAME_OR_NONE tokens when none is allowed and MODEL_NAME otherwise; see
     * expectModel.
     */
    private static class ModelNameRule extends CommandRule {

        private final boolean mAllowNone;

        private final String mDelimiter;

        public ModelNameRule(final boolean allowNone, final String delimiter) {
            mAllowNone = allowNone;
            mDelimiter = delimiter;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectModel(position, mDelimiter, mAllowNone,
                    mAllowNone ? MTextSourceToken.MODEL_NAME_OR_NONE : MTextSourceToken.MODEL_NAME);
        }
    }

    /**
     * A fixed word list with optional hints at the same index. It has either one default delimiter
     * for all keywords, or one delimiter per keyword with a null default. Matching is
     * case-insensitive, and the array spelling is what the token lists.
     */
    private static class KeywordRule extends CommandRule {

        private final String[] mKeywords;

        private final String mDefaultDelimiter;

        private final String[] mNextDelimiters;

        private final String[] mKeywordHints;

        /**
         * False unless setPartialMatch is called; only the inline command chooser turns it on.
         */
        private boolean mPartialMatch;

        KeywordRule(final String[] keywords, final String nextDelimiter) {
            this(keywords, null, nextDelimiter);
        }

        KeywordRule(final List<String> keywords, final List<String> keywordHints, final String nextDelimiter) {
            this(keywords.toArray(new String[keywords.size()]),
                    keywordHints == null ? null : keywordHints.toArray(new String[keywordHints.size()]), nextDelimiter);
        }

        KeywordRule(final String[] keywords, final String[] keywordHints, final String nextDelimiter) {
            mKeywords = keywords;
            mDefaultDelimiter = nextDelimiter;
            mNextDelimiters = null;
            mKeywordHints = keywordHints;
        }

        /**
         * Per-keyword delimiters: nextDelimiter[i] belongs to keywords[i]. expectKeywordEx may
         * replace entries in a clone, never in this array.
         */
        KeywordRule(final String[] keywords, final String[] keywordHints, final String[] nextDelimiter) {
            mKeywords = keywords;
            mDefaultDelimiter = null;
            mNextDelimiters = nextDelimiter;
            mKeywordHints = keywordHints;
        }

        public void setPartialMatch(final boolean partialMatch) {
            mPartialMatch = partialMatch;
        }

        /**
         * Case-insensitive lookup, used by KeyValuePairRule when expectKeywordEx reported no
         * index.
         */
        int indexOf(final String keyword) {
            for (int i = 0; i < mKeywords.length; i++) {
                if (keyword.equalsIgnoreCase(mKeywords[i])) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectKeyword(position, mKeywords, mKeywordHints, mDefaultDelimiter, mNextDelimiters,
                    mPartialMatch);
        }

        KeywordTokenSearchResult getTokenAtEx(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectKeywordEx(position, mKeywords, mKeywordHints, mDefaultDelimiter, mNextDelimiters,
                    mPartialMatch);
        }

        /**
         * Returns the per-keyword delimiter when there is one, else the default delimiter.
         */
        private String getNextDelimiter(final int index) {
            return mNextDelimiters != null && mNextDelimiters.length >= index ? mNextDelimiters[index]
                    : mDefaultDelimiter;
        }
    }

    /**
     * Reads a key, a separator and a value. The key comes from a KeywordRule. The separator is ' '
     * or '=', and the first character of the matched key's delimiter takes precedence over
     * mSeparator. The value rule is chosen by the key's index, and keys without a value rule have
     * their value skipped up to the next blank.
     */
    private static class KeyValuePairRule extends CommandRule {

        private final KeywordRule mKeywords;

        private final CommandRule[] mValueRules;

        private final char mSeparator;

        KeyValuePairRule(final KeywordRule keywords, final CommandRule[] values) {
            this(keywords, values, '=');
        }

        KeyValuePairRule(final KeywordRule keywords, final CommandRule[] values, final char separator) {
            mKeywords = keywords;
            mValueRules = values;
            mSeparator = separator;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            int keyStart = tokenizer.getCurrentPosition();
            KeywordTokenSearchResult token = mKeywords.getTokenAtEx(tokenizer, position);
            SourceLineToken result = token.getToken();
            if (result != null) {
                return result;
            }
            int keyEnd = tokenizer.getCurrentPosition();
            // Example: createDscRules gives EXPLAINMODE the delimiter '=', so that key is followed
            // by '=' even though the pair's separator is ' '.
            char separator = mSeparator;
            if (token.getKeywordIndex() > -1) {
                String delim = mKeywords.getNextDelimiter(token.getKeywordIndex());
                if (delim != null && delim.length() > 0) {
                    separator = delim.charAt(0);
                }
            }
            // Separators other than blank and '=' are not checked; the value rule then starts
            // right after the key.
            switch (separator) {
            case ' ':
                result = tokenizer.expectBlank(position);
                break;
            case '=':
                result = tokenizer.expectEquals(position);
                break;
            }
            if (result != null) {
                return result;
            }
            String keyword = tokenizer.getLine().substring(keyStart, keyEnd);
            int idx = token.getKeywordIndex();
            if (idx < 0) {
                idx = mKeywords.indexOf(keyword);
            }
            if (idx > -1 && idx < mValueRules.length && mValueRules[idx] != null) {
                result = mValueRules[idx].getTokenAt(tokenizer, position);
            } else {
                // Unknown key or no value rule: the value is walked over. A blank returns null so
                // the next rule, usually BLANK_RULE, continues; the end of the text also returns
                // null. Passing the caret without a blank gives an UNKNOWN token.
                do {
                    if (!tokenizer.hasMore()) {
                        return result;
                    }
                    if (tokenizer.currentChar() == ' ') {
                        return null;
                    }
                } while (tokenizer.nextPosition() <= position);
                return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0, false, "");
            }
            return result;
        }
    }

    /**
     * Reads a data model resource name and, when a ':' follows it, the path after it.
     */
    private static class DataModelResourceNameRule extends CommandRule {

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            int startPos = tokenizer.getCurrentPosition();
            SourceLineToken result = tokenizer.expectResourceName(MTextSourceToken.DATA_MODEL_RESOURCE, (char) 0,
                    position, " ");
            if (result != null) {
                return result;
            }
            if (tokenizer.currentChar() == ':') {
                // The path token is widened to start at the resource name. For 'res:a' with the
                // caret in 'a', the result is one DATA_MODEL_PATH token over 'res:a'.
                result = tokenizer.expectDataProvider(':', MTextSourceToken.DATA_MODEL_PATH, position);
                if (result != null) {
                    return new SourceLineToken(result.getType(), startPos,
                            result.getLength() + result.getStartPosition() - startPos, result.isCorrect(),
                            result.getNextDelimiter());
                }
            }
            return null;
        }
    }

    /**
     * Chooses among alternative rules. Normally the first true condition picks the rule at its
     * index. A rule array one longer than the conditions supplies a default; without one, no match
     * gives null. With Collate.ALWAYS, or END once the text is used up, every alternative runs
     * from the same start position, and their tokens are chained with SourceLineTokenLink without
     * consulting the conditions.
     */
    private static class ConditionRule extends CommandRule {

        private final Condition[] mConditions;

        private final CommandRule[] mRules;

        private final Collate mMayCollate;

        /**
         * Token form: a single TokenCondition on the character at the cursor, with ruleFalse, when
         * given, as the default.
         */
        ConditionRule(final MTextSourceToken conditionToken, final CommandRule ruleTrue, final CommandRule ruleFalse,
                final Collate mayCollate) {
            this(new Condition[] { new TokenCondition(conditionToken) },
                    ruleFalse == null ? new CommandRule[] { ruleTrue } : new CommandRule[] { ruleTrue, ruleFalse },
                    mayCollate);
        }

        ConditionRule(final Condition[] conditions, final CommandRule[] rules, final Collate mayCollate) {
            mConditions = conditions;
            mRules = rules;
            mMayCollate = mayCollate;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            if (Collate.ALWAYS.equals(mMayCollate) || Collate.END.equals(mMayCollate) && !tokenizer.hasMore()) {
                // collect the tokens of all alternatives, each matched from the same start position
                SourceLineTokenLink result = null;
                int currentPosition = tokenizer.getCurrentPosition();
                for (int i = 0; i < mRules.length; i++) {
                    // Resetting the cursor lets each alternative start at the same place,
                    // regardless of what the previous one consumed.
                    tokenizer.setCurrentPosition(currentPosition);
                    SourceLineToken value = mRules[i].getTokenAt(tokenizer, position);
                    if (value != null) {
                        result = new SourceLineTokenLink(value, result);
                    }
                }
                return result;
            } else {
                for (int i = 0; i < mConditions.length; i++) {
                    if (mConditions[i].isTrue(tokenizer)) {
                        return mRules[i].getTokenAt(tokenizer, position);
                    }
                }
                if (mRules.length == mConditions.length + 1) {
                    return mRules[mRules.length - 1].getTokenAt(tokenizer, position);
                }
                return null;
            }
        }
    }

    /**
     * NEVER uses the conditions only. END runs all alternatives once no text is left. ALWAYS runs
     * all alternatives every time.
     */
    private enum Collate {
        NEVER, END, ALWAYS
    }

    /**
     * Reads a color name keyword, or RGB followed by '(r,g,b)'. Names come from Color's list,
     * sorted by default-locale collation, with RGB and CMYK placed first. The hints show each
     * color's RGB triple.
     */
    private static class ColorRule extends CommandRule {

        private final KeywordRule mColorNames;

        private final String mDelimiter;

        public ColorRule(final String delimiter, final boolean includeSystemColors) {
            mDelimiter = delimiter;
            {
                ArrayList<String> colorHints = new ArrayList<String>();
                ArrayList<String> colorNames = new ArrayList<String>();
                {
                    Iterator<String> it = Color.listColorNames();
                    while (it.hasNext()) {
                        String name = it.next();
                        Color color = Color.colorByName(name);
                        // Colors whose ident is not positive are kept only when
                        // includeSystemColors is set.
                        if (includeSystemColors || color.getIdent() > 0) {
                            colorNames.add(name);
                        }
                    }
                }
                Collections.sort(colorNames, createComparator(Locale.getDefault()));
                for (String colorName : colorNames) {
                    Color color = Color.colorByName(colorName);
                    // For example, a color with components 255, 0 and 0 gets the hint
                    // 'RGB(255,0,0)'.
                    colorHints.add("RGB(" + color.r() + "," + color.g() + "," + color.b() + ")");
                }
                // RGB and CMYK are inserted after sorting so they always lead the list, each with
                // its value ranges as hint.
                colorNames.add(0, "RGB");
                colorHints.add(0, "RGB(0-255,0-255,0-255)");
                colorNames.add(1, "CMYK");
                colorHints.add(1, "CMYK(0.0-1.0,0.0-1.0,0.0-1.0)");
                mColorNames = new KeywordRule(colorNames.toArray(new String[colorNames.size()]),
                        colorHints.toArray(new String[colorHints.size()]), mDelimiter);
            }
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            int pos = tokenizer.getCurrentPosition();
            SourceLineToken result = mColorNames.getTokenAt(tokenizer, position);
            if (result != null) {
                return result;
            }
            String keyword = tokenizer.getLine().substring(pos, tokenizer.getCurrentPosition());
            // Only RGB has parameter rules here: '(' integer ',' integer ',' integer ')'. For
            // 'RGB(10,20,30)' with the caret at 5, the result is an INTEGER token over '10'.
            if ("RGB".equalsIgnoreCase(keyword)) {
                {
                    ArrayList<CommandRule> params = new ArrayList<CommandRule>();
                    params.add(LEFT_BRACKET_RULE);
                    params.add(INTEGER_AND_COMMA_RULE);
                    params.add(SEPARATOR_RULE);
                    params.add(INTEGER_AND_COMMA_RULE);
                    params.add(SEPARATOR_RULE);
                    params.add(INTEGER_AND_NOTHING_RULE);
                    params.add(RIGHT_BRACKET_RULE);
                    for (CommandRule r : params) {
                        result = r.getTokenAt(tokenizer, position);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Reads '(' and then colors separated by commas, then ')'. The colors report no delimiter of
     * their own, because a comma or ')' follows.
     */
    private static class ColorArrayRule extends CommandRule {

        private final ColorRule mColor = new ColorRule("", false);

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            char c = tokenizer.currentChar();
            if (c == '(') {
                tokenizer.nextPosition();
                do {
                    if (!tokenizer.hasMore()) {
                        break;
                    }
                    SourceLineToken result = mColor.getTokenAt(tokenizer, position);
                    if (result != null) {
                        return result;
                    }
                    result = tokenizer.expectChar(position, MTextSourceToken.COMMA, ',');
                    if (result != null) {
                        if (MTextSourceToken.UNKNOWN.equals(result.getType())) {
                            result = tokenizer.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
                        } else if (MTextSourceToken.COMMA.equals(result.getType()) && !tokenizer.hasMore()) {
                            result = new SourceLineTokenKeywords(MTextSourceToken.KEYWORD, result.getStartPosition(),
                                    result.getLength(), false, "", new String[] { ",", ")" }, null);
                        }
                        return result;
                    }
                } while (true);
                // The text ended inside the list, so a color is proposed.
                if (!tokenizer.hasMore()) {
                    return mColor.getTokenAt(tokenizer, position);
                } else {
                    return tokenizer.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
                }
            } else {
                return tokenizer.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
            }
        }
    }

    /**
     * Reads a style word, optionally followed by '(' width ',' color ',' line style ')'. A ')' may
     * close the bracket after any part. Each part returns its token when the caret is in it, and
     * parts finished before the caret fall through to the next.
     */
    private static class BorderStyleRule extends CommandRule {

        private final KeywordRule mStyle = new KeywordRule(KEYWORDS_BORDER_STYLE, "");

        private final ColorRule mColor = new ColorRule("", false);

        private final KeywordRule mLineStyle = new KeywordRule(Border.BorderType.getNames(), "");

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            SourceLineToken result = mStyle.getTokenAt(tokenizer, position);
            if (result != null) {
                return result;
            }
            char c = tokenizer.currentChar();
            if (c == '(') {
                tokenizer.nextPosition();
                {
                    // The width is a plain integer that reports ',' as its next delimiter.
                    result = tokenizer.expectInteger(position, true, false, ",");
                    if (result != null) {
                        return result;
                    }
                    if (tokenizer.currentChar() == ')') {
                        result = tokenizer.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
                        return result;
                    }
                    result = tokenizer.expectChar(position, MTextSourceToken.COMMA, ',');
                    if (result != null) {
                        return result;
                    }
                }
                {
                    result = mColor.getTokenAt(tokenizer, position);
                    if (result != null) {
                        return result;
                    }
                    if (tokenizer.currentChar() == ')') {
                        result = tokenizer.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
                        return result;
                    }
                    result = tokenizer.expectChar(position, MTextSourceToken.COMMA, ',');
                    if (result != null) {
                        return result;
                    }
                }
                {
                    result = mLineStyle.getTokenAt(tokenizer, position);
                    if (result != null) {
                        return result;
                    }
                    result = tokenizer.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
                    return result;
                }
            }
            return null;
        }
    }

}
