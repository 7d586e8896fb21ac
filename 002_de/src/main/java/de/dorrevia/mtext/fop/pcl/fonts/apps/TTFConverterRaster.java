/*
 * Command-line tool that turns a TrueType font file into a bitmapped PCL soft font file. main lets
 * the inherited FOP reader helpers split the arguments into options and positional paths and set
 * the log level. It then checks point size, code page, compression flag and resolution in turn,
 * exiting with status -1 at the first bad value. The font is read and converted in one call, and
 * the result is written to the second path. Any exception while converting or saving is logged and
 * also ends the process with -1.
 */
package de.dorrevia.mtext.fop.pcl.fonts.apps;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFont;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFontBitmapped;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

public class TTFConverterRaster extends TTFReader {

    /**
     * Display usage information
     */
    private static void displayUsage() {
        System.out.println(
                "java " + TTFConverterRaster.class.getName()
                + " [-d] [-q] [-c] [-size pointsize] [-cp codepage] [-r resolution] fontfile.ttf pclfile.sfp"
        );
        System.out.println();
        System.out.println("-d      Debug mode.");
        System.out.println("-q      Quiet mode.");
        System.out.println("-c      The font will be compressed.");
        System.out.println("-size   Font point size.");
        System.out.println("-cp     The code page of the converted font (current system encoding by default).");
        System.out.println("-r      The font resolution (300 or 600).");
    }

    static String APP_NAME = "Acme TTF-2-SFP Converter for Apache FOP (" + Version.getVersion() + ")";

    /**
     * Main method for command-line use
     *
     * @param args the commandline arguments
     */
    @SuppressFBWarnings( { "SECPTO", "SECPTI"} )
    public static void main(String[] args) {
        // parseArguments fills this map with option names as keys and returns the remaining
        // positional arguments.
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
        new TTFConverterRaster();
        log.info(APP_NAME + "\n");

        // Exactly two positional arguments are needed, the source font and then the output file.
        // With any help option the usage is printed even when the count is right, and main returns
        // without calling exit.
        if ((args2.length != 2)
                || (options.get("-h") != null)
                || (options.get("-help") != null)
                || (options.get("--help") != null)) {
            displayUsage();
        } else {
            // -size has no default, so a missing or non-numeric value ends the run before any file
            // is opened.
            String sizeStr = (String)options.get("-size");
            if( null == sizeStr ) {
                log.error( "Missing option: -size" );
                displayUsage();
                System.exit( -1 );
            }
            // The 0 is there only for definite assignment, since the compiler does not know that
            // System.exit never returns.
            float size = 0;
            try {
                size = Float.parseFloat(sizeStr);
            } catch (NumberFormatException e) {
                log.error("Invalid option: -size", e);
                displayUsage();
                System.exit( -1 );
            }
            
            String cpName = (String)options.get("-cp");
            if( null == cpName ) {
                // Takes the default charset's historical name from an InputStreamReader over an
                // empty stream, for example UTF8 when the default is UTF-8. If that name is not a
                // known static code page, the run stops below.
                cpName = new InputStreamReader(new ByteArrayInputStream(new byte[0]), Charset.defaultCharset()).getEncoding();
            }
            
            String compresStr = (String)options.get("-c");
            // Only presence counts: any value stored for -c turns compression on.
            boolean compressed = null != compresStr;
            
            String resolStr = (String)options.get("-r");
            // Stays 0 when -r is absent and is passed to the converter as is. A given value must
            // be exactly 300 or 600, so 1200 fails the range check and 300dpi fails parseInt; both
            // stop the run.
            int resolution = 0;
            if( null != resolStr ) {
                try {
                    resolution = Integer.parseInt(resolStr);
                } catch (NumberFormatException e) {
                    log.error("Invalid resolution!", e);
                    displayUsage();
                    System.exit( -1 );
                }
                if( 300 != resolution && 600 != resolution ) {
                    log.error("Invalid resolution!");
                    displayUsage();
                    System.exit( -1 );
                }
            }
            
            try {
                // A null result means the name is not supported. The error path then lists every
                // static code page, separated by spaces, before exiting.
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

                PCLSoftFont sfp;
                // The input stream is closed as soon as convert returns or throws, before the
                // output file is created.
                try (FileInputStream in = new FileInputStream(args2[0])) {
                    sfp = PCLSoftFontBitmapped.convert(in, size, codepage, compressed, resolution );
                }
                // When convert returns null, no output file is created at all.
                if( null != sfp ) {
                    try (OutputStream out = new FileOutputStream(args2[1])) {
                        sfp.save(out);
                    }
                }
                log.info("");
                log.info("Soft-Font file successfully created.");
            } catch (Exception e) {
                log.error("Error while building Soft-Font file.", e);
                e.printStackTrace();
                System.exit(-1);
            }
        }
    }
}
