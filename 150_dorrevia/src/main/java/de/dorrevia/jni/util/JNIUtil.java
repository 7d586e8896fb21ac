package de.dorrevia.jni.util;

import de.dorrevia.jni.util.library.JNIUtilException;
import de.dorrevia.jni.util.library.JNIUtilNative;

public final class JNIUtil {
    private JNIUtil() {
        // private constructor to prevent instantiation
    }

    /**
     * Returns the system root directory.
     */
    public static String getSystemRootDirectory() throws JNIUtilException {
        try {
            // Only this method turns a missing library into the checked JNIUtilException; the
            // other accessors let UnsatisfiedLinkError propagate.
            initialize();
        } catch (UnsatisfiedLinkError ex) {
            throw new JNIUtilException(ex.toString());
        }
        return JNIUtilNative.getSystemRootDirectory();
    }

    /**
     * Returns all system environment variables.
     */
    public static String[] getSystemEnvironment() {
        initialize();
        return JNIUtilNative.getSystemEnvironment();
    }

    /**
     * Returns the value of a single system environment variable.
     */
    public static String getSystemEnvironment(final String varName) {
        // The trailing "=" keeps "PATH" from matching "PATHEXT=..."; e.g. "PATH=/bin:/usr/bin"
        // yields "/bin:/usr/bin". Matching is case-sensitive, and null is returned when no entry
        // starts with the prefix.
        final String searchFor = varName + "=";
        final String[] allVars = getSystemEnvironment();
        for (int i = 0, n = allVars.length; i < n; i++) {
            if (allVars[i].startsWith(searchFor)) {
                return allVars[i].substring(searchFor.length());
            }
        }
        return null;
    }
    
    /**
     * Checks whether the current security manager allows to load a native library.
     * (basically by verifying links to "jniutil").
     */
    public static boolean checkPermission() {
        final SecurityManager mgr = System.getSecurityManager();
        if (mgr == null) {
            return true;
        }
        boolean result = true;
        try {
            // Only a SecurityException counts as denial; any other exception propagates.
            mgr.checkLink(LIBRARY_NAME);
        } catch (SecurityException ex) {
            result = false;
        }
        return result;
    }
    
    public static String getLogonUser() {
    	initialize();
    	return JNIUtilNative.getLogonUser();
    }

    /**
     * Prints the system directory and all environment variables.
     */
    public static void main(final String[] args) throws JNIUtilException {
        System.out.println("System directory: '" + getSystemRootDirectory() + "'");
        System.out.println();
        final String[] vars = getSystemEnvironment();
        for (int i = 0, n = vars.length; i < n; i++) {
            System.out.println(vars[i]);
        }
    }

    /* implementation */

    private static final String LIBRARY_NAME = "jniutil";

    private static boolean initialized;

    private static void initialize() {
        if (!initialized) {
            // Throws UnsatisfiedLinkError if the library is absent; the flag is set only after a
            // successful load, so a later call tries again.
            System.loadLibrary(LIBRARY_NAME);
            initialized = true;
        }
    }
}
