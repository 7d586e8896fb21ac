package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;

/**
 * Datenprovider mit der Möglichkeit, bei der Rückgabe eines Sub-Providers stets den exakt
 * selben Namen zu berücksichtigen.
 */
public interface ExactNameAwareDataProvider {

    /**
     * Rückgabe eines Sub-Providers unter Berücksichtigung der Groß- bzw. Kleinschreibung des
     * Sub-Provider-Names.
     * 
     * @param name Name des Sub-Providers.
     * @param exactName <code>true</code>, wenn der Sub-Provider exakt so heißen muss wie von
     *                  name angegeben.
     * @return Sub-Provider bzw. <code>null</code>.
     */
    DataProvider getSubProvider(String name, boolean exactName);

}
