/*
 * Validates the bound configuration models and collects every detected problem into a
 * caller-supplied collection, rather than stopping at the first one. The typed methods take an
 * already bound model and a NodeResolver that locates model objects in the XML. They throw only
 * when the model itself is null, and otherwise pass the work to per-section validators. The
 * Node-based overloads first bind the DOM node with ConfigurationWrapper, build a NodeResolver
 * from its binder, call the matching typed method and return a new list. The URIResolver given to
 * the constructor is handed to the convert-rules and providers validators.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.ConfigurationWrapper;
import de.dorrevia.moms.mdo.configuration.model.Configuration;
import de.dorrevia.moms.mdo.configuration.model.pricelists.PriceListConfiguration;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Node;

/**
 * Validates the configuration from the XML document file. This class
 * checks different aspects of the configuration and provides report with every
 * invalid setting that is detected.
 */
public class ConfigurationValidator
{
    /**
     * Created once in the no-argument constructor and passed to the system, document, job,
     * convert-rules and weight-calculation validators, so they all log under the same category.
     */
    private final Log logger;
    
    /**
     * Stays null when the no-argument constructor is used; ConvertRulesConfigurationValidator then
     * accepts every data binding without resolving it.
     */
    private URIResolver uriResolver;

    /**
     * Returned by getVersionNumber; no code in this class assigns it after initialization.
     */
    private static int VERSION_NUMBER = 0;

    public ConfigurationValidator() throws ConfigurationException
    {
        try
        {
            // Any failure while creating the logger is rethrown as ConfigurationException, so
            // construction fails with the same checked type that the validation methods declare.
            logger = LogFactory.getLog("MDO.SERVER.CONFIGURATION");
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Couldn't create logger: " + e.getMessage(), e);
        }
    }

    public ConfigurationValidator(URIResolver uriResolver) throws ConfigurationException
    {
        // Runs the no-argument constructor first so the logger exists before the resolver is
        // stored.
        this();
        this.uriResolver = uriResolver;
    }

    /**
     * Validates the configuration.
     *
     * @param configuration
     *            configuration to validate
     * @param resolver
     *            node resolver
     * @param configurationProblems
     *            problems with configuration
     * @throws ConfigurationException
     */
    public void validateConfiguration(Configuration configuration, NodeResolver resolver,
            Collection<InvalidConfigurationInfo> configurationProblems)
            throws ConfigurationException
    {
        // A null model is rejected with an exception instead of a recorded problem, because every
        // sub-validator below reads from it.
        if (configuration == null)
        {
            throw new ConfigurationException("Invalid value, configuration is null");
        }
        // The sections run in a fixed order (main settings, system, document and job master data,
        // convert rules, weight calculation), and all of them append to the same collection, so
        // problems come out in this order; the convert-rules validator gets the whole model and
        // reports a missing section itself.
        validateMainConfiguration(configuration, resolver, configurationProblems);
        new SystemMasterDataValidator(logger).validate(configurationProblems, resolver, configuration);
        new DocumentMasterDataValidator(logger).validate(configurationProblems, resolver,
                configuration.getDocumentMasterData());
        new JobMasterDataValidator(logger).validate(configurationProblems, resolver, configuration.getJobMasterData());
        new ConvertRulesConfigurationValidator(logger, uriResolver).validate(configurationProblems, resolver,
                configuration);
        new WeightCalcValidator(logger).validate(configurationProblems, resolver, configuration.getWeightCalc());
    }

    private void validateMainConfiguration(Configuration configuration, NodeResolver resolver,
            Collection<InvalidConfigurationInfo> configurationProblems) throws ConfigurationException
    {
        String resourceDestination = configuration.getResourceDestination();
        // A jobs root folder is required only for the destinations "Filesystem" and "Twice"; any
        // other value, including null, skips the check because equals is called on the literal.
        if ("Filesystem".equals(resourceDestination)
                || "Twice".equals(resourceDestination))
        {
            String jobsRootFolderName = configuration.getJobsRootFolderName();
            // A whitespace-only name counts as missing: "  " trims to length 0 and gives a warning
            // that points at the jobsRootFolderName node.
            if (jobsRootFolderName == null || jobsRootFolderName.trim().length() == 0)
            {
                configurationProblems.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString("ConfigurationValidator.jobRootFolderNameNotDefined"), resolver.resolveNode(configuration, "jobsRootFolderName"),
                        "jobsRootFolderName", true));
            }
        }
    }

    /**
     * Validates the providers configuration.
     *
     * @param providersConfiguration
     *            providers configuration
     * @param resolver
     *            node resolver
     * @param configurationProblems
     *            problems with configuration
     * @throws ConfigurationException
     */
    public void validateProvidersConfiguration(de.dorrevia.moms.mdo.configuration.model.providers.Configuration providersConfiguration,
                                               NodeResolver resolver,
                                               Collection<InvalidConfigurationInfo> configurationProblems) throws ConfigurationException
    {
        // As for the main configuration, a null model throws instead of being reported.
        if (providersConfiguration == null)
        {
            throw new ConfigurationException("Invalid value, providers configuration is null");
        }
        // A new validator is built on each call and gets only the URIResolver, not this class's
        // logger.
        new ProvidersConfigurationValidator(uriResolver).validate(configurationProblems, resolver,
                                                                  providersConfiguration);
    }

    /**
     * Validates the price list configuration.
     *
     * @param configuration
     *            price list configuration
     * @param resolver
     *            node resolver
     * @param configurationProblems
     *            problems with configuration
     * @throws ConfigurationException
     */
    public void validatePriceListConfiguration(PriceListConfiguration configuration,
            NodeResolver resolver,
            Collection<InvalidConfigurationInfo> configurationProblems) throws ConfigurationException
    {
        if (configuration == null)
        {
            throw new ConfigurationException("Invalid value, price list configuration is null");
        }
        new PriceListValidator().validate(configurationProblems, resolver, configuration);
    }

    /**
     * Validates the custom view configuration.
     *
     * @param configuration
     *            custom view configuration
     * @param resolver
     *            node resolver
     * @param configurationProblems
     *            problems with configuration
     * @throws ConfigurationException
     */
    public void validateCustomViewConfiguration(de.dorrevia.moms.mdo.configuration.model.customview.Configuration configuration,
            NodeResolver resolver,
            Collection<InvalidConfigurationInfo> configurationProblems) throws ConfigurationException
    {
        if (configuration == null)
        {
            throw new ConfigurationException("Invalid value, custom view configuration is null");
        }

        // This validator comes from a factory method and takes its arguments in a different order,
        // with the model first and the problem collection last.
        CustomViewConfigurationValidator.create().validate(configuration, resolver, configurationProblems);
    }

    /**
     * @return the version number of this configuration validator implementation
     */
    public static int getVersionNumber() {
        return VERSION_NUMBER;
    }

    /**
     * Returns a new list that is empty when no problem was found; any exception from binding or
     * validation, including a ConfigurationException from the typed method, is wrapped again with
     * its class name and message.
     */
    @Deprecated
    public Collection<InvalidConfigurationInfo> validateConfiguration(Node configurationRootNode)
            throws ConfigurationException
    {
        if (configurationRootNode == null)
        {
            throw new ConfigurationException("Invalid value of M/OMS DO configuration root element.");
        }

        Collection<InvalidConfigurationInfo> result = new ArrayList<InvalidConfigurationInfo>();

        try
        {
            // Binds the DOM node to a Configuration; the binder it keeps lets NodeResolver map
            // model objects back to their XML nodes for the problem reports.
            ConfigurationWrapper configurationWrapper = ConfigurationWrapper.load(configurationRootNode, Configuration.class);
            NodeResolver resolver = new NodeResolver(configurationWrapper.getBinder());
            // The cast depends on load having been given Configuration.class just above.
            validateConfiguration((Configuration) configurationWrapper.getObject(), resolver, result);
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Error while validating configuration! Cause: " + e.getClass().getName() + ", Details: " + e.getLocalizedMessage(), e);
        }

        return result;
    }

    @Deprecated
    public Collection<InvalidConfigurationInfo> validateProvidersConfiguration(Node configurationRootNode)
            throws ConfigurationException
    {
        // A null root node throws before any binding is attempted, as in the other Node-based
        // overloads.
        if (configurationRootNode == null)
        {
            throw new ConfigurationException("Invalid value of providers configuration root element.");
        }

        Collection<InvalidConfigurationInfo> result = new ArrayList<InvalidConfigurationInfo>();

        try
        {
            // Binds the node to the providers model class, which has the same simple name as the
            // main Configuration and is therefore fully qualified.
            ConfigurationWrapper configurationWrapper = ConfigurationWrapper.load(
                    configurationRootNode,
                    de.dorrevia.moms.mdo.configuration.model.providers.Configuration.class
            );
            NodeResolver resolver = new NodeResolver(configurationWrapper.getBinder());
            validateProvidersConfiguration(
                    (de.dorrevia.moms.mdo.configuration.model.providers.Configuration) configurationWrapper.getObject(),
                    resolver, result);
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Error while validating providers configuration! Cause: "
                    + e.getClass().getName() + ", Details: " + e.getLocalizedMessage(), e);
        }

        return result;
    }

    /**
     * Follows the same bind, resolve and delegate pattern as the two deprecated overloads but is
     * not deprecated.
     */
    public Collection<InvalidConfigurationInfo> validateCustomViewConfiguration(Node configurationRootNode)
            throws ConfigurationException
    {
        if (configurationRootNode == null)
        {
            throw new ConfigurationException("Invalid value of custom view configuration root element.");
        }

        Collection<InvalidConfigurationInfo> result = new ArrayList<>();

        try
        {
            ConfigurationWrapper configurationWrapper = ConfigurationWrapper.load(configurationRootNode, de.dorrevia.moms.mdo.configuration.model.customview.Configuration.class);
            NodeResolver resolver = new NodeResolver(configurationWrapper.getBinder());
            validateCustomViewConfiguration(
                    (de.dorrevia.moms.mdo.configuration.model.customview.Configuration) configurationWrapper.getObject(),
                    resolver, result);
        }
        catch (Exception e)
        {
            // Any exception from binding or validation is wrapped with its class name and
            // localized message, as in the other overloads.
            throw new ConfigurationException("Error while validating custom view configuration! Cause: " + e.getClass()
                    .getName() + ", Details: " + e.getLocalizedMessage(), e);
        }

        return result;

    }
}
