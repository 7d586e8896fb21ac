/*
 * Wraps a localizable numbering pattern and keeps a compiled SimpleNumberingPattern for each text
 * the pattern can take, keyed by that text. Each operation reads the pattern text for the language
 * held by LanguageContext, looks up its compiled form and delegates to it, so the result depends
 * on the active language at call time. Equality and hashing use only the Localizable.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.NumberingPatternConverter;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Serialization of this type goes through NumberingPatternConverter.
 */
@MultiConverter(NumberingPatternConverter.class)
public class NumberingPattern implements SourceTrackPrimitiveValue
{
   public static NumberingPattern DEFAULT_PAGE_NUMBER_PATTERN = compile("%1");
   
   private final Localizable mLocalized;
   private final Map<String, SimpleNumberingPattern> mPatterns;

   public NumberingPattern(Localizable localized, Map<String, SimpleNumberingPattern> patterns)
   {
      mLocalized = localized;
      mPatterns = patterns;
   }

   public NumberingPattern(Localizable localized)
   {
      mLocalized = localized;
      mPatterns = new HashMap<>();
      // The base text and each translation's text are compiled, and identical texts share one map
      // entry.
      mPatterns.put(localized.getValue(), SimpleNumberingPattern.compile(localized.getValue()));

      for(Translation t : localized.getTranslations())
      {
         mPatterns.put(t.getValue(), SimpleNumberingPattern.compile(t.getValue()));
      }
   }

   public Localizable getLocalized()
   {
      return mLocalized;
   }

   @Override
   public int hashCode()
   {
      // The map is left out of hashing and equality; the one-argument constructor derives it from
      // the Localizable.
      return Objects.hash(mLocalized);
   }

   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
      {
         return true;
      }
      if(obj == null)
      {
         return false;
      }
      if(getClass() != obj.getClass())
      {
         return false;
      }
      final NumberingPattern other = (NumberingPattern)obj;
      return Objects.equals(mLocalized, other.mLocalized);
   }

   public List<Integer> getLevelsNeeded()
   {
      SimpleNumberingPattern numberingPattern = getActiveLanguagePattern();
      return numberingPattern.getLevelsNeeded();
   }

   private SimpleNumberingPattern getActiveLanguagePattern()
   {
      // Returns null when the text for the active language was not compiled into the map.
      String pattern = mLocalized.getValue(LanguageContext.get());
      SimpleNumberingPattern numberingPattern = mPatterns.get(pattern);
      return numberingPattern;
   }

   public String build(List<String> levelValues)
   {
      SimpleNumberingPattern numberingPattern = getActiveLanguagePattern();
      return numberingPattern.build(levelValues);
   }

   @Override
   public String toString()
   {
      return getActiveLanguagePattern().toString();
   }

   public static NumberingPattern compile(String pattern)
   {
      Localizable patterns = new Localizable(pattern);
      // The only key is the pattern text itself, stored in an immutable single-entry map.
      Map<String, SimpleNumberingPattern> patternMap = Collections.singletonMap(
         pattern, SimpleNumberingPattern.compile(pattern));

      return new NumberingPattern(patterns, patternMap);
   }

}
