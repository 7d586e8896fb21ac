/*
 * A toolbar action that exports every page of the active editor's document as a PNG file into a
 * directory the user picks. run shows the directory dialog, stores the chosen path in
 * mExportDirectory and runs PCLPaintPagesWorker on the editor input's contents at 300 DPI with the
 * default printer fonts. The worker passes each page image to the inner PCLPaintHandler, which
 * reads the stored directory and the editor's input to build the file name. setActiveEditor must
 * be called before run, and run must set the directory before the handler writes any page.
 */
package de.dorrevia.mtext.workbench.pclviewer.toolbar.items;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.printer.PCLPrinterFonts;
import de.dorrevia.mtext.pclbox.tools.paintpages.PCLPaintPagesHandler;
import de.dorrevia.mtext.pclbox.tools.paintpages.PCLPaintPagesWorker;
import de.dorrevia.mtext.workbench.pclviewer.Messages;
import de.dorrevia.mtext.workbench.pclviewer.editors.PCLViewerEditor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ExportDocument extends Action {

    private static final Log LOG = LogFactory.getLog(ExportDocument.class);

    /**
     * Resolution of the paint context used to rasterise the pages.
     */
    private static final int REFERENCE_DPI = 300;
    /**
     * Used both as the ImageIO format name and as the file extension.
     */
    private static final String EXPORT_FORMAT = "png";

    private String mExportDirectory;
    private PCLViewerEditor mPCLViewerEditor;

    @Override
    public void run() {
        final Display display = this.mPCLViewerEditor.getViewerPage().getDisplay();
        final Shell shell = display.getActiveShell();

        final DirectoryDialog directoryDialog = new DirectoryDialog(shell);
        directoryDialog.setText(Messages.getString("PCLViewer.Toolbar.ExportDocument.DirectoryDialog.Title"));
        directoryDialog.setMessage(Messages.getString("PCLViewer.Toolbar.ExportDocument.DirectoryDialog.Message"));
        // open() returns null when the dialog is cancelled, and the export is then skipped.
        this.mExportDirectory = directoryDialog.open();
        if (this.mExportDirectory == null) {
            return;
        }

        final PCLPaintContext context = new PCLPaintContext(ExportDocument.REFERENCE_DPI, PCLPrinterFonts.DEFAULT);
        final PCLPaintPagesHandler handler = new PCLPaintHandler();

        try {
            // The worker runs on the calling thread, so the information dialog opens only after it
            // returns without an exception.
            new PCLPaintPagesWorker(this.mPCLViewerEditor.getInput().getContents(), context, handler).run();

            MessageDialog.openInformation(shell,
                    Messages.getString("PCLViewer.Toolbar.ExportDocument.Dialog.Title"),
                    Messages.getString("PCLViewer.Toolbar.ExportDocument.InfoDialog.Message"));

        } catch (IOException e) {
            MessageDialog.openError(shell,
                    Messages.getString("PCLViewer.Toolbar.ExportDocument.Dialog.Title"),
                    Messages.getString("PCLViewer.Toolbar.ExportDocument.ErrorDialog.Message"));
            LOG.error("Failed to export file", e);

        } catch (CoreException e) {
            // Unlike an I/O failure, a failure to open the editor's contents is only logged and no
            // dialog is shown.
            ExportDocument.LOG.error("Error during creating input stream", e);
        }
    }

    public void setActiveEditor(final PCLViewerEditor pclViewerEditor) {

        this.mPCLViewerEditor = pclViewerEditor;
    }

    private final class PCLPaintHandler implements PCLPaintPagesHandler {

        @Override
        public void page(final BufferedImage image, final int pageNumber) throws IOException {

            // The page number is zero-padded to five digits, so for an input named F the seventh
            // page becomes <directory>/F_00007.png and the files sort in page order.
            final String imageName = ExportDocument.this.mExportDirectory + "/"
                    + ExportDocument.this.mPCLViewerEditor.getInput().getFileName() + "_"
                    + String.format("%05d", pageNumber) + "." + ExportDocument.EXPORT_FORMAT;

            ImageIO.write(image, ExportDocument.EXPORT_FORMAT, new File(imageName));
        }
    }

}
