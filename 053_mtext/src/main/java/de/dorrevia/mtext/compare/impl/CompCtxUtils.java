/*
 * Supplies compare-server configuration and working directories. loadProperties reads the
 * [CompareServer] section of mtextserver.ini. It falls back to a properties file named by a JVM
 * system property only when that section yields no entries, and caches the outcome in a static
 * field for the life of the class. The getProperty variants look up a name and then its underscore
 * form from alternatePropName, so keys can be written either way. getWorkDirectory resolves a base
 * directory once, from the work_directory property or the system temp directory, and creates
 * per-service subdirectories below it.
 */
package de.dorrevia.mtext.compare.impl;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.util.context.Context;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

public class CompCtxUtils {
    /** JVM property name for properties files. */
    public static final String JVM_PROP_FILE_ARG = "dorrevia.compareserver.propertiesfile";
    /** base working directory */
    public static final String WORK_DIRECTORY_PROP_NAME = "work_directory";

    private static final Log LOG = LogFactory.getLog(CompCtxUtils.class);

    /** Properties will not be loaded twice. */
    private static Properties mProperties = null;
    /**
     * Cached base directory, set by the first successful getWorkDirectory(String) call; later
     * changes to work_directory are not seen.
     */
    private static File mWorkBase = null;


    /**
     * Synchronized so that concurrent first callers build the cache only once. An empty result is
     * cached too, so configuration added later is never read. An IOException leaves the cache
     * unset, and the next call retries.
     */
    public synchronized static Properties loadProperties() throws IOException {
        if (mProperties != null)
          return mProperties;
        Context context = Options.locateContext("file:ini:mtextserver.ini");
        final Properties properties = new Properties();
        if (context != null) {
            final String[] sectionPath = { "CompareServer" };
            Iterator<String> entryNames = context.getEntryNames(sectionPath);
            while (entryNames.hasNext()) {
                String entry = entryNames.next();
                // Entries whose value comes back null are skipped, so they do not count toward the
                // emptiness check below.
                String value = context.getString(sectionPath, entry, null);
                if (value != null) {
                    properties.put(entry, value);
                }
            }
        }

        // The file is consulted only when the ini gave nothing; ini entries and file entries are
        // never merged.
        if (properties.isEmpty()) {
            LOG.warn("CompareServer section not found in ini file.");
            final String propsFilePath = System.getProperty(JVM_PROP_FILE_ARG);
            if (propsFilePath == null) {
                LOG.info("Compare server is not configured. Defaults will be used. To change them fill something into [CompareServer] ini section.");
            }
            else {
                final File configFile = new File(propsFilePath);
                // A file that is configured but absent is an error rather than a silent fallback
                // to defaults.
                if (!configFile.exists())
                    throw new IOException("File " + configFile + " specified by " + JVM_PROP_FILE_ARG + " property not found.");
                try (InputStream config = new FileInputStream(configFile);) {
                    LOG.info("Loading properties from file: " + configFile.getCanonicalPath());
                    properties.load(config);
                }
            }
        }

        mProperties = properties;

        return properties;
    }

    public static String getProperty(final String name, final String defaultValue) {
        try {
            final Properties p = loadProperties();
            String result = p.getProperty(name);
            // Falls back to the alternate spelling, for example image_diff.translation_threshold
            // is also looked up as image_diff_translation_threshold; the default applies only if
            // both are missing.
            if (result == null)
                result = p.getProperty(alternatePropName(name), defaultValue);
            return result;
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public static String getProperty(final String name) {
        try {
            final Properties p = loadProperties();
            String result = p.getProperty(name);
            if (result == null)
                result = p.getProperty(alternatePropName(name));
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Get property from given property list.
     */
    public static String getProperty(final Properties p, final String name, final String defaultValue) {
        // Works on the caller's list and does not touch the cached configuration.
        String result = p.getProperty(name);
        if (result == null)
            result = p.getProperty(alternatePropName(name), defaultValue);
        return result;
    }
    
    /**
     * Get property from given property list.
     */
    public static String getProperty(final Properties p, final String name) {
        String result = p.getProperty(name);
        if (result == null)
            result = p.getProperty(alternatePropName(name));
        return result;
    }

    /**
     * Get alternate property name. Replace all dots with underscores and remove all dashes, so that property
     * names containing dots become valid environment names.
     * 
     * @param input original property name.
     * @return alternate property name.
     */
    public static String alternatePropName(final String input) {
        if (input == null)
            return null;
        // Example: "dorrevia.compare-server.dir" becomes "dorrevia_compareserver_dir".
        String result = input.replaceAll("[.]", "_");
        result = result.replaceAll("[-]", "");
        return result;
    }

    /**
     * Get working directory.
     * 
     * @param service working directory name.
     * @return file with base directory.
     * @throws IOException failure during base directory creation.
     */
    @SuppressFBWarnings("SECPTI")
    public static File getWorkDirectory(final String service) throws IOException {
        // Only this overload sets the cached base; the two-argument variant bypasses it when its
        // property is present.
        if (mWorkBase == null) {
            String dirName = getProperty(WORK_DIRECTORY_PROP_NAME);
            if (dirName == null) {
                LOG.debug("Property " + WORK_DIRECTORY_PROP_NAME + " not set. Falling back to system temp.");
                dirName = System.getProperty("java.io.tmpdir");
            }
            final File workBase = new File(dirName);
            // The mkdirs return value is not relied on; existence is rechecked, which also accepts
            // a directory that already appeared by other means.
            if (!workBase.exists())
                workBase.mkdirs();
            if (!workBase.exists())
                throw new IOException("Work directory not found " + dirName);
            mWorkBase = workBase;
        }

        // The service name becomes a child of the base, for example base /tmp with service
        // CompareService gives /tmp/CompareService.
        final File result = new File(mWorkBase, service);
        if (!result.exists())
            result.mkdirs();

        if (!result.exists())
            throw new IOException("Work sub-directory not created " + result.getPath());

        return result;
    }

    /**
     * Get working directory.
     * 
     * @param service working directory name.
     * @param propertyName additional property name where the potential full directory name is found.
     * @return file with base directory.
     * @throws IOException failure during base directory creation.
     */
    @SuppressFBWarnings("SECPTI")
    public static File getWorkDirectory(final String service, String propertyName) throws IOException {
        // A value here is a complete directory path used as is; the service name is ignored and
        // nothing is cached.
        String dirName = getProperty(propertyName);
        if (dirName != null) {
            File result = new File(dirName);
            if (!result.exists())
                result.mkdirs();
            if (!result.exists()) {
                throw new IOException ("Unable to create directory " + dirName + " specified by " + propertyName + " parameter.");
            }
            return result;
        }
        return getWorkDirectory(service);
    }


}
