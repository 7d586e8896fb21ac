package de.dorrevia.mtext.compare.util;

import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonSource;
import de.dorrevia.mtext.compare.impl.ComparatorFactory;
import de.dorrevia.mtext.compare.spi.ComparisonSourceResolver;

import java.io.InputStream;

/**
 * Provides general utility methods for comparison process
 */
public class ComparatorUtils {

	/**
	 * Provides access to the data content of comparison input
	 * 
	 * @param comparisonSource
	 *            the comparison input
	 * @return an input stream to the data content of this comparison input
	 * @throws CompareException
	 *             if the data cannot be accessed
	 */
	public static InputStream getSourceData(ComparisonSource comparisonSource) throws CompareException {

		ComparatorFactory comparatorFactory = ComparatorFactory.getInstance();
		// The resolver is chosen by the source object, so a null result means no resolver is
		// registered for this source's class.
		ComparisonSourceResolver resolver = comparatorFactory.getResolver(comparisonSource);
		if (resolver == null) {
			throw new CompareException("Resolover for: " + comparisonSource.getClass().getName() + "was not found");
		}
		// Opening and reading the data is left to the resolver, so the kind of stream returned
		// depends on which resolver was found.
		return resolver.getData(comparisonSource);
	}

}
