/*
 * Converts HTML from a file or stream into an M/TEXT raw document, both from code and as a
 * command-line tool. The constructor must run first: it puts the UI singleton into sandbox mode
 * with a fixed set of resource requirements. A conversion creates an empty Document under a fixed
 * folder and name and sets its base from the configuration. HtmlReader then fills it from position
 * 0, and the UI's raw writer writes it in the requested encoding. main parses the options, loads
 * the optional value and mapping property files into the configuration and runs one file-to-file
 * conversion.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.ConverterReaderConfiguration;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.HtmlReader;
import de.dorrevia.mtext.editor.model.HtmlReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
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

/**
 * Converts an HTML document into a raw M/TEXT document.
 */
@SuppressFBWarnings("SECPTI")
public class HtmlConverter {
    /**
     * Each map entry is a resource requirement flag handed to the UI before sandbox mode is
     * switched on; these settings are applied to the shared UI instance.
     */
    public HtmlConverter() {
    	UI ui = UI.getInstance();
    	Map<String,Boolean> conf = new HashMap<String,Boolean>();
    	conf.put("sandboxMode",Boolean.TRUE);
    	conf.put("requiredLocalModelCache",Boolean.FALSE);
    	conf.put("requiredPrinterDefinition",Boolean.TRUE);
    	conf.put("requiredCS",Boolean.FALSE);
    	conf.put("requiredINIConfiguration",Boolean.TRUE);
    	conf.put("requiredComponents",Boolean.FALSE);
    	ui.setResourceRequirements(conf);
		ui.setSandboxMode();
    }

    /**
     * The input is opened before the try, so if creating the output file fails, the finally block
     * still closes the input and skips the unopened output.
     */
    public void convert(File input, File output, String outputEncoding, ConverterReaderConfiguration configuration) throws IOException {
		FileInputStream in = new FileInputStream(input);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(output);
			convert(in, out, outputEncoding, configuration);
		} finally {
			in.close();
			if(out != null) {
				out.close();
			}
		}
	}

    /**
     * Builds a blank document from a dummy user, the UI's global settings, the UI's default font
     * resolved through a new SwingFontManager and the configured local encoding; an invalid folder
     * name throws InvalidFolderNameException.
     */
    private Document createEmptyDocument(String folder, String document) throws ContextException, IOException, InvalidFolderNameException {
        UI ui = UI.getInstance();
		GlobalSettings globalSettings = ui.getGlobalSettings();
		FontManager fontManager = new SwingFontManager();
		DocumentUserInformationProvider user = new DummyUserInformationProvider();
		DocumentName documentName = new DocumentName(new FolderName(folder), document);
		FontData defaultFont = fontManager.getFont(ui.getDefaultFont());
		String localEncoding = ui.getConfiguration().getEncoding();
		Document doc = new Document(user, documentName, defaultFont, globalSettings, localEncoding);
        return doc;
    }

	/**
	 * Every stream conversion uses the same folder "\DEMO\DEMO" and document name "TEST", so the
	 * document name never depends on the input.
	 */
	public void convert(InputStream input, OutputStream output, String outputEncoding, ConverterReaderConfiguration configuration) throws IOException {
        convert(input, "\\DEMO\\DEMO", "TEST", output, outputEncoding, configuration);
	}

	private void convert(InputStream input, String folderName, String documentName, OutputStream output, String outputEncoding, ConverterReaderConfiguration configuration) throws IOException {
		try {
			UI ui = UI.getInstance();

			// Global settings are filled in only when the caller left them null, so settings
			// placed on the configuration beforehand take precedence.
			if(configuration.getGlobalSettings() == null) {
				configuration.setGlobalSettings(ui.getGlobalSettings());
			}

			FolderName base = configuration.getBase();
			Document document = createEmptyDocument(folderName, documentName);
			// The base is whatever the configuration holds; main sets it only when -b was given.
			document.setBase(base);

			convert(input, document, 0, configuration);
			MTextRawDocumentWriter writer = ui.createRawWriter();
			OutputStreamWriter out = CharsetHelper.newOutputStreamWriter(output, outputEncoding);
			writer.saveDocument(document, out);
		} catch(InvalidFolderNameException e) {
			Debug.reportException("Html conversion failed: "+e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		} catch(ContextException e) {
			Debug.reportException("Html conversion failed: "+e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		} catch(RuntimeException e) {
			Debug.reportException("Html conversion failed: "+e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		}
	}

	private void convert(InputStream input, Document document, int position, ConverterReaderConfiguration configuration) throws IOException {
		HtmlReader reader = new HtmlReader();
		document.setDescription(reader.formatDocumentDescription(), false);
		reader.read(input, document, position, configuration, false);
	}

	/**
	 * Unlike message, this goes to standard error even in quiet mode, and it is also logged at
	 * debug level 2.
	 */
	private static void errorMessage(String message) {
		// This error message is for a user using the HtmlConverter from the
		// command line. Thus use System.err.
		System.err.println(message);
		Debug.message(message, 2);
	}

	/**
	 * Quiet mode only silences standard output; the text is logged at debug level 4 either way.
	 */
	private static void message(boolean quiet, String message) {
		if(!quiet) {
			// This message is for a user using the HtmlConverter from the
			// command line. Thus use System.out.
			System.out.println(message);
		}
		Debug.message(message, 4);
	}

	private static void invalidParameters() {
		errorMessage("HtmlConverter: Allowed parameters are:");
		errorMessage("HtmlConverter <input> <output> [-e <encoding>] [-q]");
        errorMessage("    -b <name> - base folder name for the .BASE instruction in the new document.");
		errorMessage("                    Default value is \"Demo\".");
		errorMessage("    -e <encoding> - the encoding of output file to write.");
		errorMessage("                    default is the system encoding as");
		errorMessage("                    set in the java property file.encoding");
		errorMessage("    -v <valuesFile> - a java property file containing values");
		errorMessage("                    of fields in the <input> html file.");
		errorMessage("    -m <mappingFile> - a java property file containing a mapping");
		errorMessage("                    of fields in the <input> html file onto M/TEXT variables.");
		errorMessage("    -q - suppress messages ");
		// Ends the JVM with status -1 after printing the usage text, so no caller continues past a
		// call to this method.
		System.exit(-1);
	}

	public static void main(String[] args) {
		File input = null;
		File output = null;
		File propertyFile = null;
		File mappingFile = null;
		String encoding = System.getProperty("file.encoding");
		boolean quite = false;
        String baseFolder = null;

		// Options may appear anywhere and match case-insensitively, so -E works like -e. An option
		// that takes a value advances i past it, the first two other arguments become input and
		// output, and a third one prints the usage text and exits.
		for(int i = 0; i < args.length; i++) {
			String arg = args[i];
			if("-b".equalsIgnoreCase(arg)) {
                i++;
                // A value-taking option given as the last argument has no value to read, so the
                // usage text is printed and the process exits.
                if(i == args.length) {
                    invalidParameters();
                    continue;
                }
                baseFolder = args[i];
            } else if("-e".equalsIgnoreCase(arg)) {
				i++;
				if(i == args.length) {
					invalidParameters();
					continue;
				}
				encoding = args[i];
			} else if("-q".equalsIgnoreCase(arg)) {
				quite = true;
			} else if("-v".equalsIgnoreCase(arg)) {
				i++;
				if(i == args.length) {
					invalidParameters();
					continue;
				}
				propertyFile = new File(args[i]);
			} else if("-m".equalsIgnoreCase(arg)) {
				i++;
				if(i == args.length) {
					invalidParameters();
					continue;
				}
				mappingFile = new File(args[i]);
			} else if(input == null) {
				input = new File(arg);
			} else if(output == null) {
				output = new File(arg);
			} else {
				invalidParameters();
			}
		}
		// Both positional arguments are required; for example, "in.html -q" sets only the input
		// and ends here.
		if(input == null || output == null) {
			invalidParameters();
		}

		message(quite, "HtmlConverter: Converting " + input);

		Properties properties = null;
		Properties mapping = null;

		HtmlConverter cnv = new HtmlConverter();

		try {
			if(propertyFile != null) {
				properties = new Properties();
				FileInputStream propertyIn = new FileInputStream(propertyFile);
				try {
					properties.load(propertyIn);
				} finally {
					propertyIn.close();
				}
			}
			if(mappingFile != null) {
				mapping = new Properties();
				FileInputStream mappingIn = new FileInputStream(mappingFile);
				try {
					mapping.load(mappingIn);
				} finally {
					mappingIn.close();
				}
			}

			UI ui = UI.getInstance();
			ConverterReaderConfiguration configuration = new HtmlReaderConfiguration(ui.getGlobalSettings(), ui.newReaderConfiguration());
			// Mapping and values stay null when -m or -v is missing, and they are passed on as
			// null.
			configuration.setFieldMapping(mapping);
			configuration.setFieldValues(properties);
			if(baseFolder != null) {
                configuration.setBase(FolderName.fromProjectName(baseFolder));
            }
			cnv.convert(input, output, encoding, configuration);
			message(quite, "HtmlConverter: Done. File " + output + " written.");
		} catch(IOException e) {
			message(quite, "HtmlConverter: Conversion failed");
			errorMessage(e.toString());
		} catch(InvalidFolderNameException e) {
			message(quite, "HtmlConverter: Conversion failed");
			errorMessage(e.toString());
		}
	}
}
