package de.dorrevia.mtext.workbench.common.editor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Splits a source line into tokens.
 * Holds the command rules that each token position is checked against, together
 * with the keyword tables and hint texts those rules use.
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
			// The token type comes from the constructor, so the same character can produce
			// different token types in different rules.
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
			return state.expectBlank(position);
		}

	} // Class BlankRule

	/**
	* Rule for consuming an equals sign
	*/
	private static class EqualsRule extends CommandRule {
		SourceLineToken getTokenAt(final TokenizerState state,
								   final int position) {
			return state.expectEquals(position);
		}

	} // Class EqualsRule

	/**
	* Combination of several rules (token where one rule matches).
	*/
	private static class RepeatRule extends CommandRule {
		private final CommandRule[] mRepeat;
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
			// The array is stored as passed, not copied, so later changes to that array change
			// what this rule tries.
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
			// Rules are tried in array order and the first non-null token wins, so an earlier rule
			// shadows any later one that would also match at this position. With mLoop false this
			// is a single pass that ends in null when no rule matches.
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
			// Every ResourceNameRule passes the same fixed trailing arguments; only the resource
			// type differs between instances.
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
		 * The default separator is the comma, typed as COMMA.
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
			// Delegates with an empty delimiter. This differs from MSplitParaRule, which calls the
			// expectExpression overload that takes no delimiter argument.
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
			// Uses the two-argument expectExpression, not the three-argument form with "" that
			// ExpressionRule(token) uses.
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
			return state.expectParameter(position, mToken);
		}
	}

	/**
	 * Keyword and hint arrays are given in the same order, THROUGH then BETWEEN. The keywords come
	 * from the enum's name(), so renaming an enum constant changes the accepted text. Hint texts
	 * are looked up once, when the class is initialized.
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
	 * Both bracket rules end up in expectChar. Using CharRule here and SeparatorRule for the right
	 * bracket makes no difference to the result.
	 */
	private static final CharRule LEFT_BRACKET_RULE = new CharRule('(', MTextSourceToken.LEFT_BRACKET);

	private static final SeparatorRule RIGHT_BRACKET_RULE = new SeparatorRule(MTextSourceToken.RIGHT_BRACKET, ')');

	private static final SeparatorRule GREATER_THAN_RULE = new SeparatorRule(MTextSourceToken.GREATER_SIGN, '>');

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
			// Only the delimiter and the decimal flag vary between instances. The second argument
			// is true for every IntegerRule.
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

	/**
	 * ON and OFF also appear in KEYWORDS_ON_OFF; this list adds INC and IGN in front of them.
	 */
	private static final String[] KEYWORDS_COMMAND_CON = {"INC", "IGN",
		"ON", "OFF"};

	private static final String[] KEYWORDS_BEGIN_END = {"BEGIN", "END"
	};

	private static final String[] KEYWORDS_ON_OFF = {"ON", "OFF"
	};

	private static final String[] KEYWORDS_PRO_ON = {"allow"};

	private static final String[] KEYWORDS_OFF = {"OFF"
	};

	private static final String[] KEYWORDS_TRUE_FALSE = {
		"true", "false"
	};

	private static final String[] KEYWORDS_YES_NO = {"YES", "NO"
	};

	/**
	 * A blank static final must be assigned exactly once in a static initializer, or the class
	 * does not compile. The same holds for every other static final below that is declared without
	 * a value.
	 */
	private static final KeywordRule BOOLEAN_RULE;

	/** Logical operators between conditions. */
	private static final KeywordRule AND_OR_RULE = new KeywordRule(new String[]{"and", "or",}, " ");

	/** deprecated condition operators */
	private static final String[] KEYWORDS_CONDITION_DEPRECATED = {"EQ",
		"LT", "GT", "LE", "GE", "NE", "NL", "NH"};

	/**
	 * Same comparisons as KEYWORDS_CONDITION_DEPRECATED but in a different order: "<>" is fourth
	 * here while "NE" is sixth there. Each hint table follows its own keyword list, so the two
	 * hint tables cannot stand in for each other.
	 */
	private static final String[] KEYWORDS_CONDITION = {"=", "<",
		">", "<>", "<=", ">=",
	};

	/**
	 * One hint per entry of KEYWORDS_CONDITION_DEPRECATED, in the same order (EQ to equals,
	 * through NH to not greater than). Adding a keyword means adding its hint at the same index.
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
	 * Follows KEYWORDS_CONDITION entry for entry, so NOT_EQUAL sits fourth to match "<>".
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
	 * Six hints for the six IS_KEYWORDS, index for index. Keep both arrays the same length and
	 * order.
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
	 * One hint per entry of CAST_KEYWORDS, in the same order: numeric, string, date, time.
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
	 * Pairs with the single SWITCH_KEYWORDS entry and reuses the numeric hint text from the cast
	 * table.
	 */
	static final String[] SWITCH_KEYWORD_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.NUMERIC_KEYWORD_PROPOSAL_HINT")
	};

	private static final char DATA_PROVIDER_CHAR = '$';

	private static final String EQ_DELIMITER = "=";

	/**
	 * Passed as the delimiter by the break type and image layer keyword rules, where the wrap and
	 * and/or rules pass " ".
	 */
	private static final String EMPTY_STRING = "";

	private static final KeywordRule SPACERESOLUTION_KEYWORD_RULE;

	// Command name proposals

	private static final String[] KEYWORDS_COMMAND_CHK = {"A", "D",
		"E", "M", "N", "P", "T", "V"};

	/**
	 * Index for index with KEYWORDS_COMMAND_CHK: A arithmetic, D date, E euro date, M mandatory, N
	 * numeric, P printer, T time, V values.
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
	 * Seven hints for the seven EOJ keywords, in the same order, from "1" through "XPL".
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
	 * BOT then NOM, matching KEYWORDS_COMMAND_BSM.
	 */
	private static final String[] KEYWORDS_COMMAND_BSM_HINTS = {
		Messages.getString("MTextSourceLineTokenizer.HINT_BSM_BOT"),
		Messages.getString("MTextSourceLineTokenizer.HINT_BSM_NOM")
	};

	private static final String[] KEYWORDS_SECTION_PROPERTY_NAMES;

	private static final String[] KEYWORDS_LAYOUT_PROPERTY_NAMES;

	private static final String[] KEYWORDS_PARAGRAPH_PROPERTY_NAMES;

	private static final String[] KEYWORDS_TEXTFRAME_PROPERTY_NAMES;

	private static final String[] KEYWORDS_IMAGE_PROPERTY_NAMES;

	private static final String[] KEYWORDS_BAR_BEGIN_PROPERTY_NAMES;

	private static final String[] KEYWORDS_BORDER_STYLE;

	private static final String[] KEYWORDS_OCL_PAGE_CONTROL;

	private static final String[] KEYWORDS_PAGE_ORIENTATION;

	private static final String[] KEYWORDS_DUPLEX_MODE;

	private static final String[] KEYWORDS_PAGE_SIDE;

	private static final String[] KEYWORDS_PAGE_SIZE;

	/**
	 * Ten entries, F0 through F9.
	 */
	private static final String[] KEYWORDS_FONT_NUMBER = {
		"F0", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9"
	};

	private static final String[] KEYWORDS_OCL_BAR;

	private static final String[] KEYWORDS_MSPLIT;

	private static final String[] KEYWORDS_CODE_TYPE;

	private static final String[] KEYWORDS_CASECORRECTION;

	private static final String[] KEYWORDS_WATERMARK_PROPERTY_NAMES;

	private static final String[] KEYWORDS_SPACERESOLUTION;

	public static final String[] KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS;

	private static final KeywordRule PRINT_REPRESENTATION_RULE;

	private static final String[] KEYWORDS_ALIGN = {
		"left", "right", "justify", "center", "none"
	};

	private static final String[] KEYWORDS_PRINT_REPRESENTATION = {
		FormFieldProperty.PrintRepresentation.CIRCLE.toString(),
		FormFieldProperty.PrintRepresentation.RECTANGLE.toString()
	};

	private static final String[] UNIT_NAMES = {"cm", "inch", "mm",
		"mgraf", "mpt", "pt",
	};

	/**
	 * Bullet levels 1 to 6, held as strings like the other keyword lists.
	 */
	private static final String[] BULLET_LEVEL_NAMES = {"1", "2", "3",
		"4", "5", "6",
	};

	/**
	 * Same first three entries as SECTION_PAGEBREAK_TYPES, plus the column break, which the
	 * section list does not include.
	 */
	private static final String[] PAR_BREAK_TYPE_NAMES = {
		BreakType.NONE.toMTextString(),
		BreakType.PAGE_BREAK.toMTextString(),
		BreakType.PAGE_BREAK_FORCED.toMTextString(),
		BreakType.COLUMN_BREAK.toMTextString(),};

	private static final String[] PAR_IMAGE_LAYER_NAMES = {
		ImageLayer.IMAGE.toMTextString(),
		ImageLayer.BARCODE.toMTextString(),};

	/**
	 * Built from PAR_BREAK_TYPE_NAMES during class initialization, so this declaration has to stay
	 * below that array; placed above it, the array would still be null when the rule is
	 * constructed.
	 */
	private static final KeywordRule BREAKTYPE_KEYWORD_RULE = new KeywordRule(PAR_BREAK_TYPE_NAMES, EMPTY_STRING);

	/**
	 * Same ordering constraint as the break type rule: PAR_IMAGE_LAYER_NAMES must be initialized
	 * first.
	 */
	private static final KeywordRule IMAGE_LAYER_KEYWORD_RULE = new KeywordRule(PAR_IMAGE_LAYER_NAMES, EMPTY_STRING);

	// Property names of tables, table rows and table cells

	private static final String[] KEYWORDS_TABLE_PROPERTY_NAMES = {
		"spaceAfter", "spaceBefore", "widths", "rows", "cols", "left",
		"style", "bgColor", "columnColors", "parStyle",
		"columnParStyles", "orphans", "widows", "keep",
		"keepWithNext", "keepWithPrevious", "vAlign",
		"minspace", "Role", MTextDocumentSyntaxParser.TABLE_ID
	};

	/**
	 * Every row property name also appears in the table property list.
	 */
	private static final String[] KEYWORDS_TABLE_ROW_PROPERTY_NAMES = {
		"cols", "style", "bgColor", "parStyle", "keepWithNext",
		"keepWithPrevious", "vAlign", "Role", MTextDocumentSyntaxParser.TABLE_ID
	};

	/**
	 * Adds bottom, right, top, width and span to names shared with tables. The id name comes from
	 * MTextDocumentSyntaxParser.TABLE_ID, so this list and the parser use one spelling.
	 */
	private static final String[] KEYWORDS_TABLE_CELL_PROPERTY_NAMES = {
		"bottom", "left", "right", "top", "width", "style", "bgColor",
		"parStyle", "vAlign", "span", "Role", MTextDocumentSyntaxParser.TABLE_ID
	};

	private static final String[] KEYWORDS_NOTE_TYPE;

	/////////////////////////////////////////////////////////////////////////
	// Static rule objects reusable for the various positions
	/////////////////////////////////////////////////////////////////////////

	private static final UnitValueRule UNIT_VALUE_RULE;

	private static final IntegerRule INTEGER_AND_NOTHING_RULE;

	private static final IntegerRule INTEGER_AND_COMMA_RULE;

	private static final IntegerRule INTEGER_AND_BLANK_RULE;

	private static final ExpressionRule EXPRESSION_RULE;

	private static final ParameterRule ARBITRARY_PARAMETER;

	private static final ParameterRule JAVA_SCRIPT_FORM_PARAMETER;

	private static final ExpressionRule ASSIGN_EXPRESSION_RULE;

	private static final ExpressionRule SWITCH_EXPRESSION_RULE;

	private static final MSplitParaRule MSPLIT_PARA_RULE;

	private static final BlankRule BLANK_RULE;

	private static final EqualsRule EQUALS_RULE;

	private static final ResourceNameRule IMAGE_RESOURCE_RULE;

	private static CommandRule[] TEXTFRAME_PROPERTY_RULES;

	private static CommandRule[] IMAGE_PROPERTY_RULES;

	private static String[] IMAGE_PROPERTY_HINTS;

	private static CommandRule[] WATERMARK_PROPERTY_RULES;

	private static CommandRule[] PARAGRAPH_PROPERTY_RULES;

	private static CommandRule[] LAYOUT_PROPERTY_RULES;

	private static final RepeatRule TABSTOP_RULE;

	private static final BorderStyleRule BORDER_STYLE_RULE;

	private static final SeparatorRule SEPARATOR_RULE;

	private static final RepeatRule POINT_VALUE_RULE;

	private static final TargetVariableRule TARGET_VARIABLE_RULE;

	private static final TargetVariableRule TARGET_VARIABLE_NODELIM_RULE;

	private static final LocalVariableRule LOCAL_VARIABLE_COMMA_RULE;

	private static final LocalVariableRule LOCAL_VARIABLE_NOTHING_RULE;

	private static final ModelNameRule MODEL_NAME_RULE;

	private static final ModelNameRule MODEL_NAME_OR_NONE_RULE;

	private static final FontNameRule FONT_NAME_RULE;

	private static String[] BAR_BEGIN_PROPERTY_HINTS;

	private static CommandRule[] BAR_BEGIN_PROPERTY_RULES;

}
