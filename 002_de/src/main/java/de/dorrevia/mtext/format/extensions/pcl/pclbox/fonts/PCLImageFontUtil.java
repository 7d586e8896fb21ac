/*
 * Builds and caches, per ImageContext, the printer fonts available to PCL images and the FOP font
 * triplet each one stands for. needPrinterFonts and needMapPrinterFontsToTriplets look up a custom
 * object in the context and compute it only on the first request, so later calls on the same
 * context share one list and one map. For a FOP image context, the fonts come from matching the
 * configured typeface-number-to-font-name mapping against TrueType and OpenType fonts in the
 * bitmap font info. Any other context gets the default printer fonts as the list and an empty map.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts;

import de.dorrevia.mtext.fop.fonts.FOPFontInfo;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLUnboundFont;
import de.dorrevia.mtext.pclbox.paint.fonts.printer.PCLPrinterFontEmulation;
import de.dorrevia.mtext.pclbox.paint.fonts.printer.PCLPrinterFonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.image.FOPImageContext;
import org.apache.pdfbox.pdmodel.font.FontFormat;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;

public class PCLImageFontUtil {

    /**
     * Font size for creating shapes from TrueType fonts.
     */
    public static final float TRUETYPE_UNIT_FONT_SIZE = 1.0f;

    /**
     * Custom-object keys on the ImageContext. The two values are cached separately, although for
     * FOP contexts the list is derived from the map.
     */
    private static final String KEY_PRINTER_FONTS = "PCL_PRINTER_FONTS";
    private static final String KEY_MAP_PRINTER_FONTS_TO_TRIPLETS = "MAP_PCL_PRINTER_FONTS_TO_TRIPLETS";

    private PCLImageFontUtil() {
    }

    /**
     * Computes the list on the first call for a context and stores it, so later calls return the
     * same list instance.
     */
    public static List<PCLUnboundFont> needPrinterFonts(ImageContext context) throws ImageException {
        @SuppressWarnings("unchecked") List<PCLUnboundFont> printerFonts = (List<PCLUnboundFont>) context.getCustomObject(KEY_PRINTER_FONTS);

        if (printerFonts == null) {
            printerFonts = makePrinterFonts(context);
            context.putCustomObject(KEY_PRINTER_FONTS, printerFonts);
        }

        return printerFonts;
    }

    /**
     * For a FOP context the list is a new copy of the map's keys, in the map's insertion order.
     * Other contexts all receive the shared DEFAULT list.
     */
    private static List<PCLUnboundFont> makePrinterFonts(ImageContext context) throws ImageException {
        if (context instanceof FOPImageContext) {
            final Map<PCLUnboundFont, FontTriplet> mapPrinterFontsToTriplets = needMapPrinterFontsToTriplets(context);
            return new ArrayList<>(mapPrinterFontsToTriplets.keySet());
        } else {
            return PCLPrinterFonts.DEFAULT;
        }
    }

    /**
     * Uses the same caching as needPrinterFonts under its own key. If the computation throws
     * ImageException, nothing is stored, so the next call tries again.
     */
    public static Map<PCLUnboundFont, FontTriplet> needMapPrinterFontsToTriplets(ImageContext context) throws ImageException {
        @SuppressWarnings("unchecked")
        Map<PCLUnboundFont, FontTriplet> mapPrinterFontsToTriplets = (Map<PCLUnboundFont, FontTriplet>) context.getCustomObject(KEY_MAP_PRINTER_FONTS_TO_TRIPLETS);

        if (mapPrinterFontsToTriplets == null) {
            mapPrinterFontsToTriplets = makeMapPrinterFontsToMetrics(context);
            context.putCustomObject(KEY_MAP_PRINTER_FONTS_TO_TRIPLETS, mapPrinterFontsToTriplets);
        }

        return mapPrinterFontsToTriplets;
    }

    private static Map<PCLUnboundFont, FontTriplet> makeMapPrinterFontsToMetrics(ImageContext context) throws ImageException {
        // Non-FOP contexts carry no typeface configuration and get an empty map without error.
        if (!(context instanceof FOPImageContext fopImageContext)) {
            return Collections.emptyMap();
        }

        final Map<Integer, String> mapTypefaceNumberToFontName = fopImageContext.getPCLMapTypefaceNumberToFontName();

        // An empty configuration is an error rather than an empty result; together with the checks
        // below, a FOP context never yields an empty map.
        if (mapTypefaceNumberToFontName.isEmpty()) {
            throw new ImageException("PCL typeface mappings must be configured to process PCL images.");
        }

        final Map<PCLUnboundFont, FontTriplet> mapPrinterFontsToTriplets = new LinkedHashMap<>();
        // Inverts the configuration so several typeface numbers can share one font name. For
        // example, {1→"A", 2→"A", 3→"B"} becomes {"A"→[1,2], "B"→[3]}.
        final Map<String, List<Integer>> mapFontNameToTypefaceNumbers = mapTypefaceNumberToFontName.entrySet()
                .stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

        // Holds the typeface numbers not yet matched. LinkedHashSet keeps the configured iteration
        // order for the error message.
        final Set<Integer> typefaceNumbersToGo = new LinkedHashSet<>(mapTypefaceNumberToFontName.keySet());
        final FontInfo bitmapFontInfo = fopImageContext.getCompleteBitmapFontInfo();

        if (bitmapFontInfo != null) {
            for (final Map.Entry<String, FontMetrics> entry : bitmapFontInfo.getFonts().entrySet()) {
                final String fontKey = entry.getKey();
                final FontMetrics fontMetrics = entry.getValue();
                final List<FontTriplet> triplets = bitmapFontInfo.getTripletsFor(fontKey);
                final FOPFontInfo fopFontInfo = FOPFontInfo.createFontInfo(fontMetrics, fontKey);

                // Only TrueType and OpenType fonts qualify, because each becomes an emulation
                // built from a TrueTypeFont. Fonts of other formats, or without a FOPFontInfo, are
                // passed over without error.
                if ((fopFontInfo != null) && ((fopFontInfo.getFormat() == FontFormat.TTF) || (fopFontInfo.getFormat() == FontFormat.OTF))) {
                    for (final FontTriplet triplet : triplets) {
                        // Matching is by exact triplet name against the configured font names. One
                        // font can serve several triplets, and one name several typeface numbers.
                        final List<Integer> typefaceNumbers = mapFontNameToTypefaceNumbers.get(triplet.getName());

                        if (typefaceNumbers == null) {
                            continue;
                        }

                        for (final int typefaceNumber : typefaceNumbers) {

                            // The cast requires getFont to return a TrueTypeFont for both TTF and
                            // OTF; anything else throws ClassCastException.
                            final TrueTypeFont font = (TrueTypeFont) fopFontInfo.getFont();

                            final PCLPrinterFontEmulation printerFont = new PCLPrinterFontEmulation(font, typefaceNumber);

                            // Each typeface number gets its own emulation mapped to this triplet.
                            // Insertion order follows bitmap font iteration, then triplet, then
                            // typeface number.
                            mapPrinterFontsToTriplets.put(printerFont, triplet);
                        }

                        // A typeface number counts as matched once any qualifying triplet carries
                        // its font name.
                        typefaceNumbersToGo.removeAll(typefaceNumbers);
                    }
                }
            }
        }

        // Reached when nothing matched, for instance when there is no bitmap font info or none of
        // its TTF/OTF triplets bears a configured name.
        if (mapPrinterFontsToTriplets.isEmpty()) {
            throw new ImageException(String.format("No PCL font mappings matched. Maybe missing <bitmap-generating-font-set> in the configuration.", typefaceNumbersToGo));
        }

        // Partial matches still fail: every configured typeface number must resolve, and the
        // message lists the unresolved ones.
        if (!typefaceNumbersToGo.isEmpty()) {
            throw new ImageException(String.format("Invalid PCL typeface mapping(s): %s.", typefaceNumbersToGo));
        }

        if (mapPrinterFontsToTriplets.isEmpty()) {
            throw new IllegalStateException("Corrupted code: This should never happen.");
        }

        return mapPrinterFontsToTriplets;
    }
}
