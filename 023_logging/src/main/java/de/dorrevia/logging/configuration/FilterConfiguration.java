/*
 * Holds one named filter's class name and its string options, and turns them into a log4j2 Filter.
 * Options are added one at a time with addOption and looked up case-insensitively. getFilter then
 * picks a builder method by the class name. That method reads the options it needs, fills in
 * defaults for optional ones, and throws LogConfigurationException when a required one is missing.
 * Class names from the log4j 1 varia package and the de.dorrevia filter package are mapped onto
 * log4j2 filters, keeping their own option names and accept/deny meaning.
 */
package de.dorrevia.logging.configuration;

import de.dorrevia.logging.LogConfigurationException;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Filter.Result;
import org.apache.logging.log4j.core.filter.DenyAllFilter;
import org.apache.logging.log4j.core.filter.LevelMatchFilter;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.filter.RegexFilter;
import org.apache.logging.log4j.core.filter.StringMatchFilter;
import org.apache.logging.log4j.core.filter.ThresholdFilter;

/**
 * Internal representation of a filter with its options.
 */
public final class FilterConfiguration
{
	private final String name;
	private final String clazz;
	/**
	 * Keyed case-insensitively, so a value added as "minlevel" is found by
	 * options.get("minLevel"). Adding a name that differs only in case replaces the earlier value,
	 * and a null option name throws NullPointerException from the comparator.
	 */
	private final Map<String, String> options;

	/**
	 * The name appears only in toString; getFilter dispatches on the class name alone.
	 */
	public FilterConfiguration(final String name, final String clazz)
	{
		this.name = name;
		this.clazz = clazz;
		options = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	public void addOption(final String optionName, final String optionValue)
	{
		options.put(optionName, optionValue);
	}

	@Override
	public String toString()
	{
		// Diagnostic text, for example (Name = f1, Class =
		// org.apache.log4j.varia.LevelMatchFilter, Options: {acceptOnMatch=false,
		// levelToMatch=INFO}).
		final StringBuilder result = new StringBuilder(128);
		result.append("(Name = ").append(name).append(", Class = ").append(clazz).append(", Options: ")
			  .append(options).append(')');
		return result.toString();
	}

	public String getFilterClass()
	{
		return clazz;
	}

	public Iterator<String> getOptionNames()
	{
		// The unmodifiable view makes Iterator.remove fail, so callers cannot alter the options;
		// names come in case-insensitive sorted order.
		return Collections.unmodifiableSet(options.keySet()).iterator();
	}

	public String getOption(final String key)
	{
		return options.get(key);
	}

	/**
	 * Maps the configured class name, including the log4j 1 and de.dorrevia names, to a log4j2
	 * filter. Any other name throws LogConfigurationException.
	 */
	Filter getFilter()
	{
		final Filter result;
		// Switching on a null class name throws NullPointerException before any case is tried.
		// Unlike option names, class names must match exactly, including case.
		switch (getFilterClass())
		{
			case "org.apache.logging.log4j.core.filter.LevelMatchFilter":
				result = getLevelMatchFilter();
				break;

			case "org.apache.logging.log4j.core.filter.LevelRangeFilter":
				result = getLevelRangeFilter();
				break;

			case "org.apache.logging.log4j.core.filter.StringMatchFilter":
				result = getStringMatchFilter();
				break;

			case "org.apache.logging.log4j.core.filter.DenyAllFilter":
			case "org.apache.log4j.varia.DenyAllFilter":
			case "de.dorrevia.logging.filter.DenyAllFilter":
				result = getDenyAllFilter();
				break;

			case "org.apache.logging.log4j.core.filter.RegexFilter":
				result = getRegexFilter();
				break;

			case "org.apache.logging.log4j.core.filter.ThresholdFilter":
				result = getThresholdFilter();
				break;

			case "org.apache.log4j.varia.LevelRangeFilter":
			case "de.dorrevia.logging.filter.LevelRangeFilter":
				result = getLegacyLevelRangeFilter();
				break;

			case "org.apache.log4j.varia.LevelMatchFilter":
			case "de.dorrevia.logging.filter.LevelMatchFilter":
				result = getLegacyLevelMatchFilter();
				break;

			case "de.dorrevia.logging.filter.LevelFilter":
				result = getLegacyLevelFilter();
				break;

			case "org.apache.log4j.varia.StringMatchFilter":
				result = getLegacyStringMatchFilter();
				break;

			default:
				throw new LogConfigurationException(MessageFormat.format("Unsupported filter class ''{0}''",
                        getFilterClass()));
		}
		return result;
	}

	Filter getLevelMatchFilter()
	{
		final String levelString = options.get("level");
		if (levelString == null)
		{
			throw new LogConfigurationException("Level is mandatory for LevelMatchFilter");
		}
		// toUpperCase lets the option be written as info or Info; a name Level.valueOf does not
		// know is rejected there.
		final Level level = Level.valueOf(levelString.toUpperCase());

		return LevelMatchFilter.newBuilder().setLevel(level).build();
	}

	Filter getLevelRangeFilter()
	{
		// Both bounds are required and passed straight through, so they follow log4j2's order,
		// where minLevel is the more severe end: minLevel=ERROR, maxLevel=INFO keeps ERROR, WARN
		// and INFO.
		final String minLevelString = options.get("minLevel");
		if (minLevelString == null)
		{
			throw new LogConfigurationException("minLevel is mandatory for LevelRangeFilter");
		}

		final String maxLevelString = options.get("maxLevel");
		if (maxLevelString == null)
		{
			throw new LogConfigurationException("maxLevel is mandatory for LevelRangeFilter");
		}
		final Level minLevel = Level.valueOf(minLevelString.toUpperCase());
		final Level maxLevel = Level.valueOf(maxLevelString.toUpperCase());

		// NEUTRAL when the level lies within the range, DENY otherwise
		return LevelRangeFilter.createFilter(minLevel, maxLevel, Result.NEUTRAL, Result.DENY);
	}

	/**
	 * Reads log4j 1 style levelMin/levelMax, where min is the less severe level. log4j2 takes the
	 * more severe level (lower intLevel) as its minLevel, hence the swap. Example: levelMin=INFO,
	 * levelMax=ERROR becomes createFilter(ERROR, INFO, ...), letting ERROR, WARN and INFO through
	 * and denying DEBUG. In range, the result is ACCEPT only when acceptOnMatch is true; otherwise
	 * it is NEUTRAL, so later filters still decide.
	 */
	Filter getLegacyLevelRangeFilter()
	{
		// default values for filter attributes
		boolean acceptOnMatch = false;
		// With neither bound given, the range spans TRACE to FATAL, so only levels outside that
		// span are denied.
		Level minLevel = Level.TRACE;
		Level maxLevel = Level.FATAL;

		// overwrite default values
		String levelToMatchString = options.get("levelMin");
		if (levelToMatchString != null)
		{
			minLevel = Level.valueOf(levelToMatchString.toUpperCase());
		}

		levelToMatchString = options.get("levelMax");
		if (levelToMatchString != null)
		{
			maxLevel = Level.valueOf(levelToMatchString.toUpperCase());
		}

		final String acceptOnMatchString = options.get("acceptOnMatch");
		if (acceptOnMatchString != null)
		{
			// parseBoolean gives true only for "true" in any case; any other text, such as yes,
			// leaves NEUTRAL in range.
			acceptOnMatch = Boolean.parseBoolean(acceptOnMatchString);
		}

		// this filter will accept messages within the specified level range
		return LevelRangeFilter.createFilter(maxLevel, minLevel,  	// maxLevel and minLevel swapped on purpose
                (acceptOnMatch ? Result.ACCEPT : Result.NEUTRAL), Result.DENY);
	}

	/**
	 * levelToMatch is required. An event of exactly that level is accepted, or denied when
	 * acceptOnMatch=false, and every other level stays NEUTRAL for later filters.
	 */
	Filter getLegacyLevelMatchFilter()
	{
		boolean acceptOnMatch = true;
		final String levelToMatchString = options.get("levelToMatch");
		if (levelToMatchString == null)
		{
			throw new LogConfigurationException("LevelToMatch is mandatory for LevelMatchFilter");
		}

		final String acceptOnMatchString = options.get("acceptOnMatch");
		if (acceptOnMatchString != null)
		{
			acceptOnMatch = Boolean.parseBoolean(acceptOnMatchString);
		}

		// find the level to compare to
		final Level level = Level.valueOf(levelToMatchString.toUpperCase());

		// define what happens on match and mismatch
		final LevelMatchFilter.Builder builder = LevelMatchFilter.newBuilder()
                .setLevel(level).setOnMismatch(Result.NEUTRAL);
		if (acceptOnMatch)
		{
			builder.setOnMatch(Result.ACCEPT);
		}
		else
		{
			builder.setOnMatch(Result.DENY);
		}

		return builder.build();
	}

	/**
	 * Maps the de.dorrevia LevelFilter to a threshold: with level=WARN, events at WARN, ERROR and
	 * FATAL pass on as NEUTRAL, while INFO and below are denied.
	 */
	Filter getLegacyLevelFilter()
	{
		final String levelString = options.get("level");
		if (levelString == null)
		{
			throw new LogConfigurationException("Level is mandatory for LevelFilter");
		}
		final Level level = Level.valueOf(levelString.toUpperCase());
		return ThresholdFilter.createFilter(level, Result.NEUTRAL, Result.DENY);
	}

	Filter getThresholdFilter()
	{
		// Same threshold as the legacy LevelFilter unless the match or mismatch options replace
		// the NEUTRAL/DENY defaults through Result.toResult.
		Result match = Result.NEUTRAL;
		Result mismatch = Result.DENY;
		final String levelString = options.get("level");
		if (levelString == null)
		{
			throw new LogConfigurationException("Level is mandatory for ThresholdFilter");
		}
		final Level level = Level.valueOf(levelString.toUpperCase());

		String tmp = options.get("match");
		if (tmp != null)
		{
			match = Result.toResult(tmp);
		}

		tmp = options.get("mismatch");
		if (tmp != null)
		{
			mismatch = Result.toResult(tmp);
		}

		return ThresholdFilter.createFilter(level, match, mismatch);
	}

	/**
	 * matchString is required. onMatch and onMismatch are set on the builder only when given,
	 * otherwise the builder keeps its own values.
	 */
	Filter getStringMatchFilter()
	{
		String tmp = options.get("matchString");
		if (tmp == null)
		{
			throw new LogConfigurationException("matchString is mandatory for StringMatchFilter");
		}
		final StringMatchFilter.Builder builder = StringMatchFilter.newBuilder().setMatchString(tmp);

		tmp = options.get("onMatch");
		if (tmp != null)
		{
			builder.setOnMatch(Result.toResult(tmp));
		}

		tmp = options.get("onMismatch");
		if (tmp != null)
		{
			builder.setOnMismatch(Result.toResult(tmp));
		}

		return builder.build();
	}

	Filter getLegacyStringMatchFilter()
	{
		boolean acceptOnMatch = true;

		// The case-insensitive map lets this key also find stringToMatch or stringtomatch.
		final String stringToMatch = options.get("StringToMatch");
		if (stringToMatch == null)
		{
			throw new LogConfigurationException("stringToMatch is mandatory for StringMatchFilter");
		}
		final StringMatchFilter.Builder builder = StringMatchFilter.newBuilder().setMatchString(stringToMatch)
				.setOnMismatch(Result.NEUTRAL);

		final String acceptOnMatchString = options.get("acceptOnMatch");
		if (acceptOnMatchString != null)
		{
			acceptOnMatch = Boolean.parseBoolean(acceptOnMatchString);
		}
		// A substring match either accepts or denies the event, while a mismatch stays NEUTRAL for
		// later filters.
		builder.setOnMatch(acceptOnMatch ? Result.ACCEPT : Result.DENY);

		return builder.build();
	}

	Filter getDenyAllFilter()
    {
        // Takes no options, so any options added for this filter are not read.
        return DenyAllFilter.newBuilder().build();
    }

	Filter getRegexFilter()
	{
		String tmp = options.get("regex");
		if (tmp == null)
		{
			throw new LogConfigurationException("regex is mandatory for RegexFilter");
		}
		final String regex = tmp;

		// Stays null when absent, meaning no flags. Otherwise the value is split on commas as
		// written, so "CASE_INSENSITIVE,MULTILINE" gives two names.
		String[] patternFlags = null;
		tmp = options.get("patternFlags");
		if (tmp != null)
		{
			patternFlags = tmp.split(",");
		}

		// When true, RegexFilter matches against the unformatted message instead of the formatted
		// one; the default is false.
		Boolean useRawMsg = false;
		tmp = options.get("useRawMsg");
		if (tmp != null)
		{
			useRawMsg = Boolean.valueOf(tmp);
		}

		// Defaults to NEUTRAL on match and DENY on mismatch, the same pair the level filters above
		// use.
		Result onMatch = Result.NEUTRAL;
		final String onMatchString = options.get("onMatch");
		if (onMatchString != null)
		{
			onMatch = Result.toResult(onMatchString);
		}

		Result onMismatch = Result.DENY;
		final String onMismatchString = options.get("onMismatch");
		if (onMismatchString != null)
		{
			onMismatch = Result.toResult(onMismatchString);
		}

		// RegexFilter.createFilter declares the checked IllegalAccessException; wrapping it means
		// callers of getFilter only have to handle LogConfigurationException here.
		try
		{
			return RegexFilter.createFilter(regex, patternFlags, useRawMsg, onMatch, onMismatch);
		}
		catch (final IllegalAccessException ex)
		{
			throw new LogConfigurationException(ex);
		}
	}
}
