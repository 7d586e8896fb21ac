/*
 * Converts an RTF file or stream into a document saved by the UI's raw writer in a chosen
 * encoding, callable from code or from the command line. The constructor prepares the shared UI
 * singleton in sandbox mode. The public convert methods then build an empty Document, fill it
 * through an RtfReader and save it with the raw writer. main parses the arguments, loads the
 * optional value and mapping property files into an RtfReaderConfiguration and calls the
 * file-based convert. Conversion failures reach callers as IOException.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.model.RtfReader;
import de.dorrevia.mtext.editor.model.RtfReaderConfiguration;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.ContextException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@SuppressFBWarnings("SECPTI")
public class RtfConverter {
    /**
     * The converter keeps no fields of its own; it only configures the UI singleton, so each
     * instance changes the same shared resource requirements and sandbox mode.
     */
    public RtfConverter() {
        final UI ui = UI.getInstance();
        Map conf = new HashMap();
        conf.put("sandboxMode", Boolean.TRUE);
        conf.put("requiredLocalModelCache", Boolean.FALSE);
        conf.put("requiredPrinterDefinition", Boolean.TRUE);
        conf.put("requiredCS", Boolean.FALSE);
        conf.put("requiredINIConfiguration", Boolean.TRUE);
        conf.put("requiredComponents", Boolean.FALSE);
        // The requirement map is handed over before setSandboxMode is called.
        ui.setResourceRequirements(conf);
        ui.setSandboxMode();
    }

    public void convert(File input, File output, String outputEncoding,
            RtfReaderConfiguration configuration) throws IOException {
        FileInputStream in = new FileInputStream(input);
        FileOutputStream out;
        try {
            // The input stream is already open here, so if the output cannot be opened it is
            // closed before the exception is rethrown.
            out = new FileOutputStream(output);
        }
        catch (IOException e) {
            in.close();
            throw e;
        }
        // Both streams are opened and closed in this method; the stream-based convert leaves
        // closing to its caller.
        try {
            convert(in, out, outputEncoding, configuration);
        }
        finally {
            in.close();
            out.close();
        }
    }

    /**
     * Builds the document the RTF is read into from a dummy user, the given folder and document
     * name, the UI's default font resolved through a new SwingFontManager, and the local encoding
     * from the UI configuration. Constructing the FolderName can throw InvalidFolderNameException.
     */
    private Document createEmptyDocument(String folder, String document) 
        throws ContextException, IOException, InvalidFolderNameException {
        final UI ui = UI.getInstance();
        GlobalSettings globalSettings = ui.getGlobalSettings();
        final FontManager fontManager = new SwingFontManager();
        DocumentUserInformationProvider user = new DummyUserInformationProvider();
        DocumentName documentName = new DocumentName(new FolderName(folder), document);
        FontData defaultFont = fontManager.getFont(ui.getDefaultFont());
        String localEncoding = ui.getConfiguration().getEncoding();
        return new Document(user, documentName, defaultFont, globalSettings, localEncoding);        
    }
    
    public void convert(InputStream input, OutputStream output,
            String outputEncoding, RtfReaderConfiguration configuration) throws IOException {
        // The stream variant always uses this fixed folder and document name, and the caller keeps
        // ownership of both streams.
        convert(input, "\\DEMO\\DEMO", "TEST", output, outputEncoding, configuration);
    }
    
    private void convert(InputStream input, String folderName, String documentName, OutputStream output, String outputEncoding,
            RtfReaderConfiguration configuration) throws IOException {
        try {
            final UI ui = UI.getInstance();
            // Missing global settings are filled from the UI; this changes the passed
            // configuration object, so later uses of it see them too.
            if (configuration.getGlobalSettings() == null) {
                configuration.setGlobalSettings(ui.getGlobalSettings());
            }
            FolderName base = configuration.getBase();
            // The base folder may be null when none was configured; it is set on the new document
            // before reading starts.
            Document document = createEmptyDocument(folderName, documentName);
            document.setBase(base);
            
            // Reading begins at position 0 of the still empty document.
            convert(input, document, 0, configuration);
            
            MTextRawDocumentWriter writer = ui.createRawWriter();
            // The caller's stream is wrapped with the requested encoding and handed to
            // saveDocument; it is not closed here.
            OutputStreamWriter out = CharsetHelper.newOutputStreamWriter(output, outputEncoding);
            writer.saveDocument(document, out);
        }
        catch (InvalidFolderNameException e) {
            Debug.reportException("RTF conversion failed: " + e.getMessage(), e);
            throw new  IOException(e.getMessage(), e);
        } catch (ContextException e) {
            Debug.reportException("RTF conversion failed: " + e.getMessage(), e);
            throw new  IOException(e.getMessage(), e);
        } catch (RuntimeException e) {
            Debug.reportException("RTF conversion failed: " + e.getMessage(), e);
            throw new  IOException(e.getMessage(), e);
        }

    }

    private void convert(InputStream input, Document document, int position, RtfReaderConfiguration configuration)
            throws IOException {
        RtfReader reader = new RtfReader();
        // The description is taken from the same reader instance before read is called.
        document.setDescription(reader.formatDocumentDescription(), false);
        reader.read(input, document, position, configuration, false);
    }
    /**
     * Errors always go to standard error, whatever the quiet flag, and to Debug at level 2.
     */
    private static void errorMessage(String message) {
        System.err.println(message);
        Debug.message(message, 2);
    }

    /**
     * Quiet only suppresses standard output; the message still goes to Debug at level 4.
     */
    private static void message(boolean quiet, String message) {
        if (!quiet) {
            System.out.println(message);
        }
        Debug.message(message, 4);
    }

    private static void invalidParameters() {
        errorMessage("RtfConverter: Allowed parameters are:");
        errorMessage("RtfConverter <input> <output> [-e <encoding>] [-q]");
        errorMessage("    -b <name> - base folder name for the .BASE instruction in the new document.");
        errorMessage("                    Default value is \"Demo\".");
        errorMessage("    -e <encoding> - the encoding of output file to write.");
        errorMessage("                    default is the system encoding as");
        errorMessage("                    set in the java property file.encoding");
        errorMessage("    -v <valuesFile> - a java property file containing values");
        errorMessage("                    of fields in the <input> rtf file.");
        errorMessage("    -m <mappingFile> - a java property file containing a mapping");
        errorMessage("                    of fields in the <input> rtf file onto M/TEXT variables.");
        errorMessage("    -q - suppress messages ");
        // Exits the JVM with status -1, so main never continues past a call to this method.
        System.exit(-1);
    }

    public static void main(String[] args) {
        File input = null;
        File output = null;
        File propertyFile = null;
        File mappingFile = null;
        // Without -e the output uses the JVM's file.encoding property.
        String encoding = System.getProperty("file.encoding");
        boolean quite = false;
        String baseFolder = null;
        // Options are matched case-insensitively and may appear anywhere; every other argument is
        // positional. Example: "a.rtf -q b.out -e UTF-8" gives input a.rtf, output b.out, quiet
        // mode and UTF-8.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-b".equalsIgnoreCase(arg)) {
                i++;
                // An option that needs a value but is the last argument ends the program with the
                // usage text.
                if (i == args.length) {
                    invalidParameters();
                }
                else {
                    baseFolder = args[i];
                }
            }
            else if ("-e".equalsIgnoreCase(arg)) {
                i++;
                if (i == args.length) {
                    invalidParameters();
                }
                else {
                    encoding = args[i];
                }
            }
            else if ("-q".equalsIgnoreCase(arg)) {
                quite = true;
            }
            else if ("-v".equalsIgnoreCase(arg)) {
                    i++;
                    if (i == args.length) {
                        invalidParameters();
                    }
                    else {
                        propertyFile = new File(args[i]);
                    }
            }
            else if ("-m".equalsIgnoreCase(arg)) {
                i++;
                if (i == args.length) {
                    invalidParameters();
                }
                else {
                    mappingFile = new File(args[i]);
                }
        }
            else {
                // The first positional argument is the input and the second the output; a third
                // one stops with the usage text.
                if (input == null) {
                    input = new File(arg);
                }
                else if (output == null) {
                    output = new File(arg);
                }
                else {
                    invalidParameters();
                }
            }
        }

        // Both files are required; with fewer than two positional arguments the usage text is
        // printed and the program exits.
        if ((input == null) || (output == null)) {
            invalidParameters();
        }

        message(quite, "RtfConverter: Converting " + input);
        Properties properties = null;
        Properties mapping = null;
        // Created before the UI is asked for global settings below, so the requirements and
        // sandbox mode are already set at that point.
        RtfConverter cnv = new RtfConverter();
        try {
            // Each property file is closed in a finally block even when loading fails; a missing
            // file raises FileNotFoundException, which is handled as an IOException below.
            if (propertyFile != null) {
                properties = new Properties();
                InputStream propertyStream = new FileInputStream(propertyFile);
                try {
                    properties.load(propertyStream);
                }
                finally {
                    propertyStream.close();
                }
            }
            if (mappingFile != null) {
                mapping = new Properties();
                InputStream mappingStream = new FileInputStream(mappingFile);
                try {
                    mapping.load(mappingStream);
                }
                finally {
                    mappingStream.close();
                }
            }
            final UI ui = UI.getInstance();
            RtfReaderConfiguration configuration = new RtfReaderConfiguration(ui.getGlobalSettings(), ui.newReaderConfiguration());
            // Files that were not given leave mapping and values null here.
            configuration.setFieldMapping(mapping);
            configuration.setFieldValues(properties);
            if (baseFolder != null) {
                // The -b name goes through FolderName.fromProjectName, which can throw
                // InvalidFolderNameException.
                configuration.setBase(FolderName.fromProjectName(baseFolder));
            }
            cnv.convert(input, output, encoding, configuration);
            message(quite, "RtfConverter: Done. File " + output + " written.");
        }
        catch (IOException e) {
            message(quite, "RtfConverter: Conversion failed");
            errorMessage(e.toString());
        } catch (InvalidFolderNameException e) {
            message(quite, "RtfConverter: Conversion failed");
            errorMessage(e.toString());
        } 
    }
}
