package de.dorrevia.moms.configuration.extension.api;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the attributes of one element and appends problems to a collection that the caller passes
 * in and keeps using.
 */
public class AttributePurchaser {

  private Element element;
  private Element parentElementWithNodeId;
  private Severity error = Severity.ERROR;
  private Severity warning = Severity.WARNING;
  private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
  private NodeResolver nodeResolver;

  private String parentInfo;

  public AttributePurchaser(Element element, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      NodeResolver nodeResolver, String parentInfo, Element parentElementWithNodeId) {
    this.element = element;
    this.invalidConfigurationInfos = invalidConfigurationInfos;
    this.nodeResolver = nodeResolver;
    this.parentInfo = parentInfo;
    this.parentElementWithNodeId = parentElementWithNodeId;
  }

  /**
   * Returns the required attribute as string.
   * 
   * In case of a missing attribute, an error object is created in the invalid configuration info collection.<br>
   * Does resolve dynamic values.
   * 
   * @param requestedAttribute
   *          Name of the requested attribute.
   * @param propertieEntry
   *          Error message in case of missing value.
   * @return Attribute value or <code>null</code>.
   */
  public String getRequiredAttribute(String requestedAttribute, String propertieEntry) {
    // A null result means the attribute is missing.
    String result = DynamicValueValidator.getElementAttribute(element, requestedAttribute);

    if (result == null) {
      // Only this lookup passes parentElementWithNodeId to the resolver; the other methods resolve
      // against the element alone.
      Node resolvedNode = nodeResolver.resolveElement(element, requestedAttribute, parentElementWithNodeId);
      invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(parentInfo, error, Messages.getString(propertieEntry), resolvedNode,
              requestedAttribute, true));
    }

    // The result is still null after the error is recorded, so callers must handle null.
    return result;
  }

  /**
   * Returns the requested attribute as string or the default value in case of a missing attribute.
   * 
   * Does resolve dynamic values.
   * 
   * @param requestedAttribute
   *          Name of the requested attribute.
   * @param propertieEntry
   *          Warning message in case of missing value.
   * @param defaultValue
   *          Default value in case of missing value.
   * @return Attribute value or default value.
   */
  public String getAttribute(String requestedAttribute, String propertieEntry, String defaultValue) {
    String result = DynamicValueValidator.getElementAttribute(element, requestedAttribute);

    if (result == null) {
      // A missing optional attribute records only a warning, and the default is returned.
      Node resolvedNode = nodeResolver.resolveElement(element, requestedAttribute);
      invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(parentInfo, warning, Messages.getString(propertieEntry), resolvedNode,
              requestedAttribute, true));
      return defaultValue;
    }
    return result;
  }

  /**
   * Returns the requested attribute as string or null in case of a missing attribute.
   * 
   * Does resolve dynamic values.<br>
   * No logging.
   * 
   * @param requestedAttribute
   *          Name of the requested attribute.
   * @return Attribute value or null.
   */
  public String getAttributeWithoutLogging(String requestedAttribute) {
    // Nothing is recorded, even when the attribute is missing.
    return DynamicValueValidator.getElementAttribute(element, requestedAttribute);
  }

  /**
   * Returns the requested attribute as string or the default value in case of a missing attribute.
   * 
   * Does resolve dynamic values.<br>
   * No logging.
   * 
   * @param requestedAttribute
   *          Name of the requested attribute.
   * @param defaultValue
   *          Default value in case of missing value.
   * @return Attribute value or default value.
   */
  public String getAttribute(String requestedAttribute, String defaultValue) {
    String result = DynamicValueValidator.getElementAttribute(element, requestedAttribute);

    if (result == null) {
      return defaultValue;
    }
    return result;
  }

  /**
   * Adds an invalid configuration info on the provided attribute.
   * 
   * @param info
   *          Info message.
   * @param requestedAttribute
   *          Localname of the involved attribute.
   */
  public void addInfvalidConfigurationInfo(String info, String requestedAttribute) {
    // The info text is used as given, while addInfvalidConfigurationError treats its argument as a
    // message key for Messages.
    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.INFO, info, nodeResolver
        .resolveElement(element, requestedAttribute)));
  }

  /**
   * Adds an invalid configuration error on the provided attribute.
   * 
   * @param propertieEntry
   *          Error message.
   * @param requestedAttribute
   *          Localname of the involved attribute.
   */
  public void addInfvalidConfigurationError(String propertieEntry, String requestedAttribute) {
    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, error, Messages.getString(propertieEntry),
        nodeResolver.resolveElement(element, requestedAttribute)));
  }
}
