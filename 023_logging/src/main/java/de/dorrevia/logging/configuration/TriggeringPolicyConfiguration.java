package de.dorrevia.logging.configuration;

import de.dorrevia.logging.LogConfigurationException;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;

/**
 * Internal helper class to store triggering policy data from the XML based configuration file.
 */
public final class TriggeringPolicyConfiguration {

	/** Logical name of this triggering policy. */
	private final String name;

	/** Full qualified class name of this triggering policy. */
	private final String clazz;

	/** Maps the options names to their corresponding values. */
	private final Map<String, String> options;

	/**
	 * Creates a new instance of {@code TriggeringPolicyConfiguration}.
	 *
	 * @param name
	 *            logical name of this triggering policy
	 * @param clazz
	 *            full qualified class name of this triggering policy
	 */
	public TriggeringPolicyConfiguration(final String name, final String clazz) {
		this.name = name;
		this.clazz = clazz;
		// Option names are case-sensitive keys in unordered storage, so two spellings of one
		// option are both kept.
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
	 * Gets the information about this triggering policy, mainly used for logging.
	 */
	@Override
	public String toString() {
		return MessageFormat.format("(Name = {0}, class = {1}, options: {2})", this.name, this.clazz, this.options);
	}

	/**
	 * Gets the names of all options associated with this triggering policy.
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
	 * Returns the fully qualified name of the triggering policy class with this triggering policy.
	 *
	 * @return full qualified class name of the triggering policy class
	 */
	public String getTriggeringPolicyClass() {
		return this.clazz;
	}

	/**
	 * Gets a properly configured Log4j2 triggering policy according to this triggering policy
	 * configuration data.
	 *
	 * @return {@code TriggeringPolicy}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that triggering policy is erroneous
	 */
	TriggeringPolicy getTriggeringPolicy() {
		TriggeringPolicy policy;

		final String className = getTriggeringPolicyClass();

		// The class name must match exactly; a null class name ends in the exception below.
		if ("org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy".equals(className)) {
			policy = getSizeBasedTriggeringPolicy();
		} else if ("org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy".equals(className)) {
			policy = getTimeBasedTriggeringPolicy();
		} else {
			throw new LogConfigurationException(MessageFormat.format("Unsupported triggering policy class ''{0}''", className));
		}

		return policy;
	}

	/**
	 * Gets the size based triggering policy.
	 *
	 * @return {@code TriggeringPolicy}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that triggering policy is erroneous
	 */
	TriggeringPolicy getSizeBasedTriggeringPolicy() {
		// Only one option is allowed, and its name is matched without regard to case. If two
		// spellings are stored, the one iterated last wins, and the order is not fixed.
		String maxFileSize = null;

		final Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionValue = getOption(option);

			if ("maxfilesize".equalsIgnoreCase(option)) {
				maxFileSize = optionValue;
			} else {
				throw new LogConfigurationException(MessageFormat.format("Unsupported size based triggering policy option ''{0}''", option));
			}
		}

		// A missing option and an option stored with a null value both count as absent.
		if (maxFileSize == null) {
			throw new LogConfigurationException("Option 'maxFileSize' is mandatory for size based triggering policy with name " + this.name);
		}

		// The size string, such as "10 MB", is interpreted by Log4j2.
		return SizeBasedTriggeringPolicy.createPolicy(maxFileSize);
	}

	/**
	 * Gets the time based triggering policy.
	 *
	 * @return {@code TriggeringPolicy}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that triggering policy is erroneous
	 */
	TriggeringPolicy getTimeBasedTriggeringPolicy() {
		// Options that are not given keep the Log4j2 builder defaults.
		TimeBasedTriggeringPolicy.Builder builder = TimeBasedTriggeringPolicy.newBuilder();

		final Iterator<String> it = getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionValue = getOption(option);

			if ("interval".equalsIgnoreCase(option)) {
				// Non-numeric or null values throw NumberFormatException, which is not wrapped in
				// LogConfigurationException.
				builder = builder.withInterval(Integer.parseInt(optionValue));
			} else if ("maxrandomdelay".equalsIgnoreCase(option)) {
				builder = builder.withMaxRandomDelay(Integer.parseInt(optionValue));
			} else if ("modulate".equalsIgnoreCase(option)) {
				// Only "true" in any case enables modulation; any other text, or null, disables
				// it.
				builder = builder.withModulate(Boolean.parseBoolean(optionValue));
			} else {
				throw new LogConfigurationException(MessageFormat.format("Unsupported time based triggering policy option ''{0}''", option));
			}
		}

		return builder.build();
	}
}
