/*
 * Validates user-defined splitter extensions. configure is a standalone entry point: it builds an
 * error label from the class name, validates with a fresh NodeResolver and no assigned
 * configuration, and throws if any error results. validateConfiguration creates a new
 * UserSplitterExtensionConfiguration on every call and hands it to the shared user-extension
 * validation with the splitter event factory. The query methods turn an int event code into a
 * SplitterEvent with SplitterEvent.getEvent and read the configuration built by the last
 * validation. They therefore need validateConfiguration to have run first, or the configuration
 * field is still null.
 */
package de.dorrevia.moms.configuration.validator.userextension;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.SplitterEventExtension;
import de.dorrevia.moms.configuration.extension.api.SplitterExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import de.dorrevia.moms.configuration.extension.api.event.SplitterEvent;
import de.dorrevia.moms.configuration.extension.userextension.UserSplitterExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class UserSplitterExtensionValidator extends UserExtensionValidator implements SplitterExtensionConfigurationValidator
{
    /**
     * Label put on error messages: configure sets it from the class name, and
     * validateConfiguration replaces it with the configured name when an assigned configuration is
     * passed.
     */
    private String parentInfo;

    private UserSplitterExtensionConfiguration userSplitterExtensionConfiguration;

    public void configure(Element configuration, ParameterValidator paramsValidator, String className) throws ConfigurationException
    {
        parentInfo = "SplitterExtension " + ExtensionConfiguration.getExtensionSimpleClassName(className);

        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
        // The null assigned configuration keeps the class-name label set just above.
        validateConfiguration(configuration, new NodeResolver(), null, paramsValidator, invalidConfigurationInfos);

        // Warnings alone do not throw; only entries of ERROR severity abort configuration.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
        {
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", //$NON-NLS-1$
                    parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    @Override
    public void validateConfiguration(Element splitterExtensionElement, NodeResolver nodeResolver, ExtensionConfiguration assignedExtensionConfiguration,
            ParameterValidator assignedParametersValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos)
    {
        if (assignedExtensionConfiguration != null)
        {
            parentInfo = "SplitterExtension " + assignedExtensionConfiguration.getName();
        }

        // Both references point at the same new object because UserExtensionValidator.validate
        // casts eventExtensionConfiguration, while this class's getters read
        // userSplitterExtensionConfiguration; results of any earlier validation are discarded.
        eventExtensionConfiguration = userSplitterExtensionConfiguration = new UserSplitterExtensionConfiguration();

        // true marks the element as mandatory for the base validation.
        super.validate(splitterExtensionElement, nodeResolver, assignedExtensionConfiguration, assignedParametersValidator, invalidConfigurationInfos, SplitterEvent.getEventFactory(),
                true);
    }

    @Override
    protected void _validateJavascript()
    {
    }

    @Override
    public List<String> getKeyNamesOfRequestedUserData(int momsEvent)
    {
        // Read parameters of the event are the requested user data; getParameterNames reduces them
        // to their names.
        List<Parameter> requestedParameters = userSplitterExtensionConfiguration.getParametersToRead(SplitterEvent.getEvent(momsEvent));

        return userSplitterExtensionConfiguration.getParameterNames(requestedParameters);
    }

    @Override
    public List<String> getKeyNamesOfStoredUserData(int momsEvent)
    {
        // The written parameters of the event give the names of the stored user data.
        List<Parameter> requestedParameters = userSplitterExtensionConfiguration.getParametersToWrite(SplitterEvent.getEvent(momsEvent));

        return userSplitterExtensionConfiguration.getParameterNames(requestedParameters);
    }

    @Override
    protected String getParentInfo()
    {
        return parentInfo;
    }

    @Override
    public int[] getEventsToCall()
    {
        return userSplitterExtensionConfiguration.getIntEventsToCall();
    }

    @Override
    protected TwosidedMap<Integer, String> getPossibleEventTypes()
    {
        return SplitterEventExtension.types;
    }

    /**
     * No runtime parameter is read-only for a splitter extension, and no data type is declared for
     * any name.
     */
    @Override
    protected boolean isRuntimeParameterReadOnly(String name)
    {
        return false;
    }

    @Override
    protected Class<?> getRuntimeParameterDataType(String name)
    {
        return null;
    }

    /**
     * Each resource and parameter lookup converts the int code to a SplitterEvent and delegates to
     * the base overload that takes an Event.
     */
    @Override
    public List<String> getResourceNamesOfPersistentStoredResources(int event)
    {
        return super.getResourceNamesOfPersistentStoredResources(SplitterEvent.getEvent(event));
    }

    @Override
    public List<String> getResourceNamesOfTransientPutResources(int event)
    {
        return super.getResourceNamesOfTransientPutResources(SplitterEvent.getEvent(event));
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources(int event)
    {
        return super.getResourceNamesOfRequestedResources(SplitterEvent.getEvent(event));
    }

    @Override
    public List<String> getMomsParametersToUpdate(int event)
    {
        return super.getMomsParametersToUpdate(SplitterEvent.getEvent(event));
    }
}
