package de.dorrevia.jdbc.pool;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Maps SQL text to a stack of cached statements. Capacity limits the number of distinct SQL keys,
 * not of statements, since it is compared with map.size(); a single stack has no limit.
 */
class PreparedStatementCache
{

   // Maximum number of cached prepared statements. A value of zero means that the prepared statement cache will not be used.
   private int capacity;

   // Object which will be synchronized on in order to ensure that access to the prepared statement cache is possible at any time.
   private Object lockObject;

   // Table of prepared statements. Maps their SQL statements to a stack of prepared statements.
   private Map map;

   /**
    * Creates an instance of this class using the given parameters.
    * @param capacity Maximum number of cached prepared statements.
    */
   PreparedStatementCache(int capacity, Object lockObject)
   {
      if (capacity < 0)
         throw new IllegalArgumentException("Illegal capacity: " + capacity);
      this.capacity = capacity;
      this.lockObject = lockObject;
      // TreeMap with natural ordering, so a null SQL key makes get and put throw.
      map = new TreeMap();
   }

   /**
    * Return the maximum number of cached prepared statements.
    * @return The maximum number of cached prepared statements.
    */
   int getCapacity()
   {
      // All access is serialized on the lock object passed in by the constructor.
      synchronized (lockObject)
      {
         return this.capacity;
      }
   }

   /**
    * Sets the maximum number of cached prepared statements.
    * A capacity of zero means that the prepared statement cache will not be used.
    * Setting a capacity which is less than the current capacity reduces the cache by deleting
    * those prepared statements which have not been used for the longest time.
    * @param newCapacity New maximum number of cached prepared statements.
    * @throws SQLException Thrown in case one or more open prepared statements with the new maximum
    *   capacity cannot be closed.
    */
   void setCapacity(int newCapacity) throws SQLException
   {
      if (newCapacity < 0)
         throw new IllegalArgumentException("Illegal new capacity: " + newCapacity);
      synchronized (lockObject)
      {
         // Only remove those prepared statements which exceed the new maximum capacity
         if (newCapacity < capacity)
         {
            if (newCapacity < map.size())
            {
               // Each round evicts a whole SQL key and closes all its statements. With capacity 3,
               // size 5 and new capacity 1, four keys go.
               while (newCapacity < map.size())
               {
                  String oldestEntry = findKeyOfOldestEntry();
                  deleteEntry(oldestEntry);
               }
            }
         }
         capacity = newCapacity;
      }
   }

   /**
    * Removes all entries of the prepared statement cache and closes their prepared statements.
    * Then this prepared statement cache must not be used any more.
    * @throws SQLException Thrown in case one or more open prepared statements with the new maximum
    *   capacity cannot be closed.
    */
   void destroy() throws SQLException
   {
      synchronized (lockObject)
      {
         // Closes and removes everything. Afterwards remove() fails on the null map, while
         // insert() does nothing because capacity is zero.
         setCapacity(0);
         this.map = null;
      }
   }

   /**
    * Inserts a prepared statement into the prepared statement cache.
    * If the prepared statement cache reaches is maximum capacity the element which has not been used for the longest time will be removed.
    * If the capacity is zero the prepared statements will not be stored in the cache.
    * @param preparedStatement The prepared statement to be stored.
    * @throws SQLException Thrown in case the closing of a dropped prepareds statement fails.
    */
   void insert(JdbcConnectionPoolPreparedStatement preparedStatement) throws SQLException
   {
      synchronized (lockObject)
      {
         if (capacity > 0)
         {
            String sql = preparedStatement.getSQL();
            Stack stack = (Stack) map.get(sql);
            if (stack == null)
            {
               // Delete older prepared statement in case we reach the maximum capacity
               if (capacity == map.size())
               {
                  String oldestEntry = findKeyOfOldestEntry();
                  deleteEntry(oldestEntry);
               }
               stack = new Stack();
               stack.push(preparedStatement);
               map.put(sql, stack);
            }
            else
            {
               // Simply add an entry for this prepared statement. We do not expect problems when the stack grows too large.
               stack.push(preparedStatement);
            }
         } 
      }
   }

   /**
    * Removes and returns a prepared statement from the cache which fulfills the given SQL statement.
    * @param sql The appropriate SQL statement.
    * @return Prepared statement which fulfills the given SQL statement or null if there is none.
    */
   JdbcConnectionPoolPreparedStatement remove(String sql)
   {
      synchronized (lockObject)
      {
         Stack stack = (Stack) map.get(sql);
         if (stack == null)
            return null;
         // LIFO: the most recently closed statement for this SQL is handed out first. Empty stacks
         // are removed, so pop never meets one.
         JdbcConnectionPoolPreparedStatement result = (JdbcConnectionPoolPreparedStatement) stack.pop();
         if (stack.empty())
         {
            // Remove this stack from the cache since it does not have any prepared statements any more.
            map.remove(sql);
         }
         return result;
      }
   }
   
   /**
    * @param stack The stack for which the youngest age shall be returned. The size of the stack must not be zero.
    * @return The youngest timestamp of the entries in the given stack.
    */
   private long findYoungestEntry(Stack stack)
   {
      // A key's age is the latest close time among its statements; an empty stack would yield
      // Long.MIN_VALUE.
      long timestamp = Long.MIN_VALUE;
      Iterator iterator = stack.iterator();
      while (iterator.hasNext())
      {
         JdbcConnectionPoolPreparedStatement ps = (JdbcConnectionPoolPreparedStatement) iterator.next();
         if (ps.getLastCloseTimestamp() > timestamp)
         {
            timestamp = ps.getLastCloseTimestamp();
         }
      }
      return timestamp;
   }
   
   /**
    * Returns the key for the entry which has not been used for the longest time.
    * @return The key for the entry which has not been used for the longest time.
    */
   private String findKeyOfOldestEntry()
   {
      String result = null;
      // E.g. key A with close times 100 and 300 and key B with 200 give ages 300 and 200, so B is
      // evicted. On equal ages the first key in sort order wins.
      long timestamp = Long.MAX_VALUE;
      Iterator it = map.entrySet().iterator();
      while (it.hasNext())
      {
         Map.Entry entry = (Map.Entry) it.next();
         long stackTS = findYoungestEntry((Stack) entry.getValue());
         if (stackTS < timestamp)
         {
            timestamp = stackTS;
            result = (String) entry.getKey();
         }
      }
      if (result == null)
      {
         // Reached only on an empty map; both callers call this only when the map holds at least
         // one key.
         throw new IllegalStateException("Found no oldest entry");
      }
      return result;
   }
   
   /**
    * Close all prepared statements for the given key and remove the entry.
    * @param keyOfEntry Key value of the entry to be deleted from the prepared statement map.
    * @throws SQLException Thrown in case there is an error closing one of the prepared statements. 
    */
   private void deleteEntry(String keyOfEntry) throws SQLException
   {
      // The entry is gone before any close. If one close throws, the remaining statements of that
      // stack stay open and are no longer reachable from the cache.
      Stack stack = (Stack) map.remove(keyOfEntry);
      if (stack == null)
      {
         throw new IllegalStateException("No entry found for key '" + keyOfEntry + "'");
      }
      Iterator iterator = stack.iterator();
      while (iterator.hasNext())
      {
         JdbcConnectionPoolPreparedStatement ps = (JdbcConnectionPoolPreparedStatement) iterator.next();
         ps.closePreparedStatement();
      }
   }

}
