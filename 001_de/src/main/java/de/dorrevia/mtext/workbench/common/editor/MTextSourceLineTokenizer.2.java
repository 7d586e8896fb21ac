package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.Expression;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnderlineStyle;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.util.localization.UserLanguage;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MTextSourceLineTokenizer {
   /**
    * This is declared first so that POINT_VALUE_RULE can reuse it. Any position above that field
    * works.
    */
   private static final CharRule LEFT_BRACKET_RULE = new CharRule('(', MTextSourceToken.LEFT_BRACKET);
   private static final String[] KEYWORDS_TRUE_FALSE = { "true", "false" };
   private static final String[] KEYWORDS_PRINT_REPRESENTATION = { FormFieldProperty.PrintRepresentation.CIRCLE.toString(), FormFieldProperty.PrintRepresentation.RECTANGLE.toString() };
   private static final String[] KEYWORDS_SECTION_PROPERTY_NAMES;
   private static final String[] KEYWORDS_LAYOUT_PROPERTY_NAMES;

   static {
      // property names are offered with a lower-case first letter
      List<String> supported = new ArrayList<String>();
      for (DocumentSectionProperty property : DocumentSectionProperty.listAllProperties()) {
         if (property.isParseable()) {
            String name = property.getName();
            // This lower-cases only the first letter and keeps the rest. For example,
            // "SpaceBefore" becomes "spaceBefore". A name must have at least one character, or
            // substring(0, 1) throws.
            supported.add(name.substring(0, 1).toLowerCase() + name.substring(1));
         }
      }
      KEYWORDS_SECTION_PROPERTY_NAMES = supported.toArray(new String[supported.size()]);
      // Only parseable properties that are also allowed in layout end up here, so this list is
      // always a subset of KEYWORDS_SECTION_PROPERTY_NAMES, in the same relative order.
      List<String> supportedInLayout = new ArrayList<String>();
      for (DocumentSectionProperty property : DocumentSectionProperty.listAllProperties()) {
         if (property.isParseable() && property.isAllowedInLayout()) {
            String name = property.getName();
            supportedInLayout.add(name.substring(0, 1).toLowerCase() + name.substring(1));
         }
      }
      KEYWORDS_LAYOUT_PROPERTY_NAMES = supportedInLayout.toArray(new String[supportedInLayout.size()]);
   }

   private static final String[] KEYWORDS_PARAGRAPH_PROPERTY_NAMES = new String[] { "style", "align", "left", "right", "first", "tabs", "spaceBefore",
         "spaceAfter", "spaceAfterResolution", "spaceBeforeResolution", "font", "color", "textbgcolor", "keep", MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE,
         MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "minspace", "widows", "prevwidows", "orphans", "language", "bullet", "bulletchar", "bulletprefix",
         "bulletsuffix", "bulletvalue", "bulletlevel", "bulletfont", "bulletgraphic", "bulletcolor", "bulletbgcolor", "bulletsize", "firstlevelbulletdot", "TopDistance",
         "ReduceMultipleBlanks", "breakBefore", "breakAfter", "nextCaseCorrection", "lineSpacing", "hyphenation", "spellcheck",
         "Role", "id", "RemoveBlanksInfrontPunctuation", 
         "frameBottom", "frameTop", "frameLeft", "frameRight", "frameBackgroundColor", "frameThroughSpacing", 
         "link" };
   /**
    * The order of these names fixes the order of TEXTFRAME_PROPERTY_RULES. Adding a name here
    * without adding a rule to knownRules leaves null at that position.
    */
   private static final String[] KEYWORDS_TEXTFRAME_PROPERTY_NAMES = new String[] {  
         "Left", "Top", "AnchorX", "AnchorY", "Width", "Height", "vAlign", "Id", "parStyle", 
         "Role",
         "frameBottom", "frameTop", "frameLeft", "frameRight", "frameBackgroundColor",
         "horizontalOverflow", "verticalOverflow"
   };
   private static final String[] KEYWORDS_IMAGE_PROPERTY_NAMES = new String[] { "URL", "Left", "Top", "AnchorX", "AnchorY", "Width", "Height", "Rotation", "Border",
         "Layer", "Hidden", "Wrap", "Bottom", "breakBefore", "breakAfter", MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE,
         MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "minspace", "prevwidows", "spaceAfterResolution", "spaceBeforeResolution", "description",
         "Role", "id", "Link" };
   private static final String[] KEYWORDS_BAR_BEGIN_PROPERTY_NAMES = new String[] { "id", "Role", "description", "AnchorX", "AnchorY", "Bottom", "breakBefore",
         "breakAfter", MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "minspace", "prevwidows",
         "spaceAfterResolution", "spaceBeforeResolution", "Wrap" };
   private static final String[] KEYWORDS_BORDER_STYLE = new String[] { "box", "empty", "horizontal", "simple", "vertical" };
   private static final String[] KEYWORDS_OCL_PAGE_CONTROL = new String[] { "COLLATE", "COPY", "DUPLEX_MODE", "ORIENTATION", "OUTPUT_TRAY", "PAGE_COPY", "PAGE_POSX",
         "PAGE_POSY", "PAGE_SIDE", "PAGE_SIZE", "PAPER_SOURCE", "TEXT_OFFSET_X", "TEXT_OFFSET_Y" };
   private static final String[] KEYWORDS_PAGE_ORIENTATION = new String[] { "LANDSCAPE", "PORTRAIT", "REVERSE_LANDSCAPE", "REVERSE_PORTRAIT" };
   private static final String[] KEYWORDS_DUPLEX_MODE = new String[] { "DUPLEX_LONG_EDGE", "DUPLEX_SHORT_EDGE", "SEMI_DUPLEX_LONG_EDGE", "SEMI_DUPLEX_SHORT_EDGE",
         "SIMPLEX" };
   private static final String[] KEYWORDS_PAGE_SIDE = new String[] { "FRONT", "BACK", "NEXT" };
   private static final String[] KEYWORDS_PAGE_SIZE = new String[] { "A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10", "B0", "B1", "B2", "B3", "B4",
         "B5", "B6", "B7", "B8", "B9", "B10", "C0", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9", "C10", "LETTER", "LEGAL" };
   private static final String[] KEYWORDS_OCL_BAR = new String[] { "BEGIN", "CODE=", "POSITION=", "INPUT=", "TILESIZEX=", "TILESIZEY=", "WIDTH=", "HEIGHT=",
         "RESOLUTION=", "ORI=", "ORIINV=", "SIZE=", "DATACOLUMNS=", "ERRORLEVEL=", "CONTINUATION=", "TEXTPOSITION=", "TEXTFONT=", "CLRINV=",
         "ROTATIONCOMPATIBILITY=", "ENCODING=", "END" };
   private static final String[] KEYWORDS_MSPLIT = new String[] { "ADD", "DUP", "OFF", "PARA", "PRINT", "VIRTUAL" };
   private static final String[] KEYWORDS_CODE_TYPE = new String[] { "CODE128", "CODE39", "CODE39EXTENDED", "ECC200", "PDF417", "ITV25", "EAN128", "EAN13", "EAN8" };
   private static final String[] KEYWORDS_WATERMARK_PROPERTY_NAMES = new String[] { "Left", "Top", "Layer" };
   private static final String[] KEYWORDS_SPACERESOLUTION = { SpaceResolution.COMBINE.toString(), SpaceResolution.OVERWRITE.toString() };
   /**
    * This reads KEYWORDS_SPACERESOLUTION during static initialization, so it must stay below that
    * array's declaration.
    */
   private static final KeywordRule SPACERESOLUTION_KEYWORD_RULE = new KeywordRule(KEYWORDS_SPACERESOLUTION, "");
   private static final String[] KEYWORDS_CASECORRECTION = { CaseCorrectionType.NONE.toString(), CaseCorrectionType.LOWER.toString(), CaseCorrectionType.UPPER.toString() };
   /**
    * The array length is fixed by the enum size, and the entries are filled in the static block
    * below. Until that block has run, every entry is null.
    */
   public static final String[] KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS = new String[Expression.FunctionType.values().length];
   private static final String[] KEYWORDS_NOTE_TYPE = { NoteType.FOOT_NOTE.toString(), NoteType.END_NOTE.toString() };
   private static final UnitValueRule UNIT_VALUE_RULE;
   private static final IntegerRule INTEGER_AND_NOTHING_RULE;
   private static final IntegerRule INTEGER_AND_COMMA_RULE;
   private static final IntegerRule INTEGER_AND_BLANK_RULE;
   private static final KeywordRule BOOLEAN_RULE;
   private static final ExpressionRule EXPRESSION_RULE;
   private static final ParameterRule ARBITRARY_PARAMETER;
   private static final ParameterRule JAVA_SCRIPT_FORM_PARAMETER;
   private static final ExpressionRule ASSIGN_EXPRESSION_RULE;
   private static final ExpressionRule SWITCH_EXPRESSION_RULE;
   private static final MSplitParaRule MSPLIT_PARA_RULE;
   private static final BlankRule BLANK_RULE;
   private static final EqualsRule EQUALS_RULE;
   private static final KeywordRule PRINT_REPRESENTATION_RULE;
   private static final ResourceNameRule IMAGE_RESOURCE_RULE;
   /**
    * This field is not final because createTextFramePropertyRules fills it on first use. It stays
    * null until then.
    */
   private static CommandRule[] TEXTFRAME_PROPERTY_RULES;

   static {
      // The entries follow the declaration order of Expression.FunctionType, one string per
      // constant.
      for (int i = 0; i < Expression.FunctionType.values().length; i++)
         KEYWORDS_ASSIGN_EXPRESSION_FUNCTIONS[i] = Expression.FunctionType.values()[i].toString();
      UNIT_VALUE_RULE = new UnitValueRule();
      // The three integer rules differ only in the string passed as their first argument.
      INTEGER_AND_NOTHING_RULE = new IntegerRule("", false);
      INTEGER_AND_COMMA_RULE = new IntegerRule(",", false);
      INTEGER_AND_BLANK_RULE = new IntegerRule(" ", false);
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
   private static final BorderStyleRule BORDER_STYLE_RULE = new BorderStyleRule();
   private static final SeparatorRule SEPARATOR_RULE = new SeparatorRule();
   /**
    * SEPARATOR_RULE and LEFT_BRACKET_RULE are read while this rule is being built, so both must
    * stay declared above this line. Moved below it, they would still be null here.
    */
   private static final RepeatRule POINT_VALUE_RULE = new RepeatRule(new CommandRule[] { LEFT_BRACKET_RULE, UNIT_VALUE_RULE, SEPARATOR_RULE, UNIT_VALUE_RULE,
         new CharRule(')', MTextSourceToken.RIGHT_BRACKET) }, false); // ( <UNIT VALUE>, <UNIT VALUE> )
   /**
    * The variant with "," is for a target variable followed by a comma. The variant with ""
    * expects no delimiter after it.
    */
   private static final TargetVariableRule TARGET_VARIABLE_RULE = new TargetVariableRule(",");
   private static final TargetVariableRule TARGET_VARIABLE_NODELIM_RULE = new TargetVariableRule("");
   /**
    * As with the target variable rules, the only difference between these two is the delimiter
    * that follows the local variable.
    */
   private static final LocalVariableRule LOCAL_VARIABLE_COMMA_RULE = new LocalVariableRule(",");
   private static final LocalVariableRule LOCAL_VARIABLE_NOTHING_RULE = new LocalVariableRule("");
   /**
    * The boolean argument is the only difference between these two rules; the "OR_NONE" variant
    * passes true.
    */
   private static final ModelNameRule MODEL_NAME_RULE = new ModelNameRule(false, "");
   private static final ModelNameRule MODEL_NAME_OR_NONE_RULE = new ModelNameRule(true, "");
   private static final FontNameRule FONT_NAME_RULE = new FontNameRule();

   /**
    * Matches a target variable followed by the given delimiter.
    * 
    * @see MTextSourceToken#TARGET_VARIABLE
    */
   private static class TargetVariableRule extends CommandRule {
      private final String mDelimiter;

      TargetVariableRule(String delimiter) {
         mDelimiter = delimiter;
      }

      @Override
      SourceLineToken getTokenAt(TokenizerState state, int position) {
         return state.expectTargetVariable(position, MTextSourceToken.TARGET_VARIABLE, mDelimiter);
      }
   }

   private static class SeparatorRule extends CommandRule {
      private final char mSeparator;
      private final MTextSourceToken mToken;

      /**
       * The no-argument form matches a single comma and reports it as MTextSourceToken.COMMA.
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

   private static class FontNameRule extends CommandRule {
      @Override
      SourceLineToken getTokenAt(TokenizerState state, int position) {
         return state.expectFontName(position);
      }
   }

   /**
    * Offers one keyword per installed spell dictionary. The short language name is the keyword and
    * the locale's display name is its description.
    */
   private static KeywordRule createLanguageListRule() {
      Set<Locale> dictionaries;
      try {
         // If the dictionary provider throws MSpellException, the returned rule has no keywords at
         // all.
         dictionaries = CommonPlugin.getInstance().getSpellDictionaryProvider(true, false).getInstalledDictionaries();
      } catch (MSpellException e) {
         // without dictionaries no languages are offered
         dictionaries = Collections.emptySet();
      }

      // Both arrays are filled from one iteration, so names[i] and descriptions[i] always describe
      // the same locale. Their order follows the set's iteration order.
      String[] names = new String[dictionaries.size()];
      String[] descriptions = new String[dictionaries.size()];
      Iterator<Locale> it = dictionaries.iterator();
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
      // The array is built on the first call and cached in the static field. Every later call
      // returns that same array instance, not a copy.
      if (TEXTFRAME_PROPERTY_RULES == null) {
         // Die Reihenfolge, in der die Regeln der Liste angelegt werden, ist unerheblich. Ausschlaggebend ist das Array KEYWORDS_TEXTFRAME_PROPERTY_NAMES
         HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();
         knownRules.put("Left", UNIT_VALUE_RULE);
         knownRules.put("Top", UNIT_VALUE_RULE);
         knownRules.put("AnchorX", new KeywordRule(new String[] { Anchor.Horizontal.ABSOLUTE.name(), Anchor.Horizontal.RELATIVE.name() }, " "));
         knownRules.put("AnchorY", new KeywordRule(new String[] { Anchor.Vertical.ABSOLUTE.name(), Anchor.Vertical.ABSOLUTE_BASELINE.name(), Anchor.Vertical.RELATIVE.name() }, " "));
         // Width is the only text frame property here whose rule is built from two alternative
         // rules: a unit value, or one of the keywords "auto" and "parent".
         knownRules.put("Width", new ConditionRule(MTextSourceToken.INTEGER, UNIT_VALUE_RULE, new KeywordRule(new String[] { "auto", "parent" }, " "), Collate.END));
         knownRules.put("Height", UNIT_VALUE_RULE);
         knownRules.put("vAlign", new KeywordRule(new String[] { VerticalAlignment.BOTTOM.name(), VerticalAlignment.CENTER.toString(), VerticalAlignment.TOP.toString() },
               " "));
         knownRules.put("parStyle", new ParameterRule(MTextSourceToken.STYLE_NAME));
         // The role names and their hint texts are both taken for MTextCommand.TEXTFRAME, so the
         // name and hint at each index belong together.
         knownRules.put("Role", new KeywordRule(ElementRoleType.getNames(MTextCommand.TEXTFRAME), getMessages(ElementRoleType.getHintKeys(MTextCommand.TEXTFRAME)), " "));
         knownRules.put("horizontalOverflow", new KeywordRule(OverflowType.getNames(), " "));
         knownRules.put("verticalOverflow", new KeywordRule(OverflowType.getNames(), " "));
         knownRules.put("frameBackgroundColor", new ColorRule(" ", false));
         ArrayList<CommandRule> result = new ArrayList<CommandRule>();
         // The result is parallel to KEYWORDS_TEXTFRAME_PROPERTY_NAMES, index for index. A name
         // with no entry in knownRules gets null at its index; today that is "Id", "frameBottom",
         // "frameTop", "frameLeft" and "frameRight". Renaming a key here without renaming the
         // array entry also yields null.
         for (int i = 0; i < KEYWORDS_TEXTFRAME_PROPERTY_NAMES.length; i++)
            result.add(knownRules.get(KEYWORDS_TEXTFRAME_PROPERTY_NAMES[i]));
         TEXTFRAME_PROPERTY_RULES = result.toArray(new CommandRule[result.size()]);
      }
      return TEXTFRAME_PROPERTY_RULES;
   }

}
