/*
 * Classifies a platform from an OS name and an endian string. getOSType matches name prefixes and
 * getCPUEndian matches "little" or "big" ignoring case. getOSClassType combines both into an
 * immutable instance whose family groups the Unix types by byte order. Instances come only from
 * getOSClassType, since the constructor is private.
 */
package de.dorrevia.mtext.runtime;

/**
 * Describes the OS family, the OS type and the CPU endianness of a platform.
 */
public class MTextOSClassType {

    public enum OSFamily {
        UNKNOWN,
        UNIX_BIG_ENDIAN,
        UNIX_LITTLE_ENDIAN,
        WINDOWS
    }

    public enum OSType {
        UNKNOWN,
        WINDOWS,
        LINUX,
        AIX,
        SOLARIS,
        HPUX
    }

    public enum Endian {
        UNKNOWN,
        BIG,
        LITTLE
    }

    private final OSFamily mFamily;
    private final OSType mOSType;
    private final Endian mEndianType;

    private MTextOSClassType(OSFamily osClassType, OSType type, Endian endianType) {
        mFamily = osClassType;
        mOSType = type;
        mEndianType = endianType;
    }

    public OSFamily getFamily() {
        return mFamily;
    }

    public OSType getOSType() {
        return mOSType;
    }

    public Endian getEndianType() {
        return mEndianType;
    }
    
    /**
     * Unix types with an unknown byte order are placed in UNIX_BIG_ENDIAN, and Windows ignores
     * byte order. Example: ("Linux", "little") gives LINUX, LITTLE and UNIX_LITTLE_ENDIAN. An
     * unmatched name such as "Other" with "little" gives UNKNOWN type and family but keeps LITTLE.
     */
    public static MTextOSClassType getOSClassType(String osName, String endian) {
        OSType osType = getOSType(osName);
        Endian endianId = getCPUEndian(endian);
        switch (osType) {
            case AIX:
            case LINUX:
            case SOLARIS:
            case HPUX:
                OSFamily family;
                switch (endianId) {
                    case BIG:
                        family = OSFamily.UNIX_BIG_ENDIAN;
                        break;
                    case LITTLE:
                        family = OSFamily.UNIX_LITTLE_ENDIAN;
                        break;
                    default:
                        family = OSFamily.UNIX_BIG_ENDIAN;
                }
                return new MTextOSClassType(family, osType, endianId);
            case WINDOWS:
                return new MTextOSClassType(OSFamily.WINDOWS, osType, endianId);
        }
        return new MTextOSClassType(OSFamily.UNKNOWN, osType, endianId);
    }

    /**
     * A null name gives UNKNOWN. Otherwise the upper-cased name is matched by prefix, so "SunOS"
     * maps to SOLARIS and any name starting with "Win" maps to WINDOWS.
     */
    protected static OSType getOSType(String osName) {
        String upperName = osName;
        if (upperName == null)
            return OSType.UNKNOWN;
        
        upperName = upperName.toUpperCase();
        if (upperName.startsWith("AIX"))
            return OSType.AIX;
        
        if (upperName.startsWith("SUNOS"))
            return OSType.SOLARIS;
        
        if (upperName.startsWith("HP-UX"))
            return OSType.HPUX;
        
        if (upperName.startsWith("LINUX"))
            return OSType.LINUX;
        
        if (upperName.startsWith("WIN"))
            return OSType.WINDOWS;
        
        return OSType.UNKNOWN;
    }

    /**
     * equalsIgnoreCase is called on the constants, so a null argument gives UNKNOWN instead of an
     * exception.
     */
    public static Endian getCPUEndian(String endian) {
        if ("little".equalsIgnoreCase(endian))
            return Endian.LITTLE;
        if ("big".equalsIgnoreCase(endian))
            return Endian.BIG;
        return Endian.UNKNOWN;
    }
}
