package de.dorrevia.mtext.format.config;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import org.apache.xmlgraphics.image.loader.util.SoftMapCache;

/**
 * Configures the static caching utility for use in Apache XML Graphics. The configuration data is taken from an
 * MText server context section.
 *
 */
public class SoftMapCacheConfigurationUtil {
    /**
     * Path of the context section, from the outermost name to the innermost.
     */
    private static final String[] CONTEXT_SECTION_SOFT_REFERENCES = new String[]{"MText", "Renderers", "SoftReferences"};

    private SoftMapCacheConfigurationUtil() {
    }

    /**
     * Loads configuration data from the default MText configuration context and calls the
     * SoftMapCache configure method.
     *
     * @throws ConfigurationException If thrown by the configuration accessing context.
     */
    public static void configureSoftMapCache() throws ConfigurationException {
        try {
            Context context = DefaultContextFactory.getInstance();
            Context cacheContext = context.getSubContext(CONTEXT_SECTION_SOFT_REFERENCES);
            // Converts megabytes to bytes, e.g. the default 150 gives 150 * 1024 * 1024 =
            // 157286400. The 1024L keeps the multiplication in long, so 4096 MB does not overflow
            // int.
            long minFreeMemory = 1024L * 1024 * cacheContext.getInteger(null, "MinFreeMemoryMB", 150);
            // Defaults to 20 milliseconds per megabyte and is passed on unchanged.
            long maxAgePerMegabyteMillis = cacheContext.getInteger(null, "MaxAgePerMegabyteMillis", 20);
            // This configures a static cache, so it affects every user of SoftMapCache in the JVM.
            SoftMapCache.configure(minFreeMemory, maxAgePerMegabyteMillis);
        } catch (ContextException e) {
            throw new ConfigurationException(e);
        }
    }
}
