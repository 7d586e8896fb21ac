package de.dorrevia.logging.configuration;

import de.dorrevia.logging.LogConfigurationException;
import de.dorrevia.logging.layout.LegacyJsonLayout;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.config.Configuration;

/**
 * Internal helper class to store layout data from the XML based configuration file.
 * <p>
 * This layout configuration will also handle the setup of a corresponding Log4j2 layout with the correct initialization and options.
 * </p>
 */
public final class LayoutConfiguration {

	/** Logical name of this layout. */
	private final String name;

	/** Full qualified class name of this layout. */
	private final String clazz;

	/** Maps the options names to their corresponding values. */
	private final Map<String, String> options;

	/**
	 * Creates a new instance of {@code LayoutConfiguration}.
	 *
	 * @param name
	 *            logical name of this layout
	 * @param clazz
	 *            full qualified class name of this layout
	 */
	public LayoutConfiguration(final String name, final String clazz) {
		this.name = name;
		this.clazz = clazz;
		// Option names are case-sensitive keys here, and a HashMap has no fixed order. "Pattern"
		// and "pattern" are stored as two entries, both are applied, and which one wins depends on
		// iteration order.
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
	 * Gets the information about this layout, mainly used for logging.
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder(128);
		result.append("(Name = ").append(name).append(", Class = ").append(clazz)
				.append(", Options: ").append(options).append(')');
		return result.toString();
	}

	/**
	 * Returns the fully qualified name of the layout class with this layout.
	 *
	 * @return full qualified class name of the layout class
	 */
	public String getLayoutClass() {
		return this.clazz;
	}

	/**
	 * Gets the names of all options associated with this layout.
	 *
	 * @return {@code Iterator}, never {@code null}
	 */
	public Iterator<String> getOptionNames() {
		// Read-only view, so remove() on the returned iterator throws
		// UnsupportedOperationException.
		return Collections.unmodifiableSet(options.keySet()).iterator();
	}

	/**
	 * Gets the value of the named option.
	 *
	 * @param key
	 *            name of the option
	 * @return the according option value, {@code null} if that option doesn't exist
	 */
	public String getOption(final String key) {
		return this.options.get(key);
	}

	/**
	 * Gets a properly configured Log4j2 layout according to this layout configuration data.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the layout
	 * @return {@code Layout}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that layout is erroneous
	 */
	Layout<String> getLayout(final Configuration config) {
		Layout<String> layout;

		// The class name must match a case exactly. A null class name throws NullPointerException
		// from the string switch before any case is tried.
		switch (getLayoutClass()) {
		case "org.apache.logging.log4j.core.layout.PatternLayout":
			layout = getPatternLayout(config);
			break;
		case "org.apache.logging.log4j.core.layout.JsonLayout":
			layout = getJsonLayout(config);
			break;
		case "org.apache.log4j.PatternLayout": // migration support
		case "de.dorrevia.logging.layout.PatternLayout": // migration support
		case "org.apache.log4j.EnhancedPatternLayout": // migration support
		case "de.dorrevia.logging.layout.EnhancedPatternLayout": // migration support
			layout = getLegacyPatternLayout(config);
			break;
		case "org.apache.log4j.SimpleLayout": // migration support
		case "de.dorrevia.logging.layout.SimpleLayout": // migration support
			layout = getLegacySimpleLayout(config);
			break;
		case "de.dorrevia.logging.layout.LegacyJsonLayout": // migration support
			// This layout takes no options and no configuration, so any stored options are
			// ignored.
			layout = new LegacyJsonLayout();
			break;
		case "org.apache.logging.log4j.layout.template.json.JsonTemplateLayout":
			layout = getJsonTemplateLayout(config);
			break;
		default:
			// An unknown class fails the whole configuration; there is no fallback layout.
			throw new LogConfigurationException(MessageFormat.format("Unsupported layout class ''{0}''", getLayoutClass()));
		}

		return layout;
	}

	/**
	 * Gets a properly configured Log4j2 PatternLayout.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the layout
	 * @return {@code Layout<String>}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that layout is erroneous
	 */
	Layout<String> getPatternLayout(final Configuration config) {
		org.apache.logging.log4j.core.layout.PatternLayout.Builder builder = org.apache.logging.log4j.core.layout.PatternLayout.newBuilder();
		builder = builder.withConfiguration(config);

		final Iterator<String> it = this.getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			// Option names are matched without regard to case, so "Charset" and "CHARSET" both
			// select the charset case.
			final String optionLowerCase = option.toLowerCase();

			switch (optionLowerCase) {
			case "charset":
				// A bad or unknown charset name makes Charset.forName throw an unchecked
				// exception, and so does a null value. It is not wrapped in
				// LogConfigurationException.
				final Charset charset = Charset.forName(getOption(option));
				builder = builder.withCharset(charset);
				break;

			case "pattern":
				final String pattern = getOption(option);
				builder = builder.withPattern(pattern);
				break;

			default:
				// Any option not listed above aborts the layout, including options that are valid
				// for other layout classes.
				throw new LogConfigurationException(MessageFormat.format("Unsupported layout option ''{0}''", option));
			}
		}

		return builder.build();
	}

	/**
	 * Gets a properly configured Log4j2 JsonLayout.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the layout
	 * @return {@code Layout<String>}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that layout is erroneous
	 */
	Layout<String> getJsonLayout(final Configuration config) {
		org.apache.logging.log4j.core.layout.JsonLayout.Builder<?> builder = org.apache.logging.log4j.core.layout.JsonLayout.newBuilder();
		builder = builder.setConfiguration(config);

		final Iterator<String> it = this.getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();

			switch (optionLowerCase) {
			case "charset":
				final Charset charset = Charset.forName(getOption(option));
				builder = builder.setCharset(charset);
				break;

			case "compact":
				// Boolean.valueOf gives true only for "true" in any case. Any other text, or a
				// null value, gives false.
				builder = builder.setCompact(Boolean.valueOf(getOption(option)));
				break;

			case "eventeol":
				builder = builder.setEventEol(Boolean.valueOf(getOption(option)));
				break;

			case "complete":
				builder = builder.setComplete(Boolean.valueOf(getOption(option)));
				break;

			case "properties":
				builder = builder.setProperties(Boolean.valueOf(getOption(option)));
				break;

			case "locationinfo":
				builder = builder.setLocationInfo(Boolean.valueOf(getOption(option)));
				break;

			default:
				throw new LogConfigurationException(MessageFormat.format("Unsupported JSON layout option ''{0}''", option));
			}
		}

		return builder.build();
	}

	/**
	 * Gets a properly configured Log4j2 {@code org.apache.logging.log4j.layout.template.json.JsonTemplateLayout}.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the layout
	 * @return {@code Layout<String>}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that layout is erroneous
	 */
	Layout<String> getJsonTemplateLayout(final Configuration config) {
		org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.Builder builder = org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.newBuilder();
		builder = builder.setConfiguration(config);

		final Iterator<String> it = this.getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();
			final String optionLowerCase = option.toLowerCase();

			switch (optionLowerCase) {
			case "charset":
				final Charset charset = Charset.forName(getOption(option));
				builder = builder.setCharset(charset);
				break;

			case "locationinfoenabled":
				builder = builder.setLocationInfoEnabled(Boolean.valueOf(getOption(option)));
				break;

			case "stacktraceenabled":
				builder = builder.setStackTraceEnabled(Boolean.valueOf(getOption(option)));
				break;

			case "eventtemplate":
				builder = builder.setEventTemplate(getOption(option));
				break;

			case "eventtemplateuri":
				builder = builder.setEventTemplateUri(getOption(option));
				break;

			case "eventtemplaterootobjectkey":
				builder = builder.setEventTemplateRootObjectKey(getOption(option));
				break;

			case "stacktraceelementtemplate":
				builder = builder.setStackTraceElementTemplate(getOption(option));
				break;

			case "stacktraceelementtemplateuri":
				builder = builder.setStackTraceElementTemplateUri(getOption(option));
				break;

			case "eventdelimiter":
				builder = builder.setEventDelimiter(getOption(option));
				break;

			case "nulleventdelimiterenabled":
				builder = builder.setNullEventDelimiterEnabled(Boolean.valueOf(getOption(option)));
				break;

			case "maxstringlength":
				// A non-numeric or null value throws NumberFormatException, which is not wrapped
				// in LogConfigurationException.
				builder = builder.setMaxStringLength(Integer.parseInt(getOption(option)));
				break;

			case "truncatedstringsuffix":
				builder = builder.setTruncatedStringSuffix(getOption(option));
				break;

			case "recyclerfactory":
				builder = builder.setRecyclerFactory(org.apache.logging.log4j.layout.template.json.util.RecyclerFactories.ofSpec(getOption(option)));
				break;

			case "eventtemplateadditionalfields":
				// The value is parsed by getEventTemplateAdditionalFields, for example
				// "app=billing, env=test".
				builder = builder.setEventTemplateAdditionalFields(getEventTemplateAdditionalFields(getOption(option)));
				break;

			default:
				throw new LogConfigurationException(MessageFormat.format("Unsupported JSONTemplateLayout option ''{0}''", option));
			}
		}

		return builder.build();
	}

	/**
	 * Gets a pattern layout equivalent to the old proprietary de.dorrevia.logging.layout.PatternLayout.
	 * Handle the ConversionPattern option.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the layout
	 * @return {@code Layout<String>}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that layout is erroneous
	 */
	Layout<String> getLegacyPatternLayout(final Configuration config) {
		org.apache.logging.log4j.core.layout.PatternLayout.Builder builder = org.apache.logging.log4j.core.layout.PatternLayout.newBuilder();
		builder = builder.withConfiguration(config);

		final Iterator<String> it = this.getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();

			// Legacy layouts take "ConversionPattern"; an option named "pattern" is rejected here.
			if ("conversionpattern".equalsIgnoreCase(option)) {
				builder = builder.withPattern(getOption(option));
			} else if ("charset".equalsIgnoreCase(option)) {
				final Charset charset = Charset.forName(getOption(option));
				builder = builder.withCharset(charset);
			} else {
				throw new LogConfigurationException(MessageFormat.format("Unsupported legacy PatternLayout option ''{0}''", option));
			}
		}

		return builder.build();
	}

	/**
	 * Gets a pattern layout equivalent to the old proprietary de.dorrevia.logging.layout.SimpleLayout.
	 * Only the Charset option is handled.
	 *
	 * @param config
	 *            contextual Log4j2 configuration data for the layout
	 * @return {@code Layout<String>}, never {@code null}
	 * @throws LogConfigurationException
	 *             if the log configuration for that layout is erroneous
	 */
	Layout<String> getLegacySimpleLayout(final Configuration config) {
		org.apache.logging.log4j.core.layout.PatternLayout.Builder builder = org.apache.logging.log4j.core.layout.PatternLayout.newBuilder();
		// The pattern is fixed and cannot be overridden. An INFO event "started" is written as
		// "INFO - started" plus a line separator. Only charset may change.
		builder = builder.withConfiguration(config).withPattern("%level - %msg%n");

		final Iterator<String> it = this.getOptionNames();
		while (it.hasNext()) {
			final String option = it.next();

			if ("charset".equalsIgnoreCase(option)) {
				final Charset charset = Charset.forName(getOption(option));
				builder = builder.withCharset(charset);
			} else {
				throw new LogConfigurationException(MessageFormat.format("Unsupported legacy SimpleLayout option ''{0}''", option));
			}
		}

		return builder.build();
	}

	/**
	 * Get the event template {@code additionalFields} string from the given configuration option.
	 * The field {@code additionalFields} format in the configuration file is
	 * {@code key=value, key=value, ...} The single additional fields are then established.
	 *
	 * @param additionalFields
	 *            the configuration option string
	 * @return {@code EventTemplateAdditionalField[]}, never {@code null}
	 */
	private static org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.EventTemplateAdditionalField[] getEventTemplateAdditionalFields(final String additionalFields) {
		final List<org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.EventTemplateAdditionalField> list = new ArrayList<>();

		if ((additionalFields != null) && (!additionalFields.isEmpty())) {
			// Entries are split on every comma, so a value cannot contain a comma. For example,
			// "app=billing, env = test" yields the fields app/billing and env/test.
			final String[] elements = additionalFields.split(",");
			for (final String element : elements) {
				final int index = element.indexOf('=');
				// An entry without '=' or starting with '=' is dropped silently. Only the first
				// '=' splits, so "a=b=c" gives key "a" and value "b=c".
				if (index > 0) {
					final String key = element.substring(0, index).trim();
					final String value = element.substring(index + 1).trim();
					final org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.EventTemplateAdditionalField field = org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.EventTemplateAdditionalField
							.newBuilder()
							.setFormat(org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.EventTemplateAdditionalField.Format.STRING)
							.setKey(key).setValue(value).build();
					list.add(field);
				}
			}
		}

		// A null or empty input, or one with no usable entry, yields an empty array, never null.
		final org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.EventTemplateAdditionalField[] result = new org.apache.logging.log4j.layout.template.json.JsonTemplateLayout.EventTemplateAdditionalField[list
				.size()];
		return list.toArray(result);
	}
}
