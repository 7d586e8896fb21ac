package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the levels of a list.
 */
public class Levels implements SourceTrackPrimitiveValue, Constants.SupportsConstants<Levels>
{
   /**
    * Levels are keyed by level number, so there is at most one Level per number.
    */
   private final Map<Integer, Level> mLevels = new HashMap<>();
   
   public Levels()
   {
   }
   
   public Levels(Iterable<Level> levels)
   {
      this();
      
      // A null iterable yields an empty Levels. If two levels share a number, the later one wins.
      setLevels(levels == null ? Collections.emptyList() : levels);
   }
   
   /**
    * Returns the level with the given level number. If no such level has been defined,
    * a default instance of {@link Level} will be returned.
    */
   public Level getLevel(int numberingLevel)
   {
      // The fallback level is built on each call and never stored. It uses a circle bullet, the
      // tab separator and the default tab, which the constructor fills in.
      Level result = mLevels.get(numberingLevel);
      
      if (result == null)
         result = new Level(numberingLevel, new SymbolDefinition(BulletSymbol.CIRCLE), SeparatorType.TAB, null, 
            null, null, null, null, null, null);
      
      return result;
   }
   
   /**
    * Defines wether the list contains the given level.
    */
   public boolean hasLevel(int numberingLevel)
   {
      if (mLevels.get(numberingLevel) != null)
         return true;
      
      return false;
   }
   
   /**
    * Adds a level definition. If a level exists with the given level number 
    * the old value is overwritten.
    */
   public void addLevel(Level level)
   {
      mLevels.put(level.getNumber(), level);
   }
   
   /**
    * Resets a level of this list. After that call, this level will render like an unlevelled list item.
    */
   public void resetLevel(int number)
   {
      mLevels.remove(number);
   }   
   
   public Collection<Level> getLevels()
   {
      // Returns the live values view of the map. Its order is not defined, and it reflects later
      // add and reset calls.
      return mLevels.values();
   }
   
   private void setLevels(Iterable<Level> levels)
   {
      for (Level level : levels)
      {
         mLevels.put(level.getNumber(), level);
      }
   }
   
   /**
    * The same instance is returned when no level uses constants. Otherwise every level is resolved
    * into a new Levels.
    */
   @Override
   public Levels resolve(Map<String, AbstractConstant> constants) throws SerializationException
   {
      boolean useConstants = false;
      
      for (Map.Entry<Integer, Level> e : mLevels.entrySet())
      {
         if (e.getValue().isUsingConstants())
         {
            useConstants = true;
            break;
         }
      }
      
      if (useConstants)
      {
         List<Level> result = new ArrayList<>();
         
         // A SerializationException thrown while resolving a level is passed on to the caller.
         for (Level v : mLevels.values())
         {
            result.add(v.resolve(constants));
         }
         
         return new Levels(result);
      }
      
      return this;
   }
}
