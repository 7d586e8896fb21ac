/*
 * Platform variants fill a test case's embedded objects from data source properties.
 */
package de.dorrevia.mtext.tonic.testcase;

public interface EmbeddedObjectsLoadingService {

    void loadEmbeddedObjects(TestCase testCase, DataSourceProperties properties);
}
