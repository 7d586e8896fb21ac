package de.dorrevia.mtext.workbench.common.editor;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.workbench.common.Messages;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tables built here are arrays parallel to the KEYWORDS_*_PROPERTY_NAMES arrays. Index i holds the
 * rule for name i, or null when no rule is registered for that name.
 */
public class MTextSourceLineTokenizer
{
	private static final String[] KEYWORDS_ALIGN = { "left", "right", "justify", "center", "none" };
	private static final String[] BULLET_LEVEL_NAMES = { "1", "2", "3", "4", "5", "6" };

	private static final KeywordRule BREAKTYPE_KEYWORD_RULE =
			new KeywordRule(MTextSourceLineTokenizer.PAR_BREAK_TYPE_NAMES, "");
	private static final KeywordRule IMAGE_LAYER_KEYWORD_RULE =
			new KeywordRule(MTextSourceLineTokenizer.PAR_IMAGE_LAYER_NAMES, "");

	private static final String[] KEYWORDS_CASECORRECTION;

	private static final UnitValueRule UNIT_VALUE_RULE;

	private static final IntegerRule INTEGER_AND_NOTHING_RULE;

	private final static KeywordRule BOOLEAN_RULE;

	/**
	 * Reads an integer by delegating to TokenizerState.expectInteger with the stored decimal flag
	 * and the delimiter expected after the value. Holds only final fields, so one instance can be
	 * shared across tables.
	 */
	private static final class IntegerRule extends CommandRule
	{
		private final String mNextDelimiter;
		private final boolean mDecimal;

		IntegerRule(String nextDelimiter, boolean decimal)
		{
			super();
			mNextDelimiter = nextDelimiter;
			mDecimal = decimal;
		}

		SourceLineToken getTokenAt(TokenizerState state, int position)
		{
			return state.expectInteger(position, true, mDecimal, mNextDelimiter);
		}
	}

	/**
	 * Reads the value as a parameter of the token type fixed at construction, e.g. STYLE_NAME for
	 * the paragraph "style" property.
	 */
	private static class ParameterRule extends CommandRule
	{
		private final MTextSourceToken mToken;

		ParameterRule(MTextSourceToken token)
		{
			mToken = token;
		}

		SourceLineToken getTokenAt(TokenizerState state, int position)
		{
			return state.expectParameter(position, mToken);
		}
	}

	private static final ParameterRule ARBITRARY_PARAMETER;

	private static final ResourceNameRule IMAGE_RESOURCE_RULE;

	/**
	 * A rule is asked for the token starting at a position in the current line. Instances are
	 * shared between names and tables, so subclasses must not keep per-call state.
	 */
	private abstract static class CommandRule
	{
		abstract SourceLineToken getTokenAt(TokenizerState state, int position);
	}

	private static final String[] KEYWORDS_SECTION_PROPERTY_NAMES;

	private static final String[] KEYWORDS_LAYOUT_PROPERTY_NAMES;

	private static final String[] KEYWORDS_PARAGRAPH_PROPERTY_NAMES;

	private static final String[] KEYWORDS_IMAGE_PROPERTY_NAMES;

	private static final String[] KEYWORDS_WATERMARK_PROPERTY_NAMES;
	
	private static final KeywordRule SPACERESOLUTION_KEYWORD_RULE;

	/**
	 * Null until the matching create method first runs; after that it always holds the cached
	 * table.
	 */
	private static CommandRule[] IMAGE_PROPERTY_RULES = null;

	private static String[] IMAGE_PROPERTY_HINTS = null;

	private static CommandRule[] WATERMARK_PROPERTY_RULES = null;

	private static CommandRule[] PARAGRAPH_PROPERTY_RULES = null;

	private static CommandRule[] LAYOUT_PROPERTY_RULES = null;

	/**
	 * Built on the first call and returned from the cache afterwards. The array follows the order
	 * of KEYWORDS_IMAGE_PROPERTY_NAMES, not the insertion order of this map. A name without an
	 * entry gets a null slot.
	 */
	private static CommandRule[] createImagePropertyRules()
	{
		if (IMAGE_PROPERTY_RULES == null) {
			HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();

			knownRules.put("URL", IMAGE_RESOURCE_RULE);
			knownRules.put("Left", UNIT_VALUE_RULE);
			knownRules.put("Top", UNIT_VALUE_RULE);
			knownRules.put("Rotation", INTEGER_AND_NOTHING_RULE);
			knownRules.put("AnchorX", new KeywordRule(new String[] { Anchor.Horizontal.ABSOLUTE.name(),
					Anchor.Horizontal.RELATIVE.name() }, " "));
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
			// Explicitly mapped to null, so the "description" slot is null just as for an
			// unregistered name.
			knownRules.put("description", null);
			// Role values come from ElementRoleType for images, each paired with the localized
			// hint at the same index.
			knownRules.put("Role", new KeywordRule(ElementRoleType.getNames(MTextCommand.IMAGE),
					getMessages(ElementRoleType.getHintKeys(MTextCommand.IMAGE)), " "));
			knownRules.put("id", ARBITRARY_PARAMETER);
			knownRules.put("Link", ARBITRARY_PARAMETER);

			// HashMap lookup is exact and case-sensitive. A key spelled "left" here would not
			// match "Left" in the names array and would leave a null slot.
			ArrayList<CommandRule> result = new ArrayList<CommandRule>();
			for (int i = 0; i < KEYWORDS_IMAGE_PROPERTY_NAMES.length; i++)
				result.add(knownRules.get(KEYWORDS_IMAGE_PROPERTY_NAMES[i]));
			IMAGE_PROPERTY_RULES = result.toArray(new CommandRule[result.size()]);
		}
		return IMAGE_PROPERTY_RULES;
	}

	/**
	 * Returns localized texts in the same order and length as hintKeys. An empty array gives an
	 * empty array.
	 */
	private static String[] getMessages(String[] hintKeys)
	{
		String[] result = new String[hintKeys.length];
		for (int i = 0; i < hintKeys.length; i++)
			result[i] = Messages.getString(hintKeys[i]);
		return result;
	}

	/**
	 * Parallel to createImagePropertyRules: same order, same exact-name lookup, and null for a
	 * name without a hint. Both arrays must be indexed by the same names array to stay aligned.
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
	 * Only Left, Top and Layer have rules. Every other watermark name yields a null slot.
	 */
	private static CommandRule[] createWatermarkPropertyRules()
	{
		if (WATERMARK_PROPERTY_RULES == null) {
			HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();

			knownRules.put("Left", UNIT_VALUE_RULE);
			knownRules.put("Top", UNIT_VALUE_RULE);
			// A new KeywordRule built from the watermark layer names, separate from
			// IMAGE_LAYER_KEYWORD_RULE used for images.
			knownRules.put("Layer", new KeywordRule(WatermarkLayerType.getNames(), " "));

			ArrayList<CommandRule> result = new ArrayList<CommandRule>();
			for (int i = 0; i < KEYWORDS_WATERMARK_PROPERTY_NAMES.length; i++)
				result.add(knownRules.get(KEYWORDS_WATERMARK_PROPERTY_NAMES[i]));
			WATERMARK_PROPERTY_RULES = result.toArray(new CommandRule[result.size()]);
		}
		return WATERMARK_PROPERTY_RULES;
	}

	/**
	 * Built once and cached, so the helper rules created below are also created only once per run.
	 * Several map keys share one rule instance, which is why rules keep no state between calls.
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
			knownRules.put("tabs", new TabstopArrayRule());
			knownRules.put("firstlevelbulletdot", BOOLEAN_RULE);
			// bulletsize gets its own IntegerRule with the decimal flag set and "," as the
			// delimiter expected after the number.
			knownRules.put("bulletsize", new IntegerRule(",", true));
			knownRules.put("bulletgraphic", new KeywordRule(GraphicsBulletType.getNames(), " "));
			knownRules.put("lineSpacing", UNIT_VALUE_RULE);
			knownRules.put("hyphenation", new KeywordRule(OnOffType.getNames(), " "));
			knownRules.put("spellcheck", new KeywordRule(OnOffType.getNames(), " "));
			// Paragraph roles use the PAR command's names and hints, so they can differ from the
			// image list.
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
	 * Each layout name is lowercased before lookup. Only lowercase keys in the map from
	 * getAllSectionPropertyRules(true) can ever be found. Any other key leaves the slot null.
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
	 * Unlike the other tables, this one is not cached. Every call builds a new map and a new
	 * array, using getAllSectionPropertyRules(false) with lowercased names.
	 */
	private static CommandRule[] createSectionPropertyRules()
	{
		final HashMap<String, CommandRule> knownRules = getAllSectionPropertyRules(false);
		ArrayList<CommandRule> result = new ArrayList<CommandRule>();
		for (int i = 0; i < KEYWORDS_SECTION_PROPERTY_NAMES.length; i++)
			result.add(knownRules.get(KEYWORDS_SECTION_PROPERTY_NAMES[i].toLowerCase()));
		return result.toArray(new CommandRule[result.size()]);
	}

}
