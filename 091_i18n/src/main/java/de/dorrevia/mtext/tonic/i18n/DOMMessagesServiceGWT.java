/*
 * Provides DOMMessagesService on the GWT client by forwarding each method to one DOMMessages
 * instance that GWT.create generates. Every method passes its arguments through unchanged and in
 * the same order, so placeholder numbering is fixed by DOMMessages. The returned text comes from
 * the generated implementation for the locale in effect. The class holds no state beyond that
 * shared static instance.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * The annotation tags this implementation with the GWT platform. The class itself only delegates.
 */
@Service(platform = Service.Platform.GWT)
public class DOMMessagesServiceGWT implements DOMMessagesService
{

  /**
   * GWT.create is a directive that the GWT compiler resolves, choosing the generated
   * implementation. It runs once at class initialization, and the result is shared by every
   * instance of this class, so constructing more service objects creates no further message
   * objects.
   */
  private static final DOMMessages MESSAGES = GWT.create(DOMMessages.class);

  /**
   * Each override below has the same shape: one call on MESSAGES with the same arguments. To
   * expose a new message, declare it in DOMMessages and DOMMessagesService and forward it here.
   */
  @Override
  public String annotationInsertion_AccessDenied()
  {
    return MESSAGES.annotationInsertion_AccessDenied();
  }

  @Override
  public String annotationInsertion_IllegalSelection()
  {
    return MESSAGES.annotationInsertion_IllegalSelection();
  }

  @Override
  public String annotationInsertion_NoUserInformation()
  {
    return MESSAGES.annotationInsertion_NoUserInformation();
  }

  @Override
  public String elementDeletion_AccessDenied()
  {
    return MESSAGES.elementDeletion_AccessDenied();
  }

  @Override
  public String elementModification_AccessDenied()
  {
    return MESSAGES.elementModification_AccessDenied();
  }

  @Override
  public String elementParameterHasNoAttributeName()
  {
    return MESSAGES.elementParameterHasNoAttributeName();
  }

  /**
   * source and message must stay in this order because they fill {0} and {1} of the DOMMessages
   * text.
   */
  @Override
  public String errorParsingDataContent(String source, String message)
  {
    return MESSAGES.errorParsingDataContent(source, message);
  }

  @Override
  public String expectedOneOf(String list)
  {
    return MESSAGES.expectedOneOf(list);
  }

  /**
   * The arguments pass through by position, so name, expectedType and type become {0}, {1} and
   * {2}. Swapping them here would silently change which type the message names.
   */
  @Override
  public String extensionAssign_IncompatibleExtension(String name,
      String expectedType, String type)
  {
    return MESSAGES.extensionAssign_IncompatibleExtension(name, expectedType,
        type);
  }

  @Override
  public String extensionAssign_NoSuchExtensionDef(String name)
  {
    return MESSAGES.extensionAssign_NoSuchExtensionDef(name);
  }

  @Override
  public String favouriteInsertion_Failed()
  {
    return MESSAGES.favouriteInsertion_Failed();
  }

  /**
   * Example: invalidColorSegment("cmyk(0,a,0,0,1)", "a") yields: "cmyk(0,a,0,0,1)" is not a valid
   * value for the color property. "a" is not a numeric value.
   */
  @Override
  public String invalidColorSegment(String value, String segment)
  {
    return MESSAGES.invalidColorSegment(value, segment);
  }

  @Override
  public String invalidColorValue(String value)
  {
    return MESSAGES.invalidColorValue(value);
  }

  @Override
  public String invalidColumnWidthValue(String value, String units)
  {
    return MESSAGES.invalidColumnWidthValue(value, units);
  }

  @Override
  public String invalidElementSizeValue(String value, String units)
  {
    return MESSAGES.invalidElementSizeValue(value, units);
  }

  /**
   * All three arguments are Strings, so the compiler cannot catch a swapped order. value,
   * propertyName and values must arrive as {0}, {1} and {2}.
   */
  @Override
  public String invalidEnumListPropertyValue(String value,
      String propertyName, String values)
  {
    return MESSAGES.invalidEnumListPropertyValue(value, propertyName, values);
  }

  @Override
  public String invalidEnumPropertyValue(String value, String propertyName,
      String values)
  {
    return MESSAGES.invalidEnumPropertyValue(value, propertyName, values);
  }

  /**
   * pageRange comes before attachment to match {0} and then {1} in the DOMMessages text.
   */
  @Override
  public String invalidPageRange(String pageRange, String attachment)
  {
    return MESSAGES.invalidPageRange(pageRange, attachment);
  }

  @Override
  public String invalidResourceUri(String uri)
  {
    return MESSAGES.invalidResourceUri(uri);
  }

  @Override
  public String invalidTargetCopiesValue(String value)
  {
    return MESSAGES.invalidTargetCopiesValue(value);
  }

  @Override
  public String invalidUnitValue(String value, String units)
  {
    return MESSAGES.invalidUnitValue(value, units);
  }

  @Override
  public String loopReferenceExceptionInStyle(String styleName)
  {
    return MESSAGES.loopReferenceExceptionInStyle(styleName);
  }

  @Override
  public String markerLoopDetected()
  {
    return MESSAGES.markerLoopDetected();
  }

  /**
   * The count arrives already as text and is passed on unchanged, so for "20" the message ends
   * with (20).
   */
  @Override
  public String maximumOfModelStackCallsExceeded(String maximumCount)
  {
    return MESSAGES.maximumOfModelStackCallsExceeded(maximumCount);
  }

  @Override
  public String modelInsertion_Failed()
  {
    return MESSAGES.modelInsertion_Failed();
  }

  /**
   * For name "x" the result is: Selected model cannot be inserted (unknown parameter "x").
   */
  @Override
  public String modelInsertion_UnknownParameter(String name)
  {
    return MESSAGES.modelInsertion_UnknownParameter(name);
  }

  @Override
  public String modelInsertion_UnsupportedType()
  {
    return MESSAGES.modelInsertion_UnsupportedType();
  }

  /**
   * The title forwarders carry no arguments, so each one returns the fixed localized text.
   */
  @Override
  public String operation_AddMultiValueNodeItem_title()
  {
    return MESSAGES.operation_AddMultiValueNodeItem_title();
  }

  @Override
  public String operation_DataNodeValueChange_title()
  {
    return MESSAGES.operation_DataNodeValueChange_title();
  }

  @Override
  public String operation_DeleteMultiValueNodeItem_title()
  {
    return MESSAGES.operation_DeleteMultiValueNodeItem_title();
  }

  @Override
  public String operation_Part_AddChildDataDefinition_title()
  {
    return MESSAGES.operation_Part_AddChildDataDefinition_title();
  }

  @Override
  public String operation_Part_AddDataDefinition_title()
  {
    return MESSAGES.operation_Part_AddDataDefinition_title();
  }

  @Override
  public String operation_Part_EditDataDefinition_title()
  {
    return MESSAGES.operation_Part_EditDataDefinition_title();
  }

  @Override
  public String operation_Part_RemoveDataDefinition_title()
  {
    return MESSAGES.operation_Part_RemoveDataDefinition_title();
  }

  /**
   * Together with outputSettingsReferenceSet_Failed below, this reports the two directions of the
   * same conflict between an embedded output settings block and a referenced file.
   */
  @Override
  public String outputSettingsInlineSet_Failed()
  {
    return MESSAGES.outputSettingsInlineSet_Failed();
  }

  @Override
  public String outputSettingsReferenceSet_Failed()
  {
    return MESSAGES.outputSettingsReferenceSet_Failed();
  }

  @Override
  public String partDeletion_AccessDenied()
  {
    return MESSAGES.partDeletion_AccessDenied();
  }

  /**
   * The property label forwarders from here on take no arguments and return the label text for the
   * current locale.
   */
  @Override
  public String propertyAlign()
  {
    return MESSAGES.propertyAlign();
  }

  @Override
  public String propertyAlignment()
  {
    return MESSAGES.propertyAlignment();
  }

  @Override
  public String propertyAnchorSide()
  {
    return MESSAGES.propertyAnchorSide();
  }

  @Override
  public String propertyBackgroundThroughSpacing()
  {
    return MESSAGES.propertyBackgroundThroughSpacing();
  }

  @Override
  public String propertyBoolean()
  {
    return MESSAGES.propertyBoolean();
  }

  @Override
  public String propertyBreakType()
  {
    return MESSAGES.propertyBreakType();
  }

  @Override
  public String propertyBulletSymbol()
  {
    return MESSAGES.propertyBulletSymbol();
  }

  @Override
  public String propertyColumnRule()
  {
    return MESSAGES.propertyColumnRule();
  }

  @Override
  public String propertyDiffType()
  {
    return MESSAGES.propertyDiffType();
  }

  @Override
  public String propertyDuplexMode()
  {
    return MESSAGES.propertyDuplexMode();
  }

  @Override
  public String propertyFontStyle()
  {
    return MESSAGES.propertyFontStyle();
  }

  @Override
  public String propertyHorizontalOverflow()
  {
    return MESSAGES.propertyHorizontalOverflow();
  }

  @Override
  public String propertyLineSpacingType()
  {
    return MESSAGES.propertyLineSpacingType();
  }

  @Override
  public String propertyLineType()
  {
    return MESSAGES.propertyLineType();
  }

  @Override
  public String propertyNextCaseCorrectionStyle()
  {
    return MESSAGES.propertyNextCaseCorrectionStyle();
  }

  @Override
  public String propertyNumberingFormat()
  {
    return MESSAGES.propertyNumberingFormat();
  }

  @Override
  public String propertyPageSide()
  {
    return MESSAGES.propertyPageSide();
  }

  @Override
  public String propertyProduceOnLastPage()
  {
    return MESSAGES.propertyProduceOnLastPage();
  }

  @Override
  public String propertyRadioButtonShape()
  {
    return MESSAGES.propertyRadioButtonShape();
  }

  @Override
  public String propertyRole()
  {
    return MESSAGES.propertyRole();
  }

  @Override
  public String propertySeparator()
  {
    return MESSAGES.propertySeparator();
  }

  @Override
  public String propertyStretch()
  {
    return MESSAGES.propertyStretch();
  }

  @Override
  public String propertyTabType()
  {
    return MESSAGES.propertyTabType();
  }

  @Override
  public String propertyTableFooterPosition()
  {
    return MESSAGES.propertyTableFooterPosition();
  }

  @Override
  public String propertyTableHeaderPosition()
  {
    return MESSAGES.propertyTableHeaderPosition();
  }

  @Override
  public String propertyTableScope()
  {
    return MESSAGES.propertyTableScope();
  }

  @Override
  public String propertyTriStateBoolean()
  {
    return MESSAGES.propertyTriStateBoolean();
  }

  @Override
  public String propertyUnderlineStyle()
  {
    return MESSAGES.propertyUnderlineStyle();
  }

  @Override
  public String propertyVerticalOverflow()
  {
    return MESSAGES.propertyVerticalOverflow();
  }

  /**
   * Like every forwarder here, this one adds nothing to the DOMMessages result and has no
   * arguments to pass.
   */
  @Override
  public String tableWithNoColumnOrNoRows()
  {
    return MESSAGES.tableWithNoColumnOrNoRows();
  }

}
