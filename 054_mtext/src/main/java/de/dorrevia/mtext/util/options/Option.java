package de.dorrevia.mtext.util.options;

/**
 * Option used in various option lists.
 */
public abstract class Option implements ConfigurationOption, Cloneable
{
   private final String mName;
   private boolean mPersistent;
   private String mDescription;
   private String mLocalizedDescription;

   private final String[] mContextSection;
   private final String mContextKey;

   /**
    * Create a new option with only a name and description.
    * 
    * @param name
    *           the internal name of the option.
    * @param description
    *           the description of the option. null indicates that the option should not be presented to the user.
    */
   protected Option(String name, String description)
   {
      this(name, description, true);
   }

   protected Option(String name, String description, boolean persistent)
   {
      // No extra context section, so only the storage path is read at load time.
      this(name, description, null, null, persistent);
   }

   /**
    * Create a new option.
    * 
    * @param name
    *           the internal name of the option.
    * @param description
    *           the description of the option. null indicates that the option should not be presented to the user.
    * @param contextSection
    *           context section name that could be used to load the option value from the context.
    * @param contextKey
    *           context key of the contextSection that could be used to load the option value from the context. Both contextSection and contextKey have to be non-null.
    */
   protected Option(String name, String description, String[] contextSection, String contextKey)
   {
      this(name, description, contextSection, contextKey, true);
   }

   protected Option(String name, String description, String[] contextSection, String contextKey, boolean persistent)
   {
      mName = name;
      mDescription = description;

      // Copied so that later changes to the caller's array do not affect this option.
      mContextSection = contextSection == null ? null : contextSection.clone();
      mContextKey = contextKey;

      mPersistent = persistent;
   }

   /**
    * Get the internal name of the option.
    * 
    * @return the internal name of the option
    */
   public String getName()
   {
      return mName;
   }

   /**
    * Set the value of the option.
    */
   public abstract void setValue(Object value);

   /**
    * Get the value of the option as an object.
    */
   public abstract Object getValueAsObject();

   /**
    * Get the string representation of the option. This is equivalent to the getDescription(). If the description is null, the name is returned.
    * 
    * @return the string representation of the option.
    */
   public String toString()
   {
      // Falls back to the name when there is no description.
      return mDescription == null ? mName : mDescription;
   }

   /**
    * Get the description of the option.
    * 
    * @return the description of the option. Null description should indicate that the option should not be displayed to the user.
    */
   public String getDescription()
   {
      return mDescription;
   }

   /**
    * Helper method that loads values from the context.
    * 
    * @param context
    *           the context to load the option from.
    * @see Option#loadFromContext(IContext, String[], String, boolean)
    */
   protected void loadFromContext(OptionStorage storage, IContext context)
   {

      // The storage section is read first as the default, then the option's own section if both it
      // and the key are set; the second read wins where it has an entry.
      loadFromContext(context, storage.getFullPath(), getName(), true);
      if (mContextSection != null && mContextKey != null)
         loadFromContext(context, mContextSection, mContextKey, false);
   }

   /**
    * Helper method that loads the value of the option from the context.
    * This method is called once for the section of the option storage and, if a context section and key are set,
    * once more for that special section.
    * 
    * @param context
    *           the context to load the option from.
    * @param section
    *           the context section inside the context to load the option from.
    * @param key the key of the option to load the value of from the context.
    * @param defaultValue
    *           indicates whether this method is loading the default configuration for this option.
    * @see Option#loadFromContext(OptionStorage, IContext)
    */
   protected abstract void loadFromContext(IContext context, String[] section, String key, boolean defaultValue);

   /**
    * Get the localized description of the option. Null description should indicate that the option is not intended to be presented to the user.
    * 
    * @return the description of the option in the current language.
    */
   public String getLocalizedDescription()
   {
      // Falls back to the plain description when no localized one is set.
      return mLocalizedDescription == null ? getDescription() : mLocalizedDescription;
   }

   /**
    * Set the localized description of the option. Null description should indicate that the option is not intended to be presented to the user.
    */
   public void setLocalizedDescription(String localizedDescription)
   {
      mLocalizedDescription = localizedDescription;
   }

   /**
    * Test if an option is persistent, i.e. its value is stored to permanent storage.
    */
   public boolean isPersistent()
   {
      return mPersistent;
   }

   /**
    * Set the persistence state of this option.
    */
   public void setPersistent(boolean value)
   {
      mPersistent = value;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // The hash uses only the name, matching equals.
      result = prime * result + ((mName == null) ? 0 : mName.hashCode());
      return result;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Exact class comparison: a BooleanOption and an IntegerOption with the same name are not
      // equal. Values are never compared.
      if (getClass() != obj.getClass())
         return false;
      Option other = (Option) obj;
      if (mName == null)
      {
         if (other.mName != null)
            return false;
      }
      else if (!mName.equals(other.mName))
         return false;
      return true;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#clone()
    */
   @Override
   public Object clone()
   {
      try
      {
         // Shallow copy; subclasses holding mutable objects must copy them, as BooleanArrayOption
         // does with its BitSet.
         return super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         // the object could not be cloned, so the original is returned.
         return this;
      }
   }

}
