package de.dorrevia.sysconf;

import de.dorrevia.base.configuration.ConfigurationEntries;
import de.dorrevia.base.configuration.ConfigurationEntryDescriptor;

/**
 * Meta data for configuration parameters of the API for extension configuration.
 */
public class ExtensionConfigurationApiSysConfDescriptors extends ConfigurationEntries {
   /**
    * This field must stay above the descriptor constants. Static initializers run in textual
    * order, so each addConfigurationEntry call needs the instance to exist already; otherwise
    * class initialization fails with a NullPointerException. Every entry is registered under
    * "M/OMS", and the fourth argument is its default, matching the enabled or disabled notes.
    */
   private static ExtensionConfigurationApiSysConfDescriptors instance =
         new ExtensionConfigurationApiSysConfDescriptors();

   /**
    * Configuration parameter descriptor to define if resource existence definitions are validated at all.
    * Enabled by default.
    */
   public static final ConfigurationEntryDescriptor<Boolean> EXTENSIONS_VALIDATE_RESOURCE_EXISTENCE =
         instance.addConfigurationEntry("M/OMS", "extensionsValidateResourceExistence", Boolean.class, true, null);

   /**
    * Configuration parameter descriptor to define if resource existence is checked in the server.
    * Disabled by default.
    */
   public static final ConfigurationEntryDescriptor<Boolean> CHECK_RESOURCE_EXISTENCE_IN_SERVER =
         instance.addConfigurationEntry("M/OMS", "checkResourceExistenceInServer", Boolean.class, false, null);

   /**
    * Configuration parameter to define if resources should be loaded for the existence check.
    * Enabled by default.
    */
   public static final ConfigurationEntryDescriptor<Boolean> LOAD_RESSOURCES_FOR_EXISTENCE_CHECK =
        instance.addConfigurationEntry("M/OMS", "loadRessourcesForExistenceCheck", Boolean.class, true, null);

   /**
    * Configuration parameter to signal if the validator cache should be used.
    * Enabled by default.
    */
   public static final ConfigurationEntryDescriptor<Boolean> USE_VALIDATOR_CACHE =
         instance.addConfigurationEntry("M/OMS", "useValidatorCache", Boolean.class, true, null);
   
   /**
    * Configuration parameter to signal if statistics for duration of URL loading should be logged.
    * Disabled by default.
    */
   public static final ConfigurationEntryDescriptor<Boolean> LOG_URL_LOAD_STATISTICS =
         instance.addConfigurationEntry("M/OMS", "logUrlLoadStatistics", Boolean.class, false, null);
}
