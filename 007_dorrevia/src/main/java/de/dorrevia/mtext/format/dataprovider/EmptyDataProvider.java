package de.dorrevia.mtext.format.dataprovider;

/**
 * Ein Datenprovider, welcher einen leeren String liefert.
 */
public class EmptyDataProvider extends SimpleDataProvider {

    /**
     * Erzeugen eines leeren Datenproviders.
     *
     * @param name Name des EmptyDataProvider.
     */
    public EmptyDataProvider(String name) {
        super(name);
    }
    
    /**
     * Rückgabe eines Leerstrings.
     * 
     * @return Leerstring.
     */
    @Override
    public String getValue() {
        // Always the empty string, whatever the base class holds.
        return "";
    }

}
