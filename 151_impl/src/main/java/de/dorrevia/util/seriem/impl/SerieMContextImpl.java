package de.dorrevia.util.seriem.impl;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.impl.ContextFactoryImpl;
import de.dorrevia.util.context.impl.SystemPropertiesInjector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Implementation of the global Serie-M context.
 */
public final class SerieMContextImpl {

    /** The system property that contains the system root definition. */
    public static final String SYSTEM_ROOT = "dorrevia.env.systemroot";

    /** The system property that contains the global context definition. */
    public static final String GLOBAL_CONTEXT = "dorrevia.env.globalcontext";

    /** The default name of the property file loaded via the context classloader. */
    private static final String SERIEM_PROPERTIES = "seriem.properties";

    /** The filename of the WINDOWS initialization file. */
    private static final String WIN_INI = "win.ini";

    /** The section within the WINDOWS initialization file that contains the path to the Serie-M initialization file. */
    private static final String SERIE_M_SECTION = "serie m/...";

    /** The key used within the section "Serie-M" that contains the path of the Serie-M initialization file. */
    private static final String ACTIVE_PATH = "activepath";

    /** The filename of the Serie-M initialization file. */
    private static final String SERIE_M_INI = "serie_m.ini";

    /**
     * Disable environment instantiation.
     */
    private SerieMContextImpl() {
        super();
    }

    /**
     * Get the global context instance.<br/>
     * If the System property <code>dorrevia.env.globalcontext</code> is not defined it will be determined via the
     * environment variables <code>SERIEM</code> / <code>SystemRoot</code> and the logic implemented in this class.
     *
     * @return the global environment context instance.
     * @throws ContextException If the global environment context could not be created.
     */
    public static Context getInstance() throws ContextException {
        // Inject the operating system dependant variables
        SystemPropertiesInjector.injectVariablesIntoSystemProperties();

        final String operatingSystem = System.getProperty("os.name");

        // If we are running on windows we will need another algorithm to determine the context resource locator
        final boolean isWindows = operatingSystem.startsWith("Windows");
        String resourceLocator;

        if (isWindows) {
            resourceLocator = getWindowsResourceLocator();
        } else {
            resourceLocator = getGeneralResourceLocator();
        }

        // This is reached only when every property and environment lookup, and on Windows the
        // win.ini lookup, has produced nothing.
        if (resourceLocator == null) {
            // As last resort we will load the seriem.properties file using the current context classloader
            // which may contain the definition of the global context
            final Properties props;
            try {
                props = loadSeriemProperties();
            } catch (final IOException ex) {
                throw new ContextException("Error loading seriem.properties", ex);
            }
            final String globalContext = props.getProperty(GLOBAL_CONTEXT);

            // A missing seriem.properties yields an empty Properties object, so it ends up here
            // rather than at the IOException branch.
            if (globalContext == null) {
                if (isWindows) {
                    throw new ContextException(
                            "Unable to locate context via the property " + GLOBAL_CONTEXT + ", the environment variable SERIEM, the property " + SYSTEM_ROOT +
                                    " or the environment variable SystemRoot");
                } else {
                    throw new ContextException(
                            "Neither the property " + GLOBAL_CONTEXT + " nor the environment variable SERIEM are defined!");
                }
            }
            resourceLocator = normalizeGlobalContext(globalContext);
        }

        return ContextFactoryImpl.getInstance(resourceLocator);
    }

    /**
     * The logic used with the operating system is specially build.<br/>
     * It first checks if the system property <code>dorrevia.env.globalcontext</code> or environment variable
     * <code>SERIEM</code>
     * is defined.<br/>
     * In the positive case this property value is returned as context resource locator. Otherwise the algorithm tries
     * to access the context within the WINDOWS file <code>win.ini</code>. It performs the following steps:
     * <ol>
     * <li>Check if the system property <code>dorrevia.env.systemroot</code> points to the WINDOWS system root (i.e.
     * located
     * in the environment variable <code>SystemRoot</code>. If the definition of the system property is not available we
     * will
     * try to retrieve it from the environment variable <code>SystemRoot</code>. If this variable also doesn't return
     * something, <code>null</code> will be returned.</li>
     * <li>Create an "ini" context based on the initialization file called <code>win.ini</code> in the found directory.</li>
     * <li>Retrieve the value for the key <code>activepath</code> within the section <code>serie m/...</code> of the
     * created
     * context.</li>
     * <li>Create a new File instance out of this value and append the filename <code>serie_m.ini</code> to this
     * path.</li>
     * <li>Create a context resource URL pointing to this file. The string will have this form:
     * <code>"file:ini:///&lt;PATHTOSERIEPROPERTIES&gt;"</code>
     * and return it to the caller.</li>
     * </ol>
     *
     * @return a string containing the context resource URL, or <code>null</code> if none could be determined.
     * @throws ContextException If the context could not be created.
     */
    private static String getWindowsResourceLocator() throws ContextException {
        // The property and SERIEM take precedence over win.ini, so win.ini is only read when
        // neither is set.
        final String resourceLocator = getGeneralResourceLocator();
        if (resourceLocator == null) {
            // Try to retrieve the system property pointing to the Windows system root
            String systemRoot = System.getProperty(SYSTEM_ROOT);
            // The system property overrides the SystemRoot environment variable.
            if (systemRoot == null) {
                // If the property is not set, try to retrieve the system root from the environment variables
                systemRoot = System.getenv("SystemRoot");
                if (systemRoot == null) {
                    return null;
                }
            }

            return getResourceLocatorViaWinIni(new File(systemRoot));
        }
        return resourceLocator;
    }

    /**
     * If the System property <code>dorrevia.env.globalcontext</code> is not defined it will be determined via the
     * environment variables <code>SERIEM</code>.
     *
     * @return the normalized context resource locator, or <code>null</code> if neither is defined.
     */
    private static String getGeneralResourceLocator() {
        String globalContext = System.getProperty(GLOBAL_CONTEXT);
        if (globalContext == null) {
            // If the property is not set, try to retrieve the environment variable
            globalContext = System.getenv("SERIEM");

            if (globalContext == null) {
                return null;
            }
        }
        return normalizeGlobalContext(globalContext);
    }


    private static String getResourceLocatorViaWinIni(final File systemRoot) throws ContextException {
        final File winIniFile = new File(systemRoot, WIN_INI);
        final StringBuilder resourceLocator = new StringBuilder(128);

        // Now create a context resource URL pointing to the WINDOWS initialization file
        resourceLocator.append("file:ini:///").append(winIniFile.getAbsolutePath());
        final Context winIni = ContextFactoryImpl.getInstance(resourceLocator.toString());

        // If everything worked as expected, we should be able to retrieve the path to Serie-M
        final String serieMIni = winIni.getString(new String[]{SERIE_M_SECTION}, ACTIVE_PATH, null);
        // The factory instance is released under the same locator string it was created with, so
        // the builder must not be reset before this call. Releasing before the null check frees it
        // on both return paths.
        ContextFactoryImpl.releaseInstance(resourceLocator.toString()); // We don't longer need it
        if (serieMIni == null) {
            return null;
        }

        final File serieMIniFile = new File(new File(serieMIni), SERIE_M_INI);

        // Now create a context resource URL pointing to this file
        resourceLocator.setLength(0);
        resourceLocator.append("file:ini:///").append(serieMIniFile.getAbsolutePath());

        return resourceLocator.toString();
    }

    /**
     * Turn a context definition into a resource URL: URLs are kept, "resource://" names are resolved via the
     * context classloader and anything else is treated as a path to an ini file.
     */
    private static String normalizeGlobalContext(final String str) {
        // Prefixes are matched case-sensitively, so "FILE:/x" is treated as a plain path and
        // wrapped as an ini file.
        if (str.startsWith("file:") || str.startsWith("http:") || str.startsWith("https:") || str.startsWith(
                "jar:")) {
            return str;
        } else if (str.startsWith("resource://")) {
            final String resourceName = str.substring(11);
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            final URL resource = loader.getResource(resourceName);
            // A resource that cannot be found gives null rather than an exception.
            return resource == null ? null : resource.toString();
        } else {
            final File file = new File(str);
            return "file:ini:///" + file.getAbsolutePath();
        }
    }

    /**
     * Load the file seriem.properties using the context classloader.
     */
    private static Properties loadSeriemProperties() throws IOException {
        final Properties properties = new Properties();
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();

        InputStream in = null;
        try {
            in = loader.getResourceAsStream(SERIEM_PROPERTIES);
            // A missing resource is not an error and leaves the properties empty. Only a failure
            // while reading raises IOException.
            if (in != null) {
                properties.load(in);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return properties;
    }

}
