/*
 * Adds export settings to the print configuration, each kept under its own key in the inherited
 * store: stylesheet, destination name, a document-structure result buffer, an internal-structure
 * flag, editor mode and the requested pages. Most accessors read or write a single key with a
 * default. getRequestedPage accepts several stored shapes and converts each one into a PageRange.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.clientserver.IExportDocumentConfiguration;
import de.dorrevia.mtext.editor.model.PageRange;

import java.awt.Point;

public class ExportDocumentConfiguration extends PrintConfiguration implements IExportDocumentConfiguration
{
  public String getStyleSheet()
  {
    return getStringValue("stylesheet", null);
  }
	
  public void setStyleSheet(String value)
	{
		put("stylesheet", value);
	}

	/**
	 * @return the destination name
	 */
	public String getDestinationName()
	{
		return getStringValue("destinationName", null);
	}

  public void setDestinationName(String destination) 
  {
    put("destinationName", destination);
  }

  /**
   * A stored StringBuilder is returned itself, so appending to it changes the configured result. A
   * stored String is wrapped in a new builder that is detached from the store.
   */
  public StringBuilder getDocumentStructureResult()
  {
    Object value = get("exportDocumentStructure");
    if (value instanceof StringBuilder)
    {
      return (StringBuilder) value;
    }
    if (value instanceof String)
    {
      return new StringBuilder((String) value);
    }
    return null;
  }

  public void setDocumentStructureResult(StringBuilder result) 
  {
    put("exportDocumentStructure", result);
  }

  public PageRange getRequestedPage() 
  {
    // Supported shapes are String, Integer, PageRange, int[], Object[] and Point. Any other type,
    // including a Long at the top level, yields null.
    Object value = get("requestedPage");
    if (value != null)
    {
      if (value instanceof String)
      {
        // The text is parsed by the PageRange constructor.
        return new PageRange((String) value);
      }
      else if (value instanceof Integer)
      {
        int page = ((Number) value).intValue();
        // A single page n becomes the range n to n.
        return new PageRange(page, page);
      } 
      else if (value instanceof PageRange)
      {
        return (PageRange) value;
      } 
      else if (value instanceof int[])
      {
        // Each page is added to an initially empty range, with Integer.MAX_VALUE as the second
        // argument of add.
        PageRange result = new PageRange("");
        for (int page: (int[]) value)
        {
          result = result.add(page, Integer.MAX_VALUE);
        }
        
        return result;
      } 
      else if (value instanceof Object[])
      {
        // Integer[] and other object arrays land here. Numbers add single pages and Points add
        // x-to-y ranges; other elements are skipped. For example, {3, Point(5,7)} adds page 3 and
        // then pages 5 to 7.
        PageRange result = new PageRange("");
        for (Object object: (Object[]) value)
        {
          if (object instanceof Number)
          {
            int p = ((Number) object).intValue();
            result = result.add(p, Integer.MAX_VALUE);
          }
          if (object instanceof Point)
          {
            Point d = (Point) object;
            result = result.add(new PageRange(d.x, d.y), Integer.MAX_VALUE);
          }
        }
        
        return result;
      } 
      else if (value instanceof Point)
      {
        Point p = (Point) value;
        return new PageRange(p.x, p.y);
      }
      
    }
    return null;
  }
	
	public boolean isInternalExportDocumentStructure() 
  {
    return getBooleanValue("internalExportDocumentStructure", false);
  }

  public void setInternalExportDocumentStructure(boolean internal) 
  {
    put("internalExportDocumentStructure", internal);
  }

   public void setRequestedPage(Integer requestedPage) 
  {
    put("requestedPage", requestedPage);
  }

  public void setRequestedPage(PageRange requestedPage) 
  {
    put("requestedPage", requestedPage);
  }

  public void setEditorMode(boolean editorMode) 
  {
    put("editorMode", editorMode);
  }
  
  public boolean isEditorMode()
  {
    return getBooleanValue("editorMode", false);  
  }

}
