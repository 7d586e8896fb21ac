/*
 * Checks a FileResourceProvider extension element and builds a FileResourceProviderConfiguration
 * from it. That configuration names a file or folder to provide as a named resource, with options
 * for folders, removal flags and a choice between persistent and transient storage. configure()
 * checks the element on its own and throws when errors are found; validateConfiguration() is the
 * shared worker that only adds errors to the caller's collection. Each validateConfiguration call
 * replaces the configuration and clears the scope result, so later queries reflect only the most
 * recent validation. The resource-name queries report the resource only for configured events,
 * choosing persistent or transient by the storePersistent flag.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValue;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import de.dorrevia.moms.configuration.extension.api.event.AbstractEventExtensionValidator;
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.api.event.EventExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.DynamicTypedParameter;
import de.dorrevia.moms.configuration.extension.stack.FileResourceProviderConfiguration;
import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;

/**
 * Validator für die FileResourceProvider-Extension.
 */
public class FileResourceProviderValidator extends AbstractEventExtensionValidator
        implements StackExtensionConfigurationValidator {

    /**
     * The same object is also assigned to the inherited eventExtensionConfiguration, so event data
     * parsed by the superclass lands in this configuration.
     */
    private FileResourceProviderConfiguration fileResourceProviderConfiguration;
    /**
     * Stays null unless scope validation runs at the end of validateConfiguration;
     * getScopesOfResources then falls back to an empty map.
     */
    private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;
    /**
     * Stack and extension label used in every error message. It is set by configure or by
     * validateConfiguration when an extension configuration is passed; otherwise the previous
     * value is kept.
     */
    private String parentInfo;
    private static final String XML_ATTR_FILE_OR_FOLDER_NAME = "fileOrFolderName";
    
    /**
     * Builds the label from the simple class name, then passes a null extension configuration so
     * that validateConfiguration keeps this label. The printing validator and the configuration
     * model are passed as null.
     */
    public void configure(Element config, ParameterValidator parameterValidator, Stack stack,
            String extensionClassName) throws ConfigurationException {
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());
        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
        validateConfiguration(config, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos,
                stack, null);
        // The collected infos decide whether to throw; the exception message lists the errors from
        // getErrors, prefixed with the label.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.",
                    parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }
    
    /**
     * Describes the pair of attributes for the file or folder name: a source-type attribute and
     * the value attribute fileOrFolderName, with ParameterType.CONSTANT as the given type.
     */
    private static final DynamicTypedParameter.ParameterDesc XML_ATTR_FILE_OR_FOLDER_NAME_DESC =
        new DynamicTypedParameter.ParameterDesc("fileOrFolderNameSourceType", XML_ATTR_FILE_OR_FOLDER_NAME, true, ParameterType.CONSTANT);
    private static final String XML_ATTR_RESOURCE_NAME = "resourceName";
    private static final String XML_ATTR_FILE_TYPE = "fileType";
    private static final String XML_ATTR_FILENAME_FILTER = "fileNameFilter";

    @Override
    public void validateConfiguration(Element config, NodeResolver nodeResolver,
            ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {

        // Only an explicit extension configuration overwrites the label; configure passes null and
        // so keeps its own.
        if (extensionConfiguration != null) {
            this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                    extensionConfiguration.getName(), stack.getName());
        }
        // A fresh configuration on each call, so nothing is left over from an earlier validation.
        // It must exist before super.validate, which fills in the events.
        this.eventExtensionConfiguration = this.fileResourceProviderConfiguration = new FileResourceProviderConfiguration();
        this.resourceScopeExtensionConfiguration = null;

        super.validate(config, nodeResolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos,
                StackEvent.getEventFactory(), true);
        
        // Used below only for the fileOrFolderName value.
        DynamicValueValidator dynamicValueValidator = new DynamicValueValidator();
        
        // fileOrFolderNameSourceType
        DynamicTypedParameter fileOrRootFolder =
            DynamicTypedParameter.validateParameter(config, XML_ATTR_FILE_OR_FOLDER_NAME_DESC, parameterValidator,
                (el, attr, type, args) -> invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("FileResourceProviderValidator." + attr + "." + type.toString()), args), 
                    nodeResolver.resolveElement(el, attr))));
        // validateParameter reports problems through the callback above. The callback builds the
        // message key from the attribute and the type, as
        // "FileResourceProviderValidator.<attr>.<type>". A null result skips the name, so neither
        // the source nor the name is set.
        if (fileOrRootFolder != null) {
            // fileOrFolderName
            DynamicValue dynamicValue = dynamicValueValidator.validate(config, invalidConfigurationInfos,
                    nodeResolver, XML_ATTR_FILE_OR_FOLDER_NAME, "FormatArgument", this.getParentInfo(), config,
                    parameterValidator);
            this.fileResourceProviderConfiguration.setFileOrFolderNameSource(fileOrRootFolder);
            this.fileResourceProviderConfiguration.setFileOrFolderName(dynamicValue);
        }
        
        // resourceName
        String value = DynamicValueValidator.getElementAttribute(config, XML_ATTR_RESOURCE_NAME);
        // resourceName is mandatory. If it is missing, an error is added and the name stays null,
        // which also skips the scope validation at the end.
        if (value == null) {
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(this.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("FileResourceProviderValidator.resourceNameNotSet"),
                            nodeResolver.resolveElement(config, XML_ATTR_RESOURCE_NAME)));
        }
        else {
            this.fileResourceProviderConfiguration.setResourceName(value);
        }

        // fileType
        value = DynamicValueValidator.getElementAttribute(config, XML_ATTR_FILE_TYPE);
        // fileType is mandatory as well.
        if (value == null) {
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(this.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("FileResourceProviderValidator.isFileTypeNotSet"),
                            nodeResolver.resolveElement(config, XML_ATTR_FILE_TYPE)));
        }
        else {
            // Enum.valueOf needs the exact constant name, case included. An unknown name throws
            // IllegalArgumentException, which is caught and reported, and no file type is set
            // here.
            try {
                FileResourceProviderConfiguration.FileType fileType = FileResourceProviderConfiguration.FileType.valueOf(value);
                this.fileResourceProviderConfiguration.setFileType(fileType);
            }
            catch (Exception e) {
                invalidConfigurationInfos
                        .add(new InvalidConfigurationInfo(this.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR,
                                Messages.getString("FileResourceProviderValidator.invalidFileType"),
                                nodeResolver.resolveElement(config, XML_ATTR_FILE_TYPE)));
            }
        }

        // weitere Konfiguration je nach FileType
        if (FileResourceProviderConfiguration.FileType.FOLDER.equals(this.fileResourceProviderConfiguration.getFileType())) {

            // removeEmptyFolder
            value = DynamicValueValidator.getElementAttribute(config, "removeEmptyFolder");
            // Reached only for FOLDER, so a missing or invalid file type takes the resourceType
            // branch instead. Boolean.parseBoolean gives true only for "true" in any case; any
            // other text silently gives false.
            if (value != null) {
                this.fileResourceProviderConfiguration.setRemoveEmptyFolder(Boolean.parseBoolean(value));
            }
            
            // fileCountParameterName
            value = DynamicValueValidator.getElementAttribute(config, "fileCountParameterName");
            // This name is also reported by getParameterNamesOfRequestedParameters for the
            // configured events.
            if (value != null) {
                this.fileResourceProviderConfiguration.setFileCountParameterName(value);
            }
            
            // fileNameFilter
            value = DynamicValueValidator.getElementAttribute(config, XML_ATTR_FILENAME_FILTER);
            // The filter is stored before it is compiled, so an invalid regex stays in the
            // configuration while an error is reported. For example, "[a-z" throws a
            // PatternSyntaxException from Pattern.compile, which is caught here.
            if (value != null) {
                // validate regex
                this.fileResourceProviderConfiguration.setFileNameFilter(value);
                try {
                    Pattern.compile(value);
                }
                catch (Exception e) {
                    invalidConfigurationInfos
                        .add(new InvalidConfigurationInfo(this.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("FileResourceProviderValidator.invalidFileNameFilter"), value),
                            nodeResolver.resolveElement(config, XML_ATTR_FILENAME_FILTER)));
                }
            }
            
        }
        else {
            // resourceType
            value = DynamicValueValidator.getElementAttribute(config, "resourceType");
            // Read for every file type other than FOLDER, including when the file type was missing
            // or invalid.
            if (value != null) {
                this.fileResourceProviderConfiguration.setResourceType(value);
            }
        }

        // removeFiles
        value = DynamicValueValidator.getElementAttribute(config, "removeFiles");
        // Like the flags below, an absent attribute leaves the configuration's default, and any
        // text other than "true" gives false without an error.
        if (value != null) {
            this.fileResourceProviderConfiguration.setRemoveFiles(Boolean.parseBoolean(value));
        }
        
        // nonExsitingFileIsError
        value = DynamicValueValidator.getElementAttribute(config, "nonExsitingFileIsError");
        if (value != null) {
            this.fileResourceProviderConfiguration.setNonExsitingFileIsError(Boolean.parseBoolean(value));
        }
        
        // removeResourceIfFileNotExits
        value = DynamicValueValidator.getElementAttribute(config, "removeResourceIfFileNotExits");
        if (value != null) {
            this.fileResourceProviderConfiguration.setRemoveResourceIfFileNotExits(Boolean.parseBoolean(value));
        }

        // storePersistent
        value = DynamicValueValidator.getElementAttribute(config, "storePersistent");
        // This flag decides which of the two resource-name queries reports the resource.
        if (value != null) {
            this.fileResourceProviderConfiguration.setStorePersistent(Boolean.parseBoolean(value));
        }

        // Scopes are checked only once a resource name exists, because the scope configuration is
        // keyed by that name.
        if (this.fileResourceProviderConfiguration.getResourceName() != null) {
            ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator =
                new ResourceScopeExtensionConfigurationValidator(invalidConfigurationInfos, config, stack);
            // A default scope for the event together with more than one event is rejected, and the
            // error points at "scope-name". For example, events [A, B] with that scope give an
            // error, while [A] is checked against A.
            if (resourceScopeExtensionConfigurationValidator.isResourceScopeNameDefaultForEvent(config) &&
                    this.fileResourceProviderConfiguration.getEventsToCall().size() > 1) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.getParentInfo(),
                        InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("ResourceScopeValidator.multiEventsForDefaultScopeForEvent"),
                        nodeResolver.resolveElement(config, "scope-name")));
            }
            else if (this.fileResourceProviderConfiguration.getEventsToCall().size() > 0) {
                // Only the first event is used for the scope check. With zero events the scope
                // configuration stays null.
                resourceScopeExtensionConfigurationValidator.validateResourceScopeConfiguration(nodeResolver,
                        this.getParentInfo(), config, this.fileResourceProviderConfiguration.getEventsToCall().get(0),
                        this.fileResourceProviderConfiguration.getResourceName());
                this.resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator
                        .getResourceScopeExtensionConfiguration();
            }
        }
    }

    @Override
    public int[] getEventsToCall() {
        // Gives the configured events as an int array; the resource and parameter queries below
        // match against the same array.
        return this.fileResourceProviderConfiguration.getIntEventsToCall();
    }

    public FileResourceProviderConfiguration getFileResourceProviderConfiguration() {
        return this.fileResourceProviderConfiguration;
    }

    @Override
    public List<String> getResourceNamesOfTransientPutResources(int eventType) {
        // Persistent and transient are exclusive through storePersistent. For example, with the
        // flag false, events {1, 3} and eventType 3 return [resourceName], while eventType 2
        // returns null.
        if (this.fileResourceProviderConfiguration.isStorePersistent()) {
            return null;
        }
        else {
            for (int event : this.fileResourceProviderConfiguration.getIntEventsToCall()) {
                if (eventType == event) {
                    return Arrays.asList(this.fileResourceProviderConfiguration.getResourceName());
                }
            }
        }
        return null;
    }

    @Override
    public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
        // The mirror of the transient query: it reports the resource only when storePersistent is
        // true and the event matches.
        if (!this.fileResourceProviderConfiguration.isStorePersistent()) {
            return null;
        }
        else {
            for (int event : this.fileResourceProviderConfiguration.getIntEventsToCall()) {
                if (eventType == event) {
                    return Arrays.asList(this.fileResourceProviderConfiguration.getResourceName());
                }
            }
        }
        return null;
    }

    @Override
    protected String getParentInfo() {
        return this.parentInfo;
    }

    @Override
    protected TwosidedMap<Integer, String> getPossibleEventTypes() {
        // Supplies the stack extension's event-type mapping between numbers and names.
        return StackEventExtension.types;
    }

    @Override
    public List<String> getDocumentParametersToSelect() {
        return null;
    }

    @Override
    public List<String> getGroupChangeCausingSortParameterNames() {
        return null;
    }

    @Override
    public List<String> getKeyNamesOfRequestedUserData(int eventType) {
        return null;
    }

    @Override
    public List<String> getKeyNamesOfStoredUserData(int eventType) {
        return null;
    }

    @Override
    public List<String> getParameterNamesOfRequestedParameters(int eventType) {
        // An event not in the configured list gives an empty list, not null. A matching event adds
        // the file-count name and every runtime parameter of the file or folder name. A repeated
        // event entry adds the names again.
        List<String> parameterNames = new ArrayList<>();
        for (int event : fileResourceProviderConfiguration.getIntEventsToCall()) {
            if (eventType == event) {
                if (this.fileResourceProviderConfiguration.getFileCountParameterName() != null) {
                    parameterNames.add(this.fileResourceProviderConfiguration.getFileCountParameterName());
                }
                if (this.fileResourceProviderConfiguration.getFileOrFolderName() != null) {
                    for (Parameter parameter : this.fileResourceProviderConfiguration.getFileOrFolderName().getParameter()) {
                        // Fully qualified because the imported ParameterType is a different type
                        // from the stack package.
                        if (parameter.getType().equals(de.dorrevia.moms.configuration.extension.api.dynval.ParameterType.RUNTIME)) {
                            parameterNames.add(parameter.getName());
                        }
                    }
                }
            }
        }
        return parameterNames;
    }

    @Override
    public List<String> getParametersNamesOfStoredParameters(int eventType) {
        return null;
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources(int eventType) {
        return null;
    }

    @Override
    public void setCommonStackExtensionConfigurations(
            List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {}

    @Override
    public boolean canRunParallel() {
        // These scheduling answers are fixed, unlike the coverpage validator, which reads them
        // from its configuration.
        return true;
    }

    @Override
    public boolean executeInNewPass() {
        return false;
    }

    @Override
    public boolean executeNextExtensionInNewPass() {
        return false;
    }

    @Override
    protected void validateEventSubElements(Element element, Event eventType) {}

    @Override
    public List<String> getMomsParametersToUpdate(int eventType) {
        return null;
    }

    @Override
    public List<String> getCollectFileParametersToUpdate(int eventType) {
        // not used
        return null;
    }

    @Override
    public List<String> getStackRunParametersToUpdate(int eventType) {
        // not used
        return null;
    }

    @Override
    public final void setName(String extensionName) {
        // not used
    }

    @Override
    protected void addSubElements(AnyNode anyNode, Event eventType,
            EventExtensionConfiguration eventExtensionConfiguration) {}

    @Override
    public void setGroupName(String groupName) {
        // not used
    }

    @Override
    public Map<ResourceScope, Set<String>> getScopesOfResources() {
        // Returns the scope map built by the last scope validation, or an empty map (never null)
        // if none was built.
        if (this.resourceScopeExtensionConfiguration != null) {
            return this.resourceScopeExtensionConfiguration.getScopesResourceNames();
        }
        return Collections.emptyMap();
    }

    /**
     * May return null when the resource name was missing or no event was configured.
     */
    public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
        return this.resourceScopeExtensionConfiguration;
    }

}
