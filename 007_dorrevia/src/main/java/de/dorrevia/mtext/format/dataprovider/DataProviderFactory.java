package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;

/**
 * Interface for creating new, empty DataProviders.
 */
public interface DataProviderFactory {

  /**
   * Returns the name of the new DataProvider objects created by this factory.
   * 
   * @return Name of the DataProvider objects.
   */
  String getName();

  /**
   * Creates a new DataProvider without having the name set.
   * 
   * @return The new DataProvider object.
   */
  DataProvider createDataProvider();
}
