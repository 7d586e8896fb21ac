/*
 * Builds the viewer's page list for a PCL stream: load runs a summary worker over the stream given
 * to the constructor, keeps its result and wraps each summary page in a Page, in order. getSummary
 * and getPages return null until load has run, and close closes the stream.
 */
package de.dorrevia.mtext.workbench.pclviewer.pcl;

import de.dorrevia.mtext.pclbox.tools.summary.PCLSummary;
import de.dorrevia.mtext.pclbox.tools.summary.PCLSummaryWorker;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DocumentLoader implements Closeable {
    private final InputStream mInput;
    private final PCLSummaryWorker mPCLSummaryWorker;
    private PCLSummary mPCLSummary;
    private List<Page> mPages;

    public DocumentLoader(InputStream input) throws IOException {
        mInput = input;
        mPCLSummaryWorker = new PCLSummaryWorker(input);
    }

    public void load() throws IOException {
        // A fresh list is created on each call, so a repeated load does not append to pages from
        // an earlier one.
        mPages = new ArrayList<>();
        mPCLSummaryWorker.run();
        mPCLSummary = mPCLSummaryWorker.getResult();

        List<PCLSummary.PCLSummaryPage> pclSummaryPageList = mPCLSummary.mPages;
        for (PCLSummary.PCLSummaryPage pclSummaryPage : pclSummaryPageList) {
            mPages.add(new Page(pclSummaryPage));
        }
    }

    public PCLSummary getSummary() {
        return mPCLSummary;
    }

    public List<Page> getPages() {
        return mPages;
    }

    @Override
    public void close() throws IOException {
        mInput.close();
    }
}
