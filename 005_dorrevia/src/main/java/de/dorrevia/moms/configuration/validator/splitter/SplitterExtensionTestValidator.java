/*
 * Answers every splitter validator query with fixed values that ignore the event argument, and
 * accepts any configuration without checks. Blubb is requested as user data, stored as user data
 * and stored as a persistent resource; Bla is requested as user data and put as a transient
 * resource.
 */
package de.dorrevia.moms.configuration.validator.splitter;

import de.dorrevia.moms.configuration.extension.api.SplitterExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

/**
 * {@link SplitterExtensionConfigurationValidator} implementation.
 *
 */
public class SplitterExtensionTestValidator implements SplitterExtensionConfigurationValidator {

    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove names.
     */
    public List<String> getKeyNamesOfRequestedUserData(int event) {
        return Arrays.asList("Blubb", "Bla");
    }

    public List<String> getKeyNamesOfStoredUserData(int event) {
        return Arrays.asList("Blubb");
    }

    public List<String> getResourceNamesOfPersistentStoredResources(int event) {
        return Arrays.asList("Blubb");
    }

    public List<String> getResourceNamesOfTransientPutResources(int event) {
        return Arrays.asList("Bla");
    }

    public List<String> getResourceNamesOfRequestedResources(int event) {
        return Arrays.asList("Blubb", "ORIG_DOC", "ORIG_MCJ", "SPLITTER_MCJ");
    }

    /**
     * Adds nothing to the result collection, so no element ever yields an invalid-configuration
     * entry.
     */
    public void validateConfiguration(Element element, NodeResolver parent, ExtensionConfiguration parsedExtensionConf, ParameterValidator entityResolver,
                                      Collection<InvalidConfigurationInfo> result) {
    }

    /**
     * A new array is built on each call, so a caller changing it does not affect later calls.
     */
    public int[] getEventsToCall() {
        return new int[]{0, 1, 2};
    }

    public void setURIResolver(URIResolver resolver) {
    }

    /**
     * Returns null, not an empty list, so callers must check for null.
     */
    public List<String> getMomsParametersToUpdate(int event) {
        return null;
    }
}
