package de.dorrevia.mtext.api;

/**
 * Die Herkunft eines Verzeichnisses gibt an welchem Verzeichnisbaum ein Verzeichnis angehört.
 * 
 */
public enum FolderOrigin {
    /** Normaler Verzeichnisbaum */
    physical, /** Postmappe */
    /**
     * The constant names are lowercase, so name() and valueOf use lowercase strings.
     */
    postbox, /** Gruppenmappe */
    groupbox, /** Baum mit Bezug zu einem Vorgang */
    documenttree, /** Baum das aus Umweg über Volltext-Suche bezogen wird */
    virtual
}
