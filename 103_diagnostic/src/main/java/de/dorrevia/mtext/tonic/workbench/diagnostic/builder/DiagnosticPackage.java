/*
 * Writes a diagnostic zip: log files go under logs/ and workspace files under "workspace" plus
 * their full workspace path, each copied from a stream into one entry.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.builder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class DiagnosticPackage implements Closeable
{
   private final ZipOutputStream mTarget;

   public DiagnosticPackage(ZipOutputStream target)
   {
      mTarget = target;
   }

   /**
    * Closing the package closes the zip stream given to the constructor, which finishes the
    * archive.
    */
   @Override
   public void close() throws IOException
   {
      mTarget.close();
   }

   public void appendInfoFile(String name, File input) throws IOException
   {
      try (FileInputStream in = new FileInputStream(input))
      {
         appendStream("logs/" + name, in);
      }
   }

   /**
    * closeEntry runs in finally, so a failed copy still closes the entry before the next one
    * starts; the loop copies 4048-byte chunks until read returns -1 and skips empty reads.
    */
   private void appendStream(String entryName, InputStream in) throws IOException
   {
      try
      {
         ZipEntry entry = new ZipEntry(entryName);

         mTarget.putNextEntry(entry);

         byte[] buf = new byte[4048];

         int len;

         while (((len = in.read(buf)) > -1))
         {
            if (len > 0)
            {
               mTarget.write(buf, 0, len);
            }
         }
      }
      finally
      {
         mTarget.closeEntry();
      }
   }

   /**
    * getContents(true) reads the file even when the workspace is out of sync with the file system;
    * a full path /Proj/a.txt becomes the entry workspace/Proj/a.txt.
    */
   public void appendWorkspaceFile(IFile file) throws IOException, CoreException
   {
      try (InputStream in = file.getContents(true))
      {
         appendStream("workspace" + file.getFullPath().toString(), in);
      }
   }
}
