/*
 * Loads a fixed set of OpenType and TrueType files from resources beside this class, once, at
 * class initialisation. It publishes them as DEFAULT, a read-only list of printer font emulations.
 * addFonts expands each family so that every file in it is wrapped once for each PCL typeface
 * number of that family. A missing or unparsable file makes class initialisation fail, with the
 * resource's full path in the message.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.printer;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLUnboundFont;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;

/**
 * Provides the bundled font resources used to emulate printer-resident fonts.
 */
public class PCLPrinterFonts {

    /**
     * Each constant is parsed eagerly by resource, and the relative names resolve against this
     * class's package directory.
     */
    private static final OpenTypeFont COURIER = resource("courier-prime/Courier Prime.ttf");
    private static final OpenTypeFont COURIER_ITALIC = resource("courier-prime/Courier Prime Italic.ttf");
    private static final OpenTypeFont COURIER_BOLD = resource("courier-prime/Courier Prime Bold.ttf");
    private static final OpenTypeFont COURIER_BOLD_ITALIC = resource("courier-prime/Courier Prime Bold Italic.ttf");
    private static final OpenTypeFont SERIF = resource("liberation_serif/LiberationSerif-Regular.ttf");
    private static final OpenTypeFont SERIF_ITALIC = resource("liberation_serif/LiberationSerif-Italic.ttf");
    private static final OpenTypeFont SERIF_BOLD = resource("liberation_serif/LiberationSerif-Bold.ttf");
    private static final OpenTypeFont SERIF_BOLD_ITALIC = resource("liberation_serif/LiberationSerif-BoldItalic.ttf");
    private static final OpenTypeFont SANS = resource("liberation_sans/LiberationSans-Regular.ttf");
    private static final OpenTypeFont SANS_ITALIC = resource("liberation_sans/LiberationSans-Italic.ttf");
    private static final OpenTypeFont SANS_BOLD = resource("liberation_sans/LiberationSans-Bold.ttf");
    private static final OpenTypeFont SANS_BOLD_ITALIC = resource("liberation_sans/LiberationSans-BoldItalic.ttf");
    private static final OpenTypeFont METROPOLIS = resource("metropolis/Metropolis-Regular.otf");
    private static final OpenTypeFont METROPOLIS_ITALIC = resource("metropolis/Metropolis-RegularItalic.otf");
    private static final OpenTypeFont METROPOLIS_BOLD = resource("metropolis/Metropolis-Bold.otf");
    private static final OpenTypeFont METROPOLIS_BOLD_ITALIC = resource("metropolis/Metropolis-BoldItalic.otf");
    private static final OpenTypeFont QUICKSAND = resource("quicksand/Quicksand-Regular.otf");
    private static final OpenTypeFont QUICKSAND_ITALIC = resource("quicksand/Quicksand-Italic.otf");
    private static final OpenTypeFont QUICKSAND_BOLD = resource("quicksand/Quicksand-Bold.otf");
    private static final OpenTypeFont QUICKSAND_BOLD_ITALIC = resource("quicksand/Quicksand-BoldItalic.otf");
    private static final OpenTypeFont QUICKSAND_LIGHT = resource("quicksand/Quicksand-Light.otf");
    private static final OpenTypeFont QUICKSAND_LIGHT_ITALIC = resource("quicksand/Quicksand-LightItalic.otf");

    /**
     * Filled once by the static block below and never changed afterwards.
     */
    public static final List<PCLUnboundFont> DEFAULT;

    private PCLPrinterFonts() {
        // utility class
    }

    static {
        // Static initialisers run in textual order, so the font constants above are already loaded
        // here; moving this block above them would pass null fonts to addFonts.
        DEFAULT = makeDefaultFonts();
    }

    private static List<PCLUnboundFont> makeDefaultFonts() {
        final List<PCLUnboundFont> fonts = new ArrayList<>();

        // every font of a family is registered under each of the family's typeface numbers

        //@formatter:off
        final int serifID = 4101;
        final int serifItalicID = 4197;

        final int serifBoldID = 16901;
        final int serifBoldItalicID = 25093;

        // The serif group has no light files, so these two numbers are bound to the same four
        // regular, italic, bold and bold italic files, giving 4 × 6 = 24 emulations.
        final int serifLightID = 24703;
        final int serifLightItalicID = 24591;

        addFonts(fonts, Arrays.asList(SERIF, SERIF_ITALIC, SERIF_BOLD, SERIF_BOLD_ITALIC),
                new int[] {serifID, serifItalicID, serifBoldID, serifBoldItalicID, serifLightID, serifLightItalicID});

        final int sansID = 4;
        final int sansItalicID = 4148;
        final int sansBoldID = 16602;
        final int sansBoldItalicID = 24580;

        // Four files by four numbers adds 16 emulations.
        addFonts(fonts, Arrays.asList(SANS, SANS_ITALIC, SANS_BOLD, SANS_BOLD_ITALIC),
                new int[] {sansID, sansItalicID, sansBoldID, sansBoldItalicID});

        final int courierID = 3;
        final int courierItalicId = 4099;
        final int courierBoldItalic = 24579;

        // Four files by three numbers adds 12 emulations.
        addFonts(fonts, Arrays.asList(COURIER, COURIER_ITALIC, COURIER_BOLD, COURIER_BOLD_ITALIC),
                new int[] {courierID, courierItalicId, courierBoldItalic});

        final int metropolisID = 6;
        final int metropolisAltID = 24607;

        // Four files by two numbers adds 8 emulations.
        addFonts(fonts, Arrays.asList(METROPOLIS, METROPOLIS_ITALIC, METROPOLIS_BOLD, METROPOLIS_BOLD_ITALIC),
                new int[] {metropolisID, metropolisAltID});

        final int quicksandID = 0;
        final int quicksandBookID = 48;

        // Six files by two numbers adds 12, for 72 entries in total.
        addFonts(fonts, Arrays.asList(QUICKSAND, QUICKSAND_ITALIC, QUICKSAND_BOLD, QUICKSAND_BOLD_ITALIC, QUICKSAND_LIGHT, QUICKSAND_LIGHT_ITALIC),
                new int[] {quicksandID, quicksandBookID});

        //@formatter:on

        return Collections.unmodifiableList(fonts);
    }

    /**
     * Adds a new emulation for each pair of file and number. The outer loop runs over the files,
     * so the entries come file by file, with that file's numbers in array order. Nothing is
     * deduplicated, and all emulations of one file share the same parsed font object.
     */
    static void addFonts(Collection<PCLUnboundFont> fontSet, Collection<OpenTypeFont> openTypeFonts, int[] typefaceNumbers) {
        for (OpenTypeFont openTypeFont : openTypeFonts) {
            for (int typefaceNumber : typefaceNumbers) {
                fontSet.add(new PCLPrinterFontEmulation(openTypeFont, typefaceNumber));
            }
        }
    }

    /**
     * Reads one resource relative to this class's package and parses it with OTFParser;
     * try-with-resources closes the stream once parsing returns.
     */
    private static OpenTypeFont resource(String resourceName) {
        try (final InputStream stream = PCLPrinterFonts.class.getResourceAsStream(resourceName)) {
            // getResourceAsStream reports a missing resource as null, so this turns it into an
            // IOException that reaches the same handler as parse errors.
            if (stream == null) {
                throw new FileNotFoundException();
            }
            return new OTFParser().parse(stream);
        } catch (IOException e) {
            // The package path in slash form: the simple class name is removed and dots are
            // replaced, giving "de/dorrevia/mtext/pclbox/paint/fonts/printer/" before the resource
            // name.
            final String dirName = PCLPrinterFonts.class.getName().replaceAll(PCLPrinterFonts.class.getSimpleName(), "").replace('.', '/');
            // Because it is thrown while a static field is being initialised, this surfaces as an
            // ExceptionInInitializerError the first time the class is used.
            throw new IllegalStateException(String.format("Error loading font resource: %s%s", dirName, resourceName));
        }
    }
}
