package de.dorrevia.mtext.tonic.resource.font;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class {@code FontMetricsManager} stores {@link FontMetrics font metrics} and provides functionality
 * to access them.
 *
 */
public class FontMetricsManager {
    /**
     * Keyed by the real family name after alias resolution, so a font requested under several
     * aliases shares one entry per style and range.
     */
    private final Map<FontMetricsKey, FontMetrics> mMetrics = new HashMap<>();
    /**
     * Null until setAvailableFonts is called; getAvailableFonts then falls back to the keys loaded
     * so far.
     */
    private Set<FontMetricsKey> mMetricSet;
    private FontService mFontService;
    
    public void clearFonts() {
        // TODO support clearing of not used metrics instead
        this.mMetrics.clear();
        // This empties the very set passed to setAvailableFonts before the reference is dropped,
        // so a caller still holding it sees it empty.
        if (this.mMetricSet != null) {
            this.mMetricSet.clear();
            this.mMetricSet = null;
        }
    }
    
    /**
     * Returns the {@link FontMetrics font metrics} for the given font and index of the Unicode range/code page
     * the metrics data is available for.
     * <p>
     * As parameter the font and defined size is already given. The size is defined by the font so scaling
     * is not needed for further processing tasks.
     * <p>
     * In case the given font name is assigned to an alias the assigned name is provided.
     * 
     * @param font font defining the family name, style and size
     * @param unicodeRangeId id to indicate which Unicode range the metric data is available for
     * @return {@link FontMetrics} applying the specified parameters
     * @throws MissingFontException in case the {@link FontMetrics} are not available
     */
    public FontMetrics getFontMetrics(Font font, int unicodeRangeId) throws MissingFontException {
        // Style bits beyond bold and italics are dropped by the key.
        FontMetricsKey key = new FontMetricsKey(this.getFontName(font.getFamily()), font.getStyle(), unicodeRangeId);
        FontMetrics result = this.mMetrics.get(key);
        if (result == null) {
            // A null result, meaning a request is pending, is not stored, so every call asks the
            // service again until metrics arrive.
            result = this.missingFont(key);
            
            // metrics instance is added if missing and continues to be used
            if (result != null) {
                // If an entry for the key appeared meanwhile, it is kept, but this call still
                // returns its own result.
                this.addFontMetrics(key, result);
            }
        }
        return result;
    }
    
    /**
     * Returns the {@link FontMetrics font metrics} for the given font.
     * <p>
     * As parameter the font and defined size is already given. The size is defined by the font so scaling
     * is not needed for further processing tasks.
     * <p>
     * In case the given font name is assigned to an alias the assigned name is provided.
     * 
     * @param font font defining the family name, style and size
     * @return {@link FontMetrics} applying the specified parameters
     * @throws MissingFontException in case the {@link FontMetrics} are not available
     */
    public FontMetrics getFontMetrics(Font font) throws MissingFontException {
        return this.getFontMetrics(font, 0);
    }
    
    /**
     * Returns an array containing all keys for the available fonts.
     * 
     * @return array with all available fonts
     */
    public FontMetricsKey[] getAvailableFonts() {
        if (this.mMetricSet == null) {
            if (this.mFontService != null) {
                // A service answering synchronously may fill mMetricSet through setAvailableFonts
                // during this call, hence the second check.
                this.mFontService.retrieveAvailableFontMetrics();
            }
            
            if (this.mMetricSet == null) {
                return this.mMetrics.keySet().toArray(new FontMetricsKey[0]);
            }
        }
        return this.mMetricSet.toArray(new FontMetricsKey[0]);
    }
    
    /**
     * Returns the real font name with which the font can be loaded.
     * <p>
     * This is the opposite to {@link #getFontAlias(String) getFontAlias()}.
     * 
     * @param alias alternate definition of a font name being the requested name on a document
     * @return real font name which can be retrieved from the {@link FontService} 
     * 
     * @see #getFontAlias(String)
     */
    public String getFontName(String alias) {
        if (alias != null && this.mFontService != null) {
            Map<String, String> aliases = this.mFontService.getFontNameAliases();
            if (aliases != null) {
                // map font family to type
                String name = aliases.get(alias);
                // Names without an alias entry are returned unchanged.
                return name == null ? alias: name;
            }
        }
        return alias;
    }
    
    /**
     * Returns an alias for the provided font name with which the font can be loaded.
     * <p>
     * In case of different possible aliases the available element within the font set is preferred if available.<br>
     * This is the opposite to {@link #getFontName(String) getFontName()}.
     * 
     * @param name real name of a font
     * @return alias of the font name which may be used on a document
     * 
     * @see #getFontName(String)
     */
    public String getFontAlias(String name) {
        if (name != null && this.mFontService != null) {
            Map<String, String> aliases = this.mFontService.getFontNameAliases();
            if (aliases != null) {
                // the name itself is already an alias
                String family = aliases.get(name);
                // A name that is itself a key of the alias map is returned as is.
                if (family != null) return name;
                
                String result = null;
                // Reverse lookup over alias to name. An alias listed in the font set's available
                // entries wins at once; otherwise the last matching alias in map iteration order
                // is returned. If no alias maps to the name the result is null, unlike the
                // unchanged name returned when there is no alias map.
                for (Map.Entry<String, String> e: aliases.entrySet()) {
                    // MEMO do not try to parse the alias and compare the query or using substring, as this implies multiple problems with different font types and behavior (Courier New, Courier New bold, Courier, ...)
                    String alias = e.getKey();
                    if (name.equals(e.getValue())) {
                        result = alias;
                        if (this.mFontService.getFontSet().getAvailable().contains(alias)) {
                            return alias;
                        }
                    }
                }
                return result;
            }
        }
        return name;
    }
    
    /**
     * Returns a {@link Font} with the real family name provided by this {@link FontMetricsManager} rather then a
     * potential name alias defined by the document.
     * <p>
     * Usage of this method allows css/tss files to define multiple names for a particular font while treating them
     * as the same font family.
     * 
     * @param font given font with potentially aliased family name
     * @return font with real family name or the given name
     */
    public Font getFontWithFamilyName(Font font) {
        String family = font.getFamily();
        if (family != null) {
            String name = this.getFontName(family);
            // The given instance is returned unchanged when the name resolves to itself.
            if (!family.equals(name)) {
                return new Font(font.getSizeType(), new FontFamily(name), font.getStyleType(), font.getBaseSize());
            }
        }
        return font;
    }
    
    /**
     * Returns a {@link Font} with the available alias for the font provided by this {@link FontMetricsManager}
     * rather then the real family name or an alias that is not within the font set defined by the tss/css
     * file.
     * <p>
     * Usage of this method allows css/tss to match the font names defined by the document while treating them
     * as the same font family.
     * 
     * @param font given font with potentially real family name
     * @return font with the alias or the given font
     */
    public Font getFontWithAlias(Font font) {
        String family = font.getFamily();
        if (family != null) {
            String alias = this.getFontAlias(family);
            // Null means no alias maps to the name; the font is then returned as given.
            if (alias != null && !family.equals(alias)) {
                return new Font(font.getSizeType(), new FontFamily(alias), font.getStyleType(), font.getBaseSize());
            }
        }
        return font;
    }
    
    /**
     * Instructs the manager to retrieve the font metrics for the missing font.
     * <p>
     * On successful retrieval a {@link FontServiceListener} is notified accordingly.
     * 
     * @param font missing font
     * @return {@link FontMetrics font metrics} for the supplied font. May return {@code null} if no previous
     *      information is available or a request is pending (see {@link #hasPendingRequests()})
     * @throws MissingFontException if font is missing and no font service is available
     */
    protected FontMetrics missingFont(FontMetricsKey font) throws MissingFontException {
        // Without a service the font counts as missing; with one, null signals a pending
        // asynchronous request.
        if (this.mFontService == null) throw new MissingFontException(font);
        return this.mFontService.getFontMetric(font);
    }
    
    /**
     * Adds the {@link FontMetrics fontMetrics} instance referenced by the specified {@link FontMetricsKey} unless
     * metrics for that key are already present.
     * @param font key of the font metrics
     * @param metrics font metrics to add
     * @return <code>true</code> in case the font metrics have been added, <code>false</code> in case font metrics to the supplied key are already available
     */
    public boolean addFontMetrics(FontMetricsKey font, FontMetrics metrics) {
        // The first entry wins; updateFontMetrics replaces one.
        if (this.mMetrics.containsKey(font)) {
            return false;
        }
        
        this.mMetrics.put(font, metrics);
        return true;
    }
    
    public void updateFontMetrics(FontMetricsKey font, FontMetrics metrics) {
        // Replaces any existing entry, unlike addFontMetrics.
        this.mMetrics.put(font, metrics);
    }
    
    protected void removeFontMetrics(FontMetricsKey font) {
        this.mMetrics.remove(font);
    }
    
    /**
     * Resets any missing font metadata. Does nothing in this implementation.
     */
    public void resetMissingFonts() {}
    
    public void setAvailableFonts(Set<FontMetricsKey> metrics) {
        this.mMetricSet = metrics;
    }
    
    public void setFontService(FontService fontService) {
        this.mFontService = fontService;
    }
    
    public FontService getFontService() {
        return this.mFontService;
    }
    
    /**
     * Indicates if pending requests are currently executed by the associated {@link FontService}.
     * <p>
     * The internal {@link FontService} in case available is queried for its pending requests.
     * 
     * @return <code>true</code> in case the {@link FontService} is processing pending requests,
     *      <code>false</code> in case of no {@link FontService} or no currently pending requests 
     */
    public boolean hasPendingRequests() {
        return this.mFontService != null && this.mFontService.hasPendingRequests();
    }
}
