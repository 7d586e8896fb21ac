package de.dorrevia.mtext.format.config;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.DestinationConfigurationParser;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IConfigurationResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.Date;

/**
 * Service class to load an mtext configuration from a document store.
 *
 * <p>The parsed configuration is kept at the loaded configuration resource and reused
 * on later calls.</p>
 *
 */
public class ResourceProviderFormatterConfigurationProvider {
    protected IResourceProvider mResourceProvider;
    /**
     * Defaults to false, so warnings are logged unless a caller turns them off.
     */
    protected boolean mSuppressServerInfoWarnings;

    /**
     * Set by default.
     */
    protected boolean mRequireExtensionClasses = true;

    public ResourceProviderFormatterConfigurationProvider(IResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;
    }

    /**
     * Either validAt or contentHash selects the version. A parsed configuration stored on the
     * resource is shared by every caller. The check here is only for null, so any stored object is
     * cast to FormatterConfiguration.
     */
    protected FormatterConfiguration getFormatterConfiguration(DocumentName documentName, Date validAt, String contentHash) throws ConfigurationException {
        try {
            IConfigurationResource confRes = (IConfigurationResource) mResourceProvider.loadResource(
                        documentName.getFolderName(),
                        documentName,
                        ResourceType.CONFIGURATION,
                        null,
                        validAt, contentHash);
            if (confRes.getParsedConfiguration() != null)
                return (FormatterConfiguration) confRes
                            .getParsedConfiguration();
            else {
                // The resource instance is the lock, so only one thread parses it. The null check
                // is repeated inside the lock because another thread may have stored a result
                // while this one waited.
                synchronized (confRes) {
                    if (confRes.getParsedConfiguration() != null)
                        return (FormatterConfiguration) confRes
                                    .getParsedConfiguration();
                    else {
                        // Parser flags are read from this provider at parse time. Changing them
                        // later does not affect configurations already cached on resources.
                        FormatterConfigurationParser parser = new FormatterConfigurationParser(
                                    mResourceProvider);
                        parser.setSuppressServerInfoWarnings(mSuppressServerInfoWarnings);
                        parser.setRequireExtensionClasses(mRequireExtensionClasses);
                        // The checksum is built from the provider checksum for validAt together
                        // with validAt.
                        String configurationChecksum = DestinationConfigurationParser.makeContentChecksum(
                                    mResourceProvider.getContentChecksum(validAt),
                                    validAt);
                        FormatterConfiguration result = (FormatterConfiguration) parser.parse(
                                    confRes.getSource(),
                                    configurationChecksum);
                        // The document name is set before the result is cached, so every later
                        // caller sees it.
                        result.setConfigurationDocumentName(documentName);
                        confRes.setParsedConfiguration(result);
                        return result;
                    }
                }
            }
        } catch (ResourceNotFoundException e) {
            // The default configuration is not cached, so the next call tries to load the resource
            // again.
            Debug.warnException("Resource with formatter configuration not found, using default configuration.", e);
            return new FormatterConfiguration();
        } catch (ProviderException e) {
            // Provider failures other than a missing resource are passed on as
            // ConfigurationException.
            throw new ConfigurationException(e);
        }
    }

    /**
     * Loads a formatter configuration from the folder given as the default
     * one for the document store
     * {@link de.dorrevia.mtext.resource.ConfigurationResourceUtils#MTEXT_CONFIGURATION_DOCUMENT_NAME}.
     *
     * @param validAt The date when the latest valid version is retrieved, <code>null</code> for latest.
     * @return The loaded formatter configuration, a default configuration if no configuration document was found.
     * @throws ConfigurationException If the configuration could not be loaded.
     */
    public FormatterConfiguration getFormatterConfiguration(Date validAt) throws ConfigurationException {
        return getFormatterConfiguration(
                    ConfigurationResourceUtils.MTEXT_CONFIGURATION_DOCUMENT_NAME,
                    validAt,
                    null);
    }

    /**
     * A null date is passed here, so the version is chosen only by contentHash.
     */
    public FormatterConfiguration getFormatterConfiguration(String contentHash) throws ConfigurationException {
        return getFormatterConfiguration(
                    ConfigurationResourceUtils.MTEXT_CONFIGURATION_DOCUMENT_NAME,
                    null,
                    contentHash);
    }

    /**
     * Loads a formatter configuration from the folder given as the default
     * one for the document store
     * {@link de.dorrevia.mtext.resource.ConfigurationResourceUtils#MTEXT_CONFIGURATION_DOCUMENT_NAME}.
     *
     * @return The loaded formatter configuration, a default configuration if no configuration document was found.
     * @throws ConfigurationException If the configuration could not be loaded.
     */
    public FormatterConfiguration getFormatterConfiguration() throws ConfigurationException {
        return getFormatterConfiguration((Date) null);
    }

    /**
     * Only later loads use the new provider. Configurations already parsed remain on the resources
     * that were loaded earlier.
     */
    public void setResourceProvider(IResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;
    }

    /**
     * When true, some server info warnings are suppressed.
     *
     * @param suppressServerInfoWarnings Whether not to log certain warnings.
     */
    public void setSuppressServerInfoWarnings(boolean suppressServerInfoWarnings) {
        mSuppressServerInfoWarnings = suppressServerInfoWarnings;
    }

    /**
     * Passed on to the configuration parser to define whether extension classes are required.
     *
     * @param requireExtensionClasses Whether to attempt to load all class instances.
     */
    public void setRequireExtensionClasses(boolean requireExtensionClasses) {
        mRequireExtensionClasses = requireExtensionClasses;
    }

    /**
     * Returns the resource provider set via the constructor argument or via
     * {@link #setResourceProvider(de.dorrevia.mtext.docstore.provider.IResourceProvider)}.
     *
     * @return The provider to access resources from the document store.
     */
    public IResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

}
