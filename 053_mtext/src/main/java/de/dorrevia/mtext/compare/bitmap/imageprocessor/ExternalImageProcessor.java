/*
 * Converts a document into page images by running a configured external command that writes a PDF.
 * Each PDF page is then rendered with PDFBox as an RGB image at mDpi and queued, followed by a
 * stopper page. The source is either the input stream, saved first to a temporary file, or the
 * file named by setFilename. Configuration must run in order: setExtHandlersMap fills the map
 * shared by all instances, setFilename derives the extension and looks up the handler type, and
 * setProperties then reads properties named after that handler type. Unless parallelisation is
 * allowed, external runs from all instances are serialized on exeLock.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;
import de.dorrevia.mtext.compare.util.UniqueSubdir;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * ExternalImageProcessor
 * 
 *         Handles external bitmap conversion: uses temporary files passed through the
 *         cmdline to the given binary, which produces a PDF that is rendered page by page.
 */
public class ExternalImageProcessor extends AbstractImageProcessor implements ImageProcessor {

	private static final Log LOG = LogFactory.getLog(ExternalImageProcessor.class);

	/**
	 * Seconds to wait for the external process, read from the timeout property with a default of
	 * 3600.
	 */
	private int mTimeOut;

	private Boolean mDeleteTempFiles = true;

	private InputStream mInput = null;

	private String mFileExtesion;

	/**
	 * Handler type looked up from the lower-case file extension; it names the handler's properties
	 * and prefixes the temporary files.
	 */
	private String mHandlerType;

	private String mWorkingDirectory;

	/**
	 * MessageFormat pattern in which {0} becomes the source path and {1} the target PDF path.
	 */
	private String mCommand;

	private String mTempDirectory;

	private File mTempDirectoryFile;

	private boolean mAllowParallelisation;
	
	private boolean mIgnoreRC;

	/**
	 * Unique subdirectory of the work directory for one run; set in setProcessWorkingDirectory and
	 * closed after each process run.
	 */
	private UniqueSubdir mSubWork = null;

	/**
	 * Static, so every instance sees the map most recently passed to setExtHandlersMap.
	 */
	private static HashMap<String, String> mTypeHandlersMap = null;

	/**
	 * Public and static so that external runs are serialized across all instances.
	 */
	public static final Object exeLock = new Object();

	@Override
	@SuppressFBWarnings(value="SECPTI", justification="Means for icp external file operations are required")
	public void run() {
		try {
			// Temporary lock file; its path is the base name of the other temporary files
			File tempFileLock = createTempFileLock();

			try {
				// The lock file's unique name keeps runs apart. With base "/tmp/ps_123temp", the
				// source becomes "/tmp/ps_123temp.ps" and the PDF becomes "/tmp/ps_123temp.pdf".
				String tempFileBaseName = tempFileLock.getCanonicalPath();
				String tempFilenamePDF = tempFileBaseName + ".pdf";
				String command = "";
				File tempFilePDF = null;
				File tempFileSource = null;
				try {
					if (this.usesInputStream()) {
						tempFileSource = new File(tempFileBaseName + "." + mFileExtesion);
						saveInputToTempFile(tempFileSource);
						if(!tempFileSource.getCanonicalFile().exists()) {
							throw new IOException("Unable to access saved temporary file " + tempFileSource.getPath());
						}
						command = MessageFormat.format(mCommand, tempFileSource.getCanonicalFile(),
								tempFilenamePDF);
					} else {
						// Quotes added by setFilename are removed before the path is resolved.
						// They are added back only when the canonical path contains a space, so
						// parseCommands keeps it as one argument.
						String sourcePath = new File(getFileName().replace("\"", "")).getCanonicalPath();
						command = MessageFormat.format(mCommand,
								sourcePath.contains(" ") ? "\"" + sourcePath + "\"" : sourcePath,
								tempFilenamePDF);
					}

					tempFilePDF = new File(tempFilenamePDF);
					// The PDF is checked for existence again after the process runs, so a file
					// already at this path could otherwise be taken for this run's output.
					if (tempFilePDF.exists()) {
						throw new IOException("Temporary file already exists!");
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("Convert " + mFileExtesion + " to PDF, saving to temporary file: "
								+ (tempFilePDF.getAbsolutePath()));
						LOG.debug("Running the following command: " + command);
					}
					Integer returnValue = null;
					ArrayList<String> commands = parseCommands(command);
					if (mAllowParallelisation) {
						returnValue = executeExternalProcess(commands);
					} else {
						synchronized (exeLock) {
							returnValue = executeExternalProcess(commands);
						}
					}
					// executeExternalProcess either returns a value or throws, so the unboxing
					// here never meets null.
					if (returnValue != 0) {
						String msg = "The external handler " + mHandlerType
								+ " binary returned an error code: " + returnValue.toString();
						// With ignore-returncode set, a nonzero exit is only logged, and the PDF
						// is still rendered if it exists.
						if (!mIgnoreRC) {
							throw new IOException(msg);
						}
						LOG.warn(msg);
					}
					LOG.debug("Process temporary PDF page by page to queue.");
					File fileSource = new File(tempFilenamePDF);
					if (!fileSource.exists()) {
						throw new IOException("PDF file not found:"
								+ tempFilenamePDF + ", maybe ");
					}
					PDDocument pDDoc = null;
					try {
						pDDoc = PDDocument.load(fileSource);

						PDFRenderer pdfRenderer = new PDFRenderer(pDDoc);
						for (int i = 0; i < pDDoc.getNumberOfPages(); i++) {
							if (LOG.isTraceEnabled()) {
								LOG.trace("Render temporary PDF page " + (i + 1) + ".");
							}
							PageWrapper page = new PageWrapper(pdfRenderer.renderImageWithDPI(i, mDpi, ImageType.RGB));
							addPageToQueue(page);
						}
					} catch (IOException e) {
						// Rendering failures are reported and swallowed here, so the outer finally
						// still deletes the temporary files and queues the stopper page.
						setException(e);
						LOG.error("An error occurred while rendering a temporary PDF page.", e);
					} catch (InterruptedException e) {
						setException(e);
						LOG.warn("The rendering of the temporary PDF document was interrupted.");
					} catch (TimeoutException e) {
						setException(e);
						LOG.error("Ad page to queue timeouted.", e);
					} finally {
						if (pDDoc != null) {
							pDDoc.close();
						}
					}
				} catch (IOException e) {
					setException(e);
				} finally {
					// Runs on success and on failure alike. Both delete helpers log instead of
					// throwing, so the stopper page is always attempted and the consumer sees the
					// end of this source.
					safeDeleteFile(tempFileSource, "source");
					safeDeleteFile(tempFilePDF, "target pdf");
					try {
						LOG.trace("Add stopper page to end of queue.");
						addStopperPage();
					} catch (InterruptedException | TimeoutException e) {
						setException(e);
						LOG.warn("Adding stopper page failed.", e);
					}
				}
			} finally {
				// Delete temporary lock file
				tempFileLock.delete();
			}
		} catch (Throwable e) {
			// Catches everything, including a failure to create the lock file; in that case no
			// stopper page is queued.
			setException(e);
		}
	}

	@SuppressFBWarnings(value="SECPTI", justification="Means for icp external file operations are required")
	File createTempFileLock() throws IOException {
		// File.createTempFile rejects prefixes shorter than three characters, so they are padded
		// with underscores: "ps" becomes "ps_" and "x" becomes "x__". A null handler type fails
		// here with a NullPointerException.
		String prefix = mHandlerType;
		if (prefix.length() < 3) {
			prefix += "___".substring(prefix.length());
		}
		return File.createTempFile(prefix, "temp", mTempDirectoryFile);
	}

	@SuppressFBWarnings(value="SECCI", justification="Working directory is obtained from properties, no unconstructed array is accessed")
	private Integer executeExternalProcess(ArrayList<String> commands)
			throws IOException, InterruptedException {
		Integer returnValue = null;
		ProcessBuilder pb = new ProcessBuilder(commands);
		
		// If a working directory is specified, set it in the ProcessBuilder
		setProcessWorkingDirectory(pb);

		try {
			Process pr = pb.start();

			// Both output streams are drained on separate threads so the process cannot stall on a
			// full pipe while this thread waits.
			eatProcessConsole(pr);
			LOG.debug("Wait until timeout.");

			// waitFor returns false once mTimeOut seconds have passed, which leaves returnValue
			// null; the process is then destroyed and the run fails with an IOException.
			if (pr.waitFor(mTimeOut, TimeUnit.SECONDS)) {
				returnValue = pr.exitValue();
			}

			if (returnValue == null) {
				String e = "The external handler " + mHandlerType
						+ " binary process timed out and was terminated!";
				LOG.error(e);

				pr.destroy();
				throw new IOException(e);
			}

			return returnValue;
		} finally {
			// Closes the per-run working subdirectory after every run, whatever the outcome;
			// failures are logged at debug level only.
			if (mSubWork != null) {
				try {
					mSubWork.close();
				} catch (Exception e) {
					LOG.debug(e);
				}
			}
		}
	}

	@SuppressFBWarnings(value="SECPTI", justification="Working directory is obtained from properties, no unconstructed array is accessed")
	void setProcessWorkingDirectory(ProcessBuilder pb) throws IOException {
		// With no work directory, or a blank one, the process inherits the JVM's current
		// directory.
		if (mWorkingDirectory != null && !mWorkingDirectory.isBlank()) {
			File work = new File(mWorkingDirectory);
			mSubWork = UniqueSubdir.getUniqueSubDir(work);

			if (!mSubWork.getDir().isDirectory()) {
				throw new IOException("Work directory '" + mSubWork.getDir()
						+ "' does not exist and could not be created.");
			}
			pb.directory(mSubWork.getDir());
		}
	}

	/**
	 * Splits on single spaces and rejoins quoted runs. For example, conv "C:\My Files\a.ps"
	 * out.pdf yields the tokens conv, "C:\My, Files\a.ps" and out.pdf, and then the arguments
	 * conv, C:\My Files\a.ps and out.pdf.
	 */
	ArrayList<String> parseCommands(String command) throws IOException {
		String[] args = command.split(" ");
		ArrayList<String> commands = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];

			if (arg.startsWith("\"") && arg.endsWith("\"")) {
				arg = arg.substring(1, arg.length() - 1);
				commands.add(arg);
			} else if (arg.startsWith("\"")) {
				String qstring = arg.substring(1);

				boolean end = false;
				// Shares the outer index, so tokens consumed here are skipped by the outer loop.
				// Each empty token from repeated spaces inside quotes adds a space, which
				// preserves the spacing.
				for (i += 1; i < args.length; i++) {
					arg = args[i];
					if (arg.endsWith("\"")) {
						qstring += " " + arg.substring(0, arg.length() - 1);
						commands.add(qstring);
						end = true;
						break;
					}
					qstring += " " + arg;
				}
				if (!end) {
					throw new IOException("Command parsing failed. Quotation not ended.");
				}
			} else {
				// Empty tokens produced by repeated spaces outside quotes are dropped.
				arg = arg.trim();
				if (arg.length() > 0) {
					commands.add(arg);
				}
			}
		}
		return commands;
	}

	private void eatProcessConsole(Process pr) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Display console output of binary:");
		}
		ConsoleEater ci = new ConsoleEater();
		ci.setStream(pr.getInputStream(), false);
		new Thread(ci).start();

		ci = new ConsoleEater();
		ci.setStream(pr.getErrorStream(), true);
		new Thread(ci).start();
	}

	/**
	 * Reads one process stream line by line until it ends, decoding with the platform default
	 * charset. Standard output is logged at debug level and error output at error level.
	 */
	static class ConsoleEater implements Runnable {
		private InputStream mStream;
		private boolean isErrorStream;

		public void setStream(InputStream inStream, boolean isErrorStream) {
			mStream = inStream;
			this.isErrorStream = isErrorStream;
		}

		@Override
		public void run() {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(mStream, Charset.defaultCharset()))) {
				String line;
				while ((line = br.readLine()) != null) {
					if (isErrorStream) {
						LOG.error("ERROR CONSOLE [" + line + "]");
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("CONSOLE [" + line + "]");
						}
					}
				}
			} catch (Exception e) {
				LOG.error(e);
			}
		}
	}

	private void safeDeleteFile(File fileToDelete, String name) {
		// Does nothing when delete-temporary-files is false or when the file is null or absent; a
		// failed delete is logged, not thrown.
		if (mDeleteTempFiles && fileToDelete != null && fileToDelete.exists()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Delete temporary " + name + " file: " + fileToDelete.getAbsolutePath());
			}
			if (fileToDelete.delete()) {
				LOG.debug("Deleted temporary " + name + " file.");
			} else {
				LOG.warn("Could not delete temporary " + name + " file: " + fileToDelete.getAbsolutePath());
			}
		}
	}

	private void saveInputToTempFile(File file) throws IOException {
		OutputStream outputStream = new FileOutputStream(file);
		try {
			// Copies the remaining input stream to the file and leaves the input stream itself
			// open.
			IOUtils.copy(mInput, outputStream);
		} finally {
			outputStream.flush();
			outputStream.close();
		}
	}

	@Override
	public void setFilename(String filename) {
		// Ensure filenames work properly on the command line
		if (filename.contains(" ")) {
			super.setFilename("\"" + filename + "\"");
		} else {
			super.setFilename(filename);
		}
		// The extension comes from the unquoted name, lower-cased: "Report 1.PS" is stored as
		// "\"Report 1.PS\"" with extension "ps". Its handler type is then looked up in the shared
		// map, which must already be set.
		mFileExtesion = FilenameUtils.getExtension(filename).toLowerCase();
		mHandlerType = mTypeHandlersMap.get(mFileExtesion);
	}

	@Override
	public void setInput(InputStream sourceStream) {
		mInput = sourceStream;
	}

	private String getMandatoryProperty(Properties p, String name) throws CompareException {
		// The factory turns the handler type and short name into the full property name; a missing
		// value aborts configuration with a CompareException.
		String propName = ExternalImageProcessorFactory.getHandlerPropName(mHandlerType, name);
		String value = CompCtxUtils.getProperty(p, propName);
		if (value == null) {
			throw new CompareException("Handler " + mHandlerType + " property " + propName
			            + " is missing!");
		}
		return value;
	}

	private String getOptionalProperty(Properties p, String name, String defaultVal) {
		String propName = ExternalImageProcessorFactory.getHandlerPropName(mHandlerType, name);
		String value = CompCtxUtils.getProperty(p, propName);
		if (value == null) {
			return defaultVal;
		}
		return value;
	}

	@Override
	@SuppressFBWarnings(value="SECPTI", justification="Means for icp external file operations are required")
	public void setProperties(Properties imageProcProperties) throws CompareException {
		mWorkingDirectory = getOptionalProperty(imageProcProperties, "work-directory", null);
		mCommand = getMandatoryProperty(imageProcProperties, "command");
		try {
			// The default work directory is computed even when temp-directory is configured, so an
			// IOException from it fails this call either way.
			mTempDirectory = getOptionalProperty(
					imageProcProperties,
					"temp-directory",
					CompCtxUtils.getWorkDirectory(mHandlerType).getAbsolutePath()
			);
		} catch (IOException e) {
			throw new CompareException(e);
		}
		mTempDirectoryFile = new File(mTempDirectory);
		if (!mTempDirectoryFile.exists()) {
			mTempDirectoryFile.mkdirs();
			if (!mTempDirectoryFile.exists()) {
				throw new CompareException(
						"Unable to create temporary file directory" + mTempDirectory
				);
			}
		}
		// A non-numeric timeout throws NumberFormatException rather than CompareException. The
		// boolean options treat only "true", in any letter case, as true.
		mTimeOut = Integer.parseInt(getOptionalProperty(imageProcProperties, "timeout", "3600"));
		mDeleteTempFiles = Boolean.parseBoolean(getOptionalProperty(imageProcProperties,
				"delete-temporary-files", "true"));
		mAllowParallelisation = Boolean.parseBoolean(getOptionalProperty(imageProcProperties,
				"allow-parallelisation", "false"));
		mIgnoreRC = Boolean.parseBoolean(getOptionalProperty(imageProcProperties,
				"ignore-returncode", "false"));
	}

	@Override
	public Boolean usesInputStream() {
		if (mInput != null) {
			return true;
		}
		return false;
	}

	public void setExtHandlersMap(HashMap<String, String> extHandlersMap) {
		mTypeHandlersMap = extHandlersMap;
	}
}
