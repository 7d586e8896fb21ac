package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.editor.model.EditSet;

/**
 * Replaces special characters with placeholders of the form &lt;Axxxx&gt;
 * (4 hex digits) and restores them.
 */
public class SpecialCharacterEscaper
{
  //NOTE: For UTF-16 surrogate support we use only the BASIC MULTILINGUAL PLANE and therefore 4 hex digits always here...
  private final static String CARET_UNICODE = "<A005E>";
  /**
   * Every placeholder is seven characters long, '<', 'A', four hex digits and '>', which
   * unescapeSpecialCharacters relies on.
   */
  private final static String UNDERSCORE_UNICODE = "<A005F>";
  private final static String SEMICOLON_UNICODE = "<A003B>";
  private final static String HASH_UNICODE = "<A0023>";
  private final static String STARTING_DOT_UNICODE = "<A002E>";
  private final static String APOSTROPHE_UNICODE = "<A0027>";
  private final static String LEFT_ANGLE_BRACKET_UNICODE = "<A003C>";
  
  /**
   * Replaces the specific characters which cannot be used in an attribute value with unicode
   * placeholder strings.
   * NOTE: Since some database characters in upper regions are handled like surrogates we use only the basic multilingual
   * plane with 4 digit (instead of 5) to avoid problems with the databases
   * 
   * @param value value for which to replace the specific characters
   * @param escapeOptions bit flags of the characters which shall not be escaped
   * @param checkVariableNames whether variable and data provider names are kept unescaped
   * @return the value with all characters being illegal replaced with unicode chars
   */
  public static String escapeSpecialCharacters(String value, int escapeOptions, boolean checkVariableNames)
  {
  	if (value == null)
  		return null;
  	
  	// The builder is created only at the first substitution, so input needing none is returned as
  	// the same instance.
  	StringBuilder result = null;
  	
  	for (int i=0; i<value.length(); i++)
  	{
  	  char ch = value.charAt(i);
  	  String subst = null;
  	  // Bits of escapeOptions suppress escaping: 1 for '^', 2 for '_', 4 for ';', 8 for '#', 0x10
  	  // for a leading '.', 0x20 for an apostrophe and 0x40 for '<'.
  	  switch (ch)
  	  {
  		case '^':
  	      if ((escapeOptions & 1) == 0)
  	      	subst = CARET_UNICODE;
  	      break;
  	    case '_':
  	      if ((escapeOptions & 2) == 0)
  	      	subst = UNDERSCORE_UNICODE;
  	      break;
  	    case ';':
  	      if ((escapeOptions & 4) == 0)
  	      	subst = SEMICOLON_UNICODE;
  	      break;
  	    case '.':
  	      // A dot is escaped only at index 0.
  	      if (i == 0)
  	      {
            if ((escapeOptions & 0x10) == 0)
  	          subst = STARTING_DOT_UNICODE;
          }
  	      break;
  	    case '\'':
  	      if ((escapeOptions & 0x20) == 0)
  	      	subst = APOSTROPHE_UNICODE;
  	      break;
  	    case '#':
  	      if ((escapeOptions & 8) == 0)
  	      	subst = HASH_UNICODE;
  	      break;
  	    case '<':
  	      if ((escapeOptions & 0x40) == 0)
  	      	subst = LEFT_ANGLE_BRACKET_UNICODE;
  	      break;
  	    case '*':
  	      if (checkVariableNames)
  	      {
            StringBuilder variableName = new StringBuilder();
      	    // We always check at least the prefix of a variable name to prevent data misinterpretations
            int iNew = EditSet.resolveVariableName(value, i, variableName, null) - 1;
            if (iNew > i)
            {
            	// A valid variable name is taken over without escaping
            	if (result != null)
                  result.append(variableName.toString());
            	
            	i = iNew;
            	continue;
            }
  	      }
  	      break;
  	    case '$':
  	      if (checkVariableNames)
      	  {
  	        StringBuilder providerName = new StringBuilder();
      	    // We always check at least the prefix of a key-provider name to prevent data misinterpretations
  	        int iNew = EditSet.resolveDataProviderName(value, i + 1, providerName);
            if (result != null)
            {
              result.append(ch);
              result.append(providerName.toString());
            }
            // The '$' branch always continues, so '$' and any provider name following it are never
            // escaped, and the loop resumes at iNew.
            i = iNew - 1;
            continue;
      	  }
          break;
  	  }
  	  
  	  if (subst != null)
  	  {
  	  	if (result == null)
  	  	{
  	  		result = new StringBuilder(value.length() + 16);
  	  		if (i > 0)
  	  			result.append(value.substring(0, i));
  	  	}

  	  	result.append(subst);
  	  }
  	  else if (result != null)
  	  	result.append(ch);
  	}
  	
    return result == null ? value : result.toString();
  }
  
  /**
   * Restores for all occurrences of certain substrings the original
   * unicode characters.
   * 
   * @param value value for which to replace unicode characters with the original ones
   * @return the value with original characters
   */
  public static String unescapeSpecialCharacters(String value)
  {
  	if (value == null)
  		return null;

  	StringBuilder result = null;
  	for (int i=0; i<value.length(); i++)
  	{
  	  char ch = value.charAt(i);
  	  // i+6 < length keeps charAt(i+6) in range. Any "<A....>" with four hex digits is decoded,
  	  // including text that was never escaped, which is why '<' itself is escaped by default.
  	  if (ch == '<' && i+6 < value.length() && value.charAt(i+1) == 'A' && value.charAt(i+6) == '>')
  	  {
  	  	try
  	  	{
          int c = Integer.valueOf(value.substring(i + 2, i + 6), 16);

          if (result == null)
          {
            result = new StringBuilder();
            if (i > 0)
              result.append(value.substring(0, i));
          }

          result.append((char) c);
          // Together with the loop increment this skips the whole seven-character placeholder.
          i += 6;
          continue;
        }
        catch (NumberFormatException nfe)
        {
          // No placeholder; the character is kept as it is
        }
  	  }
  	  
  	  if (result != null)
  		result.append(ch);
  	}
  	
    return result == null ? value : result.toString();
  }
}
