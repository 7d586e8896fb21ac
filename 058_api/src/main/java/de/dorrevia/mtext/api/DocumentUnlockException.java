/*
 * Reports a failed unlock by document and folder name instead of a Document object; each
 * constructor hands a null document to DocumentException and stores both names locally.
 */
package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception to be thrown if a document could not being unlocked
 */
@SuppressWarnings("serial")
public class DocumentUnlockException extends DocumentException
{
  private final String mDocumentName;
  private final String mFolderName;
  
  public DocumentUnlockException(String message, String docName, String folderName)
  {
	super(message, null);
	mDocumentName = docName;
	mFolderName = folderName;
  }
  
  public DocumentUnlockException(String message, String docName, String folderName, Throwable reason)
  {
	super(message, null, reason);
	mDocumentName = docName;
	mFolderName = folderName;
  }

  public DocumentUnlockException(String message, String docName, String folderName, Collection reasons)
  {
    super(message, null, reasons);
    mDocumentName = docName;
    mFolderName = folderName;
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.api.DocumentException#getDocumentName()
   */
  @Override
  public String getDocumentName()
  {
    // Overrides the inherited accessor so the name from this class's constructor is returned.
    return mDocumentName;
  }

  public String getFolderName()
  {
    return mFolderName;
  }

  @Override
  public String toString()
  {
    String s = "";
    s = super.toString();
    // Either part is skipped when null, so folder f1 without a name yields the superclass text
    // plus " folder f1".
    if (mDocumentName != null)
      s += " in document " + getDocumentName();
    if (mFolderName != null)
      s += " folder "      + getFolderName();
    return s;
  }
}
