package de.dorrevia.moms.client.ocl.parser.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Tokenizer Utility functions. All functions are stateless.
 */
public class OCLTokenizerUtils
{
	/**
	 * Get next token or null if no token available.
	 * @param tokenizer
	 * @return Next token as string or null
	 */
    public static String nextToken(StringTokenizer tokenizer)
    {
        // Returns null instead of throwing NoSuchElementException, so callers can test for null to
        // detect the end of the input.
        if (tokenizer.hasMoreTokens())
        {
            return tokenizer.nextToken();
        }
        else return null;
    }
    
    /**
     * Concatenates all remaining tokens with the given delimiter.
     * @param tokenizer
     * @param delimiter
     * @return Concatenated string.
     */
    public static String concatenateLeftTokens(StringTokenizer tokenizer, String delimiter)
    {
    	StringBuffer buffer = new StringBuffer();
    	while (tokenizer.hasMoreTokens())
    	{
    		// The delimiter goes only between tokens: tokens "a","b" with "," give "a,b", and no
    		// tokens give "". StringTokenizer never yields empty tokens, so the buffer is
    		// non-empty after the first append.
    		if (buffer.length() > 0 ) buffer.append(delimiter);
    		buffer.append(tokenizer.nextToken());
    	}    		
    	return buffer.toString();
    }
    
    /**
     * Splits the given string at the '=' sign and returns a hash map
     * containing a parameter and a value.
     * @param token 
     * @return Hash map
     */
    public static Map<String, String> resolveParameterValue(String token)
    {
        // With this version, we are not allowed to have blank signs before and or after '=' sign.
        Map<String, String> map = new HashMap<String, String>();
        // Only the first '=' splits, so "a=b=c" gives {a="b=c"}. A token without '=' gives an
        // empty map, and a null token throws.
        int delimiterPos = token.indexOf("=");
        if (delimiterPos != -1 )
        {
            String parameter = token.substring(0, delimiterPos);
            String value = token.substring(delimiterPos + 1, token.length());
            map.put(parameter, value);
        }
        return map;
    }
    
    /**
     * Splits the given string at the '=' sign and returns a hash map containing
     * all parameters and values. Whitespace is allowed and handled correctly.
     * @param tokenizer
     * @param token
     * @return Hash map
     */
    public static Map<String, String> resolveParameterValueAllowBlanks(StringTokenizer tokenizer, String token)
    {
        // In this version blanks are allowed so we have to scan separated token.
        
        // Line containing concatenated parameter & value pair.
        String tokenToParse = null;
        Map<String, String> map = new HashMap<String, String>();
        // Both names refer to the same map object, so every failure path returns an empty map,
        // never null.
        Map<String, String> nullMap = map;
        if (token.indexOf("=") != -1)
        {
            // Parameter or value has been given.
            if (token.endsWith("="))
            {
                // Parameter without value. Value in next token if available.
                String nextToken = nextToken(tokenizer);
                // We don't care here about parameters without values.
                // Construct line containing parameter.
                if (nextToken != null) tokenToParse = token + nextToken;
            }
            else
            {
                // Whole pair has been given
                tokenToParse = token;
            }
        }        
        else
        {
            // Parameter has been given. Look for delimiter in the next token.
            String nextToken = nextToken(tokenizer);
            if (nextToken != null)
            {
                // A lone "=" token consumes one more token for the value. "a", "=", "b" yields
                // {a=b}. A following token that neither is nor starts with '=' is still consumed
                // from the tokenizer and dropped.
                if (nextToken.equals("="))
                {
                    token += nextToken;
                    // Delimiter has been found. Look for value in next following token.
                    // Construct line containing parameter.
                    nextToken = nextToken(tokenizer);
                    // If no token follows "=", tokenToParse stays null and the result is empty,
                    // although the parameter and "=" were already consumed.
                    if (nextToken != null) tokenToParse = token + nextToken;
                }
                else if (nextToken.startsWith("="))
                {
                    // Construct line containing parameter & value pair from blank sensitive token
                    tokenToParse = token + nextToken;
                }
            }
        }
        if (tokenToParse != null)
        {
	        // StringTokenizer splits at every '=' and skips empty pieces. Unlike
	        // resolveParameterValue, "a=b=c" keeps only "b" as the value, and "=b" yields
	        // parameter "b" with no value, which gives an empty map.
	        StringTokenizer parameterValueTokenizer = new StringTokenizer(tokenToParse, "=");
	        String parameter = null;
	        String value = null;
	        
	        if ((parameter = nextToken(parameterValueTokenizer)) != null)
	        {
	            if ((value = nextToken(parameterValueTokenizer)) != null)       
	            {
	                map.put(parameter, value);
	                return map;
	            }
	            else
	            {
	                // Line only contains parameter. Throw it away.
	                return nullMap;
	            }
	        }
        }
        return nullMap;
    }
    
    /**
     * Splits the given string at the '=' sign and returns a hash map containing
     * all parameters and values. Whitespace is allowed and handled correctly.
     * @param tokenizer
     * @param token
     * @return Hash map
     */
    public static Map<String, String> resolveParameterValueAllowBlanksAndNoValue(StringTokenizer tokenizer, String token)
    {
        // In this version blanks are allowed so we have to scan separated token.
        
        // Line containing concatenated parameter & value pair.
        String tokenToParse = null;
        Map<String, String> map = new HashMap<String, String>();
        if (token.indexOf("=") != -1)
        {
            // Parameter or value has been given.
            if (token.endsWith("="))
            {
                // Parameter without value. Value in next token if available.
                String nextToken = nextToken(tokenizer);
                // Parameter without value is allowed, too.
                // Construct line containing parameter.
                if (nextToken != null)
                {
                	tokenToParse = token + nextToken;
                }
                else
                {
                	// A trailing "a=" with nothing after it is kept. Parsing then gives parameter
                	// "a" with a null value.
                	tokenToParse = token;
                }
            }
            else
            {
                // Whole pair has been given
                tokenToParse = token;
            }
        }        
        else
        {
            // Parameter has been given. Look for delimiter in the next token.
            String nextToken = nextToken(tokenizer);
            if (nextToken != null)
            {
                if (nextToken.equals("="))
                {
                    // tokenToParse is set to "a=" before looking ahead, so the parameter survives
                    // even when no value token follows.
                    tokenToParse = token = token + nextToken;
                    // Delimiter has been found. Look for value in next following token.
                    // Construct line containing parameter.
                    nextToken = nextToken(tokenizer);
                    if (nextToken != null) tokenToParse = token + nextToken;
                }
                else if (nextToken.startsWith("="))
                {
                    // Construct line containing parameter & value pair from blank sensitive token
                    tokenToParse = token + nextToken;
                }
            }
        }
        if (tokenToParse != null)
        {
	        StringTokenizer parameterValueTokenizer = new StringTokenizer(tokenToParse, "=");
	        String parameter = null;
	        String value = null;
	        
	        if ((parameter = nextToken(parameterValueTokenizer)) != null)
	        {
	        	// Use parameter or add including null value
	        	value = nextToken(parameterValueTokenizer);
	        	// The value may be null. HashMap accepts this, so callers must distinguish a null
	        	// value from an absent key.
	        	map.put(parameter, value);
	        }
        }
        return map;
    }
    
    /**
     * Parses given input for comma separated values and stores it either in a List (if multiple values are present
     * or as only entry if only one value is present.
     * @param token
     * @return List of the values.
     */
    public static List<String> parseCommaSeparatedValues(String token)
    { 
        List<String> list = new ArrayList<String>();
        // Now parse parameter values.
        if (token.indexOf(",") != -1)
        {
            StringTokenizer tokenizer = new StringTokenizer(token, ",");
            while (tokenizer.hasMoreTokens())
            {
                list.add(tokenizer.nextToken());
            }
        }
        else
        {
            list.add(token);
        }
        return list;
    }
}
