/*
 * Snapshots and restores the state of PCLStateful objects held in arrays, lists or maps. The get
 * methods store each stateful item's getState result and null for any other item. The set methods
 * hand the stored states back by position, map key or simple class name. A null state is skipped
 * on restore, so non-stateful items round-trip, but a non-null state for such an item throws.
 */
package de.dorrevia.mtext.pclbox.raw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PCLStateUtil
{
   private PCLStateUtil()
   {
      // Not instantiable.
   }

   public static List<Map<String, Object>> getStateOfArray(Object[] items, PCLStateful.PCLStateType stateType)
   {
      List<Map<String, Object>> states = new ArrayList<>();
      for (int i = 0; i < items.length; i++)
      {
         states.add(getStateOfObject(items[i], stateType));
      }
      return states;
   }

   public static void setStateOfArray(Object[] items, List<Map<String, Object>> states)
         throws IOException
   {
      // Checked before any item changes; a setState failure midway still leaves the earlier items
      // restored.
      if (items.length != states.size())
      {
         throw new IllegalArgumentException("Number of items and number of states mismatch.");
      }
      int i = 0;
      for (Map<String, Object> state : states)
      {
         setStateOfObject(items[i], state);
         i++;
      }
   }

   public static List<Map<String, Object>> getStateOfList(List<?> items, PCLStateful.PCLStateType stateType)
   {
      List<Map<String, Object>> states = new ArrayList<>();
      for (Object item : items)
      {
         states.add(getStateOfObject(item, stateType));
      }
      return states;
   }

   public static void setStateOfList(List<?> items, List<Map<String, Object>> states)
         throws IOException
   {
      if (items.size() != states.size())
      {
         throw new IllegalArgumentException("Number of items and number of states mismatch.");
      }
      // Items and states are paired by iteration order, so the list must have the same order as
      // when it was captured.
      Iterator<?> itemsIterator = items.iterator();
      Iterator<Map<String, Object>> statesIterator = states.iterator();
      while (itemsIterator.hasNext())
      {
         Object item = itemsIterator.next();
         Map<String, Object> state = statesIterator.next();
         setStateOfObject(item, state);
      }
   }

   public static Map<String, Object> getStateOfMap(Map<?, ?> items, PCLStateful.PCLStateType stateType)
   {
      Map<String, Object> state = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : items.entrySet())
      {
         // Keys are compared as strings, so two keys with equal toString share one entry, and the
         // later one overwrites the earlier.
         String key = entry.getKey().toString();
         Object item = entry.getValue();
         Map<String, Object> itemState = getStateOfObject(item, stateType);
         state.put(key, itemState);
      }
      return state;
   }

   public static void setStateOfMap(Map<?, ?> items, Map<String, Object> state) throws IOException
   {
      if (items.size() != state.size())
      {
         throw new IllegalArgumentException("Number of items and number of states mismatch.");
      }
      for (Map.Entry<?, ?> entry : items.entrySet())
      {
         String key = entry.getKey().toString();
         Object item = entry.getValue();
         // A key absent from the state map yields null, which setStateOfObject skips.
         @SuppressWarnings("unchecked")
         Map<String, Object> itemState = (Map<String, Object>) state.get(key);
         setStateOfObject(item, itemState);
      }
   }

   public static Map<String, Object> getStateMapByClasses(List<?> items, PCLStateful.PCLStateType stateType)
   {
      Map<String, Object> state = new LinkedHashMap<>();
      for (Object item : items)
      {
         if (item == null)
         {
            continue;
         }
         String key = item.getClass().getSimpleName();
         Map<String, Object> itemState = getStateOfObject(item, stateType);
         // Two items with the same simple class name throw unless both states are null, e.g. two
         // non-stateful items of one class.
         if (state.containsKey(key) && (itemState != null || state.get(key) != null))
         {
            throw new IllegalArgumentException(String.format("Classname key collision: %s", key));
         }
         state.put(key, itemState);
      }
      return state;
   }

   @SuppressWarnings("unchecked")
   public static void setStateMapByClasses(List<?> items, Map<String, Object> states)
         throws IOException
   {
      for (Object item : items)
      {
         if (item == null)
         {
            continue;
         }
         String key = item.getClass().getSimpleName();
         // Every non-null item needs its key, even a non-stateful one whose stored value is null.
         if (!states.containsKey(key))
         {
            throw new IllegalArgumentException(String.format("Classname key missing: %s", key));
         }
         Map<String, Object> itemState = (Map<String, Object>) states.get(key);
         setStateOfObject(item, itemState);
      }
   }

   public static Map<String, Object> mergeStates(Map<String, Object>... states)
   {
      Map<String, Object> result = new LinkedHashMap<>();
      for (Map<String, Object> state : states)
      {
         // Later maps win on duplicate keys, while the order of first insertion is kept.
         result.putAll(state);
      }
      return result;
   }

   private static Map<String, Object> getStateOfObject(Object item, PCLStateful.PCLStateType stateType)
   {
      // Null and non-stateful items both yield null.
      if (item instanceof PCLStateful)
      {
         return ((PCLStateful) item).getState(stateType);
      }
      else
      {
         return null;
      }
   }

   private static void setStateOfObject(Object item, Map<String, Object> state) throws IOException
   {
      // Checked before the type, so a null state never touches the item.
      if (state == null)
      {
         return;
      }
      else if (item instanceof PCLStateful)
      {
         ((PCLStateful) item).setState(state);
      }
      else
      {
         throw new IllegalArgumentException("Tried to set state of a stateless object.");
      }
   }
}
