package de.dorrevia.mtext.util.options;

/**
 * A symbolic enumeration for default login mechanisms.
 */
public class DefaultLogin
{
   private static final String NAME_NONE = "none";
   private static final String NAME_PREVIOUS = "previous";
   private static final String NAME_WINDOWS = "windows";
   private static final String NAME_NOVELL = "novell";


   private static final int ID_NONE = 0;
   private static final int ID_PREVIOUS = 1;
   private static final int ID_WINDOWS = 2;
   private static final int ID_NOVELL = 3;

   private int mID;
   private String mName;

   /**
    * Constructor.
    * 
    * @param id
    *           internal number of the login type.
    * @param name
    *           name of the login.
    */
   public DefaultLogin(int id, String name)
   {
      mID = id;
      mName = name;
   }

   /**
    * Get the name of the login.
    * 
    * @return the name of the login.
    */
   public String getName()
   {
      return mName;
   }

   /**
    * Return the name as the displayable string.
    * 
    * @return the name as the displayable string.
    * @see DefaultLogin#getName()
    */
   public String toString()
   {
      return getName();
   }

   /**
    * Get the internal ID of this default login type.
    * 
    * @return the id to this default login type.
    */
   public int getID()
   {
      return mID;
   }

   /**
    * No default login.
    */
   public final static DefaultLogin NONE = new DefaultLogin(ID_NONE, NAME_NONE);

   /**
    * Use the previous default login.
    */
   public final static DefaultLogin PREVIOUS = new DefaultLogin(ID_PREVIOUS, NAME_PREVIOUS);

   /**
    * Use the windows user.
    */
   public final static DefaultLogin WINDOWS = new DefaultLogin(ID_WINDOWS, NAME_WINDOWS);

   /**
    * Use the novell user.
    */
   public final static DefaultLogin NOVELL = new DefaultLogin(ID_NOVELL, NAME_NOVELL);

   /**
    * Find a DefaultLogin object according to the given name.
    * 
    * @param val value to be converted to a DefaultLogin
    * @return the DefaultLogin represented by the given name, or {@link DefaultLogin#NONE} if not a valid DefaultLogin name
    */
   static DefaultLogin getByName(String val)
   {
      // Matching is exact and case-sensitive; "Windows", null and unknown names all map to NONE.
      if (val instanceof String)
      {
         if ("none".equals(val))
            return NONE;
         if ("previous".equals(val))
            return PREVIOUS;
         if ("windows".equals(val))
            return WINDOWS;
         if ("novell".equals(val))
            return NOVELL;
      }
      return NONE;
   }

   /**
    * Convert an object to a DefaultLogin object if it is a String, else return the default value passed as argument.
    * 
    * @param source
    * @param defaultValue
    * @return DefaultLogin object given by a String representation of the name of a login.
    */
   static DefaultLogin getFrom(Object source, DefaultLogin defaultValue)
   {
      // Only non-String input yields defaultValue; an unrecognised String yields NONE, not the
      // default.
      if (source instanceof String)
         return getByName((String) source);
      else
         return defaultValue;
   }
}
