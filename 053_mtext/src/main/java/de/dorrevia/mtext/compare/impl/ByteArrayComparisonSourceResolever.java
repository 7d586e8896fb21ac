/*
 * Turns a byte-array comparison source into an input stream; ComparatorFactory.getResolver picks
 * this resolver only when a source's class is exactly ByteArrayComparisonSource.
 */
package de.dorrevia.mtext.compare.impl;

import de.dorrevia.mtext.compare.api.ByteArrayComparisonSource;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonSource;
import de.dorrevia.mtext.compare.spi.ComparisonSourceResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Resolve byte array into stream for further processing. */
public class ByteArrayComparisonSourceResolever implements ComparisonSourceResolver {

    @Override
    public Class<? extends ComparisonSource> getSourceClass() {
        return ByteArrayComparisonSource.class;
    }

    @Override
    public InputStream getData(ComparisonSource source) throws CompareException {
        // The cast relies on the factory having matched this resolver by class; any other source
        // type fails here with ClassCastException.
        final ByteArrayComparisonSource baSource = (ByteArrayComparisonSource) source;
        final InputStream is = new ByteArrayInputStream(baSource.getData());
        return is;
    }

}
