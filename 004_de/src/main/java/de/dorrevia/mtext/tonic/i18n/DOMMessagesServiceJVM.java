/*
 * Supplies DOMMessagesService texts on the JVM from a Java resource bundle. Each method derives
 * its bundle key from its own name with underscores turned into dots, so
 * annotationInsertion_AccessDenied reads "annotationInsertion.AccessDenied". It fetches the text
 * through getString, and methods that take arguments fill its placeholders with MessageFormat. The
 * bundle is requested anew for every message, using the locale Localizator reports at that moment,
 * so a locale change applies from the next message on. A missing key or bundle never throws; it
 * produces a visible marker instead.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.LocalizatorUtil;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Declares this class as the JVM platform's implementation of the service.
 */
@Service(platform = Service.Platform.JVM)
public class DOMMessagesServiceJVM implements DOMMessagesService {

    /**
     * ResourceBundle.getBundle caches bundles by base name and locale and falls back to less
     * specific locales, so calling it for each message does not reread the files each time.
     */
    private static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("de.dorrevia.mtext.tonic.i18n.DOMMessages", Localizator.getLocale());
    }

    /**
     * Found texts have their translate prefix removed by LocalizatorUtil. Because getBundle is
     * called inside the try, a missing bundle and a missing key both end in the catch, which
     * returns the key between exclamation marks, for example "!propertyAlign!". The marker is
     * returned as is, without stripping.
     */
    private static String getString(final String key) {
        try {
            return LocalizatorUtil.stripTranslatePrefix(getBundle().getString(key));
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    @Override
    public String annotationInsertion_AccessDenied() {
        return getString("annotationInsertion.AccessDenied");
    }

    @Override
    public String annotationInsertion_IllegalSelection() {
        return getString("annotationInsertion.IllegalSelection");
    }

    @Override
    public String annotationInsertion_NoUserInformation() {
        return getString("annotationInsertion.NoUserInformation");
    }

    @Override
    public String elementDeletion_AccessDenied() {
        return getString("elementDeletion.AccessDenied");
    }

    @Override
    public String elementModification_AccessDenied() {
        return getString("elementModification.AccessDenied");
    }

    @Override
    public String elementParameterHasNoAttributeName() {
        return getString("elementParameterHasNoAttributeName");
    }

    @Override
    public String errorParsingDataContent(String arg00, String arg01) {
        // arg00 fills {0} and arg01 fills {1} in the bundle text. A null argument is written as
        // "null". In MessageFormat a single quote starts quoted text, so an apostrophe in the
        // bundle text must be doubled to appear. When the key is missing, the
        // "!errorParsingDataContent!" marker has no placeholders, so both arguments are dropped.
        return MessageFormat.format(getString("errorParsingDataContent"), arg00, arg01);
    }

    @Override
    public String expectedOneOf(String arg00) {
        return MessageFormat.format(getString("expectedOneOf"), arg00);
    }

    @Override
    public String extensionAssign_IncompatibleExtension(String arg00, String arg01, String arg02) {
        // The three arguments fill {0}, {1} and {2} in order; placeholders the text does not use
        // simply leave their argument out.
        return MessageFormat.format(getString("extensionAssign.IncompatibleExtension"), arg00, arg01, arg02);
    }

    @Override
    public String extensionAssign_NoSuchExtensionDef(String arg00) {
        return MessageFormat.format(getString("extensionAssign.NoSuchExtensionDef"), arg00);
    }

    @Override
    public String favouriteInsertion_Failed() {
        return getString("favouriteInsertion.Failed");
    }

    @Override
    public String invalidColorSegment(String arg00, String arg01) {
        return MessageFormat.format(getString("invalidColorSegment"), arg00, arg01);
    }

    @Override
    public String invalidColorValue(String arg00) {
        return MessageFormat.format(getString("invalidColorValue"), arg00);
    }

    @Override
    public String invalidColumnWidthValue(String arg00, String arg01) {
        return MessageFormat.format(getString("invalidColumnWidthValue"), arg00, arg01);
    }

    @Override
    public String invalidElementSizeValue(String arg00, String arg01) {
        return MessageFormat.format(getString("invalidElementSizeValue"), arg00, arg01);
    }

    @Override
    public String invalidEnumListPropertyValue(String arg00, String arg01, String arg02) {
        // The same three-slot filling as the enum property message; only the key differs.
        return MessageFormat.format(getString("invalidEnumListPropertyValue"), arg00, arg01, arg02);
    }

    @Override
    public String invalidEnumPropertyValue(String arg00, String arg01, String arg02) {
        return MessageFormat.format(getString("invalidEnumPropertyValue"), arg00, arg01, arg02);
    }

    @Override
    public String invalidPageRange(String arg00, String arg01) {
        // Both values are inserted as strings, so MessageFormat applies no number or date
        // formatting to them.
        return MessageFormat.format(getString("invalidPageRange"), arg00, arg01);
    }

    @Override
    public String invalidResourceUri(String arg00) {
        return MessageFormat.format(getString("invalidResourceUri"), arg00);
    }

    @Override
    public String invalidTargetCopiesValue(String arg00) {
        return MessageFormat.format(getString("invalidTargetCopiesValue"), arg00);
    }

    @Override
    public String invalidUnitValue(String arg00, String arg01) {
        return MessageFormat.format(getString("invalidUnitValue"), arg00, arg01);
    }

    @Override
    public String loopReferenceExceptionInStyle(String arg00) {
        return MessageFormat.format(getString("loopReferenceExceptionInStyle"), arg00);
    }

    @Override
    public String markerLoopDetected() {
        return getString("markerLoopDetected");
    }

    @Override
    public String maximumOfModelStackCallsExceeded(String arg00) {
        // Single-argument messages fill only {0}; any higher placeholder in the text stays as
        // literal text.
        return MessageFormat.format(getString("maximumOfModelStackCallsExceeded"), arg00);
    }

    @Override
    public String modelInsertion_Failed() {
        return getString("modelInsertion.Failed");
    }

    @Override
    public String modelInsertion_UnknownParameter(String arg00) {
        return MessageFormat.format(getString("modelInsertion.UnknownParameter"), arg00);
    }

    @Override
    public String modelInsertion_UnsupportedType() {
        return getString("modelInsertion.UnsupportedType");
    }

    @Override
    public String operation_AddMultiValueNodeItem_title() {
        // Operation title keys keep the full dotted path, including the trailing ".title".
        return getString("operation.AddMultiValueNodeItem.title");
    }

    @Override
    public String operation_DataNodeValueChange_title() {
        return getString("operation.DataNodeValueChange.title");
    }

    @Override
    public String operation_DeleteMultiValueNodeItem_title() {
        return getString("operation.DeleteMultiValueNodeItem.title");
    }

    @Override
    public String operation_Part_AddChildDataDefinition_title() {
        // The two inner underscores also become dots, giving
        // "operation.Part.AddChildDataDefinition.title".
        return getString("operation.Part.AddChildDataDefinition.title");
    }

    @Override
    public String operation_Part_AddDataDefinition_title() {
        return getString("operation.Part.AddDataDefinition.title");
    }

    @Override
    public String operation_Part_EditDataDefinition_title() {
        return getString("operation.Part.EditDataDefinition.title");
    }

    @Override
    public String operation_Part_RemoveDataDefinition_title() {
        return getString("operation.Part.RemoveDataDefinition.title");
    }

    @Override
    public String outputSettingsInlineSet_Failed() {
        return getString("outputSettingsInlineSet.Failed");
    }

    @Override
    public String outputSettingsReferenceSet_Failed() {
        return getString("outputSettingsReferenceSet.Failed");
    }

    @Override
    public String partDeletion_AccessDenied() {
        return getString("partDeletion.AccessDenied");
    }

    @Override
    public String propertyAlign() {
        // Property labels have no underscores, so the key is exactly the method name.
        return getString("propertyAlign");
    }

    @Override
    public String propertyAlignment() {
        return getString("propertyAlignment");
    }

    @Override
    public String propertyAnchorSide() {
        return getString("propertyAnchorSide");
    }

    @Override
    public String propertyBackgroundThroughSpacing() {
        return getString("propertyBackgroundThroughSpacing");
    }

    @Override
    public String propertyBoolean() {
        return getString("propertyBoolean");
    }

    @Override
    public String propertyBreakType() {
        return getString("propertyBreakType");
    }

    @Override
    public String propertyBulletSymbol() {
        return getString("propertyBulletSymbol");
    }

    @Override
    public String propertyColumnRule() {
        return getString("propertyColumnRule");
    }

    @Override
    public String propertyDiffType() {
        return getString("propertyDiffType");
    }

    @Override
    public String propertyDuplexMode() {
        return getString("propertyDuplexMode");
    }

    @Override
    public String propertyFontStyle() {
        return getString("propertyFontStyle");
    }

    @Override
    public String propertyHorizontalOverflow() {
        return getString("propertyHorizontalOverflow");
    }

    @Override
    public String propertyLineSpacingType() {
        return getString("propertyLineSpacingType");
    }

    @Override
    public String propertyLineType() {
        return getString("propertyLineType");
    }

    @Override
    public String propertyNextCaseCorrectionStyle() {
        return getString("propertyNextCaseCorrectionStyle");
    }

    @Override
    public String propertyNumberingFormat() {
        return getString("propertyNumberingFormat");
    }

    @Override
    public String propertyPageSide() {
        return getString("propertyPageSide");
    }

    @Override
    public String propertyProduceOnLastPage() {
        return getString("propertyProduceOnLastPage");
    }

    @Override
    public String propertyRadioButtonShape() {
        return getString("propertyRadioButtonShape");
    }

    @Override
    public String propertyRole() {
        return getString("propertyRole");
    }

    @Override
    public String propertySeparator() {
        return getString("propertySeparator");
    }

    @Override
    public String propertyStretch() {
        return getString("propertyStretch");
    }

    @Override
    public String propertyTabType() {
        return getString("propertyTabType");
    }

    @Override
    public String propertyTableFooterPosition() {
        return getString("propertyTableFooterPosition");
    }

    @Override
    public String propertyTableHeaderPosition() {
        return getString("propertyTableHeaderPosition");
    }

    @Override
    public String propertyTableScope() {
        return getString("propertyTableScope");
    }

    @Override
    public String propertyTriStateBoolean() {
        return getString("propertyTriStateBoolean");
    }

    @Override
    public String propertyUnderlineStyle() {
        return getString("propertyUnderlineStyle");
    }

    @Override
    public String propertyVerticalOverflow() {
        return getString("propertyVerticalOverflow");
    }

    @Override
    public String tableWithNoColumnOrNoRows() {
        // Like every argument-free method, this returns the bundle text directly or the
        // "!tableWithNoColumnOrNoRows!" marker when the key is absent.
        return getString("tableWithNoColumnOrNoRows");
    }

}
