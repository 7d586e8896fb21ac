/*
 * Formats a plain text value by wrapping it in an optional prefix and suffix, and parses text back
 * as a string. Equality, hashing and cloning cover both affixes on top of the base format's state.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.util.StringUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;

public class TextValueFormat extends AbstractValueFormat {

   protected String mTextPrefix;
   
   protected String mTextSuffix;
   
   public TextValueFormat(String textPrefix, String textSuffix) {
      mTextPrefix = textPrefix;
      mTextSuffix = textSuffix;
   }
   
   /**
    * Copy constructor used by clone; it copies the base state and both affixes.
    */
   protected TextValueFormat(TextValueFormat format) {
      super(format);
      mTextPrefix = format.mTextPrefix;
      mTextSuffix = format.mTextSuffix;
   }
   
   public String getTextPrefix() {
      return mTextPrefix;
   }

   public String getTextSuffix() {
      return mTextSuffix;
   }
   
   public void setTextPrefix(String textPrefix) {
      mTextPrefix = textPrefix;
   }
   
   public void setTextSuffix(String textSuffix) {
      mTextSuffix = textSuffix;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((mTextPrefix == null) ? 0 : mTextPrefix.hashCode());
      result = prime * result + ((mTextSuffix == null) ? 0 : mTextSuffix.hashCode());
      return result;
   }
   
   public static TextValueFormat createDefault() {
      return new TextValueFormat("", "");
   }
   
   /**
    * Returns a distinct String equal to the input; the annotation silences the warning about the
    * String copy constructor.
    */
   @Override
   @SuppressFBWarnings("DM_STRING_CTOR")
   public Object parse(String value) {
      return new String(value);
   }

   @Override
   public String format(String value, Locale locale) {
      // Computed values are returned without affixes.
      if (isComputed()) {
         return value;
      }
      String result = value;
      String s = getTextPrefix();
      // Empty affixes are skipped; for example, prefix "EUR " and suffix "" turn "12" into "EUR
      // 12".
      if (!StringUtilities.isEmpty(s)) {
         result = s + result;
      }
      s = getTextSuffix();
      if (!StringUtilities.isEmpty(s)) {
         result = result + s;
      }
      return result;
   }

   @Override
   public AbstractValueFormat clone() {
      TextValueFormat result = new TextValueFormat(this);
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      // The base comparison runs first, then both affixes must match, with two nulls counting as
      // equal, which agrees with hashCode mapping null to 0.
      if (!super.equals(obj)) {
         return false;
      }
      if (!(obj instanceof TextValueFormat)) {
         return false;
      }
      TextValueFormat format = (TextValueFormat) obj;
      return ((mTextPrefix == null && format.mTextPrefix == null) ||
               (mTextPrefix != null && mTextPrefix.equals(format.mTextPrefix))) && 
             ((mTextSuffix == null && format.mTextSuffix == null) ||
               (mTextSuffix != null && mTextSuffix.equals(format.mTextSuffix)));
   }

}
