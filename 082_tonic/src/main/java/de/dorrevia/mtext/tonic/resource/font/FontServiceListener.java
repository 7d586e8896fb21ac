package de.dorrevia.mtext.tonic.resource.font;

import java.util.Set;

/**
 * The {@code FontServiceListener} receives new {@link FontMetrics font metrics} from the {@link FontService}
 * asynchronously.
 * <p>
 * The listener is notified on retrieval of single or all available {@link FontMetrics font metrics}. It must
 * not assume any relation (i.e. based on the origin of a request and congruence of the font at retrieval
 * time) matching a particular request.
 * <p>
 * See {@link FontService#getFontMetric(FontMetricsKey)} and {@link FontService#retrieveAvailableFontMetrics()}.
 * 
 *
 */
public interface FontServiceListener {
    /**
     * Notifies the listener about the retrieval of an updated {@link FontMetrics} to a font specified by the given 
     * {@link FontMetricsKey}.
     * 
     * @param font identifying the font (family name, style, Unicode range)
     * @param fontMetrics font metric information
     */
    void fontMetricLoaded(FontMetricsKey font, FontMetrics fontMetrics);
    /**
     * Notifies the listener about the retrieval of all available fonts.
     * <p>
     * A listener only needs to register if all of the {@link FontMetrics} are
     * required by the associated {@link FontMetricsManager}.
     * 
     * @param fontMetrics keys to all available font metrics
     */
    void availableFontMetricsLoaded(Set<FontMetricsKey> fontMetrics);
}
