package de.dorrevia.mtext.contenthubsupport;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.BackendMode;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.SupportConstants;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Content Hub settings. The public constants are resolved once at class initialisation and are not
 * re-read afterwards.
 */
public class ContentHubConfig
{
	private static final Log LOG = LogFactory.getLog(ContentHubConfig.class);
	/**
	 * Initialised in declaration order after LOG, so the resolvers can log. An exception escaping
	 * any resolver fails class initialisation.
	 */
	public static final BackendMode BACKEND_MODE = resolveBackendModeConfig();
	public static final boolean USE_STATIC_AUTH_COOKIE_NAMES = resolveUseStaticAuthCookieNames();
	public static final Path JGIT_CACHE_PATH = resolveJGitCachePathConfig();

	private ContentHubConfig()
	{
		// Utility class constructor
	}

	/**
	 * @return Path to store/cache repository mirrors under ("contenthub_mirror_cache" below workdir by default).
	 * Configurations resolution priorities are:
	 * 1. system/env property (dorrevia.env.contenthub.gitmode.repo-cache-root)
	 * 2. KW Context ini Content Hub section property (MirrorCachePath).
	 * 3. internal default based on server workdir (KW Context ini M/TEXT>work).
	 */
	@SuppressFBWarnings("PATH_TRAVERSAL_IN")
	private static Path resolveJGitCachePathConfig()
	{
		// Here the system/env property outranks the ini entry, the reverse of the backend mode and
		// cookie settings. An unparsable property value throws IllegalArgumentException instead of
		// falling back.
		Path pathFromConfig = ConfigUtil.getPath("dorrevia.env.contenthub.gitmode.repo-cache-root", null);
		if (pathFromConfig != null)
		{
			LOG.debug("Found Content Hub repo mirror cache path configuration"
					+ " in system/env property {} -> {}",
					"dorrevia.env.contenthub.gitmode.repo-cache-root", pathFromConfig);
			return pathFromConfig;
		}

		String valueFromSeriem = ConfigUtil.getStringFromKWContext(SupportConstants.SECTION_CONTENT_HUB,
				"MirrorCachePath", "Content Hub mirror cache path");
		if (valueFromSeriem != null)
		{
			try
			{
				// An unparsable ini path is logged and replaced by the default, not rethrown.
				return Paths.get(valueFromSeriem);
			}
			catch (Exception e)
			{
				String pathToProperty = ConfigUtil.getPathToProperty(SupportConstants.SECTION_CONTENT_HUB, "MirrorCachePath");
				Path defaultJGitCacheTempRoot = getDefaultJGitCachePath();
				String errorMessage = "Invalid path to Content Hub mirror cache temp \"{}\" in {}, defaulting to \"{}\"";
				LOG.fatal(errorMessage, valueFromSeriem, pathToProperty, defaultJGitCacheTempRoot);
				return defaultJGitCacheTempRoot;
			}
		}

		Path defaultJGitCachePath = getDefaultJGitCachePath();
		LOG.debug("No Content Hub repo mirror cache path configuration found, defaulting to {}", defaultJGitCachePath);
		return defaultJGitCachePath;
	}

	private static Path getDefaultJGitCachePath()
	{
		try
		{
			String defaultServerWorkdir = getDefaultServerWorkdir();
			Path contentHubWorkdir = getContentHubWorkdir(defaultServerWorkdir);
			// Example: work "/srv/mtext" gives /srv/mtext/contenthub/contenthub_mirror_cache.
			return contentHubWorkdir.resolve("contenthub_mirror_cache");
		}
		catch (ContextException e)
		{
			String message = "Unexpected error when resolving default Content Hub workdir path";
			LOG.fatal(message, e);
			throw new IllegalStateException(message, e);
		}
	}

	private static String getDefaultServerWorkdir() throws ContextException
	{
		String[] sectionPath =
		{
			"M/TEXT"
		};
		// Without M/TEXT.work, the JVM temp directory is used.
		return SerieMContext.getInstance().getString(sectionPath, "work", System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Configurations resolution priorities are:
	 * 1. KW Context ini Content Hub section property (BackendMode).
	 * 2. system/env property (dorrevia.env.contenthub.backend-mode)
	 */
	private static BackendMode resolveBackendModeConfig()
	{
		// The ini entry outranks the system/env property here. Its value is matched
		// case-insensitively to a BackendMode name.
		try
		{
			String valueFromSeriem = ConfigUtil.getStringFromKWContext(SupportConstants.SECTION_CONTENT_HUB,
					"BackendMode", "Content Hub backend mode configuration");
			if (valueFromSeriem != null) {
				return BackendMode.valueOf(valueFromSeriem.toUpperCase());
			}

			String propBackendMode = ConfigUtil.getString("dorrevia.env.contenthub.backend-mode", null);
			if (propBackendMode != null)
			{
				LOG.debug("Found Content Hub backend mode configuration"
						+ " in system/env property {} -> {}",
						"dorrevia.env.contenthub.backend-mode", propBackendMode);
				return BackendMode.valueOf(propBackendMode.toUpperCase());
			}

			LOG.debug("No Content Hub backend mode configuration found, defaulting to DB MODE");
			return BackendMode.DBMODE;
		}
		catch (Exception e)
		{
			LOG.fatal("Unexpected error when resolving Content Hub backend mode configuration"
					+ ", defaulting to DB MODE", e);
			// An unknown ini or property value also ends here, so it silently becomes DBMODE.
			return BackendMode.DBMODE;
		}
	}

	/**
	 * @return configuration value according to the priority rules:
	 * 1. KW Context ini Content Hub section property (UseStaticAuthCookieNames).
	 * 2. system/env property (dorrevia.env.contenthub.gitmode.use-static-auth-cookie-names)
	 */
	private static boolean resolveUseStaticAuthCookieNames()
	{
		String valueFromSeriem = ConfigUtil.getStringFromKWContext(SupportConstants.SECTION_CONTENT_HUB,
				"UseStaticAuthCookieNames", "Content Hub gitmode auth cookie names configuration");
		if (valueFromSeriem != null) {
			// Only "true" in any letter case yields true; other text is false, not an error.
			return Boolean.valueOf(valueFromSeriem.toUpperCase());
		}

		try
		{
			String propUseStaticAuthCookieNames = ConfigUtil.getString("dorrevia.env.contenthub.gitmode.use-static-auth-cookie-names", null);
			if (propUseStaticAuthCookieNames != null)
			{
				LOG.debug("Found Content Hub gitmode auth cookie names configuration"
						+ " in system/env property {} -> {}",
						"dorrevia.env.contenthub.gitmode.use-static-auth-cookie-names", propUseStaticAuthCookieNames);
				return Boolean.valueOf(propUseStaticAuthCookieNames.toUpperCase());
			}

			LOG.debug("No Content Hub gitmode configuration for auth cookies found, defaulting to use dynamic cookie names");
			return false;
		}
		catch (Exception e)
		{
			LOG.fatal("Unexpected error when resolving Content Hub gitmode auth cookies configuration"
					+ ", defaulting to use dynamic cookie names", e);
			return false;
		}
	}

	/**
	 * @param serverWorkDir must not be null
	 * @return Content Hub Server's work sub directory.
	 */
	@SuppressFBWarnings("SECPTI")
	public static Path getContentHubWorkdir(String serverWorkDir)
	{
		// Example: "/srv/mtext" gives /srv/mtext/contenthub.
		return Paths.get(serverWorkDir).resolve("contenthub");
	}

	/**
	 * @return Repository URL, required to be set.
	 */
	public static String getValidRepositoryUrl() throws ContextException
	{
		String repositoryUrl = getRepositoryUrl();
		// A whitespace-only URL counts as missing.
		if (repositoryUrl != null && !repositoryUrl.trim().isEmpty()) 
		{
			return repositoryUrl;
		}
		else 
		{
			String path = ConfigUtil.getPathToProperty(SupportConstants.SECTION_CONTENT_HUB, "RepositoryURL");
			throw new IllegalStateException("ContentHub version control system repository URL is required (" + path + ")");
		}
	}
	
	/**
	 * @return Repository URL, optional.
	 */
	public static String getRepositoryUrl() throws ContextException
	{
		return SerieMContext.getInstance().getString(SupportConstants.SECTION_CONTENT_HUB, "RepositoryURL", null);
	}

	/**
	 * @param name The name of the property.
	 * @return The value for the property with the given name or <code>null</code> if the property does not exist or is blank.
	 */
	public static String getReferenceSearchProperty(String name) throws ContextException
	{
		String property = SerieMContext.getInstance().getString(SupportConstants.SECTION_REFSEARCH, name, null);
		if ((property == null) || (property.isBlank())) 
		{
			property = null;
		}
		return property;
	}

	/**
	 * @return Global override for granting "deleteUnlocked" capability to published resources.
	 */
	public static boolean isDeleteUnlockedEnabled()
	{
		try
		{
			Context context = SerieMContext.getInstance();
			// GITMODE always enables it, whatever the ini flag says.
			return context.getBoolean(SupportConstants.SECTION_CONTENT_HUB, "deletePublishedResourceHistory", false) 
					|| getBackendMode() == BackendMode.GITMODE;
		}
		catch (ContextException e)
		{
			String prop = ConfigUtil.getPathToProperty(SupportConstants.SECTION_CONTENT_HUB, "deletePublishedResourceHistory");
			Debug.reportException("Error reading Content Hub property \"" + prop + "\"", e);
			return false;
		}
	}

	/**
	 * @return All repository section entries with name prefix "custom." or "custom_" and their values,
	 * names normalized to the "custom." prefix.
	 */
	public static Map<String, String> getCustomProperties() throws ContextException
	{
		Iterator<String> entryNames = SerieMContext.getInstance().getEntryNames(SupportConstants.SECTION_REPOSITORY);
		Map<String, String> customProperties = new HashMap<>();
		while (entryNames.hasNext())
		{
			String name = entryNames.next();
			if (name.startsWith("custom.") || name.startsWith("custom_"))
			{
				String value = SerieMContext.getInstance().getString(SupportConstants.SECTION_REPOSITORY, name, null);
				if (value != null)
				{
					// "custom_x" becomes "custom.x". If both spellings exist, the one iterated
					// last overwrites the other.
					String normalizedName = name.startsWith("custom_") ? ("custom." + name.substring("custom_".length())) : name;
					customProperties.put(normalizedName, value);
				}
			}
			else 
			{
				String path = Stream.of(SupportConstants.SECTION_REPOSITORY).collect(Collectors.joining(".", "", "." + name));
				String message = String.format("ContentHub is ignoring property \"%s\", only properties starting with \"%s\" are supported", path, "custom.");
				Debug.message(message, 2);
			}
		}
		return customProperties;
	}

	/**
	 * @return global flag to check for conflicts with unpublished resources.
	 */
	public static boolean isCheckForUnpublishedConflictsEnabled()
	{
		try
		{
			return SerieMContext.getInstance().getBoolean(SupportConstants.SECTION_CONTENT_HUB, "checkForUnpublishedConflicts", true);
		}
		catch (ContextException e)
		{
			String path = ConfigUtil.getPathToProperty(SupportConstants.SECTION_CONTENT_HUB, "checkForUnpublishedConflicts");
			Debug.reportException("Error reading Content Hub property \"" + path + "\"", e);
			// Unset defaults to true, but a read error yields false.
			return false;
		}
	}

	public static BackendMode getBackendMode()
	{
		return BACKEND_MODE;
	}

	public static boolean isUseStaticAuthCookieNames()
	{
		return USE_STATIC_AUTH_COOKIE_NAMES;
	}
}
