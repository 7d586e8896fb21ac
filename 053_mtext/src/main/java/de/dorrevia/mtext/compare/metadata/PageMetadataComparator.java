package de.dorrevia.mtext.compare.metadata;

import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonRequest;

import java.io.IOException;
import java.util.List;

/**
 * Base class for formats that compare page attributes.
 */
public abstract class PageMetadataComparator {
    /** The request to use for page metadata comparison. */
    protected ComparisonRequest mRequest;

    /**
     * Compare the page attributes of the reference and the candidate of the
     * {@code ComparisonRequest} object.
     *
     * @return True if any comparison failed otherwise false.
     *
     * @throws IOException Any IO failure.
     * @throws CompareException Any comparison error.
     */
    public abstract boolean compare() throws IOException, CompareException;

 
    /**
     * Constructor.
     *
     * @param request The request to use for page metadata comparison.
     * @throws IOException Declared for subclasses.
     */
    public PageMetadataComparator(ComparisonRequest request) throws IOException {
        // The request is stored without a null check, and subclasses read it in compare(). The
        // IOException in the signature lets subclass constructors throw it.
        mRequest = request;
    }

    /**
     * Return the differences for the page metadata between the reference and 
     * the candidate.
     * 
     * @return {@code List<String>} The differences detected.  If no differences,
     *      {@code null} is returned.
     */
    public abstract List<String> getComparisonSummary();
}
