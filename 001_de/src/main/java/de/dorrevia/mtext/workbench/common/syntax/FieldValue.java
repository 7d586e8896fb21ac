/*
 * Holds a field value as an expression with optional from and length parts. A leading "%Label...;"
 * prefix on the value or on the from part is split off into a translation label. fromString reads
 * "from,length,expression" triples, and toString writes the same form back. getExpression and
 * getFrom put the label back in front of from when from is set, and otherwise in front of the
 * expression. equals and hashCode compare from, length and expression but ignore the label.
 */
package de.dorrevia.mtext.workbench.common.syntax;

public class FieldValue
{

   private final String mTranslationLabel;
   private final String mExpression;
   private final String mFrom;
   private final String mLength;

   public FieldValue(String expression)
   {
      this(expression, null, null);
   }

   public FieldValue(String value, String from, String length)
   {
      // Example: the value "%Label x;a+b" gives the label "%Label x;", semicolon kept, and the
      // expression "a+b". Without a semicolon indexOf returns -1, so the label is empty and the
      // expression is the whole value; a null value throws NullPointerException.
      if (value.startsWith("%Label"))
      {
         mTranslationLabel = value.substring(0, value.indexOf(';') + 1);
         mExpression = value.substring(value.indexOf(';') + 1);
         mFrom = from;
      }
      else if (from != null && from.startsWith("%Label"))
      {
         // A label is taken from the from part only when the value carries none, so a label on the
         // value wins if both have one.
         mTranslationLabel = from.substring(0, from.indexOf(';') + 1);
         mFrom = from.substring(from.indexOf(';') + 1);
         mExpression = value;
      }
      else
      {
         mExpression = value;
         mFrom = from;
         // With no label anywhere the label is empty rather than null, so prefixing it in the
         // getters adds nothing.
         mTranslationLabel = "";
      }
      mLength = length;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mFrom == null) ? 0 : mFrom.hashCode());
      result = prime * result + ((mLength == null) ? 0 : mLength.hashCode());
      result = prime * result + ((mExpression == null) ? 0 : mExpression.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      FieldValue other = (FieldValue) obj;
      if (mFrom == null)
      {
         if (other.mFrom != null) return false;
      }
      else
      {
         if (!mFrom.equals(other.mFrom)) return false;
      }
      if (mLength == null)
      {
         if (other.mLength != null) return false;
      }
      else
      {
         if (!mLength.equals(other.mLength)) return false;
      }
      if (mExpression == null)
      {
         if (other.mExpression != null) return false;
      }
      else
      {
         if (!mExpression.equals(other.mExpression)) return false;
      }
      return true;
   }


   public String getExpression()
   {
      // The label is prefixed to the expression only when there is no from part; otherwise getFrom
      // carries it.
      if (mFrom == null)
      {
         return getTranslationLabel() + mExpression;
      }
      else
      {
         return mExpression;
      }
   }

   public String getExpressionValue()
   {
      return mExpression;
   }

   public String getFrom()
   {
      if (mFrom != null)
      {
         return getTranslationLabel() + mFrom;
      }
      return mFrom;
   }

   public String getFromValue()
   {
      return mFrom;
   }

   public String getLength()
   {
      return mLength;
   }

   public String getTranslationLabel()
   {
      return mTranslationLabel;
   }

   public String toFullString()
   {
      return mTranslationLabel + getExpressionString();
   }

   public static FieldValue fromString(String string)
   {
      // Exactly three comma-separated parts are read as from, length and expression, so "1,5,x"
      // gives from "1", length "5" and expression "x". Any other count, including "1,5," whose
      // trailing empty part String.split drops, keeps the whole string as the expression.
      String[] fields = string.split(",");
      if (fields.length == 3)
      {
         return new FieldValue(fields[2], fields[0], fields[1]);
      }
      else
      {
         return new FieldValue(string);
      }
   }

   @Override
   public String toString()
   {
      return getExpressionString();
   }

   protected String getExpressionString()
   {
      // Writes the triple that fromString reads, with a null from or length printed as empty. From
      // "1", a null length and expression "x" print "1,,x", which parses back with length ""
      // rather than null.
      if (mFrom == null && mLength == null)
      {
         return mExpression;
      }
      StringBuilder result = new StringBuilder();
      result.append(mFrom == null ? "" : mFrom);
      result.append(',');
      result.append(mLength == null ? "" : mLength);
      result.append(',');
      result.append(mExpression);
      return result.toString();
   }
}
