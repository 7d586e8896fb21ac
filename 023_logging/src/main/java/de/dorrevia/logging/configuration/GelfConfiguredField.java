/*
 * Describes one extra GELF message field by kind, name and value, and builds the matching gelf
 * library MessageField from it, given the log4j2 Configuration.
 */
package de.dorrevia.logging.configuration;

import biz.paluch.logging.gelf.MdcMessageField;
import biz.paluch.logging.gelf.MessageField;
import biz.paluch.logging.gelf.StaticMessageField;
import biz.paluch.logging.gelf.log4j2.PatternLogMessageField;

import java.util.Objects;

import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

final class GelfConfiguredField
{

	enum FieldType {
		MDC,
		LITERAL,
		PATTERN
	}

	private final FieldType type;
	private final String name;
	private final String value;

	GelfConfiguredField(final FieldType type, final String name, final String value)
	{
		// All three parts are required, so a missing one fails at construction rather than when
		// the field is built.
		this.type = Objects.requireNonNull(type);
		this.name = Objects.requireNonNull(name);
		this.value = Objects.requireNonNull(value);
	}

	MessageField getMessageField(final Configuration config)
	{
		final MessageField result;
		switch (type)
		{
			case PATTERN:
				result = getPatternField(config);
				break;

			case LITERAL:
				result = new StaticMessageField(name, value);
				break;

			case MDC:
				result = new MdcMessageField(name, value);
				break;

			// Unreachable while FieldType has only these three constants; a new constant without
			// its own case ends here.
			default:
				throw new AssertionError(type);
		}

		return result;
	}

	private PatternLogMessageField getPatternField(final Configuration config)
	{
		// value is the pattern, resolved against the given Configuration. Exceptions are not
		// written, so the field holds only the pattern's own output.
		final PatternLayout patternLayout = PatternLayout.newBuilder()
												  .withPattern(value).withConfiguration(config).withNoConsoleNoAnsi(false)
												  .withAlwaysWriteExceptions(false)
												  .build();
		return new PatternLogMessageField(name, null, patternLayout);
	}
}
