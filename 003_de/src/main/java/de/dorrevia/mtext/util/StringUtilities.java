package de.dorrevia.mtext.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**Helper methods to search, compare or modifying String objects.
 * Extends this Class by building your projekt dependent
 * methods.
 */
public class StringUtilities
{
	
	/** Result of a String search with method {@link #contains(String[], String, boolean, StringSearchType)}
	 */
	public static enum StringSearchType {NORMAL, START_WITH, END_WITH};
	
	/**
	 * Alternation order matters: "\r\n" is tried first, so a CRLF pair counts as one separator
	 * rather than two.
	 */
	public final static Pattern LINE_SEPARATOR_PATERN = Pattern.compile("\\r\\n|\\n|\\r");
	
	/** Diese Methode ist eine sichere alternative für String.equals() mit allen Wertekombinationen.
	 *  Sie geht nicht von einem String aus, der.equals aufgerufen werden kann, daher kennt sie keine 
	 *  NullPointerException wenn '<value>.equals(null)' erfolgt. 
	 */
	static public boolean equals(String p1, String p2)
	{
		boolean result;
		
		// Identity check also covers both arguments being null, which count as equal.
		if(p1 == p2)
			result = true;
			else
			if(p1 == null || p2 == null)
				result = false;
				else
				result = p1.equals(p2);
		return result;
	}
	
	/** This method compare if two Strings have the same content.
	 * @param p1 first string
	 * @param p2 second string
	 * @param treatEmptyAsNull treat Objects with empty String as null.
	 */
	static public boolean equals( String p1
								, String p2
								, boolean treatEmptyAsNull
								)
	{
		boolean result;
		
		// Identity check also covers both arguments being null.
		if(p1 == p2)
			result = true;
			else
			{
			if(treatEmptyAsNull)
			{
				// With treatEmptyAsNull, null and "" are interchangeable, so equals(null, "",
				// true) is true.
				boolean p2Empty = p2 == null || p2.isEmpty();
				if(p1 == null || p1.isEmpty())
					result = p2Empty;
					else
					if(p2Empty)
						result = false;
						else
						result = p1.equals(p2);
			}	else
				if(p1 == null || p2 == null)
					result = false;
					else
					result = p1.equals(p2);
			}

		return result;
	}
	
	/** This method compare if two Strings have the same content with ignore case.
	 * @param p1 first string
	 * @param p2 second string
	 */
	static public boolean equalsIgnoreCase(String p1, String p2)
	{
		boolean result;
		
		if(p1 == p2)
			result = true;
			else
			if(p1 == null || p2 == null)
				result = false;
				else
				result = p1.equalsIgnoreCase(p2);
		return result;
	}
	
	/**Is String null or empty ("", length = 0).
	 * @param pValue String to check
	 */
	public static boolean isEmpty(final String pValue)
	{
		return pValue == null || pValue.isEmpty();
	}

	/**
	 * Check if the given string object is null or contains no or just blankspaces from left and right.
	 *
	 * @param str p - is a string-object
	 * @return boolean b - if string is null or empty
	 */
	public static final boolean isEmptyWithIgnoreWhiteSpace(final String str)
	{
		// trim() strips every char up to ' ', so control characters count as blank here too.
		return (str == null || str.isEmpty()) || str.trim().isEmpty();
	}
	
	/**Get lineseparator. 
	 */
	public static final String getLineSeparator()
	{
		String result = System.getProperty("line.separator");
		// Falls back to "\n" when the property is missing or empty, so callers never get null.
		if(isEmpty(result))
			result = "\n";
		return result;
	}

	/**Integer.toHexString() with lowercase characters.
	 * @param value to convert to digit in hex format.
	 * @return Hexadezimal representation with lowercase characters. 
	 */
	public static String intToHexString(int value)
	{
		// Negative values come out in two's complement, e.g. -1 gives "ffffffff".
		String pRet = Integer.toHexString(value);
		return pRet.toLowerCase();
	}
	
	/**Erstellt einen HexString aus den übergebenen Daten.
	 * @param b - Bytearray.
	 * @return ein String, der die Bytearraydaten repräsentiert.
	 */
	public static String byte2Hex(byte[] b)
	{
		StringBuffer buf = new StringBuffer(b.length*2);
		for(int tt = 0; tt < b.length; tt++)
		{
	        // The byte is promoted to int with sign extension, and the mask keeps only the high
	        // nibble. For example, 0xAB (-85) gives 0xA here and 0xB on the second pass, so the
	        // output is "ab".
	        int halfbyte = (b[tt] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do {
	            if ((0 <= halfbyte) && (halfbyte <= 9))
	                buf.append((char) ('0' + halfbyte));
	            else
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = b[tt] & 0x0F;
	        } while(two_halfs++ < 1);
		}
		return buf.toString();		
	}
	
	/**Fill up a given String to required length.
	 * @param text - a string as a sequence of characters
	 * @param length - required length of the new string
	 * @param fillChar - character to use to fill up the string
	 * @return string with required length 
	 */
	public static String fillToLength(String text, int length, char fillChar)
	{
		int textLength = text.length();
		// Pads on the left only, e.g. ("7", 3, '0') gives "007". Text already at or over the
		// length is returned unchanged, never truncated.
		if(textLength < length)
		{
			int count = length - textLength;
			StringBuffer sb = new StringBuffer(length);
			for(int i = 0; i < count; i++)
				sb.append(fillChar);
			sb.append(text);
			String result = sb.toString();
			
			return result;
		} else
			return text;
	}
		
    /**Get list of strings separated by default delimiter.
     * @param text string
     * @return list of strings, if no string or no elements an empty list
     */
    public static List<String> tokenizeStrings( String text)
    {
    	return tokenizeStrings(text, ",");
    }

    /**Get list of strings separated by given delimiter.
     * @param text string
     * @param delim one or more delimiter at one string
     * @return list of strings, if no or empty string an empty list
     */
    public static List<String> tokenizeStrings( String text
    										  , String delim
    										  )
    {
    	if(text == null)
    		return Collections.EMPTY_LIST;
    		
    	// Each character of delim is a separate delimiter, and empty tokens are dropped, so "a,,b"
    	// gives [a, b].
    	StringTokenizer stringTokenizer = new StringTokenizer(text, delim);
    	return tokenizeStrings(stringTokenizer);
    }

    /**Get list of strings by given stringTokenizer.
     * @param stringTokenizer tokenizer delivering the strings
     * @return list of strings, if no elements an empty list
     */
    public static List<String> tokenizeStrings( StringTokenizer stringTokenizer)
    {
		List<String> result = new ArrayList<String>();
		
		while(stringTokenizer.hasMoreElements())
		{
			String string = (String)stringTokenizer.nextElement();
			result.add(string);
		}
		return result;
    }
    
    /**Get each line of a text as a element of a list excluding the line separator.
     * Note: line separator between lines are same character sequence as used in the text: CR, LF or CRLF.
     * If the text ends with a newline the list contains a empty String.
     * @param text string
     * @return list of strings, if no or empty string an empty list
     */
    public static List<String> splitLines( String text)
    {
    	if(text == null)
    		return Collections.EMPTY_LIST;
    		
    	final char CR = '\r';
    	final char LF = '\n';
		StringBuilder line = new StringBuilder();
		ArrayList<String> result = new ArrayList<String>();
		int length = text.length();
		// skipLF makes an LF right after a CR part of the same break, so "a\r\nb" gives [a, b],
		// not [a, "", b].
		boolean skipLF = false;
		boolean lastNewLine = false;
		
		char c;
		for(int i = 0; i < length; i++)
		{
			switch(c=text.charAt(i))
			{
				case LF:
					if(!skipLF)
					{
						result.add(line.toString());
						line.setLength(0);
						lastNewLine = true;
					};
					skipLF = false;
					break;
					
				case CR:
					result.add(line.toString());
					line.setLength(0);
					skipLF = true;
					lastNewLine = true;
					break;
					
				default:
					line.append(c);
					lastNewLine = false;
					skipLF = false;
					break;
			}
		}
		
		// letzten Teilstring in Liste haengen
		if(lastNewLine || line.length() > 0)
			result.add(line.toString());
		return result;
   }

    /**Get map of tokens from a string by given delimiter.
     * Area between delimiter will be added as entry of map after '=' as value. If no '=' as seperator the name 
     * and the value will be the same.  
     * @param s string
     * @param delim one or more delimiter at one string
     * @return list of strings, if no or empty string an empty list
     */
    public static Map<String, String> tokenizeValues( String s
    												, String delim
    												)
    {
		if(s == null)
			return Collections.EMPTY_MAP;
			
		Map<String, String> result = new HashMap<String, String>();
		List<String> tokenizeStrings = tokenizeStrings( s, delim);
		for(String string : tokenizeStrings)
		{
			int indexOf = string.indexOf('=');
			String name, value;
			// The bound is >= 1 rather than >= 0, so a token starting with '=' becomes both key
			// and value unchanged. For example, "=x" maps "=x" to "=x", and "a=b=c" maps "a" to
			// "b=c".
			if(indexOf >= 1)
			{
				name = string.substring(0, indexOf);
				value = string.substring(indexOf + 1);
			} else
				name = value = string;
			// A repeated name overwrites the earlier entry.
			result.put( name, value);
		}
		
		return result;
    }

    /**Replace all characters which are not ASCII with the given replacement.
     */
    public static String replaceAllNonAscii(String s, String replaceToChar)
    {
    	return s.replaceAll("[^\\p{ASCII}]", Matcher.quoteReplacement(replaceToChar));
    }

    //TODO change name to replacePartition
    /**
     * Tausch eines Teilstrings durch den übergebenen Text.
     * @param string in dem ein Teil ersetzt werden soll.
     * @param replaceString einzusetzender String
     * @param beginIndex Index des ersten zu ersetzenen Zeichens (einschliesslich). 
     * @param endIndex Index des letzten zu ersetzenen Zeichens (ausschliesslich). 
     * @return neuer String
     */
    public static final String replaceSubstring( String string
						    					   , String replaceString
						    					   , final int beginIndex
						    					   , final int endIndex
						    					   )
    {
        StringBuffer pRet = new StringBuffer(string.length() + replaceString.length());
        // A beginIndex of 0 or less keeps nothing before the replacement. A negative endIndex
        // drops everything after it. Example: ("abcdef", "X", 2, 4) gives "abXef".
        if( beginIndex > 0 )
           pRet.append(string.substring( 0, beginIndex));
        pRet.append(replaceString);
        if( endIndex >= 0 )
        	pRet.append(string.substring(endIndex));
        return pRet.toString();
    }
    
    /**Entfernt alle Leerstellen und Tabs des Stringende.
     * @param strTrim String, von dem die Leerstellen am Ende gesäubert werden sollen.
     * @return  String, mit entfernten Leerstellen am Stringende
     */
    public static String rightTrim(final String strTrim)
	{
		// Only tabs and spaces are trimmed; other whitespace stays.
		final int invalid = '\t';
	    if (strTrim==null || strTrim.length()==0) return strTrim;
	    for (int cDt=strTrim.length()-1; cDt>=0; cDt--)
	    {
	        final char pC = strTrim.charAt(cDt);
	        if (pC!=invalid && pC!=' ')
		    {
		    	// Returns the same instance when nothing trails. A string of blanks only falls
		    	// through to "".
		    	if (cDt==strTrim.length()-1) 
		        	return strTrim;
	        	return strTrim.substring(0, cDt+1);
			}
	    }
	    return "";
	}
    
    /**Prüft ob der String mit einem der angegebenen Zeichen beginnt.
     * @param text string, das Anfangszeichen geprüft werden soll.
     * @param startChars Zeichen, welches mit dem Anfang des Strings verglichen werden soll.
     * @return false -> String beginnt nicht mit einem der angegebenen Zeichen, true andernfalls
     */
    public static boolean startWith( final String text, char... startChars)
    {
    	// Null or empty text never matches any start character.
    	if(isEmpty(text) == false)
    	{
    		final char c = text.charAt(0);
    		final int sizei = startChars.length;
    		for( int i = 0;i < sizei;i++)
    			if(c == startChars[i])
    				return true;
    	}
    	return false;
    }

    /**Prüft ob der String mit einem der übergebenen Anfangsstrings beginnt.
     * @param pText String, dessen Anfang mit Anfangsstring verglichen werden soll
     * @param startStrings zu vergleichende Anfangsstrings.
     * @return false -> String beginnt nicht mit einem der angegebenen Anfänge, true andernfalls
     */
    public static boolean startWith( final String pText, final String... startStrings)
    {
    	for(int i = 0, sizei = startStrings.length; i < sizei; i++)
    	{
    		// An empty start string matches any text. With no start strings the result is false.
    		if(pText.startsWith(startStrings[i]))
    			return true;
    	}
    	return false;
    }
    
    /**Prüft ob der String mit einem der übergebenen Anfangsstrings beginnt (nicht Groß/Kleinschreibung relevant).
     * @param pText String, dessen Anfang mit Anfangsstring verglichen werden soll
     * @param startStrings zu vergleichende Anfangsstrings.
     * @return false -> String beginnt nicht mit einem der angegebenen Anfänge, true andernfalls
     */
    public static boolean startWithIgnoreCase( final String pText, final String... startStrings )
    {
    	for(int i = 0, sizei = startStrings.length; i < sizei; i++)
    	{
    		if(pText.toLowerCase().startsWith(startStrings[i].toLowerCase()))
    			return true;
    	}
    	return false;
    }

    /**
     * Wird verwendet, um zu überprüfen ob ein String ein Scriptfeld ist bzw. mit { anfängt und mit } endet.
     * @param pValue String, mit dem überprüft werden soll ob es ein Script ist oder nicht
     * @return  boolean
     */
    public static boolean isInLineScript(String pValue)
    {
    	boolean isInLineScript = false;
    	if(pValue != null && pValue.startsWith("{") && pValue.endsWith("}"))
    		isInLineScript = true;
    	return isInLineScript;
    }

    /**
     * Diese Methode überprüft ob der String nur Zeichen bis einschliesslich Leerzeichen enthält (Leerzeichen, Tabs, Steuerzeichen)
     * @param pValue String, mit dem überprüft werden soll
     * @return  boolean true wenn nur solche Zeichen im String enthalten sind, ansonsten false
     */
    public static boolean isWhitespace(String pValue)
    {
        for(int i = 0; i < pValue.length(); i++)
        {
            // Anything at or below ' ' counts as whitespace here, control characters included. An
            // empty string yields true.
            if(pValue.charAt(i) > ' ')
                return false;
        }
        return true;
    }

    /**Check if a string start with a specified string ignoring the case.
     * @param value string to check its start with prefix
     * @param prefix prefix to compare with the value.
     * @return if prefix is same with start of value ignoring the case.
     */
    public static boolean startWithIgnoreCase(final String value, final String prefix)
    {
    	// fast case
    	if(value == prefix)
    		return true;
    	
    	// no prefix is equals
    	if(prefix == null)
    		return false;
    	
		// With exactly two String arguments, Java picks this overload over the varargs one. If
		// value is shorter than prefix, regionMatches returns false.
		boolean result = prefix.regionMatches(true, 0, value, 0, prefix.length());
		return result;
    }

    /**Check if a string end with a specified string ignoring the case.
     * @param value string to check its end
     * @param prefix postfix to compare with the value.
     * @return if postfix is same with end of value ignoring the case.  
     */
    public static boolean endWithIgnoreCase(final String value, String prefix)
    {
    	int prefixLength = prefix.length();
    	int valueLength = value.length();
    	// Guards the offset valueLength - prefixLength from going negative. For example, value
    	// "ab" with suffix "xab" returns false here.
    	if(valueLength < prefixLength)
    		return false;
    	boolean result = prefix.regionMatches(true, 0, value, valueLength - prefixLength, prefix.length());
    	return result;
    }

    /**Check if list contains a string if given string exists inside the list of strings.
     * @param strings strings to search for given string
     * @param value string to search
     * @param ignoreCase true -> Letter case will be ignored
     * @param searchType type of search: complete, begin or end string
     * @return true -> string exists in strings
     */
    public static boolean contains( String[] strings
    									  , String value
    									  , final boolean ignoreCase
    									  , final StringSearchType searchType
    									  )
    {
    	return contains(Arrays.asList(strings), value, ignoreCase, searchType); 
    }

    /**Check if list contains a string if given string exists inside the list of strings.
     * @param list list with strings to search for given string
     * @param value string to search
     * @param ignoreCase true -> Letter case will be ignored
     * @param searchType type of search: complete, begin or end string
     * @return true -> string exists in strings
     */
    public static boolean contains( final List<String> list
    									  , String value
    									  , final boolean ignoreCase
    									  , final StringSearchType searchType
    									  )
    {
    	// A null value never matches, whatever the list holds.
    	if(value == null)
    		return false;
    	
    	for(String string : list)
    	{
    		// The default branch handles NORMAL as a full-string comparison.
    		switch(searchType)
    		{
    			case START_WITH:
    				if(ignoreCase)
    				{
    					if(startWithIgnoreCase(string, value))
    						return true;
    				} else
    				if(string.startsWith(value))
    					return true;
    				break;
    				
    			case END_WITH:
    				if(ignoreCase)
    				{
    					if(endWithIgnoreCase(string, value))
    						return true;
    				} else
    				if(string.endsWith(value))
    					return true;
    				break;
    				
    			default:
    				if(ignoreCase)
    				{
    					if(string.equalsIgnoreCase(value))
    						return true;
    				} else
    				if(string.equals(value))
    					return true;
    		}
    	}
		return false;
    }

    /**Remove length characters starting at index begin from the string.
     */
    public static String deleteSubstring( String string
    									, int begin
    									, int length
    									)
    {
    	// Example: ("abcdef", 1, 2) gives "adef". The range must lie within the string.
    	String text = string.substring(0, begin) + string.substring(begin + length);
    	return text;
    }

    /**Regelung der Enum Namen auf einen bestimmten Format.
     * @param string - String of a Enum Element.
     * erster Buchstabe ist groß, die restlichen sind klein.
     * @return string in neuer Form
     */
    public static String toName(String string)
	{
    	if(string == null)
    		return null;
		final int length = string.length();
		if(length == 0)
			return "";
		if(length == 1)
			return string.substring( 0, 1).toUpperCase();
		// Example: "hELLO" gives "Hello". Both case conversions use the default locale.
		return string.substring( 0, 1).toUpperCase() + string.substring( 1).toLowerCase();
	}
    
    /**Make string from list splitted by a delimiter.
     * This is the opposite of a split as {@link String#split(String)}. 
     * @param strings list to get splitted dararimeter in string.
     * @param delimiter
     * @return string from list with splitted by a delimiter. If strings is empty, a empty string will be returned. 
     */
    public static String unsplit( List<String> strings
    							, final String delimiter
    							)
    {
    	StringBuffer result = new StringBuffer();
    	boolean nofirst = false;
    	for(String item : strings)
    	{
    		// The delimiter goes only between items, so [a, b, c] with "," gives "a,b,c" and an
    		// empty list gives "".
    		if(nofirst)
    			result.append(delimiter);
    			else
    			nofirst = true;
    		result.append(item);
    	}
    	
    	return result.toString();
    }
    
    /**Make string from list splitted by a delimiter.
     * This is the opposite of a split as {@link String#split(String)}. 
     * @param strings list to get splitted dararimeter in string.
     * @return string from list with splitted by a delimiter. If strings is empty, a empty string will be returned. 
     */
    public static String unsplit( List<String> strings
    							, char delimiter
    							)
    {
    	return unsplit(strings, String.valueOf(delimiter));
    }
    
    /**Replace all occurences of line separators with desired line separator string.
     * Line separators are: carriage return (CR), line feed (LF), or both (CRLF)
     * @parma string the input character sequence
     * @param newLineSeparator the replacement for all occurences of line separator
     * @return new string with replaced new line separators
     */
	public static String replaceLineSeparators( String string
											  , String newLineSeparator
											  )
	{
		Matcher matcher = LINE_SEPARATOR_PATERN.matcher(string);
		// When there is no separator at all, the input instance itself is returned without
		// copying.
		if(matcher.find() == false)
			return string;

		String result = matcher.replaceAll(newLineSeparator);
		return result;
	}

	/**Remove postfix in the end or end with. 
	 * @param string string
	 * @param suffix string in the end to remove if exists
	 * @return string with removed postfix, if not exists return value as input string
	 */
    public static String removeEnd( String string
    							  , String suffix
    							  )
    {
    	String result;
    	// An empty suffix always matches and removes zero characters.
    	if(string.endsWith(suffix))
    	{
    		result = removeEnd(string, suffix.length());
    	} else
    		result = string;
    	
    	return result;
    }
    
	/**Remove postfix in the end or end with. 
	 * @param string string
	 * @parma suffixlength length of suffix in the end of string to remove
	 * @return string without the last suffixlength characters 
	 */
    public static String removeEnd( String string
    							  , int suffixlength
    							  )
    {
    	// suffixlength must not exceed the string length.
    	String result = string.substring(0, string.length() - suffixlength);
    	return result;
    }

    /**Check if all characters of the string are valid for java identifiers.
     * @param value
     * @return true -> string contains identifier characters only, false -> otherwise
     * @see Character#isUnicodeIdentifierPart(char)
     */
    public static boolean isIdentifier(String value)
    {
    	// Checks identifier-part characters only, so "1a" passes, and an empty string yields true.
    	for(int i = 0; i < value.length(); i++)
    		if(Character.isUnicodeIdentifierPart(value.charAt(i)) == false)
    			return false;
    	
    	return true;
    }
    
}
