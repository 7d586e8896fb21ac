/*
 * Holds a duration in milliseconds and converts it to and from text built from hour, minute and
 * second parts, such as "1h30m". A number with no unit letter is multiplied by the unit given to
 * the constructor. Both getValueAsObject and loadFromContext work with the text form, so values
 * round-trip through it.
 */
package de.dorrevia.mtext.util.options;

public class TimeOption extends Option
{
	/**
	 * Units are in milliseconds: SECS is 1,000, MINS is 60,000 and HOURS is 3,600,000.
	 */
	public static final int SECS = 1000;
	public static final long HOURS = 60 * 60 * SECS;
	public static final long MINS = 60 * SECS;
	
	/**
	 * Multiplier for unitless input: with MINS, "5" parses to 300,000.
	 */
	private final long mDefaultUnit;
	private long mValue;
	
	public TimeOption(String name, String description, boolean persistent, long unit, long value)
	{
		super(name, description, persistent);

		mDefaultUnit = unit;
		mValue = value;
	}
	
	public TimeOption(String name, String description, boolean persistent,
		String[] contextSection, String contextKey, long unit, long value)
	{
		super(name, description, contextSection, contextKey, persistent);

		mDefaultUnit = unit;
		mValue = value;
	}
	
  /** {@inheritDoc} */  
  @Override
  public void setValue(Object value)
	{
		// Other types are ignored. Unparsable text throws IllegalArgumentException before mValue
		// is assigned.
		if (value instanceof Number) mValue = ((Number)value).longValue();
	  if (value instanceof String)  mValue = stringToValue((String)value);
	}

  /** {@inheritDoc} */  
  @Override
  public Object getValueAsObject()
	{
		return valueToString();
	}
	
	/**
	 * Takes whole hours, then minutes, then seconds from the remainder: 5,430,000 becomes 1h, then
	 * 30m from 1,830,000, then 30s, giving "1h30m30s". Milliseconds below a second are dropped, so
	 * 500 yields "".
	 */
	private String valueToString()
	{
		if (mValue == 0) return "0";
		
		StringBuilder result = new StringBuilder();
		long v = mValue;
		long h = (mValue) / HOURS;
		if (h > 0)
		{
			result.append(h);
			result.append('h') ;
			v -= h * HOURS;
		}
		
		long m = v / MINS;
		if (m > 0)
		{
			result.append(m);
			result.append('m') ;
			v -= m * MINS;
		}
		
		long s = v / SECS;
		if (s > 0)
		{
			result.append(s);
			result.append('s') ;
		}
		
		return result.toString();
	}

	/**
	 * Digits build up part, and each unit letter adds part times that unit and resets it. Spaces
	 * are skipped, so "1h 30m" gives 3,600,000 + 1,800,000 = 5,400,000. Any other character, or
	 * digits left after the last unit, throws. Input with no unit letter, including "", becomes
	 * part times mDefaultUnit.
	 */
	private long stringToValue(String value)
	{
		long result = 0;
		boolean hasUnits = false;
		long part = 0;
		
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == ' ') continue;

			if (c >= '0' && c <='9') part = part * 10 + (c - '0');
			else
			{
				switch (c)
				{
					case 'h': result += HOURS * part; break;
					case 'm': result += MINS * part;  break;
					case 's': result += SECS * part;  break;
					default:  throw new IllegalArgumentException("Invalid time option value '" + value + "'");
				}
				hasUnits = true;
		  	part = 0;
		  }
		}
		
		if (!hasUnits)       result = mDefaultUnit * part;
		else if (part != 0) throw new IllegalArgumentException("Invalid time option value '" + value + "'");
		  	
		return result;
	}

  /** {@inheritDoc} */
  @Override
  protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// The current text is the default, so a missing key re-parses the existing duration.
		setValue(context.getString(contextSection, contextKey, valueToString()));
	}

	public long getValue()
	{
		return mValue;
	}
}
