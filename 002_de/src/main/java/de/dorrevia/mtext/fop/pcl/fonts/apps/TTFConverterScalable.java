/*
 * Command-line tool that converts a TrueType or OpenType font, or one font taken from a TrueType
 * collection, into a scalable PCL soft font file. main parses options with the inherited FOP
 * helpers and resolves the code page, which defaults to the platform charset. It then loads the
 * font through loadOTF, hands it with the code page to the TrueType soft font converter, and saves
 * the result to the second path. An unsupported code page, a font that loadOTF returns as null, or
 * any exception ends the process with status -1.
 */
package de.dorrevia.mtext.fop.pcl.fonts.apps;

import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFont;
import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFontBase;
import de.dorrevia.mtext.fop.fonts.opentype.TTFFileReader;
import de.dorrevia.mtext.fop.fonts.opentype.TrueTypeFontCollection;
import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFont;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFontTrueType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.apache.fop.Version;
import org.apache.fop.fonts.apps.TTFReader;
import org.apache.fop.util.CommandLineLogger;

@SuppressFBWarnings( { "SECPTO", "SECPTI"} )
public class TTFConverterScalable extends TTFReader {

    /**
     * Display usage information
     */
    private static void displayUsage() {
        System.out.println(
                "java " + TTFConverterScalable.class.getName()
                + " [options] fontfile.ttf pclfile.sfs"
        );
        System.out.println();
        System.out.println("where options can be:");
        System.out.println("-d  Debug mode");
        System.out.println("-q  Quiet mode");
        System.out.println("-cp codepage");
        System.out.println("    The code page of the converted font.");
        System.out.println("    (current system encoding by default)");
        System.out.println("-ttcname <fontname>");
        System.out.println("    If you're reading data from a TrueType Collection");
        System.out.println("    (.ttc file) you must specify which font from the");
        System.out.println("    collection you will read metrics from. If you read");
        System.out.println("    from a .ttc file without this option, the fontnames");
        System.out.println("    will be listed for you.");
    }

    static String APP_NAME = "Acme TTF-2-SFP Converter for Apache FOP (" + Version.getVersion() + ")";

    /**
     * Main method for command-line use
     *
     * @param args the commandline arguments
     */
    public static void main(String[] args) {
        // Maps option names to their values, while args2 keeps the positional arguments.
        Map options = new HashMap();
        String args2[] = parseArguments(options, args);
        LogFactory logFactory = LogFactory.getFactory();
        if (System.getProperty("org.apache.commons.logging.Log") == null) {
            //No other logging system defined, use CommandLineLogger by default
            logFactory.setAttribute(
                    "org.apache.commons.logging.Log",
                    CommandLineLogger.class.getName());
        }
        determineLogLevel(options);
        //Establish defaults
        new TTFConverterScalable();
        log.info(APP_NAME + "\n");

        // Two positional arguments, the font file and then the output file, are required. A help
        // option prints the usage instead, even when both are present.
        if ((args2.length != 2)
                || (options.get("-h") != null)
                || (options.get("-help") != null)
                || (options.get("--help") != null)) {
            displayUsage();
        } else {
            // Optional and null when not given. loadOTF consults it only when the file turns out
            // to be a collection.
            String ttcName = (String)options.get("-ttcname");

            String cpName = (String)options.get("-cp");
            if( null == cpName ) {
                // Same default as the raster tool: the default charset's historical name, for
                // example UTF8 for UTF-8, is looked up below as a PCL code page.
                cpName = new InputStreamReader(new ByteArrayInputStream(new byte[0]), Charset.defaultCharset()).getEncoding();
            }
            try {
                // On a null lookup, the supported names are listed space-separated and the process
                // exits before the font file is read.
                PCLCodepage codepage = PCLCodepage.findStaticCodepage(cpName);
                if( codepage == null ) {
                    log.error("Invalid code page '" + cpName + "'!");
                    Collection<PCLCodepage> codePages = PCLCodepage.getStaticCodepages();
                    StringBuilder sb = new StringBuilder("Supported code pages: ");
                    for (Iterator codepages = codePages.iterator(); codepages.hasNext();) {
                        PCLCodepage codePage = (PCLCodepage) codepages.next();
                        sb.append(codePage.getCodepage() + " " );
                    }
                    log.info(sb.toString());
                    System.exit( -1 );
                }

                log.info("Parsing font...");
                // A null result from loadOTF is reported and ends the run with -1.
                OpenTypeFont ttf = loadOTF(args2[0], ttcName);
                if( ttf != null ) {
                    PCLSoftFont sfp = PCLSoftFontTrueType.convert(ttf, codepage);
                    if( null != sfp ) {
                        // close() flushes the buffer, so skipping it would leave the end of the
                        // soft font unwritten.
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(args2[1]));
                        sfp.save(out);
                        out.close();
                    }
                } else {
                    log.info("Ttf font loading failed!");
                    System.exit(-1);
                }
                log.info("");
                log.info("TrueType Soft-Font file successfully created.");
            } catch (Exception e) {
                log.error("Error while building TrueType Soft-Font file.", e);
                e.printStackTrace();
                System.exit(-1);
            }
        }
    }
    
    // Reads the file through the package's own TTF reader and returns either the font itself or,
    // for a collection, the member that getFont picks for fontName. The input stream is closed
    // when the method returns or throws. A loaded result that is neither a collection nor an
    // OpenTypeFont makes the cast throw ClassCastException, which main reports as a build error.
    private static OpenTypeFont loadOTF(String fileName, String fontName) throws IOException {
        log.info("Reading " + fileName + "...");

        try (BufferedInputStream input
                = new BufferedInputStream
                (new FileInputStream(fileName))) {
            TTFFileReader reader = new TTFFileReader(input);
            OpenTypeFontBase ttfFont
                    = (OpenTypeFontBase) new OpenTypeFontBase()
                    .load(reader);
            OpenTypeFont ttfFontFinal;
            if (ttfFont instanceof TrueTypeFontCollection) {
                ttfFontFinal = ((TrueTypeFontCollection) ttfFont).getFont(fontName);
            } else {
                ttfFontFinal = (OpenTypeFont) ttfFont;
            }
            return ttfFontFinal;
        }
    }

}
