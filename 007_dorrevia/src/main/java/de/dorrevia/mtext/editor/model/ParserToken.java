/*
 * Pairs a ParserTokenType with optional string data that describes one expected part of an M/TEXT
 * command. The factory methods fix which data goes with which type, such as keywords, a pair of
 * range bounds or tab-stop keywords. The constructors are private, so instances come only from
 * these factories.
 */
package de.dorrevia.mtext.editor.model;

/**
 * This class is used for defining a token for parsing a M/TEXT command.
 */
public class ParserToken
{
    private final ParserTokenType mTokenType;
    private final String[] mExtraData;

    private ParserToken(ParserTokenType tokenType, String[] extraData)
    {
        mTokenType = tokenType;
        mExtraData = extraData;
    }

    private ParserToken(ParserTokenType tokenType)
    {
        this(tokenType, null);
    }

    public static ParserToken create(ParserTokenType tokenType) 
    { 
        return new ParserToken(tokenType); 
    }

    public static ParserToken create(ParserTokenType tokenType, String[] keywords) 
    { 
        return new ParserToken(tokenType, keywords); 
    }

    public static ParserToken createKeyword(String[] keywords)
    {
        return new ParserToken(ParserTokenType.KEYWORD, keywords);
    }

    public static ParserToken createRangeValue(int min, int max)
    {
        // Integer.MIN_VALUE and Integer.MAX_VALUE mean an open bound and become empty strings, so
        // createRangeValue(1, Integer.MAX_VALUE) stores {"1", ""}.
        String smin = min == Integer.MIN_VALUE ? "" : String.valueOf(min);
        String smax = max == Integer.MAX_VALUE ? "" : String.valueOf(max);
        return new ParserToken(ParserTokenType.VALUE_IN_RANGE, new String[] { smin, smax });
    }

    public static ParserToken createRangeValue(String min, String max)
    {
        return new ParserToken(ParserTokenType.VALUE_IN_RANGE, new String[] { min, max });
    }
    
    public static ParserToken createTabStop(String keyword)
    {
        return new ParserToken(ParserTokenType.TAB_STOPS, new String[]{keyword});
    }
    
    public static ParserToken createTabStop(String[] keywords)
    {
        return new ParserToken(ParserTokenType.TAB_STOPS, keywords);
    }

    public ParserTokenType getTokenTypes() { return mTokenType; }
    
    public String[] getExtraData()
    {
        return mExtraData;
    }
        
    /**
     * Joins the extra data with ", ", so {"A", "B"} gives "A, B". Tokens built by
     * create(tokenType) hold null data, so call this only on tokens that carry data.
     */
    String getExtraParamString()
    {
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < mExtraData.length; i++)
        {
            if(i > 0) result.append(", ");
            result.append(mExtraData[i]);
        }
        return result.toString();
    }
}
