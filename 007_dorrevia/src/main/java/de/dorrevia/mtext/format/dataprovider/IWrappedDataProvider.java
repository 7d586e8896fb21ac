package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;

/**
 * Interface für Datenprovider, welche einen internen Provider umschließen.
 */
public interface IWrappedDataProvider extends DataProvider {

    /**
     * Rückgabe des umschlossen Providers.
     * 
     * @return Provider, welcher gekapselt wird.
     */
    DataProvider getProvider();

    /**
     * Updaten eines Providers.
     * 
     * @param manager Manager für die Auflösung eines Providers.
     * @param provider Provider, dessen Kind upgedated werden soll. 
     * @param original Provider, welcher eingesetzt werden soll.
     */
    void updateWrappedProvider(DataProviderManager manager, DataProvider provider,
            DataProvider original);

}
