package de.dorrevia.mtext.workbench.common.editor;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser.FormFieldParameterType;
import de.dorrevia.mtext.editor.model.MTextInlineCommand;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.workbench.common.Messages;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class MTextSourceLineTokenizer {

    private static final CharRule LEFT_BRACKET_RULE = new CharRule('(', MTextSourceToken.LEFT_BRACKET);

    private static final SeparatorRule RIGHT_BRACKET_RULE = new SeparatorRule(MTextSourceToken.RIGHT_BRACKET, ')');

    private static final String[] KEYWORDS_END = {"END"};

    private static class RepeatRule extends CommandRule {
        private final CommandRule[] mRepeat;
        private final boolean mLoop;

        RepeatRule(final CommandRule[] repeat) {
            this(repeat, true);
        }

        RepeatRule(final CommandRule[] repeat, final boolean loop) {
            mRepeat = repeat;
            mLoop = loop;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            // With looping on, this returns only once a sub-rule yields a token. A pass in which
            // every sub-rule returns null is repeated with the same state and position, so each
            // new pass depends on changes the sub-rules make to state.
            while (true) {
                for (int i = 0; i < mRepeat.length; i++) {
                    SourceLineToken result = mRepeat[i].getTokenAt(state, position);
                    if (result != null)
                        return result;
                }

                // With looping off, the rules are tried once in order and null means none matched.
                // The optional-bracket form field value relies on this to offer "(", the
                // expression or ")" from a single pass.
                if (!mLoop)
                    break;
            }

            return null;
        }
    }

    private static class MTextInlineCommandInfo {
        private final MTextInlineCommand mCommand;
        private final int mStart;
        private final int mEnd;

        /**
         * end is the index of the first '>' at or after start, or -1 when the tag is not closed.
         */
        MTextInlineCommandInfo(MTextInlineCommand command, int start, int end) {
            mCommand = command;
            mStart = start;
            mEnd = end;
        }

        public MTextInlineCommand getCommand() {
            return mCommand;
        }

        public int getStart() {
            return mStart;
        }

        public int getEnd() {
            return mEnd;
        }
    }

    private static final KeywordRule PRINT_REPRESENTATION_RULE;

    private static final KeywordRule BREAKTYPE_KEYWORD_RULE = new KeywordRule(MTextSourceLineTokenizer.PAR_BREAK_TYPE_NAMES, "");

    private static final String[] KEYWORDS_TABLE_ROW_PROPERTY_NAMES = new String[]
            { "cols", "style", "bgColor", "parStyle", "keepWithNext",
                    "keepWithPrevious", "vAlign", "Role", MTextDocumentSyntaxParser.TABLE_ID };

    private static final String[] KEYWORDS_TABLE_CELL_PROPERTY_NAMES = new String[]
            { "bottom", "left", "right", "top", "width", "style",
                    "bgColor", "parStyle", "vAlign", "span", "Role",
                    MTextDocumentSyntaxParser.TABLE_ID };

    private static final String[] KEYWORDS_TEXTFRAME_PROPERTY_NAMES;

    private static final String[] KEYWORDS_IMAGE_PROPERTY_NAMES;

    private static final String[] KEYWORDS_WATERMARK_PROPERTY_NAMES;

    private static final KeywordRule SPACERESOLUTION_KEYWORD_RULE;

    private static final UnitValueRule UNIT_VALUE_RULE;

    private static final IntegerRule INTEGER_AND_BLANK_RULE;

    private static final KeywordRule BOOLEAN_RULE;

    private static final ExpressionRule EXPRESSION_RULE;

    private static final ParameterRule ARBITRARY_PARAMETER;

    private static final ParameterRule JAVA_SCRIPT_FORM_PARAMETER;

    private static final BlankRule BLANK_RULE;

    private static enum SubstringConditionType {
        LINE_START,
        CONTAINS,
        CURRENT
    }

    private static abstract class CommandRule {
        abstract SourceLineToken getTokenAt(TokenizerState state, int pos);
    }

    private static abstract class Condition {
        abstract boolean isTrue(final TokenizerState state);
    }

    private static enum Collate {
        NEVER,
        END,
        ALWAYS
    }

    private CommandRule createTextFramePropertiesRule() {
        final KeywordRule keywords = new KeywordRule(KEYWORDS_TEXTFRAME_PROPERTY_NAMES, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(keywords, createTextFramePropertyRules());
        final CommandRule rule = new RepeatRule(new CommandRule[]{ keyRule, BLANK_RULE });
        // The END keyword rule, guarded by a substring condition on "END", is listed ahead of the
        // repeated key=value rule. The table, row, cell and header/footer rules follow the same
        // shape.
        return new ConditionRule(new Condition[]{ new SubstringCondition(SubstringConditionType.CONTAINS, "END") },
                new CommandRule[]{ new KeywordRule(KEYWORDS_END, ""), rule }, Collate.ALWAYS);
    }

    private CommandRule createImagePropertiesRule() {
        final KeywordRule keywords = new KeywordRule(KEYWORDS_IMAGE_PROPERTY_NAMES, createImagePropertyHints(), "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(keywords, createImagePropertyRules());
        final CommandRule rule = new RepeatRule(new CommandRule[]{ keyRule, BLANK_RULE });
        // Unlike the text frame properties, image properties carry proposal hints and have no END
        // guard.
        return rule ;
    }

    private CommandRule createWatermarkPropertiesRule() {
        final KeywordRule keywords = new KeywordRule(KEYWORDS_WATERMARK_PROPERTY_NAMES, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(keywords, createWatermarkPropertyRules());
        // Like images, watermark properties have no END guard.
        return new RepeatRule(new CommandRule[]{ keyRule, BLANK_RULE });
    }

    private static CommandRule createFormFieldParametersRule(Object[][] parameters, boolean includeCommon) {
        ArrayList<FormFieldProperty> sorted = new ArrayList<FormFieldProperty>();
        HashMap<FormFieldProperty, FormFieldParameterType> formParams = getFormSyntaxParameters(parameters, includeCommon);
        sorted.addAll(formParams.keySet());
        // HashMap key order is unspecified. Sorting with the default-locale comparator makes the
        // offered parameter order stable and follows the user's locale.
        Collections.sort(sorted, createComparator(Locale.getDefault()));
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        for (FormFieldProperty key : sorted) {
            // keys and rules must stay index-aligned. Every listed case adds exactly one entry to
            // each, and the default case adds neither. Parameter types not listed here are left
            // out entirely.
            switch (formParams.get(key)) {
                case FORMATTED_STRING:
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
                    // A new color rule is built per key, unlike the shared static rules used for
                    // the other types.
                    rules.add(new ColorRule(" ", false));
                    break;

                case EXPRESSION_OPTIONAL_BRACKET:
                    keys.add(key.toString());
                    // The bracket, expression and closing bracket rules are tried once per call
                    // rather than repeated.
                    rules.add(new RepeatRule(new CommandRule[]{LEFT_BRACKET_RULE, EXPRESSION_RULE, RIGHT_BRACKET_RULE}, false));
                    break;

                case EXPRESSION:
                    keys.add(key.toString());
                    rules.add(EXPRESSION_RULE);
                    break;

                case JAVA_SCRIPT:
                    keys.add(key.toString());
                    rules.add(JAVA_SCRIPT_FORM_PARAMETER);
                    break;

                case BULLET_FONT:
                    keys.add(key.toString());
                    rules.add(createBulletFontRule());
                    break;

                case PAR_WRAP_TYPE:
                    keys.add(key.toString());
                    rules.add(WRAP_KEYWORD_RULE);
                    break;

                case PAR_BREAK_TYPE:
                    keys.add(key.toString());
                    rules.add(BREAKTYPE_KEYWORD_RULE);
                    break;

                case SPACE_RESOLUTION:
                    keys.add(key.toString());
                    rules.add(SPACERESOLUTION_KEYWORD_RULE);
                    break;

                case PRINT_REPRESENTATION:
                    keys.add(key.toString());
                    rules.add(PRINT_REPRESENTATION_RULE);
                    break;

                case INT_AND_EMPTY:
                    keys.add(key.toString());
                    rules.add(INTEGER_AND_BLANK_RULE);
                    break;

                case HORIZONTAL_ANCHOR:
                    keys.add(key.toString());
                    rules.add(new KeywordRule(new String[]{
                            Anchor.Horizontal.ABSOLUTE.name(),
                            Anchor.Horizontal.RELATIVE.name()
                    }, " "));
                    break;

                case VERTICAL_ANCHOR:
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

        // Key=value pairs and blanks may follow one another in any order.
        return new RepeatRule(new CommandRule[] { keyValuePairRule, BLANK_RULE});
    }

    private CommandRule createFormFieldRule() {
        // keywords, hints and rules are kept in step, with one entry per form type added to all
        // three in the same order.
        final ArrayList<String> keywords = new ArrayList<String>();
        final ArrayList<String> hints= new ArrayList<String>();
        final ArrayList<CommandRule> rules = new ArrayList<CommandRule>();

        keywords.add("START");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_START_PROPOSAL_HINT"));
        // START and RADIOGROUP take only their own parameters; the other field types also get the
        // common ones.
        rules.add(createFormFieldParametersRule(MTextDocumentSyntaxParser.FORMFIELD_START_PARAMS_NAMES, false));

        keywords.add("END");
        hints.add(Messages.getString("MTextSourceLineTokenizer.FORM_END_PROPOSAL_HINT"));
        // END takes no parameters, only blanks.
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

    private static HashMap<FormFieldProperty, FormFieldParameterType> getFormSyntaxParameters(Object[][] paramNames,
                                                                                              boolean includeCommon) {
        HashMap<FormFieldProperty, FormFieldParameterType> result = new HashMap<FormFieldProperty, FormFieldParameterType>();
        // Common parameters go in first, so a command-specific entry for the same property
        // replaces the common one. Each row must hold a FormFieldProperty at [0] and its
        // FormFieldParameterType at [1]; otherwise the cast throws ClassCastException.
        if (includeCommon)
            for (final Object[] o : MTextDocumentSyntaxParser.FORMFIELD_PARAMS_COMMON_NAMES) {
                result.put((FormFieldProperty) o[0], (FormFieldParameterType) o[1]);
            }

        for (final Object[] o : paramNames) {
            result.put((FormFieldProperty) o[0], (FormFieldParameterType) o[1]);
        }
        return result;
    }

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

    private CommandRule createTableHeaderFooterPropertiesRule(boolean isHeader) {
        // Header and footer each accept a single boolean property, chosen by isHeader.
        final KeywordRule parKeywords = new KeywordRule(new String[] { isHeader ?
                "headerOnFirstPage" :
                    "footerOnLastPage"}, "=");
        final KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, new CommandRule[] { BOOLEAN_RULE });
        final CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE});
        return new ConditionRule(new Condition[] { new SubstringCondition(SubstringConditionType.CONTAINS, "END") },
                new CommandRule[] { new KeywordRule(KEYWORDS_END, ""), rule }, Collate.ALWAYS);
    }

    private MTextInlineCommandInfo findInlineCommand(String line, int position) {
        int start = -1;
        // Scan backwards from the cursor, clamped to the last character so a position at or past
        // the end still inspects the line. An empty line skips the loop and yields null.
        for (int i = Math.min(position, line.length() - 1); i >= 0; --i) {
            final char c = line.charAt(i);
            if (c == '<') {
                start = i;
                break;
            } else if ((i < position) && (c == '>')) {
                return null;
            }
        }

        // This is computed before the start check. When the tag has no closing '>' it is -1 and is
        // carried into the info as such.
        final int end = line.indexOf('>', start);
        if (start > -1) {
            final MTextInlineCommand cmd = MTextInlineCommand.getCommand(line, start);
            return new MTextInlineCommandInfo(cmd, start, end);
        }
        return null;
    }

    public SourceLineToken getExpectedTokenAt(String line, int position) {
        final TokenizerState state = new TokenizerState(line);

        // Order matters: the command keyword is checked first, then a known command's arguments,
        // then a model reference, inline commands and finally plain expressions. The first
        // non-null token wins.
        SourceLineToken result = state.expectCommand(position);
        if (result != null)
            return result;

        final MTextCommand currentCommand = state.getCurrentCommand();
        if (currentCommand != null && !MTextCommand.UNKNOWN.equals(currentCommand)) {
            // If the cursor is on the gap after a known command, the blank token is returned
            // before any argument rule runs.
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
            result = state.expectModel(position, ";", false, MTextSourceToken.MODEL_NAME_REF);
            // A model reference of type UNKNOWN is not returned, so the inline and expression
            // handling below still get a chance.
            if (result != null && !MTextSourceToken.UNKNOWN.equals(result.getType()))
                return result;
        }

        // inline command?
        if (MTextCommand.UNKNOWN.equals(currentCommand)) {
            final MTextInlineCommandInfo inline = findInlineCommand(line, position);
            if (inline != null) {
                final CommandRule[] rules = getInlineCommandRules(inline);
                if (rules != null) {
                    // Start just past '<' so the inline rules begin at the command name. The end
                    // is only bounded when the tag is closed; otherwise the rules may run on to
                    // the end of the line.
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

        // This continues from wherever the earlier rules left the state. The loop ends on the
        // first expression token or when the state has no more input.
        while (state.hasMore()) {
            result = state.expectExpression(position, MTextSourceToken.EXPRESSION);
            if (result != null) {
                return result;
            }
        }

        // Fallback: a zero-length expression token at the cursor, so this method never returns
        // null.
        return new SourceLineToken(MTextSourceToken.EXPRESSION, position, 0, false, "");
    }

}
