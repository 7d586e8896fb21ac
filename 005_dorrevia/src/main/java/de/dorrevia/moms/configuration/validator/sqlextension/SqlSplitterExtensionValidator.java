package de.dorrevia.moms.configuration.validator.sqlextension;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.SplitterEventExtension;
import de.dorrevia.moms.configuration.extension.api.SplitterExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.sqlextension.SqlExtensionConfiguration;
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

/**
 * Validator for the configuration of splitter-extensions based on the sql extension.
 */
public class SqlSplitterExtensionValidator extends SqlExtensionValidator implements
    SplitterExtensionConfigurationValidator {

  /**
   * Name of the extension, used as prefix of the error messages.
   */
  private String parentInfo;

  /**
   * Validates the configuration and throws a {@link ConfigurationException} if it contains errors.
   */
  public void configure(
      Element element,
      ParameterValidator parameterValidator,
      String extensionClassName)
      throws ConfigurationException {
    // The class name is the default message prefix, because this path passes no extension
    // configuration to validateConfiguration.
    this.parentInfo = "SplitterExtension " + ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName);
    Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
    validateConfiguration(element, new NodeResolver(), null, parameterValidator, invalidConfigurationInfos);
    // Only entries of error severity cause the exception. Other collected entries are dropped.
    if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
      throw new ConfigurationException(
          MessageFormat.format(
              "Invalid configuration of extension {0}: {1}.",
              this.parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
    }
  }

  /**
   * Validates the configuration. If an extension configuration is passed, its name is used for the messages.
   *
   * @param element                   Reference to the element that contains the configuration data.
   * @param nodeResolver              Reference to the node resolver to use for linking a message to its xml-position.
   * @param extensionConfiguration    Reference to the configuration of the current extension to be edited.
   * @param parameterValidator        Reference to the parameter validator to use for looking up requested M/OMS-parameter.
   * @param invalidConfigurationInfos Output collection for error messages of invalid configuration parts.
   */
  @Override
  public void validateConfiguration(
      Element element,
      NodeResolver nodeResolver,
      ExtensionConfiguration extensionConfiguration,
      ParameterValidator parameterValidator,
      Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
    if (extensionConfiguration != null) {
      // When an extension configuration is passed, its name replaces any earlier prefix. Without
      // one, the prefix from configure is kept, or stays null.
      this.parentInfo = "SplitterExtension " + extensionConfiguration.getName();
    }
    // Validation starts there
    super.sqlExtensionConfiguration = new SqlExtensionConfiguration();
    // A new SqlExtensionConfiguration is set just before delegating. This satisfies the base class
    // precondition and discards the results of earlier runs.
    super.validate(element, nodeResolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos);
  }

  /**
   * Returns the configuration data created for the sql extension.
   *
   * @return SQL extension configuration data in their default format and type.
   */
  public SqlExtensionConfiguration getSqlExtensionConfiguration() {
    // Null until a validation run has created the configuration.
    return this.sqlExtensionConfiguration;
  }

  @Override
  public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
    // No resources are declared for any event type, and callers get null rather than an empty
    // list.
    return null;
  }

  @Override
  public List<String> getResourceNamesOfTransientPutResources(int eventType) {
    return null;
  }

  @Override
  public List<String> getResourceNamesOfRequestedResources(int eventType) {
    return null;
  }

  @Override
  public List<String> getKeyNamesOfStoredUserData(int eventType) {
    // Null when no runtime result parameter was stored for this event type.
    return this.storedParameterNames.get(new Integer(eventType));
  }

  @Override
  public List<String> getKeyNamesOfRequestedUserData(int eventType) {
    // Null when no runtime bind parameter was requested for this event type.
    return this.requestedParameterNames.get(new Integer(eventType));
  }

  /**
   * @see de.dorrevia.moms.configuration.validator.sqlextension.SqlExtensionValidator#getPossibleEventTypes()
   */
  @Override
  protected TwosidedMap<Integer, String> getPossibleEventTypes() {
    // Event attribute values are resolved against the splitter event types.
    return SplitterEventExtension.types;
  }

  /**
   * @see de.dorrevia.moms.configuration.validator.sqlextension.SqlExtensionValidator#getParentInfo()
   */
  @Override
  protected String getParentInfo() {
    return this.parentInfo;
  }

  /**
   * @see SqlExtensionValidator#getPredefinedRuntimeParameterType(String)
   */
  @Override
  protected Class<?> getPredefinedRuntimeParameterType(String parameterName) {
    // Splitters predefine no runtime types, so every runtime bind parameter needs an explicit
    // runtime-parameter-data-type attribute.
    return null;
  }
}
