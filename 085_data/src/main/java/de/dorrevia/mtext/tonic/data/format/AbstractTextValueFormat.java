package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * Value format for {@link de.dorrevia.mtext.tonic.data.TextValue text values}.
 * </p> Additional to the general attributes (@see {@link AbstractValueFormat}) the following
 * attributes are supported:
 * <ul>
 * <li><i>text-prefix</i> - The prefix that is added to the formatted text before writing to the output.</li>
 * <li><i>text-suffix</i> - The suffix that is added to the the formatted text before writing to the output.</li>
 * </ul>
 * 
 */
public abstract class AbstractTextValueFormat<T> extends AbstractValueFormat<T>
{
   /** The type specific prefix or <code>null</code>. */
   protected String mTextPrefix;

   /** The type specific suffix or <code>null</code>. */
   protected String mTextSuffix;

   /**
    * Create the format object.
    * 
    * @param scriptObject The script for the compute.
    * @param textPrefix The type specific prefix of this format.
    * @param textSuffix The type specific suffix of this format.
    */
   public AbstractTextValueFormat(Script scriptObject, String textPrefix, String textSuffix)
   {
      // The script decides isComputed(), which makes format() skip the prefix and suffix.
      super(scriptObject);
      mTextPrefix = textPrefix;
      mTextSuffix = textSuffix;
   }

   /**
    * Create the format object.
    * 
    * @param textPrefix The type specific prefix of this format.
    * @param textSuffix The type specific suffix of this format.
    */
   public AbstractTextValueFormat(String textPrefix, String textSuffix)
   {
      mTextPrefix = textPrefix;
      mTextSuffix = textSuffix;
   }

   /**
    * Create a copy.
    * 
    * @param format The format to copy
    */
   public AbstractTextValueFormat(AbstractValueFormat format)
   {
      super(format);
   }

   /**
    * Return the type specific prefix of this format.
    * 
    * @return The type specific prefix or <code>null</code>.
    */
   @Attribute(name = "text-prefix")
   public String getTextPrefix()
   {
      return mTextPrefix;
   }

   /**
    * Return the type specific suffix of this format.
    * 
    * @return The type specific suffix or <code>null</code>.
    */
   @Attribute(name = "text-suffix")
   public String getTextSuffix()
   {
      return mTextSuffix;
   }

   public void setTextPrefix(String textPrefix)
   {
      mTextPrefix = textPrefix;
   }

   public void setTextSuffix(String textSuffix)
   {
      mTextSuffix = textSuffix;
   }

   /**
    * Format the value object according to this format.
    * 
    * @param value The value to format.
    * @return The formatted value as string.
    */
   @Override
   public String format(Object value, Language lang)
   {
      // Computed values are returned as plain text, without prefix or suffix.
      if (isComputed())
      {
         return value.toString();
      }

      // The value must not be null; DataNodeValueFormatter passes "" in place of null before
      // calling.
      String result = value.toString();

      // Example: prefix "(" and suffix ")" turn 5 into "(5)". A prefix or suffix that
      // Utils.isEmpty reports as empty adds nothing.
      String prefix = getTextPrefix();
      if (!Utils.isEmpty(prefix))
      {
         result = prefix + result;
      }
      String suffix = getTextSuffix();
      if (!Utils.isEmpty(suffix))
      {
         result = result + suffix;
      }

      return result;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = super.hashCode();
      // Hashes the same fields that equals() compares, so equal formats get equal hashes.
      result = prime * result + ((mTextPrefix == null) ? 0 : mTextPrefix.hashCode());
      result = prime * result + ((mTextSuffix == null) ? 0 : mTextSuffix.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      // super.equals already requires the exact same class, so the instanceof check below only
      // guards the cast.
      if (!super.equals(obj))
         return false;
      if (!(obj instanceof AbstractTextValueFormat))
         return false;

      AbstractTextValueFormat format = (AbstractTextValueFormat)obj;

      // Null-safe comparison: two null prefixes, or two null suffixes, count as equal.
      return (mTextPrefix == null && format.mTextPrefix == null || (mTextPrefix != null && mTextPrefix.equals(format.mTextPrefix)))
        && (mTextSuffix == null && format.mTextSuffix == null || (mTextSuffix != null && mTextSuffix.equals(format.mTextSuffix)));
   }
}
