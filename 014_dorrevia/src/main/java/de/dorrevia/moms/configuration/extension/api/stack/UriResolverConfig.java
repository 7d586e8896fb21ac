/*
 * Reads five boolean switches from the system configuration through SysConfResolver once and
 * exposes them as public final fields of a single, lazily created instance. Callers obtain that
 * instance through getInstance; the constructor is private, so no other path builds one.
 */
package de.dorrevia.moms.configuration.extension.api.stack;

import de.dorrevia.infrastructure.context.SysConfResolver;
import de.dorrevia.sysconf.ExtensionConfigurationApiSysConfDescriptors;

public class UriResolverConfig {

	public final boolean extensionsValidateResourceExistence;

	public final boolean checkResourceExistenceInServer;

	public final boolean loadRessourcesForExistenceCheck;

	public final boolean useValidatorCache;

	public final boolean logUrlLoadStatistics;

	private UriResolverConfig() {
		// Each descriptor must resolve to a non-null Boolean, or construction throws.
		extensionsValidateResourceExistence = SysConfResolver.resolveNoEx(ExtensionConfigurationApiSysConfDescriptors.EXTENSIONS_VALIDATE_RESOURCE_EXISTENCE);
		checkResourceExistenceInServer = SysConfResolver.resolveNoEx(ExtensionConfigurationApiSysConfDescriptors.CHECK_RESOURCE_EXISTENCE_IN_SERVER);
		loadRessourcesForExistenceCheck = SysConfResolver.resolveNoEx(ExtensionConfigurationApiSysConfDescriptors.LOAD_RESSOURCES_FOR_EXISTENCE_CHECK);
		useValidatorCache = SysConfResolver.resolveNoEx(ExtensionConfigurationApiSysConfDescriptors.USE_VALIDATOR_CACHE);
		logUrlLoadStatistics = SysConfResolver.resolveNoEx(ExtensionConfigurationApiSysConfDescriptors.LOG_URL_LOAD_STATISTICS);
	}

	private static UriResolverConfig uriResolverConfig;

	/**
	 * The first check returns the cached instance without taking the lock. The second check inside
	 * the synchronized block makes a caller that waited on the lock reuse the instance another
	 * thread just built. If construction throws, the field stays null and the next call tries
	 * again.
	 */
	public static UriResolverConfig getInstance() {
		if (uriResolverConfig != null)
			return uriResolverConfig;
		synchronized (UriResolverConfig.class) {
			if (uriResolverConfig != null)
				return uriResolverConfig;
			uriResolverConfig = new UriResolverConfig();
			return uriResolverConfig;
		}
	}
}
