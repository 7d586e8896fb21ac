package de.dorrevia.mtext.resource;

import java.util.Locale;

/**
 * Contains several utility functions for resource types.
 *
 */
public class ResourceTypeUtil
{
   private ResourceTypeUtil()
   {    
   }
   
   /**
    * Get the resource class that implementes the given resource type.
    * 
    * @param resourceType 
    *    type of the resource
    * @return
    *    class of the resource
    */
   public static Class<? extends IResource> getResourceClass(ResourceType resourceType)
   {
      // Switching on a null resourceType throws a NullPointerException before any case is tried.
      switch (resourceType)
      {
         case PROJECT:
            return IProjectResource.class;
         case MODEL_PREVIEW:
            return IModelPreviewResource.class;
         case IMAGE:
            return IImageResource.class;
         case CONFIGURATION:
            return IConfigurationResource.class;            
         case DATA_MODEL:
            return IDOMResource.class;
         case MODEL_SEARCH_TREE:
            return IDOMResource.class;
         case DOCUMENT_SEARCH_TREE:
            return IDOMResource.class;
         case DATA_MAPPING:
            return IMappingResource.class;
         case DATA_SPLITTING:
            return IDOMResource.class;
         case DATA_SOURCE:
            return IDOMResource.class;
         case GENERIC:
            return IGenericResource.class;
         case GENERIC_NOT_CACHED:
            return IGenericResource.class;
         // Both document container types share one resource class.
         case DOCUMENT_CONTAINER:
         case TONIC_DOCUMENT_CONTAINER:
            return IDocumentResource.class;
         case METADATA_CONTAINER:
            return IDocumentResource.class;
         case JAR:
            return IGenericResource.class;
         case VERSION_LIST:
            return IGenericResource.class;
         case TRANSLATION:
            return ITranslationResource.class;
         case PROPERTIES:
            return IPropertiesResource.class;
         case PAGE_LAYOUT:
            return IDOMResource.class;
         case FOLDER_HASH:
            return IFolderHashResource.class;
            
         // Every type not listed here, such as MODEL or DOCUMENT_DATA_BINDING, maps to
         // IDocumentResource.
         default:
            return IDocumentResource.class;            
      }
   }

   /**
    * Locale from translation filename.
    * 
    * @param filename 
    *    should have form [x+]_ll_CC_VV.mtxr2 where x for any character  
    * 
    * @return 
    *    locale with the extracted language and country, or <code>null</code>
    *    if the name contains no locale suffix
    */
   public static Locale localeFromTranslationFilename(String filename)
   {
      // With no '.' in the name, end is -1, the loop never runs and the result is null.
      int end = filename.lastIndexOf('.');
      
      String[] lng = new String[3];
      int idx;
      // end > 2 keeps charAt(end - 3) at index 0 or above. At most three "_xx" segments are read,
      // collected right to left, so lng[0] holds the last one. For "abc_de_DE.mtxr2", end starts
      // at 9, reads "DE", then "de", stops at 'a' with idx 2, and returns Locale("de", "DE").
      for (idx = 0; end > 2 && idx < 3 && filename.charAt(end - 3) == '_'; idx++, end -= 3)
      {
          lng[idx] = filename.substring(end - 2, end);
      }
      
      switch (idx) 
      {
          case 0:
              return null;
              
          case 1:
              return new Locale(lng[0]);
              
          case 2:
              return new Locale(lng[1], lng[0]);
              
          case 3:
              return new Locale(lng[2], lng[1], lng[0]);
              
          // Not reachable, because the loop stops at idx 3.
          default:
              return null;
      }
   }   
      
   /**
    * Extract resource name from translation filename.
    * 
    * <p>
    * Given: xxx\yyy_ll_CC_VV.mtxr2
    * <br>
    * Result: xxx\yyy
    * </p>
    * <p>
    * Given: xxx\###_ll_CC_VV.mtxr2
    * <br>
    * Result: xxx\###.mtxm
    * </p>
    * @param path 
    *    path of the translation file
    * 
    * @return 
    *    name of the resource that belongs to the translation resource name 
    */
   public static String resourceFromTranslationFilename(String path)
   {
      // This scan is the same as in localeFromTranslationFilename, so both methods agree on where
      // the locale suffix starts. end ends at the last character of the resource name.
      int end = path.lastIndexOf('.');
      
      // strip up to three locale suffixes of the form _xx
      for (int idx = 0; end > 2 && idx < 3 && path.charAt(end - 3) == '_'; idx++, end -= 3)
      {
      }
      
      // Only '\\' counts as a folder separator; a '/' stays part of the file name.
      int fldrEnd = path.lastIndexOf('\\');
      
      int start = fldrEnd < 0 ? 0 : fldrEnd + 1;      
      // A path ending in '\\' has no file name and is rejected.
      if (start >= path.length())
      {
          throw new IllegalArgumentException(path + " is not valid translation file name. (1)");
      }
      
      String file;
      // Names starting with '#' get ".mtxm" appended. For example, "xxx\\###_de_DE.mtxr2" becomes
      // "xxx\\###.mtxm".
      if (path.charAt(start) == '#')
      {    
         file = path.substring(start, end) + ".mtxm";
      }
      else
      {
         file = path.substring(start, end);
      }
      
      // The folder prefix is put back including its trailing '\\'.
      return fldrEnd > -1 ? path.substring(0, fldrEnd + 1) + file  : file;
   }   
   
   /**
    * @param resourceType
    * @return true if the given resourceType will have a localized Title
    */
   public static boolean isResourceWithLocalizedTitle(ResourceType resourceType)
   {
      // A null resourceType matches neither constant and yields false.
      if (!ResourceType.MODEL.equals(resourceType) && !ResourceType.DOCUMENT_DATA_BINDING.equals(resourceType))
      {
         return false;
      }
      
      // TODO For now only modeles and document data bindings will provide a localized title
      
      return true;
   }
}
