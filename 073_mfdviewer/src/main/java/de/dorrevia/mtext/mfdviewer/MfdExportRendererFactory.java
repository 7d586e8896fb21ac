/*
 * Renders the MFD text shown in the viewer into an output format chosen by a configured
 * destination name. One shared instance holds a renderer factory built from the first UI passed
 * in. exportToDestination writes the editor text to a temporary MFD file, derives the output name,
 * and asks before overwriting. renderFromMFD then parses that file as FastInfoset-encoded
 * intermediate format into the destination's document handler, which writes the output. The
 * destination name selects the renderer and, through its MIME type, the file extension.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.DocumentHandlerEventListener;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.ext.FileOutputPostProcessor;
import de.dorrevia.mtext.format.intermediate.MTextIFRenderer;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFParser;
import org.jvnet.fastinfoset.FastInfosetSource;

@SuppressFBWarnings("SECPTI")
public class MfdExportRendererFactory {
        /**
         * Created on demand by getInstance; null until then.
         */
        private static MfdExportRendererFactory INSTANCE = null;
        private IResourceProvider mResourceProvider;
        private FormatterConfiguration mFormatterConfiguration;
        private BarcodeImageResolver mBarcodeImageResolver;
        private MTextIFRendererFactory mIFRendererFactory;

        /**
         * Returns the instance of the <code>MfdExportRendererFactory</code> class.
         * If no instance exists yet, a new one is created with the passed
         * <code>UI</code> object.
         * 
         * @param ui
         *                the <code>UI</code> object used for getting the
         *                <code>IResourceProvider</code>,
         *                <code>FormatterConfiguration</code>, and
         *                <code>BarcodeResolver</code>.
         * 
         * @return a static instance of the <code>MfdExportRendererFactory</code> class.
         */
        public static MfdExportRendererFactory getInstance(UI ui) {

                // The ui argument is used only when the instance is first created; later calls
                // return the same instance and ignore it.
                if (INSTANCE == null) {
                        INSTANCE = new MfdExportRendererFactory(ui);
                }

                return INSTANCE;
        }

        private MfdExportRendererFactory(UI ui) {
                super();
                try {

                        mResourceProvider = ui.getResourceProvider();
                        mFormatterConfiguration = ui.getFormatterConfiguration();
                        mBarcodeImageResolver = ui.getBarcodeResolver();
                        mIFRendererFactory = new MTextIFRendererFactory(
                                        mFormatterConfiguration,
                                        mBarcodeImageResolver);
                        mIFRendererFactory.setResourceProvider(mResourceProvider);
                } catch (ConfigurationException e) {
                        // A configuration failure during setup is rethrown unchecked, so
                        // getInstance fails with IllegalStateException and INSTANCE stays null for
                        // a later attempt.
                        throw new IllegalStateException(e);
                }
        }

        /**
         * Returns the written output file, or null when the user declines to overwrite an existing
         * one. The temporary MFD copy is deleted on every path, with deletion on JVM exit as a
         * fallback.
         */
        public File exportToDestination(File inputFilePath, File workDir, String destination, MfdViewer viewer)
                        throws FOPException, ConfigurationException, IFException, TransformerException, IOException {
                // The MFD text from the editor is written to a temporary file
                // which is then read by the intermediate format parser.
                File tempFile = File.createTempFile("mfdviewer", ".mfd");
                File outputFile = null;
                try {
                        // Exports the text currently in the code area, not the input file, so
                        // edits made in the viewer are included.
                        viewer.saveToMfdFile(viewer.getCodeArea().getText(), tempFile);
                        String ext = getDefaultExtension(destination);

                        String fileName = inputFilePath.getName();
                        // Strips only a trailing ".mfd": with extension "pdf", "letter.mfd"
                        // becomes letter_export.pdf, while "letter.xml" becomes
                        // letter.xml_export.pdf.
                        if (fileName.endsWith(".mfd")) {
                                fileName = fileName.substring(0, fileName.lastIndexOf(".mfd"));
                        }
                        // Without a work directory, the output goes next to the input file.
                        if (workDir == null) {
                                workDir = inputFilePath.getParentFile();
                        }
                        outputFile = new File(workDir, fileName + "_export." + ext);
                        if (outputFile.exists()) {
                                if (!viewer.getActualPreviewWindow().yesNoConfirm(
                                                Messages.formatString("MfdViewerStrings.OUTPUT_FILE_EXISTS_OVERWRITE_CONFIRMATION",
                                                                outputFile.getPath()), null,
                                                8)) {
                                        // The finally block still deletes the temporary file on
                                        // this early return.
                                        return null;
                                }
                        }

                        // try-with-resources closes the output stream even when rendering throws.
                        try (FileOutputStream out = new FileOutputStream(outputFile)) {
                                renderFromMFD(destination, tempFile, out);
                        }

                } finally {
                        // When immediate deletion fails, deleteOnExit removes the file when the
                        // JVM exits.
                        if (!tempFile.delete()) {
                                tempFile.deleteOnExit();
                        }
                }
                return outputFile;
        }

        private void renderFromMFD(String destination, File sourceFile, FileOutputStream out) throws FOPException,
                        ConfigurationException, IFException, FileNotFoundException, TransformerException, IOException {

                // A new renderer and document handler are made for every export, bound to this
                // call's output stream.
                MTextIFRenderer renderer = mIFRendererFactory.newRenderer(destination);

                IFDocumentHandler documentHandler = renderer.getDocumentHandler(out);
                DocumentHandlerEventListener l = new DocumentHandlerEventListener();
                // The listener is registered before parsing, so events raised while the document
                // is processed reach it.
                documentHandler.getContext().getUserAgent().getEventBroadcaster().addEventListener(l);

                try (InputStream in = new FileInputStream(sourceFile)) {
                        // The temporary file is read as FastInfoset, a binary XML encoding.
                        // IFParser feeds the parsed intermediate format to the document handler,
                        // which writes to out. Only the input stream is closed here; out is closed
                        // by the caller.
                        Source src = new FastInfosetSource(in);
                        IFParser parser = new IFParser();
                        parser.parse(src, documentHandler, renderer.getUserAgent());
                }
        }

        private String getMimeType(String destination) throws ConfigurationException {

                FormatterConfiguration config = mFormatterConfiguration;
                return config.getDestination(destination).getRendererMimeType();
        }

        /**
         * Maps the destination's renderer MIME type to a file extension through
         * FileOutputPostProcessor; exportToDestination uses it to name the output file.
         */
        public String getDefaultExtension(String destination) throws ConfigurationException {
                String mimeType = getMimeType(destination);
                return FileOutputPostProcessor.getDefaultExt(mimeType);
        }

        public Destination getDestination(String exportDestination) throws ConfigurationException {
                return mFormatterConfiguration.getDestination(exportDestination);
        }
}
