package de.dorrevia.mtext.util.options;

/**
 * An Option for a DefaultLogin value.
 */
public class DefaultLoginOption extends Option
{
   private DefaultLogin mValue;

   /**
    * Create an DefaultLogin option.
    * 
    * @param name
    *           the name of the option to create.
    * @param value
    *           the value of the option to create.
    */
   public DefaultLoginOption(String name, String description, String value)
   {
      super(name, description);
      mValue = DefaultLogin.getByName(value);
   }

   public DefaultLoginOption(String name, String description, String value, boolean persistent)
   {
      super(name, description, persistent);
      mValue = DefaultLogin.getByName(value);
   }

   /**
    * Create a DefaultLogin option and initialize it from context.
    * 
    * @param contextSection
    *           the section in the context to get initial values from.
    * @param key
    *           the key in the context to get an initial value from.
    * @param the default value to use if otherwise unspecified
    */
   public DefaultLoginOption(String name, String description, String[] contextSection, String key, String value)
   {
      super(name, description, contextSection, key);
      mValue = DefaultLogin.getByName(value);
   }

   /**
    * Create a DefaultLogin option and initialize it from context.
    * 
    * @param contextSection
    *           the section in the context to get initial values from.
    * @param key
    *           the key in the context to get an initial value from.
    * @param the default value to use if otherwise unspecified
    */
   public DefaultLoginOption(String name, String description, String[] contextSection, String key, String value, boolean persistent)
   {
      super(name, description, contextSection, key, persistent);
      mValue = DefaultLogin.getByName(value);
   }

   /**
    * @see Option#getValueAsObject()
    */
   public Object getValueAsObject()
   {
      return mValue;
   }

   /**
    * @see Option#loadFromContext(IContext, String[], String, boolean)
    */
   protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
   {
      // The current name is the fallback, so a missing entry re-applies the same value.
      String value = context.getString(contextSection, contextKey, mValue.toString());
      // An empty entry keeps the value; an unrecognised name turns it into NONE.
      if (value.length() > 0)
         setValue(value);
   }

   /**
    * Set the value of the option. If val is neither a DefaultLogin nor a String the value is ignored.
    * 
    * @param val
    *           the value to set.
    */
   public void setValue(Object val)
   {
      // A value that is neither DefaultLogin nor String leaves the current value in place via
      // getFrom.
      if (val instanceof DefaultLogin)
         mValue = (DefaultLogin) val;
      else
         mValue = DefaultLogin.getFrom(val, mValue);
   }

   /**
    * Get the value of the option.
    * 
    * @return the value of the option
    */
   public DefaultLogin getValue()
   {
      return mValue;
   }
}
