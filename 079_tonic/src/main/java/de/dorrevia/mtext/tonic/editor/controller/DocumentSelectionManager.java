/*
 * Keeps track of which document from a DocumentProvider is active, holding both the document and
 * its index in the provider's list, and moves between documents by index. setDocuments must be
 * called before setActiveDocument, because that method reads the provider's roots.
 * DocumentSelectionItem pairs a document with its index so it can be shown as a UI property value.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.ui.common.AbstractUIPropertyValue;

import java.util.List;

public class DocumentSelectionManager
  {
  public static class DocumentSelectionItem extends AbstractUIPropertyValue
    {
    private final Document mDocument;
    private final int mIndex;

    DocumentSelectionItem(Document document, int index)
      {
      mDocument = document;
      mIndex = index;
      }

    @Override
    public String toString()
      {
      if (mDocument == null)
        {
        return String.valueOf(mIndex);
        }
      // The label is the document id, or else the index; for example, a document with no id at
      // index 2 shows "2".
      return String.valueOf(mDocument.getId() == null ? mIndex : mDocument.getId());
      }

    @Override
    public String getPropertyName()
      {
      return toString();
      }

    @Override
    public Object getPropertyValue()
      {
      return mDocument;
      }
    }

  private DocumentProvider mDocumentProvider;
  private Document mDocument;
  private int mDocumentIndex;

  DocumentSelectionManager()
    {
    }

  public Document getActiveDocument()
    {
    return mDocument;
    }

  /**
   * Matches by root against getRoots, not by document identity, and the index counted along the
   * roots becomes the active index; if no root matches, it returns false and keeps the current
   * selection.
   */
  public boolean setActiveDocument(Document document)
    {
    int index = 0;
    Root activeDocRoot = document.getRoot();
    for (Root root : mDocumentProvider.getRoots())
      {
      if (root.equals(activeDocRoot))
        {
        mDocument = document;
        mDocumentIndex = index;
        return true;
        }
      index++;
      }
    return false;
    }

  public boolean openDocument(int index)
    {
    // The index is stored before the lookup, so a null entry changes the index but keeps the old
    // document and returns false.
    if (index > -1 && index < getDocumentCount())
      {
      mDocumentIndex = index;
      Document document = getDocument(index);
      if (document != null)
        {
        mDocument = document;
        return true;
        }
      }
    return false;
    }

  /**
   * At either end, openDocument rejects the index, so this returns false and the selection stays
   * as it is.
   */
  public boolean nextDocument()
    {
    return openDocument(mDocumentIndex + 1);
    }

  public boolean prevDocument()
    {
    return openDocument(mDocumentIndex - 1);
    }

  public void setDocuments(DocumentProvider documents)
    {
    mDocumentProvider = documents;
    // Tries the current index first, so the selection survives a provider swap where it can; for
    // example, index 3 with only 2 documents falls back to 0, and an empty provider throws.
    if (!openDocument(mDocumentIndex) && !openDocument(0))
      {
      throw new IllegalStateException("No available document to open");
      }
    }

  public DocumentProvider getDocumentProvider()
    {
    return mDocumentProvider;
    }

  private int getDocumentCount()
    {
    if (mDocumentProvider == null)
      {
      return 0;
      }
    return mDocumentProvider.getDocuments().size();
    }

  private Document getDocument(int idx)
    {
    if (mDocumentProvider == null)
      {
      return null;
      }
    List<Document> documents = mDocumentProvider.getDocuments();
    // An index at or beyond the list size gives null instead of throwing.
    return documents.size() > idx ? documents.get(idx) : null;
    }

  public void clear()
    {
    mDocumentProvider = null;
    mDocument = null;
    mDocumentIndex = 0;
    }
  }
