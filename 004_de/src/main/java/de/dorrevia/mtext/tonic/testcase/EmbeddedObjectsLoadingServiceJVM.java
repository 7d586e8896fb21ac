/*
 * On the JVM, replaces a test case's embedded objects with those the loader builds from the given
 * properties.
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.GwtIncompatible;

@GwtIncompatible
@Service(platform = Service.Platform.JVM)
public class EmbeddedObjectsLoadingServiceJVM implements EmbeddedObjectsLoadingService {

    @Override
    public void loadEmbeddedObjects(TestCase testCase, DataSourceProperties properties) {
        final EmbeddedObjects embeddedObjects = testCase.getEmbeddedObjects();

        // Clearing first ensures objects from an earlier load cannot remain beside the newly
        // loaded ones.
        embeddedObjects.clear();

        EmbeddedObjectsLoader.loadEmbeddedObjects(embeddedObjects, properties);
    }

}
