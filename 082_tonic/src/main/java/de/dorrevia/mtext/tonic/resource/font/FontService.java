package de.dorrevia.mtext.tonic.resource.font;

import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.utils.shared.font.FontInfo;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Interface definition of a {@code FontService} which provides functionality to retrieve information 
 * about available fonts.
 * <p>
 * 
 *
 */
public interface FontService {
    /**
     * Retrieves the associated or creates new {@link FontMetrics} for the supplied {@link FontMetricsKey}.
     * <p>
     * If/until metrics are retrieved asynchronously the assigned {@link FontServiceListener listeners} are notified
     * accordingly.
     * 
     * @param font identifying basic font information
     * @return {@link FontMetrics font metrics} if already cached or {@code null} if a request
     *      has been sent to the font service and listeners are notified if the result is available 
     * @throws MissingFontException if the font service is available but it is not able
     *      to retrieve {@link FontMetrics} for the supplied {@link FontMetricsKey} for any reason
     */
    FontMetrics getFontMetric(FontMetricsKey font) throws MissingFontException;
    
    /**
     * Retrieves the available {@link FontMetrics} instances and notifies the associated {@link FontServiceListener}.
     * <p>
     * An additional listener can be registered using {@link #addFontServiceListener(FontServiceListener)}.
     */
    void retrieveAvailableFontMetrics();
    
    /**
     * Maps alias to real family name. It may return null, which FontMetricsManager treats as no
     * aliases.
     */
    Map<String, String> getFontNameAliases();
    
    void addFontServiceListener(FontServiceListener listener);
    
    void removeFontServiceListener(FontServiceListener listener);
    
    /**
     * Indicates if pending requests are currently executed by {@code this} {@link FontService}.
     * 
     * @return <code>true</code> in case the {@code FontService} is processing pending requests,
     *      <code>false</code> otherwise
     */
    boolean hasPendingRequests();
    
    /**
     * When mapping a real name back, FontMetricsManager prefers aliases contained in
     * getFontSet().getAvailable().
     */
    FontSet getFontSet();
    FontInfo getFontInfo(String family);
    
    /**
     * The characters are handed to the consumer rather than returned, so they may arrive after
     * this call.
     */
    void getCodePageCharacters(String font, Consumer<String> listener);
}
