package de.dorrevia.mtext.api.scripting;

/**
 * An additional tab to be set.
 */
public class Tab
{
   /**
    * Values are stored without checks; alignment may be null and position may be any double.
    */
   private final TabAlignment mAlignment;
   private final double mPosition;

   /**
    * @param alignment The tab alignment.
    * @param position The tab position from left.
    */
   public Tab(TabAlignment alignment, double position)
   {
      mAlignment = alignment;
      mPosition = position;
   }

   /**
    * @return the alignment
    */
   public TabAlignment getAlignment()
   {
      return mAlignment;
   }

   /**
    * @return the position
    */
   public double getPosition()
   {
      return mPosition;
   }
}
