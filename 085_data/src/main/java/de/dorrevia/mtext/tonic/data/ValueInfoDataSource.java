package de.dorrevia.mtext.tonic.data;

/**
 * Data source that provides information about its value.
 */
public interface ValueInfoDataSource extends DataSource
{
   /**
    * Determines, if the value has been changed.
    * 
    * @return if the value has been changed
    */
   boolean isValueChanged();

   /**
    * @return true, if the value has already been computed, else false
    */
   public boolean isComputed();
}
