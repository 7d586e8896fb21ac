/*
 * Opens a stream on the file named by a FileComparisonSource; ComparatorFactory selects this
 * resolver when a source's class is exactly FileComparisonSource.
 */
package de.dorrevia.mtext.compare.impl;

import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonSource;
import de.dorrevia.mtext.compare.api.FileComparisonSource;
import de.dorrevia.mtext.compare.spi.ComparisonSourceResolver;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** Resolve file into stream for further processing. */
public class FileComparisonSourceResolver implements ComparisonSourceResolver {

    @Override
    public Class<? extends ComparisonSource> getSourceClass() {
        return FileComparisonSource.class;
    }

    @SuppressFBWarnings("SECPTI")
    @Override
    public InputStream getData(final ComparisonSource source) throws CompareException {
        InputStream stream = null;
        try {
            // A name that is not absolute is resolved against the JVM's current working directory.
            String fileName = ((FileComparisonSource) source).getName();
            File fileSource = new File(fileName);
            // The returned stream is open and the caller must close it; a file that is missing or
            // cannot be opened raises FileNotFoundException, which is wrapped in CompareException
            // below.
            stream = new FileInputStream(fileSource);
        } catch (FileNotFoundException e) {
            throw new CompareException(e);
        }

        return stream;
    }

}
