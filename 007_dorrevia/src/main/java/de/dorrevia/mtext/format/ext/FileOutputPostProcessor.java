/*
 * Writes each rendered document to a file whose name comes from a template with ${documentName},
 * ${counter} and ${ext} placeholders. setContext supplies the document name and renderer MIME type
 * used for the substitution, and configure may replace the default template. prepareOutputStream
 * resolves the name, creates the parent directories and opens the file. postProcess records the
 * file's absolute path as the "FileName" result entry and closes the stream. The counter is
 * static, so every instance in the JVM draws from one sequence.
 */
package de.dorrevia.mtext.format.ext;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlgraphics.util.io.MultiFileOutputStream;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This post-processor (see the Javadoc of {@link PostProcessor} will just store the the data from the destination in
 * the specified file. The file name may contain variable parts, but they must be enclosed in ${ ... } In the file name.
 * The following variables are supported: - ${counter} - a continuous number, which is single raised with ever document
 * which is requested. - ${documentName} - the name of the document which has been requested. - ${ext} - the extension
 * of the file depending on the output mime type.
 */
public class FileOutputPostProcessor implements PostProcessor
{
	/*
	 ***** Public Constants *****
	 */
	public static final String MIME_PDF_KW = "application/X-kw-pdf";
	public static final String MIME_PCL_KW = "application/X-kw-pcl";
	public static final String MIME_POSTSCRIPT_KW = "application/X-kw-postscript";
	public static final String MIME_AFP_KW = "application/X-kw-afp";
	public static final String MIME_MTXM_KW = "application/X-kw-mtxm";
	public static final String MIME_TXT_KW = "application/X-kw-txt";
	public static final String MIME_HTML_KW = "application/X-kw-html";
	public static final String MIME_HTML_STRUCTURED_KW = "application/X-kw-html-structured";
	public static final String MIME_SVG_KW = "application/X-kw-svg";
	public static final String MIME_TONIC_HTML = "application/X-tonic-html";
	public static final String MIME_TONIC_SCRIPTABLE = "application/X-tonic-scriptable";

	/*
	 ***** Private Data Members *****
	 */
	private String mOutputFileName = "${documentName}-${counter}.${ext}";
	private OutputStream mOutputStream;
	private String mPathPrefix;
	private String mDocumentName;
	private String mOutputMimeType;
	/**
	 * Absolute path of the file opened by the latest prepareOutputStream call; it stays null if no
	 * stream was prepared.
	 */
	private String mLastAbsolutePath;
	/**
	 * Stays null until setContext accepts a context; postProcess then skips the result entry.
	 */
	private ExtensionContext mContext;

	/*
	 ***** Static Data Members *****
	 */

	private static final AtomicInteger mCounter = new AtomicInteger();

	/*
	 ***** Methods deriving from PostProcessor *****
	 */
	@Override
	public void postProcess() throws ExtensionException
	{
		// The path is recorded before the stream is closed, so the entry is already added even if
		// the close throws an IOException, which is then wrapped in an ExtensionException.
		try {
			if(mContext != null){
				mContext.addResultEntry("FileName", mLastAbsolutePath);
			}
			// Closing is skipped when prepareOutputStream was never called.
			if (mOutputStream != null)
				mOutputStream.close();
		}
		catch (IOException ioEx) {
			throw new ExtensionException(ioEx);
		}
	}

	/*
	 ***** Public and Static Methods *****
	 */
	public static String getDefaultExt(String outputMimeType)
	{
		if ("application/pdf".equals(outputMimeType))
			return "pdf";
		else if (MIME_PDF_KW.equals(outputMimeType))
			return "pdf";
		else if ("application/x-afp".equals(outputMimeType))
			return "afp";
		else if ("application/postscript".equals(outputMimeType))
			return "ps";
		else if ("application/X-fop-areatree".equals(outputMimeType))
			return "xml";
		else if ("application/X-fop-intermediate-format".equals(outputMimeType))
			return "xml";
		else if ("application/X-mtext-intermediate-format".equals(outputMimeType))
			return "mfd";
		else if ("application/x-pcl".equals(outputMimeType))
			return "pcl";
		else if (MIME_PCL_KW.equals(outputMimeType))
			return "pcl";
		else if (MIME_POSTSCRIPT_KW.equals(outputMimeType))
			return "ps";
		else if (MIME_AFP_KW.equals(outputMimeType))
			return "afp";
		else if (MIME_MTXM_KW.equals(outputMimeType))
			return "mtxm";
		else if (MIME_TXT_KW.equals(outputMimeType))
			return "txt";
		else if (MIME_HTML_KW.equals(outputMimeType))
			return "html";
		else if (MIME_HTML_STRUCTURED_KW.equals(outputMimeType))
			return "html";
		else if ("image/tiff".equals(outputMimeType))
			return "tiff";
		else if ("image/png".equals(outputMimeType))
			return "png";
		else if (MIME_SVG_KW.equals(outputMimeType))
			return "svg";
		else if (MIME_TONIC_HTML.equals(outputMimeType))
			return "html";
		else if (MIME_TONIC_SCRIPTABLE.equals(outputMimeType))
			return "txt";
		else if ("application/X-kw-extract-attachment".equals(outputMimeType))
			return "att";

		// Matching is exact and case-sensitive. Unknown or null types fall through to an empty
		// extension, so the default template ends in a bare dot, as in "Offer-7.".
		return "";
	}

	/**
	 * Only the scriptable type looks deeper: it finds the renderer whose mime attribute matches in
	 * the FOP configuration and maps its output-format value. PLAINTEXT gives "txt", JAVASCRIPT
	 * gives "js", UNDEFINED gives "out", and any other value is lowercased, so "CSV" gives "csv".
	 * A missing configuration, no matching renderer or no output-format element all give "txt".
	 * Every other type uses the string overload.
	 */
	public static String getDefaultExt(Destination destination)
	{
		String mimeType = destination.getRendererMimeType();
		if(MIME_TONIC_SCRIPTABLE.equals(mimeType)){
			Configuration cfg = destination.getFOPConfig();
			if(cfg != null){
				Configuration[] cfgs = cfg.getChild("renderers").getChildren("renderer");
				for (int i = 0 ; i < cfgs.length; i++){
					Configuration child = cfgs[i];
					try {
						if(child.getAttribute("mime").equals(mimeType)){
							// now we found the configuration element
							Configuration cfgOutputFormat = child.getChild("output-format",false);
							if(cfgOutputFormat == null){
								return "txt";
							}
							String outputFormat = cfgOutputFormat.getValue();
							
							if ("PLAINTEXT".equals(outputFormat))
								return "txt";
							else if ("JAVASCRIPT".equals(outputFormat))
								return "js";
							else if ("UNDEFINED".equals(outputFormat))
								return "out";
							else
								return outputFormat.toLowerCase();
						}
					}
					catch(ConfigurationException cEx){
						// A renderer entry without a mime attribute, or an output-format element
						// without a value, ends the search with "txt" instead of trying later
						// renderers.
						return "txt";
						
					}
				}
			}
			return "txt";
		}
		return getDefaultExt(mimeType);
	}


	/**
	 * The prefix is joined with "/" ahead of the escaped document name. For example, prefix "out"
	 * and name "Offer" give "out/Offer-7.pdf", which has a parent folder that createOutputFile
	 * then creates.
	 */
	private  String replaceKeywords(String fileName )
	{
		String documentName = FilenameEscaper.escape(mDocumentName);
		if (mPathPrefix != null)
			documentName = mPathPrefix + "/" + documentName;

		fileName = fileName.replace("${documentName}", documentName);
		fileName = fileName.replace("${ext}", getDefaultExt(mOutputMimeType));

		// A number is drawn from the shared counter only when the template contains ${counter}, so
		// other templates leave the sequence untouched. The counter starts at 0 and
		// getAndIncrement gives each caller, on any thread, its own value.
		if (fileName.contains("${counter}"))
			fileName = fileName.replace("${counter}", Integer.toString(mCounter.getAndIncrement()));

		return fileName;

	}

	@Override
	public OutputStream prepareOutputStream() throws ExtensionException
	{
		// Each call resolves the template again, so with ${counter} every call gets a new file
		// name. Only the latest stream and path are kept for postProcess.
		File file = createOutputFile(mOutputFileName);
		mLastAbsolutePath = file.getAbsolutePath();
		mOutputStream=new MultiFileOutputStream(file);
		return mOutputStream;
	}

	@SuppressFBWarnings("SECPTI")
	protected File createOutputFile(String fileName)
	{
		// A name without a directory part is placed under the temp directory. A name with one is
		// used as given, so a relative directory resolves against the working directory.
		File file = new File(replaceKeywords(fileName));
		File dir = file.getParentFile();
		if (dir == null) {
			dir = new File(getTempDir());
			file = new File(dir, file.getPath());
		}

		// Creates any missing parent directories; its boolean result is not checked.
		dir.mkdirs();
		return file;
	}

	@Override
	public void configure(Element configuration)
	{
		// The search covers all descendants, and the first output-file element in document order
		// wins. Its full text content, whitespace included, becomes the template.
		NodeList elements = configuration.getElementsByTagName("output-file");

		if (elements.getLength() > 0) {
			mOutputFileName = elements.item(0).getTextContent();
		}
		else {
			// If setContext has not run yet, the MIME type in this message is null.
			Debug.message("No output-file specified in FileOutputPostProcessor of " + mOutputMimeType, 3);
			Debug.message("Files will be created in " + getTempDir(), 3);
		}
	}

	protected String getTempDir()
	{
		return System.getProperty("java.io.tmpdir");
	}

	@Override
	public void setContext(ExtensionContext context)
	{
		// Any other context, including null, throws IllegalArgumentException and leaves the fields
		// unchanged. The MIME type is read from the destination at this moment, so later
		// destination changes are not seen.
		if (context instanceof FormatterExtensionContext) {
			FormatterExtensionContext formatterContext = (FormatterExtensionContext) context;

			mDocumentName = formatterContext.getDocumentName();
			mOutputMimeType = formatterContext.getDestination().getRendererMimeType();
			mContext = context;
		}
		else
			throw new IllegalArgumentException("Parameter 'context' is not of type FormatterExtensionContext");
	}

	public String getOutputFileName()
	{
		// Resolving here also draws from the counter when ${counter} is present. Calling this and
		// then prepareOutputStream therefore yields two different numbers, for example
		// "Offer-3.pdf" here and a file "Offer-4.pdf".
		return replaceKeywords(mOutputFileName);
	}

	public String getPathPrefix()
	{
		return mPathPrefix;
	}

	/**
	 * The prefix only affects the ${documentName} part, so a template without that placeholder
	 * ignores it.
	 */
	public void setPathPrefix(String pathPrefix)
	{
		this.mPathPrefix = pathPrefix;
	}
}
