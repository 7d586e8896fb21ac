/*
 * Renders an SVG input that may hold several SVG documents in a row into bitmap pages and queues
 * them. run opens the stream from the file name when setInput supplied none and splits the text
 * into one document per XML declaration. It transcodes each document with Batik into a PNG temp
 * file, reads that back with ImageIO and queues it. Failures are recorded through setException
 * rather than thrown, and a stopper page is attempted at the end in every outcome. setProperties
 * supplies the temp directory and the delete flag that run reads.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.commons.io.IOUtils;

public class SVGImageProcessor extends AbstractImageProcessor implements ImageProcessor {

    private static final Log LOG = LogFactory.getLog(SVGImageProcessor.class);

    /**
     * Directory for the PNG temp files; while it is null, File resolves the name against the
     * current working directory.
     */
    private File mWorkDir;

    /**
     * Removes each PNG after its page is read unless setProperties turns this off.
     */
    private Boolean mDeleteTempFiles = true;


    /**
     * Set by setInput or opened from the file name in run, and closed by run when it ends.
     */
    private InputStream mInput = null;

    @SuppressFBWarnings({"SECPTO", "SECPTI"})
    @Override
    public void run() {

        try {
            LOG.debug("Process SVG page by page to queue: " + getFileName());
            // Time, thread id and thread hash keep names apart between concurrent runs; within one
            // run every page reuses this path.
            String tempFileName = "~SVG_proc_tempfile_" + System.currentTimeMillis() + "_" + Thread.currentThread().getId() + "_" + Thread.currentThread().hashCode();
            tempFileName = new File(mWorkDir, tempFileName + ".png").getCanonicalPath();
            try {

                // A missing file is recorded and rethrown, so the outer catch skips all pages
                // while the stopper is still queued.
                if (mInput == null) {
                    try {
                        LOG.warn("Initialising input stream from filename: " + getFileName());
                        setInput(new FileInputStream(getFileName()));
                    } catch (FileNotFoundException e) {
                        String message = "Could not initialise input stream from filename: " + getFileName();
                        LOG.error(message, e);
                        setException(e);
                        throw new CompareException(message, e);
                    }
                }

                List<String> svgPages = splitSVGToPages();
                for(String svgCode: svgPages) {
                    try {
                        InputStream in = IOUtils.toInputStream(svgCode, "UTF-8");
                        // Wrap the SVG code of the page as transcoder input
                         TranscoderInput input = new TranscoderInput(in);
                          // Create the PNG transcoder
                           PNGTranscoder transcoder = new PNGTranscoder();
                           // Convert and write the output to the temporary file
                            File pngFile = new File(tempFileName);
                            try{

                                // Closing the stream before ImageIO reads the file ensures the PNG
                                // is fully written.
                                try (OutputStream ostream = new FileOutputStream(new File(tempFileName))) {
                                    TranscoderOutput output = new TranscoderOutput(ostream);
                                    transcoder.transcode(input, output);
                                }
                                BufferedImage bImageFromConvert = ImageIO.read(pngFile);
                                PageWrapper page = new PageWrapper(bImageFromConvert);
                                addPageToQueue(page);
                            }
                            finally {
                                if (mDeleteTempFiles) {
                                    pngFile.delete();
                                } else {
                                    LOG.warn("Temporary file " + pngFile.getAbsolutePath() + " was not deleted.");
                                }
                            }
                        


                    } catch (Exception exception) {
                        // A failing page is recorded and skipped and the loop goes on, so the
                        // queue may lack pages yet still end with the stopper.
                        setException(exception);
                        LOG.error("An error occurred while rendering a temporary PDF page.", exception);
                    }
                }
            } catch (Exception e) {
                // Reached when the file is missing, the SVG is invalid or splitting fails to read;
                // no page is queued in these cases.
                setException(e);
                LOG.error("An error occurred while attempting to process the SVG file: " + getFileName());
            } finally {
                try {
                    LOG.trace("Add stopper page to end of queue.");
                    addStopperPage();
                } catch (InterruptedException | TimeoutException e) {
                    setException(e);
                    LOG.warn("Stopper page not added.", e);
                } finally {
                    if (mInput != null) {
                        try {
                            mInput.close();
                        } catch (IOException e) {
                            LOG.error("Error attempting to close SVG input stream: " + e.getMessage(), e);
                            setException(e);
                        }
                    }
                }
            }
        } catch(Throwable t) {
            // Catches anything else, including Errors, so it is recorded instead of escaping run.
            setException(t);
        }

     
    }

    /**
     * Reads the whole stream as UTF-8 and starts a new document at every line beginning with the
     * XML declaration, appending a newline to each kept line. Lines for declaration, svg,
     * declaration, svg give two documents of two lines each; an empty stream gives an empty list,
     * so run queues only the stopper.
     */
    private List<String> splitSVGToPages() throws IOException, CompareException {

        if (mInput == null) {
            throw new CompareException("Input stream not set.");
        }

        List<String> result = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(mInput), StandardCharsets.UTF_8));
        String line = null, svgCode = "";

        boolean containsSVG = false;

        try {
            while((line = reader.readLine()) != null) {
                if (line.startsWith("<?xml")) {
                    containsSVG = true;
                    // each XML declaration starts a new page
                    if (svgCode.length() > 0) {
                        result.add(svgCode);
                        svgCode = "";
                    }
                } else if (!containsSVG) {
                    // Any line before the first declaration, even a blank one, rejects the input.
                    throw new CompareException("Not a valid SVG file.");
                }

                svgCode += line + "\n";
            }
        } finally {
            // Closing the reader also closes mInput beneath it.
            reader.close();
        }

        // Keeps the last document, which no later declaration flushes.
        if (svgCode.length() > 0) {
            result.add(svgCode);
        }
        LOG.debug("SVG contains " + result.size() + " page(s).");
        return result;
    }


    @Override
    public void setInput(InputStream sourceStream) {
        this.mInput = sourceStream;
    }

    @Override
    public void setProperties(Properties imageProcProperties) throws CompareException {
        try {
            mWorkDir = CompCtxUtils.getWorkDirectory("svg", "image_processor_svg_temp_file_loc");
        } catch(IOException e) {
            throw new CompareException("Configuration error.", e);
        }
        // Boolean.valueOf is true only for the text true, ignoring case; any other value keeps the
        // PNG files.
        mDeleteTempFiles = Boolean.valueOf(CompCtxUtils.getProperty(imageProcProperties, "image_processor_svg_delete_temp_pdf_files", "true"));
    }

    @Override
    public Boolean usesInputStream() {
        return true;
    }
}
