package de.dorrevia.mtext.resource;

/**
 * A version of a resource.
 * 
 * <p>The version is defined by its name and a version number. A valid flag will invalidate 
 * the version of resource.</p> 
 */
public class ResourceVersion
{
   /**
    * Constant that specifies that the version number cannot be determined.
    */
   public static final long VERSION_NUMBER_UNKNOWN = -1;
   
   /**
    * All fields are final, so an instance never changes after construction.
    */
   private final DocumentName mName;
   
   private final long mVersion;
   
   private final boolean mValid;
   
   protected ResourceVersion(DocumentName name, long version, boolean valid)
   {
      super();
   
      mName = name;
      mVersion = version;
      mValid = valid;
   }
   
   /**
    * Create new version for a resource that has only one version.
    * 
    * @param name 
    *    of the resource 
    * @return 
    *    version object
    */
   public static ResourceVersion newSingleVersion(DocumentName name)
   {
      // Single and invalid versions both carry VERSION_NUMBER_UNKNOWN. Because equals ignores
      // mValid, newSingleVersion(n) equals newInvalidVersion(n).
      return new ResourceVersion(name, VERSION_NUMBER_UNKNOWN, true);
   }

   /**
    * Create new version that is invalid.
    * 
    * @param name 
    *    of the resource 
    * @return 
    *    version object
    */
   public static ResourceVersion newInvalidVersion(DocumentName name)
   {
      return new ResourceVersion(name, VERSION_NUMBER_UNKNOWN, false);
   }
   
   /**
    * Create new version object.
    * 
    * @param name 
    *    of the resource 
    * @param version 
    *    version number of the resource
    * @return 
    *    version object
    */
   public static ResourceVersion newVersion(DocumentName name,long version)
   {
      return new ResourceVersion(name, version, true);
   }
   
   /**
    * Get name of the resource that is represented by this version object.
    * 
    * @return 
    *    name of the resource
    */   
   public DocumentName getName()
   {
      return mName;
   }
   
   /**
    * Get version number represented by this instance.
    * 
    * @return 
    *    version of the resource
    */   
   public long getVersionNumber()
   {
      return mVersion;
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      
      result = prime * result + ((mName == null) ? 0 : mName.hashCode());
      // The cast keeps only the low 32 bits, so versions 1 and 4294967297 hash alike. equals still
      // tells them apart.
      result = prime * result + (int)mVersion;
      
      return result;      
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (obj == null)
      {
         return false;
      }
      // Exact class comparison means a subclass instance never equals a plain ResourceVersion with
      // the same name and number.
      if (getClass() != obj.getClass())
      {
         return false;
      }
      
      final ResourceVersion other = (ResourceVersion)obj;
      if (mName == null)
      {
         if (other.mName != null)
         {
            return false;
         }
      }
      else if (!mName.equals(other.mName))
      {
         return false;
      }
      // mValid is not compared, matching hashCode, which leaves it out too.
      if (mVersion != other.mVersion)
      {
         return false;
      }
      
      return true;
   }

   /**
    * Is the version valid?
    * 
    * @return
    *    <code>true</code> if this version is valid.
    */
   public boolean isValid()
   {
      return mValid;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // The format is name:number:valid, for example "<name>:-1:true" for a single version.
      StringBuilder result = new StringBuilder();
      result.append(mName);
      result.append(":");
      result.append(mVersion);
      result.append(":");
      result.append(mValid);
      
      return result.toString();
   }
}
