package de.dorrevia.mtext.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**Holder for a version.
 * Seperators of the version elements: major, minor, ifc and build can be any none integer character.
 */
public final class Version
{
	/**Version string without known versionnumber */
	private static final String VERSION_UNKNOWN = "<unknown>";

	/**Version object without known versionnumber */
	private static final Version UNKNOWN = new Version(-1, -1, -1, -1);
	
	/**
	 * Values are stored as given with no range check, and -1 components do not by themselves make
	 * a version unknown.
	 */
	public Version(int major, int minor, int ifc, int build)
	{
		mMajor = major;
		mMinor = minor;
		mIfc = ifc;
		mBuild = build;
	}

	/**Are this version object unknown.
     * @return true -> version is unknown, false otherwise
     */
    public boolean isUnknown()
    {
    	// Identity comparison: only the shared UNKNOWN instance is unknown, not an equal-looking
    	// new Version(-1, -1, -1, -1).
    	if(this == UNKNOWN)
    		return true;
    	return false;
    }

	private int mMajor;
	private int mMinor;
	private int mIfc;
	private int mBuild;

	/**Create Version from a string including version elements separated by dots.
	 * @param versionString string with version elements major, minor, ifc and build.
	 * @return version for given version string
	 */
	public static Version fromString(final String versionString)
    {
    	if(versionString == null)
    		return UNKNOWN;
    		    	
    	// Bsp: 0.9.127.0
    	Pattern pat = Pattern.compile( "(\\d+).(\\d+).(\\d+).(\\d+)");
    	// The unescaped '.' matches any single character, and find() accepts the four numbers
    	// anywhere in the string, e.g. "v1-2_3.4x" gives 1.2.3.4.
    	final Matcher match = pat.matcher(versionString);
    	Version version;
    	if(match.find())
		{
    		try
    		{
	    		// Digit groups too large for an int throw NumberFormatException, which yields
	    		// UNKNOWN.
	    		int major = Integer.parseInt(match.group(1));
	    		int minor = Integer.parseInt(match.group(2));
	    		int ifc = Integer.parseInt(match.group(3));
	    		int build = Integer.parseInt(match.group(4));
	    		version = new Version(major, minor, ifc, build);
    		} catch(NumberFormatException e)
    		{
    			// no number found
    			version = UNKNOWN;
    		}
		} else
			version = UNKNOWN;
    	
    	return version;
    }
    
    /**Is this version newer than given version.
     * @param version version to compare.
     * @return true if this version newer than given version. If one of the version is unknon, false will be returned.
     */
    public boolean isNewerThan(Version version)
    {
    	// cannot compare unknown versions, cannot compare version 
    	if(isUnknown() || version.isUnknown())
    		return false;
    	
    	// Components are compared in order major, minor, ifc, build. The first difference decides,
    	// and equal versions give false. The argument must not be null.
    	if(mMajor > version.mMajor)
    		return true;
    	if(mMajor < version.mMajor)
    		return false;
    	// otherwise mMajor equals version.mMajor

    	if(mMinor > version.mMinor)
    		return true;
    	if(mMinor < version.mMinor)
    		return false;
    	// otherwise mMinor equals version.mMinor
    	
    	if(mIfc > version.mIfc)
    		return true;
    	if(mIfc < version.mIfc)
    		return false;
    	// otherwise mIfc equals version.mIfc
    	
    	if(mBuild > version.mBuild)
    		return true;
    	if(mBuild < version.mBuild)
    		return false;
    	// otherwise mBuild equals version.mBuild
    	// versions are equal
    	return false;
    }
    
    /**Get version string for a assemblies.
     * @return version string which is readed from assembly. if no version is available the VERSION_UNKNOWN will be returned.
     */
    public static String getVersion(final String prefix, final Class packageAccessor)
    {
		String version = VERSION_UNKNOWN;
		// getPackage() may return null, and the manifest may carry no implementation version. Both
		// cases end in VERSION_UNKNOWN.
		final Package jarinfo = packageAccessor.getPackage();
		if(jarinfo != null)
			version = jarinfo.getImplementationVersion();
		if(version == null)
			version = VERSION_UNKNOWN;
		else
		{
			// search x.y.z.w
			Pattern pat = Pattern.compile( "\\d+.\\d+.\\d+.*");
			// The match runs from the first digit run to the end of the line, so "build 1.2.3-rc"
			// gives "1.2.3-rc", with the prefix prepended.
			final Matcher match = pat.matcher(version);
			if(match.find())
				version = match.group();
			else
				version = VERSION_UNKNOWN;
		}

		return prefix + version;
    }
}
