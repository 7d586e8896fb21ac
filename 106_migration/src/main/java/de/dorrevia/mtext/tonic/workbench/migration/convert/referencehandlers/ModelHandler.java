/*
 * Turns the text of a model reference line into a root segment, possibly throwing.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers;

import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.RootSegment;

public interface ModelHandler {
    RootSegment handleModelReference(String textReference) throws Exception;
}
