package de.dorrevia.mtext.workbench.common;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * A simple reader for an IDocument, which doesn't support cyclic marks.
 * 
 */
public class DocumentReader extends Reader {
  private final IDocument mDocument;

  private int mPosition;
  /**
   * The mark starts at 0, so reset without mark returns to the start. readAheadLimit is ignored
   * because the whole document stays reachable.
   */
  private int mMark;

  /**
   * Creates a new reader instance which wraps the IDocument instance
   * 
   * @param document
   *          instance to wrap
   */
  public DocumentReader(IDocument document) {
    if (document == null) {
      throw new NullPointerException("Null document instance passed to the DocumentReader");
    }
    this.mDocument = document;
  }

  @Override
  public void close() throws IOException {
  }

  @Override
  public void mark(int readAheadLimit) throws IOException {
    mMark = mPosition;
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public void reset() throws IOException {
    this.mPosition = mMark;
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    // Reads are clamped to the remaining characters. Example: length 10, position 8 and len 5 read
    // 2. At the end of the document -1 is returned. Reading zero characters returns 0.
    if (len == 0) return 0;
    len = Math.min(mDocument.getLength() - mPosition, len);
    if (len <= 0) {
      return -1;
    }
    String result = null;
    try {
      result = mDocument.get(mPosition, len);
    } catch (BadLocationException e) {
      // can not occur
      return -1;
    }
    mPosition += len;
    System.arraycopy(result.toCharArray(), 0, cbuf, off, len);

    return len;
  }

  @Override
  public int read() throws IOException {
    if (mPosition >= mDocument.getLength()) return -1;
    char result = 0;
    try {
      result = mDocument.getChar(mPosition);
    } catch (BadLocationException e) {
      return -1;
    }
    mPosition += 1;

    return result;
  }
}
