/*
 * Converts a main content plus named entries into one binary value and back; decode fills the
 * given entries map and returns the main content.
 */
package de.dorrevia.mtext.docstore.content;

import java.util.HashMap;

public interface ContentStorage
{
  public static final String DEFAULT_ENTRY_NAME = "DEFAULT_ENTRY";
  
  public BinaryContentData endode(HashMap<String, AbstractContentData> entries,
      AbstractContentData mainContent) throws Content.ContentCompressionException;
  
  public AbstractContentData decode(HashMap<String, AbstractContentData> entries,
      BinaryContentData encodedData) throws Content.ContentCompressionException;
}
