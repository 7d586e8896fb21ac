package de.dorrevia.mtext.afpbox.tools.split;

import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryWorker;

import java.io.IOException;
import java.io.InputStream;

/**
 * Factory for {@link AFPSplitDecisionMaker}s.
 */
public class AFPSplitDecisionMakers {
    private AFPSplitDecisionMakers() {
        // private constructor: utility class
    }

    /**
     * Creates a {@link AFPSplitDecisionMaker} which splits a AFP on page group level.
     * 
     * @param in the AFP input stream
     * @return split decision maker
     * 
     * @throws IOException error creating the AFP summary
     */
    public static AFPSplitDecisionMaker intoPageGroups(InputStream in) throws IOException {
        // The summary pass reads the whole input stream before any split decision exists.
        AFPSummary summary = makeSummary(in);
        XMLSplitControlFile controlFile = XMLSplitControlFileUtil.makeSplitIntoPageGroups(summary.mPageGroups);
        return new AFPSplitDecisionMaker.ControlFile(controlFile);
    }

    private static AFPSummary makeSummary(InputStream in) throws IOException {
        // Try-with-resources on the parameter closes the caller's stream once the summary is
        // built, on success and on failure alike.
        try (in) {
            AFPSummaryWorker summaryWorker = new AFPSummaryWorker(in);
            summaryWorker.run();
            return summaryWorker.getResult();
        }
    }
}
