package de.dorrevia.mtext.compare.spi;

import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonSource;

import java.io.InputStream;

/**
 * Resolves the data of a comparison source type.
 */
public interface ComparisonSourceResolver {
    /**
     * The class for this resolver.
     */
    Class<? extends ComparisonSource> getSourceClass();

    /**
     *
     * Return the data for the given comparison source object. The caller must make sure
     * to close the returned InputStream.
     *
     * @param source The comparison source which data is returned.
     * @return The given data.
     * @throws CompareException Any problem.
     */
    InputStream getData(ComparisonSource source) throws CompareException;


}
