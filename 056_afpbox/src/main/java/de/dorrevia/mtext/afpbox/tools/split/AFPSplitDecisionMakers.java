/*
 * Builds a split decision maker that sends each page group of an AFP input to its own output. The
 * stream is summarised, the summary's page groups become control-file outputs, and a ControlFile
 * maker answers from them.
 */
package de.dorrevia.mtext.afpbox.tools.split;

import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryWorker;

import java.io.IOException;
import java.io.InputStream;

public class AFPSplitDecisionMakers {
    private AFPSplitDecisionMakers() {
    }

    public static AFPSplitDecisionMaker intoPageGroups(InputStream in) throws IOException {
        final AFPSummary summary = makeSummary(in);
        final XMLSplitControlFile controlFile = XMLSplitControlFileUtil.makeSplitIntoPageGroups(summary.mPageGroups);
        return new AFPSplitDecisionMaker.ControlFile(controlFile);
    }

    private static AFPSummary makeSummary(InputStream in) throws IOException {
        // Try-with-resources closes the caller's stream once the summary is read, so the stream is
        // used up after intoPageGroups.
        try (final InputStream inToClose = in) {
            final AFPSummaryWorker summaryWorker = new AFPSummaryWorker(in);
            summaryWorker.run();
            return summaryWorker.getResult();
        }
    }
}
