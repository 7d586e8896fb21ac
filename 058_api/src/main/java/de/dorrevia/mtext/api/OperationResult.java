package de.dorrevia.mtext.api;

import java.util.Iterator;
import java.util.Map;

/**
 * Basic interface to store additional information that is the result of an operation.
 *
 */
public interface OperationResult {

   /**
    * Returns the number of entries stored in this operation result.
    * @return number of entries
    */
   public int size();
   
   /**
    * Retrieves whether this operation result contains no entries.
    * @return <code>true</code> if the operation result is empty
    */
   public boolean isEmpty();
   
   /**
    * Returns <code>true</code> if this operation result contains an entry with
    * the specified key.
    *
    * @param key key whose presence in this operation result is to be tested
    * @return <code>true</code> if this operation result contains the specified key
    */
   public boolean containsKey(String key);
   
   /** 
    * Returns <code>true</code> if this operation result contains one or more 
    * entries with the specified value.
    * 
    * @param value value whose presence in this operation result is to be tested
    * @return <code>true</code> if this operation result contains one or more of the
    *              specified values
    */
   public boolean containsValue(Object value);
   
   /**
    * Returns the value to which the operation result maps the specified key.  
    * Returns <code>null</code> if the operation result contains no mapping for this key.
    * A return value of <code>null</code> does not <i>necessarily</i> indicate
    * that the operation result contains no mapping for the key (the entry can exist
    * but is mapped to a <code>null</code> value).  The containsKey operation may be
    * used to distinguish between these two cases.
    *
    * @param key key whose associated value is to be returned
    * @return the value to which this map maps the specified key, or
    *         <code>null</code> if the map contains no mapping for this key
    */
   public Object get(String key);
   
   /**
    * Retrieves all keys of all entries stored in this operation result.
    * @return all operation result keys
    */
   public String[] getKeys();
   
   /**
    * Retrieves an iterator for all entries stored in this operation result.
    * @return iterator to all operation result entries
    */
   public Iterator<Map.Entry<String,Object>> getEntries();
}
