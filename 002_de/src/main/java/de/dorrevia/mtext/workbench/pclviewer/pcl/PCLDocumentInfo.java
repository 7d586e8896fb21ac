/*
 * Produces a text dump and a font list for a PCL document on first request and caches each for
 * later calls. Each result is computed from a new stream opened from the viewer input and closed
 * once its worker finishes. The two can therefore be requested independently and in any order.
 */
package de.dorrevia.mtext.workbench.pclviewer.pcl;

import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.printer.PCLPrinterFonts;
import de.dorrevia.mtext.pclbox.tools.dump.PCLDumpWorker;
import de.dorrevia.mtext.pclbox.tools.listfonts.PCLListFontsResult;
import de.dorrevia.mtext.pclbox.tools.listfonts.PCLListFontsWorker;
import de.dorrevia.mtext.workbench.pclviewer.pcl.input.PCLViewerInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.eclipse.core.runtime.CoreException;

/**
 * Holds additional information about a PCL document.
 */
public class PCLDocumentInfo {
    private final PCLViewerInput mPCLViewerInput;

    private String mDump;
    private PCLListFontsResult mFontsResult;

    public PCLDocumentInfo(PCLViewerInput pclViewerInput) {
        mPCLViewerInput = pclViewerInput;
    }

    public String getDump() throws CoreException, IOException {
        // A null cache means the dump has not been built yet; a failed build leaves it null, so
        // the next call tries again.
        if (mDump == null)
            mDump = createDump();

        return mDump;
    }

    private String createDump() throws CoreException, IOException {
        try (Writer writer = new StringWriter()) {
            try (InputStream in = mPCLViewerInput.getContents()) {
                PCLDumpWorker pclDumpWorker = new PCLDumpWorker(in, writer);
                pclDumpWorker.run();
            }
            // Read after the inner block, so the input stream is already closed; closing a
            // StringWriter leaves its contents readable.
            return writer.toString();
        }
    }

    public PCLListFontsResult getFontsList() throws IOException, CoreException {
        if (mFontsResult == null)
            mFontsResult = createFontsResult();

        return mFontsResult;
    }


    private PCLListFontsResult createFontsResult() throws IOException, CoreException {
        try (InputStream in = mPCLViewerInput.getContents()) {
            // 300 DPI
            PCLPaintContext PCL_PAINT_CONTEXT = new PCLPaintContext(300.0, PCLPrinterFonts.DEFAULT);

            PCLListFontsWorker pclListFontsWorker = new PCLListFontsWorker(in, PCL_PAINT_CONTEXT);
            pclListFontsWorker.run();
            return pclListFontsWorker.getResult();
        }
    }
}
