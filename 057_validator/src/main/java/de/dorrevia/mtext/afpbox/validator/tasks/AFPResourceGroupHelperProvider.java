/*
 * Supplies an AFPResourceGroupHelper to the validation run by indexing the document root; the
 * config and already loaded helpers are ignored.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationPreprocessor;

import java.io.IOException;
import java.util.Map;

/**
 * Provider for {@link AFPResourceGroupHelper}.
 */
public class AFPResourceGroupHelperProvider implements AFPValidationPreprocessor<AFPResourceGroupHelper> {

    @Override
    public AFPResourceGroupHelper process(AFPObjectNode root, AFPValidationConfig config, Map<Class<?>, ?> helpers)
        throws IOException {

        // A new helper is built on each call, so every call scans the whole tree again.
        return new AFPResourceGroupHelper(root);
    }

    @Override
    public Class<AFPResourceGroupHelper> getHelperType() {
        return AFPResourceGroupHelper.class;
    }
}
