package de.dorrevia.mtext.api.editor.attachment;

/**
 * Holding information about a layout to be used.
 */
public class Layout
{
   private final LayoutOccurrence mOccurrence;
   private final String mLayoutName;

   /**
    * @param occurrence Determines the occurrence for this pair to be usable (minimum one value required).
    * @param layoutName The layout name to be used on the attachment (minimum one value required).
    */
   public Layout(LayoutOccurrence occurrence, String layoutName)
   {
      // Both values are required and rejected when null, so the null branches in hashCode and
      // equals are never taken.
      if (occurrence == null)
      {
         throw new NullPointerException("An occurrence must be set");
      }

      if (layoutName == null)
      {
         throw new NullPointerException("A layout name must be set");
      }

      mOccurrence = occurrence;
      mLayoutName = layoutName;
   }

   /**
    * Returns the occurrence to indicate that this key-value pair shall only be set for a specific occurrence like only
    * first/last or all but first page.
    */
   public LayoutOccurrence getOccurrence()
   {
      return mOccurrence;
   }

   /**
    * Returns the name of the layout.
    */
   public String getLayoutName()
   {
      return mLayoutName;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Combines name and occurrence so that layouts which are equal also have the same hash code.
      result = prime * result + ((mLayoutName == null) ? 0 : mLayoutName.hashCode());
      result = prime * result + ((mOccurrence == null) ? 0 : mOccurrence.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }

      if (obj == null)
      {
         return false;
      }

      // Requires the exact same class, so a subclass instance never equals a plain Layout.
      if (getClass() != obj.getClass())
      {
         return false;
      }

      Layout other = (Layout)obj;
      if (mLayoutName == null)
      {
         if (other.mLayoutName != null)
         {
            return false;
         }
      }
      else if (!mLayoutName.equals(other.mLayoutName))
      {
         return false;
      }

      // Enum constants are single instances, so comparing references is enough.
      if (mOccurrence != other.mOccurrence)
      {
         return false;
      }

      return true;
   }

   @Override
   public String toString()
   {
      return "Layout(" + mOccurrence + "," + mLayoutName + ")";
   }
}
