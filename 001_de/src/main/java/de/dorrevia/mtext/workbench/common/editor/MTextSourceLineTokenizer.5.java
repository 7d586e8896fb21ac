package de.dorrevia.mtext.workbench.common.editor;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextInlineCommand;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.workbench.common.Messages;
import java.util.ArrayList;

public class MTextSourceLineTokenizer {
    private static final SeparatorRule RIGHT_BRACKET_RULE = new SeparatorRule(MTextSourceToken.RIGHT_BRACKET, ')');
    private static final SeparatorRule GREATER_THAN_RULE = new SeparatorRule(MTextSourceToken.GREATER_SIGN, '>');
    private static final UnitValueRule UNIT_VALUE_RULE;
    private static final IntegerRule INTEGER_AND_NOTHING_RULE;
    private static final IntegerRule INTEGER_AND_BLANK_RULE;

    private static final KeywordRule BOOLEAN_RULE;
    private static final ParameterRule ARBITRARY_PARAMETER;
    private static final BlankRule BLANK_RULE;

    private static final ResourceNameRule IMAGE_RESOURCE_RULE;

    private static final BorderStyleRule BORDER_STYLE_RULE;
    private static final SeparatorRule SEPARATOR_RULE;

    /**
     * Matches one fixed character and reports it as mToken. The no-argument constructor matches a
     * comma.
     */
    private static class SeparatorRule extends CommandRule
    {
        private final char mSeparator;
        private final MTextSourceToken mToken;

        SeparatorRule()
        {
            this(MTextSourceToken.COMMA, ',');
        }

        SeparatorRule(MTextSourceToken token, char separator)
        {
            this.mSeparator = separator;
            this.mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position)
        {
            return state.expectChar(position, mToken, mSeparator);
        }
    }

    private static class RepeatRule extends CommandRule
    {
        private final CommandRule[] mRepeat;
        private final boolean mLoop;

        RepeatRule(CommandRule[] repeat)
        {
            this(repeat, true);
        }

        RepeatRule(CommandRule[] repeat, boolean loop)
        {
            this.mRepeat = repeat;
            this.mLoop = loop;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int tokenPosition)
        {
            int position = tokenPosition;

            // With mLoop set, the whole pass repeats at the same position until some rule yields a
            // token. So null comes back only from a rule built with loop false.
            do {
                // Rules are tried in array order and the first non-null token wins. An earlier
                // rule therefore shadows a later one that would match the same text, and
                // reordering the array changes what is recognized.
                for (int n = 0; n < mRepeat.length; ++n) {
                    SourceLineToken result = mRepeat[n].getTokenAt(state, position);

                    if (result != null)
                        return result;
                }
            } while (mLoop);

            return null;
        }
    }

    private static class ParameterRule extends CommandRule
    {
        private final MTextSourceToken mToken;

        ParameterRule(MTextSourceToken token)
        {
            this.mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position)
        {
            return state.expectParameter(position, mToken);
        }
    }

    /**
     * Immutable pairing of an inline command with its start and end values. getInlineCommandRules
     * reads only the command.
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

    private static class ExpressionRule extends CommandRule
    {
        private final MTextSourceToken mToken;
        private final String mNextDelimiter;

        ExpressionRule(MTextSourceToken token)
        {
            this(token, "");
        }

        ExpressionRule(MTextSourceToken token, String nextDelimiter)
        {
            this.mToken = token;
            this.mNextDelimiter = nextDelimiter;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position)
        {
            return state.expectExpression(position, mToken, mNextDelimiter);
        }
    }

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

    /**
     * Base of all rules. RepeatRule treats a null result as no token at this position and goes on
     * to its next rule.
     */
    private static abstract class CommandRule
    {
        abstract SourceLineToken getTokenAt(TokenizerState state, int position);
    }

    private enum Collate {
        NEVER, END, ALWAYS
    }

    private static CommandRule[] createTableRowPropertyRules()
    {
        // Array position is the property position within the row command. The two BOOLEAN_RULE
        // entries cover first row and last row separately, so both must stay.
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

    private static CommandRule[] createTableCellPropertyRules()
    {
        // Rules are matched to cell properties by array index. The four leading nulls keep later
        // rules at their positions, and removing them would shift every rule onto the wrong
        // property.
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


    private CommandRule createWithArrayCommandRule()
    {
        // The outer repeat makes a single pass (loop false). It tries "(" first, then the inner
        // repeat, which cycles through the parts of "$a AS $b" at the same position until one of
        // them yields a token.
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

    CommandRule[] getInlineCommandRules(MTextInlineCommandInfo info)
    {
        MTextInlineCommand command = info.getCommand();

        ArrayList<CommandRule> result = new ArrayList<CommandRule>();

        // Ident -1 builds the chooser that offers every inline command as a keyword. Idents 1 to 4
        // add the fixed rules for one command, and any other ident yields an empty array.
        switch (command.getIdent()) {
            case -1: {
                // choose command
                ArrayList<String> commands = new ArrayList<String>();
                ArrayList<CommandRule> next = new ArrayList<CommandRule>();

                ArrayList<String> hints = new ArrayList<String>();

                // commands, hints and next are filled in lockstep, so index n of each belongs to
                // the same inline command. Adding to one list without the others pairs a keyword
                // with the wrong hint and the wrong follow-up rule.
                for (MTextInlineCommand cmd : MTextInlineCommand.ALL_COMMANDS) {
                    String value = cmd.getValue();

                    hints.add(Messages.getString("InlineCommand." + value));

                    // Only values longer than two characters are lowercased. One- and
                    // two-character command values keep their case as defined.
                    if (value.length() > 2) {
                        value = value.toLowerCase();
                    }

                    // A command taking parameters is offered with a trailing space and continues
                    // with a blank rule. A command without parameters must be followed directly by
                    // ">".
                    if (cmd.isSupportsParams()) {
                        value = value + " ";
                        next.add(BLANK_RULE);
                    } else {
                        next.add(GREATER_THAN_RULE);
                    }

                    commands.add(value);
                }

                KeywordRule keywordRule =
                    new KeywordRule(commands.toArray(new String[commands.size()]),
                                    hints.toArray(new String[hints.size()]), ">");

                // The keyword rule for the chooser is switched to partial matching. The fixed
                // single-keyword rules for idents 1 to 4 keep the default.
                keywordRule.setPartialMatch(true);

                KeyValuePairRule rule =
                    new KeyValuePairRule(keywordRule, next.toArray(new CommandRule[next.size()]), ' ');

                result.add(rule);

                break;
            }

            // Each fixed command starts with its lowercased name, then a blank, then the rule for
            // its argument.
            case 1:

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
                // The expression gets ">" as its next delimiter, the same character that follows
                // commands without parameters in the chooser.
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

    CommandRule createInlineImgRule()
    {
        // The three lists are parallel: the rule at index n checks the value of the keyword at
        // index n, and the hint at index n describes that keyword. Additions must go to all three
        // together and in the same order.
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

        // Each keyword ends at "=", and after that the value rule at the same index applies.
        KeyValuePairRule keyValuePairRule =
            new KeyValuePairRule(new KeywordRule(keywords, hints, "="), rules.toArray(new CommandRule[rules.size()]));

        // The repeat alternates between a key-value pair and a blank. This accepts several pairs
        // in a row, with the keywords in any order.
        return new RepeatRule(new CommandRule[] {
                                                 // key-value pair
                                                 keyValuePairRule,
                                                 // optional blank
                                                 BLANK_RULE });
    }
}
