/*
 * Exports to a configured Destination, from which it derives the file extension, renderer mime
 * type, display name and export format. With the dummy renderer mime type, output goes into an
 * in-memory buffer, and the base class then shows a success message instead of opening a file.
 * Otherwise output goes through a MultiStream on the target file. After a successful export, the
 * base class passes the result of isMultiStreamOutput to the opener.
 */
package de.dorrevia.mtext.workbench.doceditor.action;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.ui.ExportFileFormat;
import de.dorrevia.mtext.editor.ui.ExportFileInformation;
import de.dorrevia.mtext.format.ext.FileOutputPostProcessor;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Generic destination action.
 */
public class TestDestinationAction extends AbstractTestDestinationAction
        implements AbstractTestDestinationAction.TestDestinationInfo {

	/**
	 * Every method dereferences this field, so the constructor argument must not be null.
	 */
	private Destination mDestination;

    /**
     * Creates a {@code TestDestinationAction} for the specified document editor and destination.
     * @param documentEditor the document editor to provide the document to export
     * @param destination the destination configuration information specifying how export is to be done
     */
    public TestDestinationAction(AbstractDocumentEditor documentEditor, Destination destination) {
        super(documentEditor);
		mDestination = destination;
	}

        @Override
        protected String getFileExtension() {
                String mimeType = mDestination.getRendererMimeType();
                // The extension is the default one that FileOutputPostProcessor maps to the
                // renderer mime type. The base export uses it to name the target file even for the
                // dummy type.
                return FileOutputPostProcessor.getDefaultExt(mimeType);
        }
        protected String getMimeType() {
                return mDestination.getRendererMimeType();
        }

        public String getFormatName() {
                return mDestination.getName();
        }

        protected ExportFileInformation createExportFileInformation(String exportFileName) {
                // The dummy check here matches the one in the base openExportedFile, so buffered
                // output is never handed to a program.
                if (mDestination.getRendererMimeType().equals(DUMMY_RENDERER_MIME_TYPE)) {
                        return new ExportFileInformation(new ByteArrayOutputStream(),
                                ExportFileFormat.fromDestinationConfiguration(mDestination), null);
                }
                // Both branches build the export format from the same Destination and differ only
                // in the output target.
                return new ExportFileInformation(new TestDestinationActionHelper.MultiStream(new File(exportFileName)),
                        ExportFileFormat.fromDestinationConfiguration(mDestination), null);
        }

        public Destination getDestination() {
                return mDestination;
        }
        /**
         * Returns null, so DestinationImageHelper gets no fallback icon alongside the destination.
         */
        protected ImageDescriptor getDefaultIcon() {
                return null;
        }
}
