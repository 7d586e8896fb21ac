package de.dorrevia.logging.configuration;

import de.dorrevia.logging.Level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Internal helper class to store logger data from the XML based configuration file.
 */
public final class LoggerConfiguration {

	/** Prefix of the internal unique name given to all non root loggers. */
	private static final String PREFIX = "dorrevia";

	/** Logical name of this logger. */
	private final String name;

	/** Minimum level to be logged for this logger. */
	private final Level level;

	/**
	 * Flag, if logging of events to this logger is propagated to the parent logger.
	 */
	private final boolean additivity;

	/** Ordered list of logical names of the appender used within the logger. */
	private final List<String> appender;

	/** Ordered list of logical names of the filter taking part within the logger. */
	private final List<String> filterNames;

	/**
	 * Creates a new instance of {@code LoggerConfiguration}.
	 *
	 * @param name
	 *            name of the logger, may be set to {@code null} to represent the root logger
	 * @param level
	 *            level of this logger
	 * @param additivity
	 *            flag, if logging of events to this logger is propagated to the parent logger
	 */
	public LoggerConfiguration(final String name, final Level level, final boolean additivity) {
		this.name = name;
		this.level = level;
		this.additivity = additivity;
		this.appender = new ArrayList<>();
		this.filterNames = new ArrayList<>();
	}

	/**
	 * Adds an appender to this logger.
	 * Further appenders are added in order of invocation.
	 *
	 * @param logicalName
	 *            logical name of the appender to add
	 */
	public void addAppender(final String logicalName) {
		// Duplicates are kept; naming an appender twice adds it twice.
		this.appender.add(logicalName);
	}

	/**
	 * Adds a filter to this logger.
	 * Further filters are added in order of invocation.
	 *
	 * @param logicalName
	 *            logical name of the filter to add
	 */
	public void addFilter(final String logicalName) {
		this.filterNames.add(logicalName);
	}

	/**
	 * Gets the information about this logger, mainly used for logging.
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder(128).append('(');

		if (this.name != null) {
			result.append("Name = ").append(this.name).append(", ");
		}

		result.append("Additivity = ").append(this.additivity).append(", Level = ").append(this.level).append(", Appender: (");

		int n = this.appender.size();
		for (int i = 0; i < n; ++i) {
			if (i > 0) {
				result.append(", ");
			}

			result.append(this.appender.get(i));
		}

		result.append("), Filter: (");

		n = this.filterNames.size();
		for (int i = 0; i < n; ++i) {
			if (i > 0) {
				result.append(", ");
			}

			result.append(this.filterNames.get(i));
		}

		return result.append("))").toString();
	}

	/**
	 * Gets the names of all appender associated with this logger.
	 *
	 * @return {@code Iterator}, never {@code null}
	 */
	public Iterator<String> getAppenders() {
		return Collections.unmodifiableList(this.appender).iterator();
	}

	/**
	 * Gets the level of the corresponding {@code Logger}.
	 *
	 * @return {@code Level}
	 */
	public Level getLevel() {
		return this.level;
	}

	/**
	 * Gets the additivity flag of this logger configuration.
	 *
	 * @return true, if logging of events to this logger is propagated to the parent logger
	 */
	public boolean getAdditivity() {
		return this.additivity;
	}

	/**
	 * Injects the given logger configuration into the given configuration.
	 * The Log4j root logger configuration is skipped if no level is set.
	 *
	 * @param config
	 *            {@code Configuration} to inject into
	 * @param dorreviaLogger
	 *            flag, if the full qualified name of this logger shall be constructed from prefix and
	 *            logger name
	 * @param appenderMap
	 *            mapping of appender internal names to appender instances used for this logger
	 * @param filterMap
	 *            mapping of the filter internal names to filter instances used for this logger
	 */
	void injectLogger(final Configuration config, final boolean dorreviaLogger, final Map<String, Appender> appenderMap, final Map<String, Filter> filterMap) {
		// Only a null name without the dorrevia flag is the plain Log4j root. A null name with the
		// flag becomes the logger "dorrevia".
		final boolean isLog4jRootLogger = !dorreviaLogger && (this.name == null);

		// A Log4j root without a level is left untouched, including its appenders and filters.
		// Every other logger needs a non-null level, because the level is mapped below.
		if ((!isLog4jRootLogger) || (this.level != null)) {
			final AppenderRef[] refs = new AppenderRef[this.appender.size()];

			int n = this.appender.size();
			for (int i = 0; i < n; ++i) {
				final String appenderName = this.appender.get(i);
				// References carry no level and no filter, so every event that reaches this logger
				// goes to every appender.
				refs[i] = AppenderRef.createAppenderRef(appenderName, null, null);
			}

			final String loggerName = dorreviaLogger ? getInternalName(this.name) : this.name;
			// Location information is never captured for loggers built here.
			final String includeLocation = "false";

			final LoggerConfig loggerConfig;

			if (!isLog4jRootLogger) {
				loggerConfig = LoggerConfig.newBuilder().withAdditivity(this.additivity).withLevel(LevelMapper.getMappedLevel(this.level))
						.withLoggerName(loggerName).withIncludeLocation(includeLocation).withRefs(refs).withConfig(config).build();
			} else {
				// The existing root logger is reconfigured in place: its appenders are
				// replaced by the configured ones and its level is overwritten.
				loggerConfig = config.getLoggerConfig("root");

				// The existing names are copied into a separate set and removed in a second loop.
				// This way the loop does not iterate over a map that removeAppender changes.
				final Set<String> appenderNames = new LinkedHashSet<>();
				appenderNames.addAll(loggerConfig.getAppenders().keySet());

				for (final String an : appenderNames) {
					loggerConfig.removeAppender(an);
				}

				loggerConfig.setLevel(LevelMapper.getMappedLevel(this.level));

				for (final String appenderName : this.appender) {
					// Only the root path registers the appenders with the configuration. For other
					// loggers, the appenders must already be known to the configuration. Every
					// name must be present in appenderMap.
					config.addAppender(appenderMap.get(appenderName));
				}
			}

			// Add all appenders
			for (final String appenderName : this.appender) {
				// For the root this runs after the old appenders are removed, so the root ends up
				// with exactly the configured appenders, in list order.
				loggerConfig.addAppender(appenderMap.get(appenderName), null, null);
			}

			if (!isLog4jRootLogger) {
				// The root already belongs to the configuration and is not added again.
				config.addLogger(loggerName, loggerConfig);
			}

			for (final String filterName : this.filterNames) {
				// Filters are added after registration, but they still apply because they change
				// the same LoggerConfig object.
				final Filter filter = filterMap.get(filterName);
				loggerConfig.addFilter(filter);
			}
		}
	}

	/**
	 * Constructs the full qualified logger name from logical name.
	 * The result is generated by simply prepending a namespace to the logical name.
	 *
	 * @param name
	 *            logical name of the logger or {@code null}
	 * @return the full qualified logger name, gives {@code dorrevia} if name is {@code null}
	 */
	private static String getInternalName(final String name) {
		// For example, null gives "dorrevia" and "db" gives "dorrevia.db".
		if (name == null) {
			return PREFIX;
		}

		final StringBuilder result = new StringBuilder(PREFIX.length() + 1 + name.length());
		return result.append(PREFIX).append('.').append(name).toString();
	}
}
