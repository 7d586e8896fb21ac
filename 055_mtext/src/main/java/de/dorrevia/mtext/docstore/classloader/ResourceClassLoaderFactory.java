package de.dorrevia.mtext.docstore.classloader;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Maintain a class loader for a project-specific resource file classloader.
 */
public class ResourceClassLoaderFactory
{
   /**
    * One-entry memo of the last loader. The three fields below are written together only under the
    * write lock and compared under a lock.
    */
   private static final ReadWriteLock mLastClassLoaderLock = new ReentrantReadWriteLock();

   private static final Lock mLastClassLoaderReadLock = mLastClassLoaderLock.readLock();

   private static final Lock mLastClassLoaderWriteLock = mLastClassLoaderLock.writeLock();

   private static volatile ResourceURLClassLoader mLastClassloader;

   private static volatile ClassLoader mLastParentClassloader;

   private static volatile URI[] mLastClassUris;

   /************************
    *  static methods
    ************************/

   /**
    * @param resourceProvider the resource provider
    * @param baseProject the base project. Typically the main project, but can be any top-level project (not a nested project). Can be null for main project
    * @param parentClassLoader the parent ClassLoader
    * @return a ClassLoader
    * @throws IOException when an I/O error occurs
    */
   public static ClassLoader getInstance(IResourceProvider resourceProvider, FolderName baseProject,
      ClassLoader parentClassLoader) throws IOException
   {
      // Passes no validAt date.
      return getInstance(resourceProvider, baseProject, parentClassLoader, null);
   }

   /**
    * @param resourceProvider the resource provider
    * @param baseProject the base project. Typically the main project, but can be any top-level project (not a nested project). Can be null for main project
    * @param parentClassLoader the parent ClassLoader
    * @param validAt determine store state with the given date and time
    * @return a ClassLoader
    * @throws IOException when an I/O error occurs
    */
   public static ClassLoader getInstance(IResourceProvider resourceProvider, FolderName baseProject,
      ClassLoader parentClassLoader, Date validAt) throws IOException
   {
      try
      {
         // May be a cached builder shared with other threads.
         ProjectClassPathBuilder projectClassPathBuilder = ProjectClassPathBuilderFactory.getInstance(resourceProvider, baseProject, validAt);

         URI[] classUris = projectClassPathBuilder.getClassPathEntries();
         // Without JARs the parent is returned unchanged and the memo is not touched.
         if (classUris.length == 0)
         {
            return parentClassLoader;
         }

         ResourceURLClassLoader resourceURLClassLoader;

         // avoid creating a ResourceURLClassLoader if the same settings
         // where used the last time
         mLastClassLoaderReadLock.lock();

         try 
         {
            // Reuse requires equal URIs in the same order and the identical parent instance.
            if (sameAsLast(classUris) && 
                mLastParentClassloader == parentClassLoader)
            {
               return mLastClassloader;
            }
         } 
         finally 
         {
            mLastClassLoaderReadLock.unlock();
         }

         // Built outside both locks. Another thread may build an equal loader at the same time.
         resourceURLClassLoader = new ResourceURLClassLoader(toURLs(classUris),
            parentClassLoader);

         // Protect static variables with write lock
         mLastClassLoaderWriteLock.lock();
         try 
         {
            // we need to check again, bacause the values might change between read lock and write lock
            if (!sameAsLast(classUris) || 
                mLastParentClassloader != parentClassLoader)
            {
               // If another thread has stored equal settings meanwhile, its loader stays memoized
               // and this call still returns its own new loader.
               mLastClassloader = resourceURLClassLoader;
               mLastParentClassloader = parentClassLoader;
               mLastClassUris = classUris;
            }
         }
         finally 
         {
            mLastClassLoaderWriteLock.unlock();
         }
         
         return resourceURLClassLoader;
      }
      catch (MalformedURLException e)
      {
         // Callers see only IOException; the original exception is kept as the cause.
         throw new IOException(e);
      }
      catch (ProviderException e)
      {
         throw new IOException(e);
      }
      catch (IOException e)
      {
         throw new IOException(e);
      }
   }

   /**
    * Convert a list of URIs to a list URLs.
    * @param uris the list of URIs to convert
    * @return the converted list of URLs
    * @throws MalformedURLException when the URI could not be decoded
    */
   private static URL[] toURLs(URI[] uris) throws MalformedURLException
   {
      // Keeps the order of the URIs, which is the loader's search order.
      URL[] result = new URL[uris.length];

      for (int i = 0; i < uris.length; i++)
      {
         result[i] = uris[i].toURL();
      }

      return result;
   }

   /**
    * Check if the last settings to invoke getInstance is same as another URI array.
    * @param classUrls the isArray to test
    * @return true when the isArray is the same as last
    */
   private static boolean sameAsLast(URI[] classUrls)
   {
      // Null means no loader has been memoized yet. Callers hold the read or write lock while
      // calling.
      if (mLastClassUris == null)
      {
         return false;
      }

      if (mLastClassUris.length != classUrls.length)
      {
         return false;
      }

      for (int i = 0; i < classUrls.length; i++)
      {
         if (!classUrls[i].equals(mLastClassUris[i]))
         {
            return false;
         }
      }

      return true;
   }
}
