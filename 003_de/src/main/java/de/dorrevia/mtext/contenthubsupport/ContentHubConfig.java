/*
 * Resolves Content Hub settings from three layers: SerieM configuration sections, system/env
 * properties read through ConfigUtil, and built-in defaults. Backend mode, the static-auth-cookie
 * flag and the mirror cache path are computed once, when the class initializes, and then served
 * from constants. The repository URL, reference-search values, custom repository properties and
 * the delete and conflict flags are read from SerieMContext on each call. The layers are not
 * checked in the same order: the cache path prefers the system/env property, while backend mode
 * and the cookie flag prefer SerieM.
 */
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

public class ContentHubConfig
{
	/**
	 * LOG must stay above the resolved constants because static fields initialize in textual order
	 * and every resolver logs; declared after them, it would still be null while they run.
	 */
	private static final Log LOG = LogFactory.getLog(ContentHubConfig.class);
	
	/**
	 * Fixed at class initialization, so later configuration changes are not seen by
	 * getBackendMode.
	 */
	public static final BackendMode BACKEND_MODE = resolveBackendModeConfig();
	public static final boolean USE_STATIC_AUTH_COOKIE_NAMES = resolveUseStaticAuthCookieNames();
	
	/**
	 * If the default-path fallback throws IllegalStateException, it escapes class initialization,
	 * and first use of this class then fails with ExceptionInInitializerError.
	 */
	public static final Path JGIT_CACHE_PATH = resolveJGitCachePathConfig();
	
	private ContentHubConfig()
	{
	}
	
	/**
	 * Checks the system/env property first, then the MirrorCachePath entry of the Content Hub
	 * section, then the default under the server workdir. A SerieM value that Paths.get rejects is
	 * logged as fatal and replaced by the default instead of propagating.
	 */
	@SuppressFBWarnings("PATH_TRAVERSAL_IN")
	private static Path resolveJGitCachePathConfig()
	{
		// 1: try to resolve path from system/env config
		Path pathFromConfig = ConfigUtil.getPath("dorrevia.env.contenthub.gitmode.repo-cache-root", null);
		if (pathFromConfig != null)
		{
			LOG.debug("Found Content Hub repo mirror cache path configuration in system/env property {} -> {}", "dorrevia.env.contenthub.gitmode.repo-cache-root", pathFromConfig);
			return pathFromConfig;
		}
		// 2: try to resolve path from SerieM config
		String valueFromSeriem = ConfigUtil.getStringFromKWContext(SupportConstants.SECTION_CONTENT_HUB, "MirrorCachePath", "Content Hub mirror cache path");
		if (valueFromSeriem != null)
		{
			try
			{
				return Paths.get(valueFromSeriem);
			}
			catch (Exception e)
			{
				String pathToProperty = ConfigUtil.getPathToProperty(SupportConstants.SECTION_CONTENT_HUB, "MirrorCachePath");
				Path defaultJGitCacheTempRoot = getDefaultJGitCachePath();
				LOG.fatal("Invalid path to Content Hub mirror cache temp \"{}\" in {}, defaulting to \"{}\"", valueFromSeriem, pathToProperty, defaultJGitCacheTempRoot);
				return defaultJGitCacheTempRoot;
			}
		}
		// 3. default if nothing is configured
		Path defaultJGitCachePath = getDefaultJGitCachePath();
		LOG.debug("No Content Hub repo mirror cache path configuration found, defaulting to {}", defaultJGitCachePath);
		return defaultJGitCachePath;
	}
	
	/**
	 * Builds <server workdir>/contenthub/contenthub_mirror_cache; for example, a workdir of
	 * "/srv/app" gives "/srv/app/contenthub/contenthub_mirror_cache". A ContextException is
	 * rethrown unchecked because no further fallback exists.
	 */
	private static Path getDefaultJGitCachePath()
	{
		try
		{
			String defaultServerWorkdir = getDefaultServerWorkdir();
			Path contentHubWorkdir = getContentHubWorkdir(defaultServerWorkdir);
			return contentHubWorkdir.resolve("contenthub_mirror_cache");
		}
		catch (ContextException e)
		{
			LOG.fatal("Unexpected error when resolving default Content Hub workdir path", e);
			throw new IllegalStateException("Unexpected error when resolving default Content Hub workdir path", e);
		}
	}
	
	private static String getDefaultServerWorkdir() throws ContextException
	{
		String[] sectionPath = new String[] { "M/TEXT" };
		// Reads the "work" entry of the section path above. When it is absent, java.io.tmpdir is
		// used, so the default cache lands under, for example, "/tmp/contenthub".
		return SerieMContext.getInstance().getString(sectionPath, "work", System.getProperty("java.io.tmpdir"));
	}
	
	/**
	 * Upper-cases the configured text before Enum.valueOf, so "gitmode" maps to GITMODE. The catch
	 * covers both layers: an unknown name in the system/env property also ends in DBMODE, logged
	 * as fatal.
	 */
	private static BackendMode resolveBackendModeConfig()
	{
		try
		{
			// 1: try to resolve backend mode from SerieM config
			String valueFromSeriem = ConfigUtil.getStringFromKWContext(SupportConstants.SECTION_CONTENT_HUB, "BackendMode", "Content Hub backend mode configuration");
			if (valueFromSeriem != null)
			{
				// A SerieM value that names no BackendMode constant is caught below, which yields
				// DBMODE.
				return BackendMode.valueOf(valueFromSeriem.toUpperCase());
			}
			
			// 2: resolve backend mode from system/env property if no SerieM config was found
			String propBackendMode = ConfigUtil.getString("dorrevia.env.contenthub.backend-mode", null);
			if (propBackendMode != null)
			{
				LOG.debug("Found Content Hub backend mode configuration in system/env property {} -> {}", "dorrevia.env.contenthub.backend-mode", propBackendMode);
				return BackendMode.valueOf(propBackendMode.toUpperCase());
			}
			else
			{
				// 3. default if nothing is configured
				LOG.debug("No Content Hub backend mode configuration found, defaulting to DB MODE");
				return BackendMode.DBMODE;
			}
			
		}
		catch (Exception e)
		{
			LOG.fatal("Unexpected error when resolving Content Hub backend mode configuration, defaulting to DB MODE", e);
			return BackendMode.DBMODE;
		}
	}
	
	/**
	 * Boolean.valueOf returns true only for "true" in any case, so text such as "yes" or "1"
	 * yields false. Only the system/env lookup sits inside the try that falls back to false.
	 */
	private static boolean resolveUseStaticAuthCookieNames()
	{
		// 1: try to resolve config override from SerieM config
		String valueFromSeriem = ConfigUtil.getStringFromKWContext(SupportConstants.SECTION_CONTENT_HUB, "UseStaticAuthCookieNames", "Content Hub gitmode auth cookie names configuration");
		if (valueFromSeriem != null)
		{
			return Boolean.valueOf(valueFromSeriem.toUpperCase());
		}
		
		try
		{
			// 2: resolve the config from env config
			String propUseStaticAuthCookieNames = ConfigUtil.getString("dorrevia.env.contenthub.gitmode.use-static-auth-cookie-names", null);
			if (propUseStaticAuthCookieNames != null)
			{
				LOG.debug("Found Content Hub gitmode auth cookie names configuration in system/env property {} -> {}", "dorrevia.env.contenthub.gitmode.use-static-auth-cookie-names", propUseStaticAuthCookieNames);
				return Boolean.valueOf(propUseStaticAuthCookieNames.toUpperCase());
			}
			else
			{
				// 3. default if nothing is configured
				LOG.debug("No Content Hub gitmode configuration for auth cookies found, defaulting to use dynamic cookie names");
				return false;
			}
			
		}
		catch (Exception e)
		{
			LOG.fatal("Unexpected error when resolving Content Hub gitmode auth cookies configuration, defaulting to use dynamic cookie names", e);
			return false;
		}
		
	}
	
	/**
	 * Appends "contenthub" to the given server workdir, so "/srv/app" gives "/srv/app/contenthub".
	 * Paths.get throws InvalidPathException for text the file system cannot parse.
	 */
	@SuppressFBWarnings("SECPTI")
	public static Path getContentHubWorkdir(String serverWorkDir)
	{
		return Paths.get(serverWorkDir).resolve("contenthub");
	}
	
	/**
	 * Treats null, empty and whitespace-only values as missing and throws IllegalStateException
	 * naming the property's configuration path. A valid value is returned untrimmed.
	 */
	public static String getValidRepositoryUrl() throws ContextException
	{
		String repositoryUrl = getRepositoryUrl();
		if (repositoryUrl == null || (repositoryUrl.trim().isEmpty()))
		{
			String path = ConfigUtil.getPathToProperty(SupportConstants.SECTION_CONTENT_HUB, "RepositoryURL");
			throw new IllegalStateException("ContentHub version control system repository URL is required (" + path + ")");
		}
		return repositoryUrl;
	}
	
	public static String getRepositoryUrl() throws ContextException
	{
		return SerieMContext.getInstance().getString(SupportConstants.SECTION_CONTENT_HUB, "RepositoryURL", null);
	}
	
	/**
	 * Normalizes a blank entry to null, so callers only need a null check.
	 */
	public static String getReferenceSearchProperty(String name) throws ContextException
	{
		String property = SerieMContext.getInstance().getString(SupportConstants.SECTION_REFSEARCH, name, null);
		if (property == null || (property.isBlank()))
		{
			property = null;
		}
		return property;
	}
	
	/**
	 * Either the deletePublishedResourceHistory flag (default false) or git backend mode enables
	 * deletion. A ContextException from the configuration is reported through Debug and treated as
	 * disabled.
	 */
	public static boolean isDeleteUnlockedEnabled()
	{
		try
		{
			Context context = SerieMContext.getInstance();
			if (context.getBoolean(SupportConstants.SECTION_CONTENT_HUB, "deletePublishedResourceHistory", false))
			{
				return true;
			}
			if (getBackendMode() == BackendMode.GITMODE) // gitmode always allows to delete the history of resources
			{
				return true;
			}
			return false;
		}
		catch (ContextException e)
		{
			String prop = ConfigUtil.getPathToProperty(SupportConstants.SECTION_CONTENT_HUB, "deletePublishedResourceHistory");
			Debug.reportException("Error reading Content Hub property \"" + prop + "\"", e);
			return false;
		}
	}
	
	/**
	 * Keeps repository-section entries whose names start with "custom." or "custom_", rewriting
	 * the underscore form, so "custom_color" becomes the key "custom.color". If both spellings
	 * exist, the one the iterator yields last wins. Entries with a null value are dropped, and
	 * every other name is reported at Debug level 2 and skipped.
	 */
	public static Map<String, String> getCustomProperties() throws ContextException
	{
		Iterator<String> entryNames = SerieMContext.getInstance().getEntryNames(SupportConstants.SECTION_REPOSITORY);
		Map<String, String> customProperties = new HashMap<String, String>();
		while (entryNames.hasNext())
		{
			String name = entryNames.next();
			if (name.startsWith("custom.") || name.startsWith("custom_"))
			{
				// custom_ entries are mapped to the custom. prefix
				String value = SerieMContext.getInstance().getString(SupportConstants.SECTION_REPOSITORY, name, null);
				if (value != null)
				{
					if (name.startsWith("custom_"))
					{
						name = "custom." + name.substring("custom_".length());
					}

					customProperties.put(name, value);
				}
			}
			else
			{
				// Joins the section path with "." and appends the entry name to build the display
				// path for the message below.
				String path = Stream.of(SupportConstants.SECTION_REPOSITORY).collect(Collectors.joining(".", "", "." + name));
				String message = String.format("ContentHub is ignoring property \"%s\", only properties starting with \"%s\" are supported", path,
				        "custom.");
				Debug.message(message, 2);
			}
		}
		return customProperties;
	}
	
	/**
	 * Enabled when the entry is absent, but a ContextException while reading it is reported and
	 * disables the check.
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
