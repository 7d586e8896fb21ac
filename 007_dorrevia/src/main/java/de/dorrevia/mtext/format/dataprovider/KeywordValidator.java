package de.dorrevia.mtext.format.dataprovider;

/**
 * Validator für Schlüsselwörter.
 */
public interface KeywordValidator {

    /**
     * Prüft, ob ein Schlüsselwort gültig ist.
     * 
     * @param keyword String, welches überprüft werden soll.
     * @return <code>true</code>, wenn das Schlüsselwort gültig ist.
     */
    boolean isKeywordValid(String keyword);

}
