/*
 * Reads the XML element of a move or copy extension into a FileMoveExtensionConfiguration and
 * collects any problems found. Both entry points set parentInfo and then run
 * generateConfigurationAndValidate. validateConfiguration uses the resolver and problem list
 * passed in by the caller, while configure creates its own and throws if errors result. The build
 * step first validates the single-event settings and notes whether they added errors. It then
 * reads the source, target and copyOnly attributes, registering source and target as requested
 * parameters only when the event part was valid. The resulting configuration stays in a field that
 * the getter and the event and group queries read later.
 */
package de.dorrevia.moms.configuration.validator.stack.move;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.AttributePurchaser;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.SingleEventConfigurationValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Validator for the file move extension configuration.
 *
 */
public class FileMoveExtensionValidator extends AbstractStackExtensionConfigurationValidator {

  private static final String XML_MOVE_SOURCE = "source";

  private static final String SOURCE_NAME_MISSING = "MoveExtension.source.missing";

  private static final String XML_MOVE_TARGET = "target";

  private static final String TARGET_NAME_MISSING = "MoveExtension.target.missing";

  private static final String XML_COPY_ONLY = "copyOnly";

  /**
   * Replaced on every validation run, so it always reflects the most recently processed element.
   */
  FileMoveExtensionConfiguration moveExtensionConfiguration = null;

  /**
   * Label naming extension and stack, passed to AttributePurchaser for its messages and used in
   * configure's exception text.
   */
  String parentInfo = null;

  /**
   * Set by generateConfigurationAndValidate before the attributes are read, because getFilename
   * depends on it.
   */
  private boolean eventIsValid = false;

  public FileMoveExtensionConfiguration getExtensionConfiguration() {
    return moveExtensionConfiguration;
  }

  public void validateConfiguration(final Element element, final NodeResolver nodeResolver,
      final ExtensionConfiguration extensionConfiguration, final ParameterValidator parameterValidator,
      final PrintingParameterValidator printingParameterValidator,
      final Collection<InvalidConfigurationInfo> invalidConfigurationInfos, final Stack stack,
      final Configuration configuration) {
    // Without an extension configuration, parentInfo keeps whatever value an earlier call left, or
    // stays null.
    if (extensionConfiguration != null) {
      parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
          extensionConfiguration.getName(), stack.getName());
    }
    generateConfigurationAndValidate(element, "", stack, // NOSONAR
        nodeResolver, invalidConfigurationInfos);
  }

  public void configure(final Element configuration, final Stack stack, final String extensionClassName)
      throws ConfigurationException {
    parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
        ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());

    final Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();
    // A fresh NodeResolver and a local problem list are used here, so only this element's own
    // findings decide whether the exception below is thrown.
    generateConfigurationAndValidate(configuration, ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack,
        new NodeResolver(), invalidConfigurationInfos);
    if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
      throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.",
          parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
    }
  }

  private void generateConfigurationAndValidate(final Element element, final String extensionName, final Stack stack,
      final NodeResolver nodeResolver, final Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
    moveExtensionConfiguration = new FileMoveExtensionConfiguration();

    // Only problems with ERROR severity are counted. Example: 2 errors before and 3 after means
    // the event validation failed, so eventIsValid becomes false.
    final long errorsBefore = invalidConfigurationInfos.stream()
        .filter(i -> i.getSeverity() == InvalidConfigurationInfo.Severity.ERROR).count();
    // The same element is passed twice, and the event and group name are stored on the new
    // configuration for later use.
    SingleEventConfigurationValidator.validate(nodeResolver, element, element, extensionName, invalidConfigurationInfos, stack,
        moveExtensionConfiguration);
    final long errorsAfter = invalidConfigurationInfos.stream()
        .filter(i -> i.getSeverity() == InvalidConfigurationInfo.Severity.ERROR).count();
    eventIsValid = errorsAfter == errorsBefore;

    final AttributePurchaser attributePurchaser = new AttributePurchaser(element, invalidConfigurationInfos, nodeResolver,
        parentInfo, element);
    moveExtensionConfiguration.setSourceParameter(getFilename(attributePurchaser, XML_MOVE_SOURCE, SOURCE_NAME_MISSING));
    moveExtensionConfiguration.setTargetParameter(getFilename(attributePurchaser, XML_MOVE_TARGET, TARGET_NAME_MISSING));

    // If the attribute is missing, "false" is used. Any value other than a case-insensitive "true"
    // also gives false.
    moveExtensionConfiguration.setCopyOnly(Boolean.parseBoolean(attributePurchaser.getAttribute(XML_COPY_ONLY, "false"))); //$NON-NLS-1$
  }

  private String getFilename(final AttributePurchaser attributePurchaser, final String xmlAttributeName,
      final String missingNameRessource) {

    // The resource key is handed over so a missing attribute can be reported under that message.
    final String result = attributePurchaser.getRequiredAttribute(xmlAttributeName, missingNameRessource);
    // Registering under an invalid event or group is skipped, but the name is still stored in the
    // configuration.
    if ((result != null) && eventIsValid) {
      addRequestedParameterName(result, moveExtensionConfiguration.getEvent(), moveExtensionConfiguration.getGroupName());
    }
    return result;
  }

  @Override
  public int[] getEventsToCall() {
    // Always exactly one event, the one set by the last validation run.
    return new int[]{moveExtensionConfiguration.getEvent()};
  }

  /**
   * Returns a one-element list with the group name only for event 7, and an empty list if nothing
   * has been configured yet.
   */
  public Collection<String> getGroupNamesForGroupStartEvents() {
    if (moveExtensionConfiguration != null) {
      // event 7 is the group start event
      if (moveExtensionConfiguration.getEvent() == 7) {
        return Arrays.asList(moveExtensionConfiguration.getGroupName());
      }
    }
    return Arrays.asList();
  }

  /**
   * Same pattern as the start-event query, but it matches event 8 instead.
   */
  public Collection<String> getGroupNamesForGroupEndEvents() {
    if (moveExtensionConfiguration != null) {
      // event 8 is the group end event
      if (moveExtensionConfiguration.getEvent() == 8) {
        return Arrays.asList(moveExtensionConfiguration.getGroupName());
      }
    }
    return Arrays.asList();
  }

}
