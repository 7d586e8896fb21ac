/*
 * Holds one .USES declaration: a model resource, an optional path inside it, the provider
 * variable, an instance kind and optional deprecation text. Identity covers only resource, path
 * and provider; kind and deprecation do not affect equals or hashCode. toString renders the
 * declaration text, and getRootNode derives a dotted root name.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;

public class UsesData
{
   private String mModelResource;
   private String mModelPath;
   private VariableName mProvider;
   private UsesInstance mKind;
   private String mDeprecation;

   public UsesData(String modelResource, String modelPath, VariableName provider,
      UsesInstance kind)
   {
      this(modelResource, modelPath, provider, kind, null);
   }

   public UsesData(String modelResource, String modelPath, VariableName provider,
         UsesInstance kind, String deprecation)
   {
      mModelResource = modelResource;
      mModelPath = modelPath;
      mProvider = provider;
      mKind = kind;
      mDeprecation = deprecation;
   }

   public String getModelResource()
   {
      return mModelResource;
   }

   public String getModelPath()
   {
      return mModelPath;
   }

   public VariableName getProvider()
   {
      return mProvider;
   }

   public UsesInstance getKind()
   {
      return mKind;
   }

   /**
    * The provider is hashed, so changing it with setProvider alters the hash of an instance
    * already kept in a hash-based collection.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + (mModelPath == null ? 0 : mModelPath.hashCode());
      result = prime * result + (mModelResource == null ? 0 : mModelResource.hashCode());
      result = prime * result + (mProvider == null ? 0 : mProvider.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      final UsesData other = (UsesData) obj;
      if (mModelPath == null)
      {
         if (other.mModelPath != null)
            return false;
      }
      else if (!mModelPath.equals(other.mModelPath))
         return false;
      if (mModelResource == null)
      {
         if (other.mModelResource != null)
            return false;
      }
      else if (!mModelResource.equals(other.mModelResource))
         return false;
      if (mProvider == null)
      {
         if (other.mProvider != null)
            return false;
      }
      else if (!mProvider.equals(other.mProvider))
         return false;
      return true;
   }

   /**
    * Takes the part after the last backslash, drops a trailing .datamodel, and appends a dot and
    * the path unless the resource is Metadata in any letter case. mModelResource must be non-null.
    * Example: resource models\Order.datamodel with path Items gives Order.Items.
    */
   public String getRootNode()
   {
      StringBuilder result = new StringBuilder();
      int idx = mModelResource.lastIndexOf('\\');
      if (idx > -1)
         result.append(mModelResource.substring(idx + 1));
      else
         result.append(mModelResource);
      // The suffix is tested on the full resource, but it is also the end of the kept tail, so
      // trimming the result removes exactly that suffix.
      if (mModelResource.endsWith(".datamodel"))
         result.setLength(result.length() - ".datamodel".length());
      
      if (mModelPath != null && mModelPath.length() > 0
            && !"Metadata".equalsIgnoreCase(mModelResource))
      {
         result.append('.');
         result.append(mModelPath);
      }
      return result.toString();
   }

   @Override
   public String toString()
   {
      // Example: resource Order.datamodel, path Items and provider p give .USES
      // Order.datamodel:Items AS p; a null or empty path omits the colon part.
      StringBuffer result = new StringBuffer();
      result.append(".USES ");
      result.append(mModelResource);
      if (mModelPath != null && mModelPath.length() > 0)
      {
         result.append(':');
         result.append(mModelPath);
      }
      result.append(" AS ");
      result.append(mProvider);
      return result.toString();
   }

   public void setProvider(VariableName provider)
   {
      this.mProvider = provider;
   }

   public boolean isDeprecated()
   {
      // Null and empty text both mean not deprecated.
      if (mDeprecation != null && mDeprecation.length() > 0)
         return true;
      return false;
   }

   public String getDeprecation()
   {
      return mDeprecation;
   }
}
