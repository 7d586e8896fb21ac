/*
 * Defines the contract for a block of content that can be streamed, written out, copied as bytes,
 * sized, and read or written through paired reader and writer objects.
 */
package de.dorrevia.mtext.docstore.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractContentData
{
   public abstract InputStream toStream();

   public abstract void writeTo(OutputStream output) throws IOException;

   public abstract byte[] getContent();

   public abstract long size();

   public abstract ContentDataWriter createWriter(String rootNodeName);

   public abstract ContentDataReader createReader();
}
