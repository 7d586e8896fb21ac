package de.dorrevia.mtext.compare.spi;

import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonRequest;
import de.dorrevia.mtext.compare.api.ComparisonResult;
import de.dorrevia.mtext.compare.api.ComparisonResultDetails;

import java.util.List;
import java.util.Properties;

/**
 * Basic functionality for all comparators.
 */
public interface Comparator {
    /**
     * Compare pattern {@link ComparisonSource} and result {@link ComparisonSource} based on the
     * configuration contained in the {@link ComparisonRequest} object.
     *
     * @param comparisonRequest Contains all information required for the comparison.
     * @return The comparison result.
     * @throws CompareException Any comparison error.
     */
    ComparisonResult compare(ComparisonRequest comparisonRequest) throws CompareException;

    /**
     * Return detailed information about the given {@link ComparisonResult}.
     *
     * @param comparisonResult The comparison result whose details are returned.
     * @return The comparison result details.
     */
    ComparisonResultDetails getDetails(ComparisonResult comparisonResult);

    /**
     * Return the source types supported by this comparator.
     *
     * @return The supported source types.
     */
    List<String> getSuportedSourceTypes();

    /**
     * Return the priority of the comparator.
     *
     * @return Priority of the comparator.
     */
    int getPriority();

    /**
     * Configure the Comparator.
     *
     * @param configProperties Used to configure the Comparator.
     * @throws CompareException Thrown for configuration problems.
     */
    void configure(Properties configProperties) throws CompareException;

    /**
     * Return {@code true} if the given source and target type can be compared by this comparator.
     *
     * @param sourceType The first type.
     * @param targetType The second type.
     * @return {@code true} if both types can be compared, {@code false} otherwise.
     */
    boolean canCompareTypes(String sourceType, String targetType);
}
