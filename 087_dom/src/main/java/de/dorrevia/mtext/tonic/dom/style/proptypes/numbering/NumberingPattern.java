package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.NumberingPatternConverter;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A numbering pattern is a pattern string which contains
 * placeholder for numbers derived from the level definition.
 * <p>
 * Level definitions are marked by the % sign followed by the level number.
 * For example %2.%1 builds a pattern with two numbers, for the underlying levels 2 and 1
 * For the third list item this could result in 12.3 (where 12 is the resolved value of level 2 and
 * 3 = the number of the third child item)
 * </p>
 * <p>
 * A pattern can have leading 0 sequences. For example, the pattern %2.%01
 * outputs level 1 with at least 2 characters (e.g. 3.01).
 * </p>
 */
@MultiConverter(NumberingPatternConverter.class)
public class NumberingPattern implements SourceTrackPrimitiveValue {

	/**
	 * Prints only the value of level 1.
	 */
	public static NumberingPattern DEFAULT_PAGE_NUMBER_PATTERN = compile("%1");

	private final Localizable mLocalized;
	private final Map<String, SimpleNumberingPattern> mPatterns;

	public NumberingPattern(Localizable localized, Map<String, SimpleNumberingPattern> patterns) {
		mLocalized = localized;
		mPatterns = patterns;
	}

	/**
	 * Compiles the default text and every translation, keyed by pattern text, so identical texts
	 * share one entry.
	 */
	public NumberingPattern(Localizable localized) {
		mLocalized = localized;
		mPatterns = new HashMap<>();
		mPatterns.put(localized.getValue(), SimpleNumberingPattern.compile(localized.getValue()));
		for (Translation t : localized.getTranslations()) {
			mPatterns.put(t.getValue(), SimpleNumberingPattern.compile(t.getValue()));
		}
	}

	public Localizable getLocalized() {
		return mLocalized;
	}

	/**
	 * Hash and equality depend only on the localized source, never on the compiled map.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mLocalized);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NumberingPattern other = (NumberingPattern) obj;
		return Objects.equals(mLocalized, other.mLocalized);
	}

	public List<Integer> getLevelsNeeded() {
		SimpleNumberingPattern numberingPattern = getActiveLanguagePattern();
		return numberingPattern.getLevelsNeeded();
	}

	/**
	 * Every text the localizable can return for the current language must be a key in mPatterns.
	 * Otherwise this returns null and getLevelsNeeded, build and toString fail.
	 */
	private SimpleNumberingPattern getActiveLanguagePattern() {
		String pattern = mLocalized.getValue(LanguageContext.get());
		SimpleNumberingPattern numberingPattern = mPatterns.get(pattern);
		return numberingPattern;
	}

	public String build(List<String> levelValues) {
		SimpleNumberingPattern numberingPattern = getActiveLanguagePattern();
		return numberingPattern.build(levelValues);
	}

	@Override
	public String toString() {
		return getActiveLanguagePattern().toString();
	}


	/**
	 * Compiles a list level pattern
	 * A pattern may start with * or a leading 0 sequence (e.g. 00) which causes the corresponding
	 * number to be formatted accordingly
	 */
	public static NumberingPattern compile(String pattern) {
		// No translations; the singleton map cannot be changed afterwards.
		Localizable localized = new Localizable(pattern, new Translation[0]);
		Map<String, SimpleNumberingPattern> patternMap = Collections.singletonMap(pattern, SimpleNumberingPattern.compile(pattern));
		return new NumberingPattern(localized, patternMap);
	}
}
