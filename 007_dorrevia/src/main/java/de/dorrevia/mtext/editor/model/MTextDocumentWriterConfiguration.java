package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.config.GlobalSettings;

/**
 * Diese Klasse enthält die Konfiguration des Texteditors zur Ausgabe des 
 * MText Quellcodes, sie wird vom MTextWriter zur Konfiguration benötigt. Die
 * GlobalSettings enthalten die Formatseinstellungen des Texteditors, hiervon 
 * wird das für den MTextWriter spezifische Verzeichnis ausgelesen. Wenn der Formater
 * gesetzt ist, werden in der Ausgabe die Absätze umbrochen, ansonsten nicht.
 */
public class MTextDocumentWriterConfiguration {
    
    private final String mEncoding;
    private final GlobalSettings mGlobalSettings;
    /**
     * Not final. The formatter can be replaced or cleared through setFormatter after construction,
     * and null is accepted.
     */
    private IParagraphFormatter mFormatter;
    private final String mCrlf;
    private boolean mGenerateModelMarks;
    /**
     * Null until setModelsToExplain is called. The setter keeps the caller's array reference.
     */
    private int[] mModelsToExplain;
    
    
    /**
     * Konstruktor 
     * @param aEncoding Der MTextEncoding Charset über den die Ausgabedaten konvertiert werden
     * sollen.
     * @param aGlobalSettings Die globalen Formateinstellungen, dürfen nicht null sein.
     * @param aFormatter Der Formater für den Absatzumbruch oder null
     * @param crlf Das Zeilenende für die Ausgabe
     */
    public MTextDocumentWriterConfiguration(String aEncoding, GlobalSettings aGlobalSettings, IParagraphFormatter aFormatter, String crlf) {
        // The encoding is stored without a support check. Unlike
        // MTextDocumentWriter6Configuration, nothing falls back to UTF-8 here.
        this.mEncoding = aEncoding;
        // Null settings throw a NullPointerException. All the other arguments are accepted as
        // null.
        if (aGlobalSettings == null) throw new NullPointerException("FOrmatterCOnfiguration must be set.");
        this.mGlobalSettings = aGlobalSettings;
        this.mFormatter = aFormatter;
        this.mCrlf = crlf;
    }

    public String getCrlf() {
        return mCrlf;
    }

    public GlobalSettings getGlobalSettings() {
        return mGlobalSettings;
    }
    
    /**
     * Funktion um den MTextEncoding Charset zu erhalten über den die Daten 
     * encoded werden.
     * @return Der MTextEncoding Charset für die Ausgabe
     */
    public String getEncoding() {
        return this.mEncoding;
    }
    
    /**
     * Funktion um den gesetzten Formater zu erhalten, dies ist der in MTextWriter eingegebene
     * Formater oder null wenn keiner gesetzt wurde
     * @return Der im MTextWriter eingestellte Formater oder null wenn keiner eingestellt wurde.
     */
    public IParagraphFormatter getFormatter() {
        return this.mFormatter;
    }

    public boolean isGenerateModelMarks() {
        return mGenerateModelMarks;
    }

    public void setGenerateModelMarks(boolean generateModelMarks) {
        mGenerateModelMarks = generateModelMarks;
    }

    public void setFormatter(IParagraphFormatter aFormatter) {
        this.mFormatter = aFormatter;
    }

    public int[] getModelsToExplain() {
        return mModelsToExplain;
    }

    public void setModelsToExplain(int[] modelsToExplain) {
        mModelsToExplain = modelsToExplain;
    }
    
    

}
