/*
 * Loads the configuration resource for a document name through the resource provider and returns
 * it as an AutoCorrectionConfiguration. The source is parsed once and the result is stored on the
 * resource object, so later loads of the same resource reuse it. Unlike the superclass, it parses
 * again whenever the stored value is not an AutoCorrectionConfiguration, and it does not set the
 * document name on the result. A missing resource yields a default configuration; other provider
 * failures become a ConfigurationException.
 */
package de.dorrevia.mtext.format.config;

import de.dorrevia.mtext.config.AutoCorrectionConfiguration;
import de.dorrevia.mtext.config.AutoCorrectionConfigurationParser;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.DestinationConfigurationParser;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IConfigurationResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.Date;

/**
 * Loads the autocorrection configuration from the resource provider.
 *
 * @see de.dorrevia.mtext.config.AutoCorrectionConfiguration
 */
public class ResourceProviderAutoCorrectionConfigurationProvider extends
        ResourceProviderFormatterConfigurationProvider {

    public ResourceProviderAutoCorrectionConfigurationProvider(IResourceProvider resourceProvider) {
        super(resourceProvider);
    }

    @Override
    protected FormatterConfiguration getFormatterConfiguration(DocumentName documentName, Date validAt,
                                                               String contentHash) throws ConfigurationException {
        try {
            IConfigurationResource confRes = (IConfigurationResource) mResourceProvider.loadResource(
                        documentName.getFolderName(),
                        documentName,
                        ResourceType.CONFIGURATION,
                        null,
                        validAt, contentHash);
            // Fast path without locking; the instanceof test is also false when nothing has been
            // parsed yet (null).
            if (confRes.getParsedConfiguration() instanceof AutoCorrectionConfiguration) {
                return (AutoCorrectionConfiguration) confRes.getParsedConfiguration();
            } else {
                // Another thread may have parsed and stored the configuration while this one
                // waited for the lock, so the check is repeated inside it.
                synchronized (confRes) {
                    if (confRes.getParsedConfiguration() instanceof AutoCorrectionConfiguration) {
                        return (AutoCorrectionConfiguration) confRes.getParsedConfiguration();
                    } else {
                        AutoCorrectionConfigurationParser parser = new AutoCorrectionConfigurationParser(
                                    mResourceProvider);
                        // The parser settings are read at parse time, so changing them later does
                        // not affect configurations already stored on resources.
                        parser.setSuppressServerInfoWarnings(mSuppressServerInfoWarnings);
                        parser.setRequireExtensionClasses(mRequireExtensionClasses);
                        // The checksum combines the provider's content checksum at validAt with
                        // validAt itself.
                        String contentChecksum = DestinationConfigurationParser.makeContentChecksum(
                                    mResourceProvider.getContentChecksum(validAt),
                                    validAt);
                        AutoCorrectionConfiguration result = (AutoCorrectionConfiguration) parser
                                    .parse(
                                            confRes.getSource(),
                                            contentChecksum);
                        // This replaces any configuration of another type that the resource held.
                        confRes.setParsedConfiguration(result);
                        return result;
                    }
                }
            }
        } catch (ResourceNotFoundException e) {
            // The default is not stored on any resource, so each later call tries to load the
            // resource again.
            Debug.warnException("Resource with formatter configuration not found, using default configuration.", e);
            return new AutoCorrectionConfiguration();
        } catch (ProviderException e) {
            throw new ConfigurationException(e);
        }
    }

}
