/*
 * Exports the edited document as a Word .docx file through the shared export flow of
 * AbstractTestDestinationAction, which asks this class for the extension, export format, mime
 * type, caption and icon. Loading the class also registers the ExportFilterProvider services with
 * the UI singleton, once per class load.
 */
package de.dorrevia.mtext.workbench.doceditor.action;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.ui.ExportFileFormat;
import de.dorrevia.mtext.editor.ui.ExportFileInformation;
import de.dorrevia.mtext.editor.ui.ExportFilterProvider;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.doceditor.DocEditor;
import de.dorrevia.mtext.workbench.doceditor.Messages;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;

import java.io.File;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Action exporting the edited document to an Open XML Word document.
 */
public class OpenXMLExportAction extends AbstractTestDestinationAction
        implements AbstractTestDestinationAction.TestDestinationInfo {

    /* Registers the export filter providers found by the service loader. */
    static {
        ServiceLoader<ExportFilterProvider> services = ServiceLoader.load(ExportFilterProvider.class);

        // Walking the first iterator to the end instantiates every provider; ServiceLoader caches
        // them, so the fresh iterator passed below replays those instances.
        Iterator<ExportFilterProvider>  iterator = services.iterator();
        while(iterator.hasNext()) {
            iterator.next();
        }

        UI.getInstance().addExportFilterProviders(services.iterator());

    }


    /**
	 * Creates the action for the specified document editor.
	 * @param documentEditor the document editor that should be exported
	 */
	public OpenXMLExportAction(
            AbstractDocumentEditor documentEditor) {
        super(documentEditor);
	}


      /** {@inheritDoc} */
      @Override
      public ImageDescriptor getImageDescriptor() {
          return DocEditor.getImageDescriptor("icons/wordImport.gif");
      }

        @Override
        protected ImageDescriptor getDefaultIcon() {
                return DocEditor.getImageDescriptor("icons/wordImport.gif");
        }
        /**
         * The base export builds "<name>.docx" in the text work folder and falls back to
         * "<name>-1.docx", "<name>-2.docx" and so on while an existing file cannot be deleted.
         */
        protected String getFileExtension() {
                return "docx";
        }
        protected ExportFileInformation createExportFileInformation(String exportFileName) {
            return new ExportFileInformation(new File(exportFileName), ExportFileFormat.OPEN_XML_WORD_DOCUMENT, null);
        }
        /**
         * Because this differs from the dummy renderer mime type, the base openExportedFile hands
         * the finished .docx to OpenExportedFileHelper.
         */
        protected String getMimeType() {
                return "application/docx";
        }
        public String getFormatName() {
             return Messages.getString("OpenXMLExportAction.Caption");
        }
        /**
         * Each call returns a new empty Destination; the base passes it to the image helper and to
         * the program opener.
         */
        public Destination getDestination() {
                return new Destination();
        }
}
