package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * Value format for boolean values.
 * </p> Additional to the general attributes (@see {@link AbstractValueFormat}) the following
 * attributes are supported:
 * <ul>
 * <li><i>true-value</i> - The string value for a <i>true</i> value.</li>
 * <li><i>false-value</i> - The string value for a <i>false</i> value.</li>
 * </ul>
 * 
 */
public class BooleanValueFormat extends AbstractValueFormat<Boolean>
{
   /**
    * ParseResult has no setters, so one shared instance per value can be handed to every caller.
    */
   private static final ParseResult<Boolean> PARSE_RESULT_TRUE = new ParseResult<Boolean>(Boolean.TRUE);
   private static final ParseResult<Boolean> PARSE_RESULT_FALSE =
         new ParseResult<Boolean>(Boolean.FALSE);

   /** The string value for a true value or <code>null</code>. */
   private String mTrueValue;

   /** The string value for a false value or <code>null</code>. */
   private String mFalseValue;

   /**
    * Create the format object.
    * 
    * @param trueValue The string value for a true value or <code>null</code>.
    * @param falseValue The string value for a false value or <code>null</code>.
    */
   public BooleanValueFormat(String trueValue, String falseValue)
   {
      mTrueValue = trueValue;
      mFalseValue = falseValue;
   }

   /**
    * Create the format object.
    * 
    * @param scriptObject of this format.
    * @param trueValue The string value for a true value or <code>null</code>.
    * @param falseValue The string value for a false value or <code>null</code>.
    */
   public BooleanValueFormat(Script scriptObject, String trueValue, String falseValue)
   {
      super(scriptObject);
      mTrueValue = trueValue;
      mFalseValue = falseValue;
   }

   /**
    * Create a copy.
    * 
    * @param format The format to copy
    */
   protected BooleanValueFormat(BooleanValueFormat format)
   {
      super(format);
      mTrueValue = format.mTrueValue;
      mFalseValue = format.mFalseValue;
   }

   /**
    * Return the string value for the <i>true</i> value.
    * 
    * @return The string value for the <i>true</i> value.
    */
   @Attribute(name = "true-value")
   public String getTrueValue()
   {
      return mTrueValue;
   }

   /**
    * Return the string value for the <i>false</i> value.
    * 
    * @return The string value for the <i>false</i> value.
    */
   @Attribute(name = "false-value")
   public String getFalseValue()
   {
      return mFalseValue;
   }

   public void setFalseValue(String falseValue)
   {
      mFalseValue = falseValue;
   }

   public void setTrueValue(String trueValue)
   {
      mTrueValue = trueValue;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((mFalseValue == null) ? 0 : mFalseValue.hashCode());
      result = prime * result + ((mTrueValue == null) ? 0 : mTrueValue.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!super.equals(obj))
         return false;
      if (!(obj instanceof BooleanValueFormat))
         return false;

      BooleanValueFormat format = (BooleanValueFormat)obj;
      return (mTrueValue == null ? format.mTrueValue == null : mTrueValue.equals(format.mTrueValue))
            && (mFalseValue == null ? format.mFalseValue == null : mFalseValue.equals(format.mFalseValue));
   }

   /**
    * The input default accepts "true" and "false" in any letter case.
    */
   public static BooleanValueFormat createInputDefault()
   {
      return new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString());
   }

   public static BooleanValueFormat createOutputDefault()
   {
      // The output default writes "X" for true and an empty string for false. With this format, an
      // empty input parses as false.
      return new BooleanValueFormat("X", "");
   }

   public ParseResult<Boolean> parse(String value, Language language)
   {
      String trueValue = getTrueValue();
      String falseValue = getFalseValue();

      // Matching ignores case. The true value is checked first, so if both strings are equal
      // ignoring case, every match parses as true. A null input matches neither and gives an error
      // result.
      if (trueValue != null && trueValue.equalsIgnoreCase(value))
      {
         return PARSE_RESULT_TRUE;
      }
      if (falseValue != null && falseValue.equalsIgnoreCase(value))
      {
         return PARSE_RESULT_FALSE;
      }

      return new ErrorParseResult<Boolean>(value);
   }

   public String format(Object value, Language lang)
   {
      if (value == null)
      {
         return null;
      }

      if (isComputed())
      {
         // Computed values bypass the true/false strings and are shown as plain text.
         return value.toString();
      }

      if (value instanceof Boolean)
      {
         // Returns null when the matching string is null; DataNodeValueFormatter then falls back
         // to value.toString().
         return ((Boolean)value).booleanValue() ? getTrueValue() : getFalseValue();
      }
      else
      {
         // Non-boolean values pass through in their string form.
         return value.toString();
      }
   }

   /**
    * Uses the same strings as createInputDefault, so settings written with it parse back with the
    * input default.
    */
   public static AbstractValueFormat createSettingsOutput()
   {
      return new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString());
   }

   @Override
   public AbstractValueFormat clone()
   {
      BooleanValueFormat result = new BooleanValueFormat(this);
      return result;
   }
}
