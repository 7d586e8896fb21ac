package de.dorrevia.mtext.docstore.classloader;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * Examines a project for Java clases and provides its class path entries.
 *
 * <p>
 * Only bundled Jar files in the project are taken for the class paths.
 *</p>
 *
 * <p>
 * Jar files in nested project are ignored.
 * </p>
 */
public class ProjectClassPathBuilder
{
   /**
    * Filled once by the constructor; getClassPathEntries returns this same array, and its order is
    * the class path search order.
    */
   private URI[] mClassPathEntries;

   /** Size of internal buffer for Input-Output operations. */
   private static final int IO_BUFFER_SIZE = 4096;

   /**
    * Copies all bytes from an InputStream to an OutputStream
    * @param in inputStream
    * @param out outputStream
    * @throws IOException when and error occurs
    */
   private static void copy(InputStream in, OutputStream out) throws IOException
   {
      // Only the first read bytes of each chunk are written, because a read may fill the buffer
      // partly. Neither stream is closed here.
      byte[] buffer = new byte[IO_BUFFER_SIZE];
      int read;

      while ((read = in.read(buffer)) != -1)
      {
         out.write(buffer, 0, read);
      }
   }

   /**
    * When the constructor returns, the classpath entries are known and can be queried.
    *
    * @param resourceProvider the resource provider to work with
    * @param baseProject the base project. Must be a top-level project (not a nested project)
    * @throws IOException when an I/O error occurs
    * @throws ProviderException when an error occurs in the resource provider
    */
   @SuppressFBWarnings("SECPTI")
   public ProjectClassPathBuilder(IResourceProvider resourceProvider, FolderName baseProject)
      throws IOException, ProviderException
   {
      // Passes no validAt date to the provider.
      this(resourceProvider, baseProject, null);
   }

   /**
    * When the constructor returns, the class path entries are known and can be queried.
    *
    * @param resourceProvider the resource provider to work with
    * @param baseProject the base project. Must be a top-level project (not a nested project)
    * @param validAt determine store state with the given date and time
    * @throws IOException when an I/O error occurs
    * @throws ProviderException when an error occurs in the resource provider
    */
   @SuppressFBWarnings("SECPTI")
   public ProjectClassPathBuilder(IResourceProvider resourceProvider, FolderName baseProject, Date validAt)
      throws IOException, ProviderException
   {
      // URL-encoding keeps the GUID to one directory name, e.g. "a/b" becomes "a%2Fb", so it
      // cannot add path levels under the temp directory.
      String safeGuid = URLEncoder.encode(resourceProvider.getGUID(), "UTF-8");

      String safeUser = URLEncoder.encode(System.getProperty("user.name"), "UTF-8");

      File sysTempDir = new File(System.getProperty("java.io.tmpdir"));
      // One cache directory per user and provider GUID. It is reused by later builders because
      // files are only written when absent.
      File root = new File(sysTempDir, "MtxLib" + safeUser + "_" + safeGuid);
      if (!root.exists())
      {
         // Double-checked creation. The interned name gives every builder for the same GUID the
         // same monitor in this JVM. mkdirs returns false for a directory that already exists,
         // hence the second exists check.
         synchronized (root.getName().intern())
         {
            if (!root.exists() && !root.mkdirs())
               throw new IOException("Failed to create temp dir named " + root.getAbsolutePath());
         }
      }
      // The temp folder may be shared, so another user could have made this directory and put
      // JARs in it. Only the owner may change the permissions of the directory itself (not of a
      // link to it), so this fails for such a directory and keeps this user's own one private.
      PosixFileAttributeView rootView = Files.getFileAttributeView(root.toPath(), PosixFileAttributeView.class,
         LinkOption.NOFOLLOW_LINKS);
      if (rootView != null)
         rootView.setPermissions(PosixFilePermissions.fromString("rwx------"));

      // Entries keep the provider's listing order.
      List<File> files = getClassPathFiles(baseProject, resourceProvider, root, validAt);

      mClassPathEntries = new URI[files.size()];
      int i = 0;
      for (File file : files)
      {
         mClassPathEntries[i++] = file.toURI();
      }
   }

   /**
    * Get all needed classpath entries of this application. A classpath entry is
    * a jar file name or a directory.
    *
    * @return the class path entries
    */
   public URI[] getClassPathEntries() throws ProviderException, IOException
   {
      return mClassPathEntries;
   }

   /**
    * Compose the local file name for a resource. The change date, if known,
    * is appended to the name.
    *
    * @param resourceInfo the resource information
    * @return The composed file name in the local cache directory.
    */
   private String composeFileName(ResourceInfo resourceInfo)
   {
      // Backslashes become the platform separator, so nested resource names turn into
      // subdirectories of root.
      String name = resourceInfo.getFullName().getFullName();
      name = name.replace('\\', File.separatorChar);
      Date changeDate = resourceInfo.getChangeDate();
      // %tQ gives the change date as milliseconds since the epoch. A changed resource therefore
      // gets a new file name, and an existing file counts as current.
      String suff = changeDate == null ? "" : String.format("%tQ", changeDate);
      // For a JAR the extension is cut at the last dot and re-added after the suffix, e.g.
      // "lib\x.jar" changed at 1000 ms becomes "lib/x1000.jar". A JAR name must contain a dot.
      if (resourceInfo.getResourceType() == ResourceType.JAR)
         return String.format("%s%s.jar", name.substring(0, name.lastIndexOf('.')), suff);
      else
         return name.concat(suff);
   }

   /**
    * Create a local file with the contents of one resource object.
    *
    * @param file the file to create
    * @param resourceInfo the resource information
    * @param resourceProvider the resource provider to use
    * @throws IOException when an I/O error occurs
    * @throws ProviderException when an error occurs in the resource provider
    */
   private void createFileFromResource(File file, ResourceInfo resourceInfo, IResourceProvider resourceProvider)
      throws ProviderException, IOException
   {
      // Only StreamSource content is written. For any other Source kind no file is created here.
      IResource resource = resourceProvider.loadResource(resourceInfo.getBase(), resourceInfo.getName(), ResourceType.JAR);
      Source source = resource.getSource();
      if (source instanceof StreamSource)
      {
         InputStream inputStream = ((StreamSource)source).getInputStream();
         try
         {
            // Needed because composed names can contain directory levels.
            file.getParentFile().mkdirs();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file))
            {
               copy(inputStream, fileOutputStream);
            }
            catch (IOException e)
            {
               file.delete();
               throw e;
            }
         }
         finally
         {
            inputStream.close();
         }
      }
   }

   /**
    * Get all Jar files of the given project as local files.
    * Jar files in embedded folders are ignored.
    *
    * @param baseProject the base project. Must be a top-level project (not a nested project). Can be null for main project
    * @param resourceProvider the resource provider to work with
    * @param root the local directory the files are stored in
    * @param validAt determine store state with the given date and time
    * @return List with all usable jar files.
    * @throws IOException when an I/O error occurs
    * @throws ProviderException when an error occurs in the resource provider
    */
   @SuppressFBWarnings("SECPTI")
   private List<File> getClassPathFiles(FolderName baseProject, IResourceProvider resourceProvider,
      File root, Date validAt) throws ProviderException, IOException
   {
      List<ResourceInfo> resources = new ArrayList<>();
      resourceProvider.listResources(resources, baseProject, ResourceType.JAR, validAt);

      ArrayList<File> result = new ArrayList<>();
      int i = 0;
      while (i < resources.size())
      {
         ResourceInfo resourceInfo = resources.get(i);

         // JARs inside embedded folders (nested projects) are not put on the class path.
         if (!resourceInfo.getName().getFolderName().isEmbeddedFolder())
         {
            File file = new File(root, composeFileName(resourceInfo));
            if (!file.exists())
            {
               // One class-wide lock serializes writing for all builders in this JVM. The recheck
               // keeps a second thread from rewriting a file another thread has just finished.
               synchronized (ProjectClassPathBuilder.class)
               {
                  if (!file.exists())
                     createFileFromResource(file, resourceInfo, resourceProvider);
               }
            }
            // Added whether it was written now or found from an earlier run.
            result.add(file);
         }

         i++;
      }

      return result;
   }
}
