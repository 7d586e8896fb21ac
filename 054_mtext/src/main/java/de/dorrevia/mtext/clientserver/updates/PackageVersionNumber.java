/*
 * Holds a four-part version number together with a package name, formats it as a dotted label or a
 * file-name suffix, and parses it back from labels or package file names. Ordering compares the
 * package name first and then the four parts from left to right. Equality and hashing both use
 * toString, which is the name plus the dotted label. Static helpers compare version strings and
 * fall back to plain string order when a string cannot be parsed.
 */
package de.dorrevia.mtext.clientserver.updates;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;

public class PackageVersionNumber implements Comparable
{
  private final int[] mVersion;
  private final String mPackageName;

  private final static MessageFormat LABEL_FORMAT =
    new MessageFormat("{0,number,0}.{1,number,0}.{2,number,0}.{3,number,0}");
  private final static MessageFormat FILE_SUFFIX_FORMAT =
    new MessageFormat("_{0,number,00}_{1,number,00}_{2,number,00}_{3,number,000}");

  public PackageVersionNumber(int major1, int major2, int minor1, int minor2, String packageName)
  {
    mVersion = new int[4];
    mVersion[0] = major1;
    mVersion[1] = major2;
    mVersion[2] = minor1;
    mVersion[3] = minor2;
    mPackageName = packageName;
  }

  public PackageVersionNumber(Integer[] version, String packageName)
  {
    mVersion = new int[4];
    mVersion[0] = version[0];
    mVersion[1] = version[1];
    mVersion[2] = version[2];
    mVersion[3] = version[3];
    mPackageName = packageName;
  }

  /**
   * Builds the version majorVersionTo.0.0.1; for example, 3 gives 3.0.0.1.
   */
  public PackageVersionNumber(String packageName, int majorVersionTo)
  {
    mVersion = new int[4];
    mVersion[0] = majorVersionTo;
    mVersion[1] = 0;
    mVersion[2] = 0;
    mVersion[3] = 1;
    mPackageName = packageName;
  }

  public String toString()
  {
    return getPackageName() + " " + getPackageVersionLabel();
  }

  public String getPackageVersionLabel()
  {
    return LABEL_FORMAT.format(new Object[]
      { Integer.valueOf(mVersion[0]),
        Integer.valueOf(mVersion[1]),
        Integer.valueOf(mVersion[2]),
        Integer.valueOf(mVersion[3])
      });
  }

  public String getFilenameSuffix()
  {
    return FILE_SUFFIX_FORMAT.format(new Object[]
      { Integer.valueOf(mVersion[0]),
        Integer.valueOf(mVersion[1]),
        Integer.valueOf(mVersion[2]),
        Integer.valueOf(mVersion[3])
      });
  }

  public PackageVersionNumber increaseMinorLow()
  {
    return new PackageVersionNumber(
      mVersion[0], mVersion[1], mVersion[2], mVersion[3] + 1, mPackageName);
  }
  
  /**
   * The argument is cast directly, so any other type throws ClassCastException. Names are compared
   * with String.compareTo, which is case-sensitive.
   */
  public int compareTo(Object obj)
  {
    PackageVersionNumber comp = (PackageVersionNumber) obj;
    int result = mPackageName.compareTo(comp.mPackageName);
    if (result == 0)
      result = compareVersions(mVersion, comp.mVersion);
    return result;
  }

  public static String max(String ver1, String ver2)
  {
    // Any negative result selects ver2. Ties and positive values keep ver1.
    switch (Integer.signum(compareVersionStrings(ver1, ver2)))
    {
      case -1:
        return ver2;
      case 0:
        return ver1;
      case 1:
        return ver1;
      default:
        return ver1;
    }
  }

  public String getPackageName()
  {
    return mPackageName;
  }

  public String getPackageFileName()
  {
    return getPackageName() + getFilenameSuffix() + ".mtxp";
  }

  /**
   * Exactly four dot-separated parts are required. Each part goes through the default locale's
   * integer NumberFormat, which reads a leading number and ignores trailing text, so "3a" yields
   * 3. An empty part throws.
   */
  public static Integer[] getVersionParts(String versionLabel)
    throws InvalidPackageVersionNumberException
  {
    Integer[] result = new Integer[4];
    String[] labelStringParts = versionLabel.split("\\.");
    if (labelStringParts.length != 4)
      throw new InvalidPackageVersionNumberException("Invalid package version number: " + versionLabel);
    for (int i = 0; i < labelStringParts.length; i++)
    {
      try
      {
        result[i] = Integer.valueOf(DecimalFormat.getIntegerInstance().parse(labelStringParts[i]).intValue());
      }
      catch (ParseException ex)
      {
        throw new InvalidPackageVersionNumberException("Invalid package version number: " + versionLabel, ex);
      }
    }
    return result;
  }

  /**
   * Loops over the length of ver1, so ver2 must be at least as long. The arrays built in this
   * class always have four entries.
   */
  public static int compareVersions(int[] ver1, int[] ver2)
  {
    for (int i = 0; i < ver1.length; i++)
    {
      if (ver1[i] > ver2[i])
        return 1;
      else if (ver1[i] < ver2[i])
        return -1;
    }
    return 0;
  }

  public static int compareVersionStrings(String ver1, String ver2)
  {
    try
    {
      PackageVersionNumber pvn1 = createFromLabel(ver1);
      PackageVersionNumber pvn2 = createFromLabel(ver2);
      return compareVersions(pvn1.mVersion, pvn2.mVersion);
    }
    catch (InvalidPackageVersionNumberException ex)
    {
      return ver1.compareTo(ver2);
    }
  }

  public static PackageVersionNumber createFromLabel(String label)
    throws InvalidPackageVersionNumberException
  {
    return createFromLabel("", label, '.');
  }

  public static PackageVersionNumber createFromLabel(String packageName, String label)
    throws InvalidPackageVersionNumberException
  {
    return createFromLabel(packageName, label, '.');
  }

  public static PackageVersionNumber createFromFilename(String packageFileName)
    throws InvalidPackageVersionNumberException
  {
    return createFromLabel("", packageFileName, '_');
  }

  private static PackageVersionNumber createFromLabel(String packageName, String label, char delim)
    throws InvalidPackageVersionNumberException
  {
    int[] versionNumber = new int[4];
    Arrays.fill(versionNumber, 0);
    String filename = label.endsWith(".mtxp") ?
      label.substring(0, label.length() - 5) : label;
    int verIdx = 3;
    // Digits arrive right to left, so mul is the place value of the next digit and resets at each
    // delimiter.
    int mul = 1;     
    for (int i = filename.length() - 1; i >= 0; i--)
    {
      char c = filename.charAt(i);
      if (c >= '0' && c <= '9')
      {
        versionNumber[verIdx] += mul * (c - '0');
        mul *= 10;
      }
      else if (c == delim)
      {
        mul = 1;     
        verIdx--;
        // After the fourth delimiter all four parts are filled, so whatever lies before that
        // delimiter becomes the name.
        if (verIdx < 0)
        {
          return new PackageVersionNumber(versionNumber[0], versionNumber[1], versionNumber[2], versionNumber[3],
            packageName + filename.substring(0, i));
        }
      }
      else if (verIdx > 0)
        throw new InvalidPackageVersionNumberException(
          "Invalid package version number. Failed to parse " + filename);
    }
    return new PackageVersionNumber(versionNumber[0], versionNumber[1], versionNumber[2], versionNumber[3], packageName);
  }

  /**
   * Stricter than getVersionParts: Integer.valueOf rejects trailing text such as "3a", but it
   * accepts a leading sign such as "-1".
   */
  public static void checkLabelFormat(String versionLabel)
  	throws InvalidPackageVersionNumberException
  {
    String[] labelStringParts = versionLabel.split("\\.");
    if (labelStringParts.length != 4)
    	throw new InvalidPackageVersionNumberException("Invalid package version number: " + versionLabel);
    for (int i = 0; i < labelStringParts.length; i++)
    {
      try
      {
      	Integer.valueOf(labelStringParts[i]);
      }
      catch (NumberFormatException ex)
      {
        throw new InvalidPackageVersionNumberException("Invalid package version number: " + versionLabel, ex);
      }
    }
  }

  /**
   * Two numbers are equal when both name and label match. For any other type, this falls back to
   * identity.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof PackageVersionNumber)
    {
      PackageVersionNumber comp = (PackageVersionNumber) obj;
      if (toString().compareTo(comp.toString()) == 0)
        return true;
      else
        return false;
    }
    else
      return super.equals(obj);
  }

  /**
   * Uses the same toString as equals, which keeps hashing consistent with equality.
   */
  public int hashCode()
  {
    return toString().hashCode();
  }

}
