/*
 * Declares index-based access to a preview's page views, documents and locations, lookup of the
 * document shown on a page, a Point selection with getter and setter, and clone().
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IPreviewDocument;

public interface IPreviewView 
{

  public IPreviewDocument getDocumentAtPage(int pageIndex);

  public IPreviewPageView getPageView(int i);

  public IPreview getPreview();

  public int getDocumentCount();

  public IPreviewDocumentView getDocument(int i);

  public Point getSelection();
  
  public void setSelection( Point point );

  public int getPageCount();

  public Point getLocation(int i);

  public Object clone();

}
