package de.dorrevia.logging.configuration;

import de.dorrevia.logging.LogConfigurationException;

import org.apache.logging.log4j.Level;

/**
 * Maps Log4j log level onto Log4j2 levels and vice versa.
 * <p>
 * This class exists only to unify different internal configuration components.
 * </p>
 */
public final class LevelMapper {

	/** Prevents instantiation. */
	private LevelMapper() {
	}

	/**
	 * Gets the Log4j2 {@code Level} instance for the given log level of the proprietary Log4j package.
	 *
	 * @param level
	 *            some {@code Level} instance of the proprietary Log4j package
	 * @return the mapped Level instance of Log4j2, never {@code null}
	 * @throws LogConfigurationException
	 *             if the internal level of the given level doesn't match an official level
	 */
	public static Level getMappedLevel(final de.dorrevia.logging.Level level) throws LogConfigurationException {
		// The accepted ids are the same numbers Log4j2 uses as intLevel for its standard levels,
		// so the mapping is one to one.
		final int intLevel = level.toInt();

		final Level result;

		switch (intLevel) {
		case 600:
			result = Level.TRACE;
			break;
		case 500:
			result = Level.DEBUG;
			break;
		case 400:
			result = Level.INFO;
			break;
		case 300:
			result = Level.WARN;
			break;
		case 200:
			result = Level.ERROR;
			break;
		case 100:
			result = Level.FATAL;
			break;
		case 0:
			result = Level.OFF;
			break;
		default:
			// Only the seven standard ids are accepted; any other id fails the configuration.
			throw new LogConfigurationException("Internal error: Level with internal id " + intLevel + " is unknown.");
		}

		return result;
	}

	/**
	 * Gets the Log4j {@code Level} instance for the proprietary Log4j level.
	 * <p>
	 * It is important to keep the range consistent to the Log4j package.
	 * </p>
	 *
	 * @param level
	 *            some {@code Level} instance of the Log4j2 package
	 * @return the mapped Level instance, never {@code null}
	 */
	public static de.dorrevia.logging.Level getMappedLevel(final org.apache.logging.log4j.Level level) {
		// Higher numbers mean more verbose levels.
		final int intLevel = level.intLevel();

		final de.dorrevia.logging.Level result;

		switch (intLevel) {
		case 600:
		// Log4j2's ALL uses Integer.MAX_VALUE and is mapped to TRACE, the most verbose level used
		// here.
		case Integer.MAX_VALUE:
			result = de.dorrevia.logging.Level.TRACE;
			break;
		case 500:
			result = de.dorrevia.logging.Level.DEBUG;
			break;
		case 400:
			result = de.dorrevia.logging.Level.INFO;
			break;
		case 300:
			result = de.dorrevia.logging.Level.WARN;
			break;
		case 200:
			result = de.dorrevia.logging.Level.ERROR;
			break;
		case 100:
			result = de.dorrevia.logging.Level.FATAL;
			break;
		case 0:
			result = de.dorrevia.logging.Level.OFF;
			break;
		default:
			// Custom Log4j2 levels are mapped onto the next coarser standard level
			if (intLevel > 600) {
				result = de.dorrevia.logging.Level.TRACE;
			} else if (intLevel > 500) {
				result = de.dorrevia.logging.Level.DEBUG;
			} else if (intLevel > 400) {
				result = de.dorrevia.logging.Level.INFO;
			} else if (intLevel > 300) {
				result = de.dorrevia.logging.Level.WARN;
			} else if (intLevel > 200) {
				result = de.dorrevia.logging.Level.ERROR;
			} else {
				result = de.dorrevia.logging.Level.FATAL;
			}
		}

		return result;
	}
}
