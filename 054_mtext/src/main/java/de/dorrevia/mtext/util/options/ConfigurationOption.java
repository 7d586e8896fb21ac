package de.dorrevia.mtext.util.options;

/**
 * Interface that represents a configuration option.
 * 
 */
public interface ConfigurationOption
{
   /**
    * Get the internal name of the option.
    * 
    * @return the internal name of the option
    */
   public String getName();

   /**
    * Get the description of the option. Null description should indicate that the option should not be displayed to the user.
    * 
    * @return the description of the option.
    */
   public String getDescription();

   /**
    * Get the localized description of the option. Null description should indicate that the option is not intended to be presented to the user.
    * 
    * @return the description of the option in the current language.
    */
   public String getLocalizedDescription();

   /**
    * Set the localized description of the option. Null description should indicate that the option is not intended to be presented to the user.
    */
   public void setLocalizedDescription(String localizedDescription);

   /**
    * Get the value of the option as an object.
    */
   public Object getValueAsObject();

   /**
    * Set the value of the option.
    * 
    * @param value
    *           the value to set.
    */
   public void setValue(Object value);
}
