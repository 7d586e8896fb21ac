package de.dorrevia.mtext.compare.metadata;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryWorker;
import de.dorrevia.mtext.compare.api.ByteArrayComparisonSource;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonRequest;
import de.dorrevia.mtext.compare.api.ComparisonSource;
import de.dorrevia.mtext.compare.util.ComparatorUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Compare page attributes of AFP page data.
 */
public class AFPPageMetadataComparator extends PageMetadataComparator {
    /** The logger for this class. */
    private static final Log LOG = LogFactory.getLog(AFPPageMetadataComparator.class);

    /** To separate two different attribute values. */
    private static final String DIFF_SEPARATOR = " vs. ";

    /** The worker for the pattern input data. */
    private AFPSummaryWorker afpSummaryWorkerPattern;

    /** The worker for the result input data. */
    private AFPSummaryWorker afpSummaryWorkerResult;

    /* Summary object of the AFP metadata differences. */
    private List<String> summary;

    /**
     * Constructor.
     *
     * @param request {@link ComparisonRequest} The request to use for page metadata comparison.
     * @throws IOException Forwarded from the superclass.
     */
    public AFPPageMetadataComparator(ComparisonRequest request) throws IOException {
        super(request);
        LOG.debug("Compare AFP metadata for pattern: " + request.getReference().getName() +
                ", result: " + request.getCandidate().getName());
    }

    /**
     * Compare the metadata for each page of pattern and result.
     * 
     * @return {@code true} if any significant differences detected, otherwise {@code false}.
     * @throws IOException Forwarded from the {@link #runSummaryWorker(ComparisonSource)} function.
     * @throws CompareException Forwarded from the {@link #runSummaryWorker(ComparisonSource)} function.
     */
    @Override
    public boolean compare() throws IOException, CompareException {
        // Both sources are summarized in full before anything is checked. The workers are kept in
        // fields, and getPatternSummary and getResultSummary rely on them, so those methods only
        // work after compare() has run.
        afpSummaryWorkerPattern = runSummaryWorker(mRequest.getReference());
        afpSummaryWorkerResult = runSummaryWorker(mRequest.getCandidate());
        boolean different = false;

        // check if pages match (number and attributes)
        List<AFPSummary.AFPSummaryPage> patternPages = afpSummaryWorkerPattern.getResult().mPages;
        List<AFPSummary.AFPSummaryPage> resultPages = afpSummaryWorkerResult.getResult().mPages;

        // A missing page list means the summary could not be produced, which is reported as an I/O
        // failure rather than as a difference. If this throws, summary still holds the previous
        // run's value.
        if (null == patternPages) {
            throw new IOException("Error processing pattern.");
        }

        if (null == resultPages) {
            throw new IOException("Error processing result.");
        }

        LOG.trace("Compare pattern pages: " + patternPages.size() +
                ", result pages: " + resultPages.size());

        // see how many pages we can compare
        int minPages = Math.min(patternPages.size(), resultPages.size());
        // If the pattern has 5 pages and the result has 3, minPages is 3 and maxPages is 5. Pages
        // 0 to 2 are compared, and the last two entries say "Extra page in pattern.".
        int maxPages = Math.max(patternPages.size(), resultPages.size());

        // also note if one of the documents has more pages that the other
        String morePages = "";
        if (minPages < maxPages) {
            different = true;

            if (patternPages.size() > resultPages.size()) {
                morePages = "pattern";
            } else {
                morePages = "result";
            }
        }

        // check if the pages match
        summary = new ArrayList<>();
        String diff = "";

        for (int i = 0; i < minPages; i++) {
            diff = "";
            AFPSummary.AFPSummaryPage patternPage = patternPages.get(i);
            AFPSummary.AFPSummaryPage resultPage = resultPages.get(i);
            // diff is null when the pages match. The null is still added, so summary always has
            // exactly maxPages entries and entry i belongs to page i.
            diff = getDifference (patternPage, resultPage);
            if (null != diff) {
                different = true;
            }
            summary.add(diff);
        }

        // if one of the documents has more pages, add this information to the summary
        for (int i = minPages; i < maxPages; i++) {
            different = true;
            summary.add("Extra page in " + morePages + ".");
        }

        if (! different) {
            LOG.debug("The pattern and result have identical AFP metadata.");
            // With no differences, the summary is null rather than an empty list, as the base
            // class contract requires.
            summary = null;
        } else {
            LOG.debug("The pattern and result have differing AFP metadata.");
        }

        return different;
    }

    @SuppressFBWarnings("SECPTI")
    AFPSummaryWorker runSummaryWorker(ComparisonSource comparisonSource)
            throws IOException, CompareException, FileNotFoundException {
        AFPSummaryWorker result = null;

        // Byte array sources are read through ComparatorUtils. Every other source's name is opened
        // as a file path. The stream closes when the try block ends, so run() must finish all
        // reading before that.
        if (comparisonSource instanceof ByteArrayComparisonSource) {
            try (InputStream in = ComparatorUtils.getSourceData(comparisonSource)) {
                result = new AFPSummaryWorker(in);
                result.run();
            }
        } else {
            try (InputStream in = new FileInputStream(comparisonSource.getName())) {
                result = new AFPSummaryWorker(in);
                result.run();
            }
        }

        return result;
    }

    /**
     * Compare the attributes of an AFP page. If any difference is detected, a detailed
     * message is returned.
     * 
     * @param page1 First page to compare
     * @param page2 Second page to compare
     * @return String detailed information about the difference or {@code null} if no
     *      differences were found.
     */
    private String getDifference(AFPSummary.AFPSummaryPage page1, AFPSummary.AFPSummaryPage page2) {
        List<String> results = new ArrayList<>();

        // Duplex control and media source are compared with !=. The other attributes are compared
        // by their toString() text, so values with equal text count as equal.
        if (page1.mDuplexControl != page2.mDuplexControl) {
            results.add("DuplexControl: " + page1.mDuplexControl + DIFF_SEPARATOR + page2.mDuplexControl);
        }

        if (!(page1.mLogicalPagePosition.toString().equals(page2.mLogicalPagePosition.toString()))) {
            results.add("LogiclaPagePosition: " + page1.mLogicalPagePosition + DIFF_SEPARATOR + page2.mLogicalPagePosition);
        }

        if (!(page1.mLogicalPageSize.toString().equals(page2.mLogicalPageSize.toString()))) {
            results.add("LogicalPageSize: " + page1.mLogicalPageSize + DIFF_SEPARATOR + page2.mLogicalPageSize);
        }

        if (page1.mMediaSource != page2.mMediaSource) {
            results.add("MediaSource: " + page1.mMediaSource + DIFF_SEPARATOR + page2.mMediaSource);
        }

        if (!(page1.mMediumOverlays.toString().equals(page2.mMediumOverlays.toString()))) {
            results.add("MediumOverlays: " + page1.mMediumOverlays.toString() + DIFF_SEPARATOR + page2.mMediumOverlays.toString());
        }

        // Objects.toString turns a null overlay into "null", so two missing overlays match. The
        // toString() calls on the other attributes need non-null values.
        if (!(Objects.equals(Objects.toString(page1.mMediumPreprintedFormOverlay), Objects.toString(page2.mMediumPreprintedFormOverlay)))) {
            results.add("MediumPreprintedFormOverlay: " + Objects.toString(page1.mMediumPreprintedFormOverlay) + DIFF_SEPARATOR + Objects.toString(page2.mMediumPreprintedFormOverlay));
        }

        if (!(page1.mPageOverlays.toString().equals(page2.mPageOverlays.toString()))) {
            results.add("PageOverlays: " + page1.mPageOverlays.toString() + DIFF_SEPARATOR + page2.mPageOverlays.toString());
        }

        if (!(page1.mSheetSide.toString().equals(page2.mSheetSide.toString()))) {
            results.add("SheetSide: " + page1.mSheetSide.toString() + DIFF_SEPARATOR + page2.mSheetSide.toString());
        }

        if (!(page1.mSize.toString().equals(page2.mSize.toString()))) {
            results.add("Size: " + page1.mSize.toString() + DIFF_SEPARATOR + page2.mSize.toString());
        }

        String result = "";
        String sep = "";

        // Entries are joined with "; ", for example "SheetSide: A vs. B; Size: X vs. Y".
        for (String s : results) {
            result = result + sep + s;
            sep = "; ";
        }

        // An empty result becomes null, which compare() treats as no difference for this page.
        return (result.length() == 0) ? null : result;
    }

    /**
     * Return the pattern summary.
     * 
     * @return Pattern summary.
     */
    public AFPSummary getPatternSummary() {
        // This throws a NullPointerException if compare() has not been called yet.
        return afpSummaryWorkerPattern.getResult();
    }

    /**
     * Return the result summary.
     * 
     * @return Result summary.
     */
    public AFPSummary getResultSummary() {
        // This throws a NullPointerException if compare() has not been called yet.
        return afpSummaryWorkerResult.getResult();
    }

    /**
     * Return the AFP summary (1 line per page).
     * 
     * @return {@code List<String>} Summary of AFP differences.  
     */
    @Override
    public List<String> getComparisonSummary() {
        return summary;
    }

}
