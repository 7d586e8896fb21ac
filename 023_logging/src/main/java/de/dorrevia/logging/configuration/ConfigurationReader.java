/*
 * Reads the logging sections of a hierarchical Context into configuration objects, checks that
 * every named reference between them resolves, and then builds Log4j layouts, triggering policies,
 * rollover strategies, filters and appenders and injects them with the loggers into a Log4j
 * Configuration. The private constructor does all reading and checking. readAndInjectConfiguration
 * then turns the collected maps into live components in dependency order, because appenders are
 * given the maps built before them. A static configSource, guarded by the class lock, records that
 * an injection finished and is what isInitialized reports.
 */
package de.dorrevia.logging.configuration;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.LogConfigurationException;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;

/**
 * The only construction shown happens inside readAndInjectConfiguration, so each instance lives
 * for a single read-and-inject pass.
 */
public final class ConfigurationReader
{
	/**
	 * These names serve as sub-section names under [Logging] and as entry keys, and LAYOUT is also
	 * the appender option that names its layout.
	 */
	private static final String LAYOUT = "Layout";
	private static final String FILTER = "Filter";
	private static final String TRIGGERING_POLICY = "TriggeringPolicy";
	private static final String ROLLOVER_STRATEGY = "RolloverStrategy";
	//Softwareentwicklung: der Inhalt dieser Membervariable hier benötigt ein synchronized. Bitte bei Codeänderungen nicht vernachlässigen!
	private static String configSource;
	/**
	 * Built from [Logging]; log4jRootLogger is built from [Logging|Log4jLogger].
	 */
	private final LoggerConfiguration rootLogger;
	private final LoggerConfiguration log4jRootLogger;
	/**
	 * Keyed by the dotted logger name. Like every map filled here it is a TreeMap, so building,
	 * checking and injecting walk the keys in sorted order, and the first failing name in that
	 * order is the one reported.
	 */
	private final Map<String, LoggerConfiguration> namedLoggers;
	private final Map<String, LoggerConfiguration> log4jNamedLoggers;
	private final Map<String, LayoutConfiguration> namedLayouts;
	private final Map<String, AppenderConfiguration> namedAppenders;
	private final Map<String, TriggeringPolicyConfiguration> triggeringPolicies;
	private final Map<String, RolloverStrategyConfiguration> rolloverStrategies;
	private final Map<String, FilterConfiguration> namedFilters;
	/**
	 * Maps a section name under [Logging|Fields] to its field names and non-empty values; the
	 * whole map is handed to every appender as it is built.
	 */
	private final Map<String, Map<String, String>> additionalFields;
	/**
	 * Maps a filter name to a text naming the logger that uses it, only so that error messages can
	 * say where the reference came from. A later logger naming the same filter overwrites the
	 * earlier owner text.
	 */
	private final Map<String, String> loggerFilterLinks;

	/**
	 * Passing null as context makes the constructor fall back to SerieMContext.getInstance(). Any
	 * exception thrown while reading, checking or building leaves configSource as it was, so
	 * isInitialized keeps its earlier answer.
	 */
	public static void readAndInjectConfiguration(Context context, Configuration config) throws ContextException, LogConfigurationException
	{
		final ConfigurationReader configurationReader = new ConfigurationReader(context);

		// Layouts, triggering policies, rollover strategies and filters are all built before the
		// appenders, because getAppenders receives their maps and looks them up by name.
		final Map<String, Layout<String>> layoutMap = configurationReader.getLayouts(config);
		final Map<String, TriggeringPolicy> triggeringPolicyMap = configurationReader.getTriggeringPolicies();
		final Map<String, RolloverStrategy> rolloverStrategyMap = configurationReader.getRolloverStrategies(config);
		final Map<String, Filter> filterMap = configurationReader.getFilters();
		final Map<String, Appender> appenderMap = configurationReader.getAppenders(config, layoutMap, triggeringPolicyMap, rolloverStrategyMap, filterMap);

		// Loggers are injected only after appenderMap and filterMap exist, so their appender and
		// filter names can be resolved. The boolean is true for the root and named loggers read
		// from [Logging] and [Logging|Logger], and false for the two log4j groups.
		configurationReader.rootLogger.injectLogger(config, true, appenderMap, filterMap);
		for (final Map.Entry<String, LoggerConfiguration> entry : configurationReader.namedLoggers.entrySet())
		{
			final LoggerConfiguration lc = entry.getValue();
			lc.injectLogger(config, true, appenderMap, filterMap);
		}

		configurationReader.log4jRootLogger.injectLogger(config, false, appenderMap, filterMap);
		for (final Map.Entry<String, LoggerConfiguration> entry : configurationReader.log4jNamedLoggers.entrySet())
		{
			final LoggerConfiguration lc = entry.getValue();
			lc.injectLogger(config, false, appenderMap, filterMap);
		}
		// configSource is written last, so it only becomes non-null once a complete injection has
		// run through.
		synchronized (ConfigurationReader.class)
		{
			configSource = config.getConfigurationSource().toString();
		}
	}

	@Override
	public String toString()
	{
		// The 1024 is only the starting buffer size; the StringWriter grows as needed.
		// additionalFields and loggerFilterLinks are not printed.
		final StringWriter sw = new StringWriter(1024);
		// Closing the PrintWriter flushes it; sw can still be read afterwards, because closing a
		// StringWriter has no effect on its contents.
		try (final PrintWriter out = new PrintWriter(sw))
		{
			out.print("rootLogger: ");
			out.println(rootLogger);
			out.print("log4jRootLogger: ");
			out.println(log4jRootLogger);
			out.print("namedLoggers: ");
			out.println(namedLoggers);
			out.print("log4jNamedLoggers: ");
			out.println(log4jNamedLoggers);
			out.print("namedLayouts: ");
			out.println(namedLayouts);
			out.print("namedAppenders: ");
			out.println(namedAppenders);
			out.print("triggeringPolicies: ");
			out.println(triggeringPolicies);
			out.print("rolloverStrategies: ");
			out.println(rolloverStrategies);
			out.print("namedFilters: ");
			out.println(namedFilters);
		}
		return sw.toString();
	}

	/**
	 * Reads the static field under the same class lock that readAndInjectConfiguration writes it
	 * under, so a call from another thread sees the latest completed injection.
	 */
	public static boolean isInitialized()
	{
		synchronized (ConfigurationReader.class)
		{
			return configSource != null;
		}
	}

	/**
	 * Every read happens here, and checkForUnresolvedLinks runs only after all maps are filled, so
	 * a bad reference throws before any Log4j object is created.
	 */
	private ConfigurationReader(Context context) throws ContextException, LogConfigurationException
	{
		// With a null context, the singleton from SerieMContext is used as the root.
		final Context rootContext = context == null ? SerieMContext.getInstance() : context;
		this.rootLogger = readRootLoggerConfiguration(rootContext, true);
		this.log4jRootLogger = readRootLoggerConfiguration(rootContext, false);
		this.namedLoggers = new TreeMap<>();
		this.log4jNamedLoggers = new TreeMap<>();
		this.namedLayouts = new TreeMap<>();
		this.namedAppenders = new TreeMap<>();
		this.triggeringPolicies = new TreeMap<>();
		this.rolloverStrategies = new TreeMap<>();
		this.namedFilters = new TreeMap<>();
		this.additionalFields = new TreeMap<>();
		this.loggerFilterLinks = new TreeMap<>();
		// Each getAll* method below accepts a null sub-context and then adds nothing, so any of
		// these sections may be absent.
		final Context logContext = rootContext.getSubContext("Logging");
		getAllNamedLoggers(logContext.getSubContext("Logger"), this.namedLoggers);
		getAllNamedLoggers(logContext.getSubContext("Log4jLogger"), this.log4jNamedLoggers);
		getAllNamedLayouts(logContext.getSubContext(LAYOUT));
		getAllNamedAppenders(logContext.getSubContext("Appender"));
		getAllNamedFilters(logContext.getSubContext(FILTER));
		getAllTriggeringPolicies(logContext.getSubContext(TRIGGERING_POLICY));
		getAllRolloverStrategies(logContext.getSubContext(ROLLOVER_STRATEGY));
		getAllAdditionalFields(logContext.getSubContext("Fields"));
		// The root logger's Filter entry sits directly in [Logging], which is why logContext
		// itself is passed here. readRootLoggerConfiguration adds these filters to the logger but
		// does not record them in loggerFilterLinks.
		recordFilterLinks(logContext, "the root logger");
		recordFilterLinks(logContext.getSubContext("Log4jLogger"), "the log4j root logger");
		// Runs last because it needs every name map and loggerFilterLinks to be complete.
		checkForUnresolvedLinks();
	}

	/**
	 * dorreviaRoot reads the [Logging] section, otherwise [Logging|Log4jLogger]. A Level that is
	 * present but unknown to Level.get throws.
	 */
	private static LoggerConfiguration readRootLoggerConfiguration(Context rootContext, boolean dorreviaRoot) throws ContextException
	{
		// The path array selects the section, and sectionName is only the bracketed text used in
		// error messages.
		final String[] section = dorreviaRoot ? new String[]
		{ "Logging" } : new String[]
		{ "Logging", "Log4jLogger" };
		final String sectionName = dorreviaRoot ? "Logging" : "Logging|Log4jLogger";
		final Context context = rootContext.getSubContext(section);
		// Null as the default means an absent Level entry can be told apart from a present one.
		final String rootLevel = context.getString(null, "Level", null);
		Level level = null;
		if (rootLevel != null)
		{
			level = Level.get(rootLevel);
			if (level == null)
			{
				throw new LogConfigurationException("Invalid entry '[" + sectionName + "], Level = " + rootLevel + "'");
			}
		}
		// Only the dorrevia root gets a default: a missing Level becomes OFF there, while the
		// log4j root keeps a null level.
		if (dorreviaRoot && level == null)
		{
			level = Level.OFF;
		}
		// Called as in getAllNamedLoggers, where the third argument is the additivity flag: false
		// for the dorrevia root and true for the log4j root.
		final LoggerConfiguration result = new LoggerConfiguration(null, level, !dorreviaRoot);
		final String[] appender = context.getStringArray(null, "Appender", null);
		// A missing Appender entry throws only when a real level other than OFF is set. For
		// example Level = INFO with no Appender throws, while no Level in [Logging] becomes OFF
		// and passes.
		if (appender == null)
		{
			if (level != Level.OFF && level != null)
			{
				throw new LogConfigurationException("Missing entry '[" + sectionName + "], " + "Appender'");
			}
		}
		else
		{
			final int n = appender.length;
			for (int i = 0; i < n; i++)
			{
				result.addAppender(appender[i]);
			}
		}
		// Filter names are kept in the order listed, and each name is checked later against
		// [Logging|Filter].
		final String[] filter = context.getStringArray(null, FILTER, null);
		if (filter != null)
		{
			for (final String currentFilter : filter)
			{
				result.addFilter(currentFilter);
			}
		}
		return result;
	}

	/**
	 * Each top-level section becomes a logger name. Deeper sections extend it with dots, so a
	 * section "de" holding "dorrevia" yields the logger "de.dorrevia".
	 */
	private void getAllNamedLoggers(Context context, Map<String, LoggerConfiguration> loggerConfMap) throws ContextException
	{
		// Only sub-sections of [Logging|Logger] or [Logging|Log4jLogger] start names. Plain
		// entries directly in those sections are not read by this method.
		if (context != null)
		{
			final Iterator<String> iterator = context.getSectionNames(null);
			while (iterator.hasNext())
			{
				final String sectionName = iterator.next();
				getAllNamedLoggers(sectionName, context.getSubContext(sectionName), loggerConfMap);
			}
		}
	}

	/**
	 * Recurses depth-first. A section without an Appender entry creates no logger, but its
	 * children are still visited; for example "app" holding only a child "db" with Appender yields
	 * just "app.db".
	 */
	private void getAllNamedLoggers(String namePrefix, Context context, Map<String, LoggerConfiguration> loggerConfMap) throws ContextException
	{
		if (context == null)
		{
			return;
		}
		final String[] appender = context.getStringArray(null, "Appender", null);
		if (appender != null)
		{
			// Any Active value other than TRUE, in any case, skips creating the logger but does
			// not stop the recursion into child sections.
			final String active = context.getString(null, "Active", "TRUE");
			if ("TRUE".equalsIgnoreCase(active))
			{
				// Unlike the root loggers, the level string here is not checked, so whatever
				// Level.get returns for an absent or unknown level is stored unchanged.
				final String stringLevel = context.getString(null, "Level", "");
				final Level level = Level.get(stringLevel);
				// Only a case-insensitive TRUE gives additivity; for example "yes" or "1" both
				// turn it off.
				final String additivityString = context.getString(null, "Additivity", "TRUE");
				final boolean additivity = "TRUE".equalsIgnoreCase(additivityString);
				final LoggerConfiguration currentLogger = new LoggerConfiguration(namePrefix, level, additivity);
				final int n = appender.length;
				for (int i = 0; i < n; i++)
				{
					currentLogger.addAppender(appender[i]);
				}
				// Sections reached by two paths that produce the same dotted name overwrite each
				// other, and the later one wins.
				loggerConfMap.put(namePrefix, currentLogger);
			}
		}
		final String[] filter = context.getStringArray(null, FILTER, null);
		// filters only apply to loggers that were actually created above
		final LoggerConfiguration filteredLogger = loggerConfMap.get(namePrefix);
		// Each filter both goes onto the logger and is recorded in loggerFilterLinks, so
		// checkForUnresolvedLinks can report the logger by name.
		if (filter != null && filteredLogger != null)
		{
			for (final String currentFilter : filter)
			{
				filteredLogger.addFilter(currentFilter);
				this.loggerFilterLinks.put(currentFilter, "logger '" + namePrefix + "'");
			}
		}
		// Child sections are walked whether or not a logger was created above, with the child name
		// appended after a dot.
		final Iterator<String> iterator = context.getSectionNames(null);
		while (iterator.hasNext())
		{
			final String sectionName = iterator.next();
			getAllNamedLoggers(namePrefix + "." + sectionName, context.getSubContext(sectionName), loggerConfMap);
		}
	}

	private void getAllNamedLayouts(Context context) throws ContextException, LogConfigurationException
	{
		if (context != null)
		{
			final Iterator<String> iterator = context.getSectionNames(null);
			while (iterator.hasNext())
			{
				final String sectionName = iterator.next();
				getNamedLayout(context, sectionName);
			}
		}
	}

	/**
	 * A layout needs a Class entry. Every entry in its optional Options sub-section is copied as a
	 * string option, with no check on the names.
	 */
	private void getNamedLayout(final Context context, final String layoutName) throws ContextException, LogConfigurationException
	{
		final Context layoutContext = context.getSubContext(layoutName);
		final String clazz = layoutContext.getString(null, "Class", null);
		if (clazz == null)
		{
			throw new LogConfigurationException("Missing entry 'class' for layout with name '" + layoutName + "'.");
		}
		final LayoutConfiguration config = new LayoutConfiguration(layoutName, clazz);
		Context optionsContext = layoutContext.getSubContext("Options");
		if (optionsContext != null)
		{
			final Iterator<String> entryNames = optionsContext.getEntryNames(null);
			while (entryNames.hasNext())
			{
				final String entryName = entryNames.next();
				config.addOption(entryName, optionsContext.getString(null, entryName, null));
			}
		}
		// A later section with the same name replaces an earlier one in namedLayouts.
		namedLayouts.put(layoutName, config);
	}

	private void getAllNamedFilters(Context context) throws ContextException, LogConfigurationException
	{
		if (context != null)
		{
			final Iterator<String> iterator = context.getSectionNames(null);
			while (iterator.hasNext())
			{
				final String sectionName = iterator.next();
				getNamedFilter(context, sectionName);
			}
		}
	}

	private void getAllTriggeringPolicies(Context context) throws ContextException, LogConfigurationException
	{
		if (context != null)
		{
			final Iterator<String> iterator = context.getSectionNames(null);
			while (iterator.hasNext())
			{
				final String sectionName = iterator.next();
				getTriggeringPolicy(context, sectionName);
			}
		}
	}

	private void getAllRolloverStrategies(Context context) throws ContextException, LogConfigurationException
	{
		if (context != null)
		{
			final Iterator<String> iterator = context.getSectionNames(null);
			while (iterator.hasNext())
			{
				final String sectionName = iterator.next();
				getRolloverStrategy(context, sectionName);
			}
		}
	}

	/**
	 * A field group that appears more than once under the same name is merged into one map rather
	 * than replaced.
	 */
	private void getAllAdditionalFields(Context context) throws ContextException
	{
		if (context != null)
		{
			final Iterator<String> iterator = context.getSectionNames(null);
			while (iterator.hasNext())
			{
				final String sectionName = iterator.next();
				Map<String, String> fieldsMap = additionalFields.get(sectionName);
				if (fieldsMap == null)
				{
					fieldsMap = new TreeMap<>();
					additionalFields.put(sectionName, fieldsMap);
				}
				final Context subContext = context.getSubContext(sectionName);
				final Iterator<String> entryNames = subContext.getEntryNames(null);
				while (entryNames.hasNext())
				{
					final String name = entryNames.next();
					final String value = subContext.getString(null, name, null);
					// Null or empty values are dropped, so an entry written as "Name =" with no
					// value adds no field.
					if (value != null && !value.isEmpty())
					{
						fieldsMap.put(name, value);
					}
				}
			}
		}
	}

	/**
	 * Reads filters the same way getNamedLayout reads layouts: a Class entry is required and
	 * Options are copied as string options.
	 */
	private void getNamedFilter(final Context context, final String filterName) throws ContextException, LogConfigurationException
	{
		final Context filterContext = context.getSubContext(filterName);
		final String clazz = filterContext.getString(null, "Class", null);
		if (clazz == null)
		{
			throw new LogConfigurationException("Missing entry 'class' for filter with name '" + filterName + "'.");
		}
		final FilterConfiguration config = new FilterConfiguration(filterName, clazz);
		Context optionsContext = filterContext.getSubContext("Options");
		if (optionsContext != null)
		{
			final Iterator<String> entryNames = optionsContext.getEntryNames(null);
			while (entryNames.hasNext())
			{
				final String entryName = entryNames.next();
				config.addOption(entryName, optionsContext.getString(null, entryName, null));
			}
		}
		namedFilters.put(filterName, config);
	}

	private void getAllNamedAppenders(Context context) throws ContextException, LogConfigurationException
	{
		if (context != null)
		{
			final Iterator<String> iterator = context.getSectionNames(null);
			while (iterator.hasNext())
			{
				final String sectionName = iterator.next();
				getNamedAppender(context, sectionName);
			}
		}
	}

	/**
	 * An appender needs a Class entry. Its filters are listed inside Options, not beside Class as
	 * they are for loggers.
	 */
	private void getNamedAppender(final Context context, final String appenderName) throws ContextException, LogConfigurationException
	{
		final Context appenderContext = context.getSubContext(appenderName);
		final String clazz = appenderContext.getString(null, "Class", null);
		if (clazz == null)
		{
			throw new LogConfigurationException("Missing entry 'class' for appender with name '" + appenderName + "'.");
		}
		final AppenderConfiguration config = new AppenderConfiguration(appenderName, clazz);
		// Without an Options sub-section the appender has no options and no filters, so it also
		// names no layout for checkForUnresolvedLinks to verify.
		final Context optionsContext = appenderContext.getSubContext("Options");
		if (optionsContext != null)
		{
			final Iterator<String> entryNames = optionsContext.getEntryNames(null);
			while (entryNames.hasNext())
			{
				final String entryName = entryNames.next();
				config.addOption(entryName, optionsContext.getString(null, entryName, null));
			}
			// The Filter entry is also copied as a plain option by the loop above; here it is read
			// again as an array of filter names.
			final String[] filter = optionsContext.getStringArray(null, FILTER, null);
			if (filter != null)
			{
				final int n = filter.length;
				for (int i = 0; i < n; i++)
				{
					config.addFilter(filter[i]);
				}
			}
		}
		this.namedAppenders.put(appenderName, config);
	}

	private void getTriggeringPolicy(final Context context, final String triggeringPolicyName) throws ContextException, LogConfigurationException
	{
		final Context rpContext = context.getSubContext(triggeringPolicyName);
		final String clazz = rpContext.getString(null, "Class", null);
		if (clazz == null)
		{
			// MessageFormat treats a single quote as an escape, so the doubled '' around {0}
			// prints one quote around the name; the same holds in getRolloverStrategy.
			throw new LogConfigurationException(MessageFormat.format("Missing entry 'class' for triggering policy with name ''{0}''.", triggeringPolicyName));
		}
		final TriggeringPolicyConfiguration config = new TriggeringPolicyConfiguration(triggeringPolicyName, clazz);
		final Context optionsContext = rpContext.getSubContext("Options");
		if (optionsContext != null)
		{
			final Iterator<String> entryNames = optionsContext.getEntryNames(null);
			while (entryNames.hasNext())
			{
				final String entryName = entryNames.next();
				config.addOption(entryName, optionsContext.getString(null, entryName, null));
			}
		}
		this.triggeringPolicies.put(triggeringPolicyName, config);
	}

	private void getRolloverStrategy(final Context context, final String rolloverStrategyName) throws ContextException, LogConfigurationException
	{
		final Context rsContext = context.getSubContext(rolloverStrategyName);
		final String clazz = rsContext.getString(null, "Class", null);
		if (clazz == null)
		{
			throw new LogConfigurationException(MessageFormat.format("Missing entry 'class' for rollover strategy with name ''{0}''.", rolloverStrategyName));
		}
		final RolloverStrategyConfiguration config = new RolloverStrategyConfiguration(rolloverStrategyName, clazz);
		final Context optionsContext = rsContext.getSubContext("Options");
		if (optionsContext != null)
		{
			final Iterator<String> entryNames = optionsContext.getEntryNames(null);
			while (entryNames.hasNext())
			{
				final String entryName = entryNames.next();
				config.addOption(entryName, optionsContext.getString(null, entryName, null));
			}
		}
		this.rolloverStrategies.put(rolloverStrategyName, config);
	}

	/**
	 * Four kinds of reference are checked: the Layout option of each appender, the appender names
	 * of all four logger groups, the filter names of each appender, and the filter names of each
	 * logger. The first missing name throws.
	 */
	private void checkForUnresolvedLinks() throws LogConfigurationException
	{
		// Layout references are checked first, so a missing layout is reported before any missing
		// appender or filter.
		for (final Map.Entry<String, AppenderConfiguration> entry : this.namedAppenders.entrySet())
		{
			final String appenderName = entry.getKey();
			final AppenderConfiguration appender = entry.getValue();
			final String requestedLayout = appender.getOption(LAYOUT);
			if (requestedLayout != null && !this.namedLayouts.containsKey(requestedLayout))
			{
				throw new LogConfigurationException("Layout with name '" + requestedLayout + "' referenced from appender '" + appenderName + "' is missing.");
			}
		}
		// The root loggers are checked before the named loggers, and the dorrevia root before the
		// log4j root.
		Iterator<String> rootAppenderNames = this.rootLogger.getAppenders();
		while (rootAppenderNames.hasNext())
		{
			final String appenderName = rootAppenderNames.next();
			if (!this.namedAppenders.containsKey(appenderName))
			{
				throw new LogConfigurationException("Appender with name '" + appenderName + "' referenced from the root logger is missing.");
			}
		}
		rootAppenderNames = this.log4jRootLogger.getAppenders();
		while (rootAppenderNames.hasNext())
		{
			final String appenderName = rootAppenderNames.next();
			if (!this.namedAppenders.containsKey(appenderName))
			{
				throw new LogConfigurationException("Appender with name '" + appenderName + "' referenced from the log4j root logger is missing.");
			}
		}
		for (final Map.Entry<String, LoggerConfiguration> entry : this.namedLoggers.entrySet())
		{
			final String loggerName = entry.getKey();
			final LoggerConfiguration logger = entry.getValue();
			final Iterator<String> appenderNames = logger.getAppenders();
			while (appenderNames.hasNext())
			{
				final String appenderName = appenderNames.next();
				if (!this.namedAppenders.containsKey(appenderName))
				{
					throw new LogConfigurationException("Appender with name '" + appenderName + "' referenced from logger '" + loggerName
							+ "' is missing.");
				}
			}
		}
		for (final Map.Entry<String, LoggerConfiguration> entry : this.log4jNamedLoggers.entrySet())
		{
			final String loggerName = entry.getKey();
			final LoggerConfiguration logger = entry.getValue();
			final Iterator<String> appenderNames = logger.getAppenders();
			while (appenderNames.hasNext())
			{
				final String appenderName = appenderNames.next();
				if (!this.namedAppenders.containsKey(appenderName))
				{
					throw new LogConfigurationException("Appender with name '" + appenderName + "' referenced from log4j logger '" + loggerName
							+ "' is missing.");
				}
			}
		}
		for (final Map.Entry<String, AppenderConfiguration> entry : this.namedAppenders.entrySet())
		{
			final String appenderName = entry.getKey();
			final AppenderConfiguration appender = entry.getValue();
			final Iterator<String> filterNames = appender.getFilters();
			while (filterNames.hasNext())
			{
				final String filterName = filterNames.next();
				if (!this.namedFilters.containsKey(filterName))
				{
					throw new LogConfigurationException("Filter with name '" + filterName + "' referenced from appender '" + appenderName + "' is missing.");
				}
			}
		}
		// This covers the filters of the named loggers and, through recordFilterLinks, those of
		// both root loggers. The owner text stored for the name is placed into the message.
		for (final Map.Entry<String, String> entry : this.loggerFilterLinks.entrySet())
		{
			if (!this.namedFilters.containsKey(entry.getKey()))
			{
				throw new LogConfigurationException("Filter with name '" + entry.getKey() + "' referenced from " + entry.getValue() + " is missing.");
			}
		}
	}

	/**
	 * Records the Filter names of a root logger section under the given owner text, so that their
	 * absence can be reported.
	 */
	private void recordFilterLinks(Context context, String owner) throws ContextException
	{
		// A null context is treated the same as a section with no Filter entry.
		final String[] filter = context == null ? null : context.getStringArray(null, FILTER, null);
		if (filter != null)
		{
			for (final String currentFilter : filter)
			{
				this.loggerFilterLinks.put(currentFilter, owner);
			}
		}
	}

	/**
	 * Each LayoutConfiguration is asked for its Layout with the target Configuration; the result
	 * is keyed by the same section name used in the Layout option.
	 */
	private Map<String, Layout<String>> getLayouts(Configuration config)
	{
		final Map<String, Layout<String>> result = new HashMap<>();
		for (final Map.Entry<String, LayoutConfiguration> entry : this.namedLayouts.entrySet())
		{
			final LayoutConfiguration layoutConfiguration = entry.getValue();
			final Layout<String> layout = layoutConfiguration.getLayout(config);
			result.put(entry.getKey(), layout);
		}
		return result;
	}

	/**
	 * Unlike layouts and rollover strategies, triggering policies are built without the
	 * Configuration.
	 */
	private Map<String, TriggeringPolicy> getTriggeringPolicies()
	{
		final Map<String, TriggeringPolicy> result = new HashMap<>();
		for (final Map.Entry<String, TriggeringPolicyConfiguration> entry : this.triggeringPolicies.entrySet())
		{
			final TriggeringPolicyConfiguration tpc = entry.getValue();
			final TriggeringPolicy tp = tpc.getTriggeringPolicy();
			result.put(entry.getKey(), tp);
		}
		return result;
	}

	private Map<String, RolloverStrategy> getRolloverStrategies(Configuration config)
	{
		final Map<String, RolloverStrategy> result = new HashMap<>();
		for (final Map.Entry<String, RolloverStrategyConfiguration> entry : this.rolloverStrategies.entrySet())
		{
			final RolloverStrategyConfiguration rsc = entry.getValue();
			final RolloverStrategy rs = rsc.getRolloverStrategy(config);
			result.put(entry.getKey(), rs);
		}
		return result;
	}

	/**
	 * Each appender is built with every name map and the additional fields. Its filter and layout
	 * names were already checked by the constructor.
	 */
	private Map<String, Appender> getAppenders(Configuration config, Map<String, Layout<String>> layoutMap, Map<String, TriggeringPolicy> triggeringPolicyMap,
			Map<String, RolloverStrategy> rolloverStrategyMap, Map<String, Filter> filterMap)
	{
		final Map<String, Appender> result = new HashMap<>();
		for (final Map.Entry<String, AppenderConfiguration> entry : this.namedAppenders.entrySet())
		{
			final AppenderConfiguration appenderConfiguration = entry.getValue();
			final Appender appender = appenderConfiguration.getAppender(config, layoutMap, triggeringPolicyMap, rolloverStrategyMap, filterMap, additionalFields);
			result.put(entry.getKey(), appender);
			// Each appender is started as soon as it is built, before the loggers that use it are
			// injected.
			appender.start();
			// With a null config the appenders are still built and started, just not registered
			// with any configuration.
			if (config != null)
			{
				config.addAppender(appender);
			}
		}
		return result;
	}

	/**
	 * Every configured filter is built, whether or not any logger or appender uses it.
	 */
	private Map<String, Filter> getFilters()
	{
		final Map<String, Filter> result = new HashMap<>();
		for (final Map.Entry<String, FilterConfiguration> entry : namedFilters.entrySet())
		{
			final String name = entry.getKey();
			final FilterConfiguration fc = entry.getValue();
			final Filter filter = fc.getFilter();
			result.put(name, filter);
		}
		return result;
	}
}
