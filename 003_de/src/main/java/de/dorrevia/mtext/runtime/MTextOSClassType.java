/*
 * Classifies an OS name and an endianness string into an OS type, a byte order and a family that
 * combines them. getOSClassType calls getOSType and getCPUEndian and then picks the family:
 * Windows always gets one family, recognised Unix systems split by byte order, and anything else
 * is UNKNOWN. Instances are created only through that factory and never change.
 */
package de.dorrevia.mtext.runtime;

public class MTextOSClassType
{
   
   public enum OSFamily
   {
      UNKNOWN, UNIX_BIG_ENDIAN, UNIX_LITTLE_ENDIAN, WINDOWS
   }

   public enum OSType
   {
      UNKNOWN, WINDOWS, LINUX, AIX, SOLARIS, HPUX
   }

   public enum Endian
   {
      UNKNOWN, BIG, LITTLE
   }

   private final OSFamily mFamily;

   private final OSType mOSType;

   private final Endian mEndianType;

   private MTextOSClassType(OSFamily family, OSType type, Endian endianType)
   {
      super();

      mFamily = family;
      mOSType = type;
      mEndianType = endianType;
   }

   public OSFamily getFamily()
   {
      return mFamily;
   }

   public OSType getOSType()
   {
      return mOSType;
   }

   public Endian getEndianType()
   {
      return mEndianType;
   }

   /**
    * For example, ("Linux", "little") gives LINUX, LITTLE and UNIX_LITTLE_ENDIAN. ("Windows 10",
    * "big") gives the WINDOWS family. ("Mac OS X", "little") gives UNKNOWN for both family and
    * type but keeps LITTLE.
    */
   public static MTextOSClassType getOSClassType(String osName, String endian)
   {
      OSType osType = getOSType(osName);
      Endian endianId = getCPUEndian(endian);

      switch (osType)
      {
         case WINDOWS:
            return new MTextOSClassType(OSFamily.WINDOWS, osType, endianId);

         case LINUX:
         case AIX:
         case SOLARIS:
         case HPUX:
            OSFamily family;
            switch (endianId)
            {
               case BIG:
                  family = OSFamily.UNIX_BIG_ENDIAN;
                  break;

               case LITTLE:
                  family = OSFamily.UNIX_LITTLE_ENDIAN;
                  break;

               default:
                  // unknown endianness on a unix system is treated as big endian
                  family = OSFamily.UNIX_BIG_ENDIAN;
                  break;
            }
            return new MTextOSClassType(family, osType, endianId);

         default:
            return new MTextOSClassType(OSFamily.UNKNOWN, osType, endianId);
      }
   }

   /**
    * A null name gives UNKNOWN. Matching is by upper-case prefix, so "SunOS 5.11" gives SOLARIS
    * and "hp-ux" gives HPUX.
    */
   protected static OSType getOSType(String osName)
   {
      String upper = osName;
      if (upper == null)
      {
         return OSType.UNKNOWN;
      }
      upper = upper.toUpperCase();

      if (upper.startsWith("AIX"))
      {
         return OSType.AIX;
      }
      else if (upper.startsWith("SUNOS"))
      {
         return OSType.SOLARIS;
      }
      else if (upper.startsWith("HP-UX"))
      {
         return OSType.HPUX;
      }
      else if (upper.startsWith("LINUX"))
      {
         return OSType.LINUX;
      }
      else if (upper.startsWith("WIN"))
      {
         return OSType.WINDOWS;
      }

      return OSType.UNKNOWN;
   }

   /**
    * Only the exact words "little" and "big", ignoring case, are recognised. Null or any other
    * text, such as "LittleEndian", gives UNKNOWN.
    */
   public static Endian getCPUEndian(String endian)
   {
      if ("little".equalsIgnoreCase(endian))
      {
         return Endian.LITTLE;
      }
      else if ("big".equalsIgnoreCase(endian))
      {
         return Endian.BIG;
      }

      return Endian.UNKNOWN;
   }
}
