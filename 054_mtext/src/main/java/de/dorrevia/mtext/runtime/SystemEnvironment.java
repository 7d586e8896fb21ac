package de.dorrevia.mtext.runtime;

import de.dorrevia.mtext.util.debug.Debug;

import java.awt.GraphicsEnvironment;
import java.util.Properties;

/**
 * Helper class to get information about the system environment like the OS.
 */
public class SystemEnvironment 
{
    /**
     * Lazily filled caches without locking; concurrent first calls compute the same value. mSysEnv
     * is the live System properties object, but the OS class type and OS type are fixed after
     * their first computation.
     */
    protected static Properties mSysEnv;
    protected static MTextOSClassType mOSClassType;
    private static MTextOSClassType.OSType mOSFamilyID;
    private static volatile Boolean mServerEnvironment;
    
    public static final String PROP_OS_NAME = "os.name";
    public static final String PROP_CPU_ENDIAN = "sun.cpu.endian";

    private static final String DEFAULT_LINE_SEPARATOR = "\n";
    private static final String SYSTEM_LINE_SEPARATOR_PROPERTY = "line.separator";

    private static final String JAVA_SPECIFICATION_VERSION = "java.specification.version";
    private static final String JAVA_VERSION = "java.version";
    
    protected static Properties getEnvironment()
    {
        if (mSysEnv == null)
            mSysEnv = System.getProperties();
            
        return mSysEnv;
    }

    /**
     * Get the current OS name.
     * @return actually this is the value of the System property os.name, e.g. "Linux"
     */
    public static String getOSName() 
    {
        Properties env = getEnvironment();
        String result = env.getProperty(PROP_OS_NAME);
        return result;
    }

    /**
     * Get the current OS endian.
     * @return "little" for little endian, "big" for big endian or null if unknown
     */
    public static String getCPUEndian() 
    {
        Properties env = getEnvironment();
        String result = env.getProperty(PROP_CPU_ENDIAN);
        return result;
    }
    
    /**
     * Get the current MText OS class type
     * @return The class type of the current OS
     */
    public static MTextOSClassType getMTextOSClassType()
    {
        if (mOSClassType == null)
            mOSClassType = MTextOSClassType.getOSClassType(getOSName(), getCPUEndian());
            
        return mOSClassType;
    }

    /**
     * Get the current system type.
     * @return The type of the current OS
     */
    public static MTextOSClassType.OSType getOSType()
    {
        if (mOSFamilyID == null)
            mOSFamilyID = MTextOSClassType.getOSType(getOSName());
            
        return mOSFamilyID;
    }
    
    public static String getSystemLineSeparator()
    {
        // Read on every call, not cached.
        String result = System.getProperty(SYSTEM_LINE_SEPARATOR_PROPERTY);
        return (result == null) ? DEFAULT_LINE_SEPARATOR : result;
    }
    
    /**
     * Get the java version as int. Version 1.6 would be returned as 6.
     * @return The java version or -1 if it could not be determined.
     */
    public static int getJavaVersion()
    {
        String version = System.getProperty(JAVA_SPECIFICATION_VERSION);
        int result = parseVersionString(version);
        if (result > -1)
            return result;

        Debug.message("Unable to parse java specification version: " + version, 2);
        
        version = System.getProperty(JAVA_VERSION);
        result = parseVersionString(version);
        if (result > -1)
            return result;
        
        Debug.message("Unable to parse java version: " + version, 2);
        
        return -1;
    }

    /**
     * "1.8" gives 8, "11" gives 11 and "17.0.1" gives 17. Text that does not parse either way
     * gives -1.
     */
    private static int parseVersionString(String version)
    {
        int idx = version.indexOf('.');
        if (idx > -1) {
            try {
                int majorVersion = Integer.parseInt(version.substring(0, idx));
                if (majorVersion > 1) 
                    return majorVersion;
                
                return Integer.parseInt(version.substring(idx + 1));
            }
            catch (NumberFormatException ex) {
                // continue with trying to read the version as single field value
            }
        }
        
        try {
            return Integer.parseInt(version);
        }
        catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * @return Returns true if this JVM should act as a server environment (without GUI). 
     *         The system property dorrevia.env.serverenvironment is checked first;
     *         if it is not set, the headless mode of AWT decides.
     */
    public static boolean isServerEnvironment() 
    {
        // An explicit dorrevia.env.serverenvironment property wins over the AWT headless mode.
        // checkEnvironmentSystemProperty stores its result in mServerEnvironment itself, and the
        // return below relies on that. The answer stays cached unless setServerEnvironment changes
        // it.
        synchronized(SystemEnvironment.class) {
            if (mServerEnvironment != null)
                return mServerEnvironment;

            if (checkEnvironmentSystemProperty() == null) {
                // No explicit server environment property set:
                // check for headless mode of AWT
                mServerEnvironment = GraphicsEnvironment.isHeadless();
            }
            return mServerEnvironment;
        }
    }

    /**
     * Returns null when the property is unset or reading it is denied. Otherwise Boolean.valueOf
     * gives true only for "true" in any case, and the value is also stored as the cached result.
     */
    protected static Boolean checkEnvironmentSystemProperty() 
    {
        try {
            String prop = System.getProperty("dorrevia.env.serverenvironment");
            if (prop == null)
                return null;
            
            mServerEnvironment = Boolean.valueOf(prop);
            return mServerEnvironment;
        }
        catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * Ignored while the system property is set, so the property always overrides this setter.
     */
    public static void setServerEnvironment(boolean value)
    {
        synchronized(SystemEnvironment.class) {
            if (checkEnvironmentSystemProperty() == null) {
                mServerEnvironment = value;
            }
        }
    }
}
