package de.dorrevia.mtext.editor.dbbrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helper class to divide a string by multiple separators. The main
 * advantage of this class over the string tokenizer functionallity is the 
 * special handling of delimiters enclosed by double quotes.
 */
public class StringSplitter {
  /**
   * Constant to represent the white space character
   */
  private static final char VALUE_WHITE_CHAR = ' ';
  
  /**
   * Constant to represent the quotation mark character
   */
  private static final char VALUE_QUOTATION_MARK = '"';
  
  /**
   * Default delimiters: blank, comma, semicolon
   */
  private static final String VALUE_DEFAULT_DELIMITERS = " ,;";
  
  /**
   * Default delimiters, for which we always ignore more "accurencies" within
   * the string to be splitted.
   */
  private static final String VALUE_DEFAULT_MULTI_DELIMITERS = " ";

  /**
   * Extracts all string tokens by VALUE_DEFAULT_DELIMITERS
   */
  public static String[] split(String text) {
    return split(text, VALUE_DEFAULT_DELIMITERS);
  }
  
  /**
   * Extracts all string tokens by passed delimiters, comparable to <i>split</i>
   * of Java's string method. To prevent sequences of <i>delimiters</i> from 
   * generating empty tokens, sequences of characters within
   * VALUE_DEFAULT_MULTI_DELIMITERS are ignored.
   */
  public static String[] split(String text, String delimiters) {
    // The input is trimmed first, so outer blanks never produce tokens; null text throws
    // NullPointerException.
    String source = text.trim(); 
    String delims = (delimiters == null) ? 
                    VALUE_DEFAULT_DELIMITERS : delimiters;  
    
    List results = new ArrayList();
    // The last position, where we extracted a string:
    int next=0;
    boolean nested=false;
    
    for (int index = 0; index < source.length(); index++) {
      char value = source.charAt(index);
      
      // Quotes toggle a quoted state in which delimiters don't split. An unbalanced quote keeps
      // the rest of the text as one token.
      if (value == VALUE_QUOTATION_MARK)
        nested = !nested;
      
      // Only blanks collapse. "a,,b" gives "a", "", "b", while "a  b" gives "a", "b".
      if (delims.indexOf(value) >= 0 && !nested)
        next = extractStringIfNeeded(results, source, next, index, 
          VALUE_DEFAULT_MULTI_DELIMITERS.indexOf(value) >= 0);
    }
    
    // The final segment drops an empty remainder, so "a," gives only "a".
    extractStringIfNeeded(results, source, next, source.length(), true);
    
    String[] result = (String[])results.toArray(new String[results.size()]);
    return result;
  }
  
  /**
   * This method is used by split(String, String) to decide if a string segment
   * needs to be added to the result list.
   *@param eatEmpty if set to true, an empty segment is not added.
   *@return the start point of the next string within the source
   */
  private static int extractStringIfNeeded(List results, String source, 
                                           int next, int current,
                                           boolean eatEmpty) {
    if (next < current || (next == current && !eatEmpty)) {
      // extract ...
      String part = source.substring(next, current).replace(
                      VALUE_QUOTATION_MARK, VALUE_WHITE_CHAR);
      results.add(part.trim());
    }
    
    // Go after the delimiter:
    return current+1;
  }
}
