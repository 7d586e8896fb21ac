package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;

/**
 * Datenprovider mit einer Position innerhalb des Dokumentes.
 */
public interface LocalDataProvider extends DataProvider {
    
    /**
     * Interface für die Position eines Datenproviders.
     */
    public interface Position extends Comparable<Position> {

    }

    /**
     * Rückgabe der Position eines Datenproviders.
     * 
     * @return Position eines Datenproviders.
     */
    Position getPosition();

    /**
     * Rückgabe, ob der Datenprovider aus einer Kopf- oder Fußzeile stammt.
     * 
     * @return <code>true</code>, wenn er aus einer Kopf- oder Fußzeile stammt.
     */
    boolean isFromHeaderOrFooter();

    /**
     * Prüft, ob der Datenprovider für den Editor-Betrieb genutzt wird.
     * 
     * @return <code>true</code>, wenn er für den Editor-Betrieb genutzt wird.
     */
    boolean isEditorFormat();

}
