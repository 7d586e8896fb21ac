/*
 * Holds the settings a document reader needs and exposes them through getters: font manager,
 * global format settings, font-name aliases, destination names, a non-proportional font, a working
 * file, an encoding, a barcode engine and a debugger. Almost all are fixed in the constructor.
 * When the caller passes no non-proportional font or no local encoding, the constructor derives
 * one. Decimal and thousands separators come from an optional MTextConfiguration delegate when one
 * is set through the package-private setter, and from the global settings otherwise. The delegate
 * and the resolve-models flag are the only fields that can change after construction.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.format.config.GlobalSettings;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MTextDocumentReaderConfiguration implements MTextConfiguration {

    /**
     * Optional delegate for position-dependent separator lookups; while it is null, the global
     * settings answer instead.
     */
    private MTextConfiguration mConfiguration = null;
    
    private final FontManager mFontManager;
    private final GlobalSettings mGlobalSettings;
    private final Map<String,String> mDestinationFontNameAliases;
    private final String mLocalEncoding;
    private final BarcodeEngine mBarcodeEngine;
    private final List<String> mAvailableDestinationNames;
    private final FontData mNonProportionalFont;
    /**
     * Boxed so it has three states: it stays null until setResolveModels is called, so readers of
     * isResolveModels must handle null as well as true and false.
     */
    private Boolean mResolveModels = null;
    private final File mTextWork;
    private final IInternalDebugger mDebugger;
    private final boolean mUseUserLanguageInModelDialogs;
    
    /**
     * Der Konstruktor, verlangt eine FormatterConfiguration und legt diese dem MTextFormater
     * zugewiesen werden.
     * @param aFontNameAliases Zuordnung von MTextFontname (Font 1-9) zu zugeordnetem Font
     * @param aGlobalSettings Konfiguration für MTextFormater (und MTextCompiler)
     */
    public MTextDocumentReaderConfiguration(
            FontManager fontManager, GlobalSettings aGlobalSettings,
            Map<String, String> aFontNameAliases,
            List<String> aAvailableDestinationNames,
            FontData nonProportionalFont,
            File textWork,
            String localEncoding,
            BarcodeEngine barcodeEngine,
            IInternalDebugger debugger,
            boolean useUserLanguageInModelDialogs) {
        super();
        this.mFontManager = fontManager;
        this.mGlobalSettings = aGlobalSettings;
        this.mDestinationFontNameAliases = aFontNameAliases;
        // A null argument is replaced by a font that Constants derives from the font manager and
        // the alias map. The alias field is already assigned on the line before, so the lookup
        // sees the caller's map.
        this.mNonProportionalFont = (nonProportionalFont == null) ? Constants.getNonProportionalFont(fontManager, mDestinationFontNameAliases) : nonProportionalFont;
        this.mTextWork = textWork;
        // Null and the empty string both mean "not given" and fall back to the global settings'
        // encoding. In that case aGlobalSettings must be non-null, or the call throws
        // NullPointerException.
        if (localEncoding == null || localEncoding.equals("")) {
            mLocalEncoding = mGlobalSettings.getEncoding();
        } else {
            mLocalEncoding = localEncoding;
        }
        this.mBarcodeEngine = barcodeEngine;
        this.mAvailableDestinationNames = aAvailableDestinationNames;
        this.mDebugger = debugger;
        this.mUseUserLanguageInModelDialogs = useUserLanguageInModelDialogs;
    }
    
    /**
     * Funktion um die globalen Einstellungen in der Konfiguration zur 
     * Verziehrung bzw. an den Formater zu erhalten.
     * @return Globale Einstellungen für den Formater
     */
    @Override
    public GlobalSettings getGlobalSettings() {
        return this.mGlobalSettings;
    }
    
    /**
     * Funktion um ein Assoziationsliste der geräteunabhängigen Font-Namen
     * (Font 1 bis Font n) zu den geräteabhängigen Fontnamen zu erhalten.
     * @return Assoziationsliste geräteunabhängig => geräteabhänigig
     */
    public Map<String, String> getDestinationFontNameAliases() {
        return this.mDestinationFontNameAliases;
    }
    
    
    /**
     * Funktion um den benutzen FontManager zu erhalten.
     * @return Liefert den FontManager, der die ntwendigen geräteabhängigen Funktionen bereitstellt.
     */    
    public FontManager getFontManager() {
        return mFontManager;
    }

    /**
     * Reverse lookup in the alias map: it scans the entries and returns the key of the first entry
     * whose value equals oclName, or null if none matches. For example, with {"Font 1" ->
     * "Arial"}, passing "Arial" returns "Font 1". If several keys map to the same name, the map's
     * iteration order decides which one wins. oclName must not be null, because equals is called
     * on it.
     */
    public String findMTextFontName(String oclName) {
        String mtextFontName = null;
        Map availableFonts = this.getDestinationFontNameAliases();
        Set set = availableFonts.entrySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (oclName.equals(entry.getValue())) {
                mtextFontName = (String)entry.getKey();
                break;
            }
        }
        return mtextFontName;
    }
    
    @Override
    public char getDecimalSeparator(int documentPosition) {
        // The documentPosition argument only matters to the delegate; the global-settings fallback
        // ignores it and returns one separator for the whole document.
        if (mConfiguration != null) {
            return this.mConfiguration.getDecimalSeparator(documentPosition);
        } else {
            return this.mGlobalSettings.getDecimalSeparator();
        }
    }
    
    @Override
    public boolean isLeftSign() {
        // Unlike the separator getters, this always reads the global settings and never consults
        // the delegate.
        return this.mGlobalSettings.isLeftSign();
    }
    
    @Override
    public char getThousandSeparator(int documentPosition) {
        if (mConfiguration != null) {
            return this.mConfiguration.getThousandSeparator(documentPosition);
        } else {
            return this.mGlobalSettings.getThousandsSeparator();
        }
    }

    MTextConfiguration getConfigurationDelegate() {
        return mConfiguration;
    }

    void setConfigurationDelegate(MTextConfiguration delegate) {
        this.mConfiguration = delegate;
    }

    /**
     * Package-private and may return null when no value has been set.
     */
    Boolean isResolveModels() {
        return this.mResolveModels;
    }

    public void setResolveModels(Boolean resolveModels) {
        this.mResolveModels = resolveModels;
    }

    public FontData getNonProportionalFont() {
        return this.mNonProportionalFont;
    }

    public File getTextWork() {
        return this.mTextWork;
    }

    @Override
    public String getLocalEncoding() {
        return this.mLocalEncoding;
    }

    public BarcodeEngine getBarcodeEngine() {
        return mBarcodeEngine;
    }

    public IInternalDebugger getDebugger() {
        return mDebugger;
    }

    public List<String> getAvailableDestinationNames() {
        return this.mAvailableDestinationNames;
    }

    public boolean isUseUserLanguageInModelDialogs() {
        return this.mUseUserLanguageInModelDialogs;
    }

}
