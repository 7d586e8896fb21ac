package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;

/**
 * Abstract base implementation for all value types.
 * </p>
 * <b>Attributes for all values</b>
 * </p> <i>Script</i> - The script that is used by the <i>compute</i> value.
 * 
 * @param <T> The value type of the parsed value.
 */
public abstract class AbstractValueFormat<T>
{
   /**
    * Result of a parse. A plain instance is always a success, even when its value is null.
    */
   public static class ParseResult<T>
   {
      private final T mValue;

      public ParseResult(T value)
      {
         mValue = value;
      }

      public T getValue()
      {
         return mValue;
      }

      public boolean isError()
      {
         return false;
      }
   }

   /**
    * A failed parse that keeps the input text for the error message.
    */
   protected static class ErrorParseResult<T> extends ParseResult<T>
   {
      private final String mInput;

      public ErrorParseResult(String input)
      {
         super(null);
         mInput = input;
      }

      @Override
      public T getValue()
      {
         // Callers must check isError() first, because asking a failed result for its value
         // throws.
         throw new IllegalStateException("Error parsing '" + mInput + "', no value available.");
      }

      @Override
      public boolean isError()
      {
         return true;
      }
   }

   /** The script or <code>null</code>. */
   protected Script mScript = null;

   /**
    * Create the format object.
    */
   public AbstractValueFormat()
   {
      this((Script)null);
   }

   /**
    * Create the format object.
    * 
    * @param scriptObject The script for the compute.
    */
   public AbstractValueFormat(Script scriptObject)
   {
      mScript = scriptObject;
   }

   /**
    * Create a copy.
    * 
    * @param format The format to copy
    */
   protected AbstractValueFormat(AbstractValueFormat format)
   {
      // Copies the reference, so the copy and the original share one Script object.
      mScript = format.mScript;
   }

   /*
    * Parse the string as format specific value.
    * 
    * @param value The value to parse as a string
    * 
    * @return The parse result, an error result if the string could not be parsed to the
    * format specific object type.
    */
   public final ParseResult<T> parse(String s)
   {
      // Parses without a language.
      return parse(s, null);
   }

   /**
    * Parse the string as format specific value.
    * 
    * @param value The value to parse as a string
    * @param lang the current language
    * @return The parse result, an error result if the string could not be parsed to the
    * format specific object type.
    */
   public abstract ParseResult<T> parse(String value, Language lang);

   /**
    * Format the value object according to this format.
    * 
    * @param value The value to format.
    * @param lang
    * @return The formatted value as string.
    */
   public abstract String format(Object value, Language lang);

   /**
    * Return <CODE>true</CODE>, if the script of this format is not empty. All values having a script
    * are compute values and must not be changed by the user manually.
    * 
    * @return <CODE>true</CODE>, if this value is a compute value.
    */
   public boolean isComputed()
   {
      // A script that exists but is empty does not make the value computed.
      return mScript != null && !mScript.isEmpty();
   }

   /**
    * Return the script for the compute.
    * 
    * @return The script or <code>null</code>, if no script is defined.
    */
   public String getScript()
   {
      return mScript == null ? null : mScript.getScript();
   }

   /**
    * Return the script parsed objected in compute.
    * 
    * @return The script object or <code>null</code>, if no script is defined.
    */
   public Script getScriptObject()
   {
      return mScript;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Hashes only the script, matching equals() here. Subclasses add their own fields on top of
      // this.
      result = prime * result + ((mScript == null) ? 0 : mScript.hashCode());
      return result;
   }

   @Override
   public abstract AbstractValueFormat clone();

   /**
    * Set the script of this format. The script is added or replaced. Set the script to
    * <code>null</code> to remove it from the format.
    * 
    * @param script The new script or <code>null</code>.
    */
   public void setScript(String script)
   {
      // An empty string is treated like null, so "" and null give the same script.
      if (script != null && script.isEmpty())
         script = null;

      mScript = Script.fromString(script);
   }

   @SuppressWarnings("rawtypes")
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requires an exact class match: formats of different subclasses are never equal, even with
      // the same script.
      if (getClass() != obj.getClass())
         return false;
      AbstractValueFormat other = (AbstractValueFormat)obj;
      if (mScript == null)
      {
         if (other.mScript != null)
            return false;
      }
      else
         if (!mScript.equals(other.mScript))
            return false;
      return true;
   }
}
