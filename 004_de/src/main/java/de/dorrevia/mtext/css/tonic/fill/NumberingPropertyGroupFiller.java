/*
 * Turns a numbering property group into CSS rules, one per list level, each under a selector that
 * adds one " ol" or " ul" per earlier level to the style's own selector. Levels a plain
 * list-style-type can show are styled that way. If any text level has a richer pattern, every text
 * level instead hides its marker and, when enabled, draws it with CSS counters whose names share
 * one prefix, so one level's content can quote other levels' counters.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SimpleNumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.util.escapers.CSSEscaper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NumberingPropertyGroupFiller implements PropertyGroupFiller<NumberingPropertyGroup> {

	/**
	 * Read only in produceComplexLevelStyle; when false, complex levels just lose their marker and
	 * get no counter rules.
	 */
	private final boolean mProduceListItemContent;

	/**
	 * @param produceListItemContent if true, complex numbering levels get their list item content generated
	 *            through CSS counters
	 */
	public NumberingPropertyGroupFiller(boolean produceListItemContent) {
		mProduceListItemContent = produceListItemContent;
	}

	@Override
	public Class<NumberingPropertyGroup> getTarget() {
		return NumberingPropertyGroup.class;
	}

	@Override
	public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder, NumberingPropertyGroup propertyGroup) {
		Levels levels = propertyGroup.getLevels();
		// With no style builder, selectors start bare, e.g. ".NumberingLevel1".
		String topPrefix = builder == null ? "" : builder.getSelector();
		String prefix = topPrefix;

		if (levels != null) {
			// One complex text level moves every text level to the counter path; non-text levels
			// stay on list-style-type either way.
			boolean allSimple = true;
			for (Level level : levels.getLevels()) {
				if (!isSimpleFormat(level.getDefinition())) {
					allSimple = false;
					break;
				}
			}

			for (Level level : levels.getLevels()) {
				if (allSimple || !(level.getDefinition() instanceof TextDefinition)) {
					CssStyleBuilder levelBuilder = groupBuilder.startStyle(prefix + ".NumberingLevel" + level.getNumber(),
							0);
					fillSimpleLevelStyle(levelBuilder, level);
				} else {
					produceComplexLevelStyle(topPrefix, prefix, groupBuilder, levels, level);
				}

				// Appended after the level is styled, so with selector ".S" and a numbered level
				// 1, level 2 gets ".S ol.NumberingLevel2"; having no space before the class puts
				// it on the same element as the last part.
				prefix = prefix + (level.getDefinition().getNumberingType() == NumberingType.NUMBERING ? " ol" : " ul");
			}
		}
	}

	private void produceComplexLevelStyle(String topPrefix, String prefix, CssGroupBuilder groupBuilder, Levels levels,
			Level level) {
		String olPrefix = prefix + ".NumberingLevel" + level.getNumber();
		CssStyleBuilder topStyle = groupBuilder.startStyle(olPrefix, 0);
		// The native marker is hidden whether or not counter content follows.
		topStyle.addProperty("list-style-type", "none");

		if (mProduceListItemContent) {
			// Built from topPrefix rather than the nested prefix, so all levels of one style share
			// it and a pattern can name another level's counter.
			String counterPrefix = CSSEscaper.normalizeCSSId("cnt" + topPrefix);
			String counterId = counterPrefix + level.getNumber();
			topStyle.addProperty("counter-reset", counterId);
			groupBuilder.startStyle(olPrefix + " > li", 0).addProperty("counter-increment", counterId);
			TextDefinition td = (TextDefinition) level.getDefinition();
			// A missing pattern falls back to "%" plus the level number, e.g. "%3".
			String pattern = td.getPattern() == null ? "%" + level.getNumber() : td.getPattern().toString();

			groupBuilder.startStyle(olPrefix + " > li::before", 0).addProperty("content",
					processPattern(counterPrefix, pattern, levels));
		}
	}

	private String processPattern(String counterIdPrefix, String pattern, Levels levels) {
		StringBuilder result = new StringBuilder();

		SimpleNumberingPattern compiled = SimpleNumberingPattern.compile(pattern);
		List<Integer> levelsNeeded = compiled.getLevelsNeeded();
		List<String> levelValues = new ArrayList<>();

		// One counter() call per level the pattern needs, e.g. prefix "cntS" and a decimal level 2
		// give "counter(cntS2, decimal)"; unknown or unmapped levels get no style argument.
		for (int i = 0; i < levelsNeeded.size(); i++) {
			Integer levelIdx = levelsNeeded.get(i);
			StringBuilder val = new StringBuilder();
			val.append("counter(");
			val.append(counterIdPrefix);
			val.append(levelIdx);
			Level level = levels.getLevel(levelIdx);

			if (level != null) {
				String listType = getListStyleType(level);
				if (listType != null) {
					val.append(", ");
					val.append(listType);
				}
			}

			val.append(")");
			levelValues.add(val.toString());
		}

		result.append(compiled.buildCSS(levelValues));

		return result.toString();
	}

	public static boolean isSimpleFormat(LevelDefinition definition) {
		if (definition instanceof TextDefinition) {
			NumberingPattern pattern = ((TextDefinition) definition).getPattern();

			// Null patterns and patterns needing more than one level count as complex.
			if (pattern == null || pattern.getLevelsNeeded().size() != 1) {
				return false;
			}

			// Simple only if rendering the value "1" gives exactly "1.".
			return "1.".equals(pattern.build(Collections.singletonList("1")));
		}

		return true;
	}

	private void fillSimpleLevelStyle(CssStyleBuilder builder, Level level) {
		String type = getListStyleType(level);

		if (type != null) {
			builder.addProperty("list-style-type", type);
		}
	}

	public static String getListStyleType(Level level) {
		LevelDefinition definition = level.getDefinition();

		if (definition instanceof TextDefinition) {
			NumberingFormat format = ((TextDefinition) definition).getFormat();

			// A text level without a format maps to "decimal".
			if (format == null) {
				format = NumberingFormat.ARABIC_NUMERALS;
			}

			switch (format) {
			case ARABIC_NUMERALS:
				return "decimal";
			case LATIN_ALPHABET_LOWER:
				return "lower-alpha";
			case LATIN_ALPHABET_UPPER:
				return "upper-alpha";
			case ROMAN_NUMERALS:
				return "upper-roman";
			case ROMAN_NUMERALS_LOWER:
				return "lower-roman";
			case ASTERISKS:
				return "asterisks";
			default:
				break;
			}
		} else if (definition instanceof SymbolDefinition) {
			BulletSymbol symbol = ((SymbolDefinition) definition).getBulletSymbol();

			// A symbol level without a symbol maps to "circle".
			if (symbol == null) {
				symbol = BulletSymbol.CIRCLE;
			}

			switch (symbol) {
			case BULLET:
			case ARROW:
				return "disc";
			case CIRCLE:
				return "circle";
			case SQUARE:
				return "square";
			default:
				break;
			}
		}

		// Null means no list-style-type is emitted; both callers check for it.
		return null;
	}

	@Override
	public NumberingPropertyGroup adapt(PropertyValues properties) {
		return new PropertyGroupAdapters.NumberingPropertyGroupAdapter(properties);
	}
}
