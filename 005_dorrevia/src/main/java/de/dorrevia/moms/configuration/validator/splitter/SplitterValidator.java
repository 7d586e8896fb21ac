/*
 * When the configuration has a splitter, runs a SplitterExtensionsValidator separately over its
 * extension list and over its re-split extension list. Both append to the same shared findings
 * collection.
 */
package de.dorrevia.moms.configuration.validator.splitter;

import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.util.Collection;

import javax.xml.transform.URIResolver;

public class SplitterValidator {

    public SplitterValidator(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                             NodeResolver nodeResolver,
                             ParameterValidator parameterValidator,
                             Configuration configuration,
                             URIResolver uriResolver,
                             ValidatorCache validatorCache) {
        // Without a splitter section there is nothing to check, and no entry is added.
        if (configuration.getSplitter() == null) {
            return;
        }
        // Null or empty lists are skipped. The validator object is created only for what it
        // appends to invalidConfigurationInfos.
        if (configuration.getSplitter().getSplitterExtensions() != null &&
            configuration.getSplitter().getSplitterExtensions().size() > 0) {
            new SplitterExtensionsValidator(configuration.getSplitter().getSplitterExtensions(),
                                            invalidConfigurationInfos,
                                            nodeResolver,
                                            parameterValidator,
                uriResolver,
                validatorCache);
        }

        // The re-split list gets its own validator, so resources and user data stored by the main
        // list's extensions do not count as available here.
        if (configuration.getSplitter().getSplitterExtensionsReSplit() != null &&
                configuration.getSplitter().getSplitterExtensionsReSplit().size() > 0) {
            new SplitterExtensionsValidator(configuration.getSplitter().getSplitterExtensionsReSplit(),
                    invalidConfigurationInfos,
                    nodeResolver,
                    parameterValidator,
                    uriResolver,
                    validatorCache);
        }
    }
}
