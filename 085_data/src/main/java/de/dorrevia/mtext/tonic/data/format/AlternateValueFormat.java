/*
 * Combines several value formats into one: formatting always goes through a single formatting
 * format, while parsing tries a default format first and then a list of alternatives in order
 * until one succeeds. The alternatives arrive as an Iterable and are held in an array fixed at
 * construction, and clone builds a new instance from cloned parts. Equality and hash code cover
 * the base script, both sub-formats and the alternatives in their order.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlternateValueFormat<T> extends AbstractValueFormat<T>
{
   /**
    * Used only by format; it plays no part in parsing.
    */
   private final AbstractValueFormat<T> mFormattingFormat;
   /**
    * Tried first by parse; its result wins whenever it is not an error.
    */
   private final AbstractValueFormat<T> mDefaultFormat;
   /**
    * Parse fallbacks, tried in array order; the first that parses without error wins.
    */
   private final AbstractValueFormat<T>[] mParsingAlternativeFormats;

   /**
    * Copies the alternatives into a new array, so later changes to the passed collection do not
    * affect this format; an empty Iterable gives an empty array.
    */
   public AlternateValueFormat(Script scriptObject, AbstractValueFormat<T> formattingFormat, AbstractValueFormat<T> defaultFormat,
                        Iterable<AbstractValueFormat<T>> abstractValueFormats)
   {
      super(scriptObject);
      mFormattingFormat = formattingFormat;
      mDefaultFormat = defaultFormat;
      List<AbstractValueFormat<T>> list = new ArrayList<AbstractValueFormat<T>>();
      for (AbstractValueFormat<T> abstractValueFormat : abstractValueFormats)
      {
         list.add(abstractValueFormat);
      }
      mParsingAlternativeFormats = list.toArray(new AbstractValueFormat[list.size()]);
   }

   @Override
   public ParseResult<T> parse(String value, Language language)
   {
      // Example: with alternatives A and B, input that the default rejects but both A and B accept
      // yields A's result, and B is never called.
      ParseResult<T> result = mDefaultFormat.parse(value, language);
      if (result.isError())
      {
         for (AbstractValueFormat<T> alternative : mParsingAlternativeFormats)
         {
            result = alternative.parse(value, language);
            if (!result.isError())
            {
               return result;
            }
         }
         // When every alternative fails, the error from the last one tried is returned; with no
         // alternatives, the default's error is returned unchanged.
         return result;
      }
      return result;
   }

   @Override
   public String format(Object value, Language lang)
   {
      return mFormattingFormat.format(value, lang);
   }

   @SuppressWarnings("unchecked")
   @Override
   public AbstractValueFormat clone()
   {
      AbstractValueFormat[] alternatives;
      if (mParsingAlternativeFormats == null)
      {
         alternatives = null;
      }
      else
      {
         int length = mParsingAlternativeFormats.length;
         alternatives = new AbstractValueFormat[length];
         for (int i = 0; i < length; i++)
         {
            alternatives[i] = mParsingAlternativeFormats[i].clone();
         }
      }
      List<AbstractValueFormat> alternativesList = new ArrayList<AbstractValueFormat>();
      alternativesList = Arrays.asList(alternatives);
      return new AlternateValueFormat<T>(mScript, mFormattingFormat.clone(), mDefaultFormat.clone(), alternativesList);
   }

   @SuppressWarnings("rawtypes")
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      // The base check already requires the same class and equal scripts.
      if (!super.equals(obj))
         return false;
      if (getClass() != obj.getClass())
         return false;
      AlternateValueFormat other = (AlternateValueFormat)obj;
      if (mDefaultFormat == null)
      {
         if (other.mDefaultFormat != null)
            return false;
      }
      else
         if (!mDefaultFormat.equals(other.mDefaultFormat))
            return false;
      if (mFormattingFormat == null)
      {
         if (other.mFormattingFormat != null)
            return false;
      }
      else
         if (!mFormattingFormat.equals(other.mFormattingFormat))
            return false;
      // Element-wise and order-sensitive: the same alternatives in a different order make the
      // formats unequal.
      if (!Arrays.equals(mParsingAlternativeFormats, other.mParsingAlternativeFormats))
         return false;
      return true;
   }

   public AbstractValueFormat<T> getDefaultFormat()
   {
      return mDefaultFormat;
   }

   public AbstractValueFormat<T> getFormattingFormat()
   {
      return mFormattingFormat;
   }

   /**
    * Returns the field's array itself, so writing into it changes this format's parsing and its
    * hash code.
    */
   public AbstractValueFormat<T>[] getParsingAlternativeFormats()
   {
      return mParsingAlternativeFormats;
   }

   public Iterable<AbstractValueFormat<T>> getAbstractValueFormats()
   {
      // A fixed-size list view backed by that same array.
      return Arrays.asList(getParsingAlternativeFormats());
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((mDefaultFormat == null) ? 0 : mDefaultFormat.hashCode());
      result = prime * result + ((mFormattingFormat == null) ? 0 : mFormattingFormat.hashCode());
      result = prime * result + Arrays.hashCode(mParsingAlternativeFormats);
      return result;
   }

}
