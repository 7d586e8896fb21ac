package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.AllowedOperation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.workbench.common.Messages;
import java.util.ArrayList;

public class MTextSourceLineTokenizer {

   /**
    * Shared by every bracketed sub-expression in the condition rules. Rule objects here are reused
    * across commands and even several times in one list, as in the font command, so they must not
    * hold parsing state.
    */
   private final static  SeparatorRule     RIGHT_BRACKET_RULE           = new SeparatorRule (   MTextSourceToken.RIGHT_BRACKET, ')');

   /**
    * Keys for the field type rights command, each followed by "=" and a roles array.
    */
   private final static String[]           FIELDTYPE_RIGHT_KEYWORDS     =

         new String[] {"allowRead", "allowWrite", "denyRead", "denyWrite"};

   // logical operators

   private final static  KeywordRule       AND_OR_RULE                  = new KeywordRule (  new String[] {"and",  "or"},
                                                                                                              " ");

   // evaluation functions

   final static String[]                   IS_KEYWORDS                  = {"isDate", "isEmpty", "isFloat",
                                                                           "isNumber", "isTime", "resourceExists" };


   final static String[]                   CAST_KEYWORDS                = {"numeric", "string", "date", "time" };

   final static String[]                   SWITCH_KEYWORDS              = {"numeric"};

   /**
    * One hint per entry in SWITCH_KEYWORDS. Both arrays must stay the same length.
    */
   final static String[]                   SWITCH_KEYWORD_HINTS         =

         new String[] { Messages.getString("MTextSourceLineTokenizer.NUMERIC_KEYWORD_PROPOSAL_HINT")};


   private final static String[]           KEYWORDS_START_END_EXIT      = {"START", "END", "EXIT"};
   private final static String[]           KEYWORDS_START_END           = {"START", "END"};
   private final static String[]           KEYWORDS_END                 = {"END"};
   private final static String[]           KEYWORDS_COMMAND_CON         = { "INC", "IGN", "ON", "OFF" };
   private final static String[]           KEYWORDS_BEGIN_END           = { "BEGIN", "END" };
   private final static String[]           KEYWORDS_ON_OFF              = { "ON", "OFF" };
   private final static String[]           KEYWORDS_PRO_ON              = { "allow" };
   private final static String[]           KEYWORDS_OFF                 = { "OFF" };

   private final static String[]           KEYWORDS_CONDITION_DEPRECATED = { "EQ", "LT", "GT", "LE", "GE", "NE", "NL", "NH" };
   /**
    * Holds both the single-character and the two-character operators, since "<>", "<=" and ">="
    * start with "<" or ">".
    */
   private final static String[]           KEYWORDS_CONDITION           =

         new String[] { "=", "<", ">", "<>", "<=", ">=" };


   private final static String[]           KEYWORDS_COMMAND_CHK         = {"A", "D", "E", "M", "N", "P", "T", "V"};
   private final static String[]           KEYWORDS_COMMAND_EOJ         =

         new String[] { "1", "2", "3", "4", "EXPRINT", "ERRPRINT", "XPL"};


   private final static String[]           KEYWORDS_COMMAND_BSM         = { "BOT", "NOM" };

   /**
    * One hint per entry in KEYWORDS_COMMAND_BSM, in the same order (BOT, then NOM).
    */
   private final static String[]           KEYWORDS_COMMAND_BSM_HINTS   =

         new String[] { Messages.getString("MTextSourceLineTokenizer.HINT_BSM_BOT"),
                        Messages.getString("MTextSourceLineTokenizer.HINT_BSM_NOM")};

   private final static String[]           KEYWORDS_FONT_NUMBER         =

         new String[] { "F0", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9" };

   /**
    * This and the finals below have no initializer. As blank static finals they are assigned
    * exactly once during class initialization, before any getCommandRules call can use them.
    */
   public final static String[]            KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS;

   private final static String[]           KEYWORDS_NOTE_TYPE;


   private final static  IntegerRule       INTEGER_AND_NOTHING_RULE;

   private final static  IntegerRule       INTEGER_AND_COMMA_RULE;

   private final static  IntegerRule       INTEGER_AND_BLANK_RULE;

   private final static KeywordRule        BOOLEAN_RULE;

   private final static  ExpressionRule    EXPRESSION_RULE;

   private final static  ParameterRule     ARBITRARY_PARAMETER;

   private final static  ExpressionRule    ASSIGN_EXPRESSION_RULE;

   private final static  ExpressionRule    SWITCH_EXPRESSION_RULE;

   private final static  BlankRule         BLANK_RULE;

   private final static  EqualsRule        EQUALS_RULE;

   private final static  SeparatorRule     SEPARATOR_RULE;

   private final static  TargetVariableRule TARGET_VARIABLE_RULE;

   private final static  TargetVariableRule TARGET_VARIABLE_NODELIM_RULE;

   private final static  LocalVariableRule LOCAL_VARIABLE_COMMA_RULE;

   private final static  LocalVariableRule LOCAL_VARIABLE_NOTHING_RULE;

   private final static  ModelNameRule     MODEL_NAME_RULE;

   private final static  ModelNameRule     MODEL_NAME_OR_NONE_RULE;

   private final static  FontNameRule      FONT_NAME_RULE;

   /**
    * Condition that holds when the tokenizer state reports the given token type. It keeps only the
    * token, so one instance can be shared.
    */
   private static class TokenCondition extends Condition {

      private final MTextSourceToken mConditionToken;

      TokenCondition(final  MTextSourceToken conditionToken) {
         mConditionToken = conditionToken;
      }

      @Override
      boolean isTrue(final TokenizerState state) {
         return state.isToken(mConditionToken);
      }
   }

   /**
    * Specifies the type of condition for a conditional rule of a commmand.
    */
   private enum SubstringConditionType {

      LINE_START,

      CONTAINS,

      CURRENT
   }

   /**
    * Describes a specific rule that must hold at the current tokenizer state in order that a condition rule becomes true.
    */
   private abstract static class Condition {

      /**
       * Decides whether a conditional rule applies at the current state. Implementations receive
       * the state only and carry no position of their own.
       */
      abstract boolean isTrue(final TokenizerState state);
   }

   /**
    * Rule for a target variable followed by the specified delimiter.
    */
   private static class VariableRule extends CommandRule {
      /**
       * Delimiter that must follow the variable. The copy command passes "," and the START
       * variable form passes "".
       */
      private final String mDelimiter;

      VariableRule (final  String delimiter) {
         mDelimiter = delimiter;
      }

      @Override
      SourceLineToken getTokenAt(final  TokenizerState state, final  int position) {
         // Uses the given position rather than any stored one, which is what allows the same
         // instance to be reused across lines.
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

      // Rules are added in the order their parts appear on the command line, so each case must
      // list them left to right. Reordering the adds changes the accepted syntax.
      final ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
      // Idents that share a case share one structure. Moving an ident to another group changes how
      // every line of that command is split.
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
         rules.add(  TARGET_VARIABLE_NODELIM_RULE);
         break;

      case 3:
      case 22:
      case 60:
      case 94:
      case 103:
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 4:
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
         // Picks the branch by whether the state is at a MODEL_NAME token. The repeat branch
         // covers the START/END/EXIT keyword, separator and model name sequence.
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
         rules.add(  new KeywordRule (  new String[] {"1", "BREAK"}, " "));
         // After the leading keyword, any number of blank-separated integers may follow.
         rules.add(  new RepeatRule (  new CommandRule[] {BLANK_RULE, INTEGER_AND_BLANK_RULE}));
         break;

      case 14:
         rules.add(  new KeywordRule (  new String[] {"1", "2"}, " "));
         rules.add(  new RepeatRule (  new CommandRule[] {BLANK_RULE, INTEGER_AND_BLANK_RULE}));
         break;

      case 15:
      case 32:
      case 68:
         rules.add(  new KeywordRule (  KEYWORDS_ON_OFF, ""));
         rules.add(  BLANK_RULE);

         // The "allow=" parameter is only offered when the line contains "ON". Its values come
         // from AllowedOperation.names(), so new operations appear here without a change in this
         // class.
         rules.add(  new ConditionRule (  new Condition[] {new SubstringCondition (  SubstringConditionType.CONTAINS, "ON")},
                                          new CommandRule[] {
                                             new KeyValuePairRule (  new KeywordRule (  KEYWORDS_PRO_ON, "="),
                                              new CommandRule[] {
                                                    new KeywordRule (  AllowedOperation.names(), "")})},
                                                                   Collate.NEVER));
         break;

      case 16:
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
         break;

      case 28:
         rules.add(  new KeywordRule (  KEYWORDS_COMMAND_EOJ, KEYWORDS_COMMAND_EOJ_HINTS, ""));
         break;

      case 33:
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
         rules.add(  new ConditionRule (  MTextSourceToken.VARIABLE, TARGET_VARIABLE_NODELIM_RULE,
                                          new KeywordRule (  new String[] {"ON"}, ""), Collate.END));
         break;

      case 38:
         rules.add(  new ExpressionRule (  MTextSourceToken.GOTO_LABEL));
         break;

      case 41:
         rules.add(  createLanguageListRule());
         break;

      case 42:
      case 128:
         // " and " and " or " are listed with their surrounding blanks, so only the whole words
         // are skipped, not letters inside names.
         rules.add(  new SkipRule (  new String[] {" and ", " or "}));

         // Three conditions go with the first three branches, in order: an IS keyword, "not" and a
         // cast keyword at the current position. The fourth branch, a plain "lvalue operator
         // rvalue" comparison, has no condition of its own.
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

         break;

      case 45:
         rules.add(  MODEL_NAME_RULE);
         rules.add(  BLANK_RULE);
         final KeyValuePairRule resolve = new KeyValuePairRule (  new KeywordRule (  new String[] {"resolve"}, "="),
                                                                  new CommandRule[] { BOOLEAN_RULE });
         rules.add(  resolve);

         break;

      case 46:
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
         rules.add(  LOCAL_VARIABLE_NOTHING_RULE);
         break;

      case 61:
         rules.add(  MODEL_NAME_RULE);
         rules.add(  new RepeatRule (  new CommandRule[] {
               new SeparatorRule (  MTextSourceToken.BLANK, ' '),
               new KeywordRule (  new String[] {"CLR", "NOM", "OUT", "BOT"}, " ")}));
         break;

      case 64:
         rules.add(  createOclRules());
         break;

      case 67:
         rules.add(  new ConditionRule (  MTextSourceToken.INTEGER, INTEGER_AND_NOTHING_RULE,
                                          new KeywordRule (  new String[] {"BREAK"}, ""), Collate.END));
         break;

      case 78:
         rules.add(  new KeywordRule (  new String[] {"JAVA", "/H", "/S", "/C", "/TRUNCATE_VARIABLES"},
                                        new String[] {
                                           Messages.getString("MTextSourceLineTokenizer.JAVA_PGM_HINT"),
                                           Messages.getString("MTextSourceLineTokenizer.HOST_PGM_HINT"),
                                           Messages.getString("MTextSourceLineTokenizer.REMOTE_PGM_HINT"),
                                           Messages.getString("MTextSourceLineTokenizer.DEFAULT_ARGS_HINT"),
                                           Messages.getString("MTextSourceLineTokenizer.TRUNCATE_PGM_VALUES_HINT")},
                                        " "));

         // "JAVA" is accepted only as the first option. The repeated options that follow leave it
         // out, and their hint array shrinks to match (five entries before, four here).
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
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  INTEGER_AND_COMMA_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  INTEGER_AND_COMMA_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 101:
         rules.add(  new ConditionRule (  MTextSourceToken.INTEGER, INTEGER_AND_NOTHING_RULE,
                                          new KeywordRule (  new String[] {"CLR", "END"}, ""), Collate.END));
         break;

      case 107:
         rules.add(  LOCAL_VARIABLE_COMMA_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 113:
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
         // The "title" key has an empty hint, so the hint array stays the same length as the key
         // array.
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

         // The value rules are listed in key order: "type" with values, "title" with
         // EXPRESSION_RULE, "static" with BOOLEAN_RULE and "singleton" with singletonValues. Both
         // arrays must be changed together.
         final KeyValuePairRule kvrules = new KeyValuePairRule (  keywords, new CommandRule[] {
               values, EXPRESSION_RULE, BOOLEAN_RULE, singletonValues });
         rules.add(  new RepeatRule (  new CommandRule[] { kvrules, BLANK_RULE }));
         break;

      case 132:
      case 133:
         rules.add(  new DataProviderRule('$', MTextSourceToken.DATA_PROVIDER));
         rules.add(  BLANK_RULE);
         rules.add(  new KeywordRule (  new String[] {"AS"}, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new DataProviderRule('$', MTextSourceToken.DATA_PROVIDER));
         break;

      case 134:
         rules.add(  new DataModelResourceNameRule());
         rules.add(  BLANK_RULE);
         rules.add(  new KeywordRule (  new String[] {"AS"}, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new DataProviderRule('$', MTextSourceToken.DATA_PROVIDER));
         rules.add(  BLANK_RULE);
         // "instance" takes "required" or "optional". "with" takes the array rule built by
         // createWithArrayCommandRule.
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
         final RepeatRule modelWithParameters = new RepeatRule (  new CommandRule[] {
               MODEL_NAME_OR_NONE_RULE,
               BLANK_RULE,
               createWatermarkPropertiesRule()}, false);

         // A model name leads to the model plus watermark properties. Otherwise only "OFF" is
         // expected.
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
         rules.add(  ARBITRARY_PARAMETER);
         rules.add(  BLANK_RULE);
         rules.add(  new RepeatRule (  new CommandRule[] {
               new KeywordRule (  FIELDTYPE_RIGHT_KEYWORDS, "="),
               EQUALS_RULE,
               new RolesArrayRule (  ),
               new BlankRule (  )}, true));
         break;

      case 144:
         rules.add(  new KeywordRule (  KEYWORDS_START_END, " "));
         rules.add(  BLANK_RULE);
         // A resource name is expected only when the line contains "START". An "END" line stops
         // after the keyword and blank.
         rules.add(  new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CONTAINS, "START")}, new CommandRule[] {
                     new ResourceNameRule (  MTextSourceToken.INSERTION_POINT_RESOURCE)}, Collate.NEVER));
         break;

      case 145:
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         rules.add(  SEPARATOR_RULE);
         rules.add(  EXPRESSION_RULE);
         break;

      case 146:
         final ConditionRule c = new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CURRENT, SWITCH_KEYWORDS)},

               new CommandRule[] {
                     new KeywordRule (  SWITCH_KEYWORDS, SWITCH_KEYWORD_HINTS, "("),
                     SWITCH_EXPRESSION_RULE},
               Collate.NEVER);

         rules.add(  c);
         break;

      case 149:
         rules.add(  ARBITRARY_PARAMETER);
         rules.add(  BLANK_RULE);
         rules.add(  createLayoutPropertiesRule());
         break;

      case 150:
         rules.add(  createTableHeaderFooterPropertiesRule(false));
         break;

      case 151:
         // One BOOLEAN_RULE per key, so "save", "close" and "validationWarning" each take a
         // boolean value.
         final KeyValuePairRule params = new KeyValuePairRule (  new KeywordRule (  new String[] {"save", "close",
               "validationWarning"}, "="), new CommandRule[] { BOOLEAN_RULE, BOOLEAN_RULE, BOOLEAN_RULE });
         rules.add(  new RepeatRule (  new CommandRule[] { params, BLANK_RULE }));
         break;

      case 152:
         rules.add(  new KeywordRule (  KEYWORDS_START_END, " "));
         rules.add(  BLANK_RULE);
         // Same START/END shape as above, but the parameter after "START" is a variable with no
         // delimiter.
         rules.add(  new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CONTAINS, "START")}, new CommandRule[] {
                     new VariableRule (  "")}, Collate.NEVER));
         break;

      case 153:
         rules.add(  createFormFieldRule());
         break;

      case 154:
         rules.add(  createFormFieldParametersRule(MTextDocumentSyntaxParser.FORM_PARAM_NAMES, false));
         break;

      case 155:
         rules.add(  TARGET_VARIABLE_RULE);
         rules.add(  SEPARATOR_RULE);
         // The keyword list also serves as its own hint array, so each proposal shows the function
         // name as its hint.
         final ConditionRule con = new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CURRENT, KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS)},

               new CommandRule[] {
                     new KeywordRule (  KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS,
                                                    KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS, "("),
                     ASSIGN_EXPRESSION_RULE},
               Collate.NEVER);

         // The condition-guarded function call may repeat, so one target variable can be followed
         // by several function calls.
         rules.add(  new RepeatRule (  new CommandRule[] { con }));
         break;

      case 156:
         rules.add(  new ResourceNameRule (  MTextSourceToken.JAVA_SCRIPT_RESOURCE));
         rules.add(  BLANK_RULE);
         rules.add(  new KeywordRule (  new String[] {"AS"}, " "));
         rules.add(  BLANK_RULE);
         rules.add(  new DataProviderRule('$', MTextSourceToken.DATA_PROVIDER));
         break;

      case 157:
         rules.add(  new KeywordRule (  KEYWORDS_START_END, " "));
         rules.add(  BLANK_RULE);

         final KeywordRule rule = new KeywordRule (  new String[] {"type", "number", "id"}, "=");
         final CommandRule[] noteRules = new CommandRule[3];
         noteRules[0] = new KeywordRule (  KEYWORDS_NOTE_TYPE, "");
         noteRules[1] = new KeywordRule (  new String[] {"auto"}, "");

         final KeyValuePairRule noteParams = new KeyValuePairRule (  rule, noteRules);

         // The type/number/id key-value pairs are only offered after "START".
         rules.add(  new ConditionRule (  new Condition[] {
               new SubstringCondition (  SubstringConditionType.CONTAINS, "START")}, new CommandRule[] {
                     new RepeatRule (  new CommandRule[] {noteParams, BLANK_RULE})}, Collate.NEVER));
         break;

      default:
         // Any ident not listed above gets null. A new command ident has no structure until it is
         // given a case here.
         return null;
      }

      // Returns a fresh array on each call. Commands grouped under "commands without specific
      // parameter rules" get an empty array, which is distinct from the null returned for an
      // unknown ident.
      return rules.toArray (  new CommandRule[rules.size()]);
   }
}
