package de.dorrevia.mtext.editor.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The class MTextNumber is used for number arithmetics.
 *
 */
public class MTextNumber
{
   /**
    * The numeric value.
    */
   private final BigDecimal mValue;

   /**
    * The number of decimals.
    * For an empty number string mDecimals is undefined (-1).
    */
   private int mDecimals;

   /**
    * the modifier value for calculations: 10 to the power of mDecimals.
    */
   private long mMultiplier;

   /**
    * whether the sign is left- oder right placed.
    */
   private final boolean mLeftSign;

   /**
    * Decimals of a number parsed from an empty string. Rounding treats it as 0 decimals.
    */
   private static final int UNDEFINED = -1;

   /**
    * creates a number
    * @param value the numeric value
    * @param decimals the number of decimals
    * @param leftSign whether the sign is placed left
    */
   public MTextNumber( BigDecimal value, int decimals, boolean leftSign )
   {
      this.mValue      = value;
      this.mDecimals   = decimals;
      // For example, 2 decimals gives a multiplier of 100. A value of -1 truncates 0.1 to 0.
      this.mMultiplier = (long)Math.pow( 10.0d, (double)decimals );
      this.mLeftSign   = leftSign;
   }

   /**
    * Parses a numeric string.
    * This single method can parse an Integer string as well a
    * one containing digits with decimal separator (without exponent yet).
    * If parsing fails and the string contains '<', special characters
    * are resolved and parsing is tried again.
    * @param number The string representation of the number.
    * @param documentPosition the position in document
    * @param config the MTextConfiguration object
    * @return the MTextNumber representing the number.
    * @throws NumberFormatException
    */
   public static MTextNumber fromString( String number,
         int documentPosition, MTextConfiguration config )
   throws NumberFormatException
   {
      try
      {
         return tryFromString( number, documentPosition, config );
      }
      catch( NumberFormatException e )
      {
         // A retry is made only if the text contains '<', after special characters are resolved.
         // Otherwise the first exception propagates.
         int idx = number.indexOf( '<' );
         if ( idx > -1 )
         {
            return tryFromString(
                  DocumentContentBuilder.resolveSpecialChars(
                        number, config.getLocalEncoding() ),
                  documentPosition, config );
         }

         throw e;
      }
   }

   public static MTextNumber tryFromString( String number,
         int documentPosition, MTextConfiguration config )
   {
      boolean negative = false;
      StringBuilder res = new StringBuilder();
      int len = number.length();
      // An empty string parses to 0 with undefined decimals.
      int decimals = len == 0 ? UNDEFINED : 0;
      char cThousendSep = config.getThousandSeparator( documentPosition );
      char cDecSep      = config.getDecimalSeparator( documentPosition );
      // 0 means no decimal separator has been seen yet. It becomes 1 at the separator and is
      // multiplied by 10 per fraction digit, so "12,34" counts 2 decimals.
      long multiplier = 0L;
      boolean leftSign = config.isLeftSign();
      boolean hadOneDigit = false;
      for ( int i = 0; i < len; i++ )
      {
         char c = number.charAt( i );
         if ( c >= '0' && c <= '9' )
         {
            if ( multiplier > 0 )
            {
               res.append( c );
               multiplier *= 10L;
               decimals++;
            }
            else
            {
               res.append( c );
            }
            hadOneDigit = true;
         }
         else if ( c == cDecSep)
         {
            // A separator that follows fraction digits of an earlier separator is rejected.
            if ( multiplier > 1 )
            {
               throw new NumberFormatException( "Invalid number: " + number );
            }
            multiplier = 1;
            res.append( "." );
         }
         else if ( c == '-' ) // only at begin or end
         {
            // A minus sign is allowed only as the first or last character. Its position overrides
            // the configured sign placement, and a minus at both ends is rejected.
            if ( i == 0 || i == len - 1 )
            {
               leftSign = ( i == 0 ? true : false );
               if ( negative )
               {
                  throw new NumberFormatException(
                        "Invalid number: " + number );
               }
               negative = true;
            }
            else if ( i < len - 1 )
            {
               throw new NumberFormatException( "Invalid number: " + number );
            }
         }
         else if ( c == '+' )
         {
            if ( i != 0 )
            {
               throw new NumberFormatException( "Invalid number: " + number );
            }
         }
         else if ( c != cThousendSep )
         {
            throw new NumberFormatException( "Invalid number: " + number );
         }
      }
      if ( !hadOneDigit && multiplier > 1 )
      {
         throw new NumberFormatException( "Invalid number: " + number );
      }
      if ( len == 0 )
      {
         res.append( "0" );
      }
      String stringValue = negative ?
            "-" + res.toString() : res.toString();
      // With '.' as thousand separator and ',' as decimal separator, "-1.234,50" becomes
      // "-1234.50" with 2 decimals. A text without digits, such as "-", makes this constructor
      // throw NumberFormatException.
      BigDecimal value = new BigDecimal( stringValue );
      return new MTextNumber( value, decimals, leftSign );
   }


   /**
    * The pairs run in descending order and include the subtractive ones, so the greedy loop always
    * takes the largest fitting value.
    */
   private static final RomanPair[] table =
   {
         new RomanPair( 1000, "M" ), new RomanPair( 900, "CM" ),
         new RomanPair( 500, "D" ), new RomanPair( 400, "CD" ),
         new RomanPair( 100, "C" ), new RomanPair( 90, "XC" ),
         new RomanPair( 50, "L" ), new RomanPair( 40, "XL" ),
         new RomanPair( 10, "X" ), new RomanPair( 9, "IX" ),
         new RomanPair( 5, "V" ), new RomanPair( 4, "IV" ),
         new RomanPair( 1, "I" )
   };

   /**
    * Converts Arabic-decimal number format into Roman.
    *
    * @param i the number in arabic digits
    * @return the number in roman numerals
    * @throws IllegalArgumentException if number is <=0 or greater then 3999
    */
   public static String toRoman(long i)
   throws IllegalArgumentException
   {
      // Only 1..3999 can be written. For example, 1994 becomes M CM XC IV = MCMXCIV.
      if ( i <= 3999 && i > 0 )
      {
         long number = i;
         StringBuilder result = new StringBuilder();
         while( number > 0 )
         {
            for ( int j = 0; j < table.length; j++ )
            {
               if ( number >= table[j].getArab() )
               {
                  result.append( table[j].getRoman() );
                  number -= table[j].getArab();
                  break;
               }
            }
         }
         return result.toString();
      }
      else
      {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Converts the integer part of the number to roman numerals.
    * @return the number in roman numerals
    */
   public String toRoman()
   {
      // longValue drops the fraction, so 12.9 gives XII. Values below 1 or above 3999 throw.
      return toRoman( Math.round( mValue.longValue() ) );
   }

   /**
    * creates the string representation of the number.
    * if it has no decimals, then the decimal separator and
    * further digits will be omitted. Leading zeros are omitted.
    * @param documentPosition the position in document
    * @param config the MTextConfiguration object
    * @param leftSign whether a negative sign is placed left anyway
    * @return MText representation of the number
    */
   public String toMTextString( int documentPosition, MTextConfiguration config,
         boolean leftSign )
   {
      // Digits are built from the absolute value. The sign is added at the end.
      BigDecimal abs = mValue.abs();
      long value = abs.longValue();
      char cThousandSeparator = config.getThousandSeparator( documentPosition );

      StringBuffer result = new StringBuffer();
      int cnt = 0;
      if ( value == 0L )
      {
         result.append( '0' );
      }
      // Digits are prepended right to left. A separator is inserted after every third digit while
      // more remain, so 1234567 gives "1.234.567". A '\0' separator disables grouping.
      while( value > 0L )
      {
         long newValue = value / 10L;
         int digit = (int) ( value - newValue * 10L );
         value = newValue;
         result.insert( 0, digit );
         if ( ++cnt == 3 && value != 0L && cThousandSeparator != '\0' )
         {
            result.insert( 0, cThousandSeparator );
            cnt = 0;
         }
      }
      if ( mDecimals > 0 )
      {
         result.append( config.getDecimalSeparator( documentPosition ) );
         int pos = result.length();
         // The fraction is scaled by the multiplier and truncated. Exactly mDecimals digits are
         // inserted at pos, so leading zeros are kept: 3.05 with 2 decimals gives "05".
         BigDecimal f = abs.subtract( new BigDecimal( abs.toBigInteger() ) );
         long fraction = f.multiply( BigDecimal.valueOf( mMultiplier ) ).longValue();
         for ( int i = 0; i < mDecimals; i++ )
         {
            long newFraction = fraction / 10L;
            int digit = (int) ( fraction - newFraction * 10L );
            fraction = newFraction;
            result.insert( pos, digit );
         }
      }
      if ( mValue.compareTo( BigDecimal.ZERO ) < 0 )
      {
         // The sign goes left if either this number or the caller asks for it. Otherwise it
         // trails, as in "12,5-".
         if ( mLeftSign || leftSign )
         {
            result.insert( 0, '-' );
         }
         else
         {
            result.append( '-' );
         }
      }
      return result.toString();
   }

   /**
    * @return whether the sign is placed left
    */
   boolean isLeftSign()
   {
      return this.mLeftSign;
   }

   /**
    * gets the real number value
    * @return
    */
   public BigDecimal value()
   {
      return this.mValue;
   }

   /**
    * gets the real number value
    * @return
    */
   public double doubleValue()
   {
      return this.mValue.doubleValue();
   }

   /**
    * gets the number of decimals
    * @return
    */
   public int decimals()
   {
      return this.mDecimals;
   }

   /**
    * adds another number
    * @param number the other number
    * @return the result of the operation
    */
   public MTextNumber add( MTextNumber number )
   {
      // This call may change this number's decimals. The sum is rounded to this number's decimals.
      this.adjustDecimals( number );
      return this.round( this.mValue.add( number.value() ) );
   }

   /**
    * adds one to the value.
    * @return the result of the operation
    */
   public MTextNumber addOne()
   {
      // Unlike add, no decimals are taken over, so undefined decimals round to an integer.
      return this.round( this.mValue.add( BigDecimal.ONE ) );
   }

   /**
    * takes the decimals of the other number if the own ones are undefined
    * @param number the other number
    */
   private void adjustDecimals( MTextNumber number )
   {
      if ( this.mDecimals == UNDEFINED )
      {
         this.mDecimals   = number.decimals();
         this.mMultiplier = (long) Math.pow( 10.0d, this.mDecimals );
      }
   }

   /**
    * subtracts another number
    * @param number the other number
    * @return the result of the operation
    */
   public MTextNumber sub( MTextNumber number )
   {
      this.adjustDecimals( number );
      return this.round( this.mValue.subtract( number.value() ) );
   }

   /**
    * divides through another number
    * @param number the other number
    * @return the result of the operation
    * @throws IllegalArgumentException if number equals zero
    */
   public MTextNumber div( MTextNumber number )
   {
      this.adjustDecimals( number );
      BigDecimal div;
      try
      {
         // The quotient is rounded HALF_UP to this number's decimals. A zero divisor raises
         // ArithmeticException, which is reported as IllegalArgumentException.
         div = this.mValue.divide( number.value(), this.mDecimals, RoundingMode.HALF_UP );
      }
      catch(ArithmeticException e)
      {
         throw new IllegalArgumentException(
               "Cannot evaluate division of " +
               this.mValue + " by " + number );
      }
      return this.round( div );
   }

   /**
    * multiplies with another number
    * @param number the other number
    * @return the result of the operation
    */
   public MTextNumber mul( MTextNumber number )
   {
      this.adjustDecimals( number );
      return this.round( this.mValue.multiply( number.value() ) );
   }

   /**
    * divides the value through another number and takes the rest
    * @param number the other number
    * @return the result of the operation
    */
   public MTextNumber modulo( MTextNumber number )
   {
      this.adjustDecimals( number );
      // This is computed in decimal. A zero divisor makes remainder throw ArithmeticException.
      BigDecimal mod = this.mValue.remainder( number.value() );
      return this.round( mod );
   }

   /**
    * evaluates this number to the power with the exponent
    * @param number the exponent
    * @return the result of the operation
    */
   public MTextNumber pow( MTextNumber number )
   {
      this.adjustDecimals( number );
      // A NaN or infinite result, such as pow(-8, 0.5), makes BigDecimal.valueOf throw
      // NumberFormatException.
      double pow = Math.pow( this.mValue.doubleValue(), number.doubleValue() );
      return this.round( BigDecimal.valueOf( pow ) );
   }

   /**
    * Evaluates the sine.
    * @return the result of the operation
    */
   public MTextNumber sin()
   {
      double sin = Math.sin( this.mValue.doubleValue() );
      return this.round4( BigDecimal.valueOf( sin ) );
   }

   /**
    * Evaluates the cosine.
    * @return the result of the operation
    */
   public MTextNumber cos()
   {
      double sin = Math.cos( this.mValue.doubleValue() );
      return this.round4( BigDecimal.valueOf( sin ) );
   }

   /**
    * calculates the exponential function
    * @return the result of the operation
    */
   public MTextNumber exp()
   {
      double n = Math.exp( this.mValue.doubleValue() );
      BigDecimal exp = BigDecimal.valueOf( n );
      return this.round4( exp );
   }

   /**
    * evaluates the natural logarithm.
    * @return the result of the operation
    */
   public MTextNumber log()
   {
      // Zero passes this check. Its -Infinity result is rejected below.
      if ( this.mValue.compareTo( BigDecimal.ZERO ) < 0 )
      {
         throw new IllegalArgumentException(
               "Cannot evaluate natural logarithm of " + this.mValue );
      }

      double n = Math.log( this.mValue.doubleValue() );
      if ( Double.isNaN( n ) || Double.isInfinite( n ) )
      {
         throw new IllegalArgumentException(
               "Cannot evaluate natural logarithm of " + this.mValue );
      }
      BigDecimal log = BigDecimal.valueOf( n );
      return this.round4( log );
   }

   /**
    * evaluates the square root
    * @return the result of the operation
    * @throws IllegalArgumentException if number is less than zero
    */
   public MTextNumber sqr()
   {
      if ( this.mValue.compareTo( BigDecimal.ZERO ) < 0 )
      {
         throw new IllegalArgumentException(
               "Cannot evaluate square root of " + this.mValue );
      }

      double n = Math.sqrt( this.mValue.doubleValue() );
      if ( Double.isNaN( n ) || Double.isInfinite( n ) )
      {
         throw new IllegalArgumentException(
               "Cannot evaluate square root of " + this.mValue );
      }
      BigDecimal sqr = BigDecimal.valueOf( n );
      return this.round4( sqr );
   }

   /**
    * the rounded value of this number
    * @return the rounded value
    */
   MTextNumber round( BigDecimal value )
   {
      return round( value, this.mDecimals, this.mMultiplier );
   }

   MTextNumber round( BigDecimal value, int decimals )
   {
      long multiplier = (long) Math.pow( 10.0d, (double) decimals );
      return round( value, decimals, multiplier );
   }

   /**
    * the rounded value with at least four decimal places.
    * This is used for the trigonometric and other function calculations.
    * @param value the value to be rounded with setScale()
    * @return the rounded value
    */
   MTextNumber round4( BigDecimal value )
   {
      // For example, 2 decimals rounds to 4, 6 stays 6, and undefined (-1) rounds to 4.
      int decimals = this.mDecimals >= 4 ? this.mDecimals : 4;
      long multiplier = this.mDecimals >= 4 ? this.mMultiplier :
         (long) Math.pow( 10.0d, (double) decimals );
      return round( value, decimals, multiplier );
   }

   private MTextNumber round( BigDecimal value, int decimals, long multiplier )
   {
      // undefined decimals are rounded as integer
      if ( decimals == -1 )
      {
         // Undefined decimals round to an integer, so 2.5 becomes 3.
         decimals = 0;
         multiplier = 1L;
      }
      BigDecimal bd = value.setScale( decimals, RoundingMode.HALF_UP );
      // The result keeps this number's sign placement, not the other operand's.
      return new MTextNumber( bd, decimals , this.mLeftSign );
   }

   /**
    * compares this number with another number
    * @param number the other number
    * @return the result of the compare operation
    */
   public int compareTo( MTextNumber number )
   {
      // Ignores scale, so 1.0 and 1.00 compare as 0.
      return this.mValue.compareTo( number.value() );
   }

   /**
    * calculates the hash code
    * @return the calculated hash code
    */
   @Override
   public int hashCode()
   {
      return mValue.hashCode();
   }

   /**
    * determines if this number equals another object
    * @param obj the other object
    * @return true if they are equal
    */
   @Override
   public boolean equals( Object obj )
   {
      if ( this == obj )
      {
         return true;
      }
      if ( obj == null )
      {
         return false;
      }
      if ( this.getClass() != obj.getClass() )
      {
         return false;
      }
      MTextNumber other = (MTextNumber)obj;

      // BigDecimal.equals respects scale, so 1.0 and 1.00 are not equal, although compareTo
      // returns 0 for them.
      return this.mValue.equals( other.value() );
   }

   /**
    * changes the number to string
    * @return the string
    */
   @Override
   public String toString()
   {
      return this.mValue.toString();
   }

}
