package de.dorrevia.mtext.workbench.common.syntax;

/**
 * {@link TwipsValue} defines a length value based on twips (1/1440th of an
 * inch, a twentieth of a printer point).
 */
public abstract class TwipsValue
{
   /**
    * Raw twips; subclasses decide what getMTextValue derives from it.
    */
   private final int mValue;

   public TwipsValue(int value)
   {
      mValue = value;
   }

   public int getValue()
   {
      return mValue;
   }

   /**
    * Returns an MTEXT compliant representation of the value.
    */
   public abstract int getMTextValue();

   @Override
   public String toString()
   {
      // Prints the MTEXT value, not the raw twips.
      return Integer.toString(getMTextValue());
   }

   /**
    * Only mValue and the exact class count, so subclasses with equal twips are never equal to each
    * other.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + mValue;
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      final TwipsValue other = (TwipsValue) obj;
      if (mValue != other.mValue)
         return false;
      return true;
   }
}
