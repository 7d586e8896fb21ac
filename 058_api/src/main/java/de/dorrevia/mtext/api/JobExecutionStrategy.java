/*
 * Type-safe set of three execution strategies, each pairing an int code with a description. The
 * private constructor means only the three constants exist, and getByValue maps a code back to its
 * constant.
 */
package de.dorrevia.mtext.api;

public class JobExecutionStrategy
{

	public static final int STOP_ON_FAILURE_VALUE = 0;

	public static final int EXECUTE_EVERYTHING_VALUE = 1;
	
	public static final int ROLLBACK_ON_FAILURE_VALUE = 2;
	
	public static final JobExecutionStrategy STOP_ON_FAILURE =
		new JobExecutionStrategy( STOP_ON_FAILURE_VALUE, "Break execution on first failure" );

	public static final JobExecutionStrategy EXECUTE_EVERYTHING =
		new JobExecutionStrategy( EXECUTE_EVERYTHING_VALUE, "Execute everything even if there are errors"  );
		
	public static final JobExecutionStrategy ROLLBACK_ON_FAILURE =
		new JobExecutionStrategy( ROLLBACK_ON_FAILURE_VALUE, "Break execution and rollback on first error" );

	private JobExecutionStrategy( int value, String description )
	{
		mValue = value;
		mDesc = description;
	}
	
	public boolean equals( Object value )
	{
		if ( !( value instanceof JobExecutionStrategy ) )
		{
			return false;
		}

		// Equality rests only on the int code, and hashCode returns that code so the two stay
		// consistent. A null argument fails the instanceof test and yields false.
		return ( ( JobExecutionStrategy )value ).mValue == mValue;
	}

	public int hashCode()
	{
		return mValue;
	}

	public String toString()
	{
		return mDesc;
	}

	public int getValue()
	{
		return mValue;
	}

	public String getDescription()
	{
		return mDesc;
	}
	
	public static JobExecutionStrategy getByValue( int value )
	{
		switch ( value )
		{
			case STOP_ON_FAILURE_VALUE: return STOP_ON_FAILURE;
			case EXECUTE_EVERYTHING_VALUE: return EXECUTE_EVERYTHING;
			case ROLLBACK_ON_FAILURE_VALUE: return ROLLBACK_ON_FAILURE;
		}
		
		// Any code outside 0 to 2, such as 7 or -1, falls back to STOP_ON_FAILURE instead of
		// failing.
		return JobExecutionStrategy.STOP_ON_FAILURE;
	}

	private int mValue;
	private String mDesc;
}
