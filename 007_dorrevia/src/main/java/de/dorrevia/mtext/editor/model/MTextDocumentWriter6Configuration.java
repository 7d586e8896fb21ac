package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.format.config.GlobalSettings;

/**
 * Diese Klasse enthält die Konfiguration des Texteditors zur Ausgabe des 
 * MText Quellcodes, sie wird vom MTextWriter zur Konfiguration benötigt. Die
 * GlobalSettings enthalten die Formatseinstellungen des Texteditors.
 */
public class MTextDocumentWriter6Configuration {
    
    /**
     * Default wrap width. Each instance copies it into mMaxNormalLineLen, so changing it only
     * affects instances created afterwards.
     */
    static final int MAX_NORMAL_LINE_LEN = 72;
    /**
     * Default upper bound for lines that are not wrapped. Like the normal width, it is copied per
     * instance and can be overridden with the setter.
     */
    static final int MAX_NOWRAP_LINE_LEN = 255;
    
    private final String mEncoding;
    private final GlobalSettings mGlobalSettings;
    private final String mCrlf;
    private boolean mGenerateModelMarks;
    /**
     * Null until setModelsToExplain is called. The setter stores the given array reference.
     */
    private int[] mModelsToExplain;
    /**
     * Starts empty rather than null, so callers can append it without a null check unless a setter
     * passes null.
     */
    private String mAutomaticStyleSuffix = "";
    private int mMaxNormalLineLen = MAX_NORMAL_LINE_LEN;
    private int mMaxNowrapLineLen = MAX_NOWRAP_LINE_LEN;
    
    
    /**
     * Konstruktor 
     * @param aEncoding Der Charset, über den die Ausgabedaten konvertiert werden
     * sollen; ist er nicht unterstützt, wird UTF-8 verwendet.
     * @param aGlobalSettings Die globalen Formateinstellungen, dürfen nicht null sein.
     * @param crlf Das Zeilenende für die Ausgabe
     */
    public MTextDocumentWriter6Configuration(String aEncoding, GlobalSettings aGlobalSettings, String crlf) {
        // An unsupported charset name is replaced by UTF-8 without notice, so getEncoding may
        // return something other than the argument.
        if (! CharsetHelper.isSupported(aEncoding)) {
            aEncoding = "UTF-8";
        }
        this.mEncoding = aEncoding;
        // Null settings fail immediately with a NullPointerException, instead of failing later
        // during output.
        if (aGlobalSettings == null) throw new NullPointerException("FOrmatterCOnfiguration must be set.");
        this.mGlobalSettings = aGlobalSettings;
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

    public boolean isGenerateModelMarks() {
        return mGenerateModelMarks;
    }

    public void setGenerateModelMarks(boolean generateModelMarks) {
        mGenerateModelMarks = generateModelMarks;
    }

    public int[] getModelsToExplain() {
        return mModelsToExplain;
    }

    public void setModelsToExplain(int[] modelsToExplain) {
        mModelsToExplain = modelsToExplain;
    }

    public String getAutomaticStyleSuffix() {
        return this.mAutomaticStyleSuffix;
    }

    public void setAutomaticStyleSuffix(String automaticStyleSuffix) {
        this.mAutomaticStyleSuffix = automaticStyleSuffix;
    }
    
    public int getMaxNormalLineLen() {
        return this.mMaxNormalLineLen;
    }

    public void setMaxNormalLineLen(int maxNormalLineLen) {
        this.mMaxNormalLineLen = maxNormalLineLen;
    }

    public int getMaxNowrapLineLen() {
        return this.mMaxNowrapLineLen;
    }

    public void setMaxNowrapLineLen(int maxNowrapLineLen) {
        this.mMaxNowrapLineLen = maxNowrapLineLen;
    }
    
}
