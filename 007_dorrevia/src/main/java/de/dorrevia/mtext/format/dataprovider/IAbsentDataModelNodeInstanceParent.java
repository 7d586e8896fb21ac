package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;

/**
 * Interface für DataModelNodeInstances, welche selbst für nicht mehr direkt mit dem
 * Metadatenmodell verbundene Knoteninstanzen bzw. Teile davon einen Absent Sub-Provider liefern
 * können.
 */
public interface IAbsentDataModelNodeInstanceParent {

    /**
     * Rückgabe eines Absent Sub-Providers.
     * 
     * @param name Name des Providers.
     * @return Provider.
     */
    DataProvider getAbsentSubProvider(String name);

    /**
     * Rückgabe eines Absent Sub-Providers.
     * 
     * @param name Name des Providers.
     * @param index Index des Elementes.
     * @return Provider.
     */
    DataProvider getAbsentSubProvider(String name, int index);
    
}
