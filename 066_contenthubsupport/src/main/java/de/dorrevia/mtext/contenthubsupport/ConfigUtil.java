package de.dorrevia.mtext.contenthubsupport;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static configuration lookup. Every property is resolved in the same order: environment variable
 * first, then system property, then the Serie M ini. The first non-null value wins.
 */
public class ConfigUtil
{
	private static final String PROPERTY_NOT_DEFINED_MESSAGE = "No system property \"%s\" or environment property \"%s\" is defined";
	private static final String PATH_NOT_VALID_MESSAGE = "\"%s\" defined by property \"%s\" is not a valid path";
	private static final String PATH_NOT_ACCESSIBLE_MESSAGE = "Path \"%s\" defined by property \"%s\" is not accessible";
	
	private static final Log LOG = LogFactory.getLog(ConfigUtil.class);

	/**
	 * Resolved during class initialisation through the same lookup order. While this lookup runs,
	 * the flag still holds its default false, so resolving the flag itself is never traced.
	 */
	private static boolean LOG_CONFIG_RESOLUTION = getBoolean("dorrevia.env.contenthub.log-config-resolution", false);

	private ConfigUtil()
	{
		// utility class
	}

	/**
	 * @return <code>IllegalStateException</code> with property key and suggested
	 * environment property name.
	 */
	private static IllegalStateException getPropNotFoundException(String propertyName)
	{
		return new IllegalStateException(String.format(PROPERTY_NOT_DEFINED_MESSAGE,
				propertyName, convertPropertyToEnvName(propertyName)));
	}

	/**
	 * @return environment variable style name with upper case and "_" separators
	 * for given argument (e.g. dorrevia.port -> DORREVIA_PORT).
	 */
	public static String convertPropertyToEnvName(String propertyName)
	{
		// Example: "dorrevia.env.contenthub.backend-mode" -> "DORREVIA_ENV_CONTENTHUB_BACKEND_MODE".
		// Every character outside A-Z and 0-9 becomes "_", so "a.b" and "a-b" map to the same
		// name.
		return propertyName.toUpperCase().replaceAll("[^A-Z0-9]", "_");
	}

	/**
	 * Resolves a string configuration property. Uses the following priority:
	 * 1. Environment variable with the name derived from given <code>propertyName</code>
	 * via {@link #convertPropertyToEnvName(String)}.
	 * 2. System property for given propertyName.
	 * 3. Serie M configuration property, where the "." separated parts of propertyName
	 * name the sections and the last part names the entry.
	 * 
	 * @return Optional with the resolved configuration as string, or Optional.empty().
	 */
	private static Optional<String> resolveString(String propertyName)
	{
		// An environment variable that is set but empty is non-null and still wins. Only blank ini
		// values are treated as absent.
		String envVarName = convertPropertyToEnvName(propertyName);
		String envValue = System.getenv(envVarName);
		if (envValue != null) 
		{
			if (LOG_CONFIG_RESOLUTION) LOG.trace("Resolved env variable {} ({}) -> {}", envVarName, propertyName, envValue);
			return Optional.of(envValue);
		}
		
		String sysValue = System.getProperty(propertyName);
		if (sysValue != null)
		{
			if (LOG_CONFIG_RESOLUTION) LOG.trace("Resolved system variable {} -> {}", propertyName, sysValue);
			return Optional.of(sysValue);
		}

		// Errors while reading the ini are logged and yield empty, so a broken ini falls through
		// to the caller's default.
		String kwContextValue = getStringFromKWContext(propertyName);
		return Optional.ofNullable(kwContextValue);
	}

	/**
	 * Resolves a (potentially) configured value by property name. Uses the following priority:
	 * 1. Environment variable with the name derived from given <code>propertyName</code>
	 * via {@link #convertPropertyToEnvName(String)}.
	 * 2. System property for given propertyName.
	 * 3. Serie M configuration property, where the "." separated parts of propertyName
	 * name the sections and the last part names the entry.
	 *
	 * @return Resolved value or <code>null</code>.
	 */
	private static String resolveProperty(String propertyName)
	{
		// Same order and rules as resolveString, but returns null instead of an Optional.
		String envVarName = convertPropertyToEnvName(propertyName);
		String envValue = System.getenv(envVarName);
		if (envValue != null) 
		{
			if (LOG_CONFIG_RESOLUTION) LOG.trace("Resolved env variable {} ({}) -> {}", envVarName, propertyName, envValue);
			return envValue;
		}
		
		String sysValue = System.getProperty(propertyName);
		if (sysValue != null) 
		{
			if (LOG_CONFIG_RESOLUTION) LOG.trace("Resolved system variable {} -> {}", propertyName, sysValue);
			return sysValue;
		}

		return getStringFromKWContext(propertyName);
	}

	/**
	 * Default supplier that may do I/O. It is only invoked when nothing is configured.
	 */
	public interface IOThrowingSuplier<T>
	{
		T get() throws IOException;
	}

	/**
	 * @return configured value if it is set via environment, system property
	 * or KW Context ini, results of given <code>defaultValue</code> supplier otherwise.
	 * @throws IOException if the default value supplier throws an IOException
	 * and there is no value otherwise configured.
	 */
	public static String getStringOrCompute(String propertyName, IOThrowingSuplier<String> defaultValue) throws IOException
	{
		Optional<String> resolved = resolveString(propertyName);
		if (resolved.isPresent())
		{
			return resolved.get();
		}
		if (LOG_CONFIG_RESOLUTION) LOG.trace("Computing default value for {}", propertyName);
		// Computed lazily, only on a miss. Its result, including null, is returned unchanged.
		return defaultValue.get();
	}

	/**
	 * Alternative to {@link #getStringOrCompute(String, IOThrowingSuplier)}
	 * if the defaultValue can be resolved prior by other means.
	 * @param propertyName may follow different conventions, {@link #resolveString}
	 * for resolution order details, {@link #convertPropertyToEnvName}
	 * (uppercase to underscore) for formatting rules to environment properties.
	 */
	public static String getString(String propertyName, String defaultValue)
	{
		// defaultValue may be null; callers use that to detect "not configured".
		return resolveString(propertyName).orElse(defaultValue);
	}

	public static int getInt(String propertyName, int defaultValue)
	{
		String resolved = resolveProperty(propertyName);
		// A configured value that is not a number throws NumberFormatException and does not fall
		// back to defaultValue. Surrounding spaces also fail.
		return resolved != null ? Integer.parseInt(resolved) : defaultValue;
	}

	public static boolean getBoolean(String propertyName, boolean defaultValue)
	{
		String resolved = resolveProperty(propertyName);
		// Never throws: only "true" in any letter case gives true, and any other configured text
		// gives false.
		return resolved != null ? Boolean.parseBoolean(resolved) : defaultValue;
	}

	/**
	 * @param defaultPath fallback to use if <code>propertyName</code>
	 * is not defined.
	 * @param pathMustExist if <code>true</code>, an exception
	 * is raised if the resolved path does not exist.
	 * @return resolved path value to the System or environment variable property
	 * with the given name or if it is not found, the given default path.
	 * @throws IllegalArgumentException if a value for the path property was found but it is not a valid path
	 * (with the message containing property name and value).
	 * @throws IllegalArgumentException if a value for the path property was found to be not accessible
	 * and <code>pathMustExist</code> is <code>true</code>.
	 */
	@SuppressFBWarnings("PATH_TRAVERSAL_IN")
	private static Path getPath(String propertyName, Path defaultPath, boolean pathMustExist)
	{
		String resolved = resolveProperty(propertyName);
		try
		{
			// The default is neither parsed nor existence-checked and may be null; only a
			// configured value is validated.
			Path resolvedPath = (resolved != null) ? Paths.get(resolved) : defaultPath;
			if (resolved != null && pathMustExist && !Files.exists(resolvedPath))
			{
				throw new IllegalArgumentException(String.format(PATH_NOT_ACCESSIBLE_MESSAGE, resolvedPath, propertyName));
			}
			return resolvedPath;
		}
		catch (InvalidPathException e)
		{
			// Only Paths.get throws InvalidPathException here. The message carries the raw
			// configured text.
			throw new IllegalArgumentException(String.format(PATH_NOT_VALID_MESSAGE, resolved, propertyName));
		}
	}

	/**
	 * @param pathMustExist if <code>true</code>, an exception
	 * is raised if the resolved path does not exist.
	 * @return resolved path value to the System or environment variable property
	 * with the given name.
	 * @throws IllegalStateException if there is no resolved path value for the given property name.
	 * @throws IllegalArgumentException if a value for the path property was found but it is not a valid path
	 * (with the message containing property name and value).
	 * @throws IllegalArgumentException if a value for the path property was found to be not accessible
	 * and <code>pathMustExist</code> is <code>true</code>.
	 */
	@SuppressFBWarnings("PATH_TRAVERSAL_IN")
	private static Path getPath(String propertyName, boolean pathMustExist)
	{
		String resolved = resolveProperty(propertyName);
		if (resolved == null)
		{
			throw ConfigUtil.getPropNotFoundException(propertyName);
		}
		try
		{
			Path resolvedPath = Paths.get(resolved);
			if (pathMustExist && !Files.exists(resolvedPath))
			{
				throw new IllegalArgumentException(String.format(PATH_NOT_ACCESSIBLE_MESSAGE, resolvedPath, propertyName));
			}
			return resolvedPath;
		}
		catch (InvalidPathException e)
		{
			throw new IllegalArgumentException(String.format(PATH_NOT_VALID_MESSAGE, resolved, propertyName));
		}
	}
	
	/**
	 * @return resolved path value to the System or environment variable property
	 * with the given name or if it is not found, the given default path.
	 */
	public static Path getPath(String propertyName, Path defaultPath)
	{
		return getPath(propertyName, defaultPath, false);
	}
	
	/**
	 * @return resolved path value to the System or environment variable property
	 * with the given name (or throws an exception if it is not found or does not exist).
	 * @throws IllegalArgumentException if a value for the path property was found but it is not a valid path
	 * (with the message containing property name and value).
	 * @throws IllegalArgumentException if a value for the path property was found to be not accessible.
	 * @throws IllegalStateException if there is no resolved path value for the given property name.
	 */
	public static Path getExistingPath(String propertyName)
	{
		return getPath(propertyName, true);
	}

	/**
	 * @return resolved path value to the System or environment variable property
	 * with the given name (or if it is not found, the given default path).
	 * @throws IllegalArgumentException if a value for the path property was found but it is not a valid path
	 * (with the message containing property name and value).
	 * @throws IllegalArgumentException if a value for the path property was found to be not accessible.
	 */
	public static Path getExistingPath(String propertyName, Path defaultPath)
	{
		return getPath(propertyName, defaultPath, true);
	}
	
	/**
	 * Like {@link #getExistingPath(String)} but returns an Optional
	 * (or returns Optional.empty() if there is no configured value).
	 */
	public static Optional<Path> getOptionalExistingPath(String propertyName)
	{
		// With a null default, an unconfigured property gives empty. A configured but missing path
		// still throws IllegalArgumentException.
		return Optional.ofNullable(ConfigUtil.getPath(propertyName, null, true));
	}

	/**
	 * @param seriemSection the serie M ini file sections leading to the property (e.g. {"M/TEXT", "security"})
	 * @param propertyName the property name within the section
	 * @param seriemPropertyHint the string to use in the log (depending on trace options)
	 * @return the Serie M ini file configuration as string, or null if not present or invalid.
	 */
	public static String getStringFromKWContext(String[] seriemSection, String propertyName, String seriemPropertyHint)
	{
		try
		{
			String seriemValue = SerieMContext.getInstance().getString(seriemSection, propertyName, null);
			if (seriemValue == null)
			{
				return null;
			}

			// Only built for the log messages below.
			String seriemValuePath = getPathToProperty(seriemSection, propertyName);
			// Blank ini entries count as absent, so the next fallback applies.
			if (seriemValue.isBlank())
			{
				if (LOG_CONFIG_RESOLUTION) LOG.warn("Ignoring empty {} in KW Context ini {} -> \"\"", seriemPropertyHint,  seriemValuePath);
				return null;
			}

			if (LOG_CONFIG_RESOLUTION) LOG.trace("Found {} in KW Context ini {} -> {}", seriemPropertyHint, seriemValuePath, seriemValue);
			return seriemValue;
		}
		catch (Exception e)
		{
			// Any failure is reported and treated as "not present"; callers never see the
			// exception.
			LOG.fatal("Error reading KW Context ini", e);
			return null;
		}
	}

	/**
	 * @return the Serie M ini file configuration as string, or null if not present or invalid.
	 */
	private static String getStringFromKWContext(String propertyName)
	{
		// The last dot-separated part is the entry and the rest are sections. For example,
		// "dorrevia.env.contenthub.log-config-resolution" gives sections
		// {"dorrevia","env","contenthub"} and entry "log-config-resolution". A name without dots has
		// no sections.
		String[] sections = propertyName.split("\\.");
		return getStringFromKWContext(Arrays.copyOf(sections, sections.length - 1),
				sections[sections.length - 1], propertyName);
	}

	/**
	 * @return the full ini path to the property like M/TEXT.security.test
	 */
	public static String getPathToProperty(String[] section, String property)
	{
		// {"M/TEXT","security"} and "test" give "M/TEXT.security.test"; an empty section array
		// gives ".test".
		return Stream.of(section).collect(Collectors.joining(".", "", "." + property));
	}
}
