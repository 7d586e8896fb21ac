package de.dorrevia.mtext.workbench.common.editor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.CommandParameterParser;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.SectionLayoutOccurenceType;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.ui.UI;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class MTextSourceLineTokenizer {

    /**
     * Break-before and break-after offer the same three keywords, so both rules share this array.
     */
    private static final String[] SECTION_PAGEBREAK_TYPES = { BreakType.NONE.toMTextString(),
            BreakType.PAGE_BREAK.toMTextString(), BreakType.PAGE_BREAK_FORCED.toMTextString() };

    /**
     * CharRule takes the character first and the token second, the reverse of SeparatorRule's
     * order.
     */
    private static final CharRule LEFT_BRACKET_RULE = new CharRule('(',
            MTextSourceToken.LEFT_BRACKET);

    private static final SeparatorRule RIGHT_BRACKET_RULE = new SeparatorRule(
            MTextSourceToken.RIGHT_BRACKET, ')');

    /**
     * These rule fields must be assigned before any create or get method below runs, or those
     * methods store null rules.
     */
    private static final UnitValueRule UNIT_VALUE_RULE;

    private static final IntegerRule INTEGER_AND_COMMA_RULE;

    private static final IntegerRule INTEGER_AND_BLANK_RULE;

    private static final KeywordRule BOOLEAN_RULE;

    private static final ParameterRule ARBITRARY_PARAMETER;

    private static final BlankRule BLANK_RULE;

    private static final SeparatorRule SEPARATOR_RULE;

    private static final RepeatRule POINT_VALUE_RULE;

    private static final ModelNameRule MODEL_NAME_OR_NONE_RULE;

    private static final FontNameRule FONT_NAME_RULE;

    /**
     * Holds while the state's current token is the given one. RepeatUntilRule uses it to stop at a
     * closing bracket.
     */
    private static class TokenCondition extends Condition {
        private final MTextSourceToken mConditionToken;

        TokenCondition(MTextSourceToken conditionToken) {
            mConditionToken = conditionToken;
        }

        @Override
        boolean isTrue(TokenizerState state) {
            return state.isToken(mConditionToken);
        }
    }

    private static class SeparatorRule extends CommandRule {
        private final char mSeparator;
        private final MTextSourceToken mToken;

        /**
         * With no arguments the separator is a comma.
         */
        SeparatorRule() {
            this(MTextSourceToken.COMMA, ',');
        }

        SeparatorRule(MTextSourceToken token, char separator) {
            mSeparator = separator;
            mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            return state.expectChar(position, mToken, mSeparator);
        }
    }

    private static class ResourceNameRule extends CommandRule {
        private final MTextSourceToken mResourceType;

        ResourceNameRule(MTextSourceToken resourceType) {
            mResourceType = resourceType;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            return state.expectResourceName(mResourceType, (char) 0, position, " ");
        }
    }

    /**
     * Tries the rules in array order on each pass and returns the first token found. It returns
     * null only once the condition holds on entry to a pass. If no rule yields a token and the
     * condition stays false, it keeps looping.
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
     * Tries the rules in array order and returns the first non-null token, so earlier entries take
     * precedence. With loop false it makes one pass and may return null. With loop true its only
     * exit is a rule returning a token.
     */
    private static class RepeatRule extends CommandRule {
        private final CommandRule[] mRepeat;
        private final boolean mLoop;

        RepeatRule(CommandRule[] repeat) {
            this(repeat, true);
        }

        RepeatRule(CommandRule[] repeat, boolean loop) {
            mRepeat = repeat;
            mLoop = loop;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            do {
                for (int i = 0; i < mRepeat.length; i++) {
                    SourceLineToken result = mRepeat[i].getTokenAt(state, position);
                    if (result != null) {
                        return result;
                    }
                }
            } while (mLoop);
            return null;
        }
    }

    private static class ParameterRule extends CommandRule {
        private final MTextSourceToken mToken;

        ParameterRule(MTextSourceToken token) {
            mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            return state.expectParameter(position, mToken);
        }
    }

    private static final class IntegerRule extends CommandRule {
        private final String mNextDelimiter;
        private final boolean mDecimal;

        IntegerRule(String nextDelimiter, boolean decimal) {
            mNextDelimiter = nextDelimiter;
            mDecimal = decimal;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            return state.expectInteger(position, true, mDecimal, mNextDelimiter);
        }
    }

    private static class FontNameRule extends CommandRule {

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            return state.expectFontName(position);
        }
    }

    private static enum SubstringConditionType {
        LINE_START,
        CONTAINS,
        CURRENT
    }

    private abstract static class Condition {
        abstract boolean isTrue(TokenizerState state);
    }

    private abstract static class CommandRule {
        abstract SourceLineToken getTokenAt(TokenizerState state, int position);
    }

    private static enum Collate {
        NEVER,
        END,
        ALWAYS
    }

    /**
     * Builds a map from lower-cased property name to the rule that tokenizes its value. With
     * layout true only the entries outside the !layout blocks are present, and LAYOUT takes a
     * plain layout name. The result reflects the formatter configuration at the time of the call.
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
        knownRules.put(DocumentSectionProperty.FOOTER_HEIGHT.getName(), UNIT_VALUE_RULE);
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
            // The tray names are copied into an array here, so later configuration changes do not
            // reach this rule. An empty list gives a keyword rule with no keywords.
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
        // The comparator orders the page size names, and names it judges equal appear only once.
        Set<String> pageSizes = new TreeSet<String>(UI.getInstance().getLexicalComparator());
        Iterator<PageSize> it = PageSize.list();
        while (it.hasNext()) {
            pageSizes.add(it.next().toMTextString());
        }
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
            // In the non-layout case this LAYOUT entry is replaced further down, because
            // HashMap.put keeps the last value for a key.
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
            // The regular layout takes occurrence types without the last-page form; the
            // empty-back-page layout includes it.
            knownRules.put(DocumentSectionProperty.LAYOUT.getName().toLowerCase(),
                    createLayoutParameterRule(false));
            knownRules.put(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT.getName().toLowerCase(),
                    createLayoutParameterRule(true));
            knownRules.put(DocumentSectionProperty.OPTIONAL.getName().toLowerCase(), BOOLEAN_RULE);
            knownRules.put(DocumentSectionProperty.OPTIONAL_GROUP_ID.getName().toLowerCase(),
                    ARBITRARY_PARAMETER);
            knownRules.put(DocumentSectionProperty.ID.getName().toLowerCase(), ARBITRARY_PARAMETER);
            // The role names are passed alongside hint messages looked up from their keys.
            knownRules.put(DocumentSectionProperty.ROLE.getName().toLowerCase(), new KeywordRule(
                    ElementRoleType.getNames(MTextCommand.SECTION), getMessages(ElementRoleType
                            .getHintKeys(MTextCommand.SECTION)), " "));
            knownRules.put(DocumentSectionProperty.PRODUCE_ENDNOTES.getName().toLowerCase(),
                    BOOLEAN_RULE);
        }
        // Runs after every other LAYOUT put, so for layout sections this entry wins.
        if (layout) {
            knownRules.put(DocumentSectionProperty.LAYOUT.getName().toLowerCase(),
                    new ParameterRule(MTextSourceToken.LAYOUT_NAME));
        }
        return knownRules;
    }

    /**
     * Makes a single pass. An opening bracket comes first, then comma, occurrence keyword, blank
     * and layout name repeat until the current token is a right bracket, and a closing bracket
     * ends it.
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
     * A bracketed pair: a boolean, a comma, then a color.
     */
    private static CommandRule createLinkStyleRule() {
        return new RepeatRule(new CommandRule[] { LEFT_BRACKET_RULE, BOOLEAN_RULE, SEPARATOR_RULE,
                new ColorRule(" ", false), RIGHT_BRACKET_RULE }, false);
    }

    /**
     * The shape is Font(name, size[, attributes...]). The size rule allows decimals, and a right
     * bracket right after the size ends the definition.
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
     * Loops until a keyword or separator yields a token. The list includes disablelinebreaks,
     * which the bullet font list below does not.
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
     * Compares the toString() forms with a Collator for the locale, so the order depends on that
     * locale. Null elements are not accepted, since toString() is called on both arguments.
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
     * The shape is font(name, size, style, style, ...). The style keywords are sorted with the
     * default locale's collator, so the order can differ between installations. Unlike the other
     * keyword rules, this one uses an empty delimiter.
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

    private static CommandRule createWatermarkModelRule() {
        ArrayList<CommandRule> result = new ArrayList<CommandRule>();
        result.add(LEFT_BRACKET_RULE);
        result.add(new ModelNameRule(false, ","));
        result.add(SEPARATOR_RULE);
        result.add(UNIT_VALUE_RULE);
        result.add(SEPARATOR_RULE);
        result.add(UNIT_VALUE_RULE);
        // A CharRule of its own closes the watermark form, and the same instance also ends the
        // optional position keyword branch.
        CharRule rbRule = new CharRule(')', MTextSourceToken.RIGHT_BRACKET);
        result.add(new ConditionRule(MTextSourceToken.RIGHT_BRACKET, rbRule, new RepeatRule(
                new CommandRule[] { SEPARATOR_RULE,
                        new KeywordRule(new String[] { "Background", "BehindText", "AboveText" }, ")"),
                        rbRule }, false), Collate.END));
        return new RepeatRule(result.toArray(new CommandRule[result.size()]), false);
    }

    /**
     * The rule list is one entry longer than the condition list. The extra last entry offers both
     * "none" and "()".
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
     * The entries are in a fixed sequence. Moving one changes which rule sits at which index, and
     * the same shared rule objects occur at several indexes.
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

}
