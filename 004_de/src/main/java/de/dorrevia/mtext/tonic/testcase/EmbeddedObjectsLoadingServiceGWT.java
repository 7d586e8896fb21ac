package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * No-op on GWT, because EmbeddedObjectsLoader is marked GwtIncompatible.
 */
@Service(platform = Service.Platform.GWT)
public class EmbeddedObjectsLoadingServiceGWT implements EmbeddedObjectsLoadingService {

    @Override
    public void loadEmbeddedObjects(TestCase testCase, DataSourceProperties properties) {
        // embedded objects are not loaded on this platform
    }
}
