package de.dorrevia.logging.configuration;

import de.dorrevia.logging.LogConfigurationException;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.DirectWriteRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.config.Configuration;

/**
 * Internal helper class to store rollover strategy data from the XML based configuration file.
 */
public final class RolloverStrategyConfiguration {

	/** Logical name of this rollover strategy. */
	private final String name;

	/** Full qualified class name of this rollover strategy. */
	private final String clazz;

	/** Maps the options names to their corresponding values. */
	private final Map<String, String> options;

	/**
	 * Creates a new instance of {@code RolloverStrategyConfiguration}.
	 *
	 * @param name
	 *            logical name of this rollover strategy
	 * @param clazz
	 *            full qualified class name of this rollover strategy
	 */
	public RolloverStrategyConfiguration(final String name, final String clazz) {
		this.name = name;
		this.clazz = clazz;
		// Option names are case-sensitive keys in unordered storage. Two spellings of one option
		// are both applied, in no fixed order.
		this.options = new HashMap<String, String>();
	}

	/**
	 * Adds an option to this instance.
	 *
	 * @param optionName
	 *            name of the option
	 * @param optionValue
	 *            value of the option
	 */
	public void addOption(final String optionName, final String optionValue) {
		// Adding the same name again replaces the earlier value.
		this.options.put(optionName, optionValue);
	}

	/**
	 * Gets the information about this rollover strategy, mainly used for logging.
	 */
	@Override
	public String toString() {
		return MessageFormat.format("(Name = {0}, class = {1}, options: {2})", this.name, this.clazz, this.options);
	}

	/**
	 * Gets the names of all options associated with this rollover strategy.
	 *
	 * @return {@code Iterator}, never {@code null}
	 */
	public Iterator<String> getOptionNames() {
		return Collections.unmodifiableSet(options.keySet()).iterator();
	}

	/**
	 * Gets the value of the named option.
	 *
	 * @param optionName
	 *            name of the option
	 * @return the according option value, {@code null} if that option doesn't exist
	 */
	public String getOption(final String optionName) {
		return this.options.get(optionName);
	}

	/**
	 * Returns the fully qualified name of the rollover strategy class of this rollover strategy.
	 *
	 * @return full qualified class name of the rollover strategy class
	 */
	public String getRolloverStrategyClass() {
		return this.clazz;
	}

	/**
	 * Gets a properly configured Log4j2 rollover strategy according to this rollover strategy
	 * configuration data.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the rollover strategy
	 * @return {@code RolloverStrategy}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that rollover strategy is erroneous
	 */
	RolloverStrategy getRolloverStrategy(final Configuration config) {
		RolloverStrategy strategy;

		final String className = getRolloverStrategyClass();

		// The class name must match exactly. Comparing on the literal means a null class name
		// reaches the exception below instead of throwing NullPointerException.
		if ("org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy".equals(className)) {
			strategy = getDefaultRolloverStrategy(config);
		} else if ("org.apache.logging.log4j.core.appender.rolling.DirectWriteRolloverStrategy"
				.equals(className)) {
			strategy = getDirectWriteRolloverStrategy(config);
		} else {
			throw new LogConfigurationException(MessageFormat.format("Unsupported rollover strategy class ''{0}''", className));
		}

		return strategy;
	}

	/**
	 * Gets a default rollover strategy.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the rollover strategy
	 * @return {@code RolloverStrategy}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that rollover strategy is erroneous
	 */
	RolloverStrategy getDefaultRolloverStrategy(final Configuration config) {
		DefaultRolloverStrategy.Builder builder = DefaultRolloverStrategy.newBuilder();
		builder = builder.withConfig(config);

		// Option names are matched without regard to case.
		final Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLower = option.toLowerCase();

			final String optionValue = getOption(option);

			switch (optionLower) {
			case "max":
				// Values are passed on as raw strings; parsing and range checks are left to the
				// Log4j2 builder.
				builder = builder.withMax(optionValue);
				break;

			case "min":
				builder = builder.withMin(optionValue);
				break;

			case "tempcompressedfilepattern":
				builder = builder.withTempCompressedFilePattern(optionValue);
				break;

			case "compressionlevelstr":
				builder = builder.withCompressionLevelStr(optionValue);
				break;

			case "fileindex":
				builder = builder.withFileIndex(optionValue);
				break;

			default:
				// Any option not listed above aborts the strategy.
				throw new LogConfigurationException(
						MessageFormat.format("Unsupported default rollover strategy option ''{0}''", option));
			}
		}

		return builder.build();
	}

	/**
	 * Gets a direct write rollover strategy.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the rollover strategy
	 * @return {@code RolloverStrategy}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that rollover strategy is erroneous
	 */
	RolloverStrategy getDirectWriteRolloverStrategy(final Configuration config) {
		// The option sets of the two strategies differ: max, min and fileIndex are rejected here,
		// while maxFiles is rejected by the default strategy.
		DirectWriteRolloverStrategy.Builder builder = DirectWriteRolloverStrategy.newBuilder();
		builder = builder.withConfig(config);

		final Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLower = option.toLowerCase();

			final String optionValue = getOption(option);

			switch (optionLower) {
			case "maxfiles":
				// The raw string is passed on; interpreting it is left to the Log4j2 builder.
				builder = builder.withMaxFiles(optionValue);
				break;

			case "tempcompressedfilepattern":
				builder = builder.withTempCompressedFilePattern(optionValue);
				break;

			case "compressionlevelstr":
				builder = builder.withCompressionLevelStr(optionValue);
				break;

			default:
				throw new LogConfigurationException(
						MessageFormat.format("Unsupported direct write rollover strategy option ''{0}''", option));
			}
		}

		return builder.build();
	}
}
