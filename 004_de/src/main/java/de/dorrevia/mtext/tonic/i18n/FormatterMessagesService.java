/*
 * Declares the localized texts the formatter uses for layout errors, missing fonts, markers or
 * regions, page-range and page-usage errors, PDF field validation messages and names of line
 * elements. Members return Strings, and most take caller values, sizes included, as already
 * formatted Strings. Instance.get fetches the registered implementation from the ServiceRegistry
 * singleton on each call.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface FormatterMessagesService {

    /**
     * Same lookup as the other message services: no caching, one registry query per call.
     */
    class Instance {
        public static FormatterMessagesService get() {
            return ServiceRegistry.getInstance().getService(FormatterMessagesService.class);
        }
    }

    String formatterException(String message);

    String markerNotFound(String marker);

    String invalidNextPageUsageDocument();

    String invalidNextPageUsageSection();

    String invalidPreviousPageUsageDocument();

    String invalidPreviousPageUsageSection();

    String unwrappredElementExceedingLine(String element);

    String regionNotFound(String region);

    String contentTooBig(String regionName);

    String pageBreakInStaticContainer(String regionName);

    String missingFont(String fontName);

    String lineElementNoteReference(String label);

    String lineElementFootnote();

    String lineElementEndNote();

    String lineElementInlineImage(String name);

    String lineElementInlineField(String name);

    String lineElementPageNumber();

    String lineElementTabStop();

    String lineElementNumberingRef(String label);

    String lineElementMarkerRef(String marker, String value);

    String lineElementMarker(String name);

    String lineElementHyphen();

    String lineElementNewLine();

    /**
     * lineElementNumbering takes prefix and label, whereas lineElementNumberingRef takes only a
     * label.
     */
    String lineElementNumbering(String prefix, String label);

    String lineElementText(String text);

    String bold();

    String italic();

    String invalidPageRange(String from, String to);

    String containerInAttachmentSection();

    /**
     * containerDoesNotFit and the two invalidRegion members take parameters named only param and
     * param1, so their order must match what the implementation's text expects.
     */
    String containerDoesNotFit(String param, String param1);

    String borderTooBig(String param);

    String contentTooBigForFixedSizeContainer(String param);

    String tableRowTooBig(String param);

    String invalidRegionWidth(String param, String param1);

    String invalidRegionHeight(String param, String param1);

    String invalidIndents();

    String lineDoesNotFit(String text);

    String footnoteTooBig(String label);

    /**
     * imageTooBig2 and inlineFieldTooBig2 take three arguments, while imageTooBig and
     * inlineFieldTooBig add groupLabel; widths and heights arrive as Strings, so units and
     * rounding are the caller's choice.
     */
    String imageTooBig2(String name, String calculatedWidth, String calculatedHeight);

    String imageTooBig(String box, String calculatedWidth, String calculatedHeight, String groupLabel);

    String inlineFieldTooBig2(String name, String calculatedWidth, String calculatedHeight);

    String inlineFieldTooBig(String name, String calculatedWidth, String calculatedHeight, String groupLabel);

    String lineContentTooBig(String parentName);

    String levelDefinitionsMissing(String numberingName);

    String targetAlreadyExists(String targetType, String targetName);

    /**
     * The comparison members take one bound, Between and NotBetween take two, and the Length
     * variants repeat the same set for field length; this mandatory member takes none.
     */
    String pdfFieldMandatoryError();

    String pdfFieldGreaterError(String parameter1);

    String pdfFieldGreaterOrEqualError(String parameter1);

    String pdfFieldLessError(String parameter1);

    String pdfFieldLessOrEqualError(String parameter1);

    String pdfFieldEqualError(String parameter1);

    String pdfFieldNotEqualError(String parameter1);

    String pdfFieldBetweenError(String parameter1, String parameter2);

    String pdfFieldNotBetweenError(String parameter1, String parameter2);

    String pdfFieldLengthGreaterError(String parameter1);

    String pdfFieldLengthGreaterOrEqualError(String parameter1);

    String pdfFieldLengthLessError(String parameter1);

    String pdfFieldLengthLessOrEqualError(String parameter1);

    String pdfFieldLengthEqualError(String parameter1);

    String pdfFieldLengthNotEqualError(String parameter1);

    String pdfFieldLengthBetweenError(String parameter1, String parameter2);

    String pdfFieldLengthNotBetweenError(String parameter1, String parameter2);

    String pdfFieldPatternMatchError(String parameter1);

    /**
     * maxSize is a String, so the caller formats the limit.
     */
    String multilineFieldContentTooLong(String name, String maxSize);

    String missingDataNodeReference(String dataNode);

    String parEndSymbol();
}
