/*
 * Content subtype for package data; each constructor calls the matching Content constructor and
 * adds no state or behavior, so the type only marks content as a package.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;

import java.io.IOException;
import java.io.InputStream;

public class PackageContent extends Content {

  public PackageContent() {
  }

  public PackageContent(byte[] data) {
    super(data);
  }

  public PackageContent(byte[] data, Compression compress) {
    super(data, compress);
  }

  public PackageContent(InputStream input) throws IOException {
    super(input);
  }

  public PackageContent(InputStream inputStream, Compression compress)
      throws IOException {
    super(inputStream, compress);
  }

}
