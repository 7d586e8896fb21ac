/*
 * Declares the localized messages used by the document model. Each method returns one message
 * string, and methods with String parameters insert those values into the text. Instance.get
 * resolves the implementation from the ServiceRegistry, so callers obtain messages without naming
 * a platform class; DOMMessagesServiceJVM is the implementation backed by a resource bundle.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface DOMMessagesService {
    
    /**
     * These take no arguments, so their text depends only on the current locale.
     */
    abstract String annotationInsertion_AccessDenied();

    abstract String annotationInsertion_IllegalSelection();

    abstract String annotationInsertion_NoUserInformation();

    abstract String elementDeletion_AccessDenied();

    abstract String elementModification_AccessDenied();

    abstract String elementParameterHasNoAttributeName();

    /**
     * Arguments are inserted in parameter order, arg00 first; the message text decides where each
     * one appears.
     */
    abstract String errorParsingDataContent(String arg00, String arg01);

    abstract String expectedOneOf(String arg00);

    abstract String extensionAssign_IncompatibleExtension(String arg00, String arg01, String arg02);

    abstract String extensionAssign_NoSuchExtensionDef(String arg00);

    abstract String favouriteInsertion_Failed();

    abstract String invalidColorSegment(String arg00, String arg01);

    abstract String invalidColorValue(String arg00);

    abstract String invalidColumnWidthValue(String arg00, String arg01);

    abstract String invalidElementSizeValue(String arg00, String arg01);

    abstract String invalidEnumListPropertyValue(String arg00, String arg01, String arg02);

    abstract String invalidEnumPropertyValue(String arg00, String arg01, String arg02);

    abstract String invalidPageRange(String arg00, String arg01);

    abstract String invalidResourceUri(String arg00);

    abstract String invalidTargetCopiesValue(String arg00);

    abstract String invalidUnitValue(String arg00, String arg01);

    abstract String loopReferenceExceptionInStyle(String arg00);

    abstract String markerLoopDetected();

    abstract String maximumOfModelStackCallsExceeded(String arg00);

    abstract String modelInsertion_Failed();

    abstract String modelInsertion_UnknownParameter(String arg00);

    abstract String modelInsertion_UnsupportedType();

    /**
     * Titles of operations on data nodes and on part data definitions, all without arguments.
     */
    abstract String operation_AddMultiValueNodeItem_title();

    abstract String operation_DataNodeValueChange_title();

    abstract String operation_DeleteMultiValueNodeItem_title();

    abstract String operation_Part_AddChildDataDefinition_title();

    abstract String operation_Part_AddDataDefinition_title();

    abstract String operation_Part_EditDataDefinition_title();

    abstract String operation_Part_RemoveDataDefinition_title();

    abstract String outputSettingsInlineSet_Failed();

    abstract String outputSettingsReferenceSet_Failed();

    abstract String partDeletion_AccessDenied();

    /**
     * Fixed labels without arguments, one per property kind.
     */
    abstract String propertyAlign();

    abstract String propertyAlignment();

    abstract String propertyAnchorSide();

    abstract String propertyBackgroundThroughSpacing();

    abstract String propertyBoolean();

    abstract String propertyBreakType();

    abstract String propertyBulletSymbol();

    abstract String propertyColumnRule();

    abstract String propertyDiffType();

    abstract String propertyDuplexMode();

    abstract String propertyFontStyle();

    abstract String propertyHorizontalOverflow();

    abstract String propertyLineSpacingType();

    abstract String propertyLineType();

    abstract String propertyNextCaseCorrectionStyle();

    abstract String propertyNumberingFormat();

    abstract String propertyPageSide();

    abstract String propertyProduceOnLastPage();

    abstract String propertyRadioButtonShape();

    abstract String propertyRole();

    abstract String propertySeparator();

    abstract String propertyStretch();

    abstract String propertyTabType();

    abstract String propertyTableFooterPosition();

    abstract String propertyTableHeaderPosition();

    abstract String propertyTableScope();

    abstract String propertyTriStateBoolean();

    abstract String propertyUnderlineStyle();

    abstract String propertyVerticalOverflow();

    abstract String tableWithNoColumnOrNoRows();

    /**
     * Looks the service up in the registry on every call and keeps no reference, so the result
     * follows whatever the registry holds at that moment.
     */
    static public class Instance {
        static public DOMMessagesService get() {
            return ServiceRegistry.getInstance().getService(DOMMessagesService.class);
        }
    }
}
