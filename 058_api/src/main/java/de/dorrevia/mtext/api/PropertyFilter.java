package de.dorrevia.mtext.api;

/**
 * An abstract type that is the base type for all filters related to <b>mtext</b>'s
 * property storage.
 *
 */
public abstract class PropertyFilter extends SimpleFilter {
   /** Query mode constant for "is in select" queries */
   public static final String OPTION_MODE_IS_IN = "IN";

   /** Query mode constant for "exists" queries */
   public static final String OPTION_MODE_EXISTS = "EX";

   /**
    * Each constant's toString gives a readable description. The filter-string markers come from
    * the OPTION_MODE constants instead.
    */
   public enum FilterMode {
      /** "is in select" queries */
      IS_IN("'in select' query mode"),

      /** "exists" queries */
      EXISTS("'exists' query mode");

      private final String mDescription;

      FilterMode(String description) {
         mDescription = description;
      }

      @Override
      public String toString() {
         return mDescription;
      }

      /**
       * Accepts null, which means no explicit mode and prints as "default query mode".
       */
      public static String toString(FilterMode optionMode) {
         return optionMode == null ? "default query mode" :  optionMode.toString();
      }

   }

   private final String mName;
   private final FilterMode mMode;

   /**
    * Creates a new property filter that filters on a property named <code>name</code>.
    */
   public PropertyFilter(String name, FilterMode mode) {
      super(FilterField.PROPERTY_VALUE, FilterFieldType.PROPERTY_FIELD);
      mName = name;
      mMode = mode;
   }

   /**
    * Creates a new property filter that filters on a property named <code>name</code>.
    */
   public PropertyFilter(String name) {
      // A null mode means the default query mode; modeToFilterString then adds no marker.
      this(name, null);
   }

   /**
    * Returns the property name of the filter.
    * @return filter property name
    */
   public String getName() {
      return mName;
   }

   /**
    * Returns the property filter mode, or null if the default mode is used.
    * @return query mode or null
    */
   public FilterMode getMode() {
      return mMode;
   }

   /** {@inheritDoc} */
   @Override
   public int hashCode() {
      int result = super.hashCode();
      result = result * 31 + (mName == null ? 0 : mName.hashCode());
      result = result * 31 + (mMode == null ? 0 : mMode.hashCode());
      return result;
   }

   /** {@inheritDoc} */
   @Override
   public boolean equals(Object object) {
      if (this == object) {
         return true;
      }
      if (!super.equals(object)) {
         return false;
      }
      // This cast relies on super.equals having returned false for any object that is not a
      // PropertyFilter.
      PropertyFilter other = (PropertyFilter)object;
      // Enum constants are singletons, so == is enough to compare the modes.
      return isEqual(mName, other.mName) && mMode == other.mMode;
   }

   /**
    * Returns a Java representation of the filter.
    * @return string representation
    */
   @Override
   public String toString() {
      return "filter on '" + mName + "' property (using " +
         FilterMode.toString(mMode) + ")";
   }

   /**
    * Returns the marker placed after the property name. EXISTS gives " [EX]", IS_IN gives " [IN]",
    * and null gives "".
    */
   protected String modeToFilterString() {
      if (mMode == null) {
         return "";
      }
      else {
         switch (mMode) {
            case EXISTS:
               return " [" + OPTION_MODE_EXISTS + "]";
            case IS_IN:
               return " [" + OPTION_MODE_IS_IN + "]";
            default:
               throw new IllegalArgumentException("Filter mode '" +
                     FilterMode.toString(mMode) + "' is not valid property filter mode");
         }
      }
   }
}
