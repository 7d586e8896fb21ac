/*
 * Base for editor elements that each own one mtext command line inside a source snippet and keep
 * that line in step with their properties. Subclasses supply generateLine and their property
 * tables. The text is cached in mLineText, cleared by modified(), and rebuilt lazily by
 * updateSnippet, which writes it into the snippet under the element's tag or removes the tagged
 * line when no text results. During a pass over elements, update and updateSourceCode share a
 * context map to drop repeated global values and keep lines in order. The other helpers format
 * values, positions, colours, fonts and name=value pairs for the generated text.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.CommandParameterParser;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.IPropertyValue;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;
import de.dorrevia.mtext.util.source.LeafSyntaxElement;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.util.source.SourceCodeLine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public abstract class AtomMTextSyntax extends LeafSyntaxElement
{
    /**
     * Characters that force quoting of a value in appendValue; the comma counts only for String
     * values, through needsAppos.
     */
    private final static char[] ALL_SEPARATORS = new char[]
	{       ' ', '$', '*', '\'', '\"',      ','};
    private final static char[] SEPARATORS = new char[]
	{       ' ', '$', '*', '\'', '\"'};

    private final static String BLANK = " ";

    private final static String ZERO = "0";

	private final static String APPOS = "'";

	private final static String QUOTE = "\"";

	private final MTextCommand mOperationCode;

	/**
	 * Where updateSnippet inserts a new line when no explicit point is passed; subclasses may
	 * change it, as AtomLocSyntax does with the top.
	 */
	private InsertionPoint mInsertAt = InsertionPoint.SNIPPET_BOTTOM;

    /**
     * Anchor object handed to the snippet together with mInsertAt; it stays null unless set.
     */
    private Object mInsertionTag;

	
	/**
	 * Shared by all subclasses, so numbers drawn from it are distinct across element types within
	 * one run.
	 */
	private static int mTagCounter = 0;

	/**
	 * Cached line text; null means generateLine must rebuild it on the next updateSnippet.
	 */
	private String mLineText;

    AtomMTextSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            MTextCommand operationCode, Object tag)
    {
        super(parent, snippet, tag);
        mOperationCode = operationCode;
        setTag(tag);

        // When built over an existing single-line snippet, its text becomes the cache and its
        // first line gets this element's tag, so updates write that text back until modified() is
        // called.
        if (snippet instanceof SingleLineSourceSnippet)
        {
        	SingleLineSourceSnippet singleLineSnippet = (SingleLineSourceSnippet)snippet;
			if (singleLineSnippet.size() > 0)
			{
				mLineText = singleLineSnippet.getText();
				singleLineSnippet.get(0).setTag(tag);
			}
        }
    }

    public MTextCommand getOperationCode()
	{
    	return mOperationCode;
	}

	public InsertionPoint getInsertAt()
	{
		return mInsertAt;
	}

	public void setInsertAt(InsertionPoint insertAt)
	{
		mInsertAt = insertAt;
	}

	public Object getInsertionTag()
	{
		return mInsertionTag;
	}

	public void setInsertionTag(Object insertionTag)
	{
		mInsertionTag = insertionTag;
	}

	public boolean updateSnippet()
	{
		return updateSnippet(true);
	}
	

	boolean updateSnippet(boolean fullUpdateAllowed)
	{
		return updateSnippet(fullUpdateAllowed, getInsertAt(), getInsertionTag());
	}

	boolean updateSnippet(boolean fullUpdateAllowed, InsertionPoint insertAt,
			Object insertionTag)
	{
		// Nothing is written while the element is loading or has no command code, so changes made
		// during loading leave the snippet alone.
		if (mOperationCode == null || isLoading())
			return false;

		ISourceSnippet snippet = getSnippet();
		if (snippet == null || !isValid())
			return false;

        // Text is generated only when the cache is empty, which is why subclasses call modified()
        // before updating.
        if (mLineText == null)
			mLineText = generateLine();

        // A null line, such as the one subclasses return when isEmpty is true, removes this
        // element's tagged line instead.
        if (mLineText != null)
            snippet.set(this, mLineText, getTag(), insertAt, insertionTag);
        else
            snippet.remove(getTag());

		return false;
	}

	/**
	 * Erzeugt die neue mtext-Codezeile fuer dieses Element.
	 * @return Neue mtext-Codezeile fuer dieses Element.
	 */
	abstract String generateLine();

    /**
     * Returns freshly generated text rather than the cache, so it reflects the current property
     * values.
     */
    public String toString()
    {
        return generateLine();
    }
	
	/**
	 * Equal only for the same concrete class with every listed property equal by equals, with null
	 * matching null; two .LOC elements with the same variable name compare equal.
	 */
	boolean comparePreviousValue(Object previous)
	{
		if (previous == null)
			return false;
		if (previous.getClass() != getClass())
			return false;

		AtomMTextSyntax other = (AtomMTextSyntax)previous;
		
		String[] properties = getPropertyNames();
		Object thisValue;
		Object otherValue;
		for (int i = 0; i < properties.length; i++)
		{
			thisValue = getPropertyValue(properties[i]);
			otherValue = other.getPropertyValue(properties[i]);

			if (thisValue == null)
			{
				if (otherValue != null)
					return false;
			}
			else
			{
				if (!thisValue.equals(otherValue))
					return false;
			}
		}
		
		return true;	
	}

	public void update(HashMap context)
	{
		Object tag = getTag();
		boolean global = isGlobalValue();

		// A global element whose value equals the one already recorded under its tag is a repeat,
		// so its line is removed. Otherwise the line is refreshed without a full update, and a
		// global element becomes the recorded value for later elements.
		if (global && comparePreviousValue(context.get(tag)))
			getSnippet().remove(tag);
		else
		{
			updateSnippet(false);
  			if (global)
  				context.put(tag, this);
		}
	}

	abstract boolean isGlobalValue();
	

	public void destroy()
	{
		getSnippet().remove(getTag());
	}

	String formatApposString(String value)
		{
			StringBuffer result = new StringBuffer();

			// Quotes only when the value contains a blank: "a b" gives 'a b', "ab" stays ab, and
			// null gives an empty string.
			boolean blank = value == null ? false : value.indexOf(' ') > -1;

			if (blank)
				result.append(APPOS);
			if (value != null)
				result.append(value);
			if (blank)
				result.append(APPOS);

			return result.toString();
		}
	
		void formatImgApposString(StringBuffer result, String value)
		{
			// Null is written as two apostrophes, an empty quoted value.
			if (value == null)
			{
				result.append(APPOS);
				result.append(APPOS);
			}
			else
			{
				String appos = APPOS;
				// A value containing an apostrophe is wrapped in double quotes instead, and any
				// double quotes inside it are deleted first, so it's "x" becomes "it's x" wrapped
				// in double quotes.
				if (value.contains(appos))
				{
					appos = QUOTE;
					int idx = value.indexOf(appos);
					if (idx > -1)
					{
						StringBuilder val = new StringBuilder(value);

						while (idx > -1)
						{
							val.deleteCharAt(idx);
							// The search resumes at the same index because deleteCharAt shifted
							// the following characters left.
							idx = val.indexOf(appos, idx);
						}
						value = val.toString();
					}
				}
				result.append(appos);
				result.append(value);
				result.append(appos);
			}
			
		}
	
		String formatImgApposString(String value)
		{
			StringBuffer result = new StringBuffer();

			formatImgApposString(result, value);
			
			return result.toString();
		}

	void formatImgInt(StringBuffer result, int value)
	{
		// Pads 0 to 9 to two digits: 7 gives 07, 12 stays 12, and negatives are not padded.
		if (value >= 0 && value < 10)
		    result.append(ZERO);

		result.append(value);
	}
	
	String formatImgInt(int value)
	{
		StringBuffer result = new StringBuffer();

		formatImgInt(result, value);
		
		return result.toString();
	}

	void formatImgPosition(StringBuffer result, Point position)
	{
		// Y comes before X, each padded, so a point with x 5 and y 12 gives "12 05".
		formatImgInt(result, position.getY());
		result.append(BLANK);
		formatImgInt(result, position.getX());
	}

	void formatImgPosition(StringBuffer result, DialogUnitPoint position)
	{
		// Dialog unit coordinates are appended unpadded, again Y before X.
		result.append(position.getY());
		result.append(BLANK);
		result.append(position.getX());
	}

	String formatImgFontStyle(int attributes)
	{
		// Letters follow the fixed order B, I, U, S, so bold underlined gives BU, and no style
		// gives an empty string.
		String fontStyle = "";

		if (FontStyle.hasStyle(attributes, FontStyle.FONT_STYLE_BOLD))
		    fontStyle += "B";
		if (FontStyle.hasStyle(attributes, FontStyle.FONT_STYLE_ITALIC))
		    fontStyle += "I";
		if (FontStyle.hasStyle(attributes, FontStyle.FONT_STYLE_UNDERLINED))
		    fontStyle += "U";
		if (FontStyle.hasStyle(attributes, FontStyle.FONT_STYLE_STRIKEOUT))
		    fontStyle += "S";

		return fontStyle;
	}
	
	String formatImgPosition(Point position)
	{
		StringBuffer result = new StringBuffer();

		formatImgPosition(result, position);
		
		return result.toString();
	}
	
	String formatImgPosition(DialogUnitPoint position)
	{
		StringBuffer result = new StringBuffer();

		formatImgPosition(result, position);
		
		return result.toString();
	}
	
    /**
     * Maps each named colour to its upper-cased name; the map is filled once, when the class
     * loads, from Color's name list.
     */
    private final static HashMap<Color, String> COLOR_NAMES = new HashMap<Color, String>();

    static
    {
    	Iterator it = Color.listColorNames();
    	while (it.hasNext())
    	{
    		String name = (String)it.next();
    		COLOR_NAMES.put(Color.colorByName(name), name.toUpperCase());
    	}
    }

    static String formatColor(Color color, String namePrefix)
    {
        if (color == null)
            return null;
        else if (color.getIdent() > 0)
            return namePrefix + COLOR_NAMES.get(color);
        else
            return color.getName();
    }
    
    boolean isSet(String value)
    {
        if (value != null && value.length() > 0)
            return true;
        else
            return false;
    }

    String ifSet(String value)
    {
        return isSet(value) ? value : "";
    }
    
    String ifSet(String value, String prefix)
    {
        return isSet(value) ? prefix + value : "";
    }

	String ifSet(VariableName value)
	{
		return value == null ? "" : value.toMTextString();
	}
    
    boolean isSet(UnitValue value)
    {
        return isSet(value, 0);
    }
	
    /**
     * True only for a non-null value whose value in internal units differs from the default.
     */
    boolean isSet(UnitValue value, int defaultValue)
    {
        if (value == null)
            return false;
        else if (value.getValue(UnitValue.INTERNAL) != defaultValue)
            return true;

        return false;
    }
	 
    String formatDbl(int twips)
    {
        // Converts the twips, drops the last digit and divides by ten, printing whole numbers
        // without a fraction: a converted 150 gives 1.5, 200 gives 2, and 157 also gives 1.5
        // because of the integer division.
        int result = Constants.twipsToMTextLineSpacing(twips);
        result = result / 10;
        double dblResult = result;
        dblResult /=10;
        result = (int)dblResult;
        return result == dblResult ? String.valueOf(result) : String.valueOf(dblResult);
    }
    
    boolean isSet(Object value)
    {
        if (value != null)
            return true;
        else
            return false;
    }

    boolean isSet(Object[] value)
    {
        if (value != null && value.length > 0)
            return true;
        else
            return false;
    }

	/**
	 * Zero and negative values produce an empty string.
	 */
	String ifGreaterZero(int value)
   {
   	return value > 0 ? Integer.toString(value) : "";
   }
   
	String ifGreaterZero(int value, String prefix)
	{
	 	return value > 0 ? prefix + Integer.toString(value) : "";
	}

	boolean isInRange(int value, int from, int to)
	{
		if (value >= from && value <= to)
			return true;
		else
			return false;	
	}

    /**
     * Liefert einen neuen Tag-Identifikator.
     * Der Tag ist nicht persistent.
     */
    synchronized static int uniqueTagIdent()
	{
		// Post-increment, so the first call returns 0; synchronized on the class so concurrent
		// callers never receive the same number.
		return (mTagCounter++);
	}

	/**
	 * These overloads box primitives for getPropertyValue results.
	 */
	Object toObject(boolean value)
	{
		return value;
	}

	Object toObject(int value)
	{
		return value;
	}

	Object toObject(double value)
	{
		return value;
	}

	Object toObject(String value)
	{
		return value;
	}

	Object toObject(Object value)
	{
		return value;
	}

	boolean booleanValue(Object value)
	{
        // Parses the value's string form: only "true", in any letter case, gives true; anything
        // else, or null, gives false.
        return value == null ? false : Boolean.valueOf(value.toString()).booleanValue();
	}

    int intValue(Object value)
	{
        // Null gives 0; a string that is not an integer throws NumberFormatException.
        return value == null ? 0 : Integer.valueOf(value.toString()).intValue();
	}

    double doubleValue(Object value)
	{
        return value == null ? 0 : Double.valueOf(value.toString()).doubleValue();
	}
	
	/**
	 * Subclass hook: when it returns true, generateLine in subclasses such as AtomLocSyntax
	 * returns null, which removes the line on update.
	 */
	boolean isEmpty()
	{
		return false;
	}

	/**
	 * Subclass hook: returning false makes updateSnippet write nothing.
	 */
	boolean isValid()
	{
		return true;
	}

	void appendProperty(StringBuffer result, boolean checkEmptyString, String name, String value)
	{
		// With checkEmptyString set, null or empty values are skipped entirely; otherwise they
		// reach the generic overload, which skips only null.
		if (!checkEmptyString || isSet(value))
			appendProperty(result, name, value, true);
	}

	void appendProperty(StringBuffer result, boolean checkEmptyString, String name, String value,
	        boolean useApos)
	{
		if (!checkEmptyString || isSet(value))
			appendProperty(result, name, value, useApos);
	}

	void appendProperty(StringBuffer result, String name, Object value)
	{
		appendProperty(result, name, value, true);
	}
	
	void appendPropertyFont(StringBuffer result, String name, FontInformation value)
	{
		// Writes, for example, " f=font('Times New Roman',12,bold,italic)": the font name is
		// quoted only when it contains a blank, the size always follows, then each active flag in
		// the fixed order below.
		if (value != null)
		{
			result.append(' ');
			result.append(name);
			result.append('=');
			result.append("font(");
			
			String fontName = value.getMTextName();
			boolean appos = fontName.indexOf(' ') > -1;
			if (appos)
			    result.append('\'');
			result.append(fontName);
			if (appos)
			    result.append('\'');
			result.append(',');
			result.append(value.getPointSize());
			
			if (value.isBold())
			{
				result.append(',');
				result.append("bold");			
			}
			if (value.isBookmark())
			{
				result.append(',');
				result.append("bookmark");			
			}
			if (value.isItalic())
			{
				result.append(',');
				result.append("italic");			
			}
			if (value.isUnderlined())
			{
				result.append(',');
				result.append("underline");			
			}
			if (value.isReversed())
			{
				result.append(',');
				result.append("reverse");			
			}
			if (value.isStrikeout())
			{
				result.append(',');
				result.append("strikeout");			
			}
			if (value.isSubscript())
			{
				result.append(',');
				result.append("subscript");			
			}
			if (value.isSuperscript())
			{
				result.append(',');
				result.append("superscript");			
			}
			if (value.isHidden())
			{
				result.append(',');
				result.append(CommandParameterParser.PARAM_HIDDEN_LOWERCASE);			
			}
			if (value.isDisableLinebreaks())
			{
				result.append(',');
				result.append("disablelinebreaks");			
			}

			result.append(')');
		}
	}

	void appendProperty(StringBuffer result, String name, Object[] value, boolean useAppos, boolean useBrackets)
	{
		// Null or empty arrays write nothing. Elements are comma-joined and each is quoted on its
		// own as in appendValue, so a and b c with brackets give " n=(a,'b c')".
		if (value == null || value.length <= 0)
			return;

		result.append(' ');
		result.append(name);
		result.append('=');
		
		if (useBrackets)
		    result.append('(');
		
		boolean first = true;
		for (Object object : value)
        {
            if (!first)
                result.append(",");
            appendValue(result, object, useAppos);
            first = false;
        }
		
		if (useBrackets)
		    result.append(')');
	}

	void appendProperty(StringBuffer result, String name, Object value, boolean useAppos)
	{
		// Values containers that report empty are omitted, as null is.
		if (value instanceof Values && ((Values)value).isEmpty())
		    return;
		
		if (value != null)
		{ 
			result.append(' ');
			result.append(name);
			result.append('=');

			appendValue(result, value, useAppos);
		}
	}

	void appendBooleanProperty(StringBuffer result, String name, boolean value, boolean defaultValue)
	{
		// Written only when it differs from the default, and unquoted, for example " x=false".
		if (value != defaultValue) 
			appendProperty(result, name, Boolean.valueOf(value), false);
	}

	protected boolean needsAppos(String propValue, boolean checkComma)
	{
		// The comma forces quoting only when checkComma is set, which appendValue passes for
		// String values.
		return containsAnyOf(propValue, checkComma ? ALL_SEPARATORS : SEPARATORS);
	}

	private void appendValue(StringBuffer result, Object value, boolean useAppos)
    {
        String propValue;
		if (value instanceof IPropertyValue)
            propValue = ((IPropertyValue)value).toMTextString();
		else if (value instanceof Set)
		{
		    Iterator it = ((Set)value).iterator();
		    StringBuffer buff = new StringBuffer(((Set)value).size());
		    buff.append("'");
		    while (it.hasNext())
            {
                Object object = it.next();
                buff.append(object);
                if (it.hasNext())
                    buff.append(",");
            }
		    buff.append("'");
		    useAppos = false;
		    
		    propValue = buff.toString();
		}
		else
			propValue = value.toString();

        // Values with a separator are wrapped in apostrophes, or in double quotes when the value
        // itself contains an apostrophe, so it's a becomes "it's a".
        if (useAppos && needsAppos(propValue, value instanceof String))
        {
            char appos = '\'';
            if (propValue.indexOf(appos) > -1)
                appos = '"';

            result.append(appos);
            result.append(propValue);
            result.append(appos);
        }
        else
            result.append(propValue);
    }

	private boolean containsAnyOf(String propValue, char[] chars)
	{
		for (char element : chars)
        {
            if (propValue.indexOf(element) > -1)
                return true;
        }

		return false;
	}
	
	/**
	 * Clears the cached text so the next updateSnippet regenerates it; setters must call this
	 * before updating.
	 */
	public void modified()
	{
		mLineText = null;
	}

	public void mergeChanges(ISyntaxElement source)
	{
		super.mergeChanges(source);
		if (source instanceof AtomMTextSyntax)
		{
			AtomMTextSyntax o = (AtomMTextSyntax)source;
			// Adopts the source's cached text only when it has one, and otherwise keeps the
			// current cache.
			if (o.mLineText != null)
				mLineText = o.mLineText;
		}
	}

	protected ISourceCodeLine getLine(boolean canGenerate)
	{
		ISourceCodeLine line = super.getLine(canGenerate);
		// When the base has no line and generation is allowed, a new line is built from
		// generateLine and this element's tag.
		if (line == null && canGenerate)
			line = new SourceCodeLine(generateLine(), getTag());

		return line;
	}

	protected String formatResourceName(String resourceName)
	{
		String result = resourceName;
		// Only names with a blank are quoted, and only a missing apostrophe is added: my file
		// gives 'my file', and 'my file also gives 'my file'.
		if (result != null && result.contains(BLANK))
		{
			if (!result.startsWith(APPOS))
				result = APPOS + result;
			if (!result.endsWith(APPOS))
				result = result + APPOS;
		}

		return result;
	}

	protected String formatLineBreaks(String value)
	{
		// Line feeds become the two characters backslash and n, and carriage returns are dropped,
		// so CR LF becomes a single \n.
		return value == null ? value : value.replace("\n", "\\n").replace("\r", "");
	}
	
	/**
	 * context[containerKey] holds the last line placed for that container. A line that does not
	 * come after it is moved directly behind it, and then becomes the new last line. An empty
	 * snippet leaves the context untouched.
	 */
	protected void updateSourceCode(HashMap context, String containerKey)
	{
		ISourceSnippet snippet = getSnippet();
		if (snippet == null || snippet.size() <= 0)
			return;

		ISourceCodeLine prevLine = (ISourceCodeLine)context.get(containerKey);

		Object tag = getTag();
		ISourceCodeLine current = snippet.get(tag);

		if (current != null)
		{
			ISourceCode source = snippet.getSource();

			if (prevLine != null && !source.isLineOrder(prevLine, current))
			{
				snippet.remove(tag);
				updateSnippet(false, InsertionPoint.AFTER_SOURCE_LINE, prevLine);
				// Read again because the line was removed and inserted anew.
				current = snippet.get(tag);
			}

			context.put(containerKey, current);
		}	
	}
}
