/*
 * Supplies the bundle that localizePathFormat reads: one entry whose key is the literal text
 * replaced in path formats and whose value replaces it.
 */
package de.dorrevia.mtext.util.regressiontool;

import java.util.ListResourceBundle;

public class RegressionToolConfigurationParserRes extends ListResourceBundle
{
  private static final String ReferenceDocuments = "ReferenceDocuments";
  
  private static final Object[][] contents = new String[][]
    { 
      { ReferenceDocuments, "ReferenceDocuments" }   
    };
  
  @Override
  protected Object[][] getContents()
  {
    return contents;
  }
  
  
}
