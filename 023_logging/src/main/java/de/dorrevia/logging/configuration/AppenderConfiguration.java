/*
 * Holds one appender's name, class name, string options and the logical names of its filters, and
 * turns them into a Log4j 2 appender. Options and filter names are collected first through
 * addOption and addFilter; getAppender is then called with lookup maps for layouts, triggering
 * policies, rollover strategies, filters and named field sections. getAppender picks a builder
 * method from the class name. That method walks the options case-insensitively, maps each one onto
 * the matching Log4j 2 or GELF builder call, and throws LogConfigurationException on an
 * unsupported option or a missing required reference. Finally getAppender attaches the referenced
 * filters in the order they were added.
 */
package de.dorrevia.logging.configuration;

import biz.paluch.logging.RuntimeContainer;
import biz.paluch.logging.gelf.MdcGelfMessageAssembler;
import biz.paluch.logging.gelf.log4j2.GelfLogAppender;

import de.dorrevia.logging.LogConfigurationException;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.HttpAppender;
import org.apache.logging.log4j.core.appender.NullAppender;
import org.apache.logging.log4j.core.appender.RandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.SmtpAppender;
import org.apache.logging.log4j.core.appender.mom.JmsAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.filter.AbstractFilterable;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Instances are mutable only through addOption and addFilter and use unsynchronized collections,
 * so all options and filters should be added before getAppender runs and from one thread.
 */
public final class AppenderConfiguration {
	
	// The status logger.
	private final static Logger STATUS_LOGGER = StatusLogger.getLogger();
	
	/**
	 * Name of the appender.
	 */
	private final String name;
	
	/**
	 * Appender class.
	 */
	private final String clazz;
	
	/**
	 * Map storing the appender options. The key identifies the option and the 
	 * value is its value (a string which will be converted onto the correct type).
	 */
	private final Map<String, String> options;
	
	/**
	 * List of filters. Each filter is identified by its name.
	 */
	private final List<String> filter;
		
	/**
	 * @param name name of the appender
	 * @param clazz appender class
	 */
	public AppenderConfiguration(String name, String clazz) {
		this.name = name;
		this.clazz = clazz;
		// Both collections start empty. Builders with required options (legacy rolling, daily
		// rolling, GELF) throw when built from an empty option map, while the others fall back to
		// library defaults.
		options = new HashMap<String, String>();
		filter = new ArrayList<String>();
	}
	
	/**
	 * @return the name of the appender
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Adds an option. A <code>null</code> value removes the option.
	 * @param optionName name of option
	 * @param optionValue value of option
	 */
	public void addOption(String optionName, String optionValue) {
		// Removing on null keeps the map free of null values, which lets the builder methods call
		// parse methods or toCharArray on a value without a null check.
		if (optionValue == null ) {
			options.remove(optionName);
		} else {
			// A later call with the same exact key replaces the value. Keys that differ only in
			// case, such as "File" and "file", are both stored; the builders lowercase them to the
			// same option, and which one is applied last depends on the HashMap's unspecified
			// iteration order.
			options.put(optionName, optionValue);
		}
	}
	
	/**
	 * Adds a filter.
	 * @param logicalName logical name of filter
	 */
	public void addFilter(String logicalName) {
		// No duplicate check: adding the same name twice makes getAppender look it up and attach
		// it twice.
		filter.add(logicalName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Example: name "A", class "X" and filters f1 and f2 produce "(Name = A, Class = X, Filter
		// = [f1, f2], Options: {...})", with the options in HashMap's toString form.
		final StringBuilder result = new StringBuilder(128);
		result.append("(Name = ").append(name).append(", Class = ").append(clazz).append(", Filter = [");
		final int n = filter.size();
		for (int i=0; i<n; ++i) {
			if (i > 0) {
				result.append(", ");
			}
			result.append(filter.get(i));
		}
		result.append("], Options: ").append(options).append(')');
		return result.toString();
	}

	/**
	 * @return an iterator-based collection of names of all given options
	 */
	public Iterator<String> getOptionNames() {
		// The iterator comes from a read-only view, so its remove throws
		// UnsupportedOperationException. It is not a snapshot: calling addOption while iterating
		// makes the HashMap's fail-fast iterator throw ConcurrentModificationException on a later
		// step.
		return Collections.unmodifiableSet(options.keySet()).iterator();
	}
	
	/**
	 * @return an iterator-based collection of logical names of all referenced filters
	 */
	public Iterator<String> getFilters() {
		// Read-only view of the live list, with the same rules as getOptionNames: no remove
		// through the iterator and no addFilter while iterating.
		return Collections.unmodifiableList(filter).iterator();
	}
	
	/**
	 * @param optionName name of option
	 * @return the value of the given option or <code>null</code> if not found
	 */
	public String getOption(String optionName) {
		// Exact-case lookup; the builder methods pass back the original key from getOptionNames,
		// so the case always matches even though they compare a lowercased copy.
		return options.get(optionName);
	}
	
	/**
	 * @return the appender class
	 */
	public String getAppenderClass() {
		return clazz;
	}
	
	/**
	 * Returns the Log4j Appender.
	 * 
	 * @param config 
	 * 		the log4j configuration
	 * @param layoutMap 
	 * 		map allowing to lookup layouts by name
	 * @param triggeringPolicyMap 
	 * 		map allowing to lookup triggering policies by name
	 * @param rolloverStrategyMap 
	 * 		map allowing to lookup rollover strategies by name
	 * @param filterMap 
	 * 		map allowing to lookup filters by name
	 * @param additionalFields 
	 * 		additional fields defined in section 'Logging|Fields|&lt;SectionName&gt;'
	 * @return the appender instance
	 */
	Appender getAppender(Configuration config, Map<String, Layout<String>> layoutMap, Map<String, TriggeringPolicy> triggeringPolicyMap, 
			Map<String, RolloverStrategy> rolloverStrategyMap, Map<String, Filter> filterMap, Map<String, Map<String, String>> additionalFields) {
		// Each case only builds the appender from the options; filter attachment below is shared
		// by all cases, so a new case must not attach filters itself.
		final String className = getAppenderClass();
		final Appender result;
		// Legacy class names, both the log4j 1 ones and the de.dorrevia ones, are mapped onto log4j
		// 2 appenders. The Concurrent variants differ from their plain counterparts only in having
		// file locking turned on. Any other class name throws.
		switch (className) {
		case "org.apache.logging.log4j.core.appender.FileAppender":
			result = getFileAppender(config, layoutMap);
			break;
		case "org.apache.logging.log4j.core.appender.RollingFileAppender":
			result = getRollingFileAppender(config, layoutMap, triggeringPolicyMap, rolloverStrategyMap);
			break;
		case "org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender":
			result = getRollingRandomAccessFileAppender(config, layoutMap, triggeringPolicyMap, rolloverStrategyMap);
			break;
		case "org.apache.logging.log4j.core.appender.RandomAccessFileAppender":
			result = getRandomAccessFileAppender(config, layoutMap);
			break;
		case "org.apache.logging.log4j.core.appender.ConsoleAppender":
			result = getConsoleAppender(config, layoutMap);
			break;
		case "org.apache.logging.log4j.core.appender.NullAppender":
		case "org.apache.log4j.varia.NullAppender":
			result = getNullAppender();
			break;
		case "org.apache.logging.log4j.core.appender.SmtpAppender":
			result = getSmtpAppender(config, layoutMap);
			
			/*
			 * If filters are configured, remove the filters the SMTP appender
			 * brings along; the configured ones are attached below.
			 */
			if (!filterMap.isEmpty()) {
				// The check looks at the whole filterMap, not at this appender's own filter names,
				// so the built-in filters are also removed when only other appenders use filters.
				// Each pass removes the filter currently returned by getFilter until hasFilter
				// reports none left.
				final AbstractFilterable filterable = (AbstractFilterable) result;
				while (filterable.hasFilter()) {
					filterable.removeFilter(filterable.getFilter());
				}
			}
			
			break;
		case "de.dorrevia.logging.appender.SMTPAppender":
		case "org.apache.log4j.net.SmtpAppender":
			// The legacy names use the same SmtpAppender builder as the Log4j 2 name but accept a
			// different option set, which has no ignoreexceptions option.
			result = getLegacySmtpAppender(config, layoutMap);
			
			// Remove built-in filters (see above).
			if (!filterMap.isEmpty()) {
				final AbstractFilterable filterable = (AbstractFilterable) result;
				while (filterable.hasFilter()) {
					filterable.removeFilter(filterable.getFilter());
				}
			}
			
			break;
		case "de.dorrevia.logging.appender.FileAppender":
		case "org.apache.log4j.FileAppender":
			// false means locking is left at the builder default; the legacy option set has no
			// locking option to change it.
			result = getLegacyFileAppender(config, layoutMap, false);
			break;
		case "de.dorrevia.logging.appender.ConcurrentFileAppender":
			// true sets locking before the options are read, and since the legacy options cannot
			// turn it off, every ConcurrentFileAppender locks its file.
			result = getLegacyFileAppender(config, layoutMap, true);
			break;
		case "de.dorrevia.logging.appender.ConsoleAppender":
		case "org.apache.log4j.ConsoleAppender":
			result = getLegacyConsoleAppender(config, layoutMap);
			break;
		case "de.dorrevia.logging.appender.RollingFileAppender":
		case "org.apache.log4j.RollingFileAppender":
			result = getLegacyRollingFileAppender(config, layoutMap, false);
			break;
		case "de.dorrevia.logging.appender.ConcurrentRollingFileAppender":
			result = getLegacyRollingFileAppender(config, layoutMap, true);
			break;
		case "de.dorrevia.logging.appender.DailyRollingFileAppender":
		case "org.apache.log4j.DailyRollingFileAppender":
			result = getLegacyDailyRollingFileAppender(config, layoutMap, false);
			break;
		case "de.dorrevia.logging.appender.ConcurrentDailyRollingFileAppender":
		case "de.dorrevia.logging.appender.rolling.ConcurrentDailyRollingFileAppender":
			// Both Concurrent daily names share this path and force file locking in the same way
			// as the other Concurrent variants.
			result = getLegacyDailyRollingFileAppender(config, layoutMap, true);
			break;
		case "org.apache.logging.log4j.core.appender.mom.JmsAppender":
			result = getJmsAppender(config, layoutMap);
			break;
		case "org.apache.logging.log4j.core.appender.HttpAppender":
			result = getHttpAppender(config, layoutMap, additionalFields);
			break;
		case "biz.paluch.logging.gelf.log4j2.GelfLogAppender":
			// No layout map is passed: the GELF appender accepts no layout option, and its message
			// format comes from the assembler built in getGelfLogAppender.
			result = getGelfLogAppender(config, additionalFields);
			break;
		default:
			// Thrown before any filter is attached, so an unknown class name yields no appender at
			// all.
			throw new LogConfigurationException(MessageFormat.format(
					"Unsupported appender class ''{0}''", className));
		}
		
		/*
		 * Attach filters.
		 */
		if (result instanceof AbstractFilterable) {
			// Appenders that are not AbstractFilterable get no filters here, and their referenced
			// filter names are silently not used.
			final AbstractFilterable filterable = (AbstractFilterable) result;
			for (final String filterName : filter) {
				// Each logical name is resolved through filterMap; for a name that is not in the
				// map, the lookup returns null and that null is passed to addFilter unchanged.
				final Filter currentFilter = filterMap.get(filterName);
				filterable.addFilter(currentFilter);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns appender for {@link FileAppender}.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @return new appender
	 */
	private Appender getFileAppender(Configuration config, Map<String, Layout<String>> layoutMap) {
		// The builder gets configuration and name before the options, so options cannot override
		// them. The methods below all follow this pattern, differing only in the accepted option
		// names and the builder they feed.
		FileAppender.Builder<?> builder = FileAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		// Options come in HashMap order, which is unspecified; with several unsupported options,
		// which one is named in the exception is therefore not defined.
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			// Lowercasing with the default locale makes "FileName", "fileName" and "filename" the
			// same option.
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "append":
				// parseBoolean returns true only for "true" in any case; "yes", "1" or a
				// misspelling become false without an error.
				builder = builder.withAppend(Boolean.parseBoolean(optionValue));
				break;
			case "createondemand":
				builder = builder.withCreateOnDemand(Boolean.parseBoolean(optionValue));
				break;
			case "filegroup":
				builder = builder.withFileGroup(optionValue);
				break;
			case "filename":
				builder = builder.withFileName(optionValue);
				break;
			case "fileowner":
				builder = builder.withFileOwner(optionValue);
				break;
			case "filepermissions":
				builder = builder.withFilePermissions(optionValue);
				break;
			case "locking":
				builder = builder.withLocking(Boolean.parseBoolean(optionValue));
				break;
			case "bufferedio":
				builder = builder.setBufferedIo(Boolean.parseBoolean(optionValue));
				break;
			case "buffersize":
				// parseInt throws NumberFormatException for a non-numeric value; it is not wrapped
				// in LogConfigurationException and propagates as is.
				builder = builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "layout":
			{
				// Layouts are referenced by name; an unknown name yields null from the map, which
				// is handed to the builder unchanged, unlike policies and strategies, which throw.
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			// Accepted only so that it does not reach the default branch; the filter names used
			// come from addFilter, not from this option's value.
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Returns appender for {@link RandomAccessFileAppender}.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @return new appender
	 */
	private Appender getRandomAccessFileAppender(Configuration config, Map<String, Layout<String>> layoutMap) {
		// Accepts fewer options than getFileAppender (no createondemand, filegroup, fileowner,
		// filepermissions, locking or bufferedio) but adds ignoreexceptions.
		RandomAccessFileAppender.Builder<?> builder = RandomAccessFileAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "append":
				builder = builder.setAppend(Boolean.parseBoolean(optionValue));
				break;
			case "filename":
				builder = builder.setFileName(optionValue);
				break;
			case "buffersize":
				builder = builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "ignoreexceptions":
				{
					// The returned builder is not reassigned here, so the setting takes effect
					// only because the builder changes itself in place.
					builder.setIgnoreExceptions(Boolean.valueOf(optionValue));
				}
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported RandomAccessFileAppender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Returns appender for {@link RollingFileAppender}.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @param triggeringPolicyMap map allowing to lookup triggering policies by name
	 * @param rolloverStrategyMap map allowing to lookup rollover strategies by name
	 * @return new appender
	 */
	private Appender getRollingFileAppender(Configuration config, Map<String, Layout<String>> layoutMap, Map<String, TriggeringPolicy> triggeringPolicyMap, Map<String, RolloverStrategy> rolloverStrategyMap) {
		// Adds filepattern, policy and strategy to the plain file options. Policy and strategy are
		// resolved by name from the maps passed in, and an unknown name throws at once.
		RollingFileAppender.Builder<?> builder = RollingFileAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "append":
				builder = builder.withAppend(Boolean.parseBoolean(optionValue));
				break;
			case "createondemand":
				builder = builder.withCreateOnDemand(Boolean.parseBoolean(optionValue));
				break;
			case "filegroup":
				builder = builder.withFileGroup(optionValue);
				break;
			case "filename":
				builder = builder.withFileName(optionValue);
				break;
			case "fileowner":
				builder = builder.withFileOwner(optionValue);
				break;
			case "filepattern":
				builder = builder.withFilePattern(optionValue);
				break;
			case "filepermissions":
				builder = builder.withFilePermissions(optionValue);
				break;
			case "locking":
				builder = builder.withLocking(Boolean.parseBoolean(optionValue));
				break;
			case "policy":
			{
				final TriggeringPolicy tp = triggeringPolicyMap.get(optionValue);
				// An unknown policy name is rejected here instead of being passed on as null, so
				// the message names the missing policy.
				if (tp == null) {
					throw new LogConfigurationException(MessageFormat.format(
							"Triggering policy with name ''{0}'' not found", optionValue));
				}
				builder = builder.withPolicy(tp);
			}
				break;
			case "strategy":
			{
				final RolloverStrategy rs = rolloverStrategyMap.get(optionValue);
				// Same check for rollover strategies; both lookups are exact-case on the option
				// value.
				if (rs == null) {
					throw new LogConfigurationException(MessageFormat.format(
							"Rollover strategy with name ''{0}'' not found", optionValue));
				}
				builder = builder.withStrategy(rs);
			}
				break;
			case "bufferedio":
				builder = builder.setBufferedIo(Boolean.parseBoolean(optionValue));
				break;
			case "buffersize":
				builder = builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Returns appender for {@link RollingRandomAccessFileAppender}.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @param triggeringPolicyMap map allowing to lookup triggering policies by name
	 * @param rolloverStrategyMap map allowing to lookup rollover strategies by name
	 * @return new appender
	 */
	private Appender getRollingRandomAccessFileAppender(Configuration config, Map<String, Layout<String>> layoutMap, Map<String, TriggeringPolicy> triggeringPolicyMap, Map<String, RolloverStrategy> rolloverStrategyMap) {
		// Like getRollingFileAppender without createondemand, locking and bufferedio, but with
		// ignoreexceptions.
		RollingRandomAccessFileAppender.Builder<?> builder = RollingRandomAccessFileAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "append":
				builder = builder.withAppend(Boolean.parseBoolean(optionValue));
				break;
			case "filegroup":
				builder = builder.withFileGroup(optionValue);
				break;
			case "filename":
				builder = builder.withFileName(optionValue);
				break;
			case "fileowner":
				builder = builder.withFileOwner(optionValue);
				break;
			case "filepattern":
				builder = builder.withFilePattern(optionValue);
				break;
			case "filepermissions":
				builder = builder.withFilePermissions(optionValue);
				break;
			case "policy":
			{
				final TriggeringPolicy tp = triggeringPolicyMap.get(optionValue);
				if (tp == null) {
					throw new LogConfigurationException(MessageFormat.format(
							"Triggering policy with name ''{0}'' not found", optionValue));
				}
				builder = builder.withPolicy(tp);
			}
				break;
			case "strategy":
			{
				final RolloverStrategy rs = rolloverStrategyMap.get(optionValue);
				if (rs == null) {
					throw new LogConfigurationException(MessageFormat.format(
							"Rollover strategy with name ''{0}'' not found", optionValue));
				}
				builder = builder.withStrategy(rs);
			}
				break;
			case "buffersize":
				builder = builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "ignoreexceptions":
				{
					// Return value dropped as in getRandomAccessFileAppender; the builder is
					// changed in place.
					builder.setIgnoreExceptions(Boolean.valueOf(optionValue));
				}
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Returns appender for {@link ConsoleAppender}.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @return new appender
	 */
	private Appender getConsoleAppender(Configuration config, Map<String, Layout<String>> layoutMap) {
		// Log4j 2 console options; compare getLegacyConsoleAppender, which takes the Log4j 1
		// target spelling.
		ConsoleAppender.Builder<?> builder = ConsoleAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "direct":
				builder = builder.setDirect(Boolean.parseBoolean(optionValue));
				break;
			case "follow":
				builder = builder.setFollow(Boolean.parseBoolean(optionValue));
				break;
			case "target":
				// Enum valueOf needs the exact constant name, such as "SYSTEM_OUT" or
				// "SYSTEM_ERR"; "System.out" or a lowercase name throws IllegalArgumentException,
				// which is not wrapped.
				builder = builder.setTarget(ConsoleAppender.Target.valueOf(optionValue));
				break;
			case "bufferedio":
				builder = builder.setBufferedIo(Boolean.parseBoolean(optionValue));
				break;
			case "buffersize":
				builder = builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Returns the {@link NullAppender}.
	 * @return null appender instance
	 */
	private Appender getNullAppender() {
		// Options are never read, so any option, even an unsupported one, is accepted for this
		// class without error.
		return NullAppender.createAppender(name);
	}
	
	/**
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @return new appender
	 */
	private Appender getSmtpAppender(Configuration config, Map<String, Layout<String>> layoutMap) {
		// This builder is not generic, and each setter below changes it in place; none of the
		// results are reassigned.
		SmtpAppender.Builder builder = SmtpAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "to":
				builder.setTo(optionValue);
				break;
			case "cc":
				builder.setCc(optionValue);
				break;
			case "bcc":
				builder.setBcc(optionValue);
				break;
			case "from":
				builder.setFrom(optionValue);
				break;
			case "replyto":
				builder.setReplyTo(optionValue);		
				break;
			case "subject":
				builder.setSubject(optionValue);
				break;
			case "smtpprotocol":
				builder.setSmtpProtocol(optionValue);
				break;
			case "smtphost":
				builder.setSmtpHost(optionValue);
				break;
			case "smtpport":
				// Port parsing uses parseInt, so a non-numeric port fails with an unwrapped
				// NumberFormatException.
				builder.setSmtpPort(Integer.parseInt(optionValue));
				break;
			case "smtpusername":
				builder.setSmtpUsername(optionValue);
				break;
			case "smtppassword":
				builder.setSmtpPassword(optionValue);
				break;
			case "smtpdebug":
				builder.setSmtpDebug(Boolean.valueOf(optionValue));
				break;
			case "buffersize":
				builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "layout":
				// The layout name is looked up directly; an unknown name passes null to the
				// builder.
				builder.setLayout(layoutMap.get(optionValue));
				break;
			case "filter":
				// Handled separately.
				break;
			case "ignoreexceptions":
				builder.setIgnoreExceptions(Boolean.valueOf(optionValue));
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @return new appender
	 */
	private Appender getLegacySmtpAppender(Configuration config, Map<String, Layout<String>> layoutMap) {
		// Maps the Log4j 1 SMTP option names, lowercased, onto the same Log4j 2 builder. The case
		// list is alphabetical but matches getSmtpAppender except that ignoreexceptions is not
		// accepted and throws.
		SmtpAppender.Builder builder = SmtpAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "bcc":
				builder.setBcc(optionValue);
				break;
			case "buffersize":
				builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "cc":
				builder.setCc(optionValue);
				break;
			case "from":
				builder.setFrom(optionValue);
				break;
			case "replyto":
				builder.setReplyTo(optionValue);		
				break;
			case "smtpdebug":
				builder.setSmtpDebug(Boolean.valueOf(optionValue));
				break;
			case "smtphost":
				builder.setSmtpHost(optionValue);
				break;
			case "smtppassword":
				builder.setSmtpPassword(optionValue);
				break;
			case "smtpport":
				builder.setSmtpPort(Integer.parseInt(optionValue));
				break;
			case "smtpprotocol":
				builder.setSmtpProtocol(optionValue);
				break;
			case "smtpusername":
				builder.setSmtpUsername(optionValue);
				break;
			case "subject":
				builder.setSubject(optionValue);
				break;
			case "to":
				builder.setTo(optionValue);
				break;
			case "layout":
				builder.setLayout(layoutMap.get(optionValue));
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Returns appender for {@link ConsoleAppender} configured with legacy options.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @return new appender
	 */
	private Appender getLegacyConsoleAppender(Configuration config, Map<String, Layout<String>> layoutMap) {
		// Accepts the Log4j 1 console options follow, immediateflush, encoding, target and layout.
		ConsoleAppender.Builder<?> builder = ConsoleAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "follow":
				builder = builder.setFollow(Boolean.parseBoolean(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "encoding":
				// The encoding option is accepted only so that old configurations do not fail: its
				// value is ignored, and only a notice is printed to standard error.
				System.err.println("Setting of encoding not supported on new ConsoleAppender. Please set charset on Layout instead.");
				break;
			case "target":
				// Compared ignoring case, so "system.OUT" selects SYSTEM_OUT; any other value
				// throws LogConfigurationException.
				if ("System.out".equalsIgnoreCase(optionValue)) {
					builder = builder.setTarget(ConsoleAppender.Target.SYSTEM_OUT);
				} else if ("System.err".equalsIgnoreCase(optionValue)) {
					builder = builder.setTarget(ConsoleAppender.Target.SYSTEM_ERR);
				} else {
					throw new LogConfigurationException("'target' must be 'System.out' or 'System.err'  for legacy ConsoleAppender");
				}
				break;
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}


	/**
	 * Returns appender for {@link FileAppender}.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @param useLocking use locking
	 * @return new appender
	 */
	private Appender getLegacyFileAppender(Configuration config, Map<String, Layout<String>> layoutMap, boolean useLocking) {
		// Log4j 1 file options mapped onto the Log4j 2 FileAppender builder; the file name comes
		// from "file" rather than "filename".
		FileAppender.Builder<?> builder = FileAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		if (useLocking) {
			// Set before the option loop so that no legacy option can reset it.
			builder = builder.withLocking(true);
		}
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "append":
				builder = builder.withAppend(Boolean.parseBoolean(optionValue));
				break;
			case "file":
				builder = builder.withFileName(optionValue);
				break;
			case "bufferedio":
				builder = builder.setBufferedIo(Boolean.parseBoolean(optionValue));
				break;
			case "buffersize":
				builder = builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "encoding":
				System.err.println("Setting of encoding not supported on new FileAppender. Please set charset on Layout instead.");
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Returns appender for {@link RollingFileAppender}.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @param useLocking use locking
	 * @return new appender
	 */
	private Appender getLegacyRollingFileAppender(Configuration config, Map<String, Layout<String>> layoutMap, boolean useLocking) {
		// Builds a size-triggered rolling file appender from Log4j 1 options. The rollover
		// strategy and the triggering policy are collected during the loop and attached only after
		// it, because options arrive in any order.
		RollingFileAppender.Builder<?> builder = RollingFileAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		if (useLocking) {
			builder = builder.withLocking(true);
		}
		
		// The strategy is always a DefaultRolloverStrategy; maxbackupindex is the only option that
		// changes it.
		DefaultRolloverStrategy.Builder strategyBuilder = DefaultRolloverStrategy.newBuilder();
		strategyBuilder = strategyBuilder.withConfig(config);
		
		// Stays null unless a size option appears; it is checked after the loop.
		TriggeringPolicy policy = null;
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "append":
				builder = builder.withAppend(Boolean.parseBoolean(optionValue));
				break;
			case "file":
			{
				// the file name also serves as base of the file pattern
				builder = builder.withFileName(optionValue);
				// The rolled file name is the live file name plus a counter, for example
				// "logs/app.log" gives "logs/app.log.%i", where %i is replaced by the rollover
				// index.
				final String pattern = new StringBuilder(optionValue).append('.').append("%i").toString();
				builder = builder.withFilePattern(pattern);
			}
				break;
			case "bufferedio":
				builder = builder.setBufferedIo(Boolean.parseBoolean(optionValue));
				break;
			case "buffersize":
				builder = builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "encoding":
				System.err.println("Setting of encoding not supported on new FileAppender. Please set charset on Layout instead.");
				break;
			case "maxbackupindex":
				// The value is passed on as a string and parsed by DefaultRolloverStrategy; when
				// the option is absent, that strategy's own default count applies.
				strategyBuilder = strategyBuilder.withMax(optionValue);
				break;
			case "maxfilesize":
			case "maximumfilesize":
				// Both spellings set the same policy. If both are given, the one met last in the
				// unspecified map order wins. The value is parsed by Log4j as a size such as
				// "10MB".
				policy = SizeBasedTriggeringPolicy.createPolicy(optionValue);
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		/*
		 * Build triggering policy and strategy.
		 */
		if (policy == null) {
			// Checked only after all options, because the size may appear anywhere in the
			// iteration; without it the appender would have no triggering policy.
			throw new LogConfigurationException(MessageFormat.format(
					"Max file size must be specified for appender ''{0}''", name));
		}
		
		// The strategy is built here, not earlier, so a maxbackupindex met at any point of the
		// loop is included.
		return builder.withPolicy(policy).withStrategy(strategyBuilder.build()).build();
	}


	
	/**
	 * Returns appender for {@link RollingFileAppender} with time-triggering policy.
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @param useLocking use locking
	 * @return new appender
	 */
	private Appender getLegacyDailyRollingFileAppender(Configuration config, Map<String, Layout<String>> layoutMap, boolean useLocking) {
		// Builds a time-triggered rolling file appender from Log4j 1 options; the rolled file
		// pattern is derived from "file" plus a converted "datepattern".
		RollingFileAppender.Builder<?> builder = RollingFileAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		if (useLocking) {
			builder = builder.withLocking(true);
		}
		
		// use time based trigger policy
		builder = builder.withPolicy(TimeBasedTriggeringPolicy.newBuilder().build());
		
		// determine (required!) file name
		String fileName = null;
		String datePattern = null;
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "append":
				builder = builder.withAppend(Boolean.parseBoolean(optionValue));
				break;
			case "file":
				// Kept in a local as well because the file pattern is built from it after the
				// loop.
				fileName = optionValue;
				builder = builder.withFileName(fileName);
				break;
			case "datepattern":
				// Stored raw in Log4j 1 date format and converted to a Log4j 2 %d{...} pattern
				// after the loop.
				datePattern = optionValue;
				break;
			case "bufferedio":
				builder = builder.setBufferedIo(Boolean.parseBoolean(optionValue));
				break;
			case "buffersize":
				builder = builder.setBufferSize(Integer.parseInt(optionValue));
				break;
			case "immediateflush":
				builder = builder.setImmediateFlush(Boolean.parseBoolean(optionValue));
				break;
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "encoding":
				System.err.println("Setting of encoding not supported on new FileAppender. Please set charset on Layout instead.");
				break;
			case "filter":
				// Handled separately.
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}''", option));
			}
		}
		
		/*
		 * Check required options.
		 */
		if (fileName == null) {
			// Both checks run after the loop because the two options may arrive in either order;
			// without them the file pattern could not be built.
			throw new LogConfigurationException(MessageFormat.format(
					"File name must be specified for appender ''{0}''", name));
		}
		if (datePattern == null) {
			throw new LogConfigurationException(MessageFormat.format(
					"Date pattern must be specified for appender ''{0}''", name));
		}
		
		// Build file pattern: File name + date pattern
		final StringBuilder filePattern = new StringBuilder(fileName);
		
		/*
		 * Convert a date pattern like "'_'yyyyMMdd'.log'" into a valid pattern "_%d{yyyyMMdd}.log".
		 */
		boolean inQuotes = false;
		// Converts the quoting into %d{...} blocks: quoted text is copied literally, and each run
		// of unquoted characters becomes one block. inQuotes and inPattern are never both true,
		// which the AssertionError branches check. Example: file "app.log" with date pattern
		// "'.'yyyy-MM" gives "app.log.%d{yyyy-MM}".
		boolean inPattern = false;
		final int n = datePattern.length();
		for (int i=0; i<n; ++i) {
			char c = datePattern.charAt(i);
			if (c == '\'') {
				// A closing quote can only be met outside a %d block, because an opening quote
				// always closes the block first.
				if (inQuotes) {
					if (inPattern) {
						throw new AssertionError();
					}
					inQuotes = false;
				} else if (inPattern) {
					filePattern.append('}');
					inPattern = false;
					inQuotes = true;
				} else {
					// Opening quote outside a block; two consecutive quotes toggle the state twice
					// and add nothing to the pattern.
					inQuotes = true;
				}
			} else if (inQuotes) {
				if (inPattern) {
					throw new AssertionError();
				}
				// Characters inside quotes are copied as they are; a quoted "-" becomes a plain
				// "-" in the file pattern.
				filePattern.append(c);
			} else if (inPattern) {
				filePattern.append(c);
			} else {
				// The first unquoted character opens a block; the characters after it up to the
				// next quote stay in that block.
				filePattern.append("%d{").append(c);
				inPattern = true;
			}
		}
		// A pattern ending in date characters, such as "yyyyMMdd", leaves the block open, so it is
		// closed here: the result is "%d{yyyyMMdd}".
		if (inPattern) {
			filePattern.append('}');
		}
		
		// The file pattern is set only here, after the file and date pattern are known.
		return builder.withFilePattern(filePattern.toString()).build();
	}


	/**
	 * Returns appender for {@link JmsAppender}.
	 * @param config log4j's configuration data
	 * @param layoutMap map allowing to lookup layouts by name
	 * @return new appender
	 */
	private Appender getJmsAppender(Configuration config, Map<String, Layout<String>> layoutMap) {
		// Maps JNDI and connection options onto the JmsAppender builder; layout, encoding and
		// filter are handled as in the file builders.
		JmsAppender.Builder<?> builder = JmsAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "encoding":
				// Encoding is ignored with a notice on standard error, as in the legacy file
				// builders.
				System.err.println("Setting of encoding not supported on new FileAppender. Please set charset on Layout instead.");
				break;
			case "filter":
				// Handled separately.
				break;
			case "factoryname":
				builder = builder.setFactoryName(optionValue);
				break;
			case "providerurl":
				builder = builder.setProviderUrl(optionValue);
				break;
			case "urlpkgprefixes":
				builder = builder.setUrlPkgPrefixes(optionValue);
				break;
			case "securityprincipalname":
				builder = builder.setSecurityPrincipalName(optionValue);
				break;
			case "securitycredentials":
				builder = builder.setSecurityCredentials(optionValue);
				break;
			case "factorybindingname":
				builder = builder.setFactoryBindingName(optionValue);
				break;
			case "destinationbindingname":
				builder = builder.setDestinationBindingName(optionValue);
				break;
			case "username":
				builder = builder.setUserName(optionValue);
				break;
			case "password":
				// The builder takes the password as a char array, and a value is never null here,
				// so the conversion is done directly.
				builder = builder.setPassword(optionValue.toCharArray());
				break;
			case "reconnectintervalmillis":
				// parseLong throws NumberFormatException for a non-numeric interval, without
				// wrapping.
				builder = builder.setReconnectIntervalMillis(Long.parseLong(optionValue));
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}'' for JmsAppender", option));
			}
		}
		
		return builder.build();
	}


	/**
	 * Creates an {@link HttpAppender}.
	 * 
	 * @param config the log4j configuration
	 * @param layoutMap map allowing to lookup layouts by name
	 * @param additionalFields field sections, used for the HTTP headers
	 * @return new appender
	 */
	private Appender getHttpAppender(Configuration config, Map<String, Layout<String>> layoutMap, Map<String, Map<String, String>> additionalFields) {
		// Holds the name of a field section, not the headers themselves, until the loop ends; the
		// section is resolved afterwards.
		String headers = null;
		
		HttpAppender.Builder<?> builder = HttpAppender.newBuilder();
		builder = builder.setConfiguration(config);
		builder = builder.setName(name);
		
		Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			
			case "layout":
			{
				final Layout<String> layout = layoutMap.get(optionValue);
				builder = builder.setLayout(layout);
			}
				break;
			case "encoding":
				System.err.println("Setting of encoding not supported on HttpAppender. Please set charset on Layout instead.");
				break;
			case "filter":
				// Handled separately.
				break;
			case "ignoreexceptions":
				{
					builder.setIgnoreExceptions(Boolean.parseBoolean(optionValue));
				}
				break;
			case "verifyhostname":
				{
					builder.setVerifyHostname(Boolean.parseBoolean(optionValue));
				}
				break;
			case "url":
				try {
					// The value is parsed with java.net.URL; a malformed value is rethrown as
					// LogConfigurationException with the cause kept.
					final URL url = new URL(optionValue);
					builder.setUrl(url);	
				} catch (MalformedURLException ex) {
					throw new LogConfigurationException(MessageFormat.format(
							"Malformed URL ''{0}'' for HttpAppender", optionValue), ex);
				}
				break;
			case "method":
				{
					builder.setMethod(optionValue);
				}
				break;
			case "connecttimeoutmillis":
				{
					// Timeouts are parsed as int milliseconds; a non-numeric value throws an
					// unwrapped NumberFormatException.
					builder.setConnectTimeoutMillis(Integer.parseInt(optionValue));
				}
				break;
			case "readtimeoutmillis":
				{
					builder.setReadTimeoutMillis(Integer.parseInt(optionValue));
				}
				break;
			case "headers":
				headers = optionValue;
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}'' for HttpAppender", option));
			}
		}
		
		if (headers != null) {
			// The headers option names a section in additionalFields; a name with no section
			// throws instead of sending no headers.
			final Map<String, String> fields = additionalFields.get(headers);
			if (fields == null) {
				throw new LogConfigurationException(MessageFormat.format(
						"Section [Logging|Fields|{0}] is missing or empty", headers));
			}
			
			// Each section entry becomes one header Property; for example, a section holding X-A=1
			// yields a single header named X-A with value 1. Header order follows the section
			// map's iteration order.
			final List<Property> list = new ArrayList<>(fields.size());
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				list.add(Property.createProperty(entry.getKey(), entry.getValue()));
			}
			// The builder takes an array, so the list is copied into one of exactly the right
			// size.
			final Property[] properties = new Property[list.size()];
			list.toArray(properties);
			builder.setHeaders(properties);
		}
		
		return builder.build();
	}


	/**
	 * Creates an instance of {@link GelfLogAppender}.
	 * 
	 * @param config the logging configuration
	 * @param additionalFields collection of additional fields required by the configuration
	 * @return appender instance
	 * @throws LogConfigurationException in case of detected configuration errors 
	 */
	private Appender getGelfLogAppender(Configuration config, Map<String, Map<String, String>> additionalFields) {
		// Each option goes into a local first, because the assembler is created and filled after
		// the loop. null means the option was not given, and the assembler keeps its own default.
		String host = null;
		Integer port = null;
		String version = null;
		Integer maximumMessageSize = null;
		Boolean extractStackTrace = null;
		Boolean filterStackTrace = null;
		String facility = null;
		Boolean mdcProfiling = null;
		Boolean includeFullMdc = null;
		// Unlike the other settings, this is a primitive that defaults to true, so exceptions are
		// ignored unless the option says otherwise.
		boolean ignoreExceptions = true;
		String additionalFieldTypes = null;
		String patternFields = null;
		String literalFields = null;
		String mdcFields = null;
		Boolean includeLocation = null;
		
		final Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();
			final String optionValue = getOption(option);
			switch (optionLowerCase) {
			case "filter":
				// Handled separately.
				break;
			case "host":
				host = optionValue;
				break;
			case "port":
				// Integer.valueOf throws NumberFormatException for a non-numeric port, without
				// wrapping.
				port = Integer.valueOf(optionValue);
				break;
			case "version":
				version = optionValue;
				break;
			case "maximummessagesize":
				maximumMessageSize = Integer.valueOf(optionValue);
				break;
			case "extractstacktrace":
				extractStackTrace = Boolean.valueOf(optionValue);
				break;
			case "filterstacktrace":
				filterStackTrace = Boolean.valueOf(optionValue);
				break;
			case "facility":
				facility = optionValue;
				break;
			case "mdcprofiling":
				mdcProfiling = Boolean.valueOf(optionValue);
				break;
			case "includefullmdc":
				includeFullMdc = Boolean.valueOf(optionValue);
				break;
			case "ignoreexceptions":
				ignoreExceptions = Boolean.parseBoolean(optionValue);
				break;
			case "additionalfieldtypes":
				additionalFieldTypes = optionValue;
				break;
			case "patternfields":
				patternFields = optionValue;
				break;
			case "literalfields":
				literalFields = optionValue;
				break;
			case "mdcfields":
				mdcFields = optionValue;
				break;
			case "includelocation":
				includeLocation = Boolean.valueOf(optionValue);
				break;
			default:
				throw new LogConfigurationException(MessageFormat.format(
						"Unsupported appender option ''{0}'' for GelfLogAppender", option));
			}
		}
		
		// host is the only required option; an empty string is rejected as well as a missing one.
		if (host == null || host.isEmpty()) {
			throw new LogConfigurationException("Host entry is mandatory for GelfLogAppender");
		}
		
		// Determine name of this host.
		String hostName = null;
		try {
			// The local host name becomes the origin host of each message; if it cannot be
			// resolved, the origin host is left unset instead of failing the configuration.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			// ignore, origin host stays unset
		}
		
		/*
		 * Create GELF message assembler.
		 */
		final MdcGelfMessageAssembler mdcGelfMessageAssembler = new MdcGelfMessageAssembler();
		// Only options that were given are copied to the assembler, so absent ones keep the
		// assembler's defaults.
		mdcGelfMessageAssembler.setHost(host);
		if (hostName != null) {
			mdcGelfMessageAssembler.setOriginHost(hostName);
		}
		
		// Set optional items.
		if (port != null) {
			mdcGelfMessageAssembler.setPort(port);
		}
		if (version != null) {
			mdcGelfMessageAssembler.setVersion(version);
		}
		if (maximumMessageSize != null) {
			mdcGelfMessageAssembler.setMaximumMessageSize(maximumMessageSize);
		}
		if (extractStackTrace != null) {
			mdcGelfMessageAssembler.setExtractStackTrace(extractStackTrace);
		}
		if (filterStackTrace != null) {
			mdcGelfMessageAssembler.setFilterStackTrace(filterStackTrace);
		}
		if (facility != null) {
			mdcGelfMessageAssembler.setFacility(facility);
		}
		if (mdcProfiling != null) {
			mdcGelfMessageAssembler.setMdcProfiling(mdcProfiling);
		}
		if (includeFullMdc != null) {
			mdcGelfMessageAssembler.setIncludeFullMdc(includeFullMdc);
		}
		if (includeLocation != null) {
			mdcGelfMessageAssembler.setIncludeLocation(includeLocation);
		}
		
		if (additionalFieldTypes != null) {
			// Parsed and validated in setAdditionalFieldTypes, which throws on a type outside the
			// allowed set.
			setAdditionalFieldTypes(mdcGelfMessageAssembler, additionalFieldTypes);
		}
		
		/*
		 * Add configured fields. 
		 */
		addGelfFields(patternFields, config, mdcGelfMessageAssembler, additionalFields, GelfConfiguredField.FieldType.PATTERN);
		// The three calls add pattern, literal and MDC fields in that order; each call skips a
		// null section name, so only the sections named by options are read.
		addGelfFields(literalFields, config, mdcGelfMessageAssembler, additionalFields, GelfConfiguredField.FieldType.LITERAL);
		addGelfFields(mdcFields, config, mdcGelfMessageAssembler, additionalFields, GelfConfiguredField.FieldType.MDC);
			
		/*
		 * Route errors of the gelf module to the status logger.
		 */
		RuntimeContainer.initialize((message, exception) -> {
			// Runs for each error the GELF module reports. The initialize call itself runs again
			// every time a GELF appender is built here, each time with the same routing.
			STATUS_LOGGER.error(message, exception);
		});
					
		/*
		 * Filters of the appender are attached by the calling method.
		 */
		final Filter noFilter = null;
		// The appender is created without a filter; ignoreExceptions is true unless the option set
		// it.
		return new GelfLogAppender(name, noFilter, mdcGelfMessageAssembler, ignoreExceptions);
	}
	
	/**
	 * A null section name means the option was not given and does nothing. A named section that is
	 * missing throws. Otherwise each entry of the section becomes a field of the given type and is
	 * added to the assembler, in the section map's iteration order.
	 */
	private static void addGelfFields(String fieldSectionName, Configuration config, MdcGelfMessageAssembler mdcGelfMessageAssembler, Map<String, Map<String, String>> additionalFields, GelfConfiguredField.FieldType fieldType) {
		if (fieldSectionName != null) {
			final Map<String, String> fields = additionalFields.get(fieldSectionName);
			if (fields == null) {
				throw new LogConfigurationException(MessageFormat.format(
						"Section [Logging|Fields|{0}] is missing or empty", fieldSectionName));
			}
			
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				final GelfConfiguredField gcf = new GelfConfiguredField(fieldType, entry.getKey(), entry.getValue());
				// The configuration is passed on so that the configured field can be resolved
				// against it; the assembler receives the resulting message field.
				mdcGelfMessageAssembler.addField(gcf.getMessageField(config));
			}
		}
	}

	/**
	 * Parses a list of "field=type" pairs, such as "a=long, b=String", and registers each type
	 * with the assembler; the type must be one of the allowed names below.
	 */
	private static void setAdditionalFieldTypes(MdcGelfMessageAssembler mdcGelfMessageAssembler, String additionalFieldTypes) {
		// Field types accepted for additional fields.
		final Set<String> allowedTypes = new LinkedHashSet<String>();
		allowedTypes.add("String");
		allowedTypes.add("long");
		allowedTypes.add("Long");
		allowedTypes.add("double");
		allowedTypes.add("Double");
		allowedTypes.add("discover");
		// Also guards against null and empty input, so a blank value registers nothing and does
		// not throw.
		if (additionalFieldTypes != null && !additionalFieldTypes.isEmpty()) {
			// Parse "field=type" pairs and assign them.
			final String[] elements = additionalFieldTypes.split(",");
			for (final String element : elements) {
				final int index = element.indexOf('=');
				// An element with no '=' or with '=' in first position is skipped without an
				// error, so "=long" or "abc" register nothing.
				if (index > 0) {
					final String field = element.substring(0, index).trim();
					final String type = element.substring(index + 1).trim();
					// The type must match exactly, including case: "String" is accepted, but
					// "string" or "int" throws.
					if (!allowedTypes.contains(type)) {
						throw new LogConfigurationException(MessageFormat.format(
								"Additional field type for GelfLogAppender must be one of {0}, but is ''{1}''", allowedTypes, type));
					}
					// A field named twice is passed to the assembler twice, in list order.
					mdcGelfMessageAssembler.setAdditionalFieldType(field, type);
				}
			}
		}
	}
}
