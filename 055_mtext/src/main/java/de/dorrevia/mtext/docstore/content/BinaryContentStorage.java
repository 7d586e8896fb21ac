/*
 * Packs a main content block and any named content blocks into one ZIP archive held in a
 * BinaryContentData, and unpacks such an archive back into a map. The main block is stored under
 * the fixed entry name DEFAULT_ENTRY. Other names lose a leading slash when written and regain one
 * when read, so a key "/images/a.png" comes back unchanged while "a.png" comes back as "/a.png".
 * Each block is held whole in memory.
 */
package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BinaryContentStorage implements ContentStorage
{
   /**
    * Creates a BinaryContentData instance and compresses the content
    * of all single ContentData instances into one ZIP stream.
    *
    * @return BinaryContentData the result
    */
   public BinaryContentData endode(HashMap<String, AbstractContentData> entries,
      AbstractContentData mainContent) throws Content.ContentCompressionException
   {
      // The archive is built entirely in memory, and its bytes are taken only after finish has
      // completed it.
      ByteArrayInputOutputStream o = new ByteArrayInputOutputStream();

      try
      {
         ZipOutputStream zipOutput = new ZipOutputStream(o);

         try
         {
            // Every entry uses maximum deflate compression.
            zipOutput.setLevel(9);
            zipOutput.setMethod(ZipOutputStream.DEFLATED);

            // A null main content still produces a DEFAULT_ENTRY with no bytes, so decode finds
            // the entry and returns content for it.
            appendToZip("DEFAULT_ENTRY", mainContent, zipOutput);

            if (entries != null)
            {
               for (Map.Entry<String, AbstractContentData> e : entries.entrySet())
               {
                  String entryName = e.getKey();
                  appendToZip(entryName, e.getValue(), zipOutput);
               }
            }

            // finish must run before the bytes are taken, because it writes the archive's trailing
            // directory; the close in the finally block comes too late for the returned array.
            zipOutput.finish();

            return new BinaryContentData(o.toByteArray());
         }
         finally
         {
            zipOutput.close();
         }
      }
      catch (IOException e)
      {
         throw new Content.ContentCompressionException(e);
      }
   }

   /**
    * Retrieves the content of the BinaryContentData and fills the ContentData instances
    * for all stored streams.
    *
    * @return BinaryContentData the ContentData for the DEFAULT_ENTRY. Can be null.
    * @throws Content.ContentCompressionException when an I/O error occurs
    */
   public AbstractContentData decode(HashMap<String, AbstractContentData> entries,
      BinaryContentData compressedContent) throws Content.ContentCompressionException
   {
      // Stays null when the archive has no DEFAULT_ENTRY; a null archive instead yields empty
      // content in the else branch.
      BinaryContentData mainContent = null;

      if (compressedContent != null)
      {
         try
         {
            try (ZipInputStream zin = new ZipInputStream(compressedContent.toStream()))
            {
               ZipEntry entry;
               while ((entry = zin.getNextEntry()) != null)
               {
                  // Directory entries carry no data and are skipped.
                  if (!entry.isDirectory())
                  {
                     String entryName = entry.getName();

                     if ("DEFAULT_ENTRY".equals(entryName))
                     {
                        // Reading from zin consumes only the current entry, because ZipInputStream
                        // reports end of stream at each entry's end; getNextEntry then moves on to
                        // the next one.
                        mainContent = new BinaryContentData(zin);
                     }
                     else
                     {
                        // Entries go into the caller's map and replace any existing value under
                        // the same key.
                        entries.put(normalizeEntryName(entryName),
                           new BinaryContentData(zin));
                     }
                  }
               }
            }
         }
         catch (IOException e)
         {
            throw new Content.ContentCompressionException(e);
         }
      }
      else
      {
         mainContent = new BinaryContentData(new byte[0]);
      }

      return mainContent;
   }

   /**
    * Restores the leading slash that appendToZip strips: "x/y" becomes "/x/y", and a name that
    * already starts with a slash is left unchanged.
    */
   private String normalizeEntryName(String name)
   {
      if (!name.startsWith("/"))
      {
         name = "/" + name;
      }

      return name;
   }

   private static void appendToZip(String entryName, AbstractContentData data,
      ZipOutputStream zipOutput)
         throws IOException
   {
      // Entry names are stored without a leading slash; decode adds it back through
      // normalizeEntryName.
      if (entryName.startsWith("/"))
      {
         entryName = entryName.substring(1);
      }
      ZipEntry entry = new ZipEntry(entryName);
      zipOutput.putNextEntry(entry);

      try
      {
         if (data != null)
         {
            data.writeTo(zipOutput);
         }
      }
      finally
      {
         // closeEntry runs even when writeTo throws, so the stream is not left inside an open
         // entry.
         zipOutput.closeEntry();
      }
   }
}
